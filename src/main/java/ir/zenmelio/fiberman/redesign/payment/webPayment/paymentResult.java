/*
 * Shows a payment's outcome from the extras it was started with, logs it to analytics and, after a
 * success, may ask for a store rating. onCreate sets the layout before calling the base onCreate,
 * then reads the extras and picks the success or failure state. Success logs a purchase event and
 * shows the support label, plus the reserve label for plans with a non-negative remains_day.
 * Failure logs an unsuccessful event unless purchase_case is NULL. After a success, both the
 * finish button and back go through maybeShowRating, which prompts at most once per version code
 * and only when a store app is installed; every other path just finishes.
 */
package ir.zenmelio.fiberman.redesign.payment.webPayment;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.AppCompatButton;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.firebase.analytics.FirebaseAnalytics;

import ir.zenmelio.fiberman.R;
import ir.zenmelio.fiberman.attr.Functions.Global;
import ir.zenmelio.fiberman.attr.base.BaseActivity;
import ir.zenmelio.fiberman.attr.tracking.TrackerSetup;

import java.util.List;

public class paymentResult extends BaseActivity {

    /**
     * Assigned in onCreate and read by every branch; the launching intent must carry extras.
     */
    Bundle extras;

    private LinearLayout backgroundLayout;
    private ImageView happyFaceImage;
    private TextView resultLabel;
    private TextView reserveLabel;
    private TextView supportLabel;
    private AppCompatButton finishButton;

    private void showResult() {
        if (extras.getBoolean("result"))
            showSuccessState();
        else
            showFailureState();
    }

    private void showSuccessState() {
        trackSuccessfulPurchase();

        happyFaceImage.setImageResource(R.drawable.ic_fiberman_happy);
        resultLabel.setText(getResources().getString(R.string.paymentResult_success));

        // The reserve label is shown only for purchase_plan with a remains_day of zero or more:
        // "3" shows it, while "-1" or a missing value hides it.
        if (extras.getString("remains_day") != null && Integer.parseInt(extras.getString("remains_day")) >= 0)
            if (extras.getString("purchase_case").equals("purchase_plan"))
                reserveLabel.setVisibility(View.VISIBLE);
            else
                reserveLabel.setVisibility(View.GONE);
        else
            reserveLabel.setVisibility(View.GONE);

        // Only the success state makes the support label visible; the failure state leaves it as
        // the layout sets it.
        supportLabel.setVisibility(View.VISIBLE);
    }

    private void showFailureState() {
        trackUnsuccessfulPurchase();
        happyFaceImage.setImageResource(R.drawable.ic_fiberman_sad);
        resultLabel.setText(getResources().getString(R.string.paymentResult_unSuccess));
    }


    //  Purchase analytics

    private void trackSuccessfulPurchase() {
        try {
            new TrackerSetup().initTracker(paymentResult.this, "SuccessPurchaseFeedbackScrn");

            FirebaseAnalytics mFirebaseAnalytics = FirebaseAnalytics.getInstance(paymentResult.this);
            Bundle bundle = new Bundle();
            // ITEM_ID is id_ followed by the product id, so product 12 becomes id_12; missing keys
            // fall back to Bundle's defaults of 0 or null.
            bundle.putString(FirebaseAnalytics.Param.ITEM_ID, "id_" + extras.getInt("product_id"));
            bundle.putString(FirebaseAnalytics.Param.AFFILIATION, extras.getString("purchase_method"));
            bundle.putLong(FirebaseAnalytics.Param.VALUE, extras.getLong("price"));

            // Appending "" turns a null purchase_case into the event name "null" rather than
            // passing null.
            mFirebaseAnalytics.logEvent(extras.getString("purchase_case") + "", bundle);
        } catch (NullPointerException e) {
            Log.e("FiberError", "trackUnSuccessfulPayment - NullPointerException: " + e);
        }
    }

