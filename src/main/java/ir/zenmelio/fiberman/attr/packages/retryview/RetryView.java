package ir.zenmelio.fiberman.attr.packages.retryview;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.AppCompatButton;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import ir.zenmelio.fiberman.R;

/**
 * Builds a retry overlay from R.layout.attr_packages_retryview and inserts it into a caller's
 * container. The button fields are overwritten on each call, so they refer only to the most recent
 * overlay.
 */
public class RetryView {

    //Views
    AppCompatButton retryButton, backButton;

    /**
     * checks the device for network availability.
     *
     * @param context application context.
     * @return network availability status if true then device is connected.
     */
    private boolean isNetworkAvailable(Context context) {
        // Counts as available only when an active network exists and reports connected. A null
        // active network, such as with no link at all, means unavailable.
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        return activeNetworkInfo != null && activeNetworkInfo.isConnected();
    }

    /**
     * this will show retry view.
     *
     * @param context      the context.
     * @param container    the activity view.
     * @param responseCode server response code.
     * @param index        where to put view in the container.
     * @param message      custom message.
     * @param listener     the onRetry implementation.
     */
    public void showRetry(final Context context, final View container, int responseCode, final int index, String message, RetryListener listener) {

        // A null context makes the whole call do nothing, so no overlay is added and the listener
        // is never attached.
        if (context != null) {

            //Inflate views from xml
            final View retryView = View.inflate(context, R.layout.attr_packages_retryview, null);

            final LinearLayout llContainer = retryView.findViewById(R.id.assetsUtils_retryView_container);
            llContainer.bringToFront();

            retryButton = retryView.findViewById(R.id.assetsUtils_retryView_actionBtn);
            TextView errorCaused = retryView.findViewById(R.id.assetsUtils_retryView_errorCaused);

            // Message precedence is: being offline overrides everything, then a response code of
            // 400 or above, then the caller's message, then a generic fallback. A caller message
            // is shown only when online with a code below 400.
            if (!isNetworkAvailable(context)) {
                message = "\u0634\u0645\u0627 \u0628\u0647 \u0627\u06cc\u0646\u062a\u0631\u0646\u062a \u062f\u0633\u062a\u0631\u0633\u06cc \u0646\u062f\u0627\u0631\u06cc\u062f. \u0644\u0637\u0641\u0627\u064b \u067e\u0633 \u0627\u0632 \u0627\u062a\u0635\u0627\u0644 \u0628\u0647 \u0627\u06cc\u0646\u062a\u0631\u0646\u062a\u060c \u062f\u0648\u0628\u0627\u0631\u0647 \u062a\u0644\u0627\u0634 \u0646\u0645\u0627\u06cc\u06cc\u062f.";
                errorCaused.setText(message);
            } else {
                if (responseCode >= 400) {
                    message = "\u0645\u062a\u0623\u0633\u0641\u0627\u0646\u0647 \u0627\u0634\u06a9\u0627\u0644\u06cc \u062f\u0631 \u0627\u0631\u062a\u0628\u0627\u0637 \u0628\u0627 \u0633\u0631\u0648\u0631 \u067e\u06cc\u0634 \u0622\u0645\u062f\u0647 \u0627\u0633\u062a\u060c \u0644\u0637\u0641\u0627\u064b \u067e\u0633 \u0627\u0632 \u062f\u0642\u0627\u06cc\u0642\u06cc \u062f\u0648\u0628\u0627\u0631\u0647 \u062a\u0644\u0627\u0634 \u0646\u0645\u0627\u06cc\u06cc\u062f.";
                    errorCaused.setText(message);
                } else {
                    if (message != null) {
                        errorCaused.setText(message);
                    } else {
                        message = "\u0644\u0637\u0641\u0627\u064b \u062f\u0648\u0628\u0627\u0631\u0647 \u062a\u0644\u0627\u0634 \u0646\u0645\u0627\u06cc\u06cc\u062f.";
                        errorCaused.setText(message);
                    }
                }
            }

            //Set layout parameters
            WindowManager.LayoutParams matchParams = new WindowManager.LayoutParams();
            // Measured sizes are zero if the container has not been measured yet. The container is
            // cast to ViewGroup below, so any other View type throws ClassCastException. The index
            // must be -1 or between 0 and the child count, or addView throws.
            matchParams.height = container.getMeasuredHeight();
            matchParams.width = container.getMeasuredWidth();
            matchParams.type = WindowManager.LayoutParams.TYPE_TOAST;
            matchParams.flags = 2047;
            llContainer.setLayoutParams(matchParams);

            //Add retry view to the activity container at the given index
            ((ViewGroup) container).addView(retryView, index, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

            //on click, remove the retry view and notify the listener
            retryButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The overlay is removed before onRetry runs. Any exception from either step,
                    // including from a null listener, is swallowed so the click never crashes.
                    try {
                        //removes the retry view.
                        ((ViewGroup) container).removeView(retryView);
                        listener.onRetry();
                    } catch (Exception e) {
                    }
                }
            });
        }
    }

    /**
     * this will show retry view, with a back button instead of retry for response code 503.
     *
     * @param context      the activity context.
     * @param container    the activity view.
     * @param responseCode server response code.
     * @param message      custom message.
     * @param listener     the onRetry implementation.
     */
    public void showRetryWithBack(final Context context, final View container, int responseCode, String message, RetryListener listener) {

        // A null context makes the call do nothing.
        if (context != null) {

            //Inflate views from xml
            final View retryView = View.inflate(context, R.layout.attr_packages_retryview, null);

            final LinearLayout llContainer = retryView.findViewById(R.id.assetsUtils_retryView_container);
            llContainer.bringToFront();

            retryButton = retryView.findViewById(R.id.assetsUtils_retryView_actionBtn);
            backButton = retryView.findViewById(R.id.assetsUtils_retryView_backBtn);

            TextView errorCaused = retryView.findViewById(R.id.assetsUtils_retryView_errorCaused);
            TextView messageOh = retryView.findViewById(R.id.messageOh);
            // Unlike showRetry, a non-null caller message always wins here, even when offline or
            // on a server error. The defaults apply only when message is null.
            if (message == null) {
                if (!isNetworkAvailable(context)) {
                    message = "\u0634\u0645\u0627 \u0628\u0647 \u0627\u06cc\u0646\u062a\u0631\u0646\u062a \u062f\u0633\u062a\u0631\u0633\u06cc \u0646\u062f\u0627\u0631\u06cc\u062f. \u0644\u0637\u0641\u0627\u064b \u067e\u0633 \u0627\u0632 \u0627\u062a\u0635\u0627\u0644 \u0628\u0647 \u0627\u06cc\u0646\u062a\u0631\u0646\u062a\u060c \u062f\u0648\u0628\u0627\u0631\u0647 \u062a\u0644\u0627\u0634 \u0646\u0645\u0627\u06cc\u06cc\u062f.";
                } else {
                    if (responseCode >= 400) {
                        message = "\u0645\u062a\u0623\u0633\u0641\u0627\u0646\u0647 \u0627\u0634\u06a9\u0627\u0644\u06cc \u062f\u0631 \u0627\u0631\u062a\u0628\u0627\u0637 \u0628\u0627 \u0633\u0631\u0648\u0631 \u067e\u06cc\u0634 \u0622\u0645\u062f\u0647 \u0627\u0633\u062a\u060c \u0644\u0637\u0641\u0627\u064b \u067e\u0633 \u0627\u0632 \u062f\u0642\u0627\u06cc\u0642\u06cc \u062f\u0648\u0628\u0627\u0631\u0647 \u062a\u0644\u0627\u0634 \u0646\u0645\u0627\u06cc\u06cc\u062f.";
                    } else {
                        message = "\u0644\u0637\u0641\u0627\u064b \u062f\u0648\u0628\u0627\u0631\u0647 \u062a\u0644\u0627\u0634 \u0646\u0645\u0627\u06cc\u06cc\u062f.";
                    }
                }
            }
            errorCaused.setText(message);
            // A 503 replaces retry with back, so the user can only leave. INVISIBLE keeps
            // messageOh's space in the layout, while the GONE button collapses.
            if (responseCode == 503) {
                retryButton.setVisibility(View.GONE);
                messageOh.setVisibility(View.INVISIBLE);
                backButton.setVisibility(View.VISIBLE);
            } else {
                retryButton.setVisibility(View.VISIBLE);
                messageOh.setVisibility(View.VISIBLE);
                backButton.setVisibility(View.GONE);
            }

            //Set layout parameters
            WindowManager.LayoutParams matchParams = new WindowManager.LayoutParams();
            matchParams.height = container.getMeasuredHeight();
            matchParams.width = container.getMeasuredWidth();
            matchParams.type = WindowManager.LayoutParams.TYPE_TOAST;
            matchParams.flags = 2047;
            // The overlay is inserted at child index 2, so the container needs at least two
            // children or addView throws IndexOutOfBoundsException.
            llContainer.setLayoutParams(matchParams);

            //Add retry view to the activity container at index 2
            ((ViewGroup) container).addView(retryView, 2, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

            //on click, remove the retry view and notify the listener
            retryButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        //removes the retry view.
                        ((ViewGroup) container).removeView(retryView);
                        listener.onRetry();
                    } catch (Exception e) {
                    }
                }
            });

            // Casts context to AppCompatActivity and calls finish(). A context of another type fails the cast,
            // the error is swallowed, and the click does nothing.
            backButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        ((AppCompatActivity) context).finish();
                    } catch (Exception e) {
                    }
                }
            });
        }
    }

    /**
     * this interface will implement for retries.
     */
    public interface RetryListener {
        /**
         * retry will happen here.
         */
        void onRetry();
    }
}
