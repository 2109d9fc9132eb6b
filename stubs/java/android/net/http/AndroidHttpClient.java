/*
 * Stand-in for android.net.http.AndroidHttpClient from Android's org.apache.http.legacy library,
 * which a device with this app's target SDK puts on the boot class path but Robolectric's SDK 35
 * lacks. Volley names it on its pre-Gingerbread path, so the JVM's verifier needs the class; it is
 * an Apache HTTP client that sends the given user agent.
 */
package android.net.http;

import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpProtocolParams;

public final class AndroidHttpClient extends DefaultHttpClient {

    public static AndroidHttpClient newInstance(String userAgent) {
        AndroidHttpClient client = new AndroidHttpClient();
        // Only the user agent is set; Android's version also sets timeouts and other connection
        // defaults.
        HttpProtocolParams.setUserAgent(client.getParams(), userAgent);
        return client;
    }
}