    private void trackUnsuccessfulPurchase() {
        try {
            // A NULL purchase_case marks a failure with no purchase behind it, as paymentCallBack
            // sends, and skips tracking; a missing key throws into the catch below.
            if (!extras.getString("purchase_case").equals("NULL")) {
                new TrackerSetup().initTracker(paymentResult.this, "UnSuccessPurchaseFeedbackScrn");

                FirebaseAnalytics mFirebaseAnalytics = FirebaseAnalytics.getInstance(paymentResult.this);
                Bundle bundle = new Bundle();
                bundle.putString(FirebaseAnalytics.Param.ITEM_ID, "id_" + extras.getInt("product_id"));
                bundle.putString(FirebaseAnalytics.Param.AFFILIATION, extras.getString("purchase_method"));
                bundle.putLong(FirebaseAnalytics.Param.VALUE, extras.getLong("price"));

                // Failure events reuse the success event's name with an unsuccessful_ prefix.
                mFirebaseAnalytics.logEvent("unsuccessful_" + extras.getString("purchase_case") + "", bundle);
            }
        } catch (NullPointerException e) {
            Log.e("FiberError", "trackUnSuccessfulPayment - NullPointerException: " + e);
        }
    }


    /**
     * Prompts when no version has been saved yet, or when the saved version code is lower than the
     * current one: saved 41 with current 42 prompts, while saved 42 just finishes. If the package
     * lookup fails, it prompts anyway.
     */
    private void maybeShowRating() {
        if (getSharedPreferences("appSettings_1", MODE_PRIVATE).contains("lastRatingShowedVersion")) {
            try {
                PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
                int currentAppVersion = pInfo.versionCode;
                int lastRatingShowedVersion = getSharedPreferences("appSettings_1", MODE_PRIVATE).getInt("lastRatingShowedVersion", 0);

                if (lastRatingShowedVersion < currentAppVersion)
                    showRatingPromptOrFinish();
                else
                    finish();
            } catch (Exception e) {
                showRatingPromptOrFinish();
            }
        } else
            showRatingPromptOrFinish();
    }

    /**
     * Without either store app installed there is nowhere to send a rating, so the screen just
     * finishes.
     */
    private void showRatingPromptOrFinish() {
        if (isBazaarInstalled() || isGooglePlayInstalled())
            showRatingDialog();
        else
            finish();
    }

