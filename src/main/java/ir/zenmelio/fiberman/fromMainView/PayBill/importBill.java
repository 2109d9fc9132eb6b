/*
 * Lets the user type a bill id and a payment id, checks their form, and then runs them through
 * BillValidator. When all three validator flags are true, it opens billPayment with the
 * validator's JSON as the billJSONObject extra. A button and a toolbar action both open
 * barCodeScanner instead. The static instance lets billPayment finish this screen once payment
 * starts. Both inputs are cleared each time the screen resumes.
 */
package ir.zenmelio.fiberman.fromMainView.PayBill;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.StrictMode;
import android.support.design.widget.Snackbar;
import android.support.design.widget.TextInputLayout;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;

import ir.zenmelio.fiberman.R;
import ir.zenmelio.fiberman.attr.Functions.BillValidator;
import ir.zenmelio.fiberman.attr.Functions.PublicActions;

import org.json.JSONException;
import org.json.JSONObject;

public class importBill extends AppCompatActivity {

    /**
     * Set in onCreate and cleared in onDestroy, so it points at the last created instance while
     * that instance lives.
     */
    public static importBill instance;
    private Button checkButton, scanButton;
    private EditText billIdInput, payIdInput;
    private TextInputLayout billIdLayout, payIdLayout;

    /**
     * Returns null before any onCreate and after the instance it held is destroyed.
     */
    public static importBill getInstance() {

        return importBill.instance;
    }

    /** OnCreate */
    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.frommainview_importbill);
        // Published before the views are built, so billPayment can find this screen whenever it is
        // alive.
        importBill.instance = this;
        PublicActions.initFonts(importBill.this);

        this.setupViews();
        this.setupListeners();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Cleared only if it still points here, so destroying an older instance does not drop a
        // newer one.
        if (importBill.instance == this)
            importBill.instance = null;
    }

    @Override
    protected void attachBaseContext(Context newBase) {

        // Wraps the base context with Calligraphy so its font handling applies to views inflated
        // here.
        super.attachBaseContext(uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper.wrap(newBase));
    }

    /** Setup Views */
    private void setupViews() {

        setSupportActionBar((Toolbar) findViewById(R.id.importBill_Toolbar));
        getSupportActionBar().setTitle(R.string.importBill_header);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);

        // The right-to-left direction and the custom up arrow apply only on API 17 and up.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN_MR1) {
            getWindow().getDecorView().setLayoutDirection(View.LAYOUT_DIRECTION_RTL);
            getSupportActionBar().setHomeAsUpIndicator(R.mipmap.menuic_backtoright);
        }

        checkButton = findViewById(R.id.payBill_button_checkBill);
        scanButton = findViewById(R.id.payBill_button_scanBill);
        billIdLayout = findViewById(R.id.importBill_billID_TextInputLayout);
        payIdLayout = findViewById(R.id.importBill_payID_TextInputLayout);
        billIdInput = findViewById(R.id.importBill_billID_EditText);
        payIdInput = findViewById(R.id.importBill_payID_EditText);

        // Turns off every StrictMode check for the main thread, and the policy stays set after
        // this screen closes.
        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
        StrictMode.setThreadPolicy(policy);
    }

    /** Setup Listeners */
    private void setupListeners() {

        checkButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Clears errors from the previous attempt before checking again.
                billIdLayout.setErrorEnabled(false);
                payIdLayout.setErrorEnabled(false);

                // Rules run in order and only the first failure is shown: an empty bill id, an
                // empty payment id, a bill id not exactly 13 characters long, and then a payment
                // id shorter than 6. The emptiness checks trim the text, but the length checks do
                // not. For example, a bill id of "123" with an empty payment id reports the empty
                // payment id first.
                if (billIdInput.getText().toString().trim().isEmpty())
                    billIdLayout.setError(getResources().getString(R.string.importBill_warning_noEmptyBillID));
                else if (payIdInput.getText().toString().trim().isEmpty())
                    payIdLayout.setError(getResources().getString(R.string.importBill_warning_noEmptyPayID));
                else if (billIdInput.getText().toString().length() != 13)
                    billIdLayout.setError(getResources().getString(R.string.importBill_warning_atLeast13Digit));
                else if (payIdInput.getText().toString().length() < 6)
                    payIdLayout.setError(getResources().getString(R.string.importBill_warning_atLeast6Digit));
                else {
                    try {
                        // Validates the raw input, untrimmed. The resulting JSON carries the three
                        // flags checked below and is passed on whole to billPayment.
                        JSONObject billObject =
                                new BillValidator()
                                        .withBillId(billIdInput.getText().toString())
                                        .withPayId(payIdInput.getText().toString())
                                        .toJson();
                        if (
                                billObject.getBoolean("validateBillID") &&
                                        billObject.getBoolean("validatePayID") &&
                                        billObject.getBoolean("validateContactedBillPayID")) {
                            // This screen stays on the back stack; billPayment finishes it through
                            // getInstance when the user presses pay.
                            Intent intent = new Intent(importBill.this, billPayment.class);
                            intent.putExtra("billJSONObject", billObject.toString());
                            startActivity(intent);
                        } else {
                            // Shown when any of the three flags is false.
                            Snackbar.make(findViewById(R.id.importBill_container),
                                    "مشخصات قبض وارد شده معتبر نمی\u200cباشد", Snackbar.LENGTH_LONG).show();
                        }
                    } catch (JSONException e) {
                        // Reached when the validator's JSON lacks one of the flags or it is not a
                        // boolean.
                        Snackbar.make(findViewById(R.id.importBill_container),
                                "متأسفانه مشکلی پیش آمد،\u200c دوباره تلاش نمایید", Snackbar.LENGTH_LONG).show();
                    }
                }
            }
        });

        scanButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // The same screen is also opened from the toolbar barcode action.
                Intent intent = new Intent(importBill.this, barCodeScanner.class);
                startActivity(intent);
            }
        });
    }

    /** On Create Options Menu */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        super.onCreateOptionsMenu(menu);
        // Adds the barcode action, handled in onOptionsItemSelected.
        getMenuInflater().inflate(R.menu.menu_barcode, menu);
        return true;
    }

    /** On Options Item Selected */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        int itemNow = item.getItemId();

        switch (itemNow) {
            case android.R.id.home:
                finish();
                break;
            case R.id.action_barcode:
                Intent intent = new Intent(importBill.this, barCodeScanner.class);
                startActivity(intent);
                break;

        }

        // Both handled cases still fall through to the superclass.
        return super.onOptionsItemSelected(item);
    }

    /** Hide softKey */
    private void hideKeyboard(View view) {

        // Hides the keyboard from whichever view has focus, so the passed view is not needed. Any
        // failure is only logged.
        try {
            View v = importBill.this.getCurrentFocus();
            if (v != null) {
                InputMethodManager imm = (InputMethodManager) importBill.this.getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
            }
        } catch (Exception e) {
            Log.i("ZenmeLioError", "contactUs - inHideSoftKey: " + e);
        }
    }

    /**
     * On Pause
     */
    @Override
    protected void onPause() {

        super.onPause();

        this.hideKeyboard(getWindow().getDecorView().getRootView());
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Runs on every resume, including the return from the scanner or the payment screen, so a
        // bill entered earlier is never shown again.
        billIdInput.setText(null);
        payIdInput.setText(null);
    }
}
