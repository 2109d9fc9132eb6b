/*
 * Offers a processHTML method to WebView JavaScript; its body does nothing.
 */
package ir.zenmelio.fiberman.startup.homeScreen.support;

import android.webkit.JavascriptInterface;

class HtmlBridge {

    @JavascriptInterface
    public void processHTML(String html)
    {
    }
}
