/*
 * Maps a numeric HTTP status to a short English reason phrase through one switch, for use in error
 * log text; it keeps no state and accepts any int.
 */
package ir.zenmelio.fiberman.attr.Functions;

/**
 * Names an HTTP status code for the error log.
 */
public class HttpStatusHelper {

    public static String getDescription(int status) {
        switch (status) {
            case 200: return "OK";
            case 201: return "Created";
            case 204: return "No Content";
            case 400: return "Bad Request";
            case 401: return "Unauthorized";
            case 402: return "Payment Required";
            case 403: return "Forbidden";
            case 404: return "Not Found";
            case 405: return "Method Not Allowed";
            case 408: return "Request Timeout";
            case 409: return "Conflict";
            case 422: return "Unprocessable Entity";
            case 429: return "Too Many Requests";
            case 500: return "Internal Server Error";
            case 502: return "Bad Gateway";
            case 503: return "Service Unavailable";
            case 504: return "Gateway Timeout";
            // Codes outside the listed ones still yield text rather than null, so 418 becomes
            // "HTTP 418" and a caller can concatenate the result without a check.
            default: return "HTTP " + status;
        }
    }
}
