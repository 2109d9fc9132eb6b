/*
 * Lets the user choose a renewal product for one line by duration and speed, and leaves the
 * purchase to the list adapter. initViews reads the line id, phone, remaining days and reserve
 * flag from the intent extras. initListeners then sends the product request and creates the
 * adapter over filteredServices. The response fills allServices, the sorted distinct rate and
 * period lists and their spinner labels, then sets up the spinners and preselects a default
 * product. Each spinner choice rebuilds filteredServices from the products matching both choices;
 * failures show a retry view that resends the request.
 */
package ir.zenmelio.fiberman.redesign.mainServices.adslServices.renewService;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.StaggeredGridLayoutManager;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.isapanah.awesomespinner.AwesomeSpinner;

import ir.zenmelio.fiberman.attr.Functions.Global;
import ir.zenmelio.fiberman.R;
import ir.zenmelio.fiberman.attr.Functions.PublicActions;
import ir.zenmelio.fiberman.attr.tracking.TrackerSetup;
import ir.zenmelio.fiberman.attr.base.BaseActivity;
import ir.zenmelio.fiberman.attr.packages.retryview.RetryView;
import ir.zenmelio.fiberman.attr.packages.transition.TransitionUtils;
import ir.zenmelio.fiberman.attr.packages.dialogs.WaitingDialog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import org.json.JSONArray;
import org.json.JSONObject;

public class renewService extends BaseActivity {
    private RenewServiceAdapter adapter;
    private RelativeLayout containerLayout;
    private RelativeLayout productsContainer;

    private AwesomeSpinner durationSpinner;
    private AwesomeSpinner speedSpinner;
    TextView noServiceText;
    RecyclerView servicesList;

    /**
     * Every product from the last parsed response; filteredServices is the subset shown, shared
     * with the adapter by reference.
     */
    private ArrayList<ServiceProduct> allServices = new ArrayList<>();
    private ArrayList<ServiceProduct> filteredServices = new ArrayList<>();

    /**
     * Spinner labels kept index-aligned with rateValues and periodValues, so a spinner position
     * looks up the numeric value at the same index.
     */
    private ArrayList<String> speedLabels = new ArrayList<>();
    private ArrayList<String> durationLabels = new ArrayList<>();
    private ArrayList<Integer> rateValues = new ArrayList<>();
    private ArrayList<Integer> periodValues = new ArrayList<>();

    /**
     * Period and rate of the product named by defaultService, meaningful only when
     * hasDefaultService is true; the flag is never reset, so a later response keeps the first
     * match.
     */
    private int defaultRate;
    private int defaultPeriod;
    private boolean hasDefaultService = false;
    private boolean hasReserve = false;

    /**
     * Read from the service_id extra and sent as the phoneId query parameter.
     */
    private int phoneId;
    private String servicePhone;
    private String remainsDay;

    Toolbar toolbar;

    /**
     * Reports through checkResponse, then shows a retry view with the HTTP status and the body's
     * message field. If there is no network response, or the body is not JSON with a message, the
     * exception path shows the retry view with status 0 and no message; both retry actions resend
     * the request.
     */
    private void handleVolleyError(VolleyError error) {
        NetworkResponse networkResponse = error.networkResponse;
        PublicActions.checkResponse(findViewById(android.R.id.content), networkResponse, "هیچ سرویسی", super.getClass().getName() + " - " + getClass().getEnclosingMethod(), error.getMessage(), false, this);
        hideLoading();
        try {
            JSONObject errorBody = new JSONObject(new String(error.networkResponse.data));
            String serverMessage = errorBody.getString("message");
            new RetryView().showRetry(this, this.findViewById(R.id.container), networkResponse.statusCode, 0, serverMessage, new RetryView.RetryListener() {
                @Override
                public void onRetry() {
                    retryRequest();
                }
            });
        } catch (Exception e) {
            new RetryView().showRetry(this, this.findViewById(R.id.container), 0, 0, null, new RetryView.RetryListener() {
                @Override
                public void onRetry() {
                    retryRequest();
                }
            });
        }
    }

