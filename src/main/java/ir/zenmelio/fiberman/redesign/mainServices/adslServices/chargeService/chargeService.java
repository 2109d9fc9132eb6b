/*
 * Activity that loads the charge packages for one service line, shows them in a grid and lets the
 * user toggle their sort order. initViews reads the intent extras and views, and initListeners
 * builds the adapter and starts fetchCharges. A successful response fills displayedCharges through
 * showCharges, while failures show a retry view that calls fetchCharges again. displayedCharges is
 * the list the adapter reads, and allCharges keeps the last parsed rows in response order, from
 * which sortCharges rebuilds displayedCharges before each sort.
 */
package ir.zenmelio.fiberman.redesign.mainServices.adslServices.chargeService;

import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.StaggeredGridLayoutManager;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.google.firebase.analytics.FirebaseAnalytics;

import ir.zenmelio.fiberman.attr.Functions.Global;
import ir.zenmelio.fiberman.R;
import ir.zenmelio.fiberman.attr.Functions.PublicActions;
import ir.zenmelio.fiberman.attr.base.BaseActivity;
import ir.zenmelio.fiberman.attr.packages.dialogs.WaitingDialog;
import ir.zenmelio.fiberman.attr.packages.retryview.RetryView;
import ir.zenmelio.fiberman.attr.packages.transition.TransitionUtils;
import ir.zenmelio.fiberman.attr.tracking.TrackerSetup;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class chargeService extends BaseActivity {

    RecyclerView chargeList;
    private ChargeAdapter adapter;
    /**
     * Set from intent extras in initViews; a negative remainingDaysAlertLimit turns the alert off.
     */
    private int serviceId, remainingDaysAlertLimit, remainingDays;
    private String servicePhone;
    /**
     * The same list object the adapter holds; it is cleared and refilled in place, and the sort
     * methods assign it only the same object back.
     */
    private ArrayList<ChargeItem> displayedCharges = new ArrayList<ChargeItem>();
    /**
     * Rows from the last fully successful parse, in response order; each sort starts from this
     * list.
     */
    private ArrayList<ChargeItem> allCharges = new ArrayList<ChargeItem>();
    /**
     * True selects the descending sort on the next toggle; it starts true, so the first tap puts
     * the largest order first.
     */
    private Boolean ascending = true;
    ChargeSorter sorter;
    private Menu menu;
    private RelativeLayout listContainer;
    private TextView alertMessage;
    Toolbar toolbar;

    //Implementing Error Listener
    private void onRequestError(VolleyError error) {
        // networkResponse is null when no reply arrived, for example on a Volley timeout; the
        // dereference below then throws, and the catch shows the retry view with status 0 and no
        // message.
        NetworkResponse response = error.networkResponse;
        PublicActions.checkResponse(findViewById(android.R.id.content), response, "\u0647\u06cc\u0686 \u0633\u0631\u0648\u06cc\u0633\u06cc", super.getClass().getName() + " - " + getClass().getEnclosingMethod(), error.getMessage(), false, this);
        hideLoading();

        //Check the response for parsing errors
        try {
            // A body such as {"message":"..."} supplies the retry text; a body that is not JSON or
            // lacks "message" falls through to the catch.
            String msg = new JSONObject(new String(error.networkResponse.data)).getString("message");
            //Set retry container
            RetryView retryView = new RetryView();
            // The HTTP status and server message go to the retry view, and tapping retry runs
            // fetchCharges again through retryFetch.
            retryView.showRetry(this, findViewById(R.id.container), response.statusCode, 0, msg, new RetryView.RetryListener() {
                @Override
                public void onRetry() {
                retryFetch();
                }
            });
        } catch (Exception e) {
            //Set retry container
            RetryView retryView = new RetryView();
            retryView.showRetry(this, findViewById(R.id.container), 0, 0, null, new RetryView.RetryListener() {
                @Override
                public void onRetry() {
                retryFetch();
                }
            });
        }
    }

    //Populate traffic services
    private void showCharges(JSONObject response) {
        try {
            //Parse the response
            JSONArray rows = response.getJSONArray("traffics");
            // The index is stored as the item's order, so sorting by order can bring back the
            // response order. Rows a failed parse left behind are dropped first.
            displayedCharges.clear();
            for (int i = 0; i < rows.length(); i++) {
                JSONObject row = rows.getJSONObject(i);
                // A missing or non-numeric field throws, so one bad row sends the whole response
                // to the retry view.
                displayedCharges.add(new ChargeItem().init(i, row.getInt("id"), row.getInt("vol"), row.getString("scale"), row.getString("description"), row.getLong("price")));
            }
            // allCharges is replaced only after every row has parsed, so a failed parse keeps the
            // previous full list for sorting.
            allCharges.clear();
            allCharges.addAll(displayedCharges);

            Log.e("showContainer", "showContainer 0");

            // The list becomes visible only here; showLoading hid it, and the error paths leave it
            // hidden behind the retry view.
            showContainer();
            refreshList();
            hideLoading();
        } catch (Exception e) {
            hideLoading();
            //Set retry container
            RetryView retryView = new RetryView();
            retryView.showRetry(this, findViewById(R.id.container), 0, 0, getResources().getString(R.string.message_retry_problemCaused), new RetryView.RetryListener() {
                @Override
                public void onRetry() {
                retryFetch();
                }
            });
            Log.e("ProviderInClassError", "Exception in - " + super.getClass().getName() + " - " + getClass().getEnclosingMethod() + " - for: " + e.toString());
        }
    }

    //Check to see if alert message should be shown
    private void updateAlert() {
        // Example: 3 days left with a limit of 5 shows the alert with "3" filled in; with a limit
        // of -1 it never shows, whatever the day count.
        if (remainingDays <= remainingDaysAlertLimit && remainingDaysAlertLimit > -1) {
            alertMessage.setText(getResources().getString(R.string.adslChargeService_charge_alert, String.valueOf(remainingDays)));
            alertMessage.setVisibility(View.VISIBLE);
        } else {
            alertMessage.setVisibility(View.GONE);
        }
    }

    private void setupList() {
        // remains_day is passed as the raw extra string for the adapter to forward to each
        // purchase. chargeList and servicePhone must already be set by initViews.
        adapter = new ChargeAdapter(displayedCharges, getIntent().getExtras().getString("remains_day"), servicePhone);

        // Determine number of columns based on context configuration
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
            // Two columns in portrait, four in any other orientation.
            chargeList.setLayoutManager(new StaggeredGridLayoutManager(2, StaggeredGridLayoutManager.VERTICAL));
        } else {
            chargeList.setLayoutManager(new StaggeredGridLayoutManager(4, StaggeredGridLayoutManager.VERTICAL));
        }
        chargeList.setItemAnimator(new DefaultItemAnimator());
        chargeList.setAdapter(adapter);

        //Populate traffic services into list
        fetchCharges();
    }

    private void fetchCharges(){
        showLoading();
        try {
            // serviceId fills phoneId; showCharges reads the traffics array from the reply.
            String url = "https://core.provider.example/2.0/app/products?phoneId="+serviceId+"&traffics";

            //Request a JSON object response from the provided URL
            JsonObjectRequest jsObjRequest = new JsonObjectRequest(Request.Method.GET, url, null, new Response.Listener<JSONObject>() {
                @Override
                    public void onResponse(JSONObject response) {
                        // Volley delivers this callback on the main thread, so showCharges can
                        // update views directly.
                        showCharges(response);
                    }
            }, new Response.ErrorListener() {
                @Override
                    public void onErrorResponse(VolleyError error) {
                        onRequestError(error);
                    }
            }) {
                @Override
                    public Map<String, String> getHeaders() {
                        // The headers are built when Volley performs the request, so a token
                        // stored after the request was created is still used; a missing
                        // access_token yields the text "Bearer null".
                        Map<String, String> headers = new HashMap<String, String>();
                        //Pass the token as header
                        SharedPreferences preferences = getSharedPreferences("Auth_1", MODE_PRIVATE);
                        headers.put("Authorization", "Bearer " + preferences.getString("access_token", null));

                        //Pass the token as header
                        SharedPreferences firebasePrefs = getApplicationContext().getSharedPreferences("firebase_service", MODE_PRIVATE);
                        headers.put("Firebase-Token", firebasePrefs.getString("firebase_service_token", null));

                        return headers;
                    }
            };
            // The first attempt has a 10 s timeout, with one retry and a backoff multiplier of 1;
            // the retry waits up to 20 s, so an unresponsive server fails after about 30 s.
            jsObjRequest.setRetryPolicy(new DefaultRetryPolicy(10000, 1, 1));
            //Add to requests queue
            Global.requestQueue.add(jsObjRequest);
        } catch (Exception e) {
            // Reached only if building or queuing the request throws; network failures arrive
            // through onRequestError instead.
            hideLoading();
            //Set retry container
            RetryView retryView = new RetryView();
            retryView.showRetry(this, findViewById(R.id.container), 0, 0, getResources().getString(R.string.message_retry_problemCaused), new RetryView.RetryListener() {
                @Override
                public void onRetry() {
                retryFetch();
                }
            });
            Log.e("ProviderInClassError", "Exception in - " + super.getClass().getName() + " - " + getClass().getEnclosingMethod() + " - for: " + e.toString());
        }
    }

    //Refresh services no animation
    private void refreshList() {
        // Redraws every row; used both after fresh data and after in-place sorts.
        adapter.notifyDataSetChanged();
    }

    //Retry fetch traffic services list again
    private void retryFetch() {
        fetchCharges();
    }

    private void showLoading() {
        // Hiding the list first keeps stale rows out of view during a reload; only a successful
        // parse shows it again.
        hideContainer();
        WaitingDialog.showWaiting(this);
    }

    private void hideLoading() {
        try {
            // Called on success and on every failure path; any exception from dismissing the
            // dialog is ignored.
            WaitingDialog.dismissWaiting();
        } catch (Exception ignored) {

        }
    }

    private void showContainer() {
        Log.e("showContainer", "showContainer");
        listContainer.setVisibility(View.VISIBLE);
    }

    private void hideContainer() {
        listContainer.setVisibility(View.GONE);
    }

    private void sortCharges() {
        //Update arraylist before sorting
        displayedCharges.clear();
        displayedCharges.addAll(allCharges);
        //Run sort on arraylist
        sorter = new ChargeSorter(displayedCharges);

        //sort accordingly
        if (ascending) {
            // When ascending is true the descending sort runs, and each branch flips the flag, so
            // repeated taps alternate between the two orders.
            sortDescending();
        } else {
            sortAscending();
        }

        // Log custom event in Firebase
        FirebaseAnalytics mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);
        // Logged on every toggle, with no parameters.
        mFirebaseAnalytics.logEvent("sort_quota", null);
    }

    private void sortAscending() {
        // The reassignment keeps the same object, because the sorter returns the list it was
        // given.
        displayedCharges = sorter.sortAscending();
        System.out.println("Sorted ArrayList in Java - Ascending order : " + Arrays.toString(displayedCharges.toArray()));
        refreshList();
        ascending = true;
        // The icon reflects the direction the next tap will apply; menu must already exist, which
        // holds when the sort comes from a menu tap.
        menu.getItem(0).setIcon(ContextCompat.getDrawable(this, R.drawable.ic_action_dsc));
    }

    private void sortDescending() {
        displayedCharges = sorter.sortDescending();
        System.out.println("Sorted ArrayList in Java - Descending order : " + Arrays.toString(displayedCharges.toArray()));
        refreshList();
        ascending = false;
        menu.getItem(0).setIcon(ContextCompat.getDrawable(this, R.drawable.ic_action_asc));
    }

    @Override
    protected void initListeners() {
        super.initListeners();
        // The adapter and the first fetch are set up after the base listener setup.
        setupList();
    }

    @Override
    protected void initViews() {
        super.initViews();
        //Initialize the variables
        serviceId = getIntent().getExtras().getInt("service_id");
        servicePhone = getIntent().getExtras().getString("service_phone");
        remainingDaysAlertLimit = getIntent().getExtras().getInt("remaining_days_alert_limit");
        // remains_day arrives as a string; a non-numeric value makes parseInt throw
        // NumberFormatException here.
        remainingDays = Integer.parseInt(getIntent().getExtras().getString("remains_day"));

        chargeList = findViewById(R.id.adslChargeService_list);
        listContainer = findViewById(R.id.chargeListContainer);
        alertMessage = findViewById(R.id.remainingDaysAlertLimitMessage);
        //Set toolbar
        toolbar = findViewById(R.id.adslChargeServiceToolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setTitle("");

        // The alert depends only on the extras, so it is set once here and not again after a
        // fetch.
        updateAlert();
    }

    @Override
    protected void initData() {
        super.initData();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        TransitionUtils.exitTransition(this);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The layout is set before super.onCreate so that it is in place for any view lookup made
        // during the base setup.
        setContentView(R.layout.adsl_chargeservice_list);
        super.onCreate(savedInstanceState);

        TransitionUtils.enterTransition(this);

        new TrackerSetup().initTracker(this, "PurchaseQuotaScrn");
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        getMenuInflater().inflate(R.menu.menu_traffics, menu);
        // Kept so the sort methods can change the first item's icon.
        this.menu = menu;
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                // Up navigation finishes directly and plays the same exit transition as back.
                finish();
                TransitionUtils.exitTransition(this);
                break;
            case R.id.act_sort:
                sortCharges();
                break;
        }
        // Handled items still pass to super, and its result is returned.
        return super.onOptionsItemSelected(item);
    }
}
