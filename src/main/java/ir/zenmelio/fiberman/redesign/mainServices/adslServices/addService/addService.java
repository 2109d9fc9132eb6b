/*
 * Screen for adding an ADSL service: the user picks a province, then a provider for it, then
 * enters a phone number. initViews binds the views and starts loadProvinces, and onProvincesLoaded
 * fills parallel arrays indexed by province spinner position. Picking a province calls
 * loadProviders, and onProvidersLoaded fills the provider arrays, reveals the provider spinner and
 * input, and enables saving. The save click goes through validateAndSubmit to submitService, which
 * posts area code plus number and the provider id; onServiceAdded then logs analytics and finishes
 * the activity after a snackbar. Province loading failures offer a retry view that reruns
 * loadProvinces.
 */
package ir.zenmelio.fiberman.redesign.mainServices.adslServices.addService;

import android.content.Context;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.design.widget.TextInputLayout;
import android.support.v7.widget.AppCompatButton;
import android.support.v7.widget.AppCompatEditText;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.RetryPolicy;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonArrayRequest;
import com.android.volley.toolbox.JsonObjectRequest;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.isapanah.awesomespinner.AwesomeSpinner;

import ir.zenmelio.fiberman.attr.Functions.Global;
import ir.zenmelio.fiberman.R;
import ir.zenmelio.fiberman.attr.Functions.PublicActions;
import ir.zenmelio.fiberman.attr.base.BaseActivity;
import ir.zenmelio.fiberman.attr.packages.retryview.RetryView;
import ir.zenmelio.fiberman.attr.packages.transition.TransitionUtils;
import ir.zenmelio.fiberman.attr.packages.dialogs.WaitingDialog;
import ir.zenmelio.fiberman.attr.tracking.TrackerSetup;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class addService extends BaseActivity {


    /**
     * Filled in onProvincesLoaded in the same order as areaCodes and the province spinner items,
     * then read by the spinner's selected position.
     */
    Integer[] provinceIds;
    /**
     * Parallel to providerNames and the provider spinner items; replaced on each provider load, so
     * positions always refer to the latest list.
     */
    Integer[] providerIds;

    Toolbar toolbar;
    AwesomeSpinner provinceSpinner;
    AwesomeSpinner providerSpinner;
    LinearLayout inputContainer;
    AppCompatButton saveButton;
    TextInputLayout phoneInputLayout;
    AppCompatEditText phoneEditText;
    LinearLayout container;

    String[] providerNames;
    String[] areaCodes;

    /**
     * Cleared and refilled only when a province response has at least one entry.
     */
    ArrayList<Province> provinces = new ArrayList<>();

    /**
     * Hides the soft keyboard for whichever view currently has focus, not for the argument; any
     * failure is only logged.
     */
    private void hideKeyboard(View v) {
        try {
            View view = getCurrentFocus();
            if (view != null) {
                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
            }
        } catch (Exception e) {
            Log.i("AcmeError", "phoneCRUD - inHideSoftKey: " + e);
        }
    }

    /**
     * Error path for the province request: it reports the failure, closes the waiting dialog, then
     * offers a retry that reloads provinces.
     */
    private void handleError(VolleyError error) {

        NetworkResponse response = error.networkResponse;
        PublicActions.checkResponse(findViewById(android.R.id.content), response, "هیچ شهری", super.getClass().getName() + " - " + getClass().getEnclosingMethod(), error.getMessage(), false, this);
        hideLoading();
        try {
            // If there was no network response, reading statusCode throws, and the catch shows the
            // same retry view with status 0.
            new RetryView().showRetryWithBack(this, findViewById(R.id.container), response.statusCode, null, new RetryView.RetryListener() {
                @Override
                public void onRetry() {

                    retryLoadProvinces();
                }
            });
        } catch (Exception ex) {
            new RetryView().showRetryWithBack(this, findViewById(R.id.container), 0, null, new RetryView.RetryListener() {
                @Override
                public void onRetry() {
                    retryLoadProvinces();
                }
            });
        }

    }

    /**
     * Requests the providers for one province; a success goes to onProvidersLoaded, and a failure
     * is only reported, with no retry view and no loading dialog to close. No retry policy is set,
     * so Volley's default applies.
     */
    private void loadProviders(Integer provinceID) {

        try {

            // The id is concatenated into the query, so a null Integer would appear as the text
            // "null".
            String URL_ADSL_PROVIDERS = "https://core.acme.example/2.0/app/providers?type=ADSL&province=" + provinceID;

            JsonArrayRequest jsonArrayRequest = new JsonArrayRequest(Request.Method.GET, URL_ADSL_PROVIDERS, null,
                    new Response.Listener<JSONArray>() {
                        @Override
                        public void onResponse(JSONArray response) {
                            onProvidersLoaded(response);
                        }
                    },
                    new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            NetworkResponse response = error.networkResponse;
                            PublicActions.checkResponse(findViewById(android.R.id.content),
                                    response, "هیچ سرویس" ,
                                    super.getClass().getName() + " - " + getClass().getEnclosingMethod(),
                                    error.getMessage(), false,
                                    addService.this);
                        }
                    }) {
                /**
                 * Passing some request headers
                 */
                @Override
                public Map<String, String> getHeaders() {
                    // If no access token is stored, getString returns null and the header becomes
                    // "Bearer null"; the Firebase token header value may also be null.
                    HashMap<String, String> headers = new HashMap<String, String>();
                    headers.put("Authorization", "Bearer " + getSharedPreferences("Auth_1", Context.MODE_PRIVATE).getString("access_token", null));
                    headers.put("Firebase-Token", getApplicationContext().getSharedPreferences("firebase_service", Context.MODE_PRIVATE).getString("firebase_service_token", null));
                    return headers;
                }

            };

            // Adding request to request queue
            Global.requestQueue.add(jsonArrayRequest);

        } catch (Exception e) {

            Log.e("AcmeInClassError", "Exception in - " + super.getClass().getName() + " - " + getClass().getEnclosingMethod() + " - for: " + e.toString());
        }
    }

    /**
     * Closes the waiting dialog, then finishes the activity only when the snackbar is dismissed,
     * so the message stays visible first.
     */
    private void showSuccessAndExit(String message) {

        hideLoading();

        Snackbar.make(findViewById(R.id.adslSection_addService_container), message, Snackbar.LENGTH_SHORT)
                .addCallback(new Snackbar.Callback() {
                    @Override
                    public void onShown(Snackbar snackbar) {

                    }

                    @Override
                    public void onDismissed(Snackbar snackbar, int event) {
                        hideKeyboard(container);
                        finish();
                        TransitionUtils.exitTransition(addService.this);
                    }
                }).show();

    }

    /**
     * Posts the new service; the loading dialog shown here is closed by onServiceAdded's result
     * paths or by the error listener.
     */
    private void submitService(String phoneNumber, int providerID, String areaCode) {

        showLoading();

        try {

            JSONObject jsonObject = new JSONObject();
            // The area code is prefixed to the typed digits, e.g. "021" + "12345678" gives
            // "02112345678".
            jsonObject.put("number", areaCode + phoneNumber);
            jsonObject.put("providerID", providerID);


            final String URL_SERVICES = "https://core.acme.example/2.0/app/services";


            JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(Request.Method.POST, URL_SERVICES, jsonObject,
                    new Response.Listener<JSONObject>() {
                        @Override
                        public void onResponse(JSONObject response) {

                            onServiceAdded(response);

                        }
                    },
                    new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            NetworkResponse response = error.networkResponse;
                            PublicActions.checkResponse(findViewById(android.R.id.content),
                                    response, "هیچ سرویس" ,
                                    super.getClass().getName() + " - " + getClass().getEnclosingMethod(),
                                    error.getMessage(),
                                    true,
                                    addService.this);
                            // Closes the dialog opened by showLoading, since checkResponse is not
                            // shown to do so.
                            hideLoading();
                        }
                    }) {
                /**
                 * Passing some request headers
                 */
                @Override
                public Map<String, String> getHeaders() {
                    HashMap<String, String> headers = new HashMap<String, String>();
                    headers.put("Authorization", "Bearer " + getSharedPreferences("Auth_1", Context.MODE_PRIVATE).getString("access_token", null));
                    headers.put("Firebase-Token", getApplicationContext().getSharedPreferences("firebase_service", Context.MODE_PRIVATE).getString("firebase_service_token", null));
                    return headers;
                }

            };


         /* Setup Retry Policy */
            int socketTimeout = 10000;
            // Volley grows the timeout by timeout × multiplier on each retry, so the first attempt
            // waits 10 s and the single retry waits 20 s.
            RetryPolicy policy = new DefaultRetryPolicy(socketTimeout, 1, 1f);
            jsonObjectRequest.setRetryPolicy(policy);

         /* Send Request to the Server */
            Global.requestQueue.add(jsonObjectRequest);


        } catch (Exception e) {

            // Reached if building the body or queuing fails; showError also closes the loading
            // dialog.
            showError(getResources().getString(R.string.strings_problem_caused), "addService - checkPhoneValidation Exception - cannotSaveChanges: " + e);
        }
    }

    /**
     * Closes the loading dialog, shows the user-facing message, and logs the separate diagnostic
     * text.
     */
    private void showError(String message, String errorMessage) {

        hideLoading();

        Snackbar.make(findViewById(R.id.adslSection_addService_container), message, Snackbar.LENGTH_SHORT)
                .show();

        Log.e("AcmeError", errorMessage);
    }

    /**
     * Builds the provider spinner from the response array. Each element needs an int "id" and a
     * string "name"; a missing one raises JSONException and skips the visibility and button
     * updates below.
     */
    private void onProvidersLoaded(JSONArray jsonArray) {

        try {

            providerIds = new Integer[jsonArray.length()];
            providerNames = new String[jsonArray.length()];

            for (int i = 0; i < jsonArray.length(); i++) {
                JSONObject jsonObject = jsonArray.getJSONObject(i);

                providerIds[i] = jsonObject.getInt("id");

                providerNames[i] = jsonObject.getString("name");

            }

            ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, providerNames);
            providerSpinner.setAdapter(adapter);
            providerSpinner.setOnSpinnerItemClickListener(new AwesomeSpinner.onSpinnerItemClickListener<String>() {
                @Override
                public void onItemSelected(int position, String itemAtPosition) {
                    Log.e("position", "position: " + position + " | " + itemAtPosition);

                }
            });

            try {
                // Any exception from preselecting the first item is ignored so the views below are
                // still revealed.
                providerSpinner.setSelection(0);
            } catch (Exception e) {

            }

            // In this file, the provider spinner and phone input are made visible and saving is
            // enabled only here, once a provider list has loaded with at least one provider.
            providerSpinner.setVisibility(View.VISIBLE);
            inputContainer.setVisibility(View.VISIBLE);
            saveButton.setEnabled(providerIds.length > 0);

        } catch (JSONException e) {

            Log.e("AcmeInClassError", "Exception in - " + super.getClass().getName() + " - " + getClass().getEnclosingMethod() + " - for: " + e.toString());
        }
    }

    /**
     * Builds the province spinner from the response. A non-empty list fills the arrays and the
     * spinner; an empty one shows a retry view with the server's message; any exception, such as a
     * missing key or unparsable list, shows a retry view without a message.
     */
    private void onProvincesLoaded(JSONObject response) {

        try {

            // Parses the string form of the "provinces" field into an array.
            JSONArray jsonArray = new JSONArray(response.getString("provinces"));

            if (jsonArray.length() > 0) {

                provinces.clear();

                String[] provinceNamesArray = new String[jsonArray.length()];

                areaCodes = new String[jsonArray.length()];
                provinceIds = new Integer[jsonArray.length()];

                for (int i = 0; i < jsonArray.length(); i++) {

                    JSONObject jsonObject = jsonArray.getJSONObject(i);

                    // getOrCreate is called on a fresh object each time, so every element yields
                    // its own Province, with no extras.
                    provinces.add(new Province().getOrCreate(jsonObject.getInt("id"), jsonObject.getString("name"), jsonObject.getString("area_code"), null));

                    provinceNamesArray[i] = jsonObject.getString("name");
                    areaCodes[i] = jsonObject.getString("area_code");
                    provinceIds[i] = jsonObject.getInt("id");
                }

                ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, provinceNamesArray);
                provinceSpinner.setAdapter(adapter);
                provinceSpinner.setOnSpinnerItemClickListener(new AwesomeSpinner.onSpinnerItemClickListener<String>() {
                    @Override
                    public void onItemSelected(int position, String itemAtPosition) {
                        Log.e("position", "position: " + position + " | " + itemAtPosition);

                        // Choosing a province starts the provider request for that province;
                        // position indexes the arrays filled above.
                        loadProviders(provinceIds[position]);

                    }
                });

            } else {

                // If "message" is absent, getString throws and the catch below shows the retry
                // view instead.
                new RetryView().showRetryWithBack(this, findViewById(R.id.container), 0, response.getString("message"), new RetryView.RetryListener() {
                    @Override
                    public void onRetry() {

                        retryLoadProvinces();
                    }
                });

                Log.e("AcmeErr", "addService - getProvinceAndCitiesResponse - isNotOK: " + response.getString("message"));
            }

            // Runs after either branch, closing the dialog opened in loadProvinces.
            hideLoading();

        } catch (Exception e) {

            hideLoading();

            new RetryView().showRetryWithBack(this, findViewById(R.id.container), 0, null, new RetryView.RetryListener() {
                @Override
                public void onRetry() {

                    retryLoadProvinces();
                }
            });

            Log.e("AcmeInClassError", "Exception in - " + super.getClass().getName() + " - " + getClass().getEnclosingMethod() + " - for: " + e.toString());
        }
    }

    /**
     * Success is judged only by an "id" in the response; otherwise the server's "message" is
     * shown.
     */
    private void onServiceAdded(JSONObject response) {
        try {

            if (response.has("id")) {

                // ** For Analytic ***
                FirebaseAnalytics mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);
                // ** For Analytic ***

                // **** For Analytic ****
                Bundle bundle = new Bundle();
                // The event records the id of the province currently selected in the spinner, read
                // through the parallel provinceIds array.
                bundle.putString("location", String.valueOf(provinceIds[provinceSpinner.getSelectedItemPosition()]));
                mFirebaseAnalytics.logEvent("add_adsl", bundle);
                // add a property
                mFirebaseAnalytics.setUserProperty("adsl_province", String.valueOf(provinceIds[provinceSpinner.getSelectedItemPosition()]));
                // **** For Analytic ****


                showSuccessAndExit("با موفقیت ثبت شد");
            } else {

                // If "message" is missing too, getString throws and the catch shows the generic
                // string instead.
                showError(response.getString("message"), "addService - checkPhoneValidationResponse - res is not OK: ProblemisOccure");

            }

        } catch (Exception e) {
            showError(getResources().getString(R.string.strings_payment_Webv_error), "addService - checkPhoneValidationResponse Exception:" + e.getMessage());
        }
    }

    /**
     * Shows the waiting dialog before sending; onProvincesLoaded or handleError closes it when the
     * request ends.
     */
    private void loadProvinces() {

        try {

            final String URL_PROVINCES = "https://core.acme.example/provinces/visible";

            showLoading();

            JsonObjectRequest jsonObjReq = new JsonObjectRequest(Request.Method.GET, URL_PROVINCES, null,
                    new Response.Listener<JSONObject>() {
                        @Override
                        public void onResponse(JSONObject response) {
                            onProvincesLoaded(response);
                        }
                    },
                    new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            handleError(error);
                        }
                    }) {
                /**
                 * Passing some request headers
                 */
                @Override
                public Map<String, String> getHeaders() {
                    HashMap<String, String> headers = new HashMap<String, String>();
                    headers.put("Authorization", "Bearer " + getSharedPreferences("Auth_1", Context.MODE_PRIVATE).getString("access_token", null));
                    headers.put("Firebase-Token", getApplicationContext().getSharedPreferences("firebase_service", Context.MODE_PRIVATE).getString("firebase_service_token", null));
                    return headers;
                }

            };

            /* Setup Retry Policy */
            int socketTimeout = 10000;
            RetryPolicy policy = new DefaultRetryPolicy(socketTimeout, 1, 1f);
            jsonObjReq.setRetryPolicy(policy);

          /* Send Request to the Server */
            Global.requestQueue.add(jsonObjReq);

        } catch (Exception e) {

            // A failure before queuing closes the dialog and offers a retry with a generic
            // message.
            hideLoading();

            new RetryView().showRetryWithBack(this, findViewById(R.id.container), 0, getResources().getString(R.string.message_retry_problemCaused), new RetryView.RetryListener() {
                @Override
                public void onRetry() {
                    retryLoadProvinces();
                }
            });

            Log.e("1 AcmeInClassError", "Exception in - " + super.getClass().getName() + " - " + getClass().getEnclosingMethod() + " - for: " + e.toString());
        }

    }

    /**
     * Clears any earlier error, then checks input: emptiness is tested on trimmed text but length
     * on the raw text, so spaces count toward the eight characters, e.g. " 1234567" passes the
     * length check while "1234567" fails it. Only valid input is submitted.
     */
    private void validateAndSubmit() {

        phoneInputLayout.setError(null);
        phoneInputLayout.setErrorEnabled(false);

        // An empty field gets this message alone; the length check below is for a filled one.
        if (phoneEditText.getText().toString().trim().isEmpty()) {

            phoneInputLayout.setErrorEnabled(true);
            phoneInputLayout.setError("شماره سرویس را وارد کنید");
            hideKeyboard(phoneEditText);

        }


        else if (phoneEditText.getText().toString().length() != 8) {

            phoneInputLayout.setErrorEnabled(true);
            phoneInputLayout.setError("شماره سرویس باید ۸ رقمی و بدون کد استان باشد");
            hideKeyboard(phoneEditText);

        } else {

            // Indexes the arrays by each spinner's selected position; providerIds exists only
            // after a provider list has loaded, which is also when saving is enabled.
            submitService(phoneEditText.getText().toString(), providerIds[providerSpinner.getSelectedItemPosition()], areaCodes[provinceSpinner.getSelectedItemPosition()]);

        }

    }

    /**
     * The single target of every retry listener in this class.
     */
    private void retryLoadProvinces() {

        loadProvinces();

    }

    private void showLoading() {
        WaitingDialog.showWaiting(this);
    }

    /**
     * Exceptions from dismissing are ignored, so this can be called from every path whether or not
     * a dialog is showing.
     */
    private void hideLoading() {
        try {
            WaitingDialog.dismissWaiting();
        } catch (Exception e) {

        }
    }

    /**
     * Same focus-based hiding as hideKeyboard, used when the screen pauses.
     */
    private void closeKeyboard() {
        try {
            // Check if no view has focus:
            View view = this.getCurrentFocus();
            if (view != null) {
                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
            }
        } catch (Exception e) {
            Log.i("AcmeError", "userProfile - closeKeyboard: " + e);
        }
    }

    /**
     * The save button is the only trigger for validation and submission.
     */
    @Override
    protected void initListeners() {
        super.initListeners();

        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                validateAndSubmit();
            }
        });
    }

    /**
     * The layout must be set before the views are looked up, and the province request starts only
     * once the views are bound, since its callbacks use them.
     */
    @Override
    protected void initViews() {
        super.initViews();

        setContentView(R.layout.adslsection_addservice);

        toolbar = findViewById(R.id.addServiceToolbar);
        provinceSpinner = findViewById(R.id.adslSection_addService_selectProvince);
        providerSpinner = findViewById(R.id.adslSection_addService_selectProvider);
        inputContainer = findViewById(R.id.adslSection_addService_inputContainer);
        saveButton = findViewById(R.id.adslSection_addService_saveBtn);
        phoneInputLayout = findViewById(R.id.adslSection_addService_enterPhoneValidator);
        phoneEditText = findViewById(R.id.adslSection_addService_enterPhone);
        container = findViewById(R.id.adslSection_addService_container);

        setSupportActionBar(toolbar);


        // Valid only after setSupportActionBar above has installed the toolbar as the action bar.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setTitle("");

        loadProvinces();
    }

    @Override
    protected void initData() {
        super.initData();


    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Registers screen tracking after the base class has run its creation steps.
        new TrackerSetup().initTracker(this, "AddAdslScrn");

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toolbar's up arrow closes this screen; the call still falls through to the base
        // handler.
        if (item.getItemId() == android.R.id.home) {
            finish();
        }
        return super.onOptionsItemSelected(item);
    }


    @Override
    protected void onPause() {
        super.onPause();

        // Hides any open keyboard whenever the screen leaves the foreground.
        closeKeyboard();

    }

}
