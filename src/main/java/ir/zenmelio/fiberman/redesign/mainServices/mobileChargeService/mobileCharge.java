/*
 * Lets the user buy mobile top-up charge for a phone number on one of three operators, shown as
 * mci, mtn and rgt. On start, the activity clears the locally stored charge table and fetches the
 * charge list with a GET request. The parse methods write each operator's normal (type 1) and
 * special (type 2) charges into StoreDataHelper under sim ids 1, 2 and 3, and set the availability
 * flags. Typing a number, choosing a contact or tapping an operator button loads that operator's
 * rows into chargeSpinner, which sets operator and selectedChargeId. The pay button then saves the
 * number and passes a one-row order to PaymentOrderSubmitter.
 */
package ir.zenmelio.fiberman.redesign.mainServices.mobileChargeService;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.support.design.widget.Snackbar;
import android.support.design.widget.TextInputEditText;
import android.support.v7.widget.AppCompatButton;
import android.support.v7.widget.AppCompatImageButton;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Switch;

import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.isapanah.awesomespinner.AwesomeSpinner;

import ir.zenmelio.fiberman.attr.Functions.Global;
import ir.zenmelio.fiberman.R;
import ir.zenmelio.fiberman.attr.Functions.PublicActions;
import ir.zenmelio.fiberman.attr.base.BaseActivity;
import ir.zenmelio.fiberman.attr.database.StoreDataHelper;
import ir.zenmelio.fiberman.attr.packages.dialogs.WaitingDialog;
import ir.zenmelio.fiberman.attr.packages.retryview.RetryView;
import ir.zenmelio.fiberman.attr.packages.transition.TransitionUtils;
import ir.zenmelio.fiberman.attr.tracking.TrackerSetup;
import ir.zenmelio.fiberman.redesign.payment.webPayment.PaymentOrderSubmitter;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class mobileCharge extends BaseActivity {

    /**
     * Request code passed to requestPermissions; onRequestPermissionsResult only handles the
     * contact result when it gets this value back.
     */
    final int contactPermissionRequestCode = 123;
    /**
     * Each prefix pattern is matched against exactly the first four characters of the trimmed
     * input, so it has to describe the whole four-character prefix; matches() fails on longer
     * text.
     */
    private static final Pattern mtnPrefixPattern = Pattern.compile("^09(30|33|35|36|37|38|39|03|01)");
    private static final Pattern mciPrefixPattern = Pattern.compile("^09[1|9][0-9]");
    private static final Pattern rgtPrefixPattern = Pattern.compile("^092(0|1)");
    private static final Pattern mobilePrefixPattern = Pattern.compile("^09");
    /**
     * operator is "none" until a list with at least one row is loaded, and otherwise holds "mci",
     * "mtn" or "rgt"; the pay button refuses to continue while it is "none".
     */
    private String operator = "none",
            selectedAmount = "nil",
            wowMode = "nil";
    /**
     * Number of saved recent mobiles, set by setupPhoneSpinner; the touch listener on mobileInput
     * unboxes it, so it must be set before the first touch.
     */
    private Integer phoneCount;
    /**
     * Charge id sent in the order, parsed from column 1 of the selected row; setOperator sets it
     * to the first row and a spinner tap replaces it.
     */
    private int selectedChargeId;
    /**
     * The Available flags turn true when an operator's response has any normal or special rows,
     * and the Special flags when it has special rows. Nothing in this class sets them back to
     * false.
     */
    boolean mciAvailable = false,
            mtnAvailable = false,
            rgtAvailable = false,
            rgtSpecialAvailable = false,
            mciSpecialAvailable = false,
            mtnSpecialAvailable = false;
    //---------------------------------------
    private String[] chargeTitles, chargeIds, chargeCodes, phoneNumbers;
    //---------------------------------------
    private TextInputEditText mobileInput;
    private AwesomeSpinner chargeSpinner;
    private MobileSpinner chooseMobileSpinner;
    private AppCompatImageButton phoneBookButton;
    private AppCompatButton goToPayButton;
    private ImageButton rgtButton, mciButton, irancellButton;
    private ScrollView scrollView;
    private Switch wowSwitch;
    private LinearLayout wowContainer, rootContainer;
    private Toolbar toolbar;
    private StoreDataHelper chargeDatabase;
    //---------------------------------------
    private PaymentOrderSubmitter paymentGateway = null;

    /**
     * Called with the row count that loadChargeOptions just loaded. A positive count makes the
     * operator current, and zero clears any selection. An operator id other than 1, 2 or 3 with
     * rows matches no case and leaves the state as it is.
     */
    private void selectOperator(int operatorSimId, int chargesCount) {

        if (chargesCount > 0) {

            switch (operatorSimId) {
                case 1:
                    // The current selectedAmount is passed back in, so setOperator stores the
                    // value it already had.
                    setOperator("mci", selectedAmount);
                    break;
                case 2:
                    setOperator("mtn", selectedAmount);
                    break;
                case 3:
                    setOperator("rgt", selectedAmount);
                    break;
            }

        } else {
            Log.e("checkOperatorIsActive",
                    "checkOperatorIsActive");
            resetOperator();
        }

    }

    /**
     * Every pattern is tested in turn, and a later match would overwrite an earlier one. A match
     * only counts when that operator's Available flag is set. For example, "0935" with
     * mtnAvailable false returns "none", so checkOperator clears the selection.
     */
    private String detectOperator(String prefix) {

        String simId = "none";

        if (mtnPrefixPattern.matcher(prefix).matches() && mtnAvailable)
            simId = "mtn";

        if (mciPrefixPattern.matcher(prefix).matches() && mciAvailable)
            simId = "mci";

        if (rgtPrefixPattern.matcher(prefix).matches() && rgtAvailable)
            simId = "rgt";

        return simId;

    }

    /**
     * Reads the NUMBER column at the cursor's current row. Setting the text fires the TextWatcher,
     * which detects the operator for the new number.
     */
    private void fillPhoneFromContact(Cursor cursor) {
        int phoneIdx = cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER);
        mobileInput.setText(normalizeNumber(cursor.getString(phoneIdx)));
    }

    /**
     * Works from getCurrentFocus rather than the passed view. It does nothing when no view has
     * focus, and any exception is only logged.
     */
    private void hideKeyboard(View view) {
        try {
            View focusedView = getCurrentFocus();
            if (focusedView != null) {
                InputMethodManager inputManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                inputManager.hideSoftInputFromWindow(focusedView.getWindowToken(), 0);
            }
        } catch (Exception e) {
            Log.i("AcmeError",
                    "MobileCharge - inHideSoftKey: " + e);
        }
    }

    /**
     * After the shared response check, it tries to read a "message" field from the error body and
     * shows it with the HTTP status in a retry view. If there is no network response, or the body
     * is not JSON with that field, the exception path shows the retry view with status 0 and no
     * message. Either retry reloads the whole list.
     */
    private void showVolleyError(VolleyError error) {
        final NetworkResponse response = error.networkResponse;
        PublicActions.checkResponse(findViewById(android.R.id.content),
                response,
                "هیچ سرویسی",
                this.getClass().getName() + " - " + this.getClass().getEnclosingMethod(), error.getMessage(), false, this);
        hideLoading();

        try {
            JSONObject responseObject = new JSONObject(new String(error.networkResponse.data));
            String messageToSend = responseObject.getString("message");
            RetryView retryView = new RetryView();
            retryView.showRetryWithBack(this, findViewById(R.id.container), response.statusCode, messageToSend, new RetryView.RetryListener() {
                @Override
                public void onRetry() {
                    retryLoad();
                }
            });
        } catch (Exception e) {
            RetryView retryView = new RetryView();
            retryView.showRetryWithBack(this, findViewById(R.id.container), 0, null, new RetryView.RetryListener() {
                @Override
                public void onRetry() {
                    retryLoad();
                }
            });
        }
    }

    /**
     * Shows the waiting dialog, then queues an authenticated GET. parseCharges runs on success and
     * showVolleyError on failure, and each of them dismisses the dialog. Only an exception while
     * building or queueing the request reaches the catch below.
     */
    private void fetchCharges(final StoreDataHelper database) {
        try {
            showLoading();

            // CREATING A GET REQUEST TO GET MOBILE CHARGES
            JsonObjectRequest request = new JsonObjectRequest(Request.Method.GET, "https://core.acme.example/2.0/app/mtopups", null,
                    new Response.Listener<JSONObject>() {
                        @Override
                        public void onResponse(JSONObject response) {
                            parseCharges(response, database);
                        }
                    },
                    new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            showVolleyError(error);
                        }
                    }) {
                @Override
                public Map<String, String> getHeaders() {
                    Map<String, String> headers = new HashMap<>();
                    SharedPreferences authPrefs = getSharedPreferences("Auth_1", Context.MODE_PRIVATE);
                    String accessToken = authPrefs.getString("access_token", null);
                    headers.put("Authorization", "Bearer " + accessToken);
                    SharedPreferences firebasePrefs = getApplicationContext().getSharedPreferences("firebase_service", Context.MODE_PRIVATE);
                    String firebaseToken = firebasePrefs.getString("firebase_service_token", null);
                    headers.put("Firebase-Token", firebaseToken);
                    return headers;
                }
            };

            // 10-second timeout, one retry, and a backoff multiplier of 1.0, so the retry also
            // waits up to 10 seconds.
            DefaultRetryPolicy policy = new DefaultRetryPolicy(10000, 1, 1.0F);
            request.setRetryPolicy(policy);

            Global.requestQueue.add(request);

        } catch (Exception exception) {

            hideLoading();
            RetryView retryView = new RetryView();
            retryView.showRetryWithBack(this, findViewById(R.id.container), 0, getResources().getString(R.string.strings_problem_caused), new RetryView.RetryListener() {
                @Override
                public void onRetry() {
                    retryLoad();
                }
            });
            Log.e("AcmeInClassError", "Exception in - " + this.getClass().getName() + " - " + this.getClass().getEnclosingMethod() + " - for: " + exception.toString());
        }

    }

    /**
     * Loads the stored rows for one operator (simId 1 mci, 2 mtn, 3 rgt) and one type (1 normal, 2
     * special) into three parallel arrays of equal length. It binds the titles to chargeSpinner
     * and then decides the operator state from the row count. The database is opened and closed
     * inside this call.
     */
    private void loadChargeOptions(Integer simId,
                                   Integer chargeTypeId
    ) {

        int i;

        chargeDatabase.openDatabase();
        int totalRows = chargeDatabase.countCharges(simId, chargeTypeId);
        chargeTitles = new String[totalRows];
        chargeIds = new String[totalRows];
        chargeCodes = new String[totalRows];

        for (i = 0; i < totalRows; i++) {
            // Column 4 is parsed as an int, grouped with US separators and passed through
            // PublicActions.toPersianDigits, and then a suffix is added. For example, "20000" is
            // formatted as "20,000" before the digit conversion. A non-numeric value would throw
            // NumberFormatException here.
            chargeTitles[i] = PublicActions.toPersianDigits(NumberFormat.getNumberInstance(Locale.US).format(Integer.parseInt(chargeDatabase.getChargeValue(simId, chargeTypeId, i, 4)))) + " ریالی";
            chargeIds[i] = chargeDatabase.getChargeValue(simId, chargeTypeId, i, 4);
            // Column 1 holds the id that is later parsed into selectedChargeId, so it must be an
            // integer string.
            chargeCodes[i] = chargeDatabase.getChargeValue(simId, chargeTypeId, i, 1);
        }

        chargeDatabase.close();

        ArrayList<String> chargeNamesArray = new ArrayList<>(Arrays.asList(chargeTitles));

        ArrayAdapter<String> adapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, chargeNamesArray);
        chargeSpinner.setAdapter(adapter);
        chargeSpinner.setOnSpinnerItemClickListener(new AwesomeSpinner.onSpinnerItemClickListener<String>() {
            @Override
            public void onItemSelected(int position, String itemAtPosition) {
                // setOperator sets selectedChargeId to the first item; a tap changes it.
                selectedChargeId = Integer.parseInt(chargeCodes[position]);
            }
        });
        // Setting up the adapter does not pick a row; setOperator does that after this method.
        chargeSpinner.setSelected(true);

        // Zero rows for this operator and list clear the operator. Any rows select it. An operator
        // whose normals are empty but who has specials lists those instead.
        if (totalRows == 0 && chargeTypeId == 1 && (simId == 1 ? mciSpecialAvailable : simId == 2 ? mtnSpecialAvailable : rgtSpecialAvailable))
            loadChargeOptions(simId, 2);
        else
            selectOperator(simId, totalRows);

    }

    /**
     * The length comes from the trimmed text, so a valid length of 4 to 11 lets checkOperator take
     * the first four characters. Shorter or longer input clears the operator. For example, "091"
     * clears it and "0912" runs detection.
     */
    private void checkNumber(String number, int length) {

        if (length < 4 || length > 11) {

            Log.e("checkNumberCredential",
                    "checkNumberCredential");
            resetOperator();

        } else {

            checkOperator(number.trim());

        }

    }

    /**
     * Precondition: chargeCodes holds at least one row, which selectOperator ensures by calling
     * only with a positive count. The wow switch container is shown only when the chosen operator
     * has specials. INVISIBLE keeps its layout space.
     */
    private void setOperator(String operatorName,
                             String chargeType
                             ) {

        this.operator = operatorName;
        wowMode = "normal";
        chargeSpinner.setSelection(0);
        selectedChargeId = Integer.parseInt(chargeCodes[0]);
        selectedAmount = chargeType;

        switch (operator) {
            case "mci":

                if (mciSpecialAvailable) {
                    wowContainer.setVisibility(View.VISIBLE);
                } else {
                    wowContainer.setVisibility(View.INVISIBLE);
                }

                break;
            case "mtn":

                if (mtnSpecialAvailable) {
                    wowContainer.setVisibility(View.VISIBLE);
                } else {
                    wowContainer.setVisibility(View.INVISIBLE);
                }

                break;
            case "rgt":

                if (rgtSpecialAvailable) {
                    wowContainer.setVisibility(View.VISIBLE);
                } else {
                    wowContainer.setVisibility(View.INVISIBLE);
                }

                break;
        }

    }

    /**
     * Each operator key is optional, so a missing key leaves that operator's flags false and
     * stores none of its rows. showAvailability runs only after all three parse steps finish.
     */
    private void parseCharges(JSONObject response,
                              StoreDataHelper database
    ) {

        try {

            if (response.has("mci"))
                parseMciCharges(response.getJSONObject("mci"), database);

            if (response.has("mtn"))
                parseMtnCharges(response.getJSONObject("mtn"), database);

            if (response.has("rgt"))
                parseRgtCharges(response.getJSONObject("rgt"), database);

            hideLoading();
            showAvailability();

        } catch (Exception exception) {

            hideLoading();
            RetryView retryView = new RetryView();
            retryView.showRetryWithBack(this,
                    findViewById(R.id.container), 0, getResources().getString(R.string.message_retry_problemCaused), new RetryView.RetryListener() {
                        @Override
                        public void onRetry() {
                            retryLoad();
                        }
                    });
            Log.e("AcmeInClassError",
                    "Exception in - " + this.getClass().getName() + " - "
                            + this.getClass().getEnclosingMethod()
                            + " - for: " + exception.toString());
        }

    }

    /**
     * Turns on the up arrow so that onOptionsItemSelected receives android.R.id.home, and clears
     * the title.
     */
    private void setupToolbar(Toolbar toolbar) {
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setTitle("");
    }

    /**
     * Callers pass trimmed text at least four characters long, so substring(0, 4) cannot throw.
     * Unchecking the switch afterwards fires its listener only when it was checked, which reloads
     * the normal list for the operator just chosen.
     */
    private void checkOperator(String mobilePrefix) {
        switch (detectOperator(mobilePrefix.substring(0, 4))) {
            case "mci":
                selectMci();
                break;
            case "mtn":
                selectMtn();
                break;
            case "rgt":
                selectRgt();
                break;
            default:
                Log.e("checkOperator", "checkOperator");
                resetOperator();
                break;
        }
        wowSwitch.setChecked(false);
    }

    /**
     * If either "normals" or "specials" is missing, getJSONArray throws before the database opens.
     * Nothing is stored for mci and its flags stay false. Rows are inserted as sim id 1, with type
     * 1 for normals and type 2 for specials.
     */
    private void parseMciCharges(JSONObject mciJSONObject,
                                 StoreDataHelper database
    ) {

        try {

            JSONArray mciChargesNormals = mciJSONObject.getJSONArray("normals");
            JSONArray mciChargesWows = mciJSONObject.getJSONArray("specials");

            database.openDatabase();

            if (mciChargesNormals.length() > 0 || mciChargesWows.length() > 0) {
                mciAvailable = true;
            }

            for (int i = 0; i < mciChargesNormals.length(); i++) {
                JSONObject tmp_charge = mciChargesNormals.getJSONObject(i);
                database.insertMobileCharge(1, 1, tmp_charge.getInt("id"), tmp_charge.getString("credit"));
            }

            for (int i = 0; i < mciChargesWows.length(); i++) {
                JSONObject tmp_charge = mciChargesWows.getJSONObject(i);
                database.insertMobileCharge(1, 2, tmp_charge.getInt("id"), tmp_charge.getString("credit"));
            }

            if (mciChargesWows.length() > 0) {
                mciSpecialAvailable = true;
            }

            database.close();

        } catch (JSONException exception) {
            Log.e("AcmeInClassError",
                    "Exception in - " + this.getClass().getName() + " - "
                            + this.getClass().getEnclosingMethod()
                            + " - for: " + exception.toString());
        }

    }

    /**
     * Replaces a +98 country prefix with 0 and then strips every non-digit. For example, "+98
     * 912-345 6789" becomes "0 912-345 6789" and then "09123456789".
     */
    private String normalizeNumber(String dirtyNumber) {
        return dirtyNumber.replace("+98", "0").replaceAll("[^\\d]", "");
    }

    /**
     * Same flow as parseMciCharges for sim id 2. It catches any Exception, so no failure here
     * reaches parseCharges' retry path.
     */
    private void parseMtnCharges(JSONObject mtnJSONObject,
                                 StoreDataHelper database
    ) {

        try {

            JSONArray mtnChargesNormals = mtnJSONObject.getJSONArray("normals");
            JSONArray mtnChargesWows = mtnJSONObject.getJSONArray("specials");

            database.openDatabase();

            if (mtnChargesNormals.length() > 0 || mtnChargesWows.length() > 0) {
                mtnAvailable = true;
            }

            for (int i = 0; i < mtnChargesNormals.length(); i++) {
                JSONObject tmp_charge = mtnChargesNormals.getJSONObject(i);
                database.insertMobileCharge(2, 1, tmp_charge.getInt("id"), tmp_charge.getString("credit"));
            }

            for (int i = 0; i < mtnChargesWows.length(); i++) {
                JSONObject tmp_charge = mtnChargesWows.getJSONObject(i);
                database.insertMobileCharge(2, 2, tmp_charge.getInt("id"), tmp_charge.getString("credit"));
            }

            if (mtnChargesWows.length() > 0) {
                mtnSpecialAvailable = true;
            }

            database.close();

        } catch (Exception exception) {
            Log.e("AcmeInClassError", "Exception in - " + this.getClass().getName() + " - " + this.getClass().getEnclosingMethod() + " - for: " + exception.toString());
        }

    }

    /**
     * The number is saved as a recent mobile before the order is built, even if the JSON step
     * fails. The payload is
     * {"rows":[{"id":selectedChargeId,"qty":"1","params":{"mobile":number}}]}. It goes to the
     * payment submitter with the "purchase_sim_charge" tag and the same charge id.
     */
    private void goToPay(String tmp_mobile) {

        chargeDatabase.openDatabase();
        chargeDatabase.saveLatestMobile(tmp_mobile);
        chargeDatabase.close();

        try {

            JSONObject params = new JSONObject()
                    .put("mobile", tmp_mobile);

            JSONObject jSubCharge = new JSONObject()
                    .put("id", selectedChargeId)
                    .put("qty", "1")
                    .put("params", params);

            JSONArray additionalCharges = new JSONArray();

            additionalCharges.put(0, jSubCharge);

            JSONObject jSubCharges = new JSONObject()
                    .put("rows", additionalCharges);

            paymentGateway.setup(
                    this,
                    true,
                    false,
                    jSubCharges,
                    "purchase_sim_charge",
                    selectedChargeId,
                    true,
                    null);

        } catch (JSONException exception) {
            Log.i("AcmeError",
                    "mobileCharge - gotoPay - JSONException: " + exception);
        }

    }

    /**
     * Same flow as parseMciCharges for sim id 3. It also catches any Exception.
     */
    private void parseRgtCharges(JSONObject rgtJSONObject,
                                 StoreDataHelper zenmelioDatabase
    ) {

        try {

            JSONArray rgtChargesNormals = rgtJSONObject.getJSONArray("normals");
            JSONArray rgtChargesWows = rgtJSONObject.getJSONArray("specials");

            zenmelioDatabase.openDatabase();

            if (rgtChargesNormals.length() > 0 || rgtChargesWows.length() > 0) {
                rgtAvailable = true;
            }

            for (int i = 0; i < rgtChargesNormals.length(); i++) {
                JSONObject tmp_charge = rgtChargesNormals.getJSONObject(i);
                zenmelioDatabase.insertMobileCharge(3, 1, tmp_charge.getInt("id"), tmp_charge.getString("credit"));
            }

            for (int i = 0; i < rgtChargesWows.length(); i++) {
                JSONObject tmp_charge = rgtChargesWows.getJSONObject(i);
                zenmelioDatabase.insertMobileCharge(3, 2, tmp_charge.getInt("id"), tmp_charge.getString("credit"));
            }

            if (rgtChargesWows.length() > 0) {
                rgtSpecialAvailable = true;
            }

            zenmelioDatabase.close();

        } catch (Exception exception) {
            Log.e("AcmeInClassError", "Exception in - " + this.getClass().getName() + " - " + this.getClass().getEnclosingMethod() + " - for: " + exception.toString());
        }

    }

    private void showSnackbar(String snackMessage) {
        Snackbar.make(rootContainer, snackMessage, Snackbar.LENGTH_LONG).show();
    }

    /**
     * Empties the stored charge table before fetching, so rows from an earlier load or retry are
     * not kept alongside the new ones.
     */
    private void reloadCharges() {

        chargeDatabase.openDatabase();
        chargeDatabase.clearMobileCharges();
        chargeDatabase.close();
        fetchCharges(chargeDatabase);

    }

    /**
     * When at least one operator has no rows, a single snackbar names each of the unavailable
     * ones. The form and pay button are shown in every case, so operators that do have charges can
     * still be used.
     */
    private void showAvailability() {

        if (!(mciAvailable && mtnAvailable && rgtAvailable)) {

            String snackMessage = "در حال حاضر اپراتور ";

            if (!mciAvailable)
                snackMessage += "همراه اول ";

            if (!mtnAvailable)
                snackMessage += "ایرانسل ";

            if (!rgtAvailable)
                snackMessage += "رایتل ";

            snackMessage += "در دسترس نیست.";

            showSnackbar(snackMessage);

        }

        hideLoading();
        scrollView.setVisibility(View.VISIBLE);
        goToPayButton.setVisibility(View.VISIBLE);

    }

    @Override
    protected void initListeners() {
        super.initListeners();

        // Opens the recent-number spinner when saved numbers exist. Returning false lets the
        // field's normal touch handling, such as cursor placement and the keyboard, still run.
        mobileInput.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent e) {

                mobileInput.requestFocus();

                if (phoneCount > 0)
                    chooseMobileSpinner.performClick();

                mobileInput.requestFocus();
                return false;
            }
        });

        mobileInput.addTextChangedListener(new TextWatcher() {

            @Override
            public void beforeTextChanged(CharSequence s,
                                          int start,
                                          int count,
                                          int after) {
            }

            @Override
            public void onTextChanged(CharSequence s,
                                      int start,
                                      int before,
                                      int count) {
                // Runs on every edit, including text set from a contact or a recent number, so the
                // operator follows the text as it is typed.
                checkNumber(mobileInput.getText().toString(),
                                mobileInput.getText().toString()
                                        .trim().length());
            }

            @Override
            public void afterTextChanged(Editable s) {
            }

        });

        phoneBookButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                requestContactPermission();
            }

        });

        // Checked loads the operator's special list (type 2), and unchecked reloads the normal
        // list (type 1). With operator "none" nothing loads. The load goes through setOperator,
        // which stores "normal" in wowMode.
        wowSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                                                 @Override
                                                 public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

                                                     if (isChecked) {

                                                         wowMode = "wow";
                                                         switch (operator) {
                                                             case "rgt":
                                                                 loadChargeOptions(3, 2);
                                                                 break;
                                                             case "mtn":
                                                                 loadChargeOptions(2, 2);
                                                                 break;
                                                             case "mci":
                                                                 loadChargeOptions(1, 2);
                                                                 break;
                                                         }

                                                     } else {

                                                         wowMode = "normal";
                                                         switch (operator) {
                                                             case "rgt":
                                                                 loadChargeOptions(3, 1);
                                                                 break;
                                                             case "mtn":
                                                                 loadChargeOptions(2, 1);
                                                                 break;
                                                             case "mci":
                                                                 loadChargeOptions(1, 1);
                                                                 break;
                                                         }

                                                     }

                                                 }
                                             }

        );

        goToPayButton
                .setOnClickListener(new View.OnClickListener() {

                                        @Override
                                        public void onClick(View v) {

                                            // Checks run in order: empty, not starting with "09",
                                            // untrimmed length exactly 11, then an operator
                                            // chosen. For example, "0912345678" has 10 characters
                                            // and gets the length message.
                                            if (mobileInput.getText().toString().isEmpty()) {
                                                Snackbar.make(rootContainer, "شماره تلفن همراه را وارد کنید", Snackbar.LENGTH_LONG).show();
                                            } else if (!mobileInput.getText().toString().startsWith("09")) {
                                                Snackbar.make(rootContainer, "شماره تلفن همراه باید با ۰۹ شروع شده باشد", Snackbar.LENGTH_LONG).show();
                                            } else if (mobileInput.getText().toString().length() == 11) {

                                                if (operator.equals("none")) {
                                                    showSnackbar("لطفاً اپراتور مورد نظر را انتخاب کنید");
                                                } else {
                                                    goToPay(mobileInput.getText().toString());
                                                }

                                            } else {
                                                Snackbar.make(rootContainer, "شماره موبایل باید ۱۱ رقمی باشد", Snackbar.LENGTH_LONG).show();
                                            }

                                        }
                                    }

                );

        // Each operator button selects only when its Available flag is set, and otherwise explains
        // why not. In both cases the switch is unchecked afterwards, so a checked switch falls
        // back to the normal list.
        mciButton
                .setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                            if (mciAvailable) {
                                                selectMci();
                                            } else {
                                                showSnackbar("در حال حاضر امکان خرید شارژ از این اپراتور وجود ندارد.");
                                            }
                                            wowSwitch.setChecked(false);
                                        }
                                    }

                );

        irancellButton
                .setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                            if (mtnAvailable) {
                                                selectMtn();
                                            } else {
                                                showSnackbar("در حال حاضر امکان خرید شارژ از این اپراتور وجود ندارد.");
                                            }
                                            wowSwitch.setChecked(false);
                                        }
                                    }

                );

        rgtButton.setOnClickListener(new View.OnClickListener() {
                                         @Override
                                         public void onClick(View v) {
                                             if (rgtAvailable) {
                                                 selectRgt();
                                             } else {
                                                 showSnackbar("در حال حاضر امکان خرید شارژ از این اپراتور وجود ندارد.");
                                             }
                                             wowSwitch.setChecked(false);
                                         }
                                     }

        );

    }

    @Override
    protected void initViews() {
        super.initViews();
        // The layout must be set before any findViewById call below.
        setContentView(R.layout.mobile_charge_service);

        chargeDatabase = new StoreDataHelper(this);
        toolbar = findViewById(R.id.mobileChargeToolbar);
        setupToolbar(toolbar);
        // The fetch is queued before the views below are looked up. Its response handling uses
        // scrollView, goToPayButton and rootContainer, so those lookups have to finish before a
        // response is handled.
        reloadCharges();

        rootContainer = findViewById(R.id.MobileChargeContainer);
        mobileInput = findViewById(R.id.mobileChargeService_input_mobile);
        phoneBookButton = findViewById(R.id.mobileChargeService_imgBtn_phonebook);
        chargeSpinner = findViewById(R.id.mobileChargeService_spinner_charges);
        chooseMobileSpinner = findViewById(R.id.mobileChargeService_spinner_chooseMobile);
        rgtButton = findViewById(R.id.mobileChargeService_RGT);
        mciButton = findViewById(R.id.mobileChargeService_MCI);
        irancellButton = findViewById(R.id.mobileChargeService_IRC);
        scrollView = findViewById(R.id.adslManagement_scrollView);
        goToPayButton = findViewById(R.id.mobileChargeService_btn_goToPay);
        wowSwitch = findViewById(R.id.mobileChargeService_switch_wow);
        wowContainer = findViewById(R.id.mobileChargeService_switch_wowContainer);
        paymentGateway = new PaymentOrderSubmitter();

        setupPhoneSpinner();
        // Starts with no operator, all three buttons dimmed and the wow switch hidden. It needs
        // wowContainer and the buttons found first.
        resetOperator();
    }

    @Override
    public void onActivityResult(int reqCode, int resultCode, Intent data) {

        super.onActivityResult(reqCode, resultCode, data);

        switch (reqCode) {

            // Request code 1 is the one used by pickContact.
            case (1):

                if (resultCode == Activity.RESULT_OK) {

                    //---get the URI---
                    // that points to the selected
                    // contact(s)---
                    Uri contactData = data.getData();
                    //---a cursor to access
                    // the contacts---
                    Cursor cursor = managedQuery(contactData, null, null, null, null);
                    // The contact row only tells whether the contact has phone numbers. The
                    // numbers come from a second query on the phone table filtered by contact id,
                    // and its first row fills the input.
                    if (cursor.moveToFirst()) {
                        //---get the contact id---
                        String contactId = cursor.getString(cursor.getColumnIndexOrThrow(ContactsContract.Contacts._ID));
                        //---get the contact's phone numbers---
                        if (cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts.HAS_PHONE_NUMBER)).equalsIgnoreCase("1")) {
                            Cursor phones = getContentResolver()
                                    .query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                                            null,
                                            ContactsContract.CommonDataKinds.Phone.CONTACT_ID
                                                    + " = ?",
                                            new String[]{contactId},
                                            null
                                    );

                            //---a cursor to access the contact's
                            // phone numbers---
                            phones.moveToFirst();
                            fillPhoneFromContact(phones);
                            phones.close();
                        }
                    }
                }
                break;
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // The exit transition is applied after super.onBackPressed() so that the closing animation
        // pairs with the finish.
        TransitionUtils.exitTransition(this);
    }

    @Override
    protected void onCreate(Bundle rawSavedInstanceState) {
        super.onCreate(rawSavedInstanceState);

        TrackerSetup trackerSetup = new TrackerSetup();
        trackerSetup.initTracker(this, "PurchaseSimChargeScrn");

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The up arrow closes the screen after hiding the keyboard, and the same exit transition
        // as the back button is applied.
        if (item.getItemId() == android.R.id.home) {
            hideKeyboard(findViewById(R.id.MobileChargeContainer));
            finish();
            TransitionUtils.exitTransition(this);
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onRequestPermissionsResult(int permissionCode,
                                           String permissions[], int[] grantResults) {

        switch (permissionCode) {

            case contactPermissionRequestCode:

                // An empty grantResults array is treated as a denial and shows the no-access
                // message.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    pickContact();

                } else {

                    Snackbar.make(rootContainer, "اجازه دسترسی به دفترچه تلفن شما وجود ندارد!", Snackbar.LENGTH_LONG).show();
                }

                break;
            default:
                super.onRequestPermissionsResult(permissionCode, permissions, grantResults);
        }

    }

    /**
     * Runtime permission checks exist only from Android M. Below that, the permission is granted
     * at install and the picker opens directly. When the permission is missing, both branches send
     * the same request and return, and onRequestPermissionsResult opens the picker if it is
     * granted.
     */
    private void requestContactPermission() {

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {

            if (checkSelfPermission(Manifest.permission.READ_CONTACTS)
                    != PackageManager.PERMISSION_GRANTED) {

                if (shouldShowRequestPermissionRationale(Manifest.permission.READ_CONTACTS)) {

                    requestPermissions(new String[]{Manifest.permission.READ_CONTACTS}, contactPermissionRequestCode);

                } else {

                    requestPermissions(new String[]{Manifest.permission.READ_CONTACTS}, contactPermissionRequestCode);

                }

                return;

            }

        }
        pickContact();

    }

    /**
     * The result arrives in onActivityResult with request code 1.
     */
    private void pickContact() {
        Intent contactPickerIntent = new Intent(Intent.ACTION_PICK, ContactsContract.Contacts.CONTENT_URI);
        startActivityForResult(contactPickerIntent, 1);
    }

    /**
     * Reads the saved recent mobiles (column 1 of each row) into phoneNumbers while the database
     * is open. It then binds them to chooseMobileSpinner together with mobileInput. It also sets
     * phoneCount, which the touch listener reads.
     */
    private void setupPhoneSpinner() {

        chargeDatabase.openDatabase();
        phoneCount = chargeDatabase.countLatestMobile();

        phoneNumbers = new String[phoneCount];

        for (int j = 0; j < phoneCount; j++) {
            phoneNumbers[j] = chargeDatabase.getLatestMobileValue(j, 1);
        }

        chargeDatabase.close();

        ArrayList<String> simNamesArray = new ArrayList<String>(Arrays.asList(phoneNumbers));

        ArrayAdapter<String> phoneArrayAdapter = new ArrayAdapter<String>(mobileCharge.this, R.layout.spinner_item, simNamesArray);
        phoneArrayAdapter.setDropDownViewResource(R.layout.spinner_dropdown_item);

        chooseMobileSpinner.setInput(mobileInput, phoneNumbers);
        chooseMobileSpinner.setAdapter(phoneArrayAdapter);

    }

    private void retryLoad() {
        reloadCharges();
    }

    private void showLoading() {
        WaitingDialog.showWaiting(mobileCharge.this);
    }

    // FUNCTION THAT DISMISS WAITING DIALOGUE
    private void hideLoading() {
        // Exceptions from dismissing are ignored, so calling this when no dialog is showing, or
        // twice in one load as parseCharges and showAvailability do, does not crash.
        try {
            WaitingDialog.dismissWaiting();
        } catch (Exception ignored) {
        }
    }

    /**
     * The list is loaded first, which sets or clears operator, and then the button alphas are set:
     * 1 for the chosen operator and 0.2 for the other two.
     */
    private void selectMci() {
        loadChargeOptions(1, 1);
        mciButton.setAlpha(1f);
        irancellButton.setAlpha(0.2f);
        rgtButton.setAlpha(0.2f);
    }

    private void selectMtn() {
        loadChargeOptions(2, 1);
        mciButton.setAlpha(0.2f);
        irancellButton.setAlpha(1f);
        rgtButton.setAlpha(0.2f);
    }

    private void selectRgt() {
        loadChargeOptions(3, 1);
        mciButton.setAlpha(0.2f);
        irancellButton.setAlpha(0.2f);
        rgtButton.setAlpha(1f);
    }

    /**
     * Dims all three operator buttons and hides the wow container. It does not change the charge
     * arrays or selectedChargeId, so the pay button relies on operator being "none" to block
     * payment.
     */
    private void resetOperator() {
        this.operator = "none";
        wowContainer.setVisibility(View.INVISIBLE);
        mciButton.setAlpha(0.2f);
        irancellButton.setAlpha(0.2f);
        rgtButton.setAlpha(0.2f);
        Log.e("None", "None");
    }

}
