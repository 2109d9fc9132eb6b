/*
 * Shows a news page in a WebView under a toolbar whose up arrow closes the screen. initViews sets
 * the layout, binds the web view, progress bar and toolbar, and fills the optional title from the
 * "title" extra. initListeners then configures and loads the WebView. initListeners dereferences
 * webView, which only initViews assigns, so initViews must run first. The WebView client shows the
 * progress bar while a page loads, lets http and https links load in place and hands any other
 * scheme to an outside activity.
 */
package ir.zenmelio.fiberman.redesign.notification;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.TextView;

import ir.zenmelio.fiberman.R;
import ir.zenmelio.fiberman.attr.base.BaseActivity;
import ir.zenmelio.fiberman.attr.packages.transition.TransitionUtils;

public class notificationShowNews extends BaseActivity {

    WebView webView;
    ProgressBar loadingBar;
    Toolbar toolbar;

    @Override
    protected void initListeners() {
        super.initListeners();
        // The page to show comes from the "news_url" extra, which loadUrl reads below.
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setDomStorageEnabled(true);
        webView.setWebViewClient(new WebViewClient() {

            @Override
            public void onPageFinished(WebView view, String url) {
                // INVISIBLE rather than GONE keeps the bar's layout space, so the page does not
                // shift when loading ends.
                loadingBar.setVisibility(View.INVISIBLE);
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                loadingBar.setVisibility(View.VISIBLE);
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                // The error is only logged with its code, description and failing URL, and the
                // spinner is hidden; the user gets no message from this screen.
                try {
                    Log.e("FiberErr", "Webpayment: " + errorCode + " | " + description + " | " + failingUrl);
                    loadingBar.setVisibility(View.INVISIBLE);
                } catch (Exception e) {
                    Log.e("FiberErr", "onReceivedError: " + e);
                }
            }

            @Override
            public void onReceivedSslError(WebView view, final SslErrorHandler handler, SslError error) {
                try {
                    // The base WebViewClient cancels the load on a certificate error, so such a
                    // page is not shown.
                    super.onReceivedSslError(view, handler, error);
                    Log.e("FiberErr", "notificationShowNews - onReceivedSslError: " + error);
                    loadingBar.setVisibility(View.INVISIBLE);
                } catch (Exception e) {
                    // The certificate error is never ignored
                    handler.cancel();
                    Log.e("FiberErr", "notificationShowNews - onReceivedSslError: " + e);
                }
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Returning false lets the WebView load the link itself. For example, a link to an
                // https page stays in this view, while a tel: link takes the intent branch.
                if (url.startsWith("http:") || url.startsWith("https:")) {
                    return false;
                } else {
                    // Otherwise allow the OS to handle
                    try {
                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                        startActivity(intent);
                        return true;
                    } catch (Exception e) {
                        // If no installed activity can handle the scheme, startActivity throws and
                        // false hands the URL back to the WebView.
                        return false;
                    }
                }
            }

        });
        // The URL is loaded only after the client is set, so the first page load already drives
        // the progress bar.
        webView.loadUrl(getIntent().getStringExtra("news_url"));
    }

    @Override
    protected void initViews() {
        super.initViews();

        TransitionUtils.enterTransition(this);

        setContentView(R.layout.main_fragments_notifications_show_news);

        webView = findViewById(R.id.notificationShowNews_webView);
        loadingBar = findViewById(R.id.newsLoading);
        toolbar = findViewById(R.id.showNewsToolbar);

        setSupportActionBar(toolbar);
        // getSupportActionBar returns the toolbar installed on the line above, which is why these
        // calls can follow directly.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        // The action bar title is left empty because the layout's own title TextView carries the
        // heading.
        getSupportActionBar().setTitle("");

        // The title view keeps its layout text unless the launching intent passes a "title" extra.
        if (getIntent().getExtras().containsKey("title")) {
            ((TextView) findViewById(R.id.title)).setText(getIntent().getExtras().getString("title"));
        }

    }

    @Override
    protected void initData() {
        super.initData();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Returning true lets the options menu be displayed. No items are inflated here, so it
        // holds only what super adds.
        super.onCreateOptionsMenu(menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // The toolbar's up arrow reports android.R.id.home, and it simply finishes this activity.
        if (id == android.R.id.home) {
            this.finish();
        }
        return super.onOptionsItemSelected(item);
    }
}