    /**
     * Expects "services" plus an optional "defaultService" id. Any missing key or wrong type
     * abandons the rest of the parse and shows the retry view. allServices starts empty, so a
     * retry after a failed parse does not list a service twice; the other lists are appended to.
     */
    private void handleServicesResponse(JSONObject response) {
        try {
            JSONArray responseData = response.getJSONArray("services");
            // TreeSets drop duplicates and keep values ascending; for example, rates 2048, 512,
            // 2048 become [512, 2048].
            Set<Integer> rateSet = new TreeSet<>();
            Set<Integer> periodSet = new TreeSet<>();
            allServices.clear();

            for (int index = 0; index < responseData.length(); index++) {
                JSONObject service = responseData.getJSONObject(index);
                allServices.add(new ServiceProduct().populate(
                        service.getInt("id"),
                        service.getInt("vol"),
                        service.getString("scale"),
                        service.getInt("period"),
                        service.getInt("rate"),
                        service.getString("title"),
                        service.getString("description"),
                        service.getLong("price")
                ));
                rateSet.add(service.getInt("rate"));
                periodSet.add(service.getInt("period"));
                // isNull is true for a missing key too, so without defaultService the check is
                // skipped; otherwise only the first matching id sets the defaults.
                if (!response.isNull("defaultService") && !hasDefaultService) {
                    if (service.getInt("id") == response.getInt("defaultService")) {
                        defaultPeriod = service.getInt("period");
                        defaultRate = service.getInt("rate");
                        hasDefaultService = true;
                    }
                }
            }
            rateValues.addAll(rateSet);
            periodValues.addAll(periodSet);

            // Labels follow the same ascending order as the values, which keeps positions aligned.
            for (Integer rate : rateValues)
                speedLabels.add(formatSpeed(rate));
            for (Integer period : periodValues)
                durationLabels.add(period + " ماهه");


            // Called only once the lists are complete, because setupSpinners hands them to the
            // spinner adapters and indexes into them.
            setupSpinners();

            hideLoading();
        } catch (Exception ex) {
            hideLoading();
            new RetryView().showRetry(this, this.findViewById(R.id.container), 0, 0, getResources().getString(R.string.message_retry_problemCaused), new RetryView.RetryListener() {
                @Override
                public void onRetry() {
                    retryRequest();
                }
            });
            Log.e("AppInClassError", "Exception in - " + super.getClass().getName() + " - " + getClass().getEnclosingMethod() + " - for: " + ex.toString());
        }
    }

    /**
     * Below 1024 the rate is shown as is with the kilobit label. From 1024 up it is divided by
     * 1024 with integer division, so 2048 shows 2 megabit, and 1536 shows 1, the same as 1024.
     */
    private String formatSpeed(int rate) {
        if (rate < 1024)
            return rate + " کیلوبیت";
        return (rate / 1024) + " مگابیت";
    }

    /**
     * Shows the waiting dialog and hides the products, then queues an authenticated GET on the
     * shared Volley queue. The result arrives later through the listeners on the main thread; an
     * exception while building or queuing only hides the dialog and logs.
     */
    private void requestServices() {
        try {
            showLoading();
            String requestUrl = "https://core.provider.example/2.0/app/products?phoneId=" + phoneId + "&services";
            JsonObjectRequest request = new JsonObjectRequest(Request.Method.GET, requestUrl, null, new Response.Listener<JSONObject>() {
                @Override
                public void onResponse(JSONObject response) {
                    handleServicesResponse(response);
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    handleVolleyError(error);
                }
            }) {

                @Override
                public Map<String, String> getHeaders() {
                    // Built on every send from stored preferences, so a token stored since the
                    // last send is picked up.
                    HashMap<String, String> headers = new HashMap<>();
                    SharedPreferences authPrefs = getSharedPreferences("Auth_1", Context.MODE_PRIVATE);
                    headers.put("Authorization", "Bearer " + authPrefs.getString("access_token", null));
                    headers.put("Firebase-Token", getApplicationContext().getSharedPreferences("firebase_service", Context.MODE_PRIVATE).getString("firebase_service_token", null));
                    return headers;
                }
            };
            // The first attempt times out after 10 seconds, and one retry is allowed. With
            // multiplier 1.0, Volley's default policy adds the timeout once more, so the retry
            // waits up to 20 seconds.
            request.setRetryPolicy(new DefaultRetryPolicy(10000, 1, 1.0f));
            Global.requestQueue.add(request);
        } catch (Exception ex) {
            hideLoading();
            Log.e("AppInClassError", "Exception in - " + super.getClass().getName() + " - " + getClass().getEnclosingMethod() + " - for: " + ex.toString());
        }
    }

    /**
     * Binds the label lists to both spinners; a choice in either calls filterServices, which acts
     * only once both have a selection.
     */
    private void setupSpinners() {
        final ArrayAdapter durationAdapter = new ArrayAdapter(this, android.R.layout.simple_spinner_item, durationLabels);
        durationSpinner.setAdapter(durationAdapter);
        durationSpinner.setOnSpinnerItemClickListener(new AwesomeSpinner.onSpinnerItemClickListener<String>() {
            @Override
            public void onItemSelected(int position, String s) {
                Log.e("position", "position: " + position + " | " + s + " | " + periodValues.get(position));
                filterServices();
            }
        });
        final ArrayAdapter speedAdapter = new ArrayAdapter(this, android.R.layout.simple_spinner_item, speedLabels);
        speedSpinner.setAdapter(speedAdapter);
        speedSpinner.setOnSpinnerItemClickListener(new AwesomeSpinner.onSpinnerItemClickListener<String>() {
            @Override
            public void onItemSelected(int position, String s) {
                Log.e("position", "position: " + position + " | " + s + " | " + rateValues.get(position));
                filterServices();
            }
        });
        // Preselection matches by value, since rates with a shared speed label differ only there.
        if (hasDefaultService) {
            // The default values came from a service in the same response, so they are present in
            // the sorted lists and indexOf finds them.
            durationSpinner.setSelection(periodValues.indexOf(defaultPeriod));
            speedSpinner.setSelection(rateValues.indexOf(defaultRate));
        }
        Log.e("showContainer", "showContainer 0");
        showProductsContainer();
    }