    /**
     * The dialog is shown before its texts and listeners are set; because the same view objects
     * are then updated, the changes still appear.
     */
    private void showRatingDialog() {
        Typeface vazirLight = Typeface.createFromAsset(getAssets(), "fonts/Vazir-Light-FD.ttf");

        View ratingPromptView;
        TextView msg;
        AppCompatButton okBtn, cancelBtn;

        // Global.layoutInflater must already be set up before this runs.
        ratingPromptView = Global.layoutInflater.inflate(R.layout.service_warning_dialog, null);
        msg = ratingPromptView.findViewById(R.id.alertDialog_txt_content);
        okBtn = ratingPromptView.findViewById(R.id.alertDialog_btn_ok);
        cancelBtn = ratingPromptView.findViewById(R.id.alertDialog_btn_cancel);

        msg.setTypeface(vazirLight);
        okBtn.setTypeface(vazirLight);
        cancelBtn.setTypeface(vazirLight);

        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(paymentResult.this);
        dialogBuilder.setView(ratingPromptView);
        AlertDialog ratingDialog = dialogBuilder.create();
        ratingDialog.show();

        msg.setText(" \u0627\u0632 \u0627\u067e\u0644\u06cc\u06a9\u06cc\u0634\u0646 \u0631\u0627\u0636\u06cc \u0647\u0633\u062a\u06cc\u062f\u061f \u0628\u0627 \u0627\u0645\u062a\u06cc\u0627\u0632 \u0648 \u062b\u0628\u062a \u0646\u0638\u0631 \u062e\u0648\u062f \u0645\u0627 \u0631\u0627 \u0647\u0645\u0631\u0627\u0647\u06cc \u06a9\u0646\u06cc\u062f (:");
        cancelBtn.setText("\u0641\u0639\u0644\u0627\u064b \u0646\u0647");
        okBtn.setText("\u0627\u0645\u062a\u06cc\u0627\u0632 \u0645\u06cc\u200c\u062f\u0645");

        cancelBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
        // Bazaar is tried before Google Play, matching the order of the check in
        // showRatingPromptOrFinish.
        okBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (isBazaarInstalled())
                    openBazaarRating();
                else if (isGooglePlayInstalled())
                    openGooglePlayRating();
                else
                    finish();
            }
        });

        // The version is saved as soon as the prompt appears, so it counts as shown for this
        // version whichever button is pressed.
        saveRatingShownVersion();
    }

    /**
     * Logs go_rate before launching; ACTION_EDIT on the bazaar URI, aimed at that package, opens
     * its rating page, and if launching fails it falls back to Google Play.
     */
    private void openBazaarRating() {
        FirebaseAnalytics.getInstance(paymentResult.this).logEvent("go_rate", new Bundle());

        try {
            Intent bazaarIntent = new Intent(Intent.ACTION_EDIT);
            bazaarIntent.setData(Uri.parse("bazaar://details?id=ir.zenmelio.fiberman"));
            bazaarIntent.setPackage("com.farsitel.bazaar");
            startActivity(bazaarIntent);
            finish();
        } catch (Exception e) {
            Log.e("FiberError", "paymentResult - showCafeBazaarRating exception: " + e);
            openGooglePlayRating();
        }
    }

    /**
     * The market URI resolves to any installed market app; if none is found the error is logged
     * and the screen still finishes.
     */
    private void openGooglePlayRating() {
        Uri uri = Uri.parse("market://details?id=ir.zenmelio.fiberman");
        Intent googlePlayIntent = new Intent(Intent.ACTION_VIEW, uri);

        try {
            startActivity(googlePlayIntent);
        } catch (ActivityNotFoundException e) {
            Log.e("FiberError", "paymentResult - showGooglePlayRating exception: " + e);
        }

        finish();
    }

    /**
     * Saves the current version code; if the lookup fails it saves 0, which is lower than any
     * positive version, so a later lookup that succeeds will prompt again.
     */
    private void saveRatingShownVersion() {
        try {
            PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            int currentAppVersion = pInfo.versionCode;
            getSharedPreferences("appSettings_1", MODE_PRIVATE).edit().putInt("lastRatingShowedVersion", currentAppVersion).apply();
        } catch (Exception e) {
            getSharedPreferences("appSettings_1", MODE_PRIVATE).edit().putInt("lastRatingShowedVersion", 0).apply();
        }
    }


    @Override
    protected void initListeners() {
        super.initListeners();
        // Follows the same choice as onBackPressed: a success goes through maybeShowRating, and
        // anything else just finishes.
        finishButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (extras.getBoolean("result"))
                    maybeShowRating();
                else
                    finish();
            }
        });
    }

    @Override
    protected void initViews() {
        super.initViews();
        backgroundLayout = findViewById(R.id.marketBasketPaymentResult_ll_background);
        happyFaceImage = findViewById(R.id.marketBasketPaymentResult_img_happyFace);
        resultLabel = findViewById(R.id.marketBasketPaymentResult_txt_resultLabel);
        reserveLabel = findViewById(R.id.marketBasketPaymentResult_txt_reserveLabel);
        supportLabel = findViewById(R.id.marketBasketPaymentResult_txt_supportProcess);
        finishButton = findViewById(R.id.paymentResult_btn_finish);
    }

    /**
     * Walks every installed package looking for either of two market package names, so its cost
     * grows with the number of installed apps, unlike the single lookup in isBazaarInstalled.
     */
    public boolean isGooglePlayInstalled() {
        final int GET_FLAGS_LEGACY = 8192;

        PackageManager pm = getApplication().getPackageManager();
        List<PackageInfo> packages = pm.getInstalledPackages(GET_FLAGS_LEGACY);
        for (PackageInfo packageInfo : packages)
            if (packageInfo.packageName.equals("com.google.market") || packageInfo.packageName.equals("com.android.vending"))
                return true;

        return false;
    }

    /**
     * Uses a single package lookup, where NameNotFoundException means the app is not installed.
     */
    public boolean isBazaarInstalled() {
        try {
            getPackageManager().getApplicationInfo("com.farsitel.bazaar", 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    @Override
    public void onBackPressed() {
        // After a success the screen stays until the rating prompt, if one shows, is answered.
        if (!extras.getBoolean("result"))
            super.onBackPressed();
        // A success never calls the base back handling here; whether the screen closes is left to
        // maybeShowRating and the prompt's buttons.
        if (extras.getBoolean("result"))
            maybeShowRating();
        else
            finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // showResult uses the views found in initViews, so they must be bound by the time the
        // extras are read below.
        setContentView(R.layout.payment_webpayment_paymentresult);
        super.onCreate(savedInstanceState);

        extras = getIntent().getExtras();
        showResult();
    }
}
