/*
 * Runs each time its broadcast arrives. It returns at once unless a stored settings flag is on;
 * otherwise it sends one authenticated GET to the home-init endpoint and turns the returned ADSL
 * lines into a single notification. goAsync keeps the broadcast alive while Volley works on its
 * own threads, and both the success and the error listener finish it, so the receiver never stays
 * pending. The headers are read from preferences when Volley sends the request.
 */
package ir.zenmelio.fiberman.attr.Services.StatementService;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;

import ir.zenmelio.fiberman.attr.Functions.Global;
import ir.zenmelio.fiberman.redesign.FCM.NotificationHelper;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Fired by HomeFragment's 12-hour alarm. While the statement switch of the settings is on, it
 * fetches home-init and shows one notification with each line's days and traffic left.
 */
public class StatementReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(final Context context, Intent intent) {
        // The flag defaults to false, so with no saved settings no request is made.
        if (!context.getSharedPreferences("appSettings_1", Context.MODE_PRIVATE).getBoolean("getStatementNotification", false))
            return;

        // Without goAsync the broadcast would count as done when onReceive returns, before the
        // response arrives; the returned PendingResult must be finished exactly once.
        final PendingResult pendingResult = goAsync();
        JsonObjectRequest homeInitRequest = new JsonObjectRequest(Request.Method.GET, "https://core.isp.example/2.0/app/home-init", null,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        // showStatement catches every exception itself, so finish on the next line
                        // is reached even when the JSON lacks the expected shape.
                        showStatement(context, response);
                        pendingResult.finish();
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.e("FiberErr", "StatementReceiver: " + error);
                pendingResult.finish();
            }
        }) {
            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> headers = new HashMap<>();
                headers.put("Authorization", "Bearer " + context.getSharedPreferences("Auth_1", Context.MODE_PRIVATE).getString("access_token", null));
                headers.put("Firebase-Token", context.getSharedPreferences("firebase_service", Context.MODE_PRIVATE).getString("firebase_service_token", null));
                return headers;
            }
        };
        Global.requestQueue.add(homeInitRequest);
    }

    /**
     * A line with a message shows it, and one without a running plan its service error. Traffic is
     * given in megabytes, or in gigabytes from 1024 up.
     */
    private void showStatement(Context context, JSONObject response) {
        try {
            JSONArray lines = response.getJSONObject("services").getJSONArray("adsl");
            StringBuilder statement = new StringBuilder();
            for (int i = 0; i < lines.length(); i++) {
                JSONObject line = lines.getJSONObject(i);
                // Lines after the first are preceded by a newline, so two lines give "number:
                // ...\nnumber: ..." with no trailing break.
                statement.append(i > 0 ? "\n" : "").append(line.getString("number")).append(": ");
                if (!line.isNull("message"))
                    statement.append(line.getString("message"));
                else if (line.isNull("daysToExpiry"))
                    statement.append(line.optString("serviceErrorMessage"));
                else {
                    // Example: a quotaLeft of 800 stays as 800 megabytes, while 1536 is at least
                    // 1024 and becomes 1536 / 1024 = 1.50 gigabytes, with two decimals.
                    int quota = line.getInt("quotaLeft");
                    statement.append(line.getInt("daysToExpiry")).append(" روز و ")
                            .append(quota < 1024 ? quota + " مگابایت" : String.format("%.2f", quota / 1024D) + " گیگابایت").append(" مانده است.");
                }
            }
            // An empty adsl array builds an empty text, and no notification is shown.
            if (lines.length() > 0)
                new NotificationHelper(context, "وضعیت سرویس\u200cها", statement.toString()).show();
        } catch (Exception e) {
            Log.e("FiberErr", "StatementReceiver - showStatement: " + e);
        }
    }
}