    private void setupRecyclerView() {
        // Receives filteredServices itself, so filterServices can update the list in place and
        // notify; reserve flag and remaining days are fixed here.
        adapter = new RenewServiceAdapter(filteredServices, containerLayout, hasReserve, remainsDay, servicePhone);
        // Two columns in portrait, four otherwise.
        if (this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
            this.servicesList.setLayoutManager(new StaggeredGridLayoutManager(2, StaggeredGridLayoutManager.VERTICAL));
        } else {
            this.servicesList.setLayoutManager(new StaggeredGridLayoutManager(4, StaggeredGridLayoutManager.VERTICAL));
        }
        this.servicesList.setItemAnimator(new DefaultItemAnimator());
        this.servicesList.setAdapter(adapter);
    }

    /**
     * Keeps each product whose rate and period equal the values at the selected positions. For
     * example, speed position 1 in [512, 2048] and duration position 0 in [1, 3] keep products
     * with rate 2048 and period 1. The empty-result text shows when nothing matches.
     */
    private void filterServices() {
        if (speedSpinner.isSelected() && durationSpinner.isSelected()) {
            filteredServices.clear();
            for (ServiceProduct service : allServices) {
                if (service.getRate().equals(rateValues.get(speedSpinner.getSelectedItemPosition())) && service.getPeriod().equals(periodValues.get(durationSpinner.getSelectedItemPosition())))
                    filteredServices.add(service);
            }

            this.noServiceText.setVisibility(filteredServices.size() > 0 ? View.INVISIBLE : View.VISIBLE);

            adapter.notifyDataSetChanged();
        }
    }

    private void retryRequest() {
        this.requestServices();
    }

    /**
     * The product area stays hidden until setupSpinners shows it after a parsed response.
     */
    private void showLoading() {
        hideProductsContainer();
        WaitingDialog.showWaiting(this);
    }

    /**
     * Any exception from dismissing is swallowed, so both the success and failure paths carry on.
     */
    private void hideLoading() {
        try {
            WaitingDialog.dismissWaiting();
        } catch (Exception e) {
        }
    }

    private void showProductsContainer() {
        Log.e("showContainer", "showContainer");
        this.productsContainer.setVisibility(View.VISIBLE);
    }

    private void hideProductsContainer() {
        this.productsContainer.setVisibility(View.GONE);
    }

    /**
     * The request goes out before the adapter exists, but its response is handled later on the
     * main thread, after setupRecyclerView has run, so filterServices can notify the adapter.
     */
    @Override
    protected void initListeners() {
        super.initListeners();
        requestServices();
        setupRecyclerView();
    }

    @Override
    protected void initViews() {
        super.initViews();
        // The launching intent must carry an extras bundle. Missing int keys read as 0, so an
        // absent has_reserve means no reserve.
        phoneId = getIntent().getExtras().getInt("service_id");
        servicePhone = getIntent().getExtras().getString("service_phone");
        remainsDay = getIntent().getExtras().getString("remains_day");
        hasReserve = getIntent().getExtras().getInt("has_reserve") == 1;
        this.servicesList = findViewById(R.id.adslRenewService_list_services);
        this.durationSpinner = findViewById(R.id.adslRenewService_spinner_duration);
        this.speedSpinner = findViewById(R.id.adslRenewService_spinner_speed);
        this.noServiceText = findViewById(R.id.noServiceFounded);
        this.containerLayout = findViewById(R.id.container);
        this.productsContainer = findViewById(R.id.serviceProductsContainer);

        toolbar = findViewById(R.id.adslRenewServiceToolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setTitle("");
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        TransitionUtils.exitTransition(this);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setContentView(R.layout.adsl_renewservice_list);
        super.onCreate(savedInstanceState);
        TransitionUtils.enterTransition(this);

        new TrackerSetup().initTracker(this, "PurchasePlanScrn");
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        return true;
    }

    /**
     * The home arrow finishes the activity with the exit transition, like the back key.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        switch (id) {
            case android.R.id.home:
                this.finish();
                TransitionUtils.exitTransition(this);
                break;
        }
        return super.onOptionsItemSelected(item);
    }
}
