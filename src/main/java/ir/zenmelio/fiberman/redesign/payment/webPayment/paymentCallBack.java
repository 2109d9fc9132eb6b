/*
 * Hands a payment off to the bank's page in an external browser and waits to be brought back with
 * the outcome, then forwards it to paymentResult. The first onResume opens the bankURI extra, or
 * goes straight to a failure result when that extra is absent; after the first pause, each later
 * resume schedules a delayed fallback redirect. A callback intent with the fibernetandroidcallback
 * scheme cancels that fallback, reads the JSON response query parameter and passes the outcome on,
 * together with the purchase extras of the launching intent. The isResumed flag separates the
 * first launch from returns.
 */
package ir.zenmelio.fiberman.redesign.payment.webPayment;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;

import ir.zenmelio.fiberman.R;
import ir.zenmelio.fiberman.attr.base.BaseActivity;

import org.json.JSONObject;

public class paymentCallBack extends BaseActivity {

    // true until the activity is paused for the first time (before the bank page is opened)
    private boolean isResumed = true;
    /**
     * Created while the activity is constructed on the main thread, so redirectRunnable runs on
     * the main thread.
     */
    Handler handler = new Handler();
    Runnable redirectRunnable;

    /**
     * NEW_TASK and BROWSABLE open the URI in a browser app outside this activity; a malformed URI
     * or a missing handler is only logged, and this screen stays up.
     */
    private void openBankUri(String bankURI) {
        Log.e("bankURI", "bankURI: " + bankURI);
        try {
            Uri uri = Uri.parse(bankURI);

            Intent openBankPageIntent = new Intent(Intent.ACTION_VIEW, uri)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    .addCategory(Intent.CATEGORY_BROWSABLE);

            startActivity(openBankPageIntent);
        } catch (Exception e) {
            Log.e("there is ann error", "e: " + e);
        }
    }

    /**
     * Used when there is no bank URI to open; the NULL purchase_case makes paymentResult skip its
     * failure analytics, and the zero and NULL values just fill the other keys.
     */
    private void goToFailureResult() {
        Intent redirectToResult = new Intent(paymentCallBack.this, paymentResult.class);
        redirectToResult.putExtra("result", false);
        redirectToResult.putExtra("purchase_case", "NULL");
        redirectToResult.putExtra("product_id", 0);
        redirectToResult.putExtra("purchase_method", "NULL");
        redirectToResult.putExtra("price", 0);
        redirectToResult.putExtra("remains_day", "NULL");
        startActivity(redirectToResult);
        overridePendingTransition(R.anim.trans_fade_in, R.anim.trans_fade_out);
        finish();
    }

    /**
     * Fallback for when no usable callback arrives: it shows the failure state and passes only
     * remains_day from the launching intent.
     */
    private void goToResultScreen() {
        Intent redirectToResult = new Intent(paymentCallBack.this, paymentResult.class);
        redirectToResult.putExtra("result", false);
        redirectToResult.putExtra("remains_day", getIntent().getExtras().getString("remains_day"));
        startActivity(redirectToResult);
        overridePendingTransition(R.anim.trans_fade_in, R.anim.trans_fade_out);
        finish();
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        // Wraps the base context with Calligraphy so that its font handling applies to this
        // activity's views.
        super.attachBaseContext(uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper.wrap(newBase));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.payment_webpayment_paymentcallback);

        // Stored in a field so that onResume posts, and onNewIntent removes, the same instance;
        // removeCallbacks matches the Runnable by identity.
        redirectRunnable = new Runnable() {
            @Override
            public void run() {
                goToResultScreen();
            }
        };
    }

    @Override
    protected void onNewIntent(Intent newIntent) {
        super.onNewIntent(newIntent);
        // Callback intents that arrive before the first pause are ignored, because the bank page
        // has not been opened yet.
        if (!isResumed) {
            // Cancels the pending fallback so that the result screen does not open a second time.
            handler.removeCallbacks(redirectRunnable);
            try {
                Uri uri = newIntent.getData();
                // A null data URI or a missing response parameter throws here, and the catch takes
                // the fallback redirect.
                String scheme = uri.getScheme();
                if (scheme.equals("fibernetandroidcallback")) {

                    Intent redirectToResult = new Intent(paymentCallBack.this, paymentResult.class);

                    JSONObject paymentResponse = new JSONObject(newIntent.getData().getQueryParameter("response").toString());
                    if (paymentResponse.getString("result").equals("OK"))
                        redirectToResult.putExtra("result", true);
                    else
                        redirectToResult.putExtra("result", false);

                    // The purchase details come from the launching intent; getIntent still returns
                    // it because setIntent is never called, while the callback only supplies the
                    // outcome.
                    redirectToResult.putExtra("purchase_case", getIntent().getExtras().getString("purchase_case"));
                    redirectToResult.putExtra("product_id", getIntent().getExtras().getInt("product_id"));
                    redirectToResult.putExtra("purchase_method", getIntent().getExtras().getString("purchase_method"));
                    redirectToResult.putExtra("price", getIntent().getExtras().getLong("price"));
                    redirectToResult.putExtra("remains_day", getIntent().getExtras().getString("remains_day"));

                    startActivity(redirectToResult);
                    overridePendingTransition(R.anim.trans_fade_in, R.anim.trans_fade_out);
                    finish();
                } else {
                    goToResultScreen();
                }
            } catch (Exception ignore) {
                goToResultScreen();
            }
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Cleared on every pause, so only the very first onResume opens the bank page.
        isResumed = false;
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (isResumed) {
            try {
                if (getIntent().getExtras().containsKey("bankURI"))
                    openBankUri(getIntent().getExtras().getString("bankURI"));
                else
                    goToFailureResult();
            } catch (NullPointerException ignore) {
                goToFailureResult();
            }
        } else
            // back from the bank page without a callback yet: show the result screen after a delay
            handler.postDelayed(redirectRunnable, 3500);
    }
}
