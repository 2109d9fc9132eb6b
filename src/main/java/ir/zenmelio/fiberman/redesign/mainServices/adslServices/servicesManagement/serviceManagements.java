/*
 * Shows the user's ADSL services and lets them add new ones, delete them and activate reserved
 * ones. Each onResume calls loadServices, which shows a waiting dialog, GETs the services and
 * refills in place the one list shared with ServiceManagementAdapter. It then switches between
 * list, empty and retry states. Failures in building the request, in the response or in parsing
 * all end in a retry view whose retry calls loadServices again. The public actionsEnabled flag,
 * cleared by the adapter during a pending delete, gates the add button, back and home.
 */
package ir.zenmelio.fiberman.redesign.mainServices.adslServices.servicesManagement;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.AppCompatButton;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;

import ir.zenmelio.fiberman.attr.Functions.Global;
import ir.zenmelio.fiberman.R;
import ir.zenmelio.fiberman.attr.Functions.PublicActions;
import ir.zenmelio.fiberman.attr.base.BaseActivity;
import ir.zenmelio.fiberman.attr.packages.dialogs.WaitingDialog;
import ir.zenmelio.fiberman.attr.packages.retryview.RetryView;
import ir.zenmelio.fiberman.attr.packages.transition.TransitionUtils;
import ir.zenmelio.fiberman.attr.tracking.TrackerSetup;
import ir.zenmelio.fiberman.redesign.mainServices.adslServices.addService.addService;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class serviceManagements extends BaseActivity {

    private RecyclerView recyclerView;
    /**
     * Handed to the adapter by reference in setupList; parseServices clears and refills this same
     * object, so the adapter never needs replacing.
     */
    private ArrayList<ServiceItem> services = new ArrayList<>();
    private ServiceManagementAdapter adapter;
    private AppCompatButton addButton;
    private Toolbar toolbar;
    private TextView emptyText;
    /**
     * While false, the add button, back press and home are ignored. The adapter clears it for the
     * Undo window of a delete and sets it again afterwards.
     */
    public boolean actionsEnabled = true;

    // Initialize interface and methods
    @Override
    protected void initViews() {
        super.initViews();

        setContentView(R.layout.adslsection_management);

        recyclerView = findViewById(R.id.adslManagement_servicesList);
        addButton = findViewById(R.id.adslManagement_addNewService);
        toolbar = findViewById(R.id.servicesToolbar);
        emptyText = findViewById(R.id.emptyItems);

        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setTitle("");
        // Needs recyclerView, so it runs only after the views are found.
        setupList();
    }

    @Override
    protected void initListeners() {
        super.initListeners();

        addButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (actionsEnabled) {
                    Intent intent = new Intent(serviceManagements.this, addService.class);
                    startActivity(intent);
                }
            }
        });
    }

    /**
     * Also called after a reservation succeeds and from every retry. The empty text is hidden and
     * the waiting dialog shown before the request is queued; parseServices or handleError closes
     * the dialog later.
     */
    public void loadServices() {
        hideEmptyText();
        showLoading();

        try {
            String url = "https://core.api.example/2.0/app/services";
            JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(Request.Method.GET, url, null,
                    new Response.Listener<JSONObject>() {
                        @Override
                        public void onResponse(JSONObject response) {
                            parseServices(response);
                        }
                    },
                    new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            handleError(error);
                        }
                    }) {
                @Override
                public Map<String, String> getHeaders() {
                    Map<String, String> headers = new HashMap<>();
                    headers.put("Authorization", "Bearer " + getSharedPreferences("Auth_1", MODE_PRIVATE).getString("access_token", null));
                    headers.put("Firebase-Token", getApplicationContext().getSharedPreferences("firebase_service", MODE_PRIVATE).getString("firebase_service_token", null));
                    return headers;
                }
            };
            DefaultRetryPolicy retryPolicy = new DefaultRetryPolicy(10000, 1, 1.0f);
            jsonObjectRequest.setRetryPolicy(retryPolicy);
            Global.requestQueue.add(jsonObjectRequest);
        } catch (Exception exception) {
            hideLoading();
            new RetryView().showRetryWithBack(this, findViewById(R.id.container), 0, getResources().getString(R.string.message_retry_problemCaused), new RetryView.RetryListener() {
                @Override
                public void onRetry() {
                    retryLoad();
                }
            });

            Log.e("AppInClassError", "Exception in - " + super.getClass().getName() + " - " + this.getClass().getEnclosingMethod() + " - for: " + exception.toString());
        }
    }

    private void handleError(VolleyError error) {
        NetworkResponse errResponse = error.networkResponse;
        PublicActions.checkResponse(findViewById(android.R.id.content), errResponse, "هیچ سرویسی", super.getClass().getName() + " - " + this.getClass().getEnclosingMethod(), error.getMessage(), false, this);
        hideLoading();
        try {
            // errResponse is null when no response arrived, so reading statusCode throws and the
            // catch shows the retry view with code 0 instead.
            new RetryView().showRetryWithBack(this, findViewById(R.id.container), errResponse.statusCode, null, new RetryView.RetryListener() {
                @Override
                public void onRetry() {
                    retryLoad();
                }
            });
        } catch (Exception e) {
            new RetryView().showRetryWithBack(this, findViewById(R.id.container), 0, null, new RetryView.RetryListener() {
                @Override
                public void onRetry() {
                    retryLoad();
                }
            });
        }
    }

    /**
     * Expects an "adsl" array whose elements each carry id, phoneNumber, currentService,
     * reservedService and message. A missing key or a wrong type anywhere sends the whole load to
     * the retry view.
     */
    private void parseServices(JSONObject responseJsonObject) {
        try {
            services.clear();

            int index = 0;
            JSONArray array = responseJsonObject.getJSONArray("adsl");
            while (index < array.length()) {
                JSONObject object = array.getJSONObject(index);
                // A fresh ServiceItem per element is needed: populate returns the receiver's first
                // cached copy, so reusing one instance would repeat the first service.
                ServiceItem item = new ServiceItem().populate(object.getInt("id"), object.getString("phoneNumber"), object.getString("currentService"), object.getString("reservedService"),object.getString("message"));
                services.add(item);
                index++;
            }

            updateListState();
            hideLoading();
        } catch (Exception exception) {
            hideLoading();

            new RetryView().showRetryWithBack(this, findViewById(R.id.container), 0, null, new RetryView.RetryListener() {
                @Override
                public void onRetry() {
                    retryLoad();
                }
            });

            Log.e("AppInClassError", "Exception in - " + super.getClass().getName() + " - " + this.getClass().getEnclosingMethod() + " - for: " + exception.toString());
        }
    }

    private void setupList() {
        // The adapter's empty view is the same view as emptyText, so both classes toggle it.
        adapter = new ServiceManagementAdapter(services, findViewById(R.id.emptyItems), this);
        LinearLayoutManager layoutManager = new LinearLayoutManager(this.getApplicationContext());
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        recyclerView.setAdapter(adapter);
    }

    /**
     * Always notifies the adapter, even for an empty list, so rows from a previous load are
     * cleared. An empty list still leaves the add button visible.
     */
    private void updateListState() {
        if (services.size() < 1)
            showEmptyState();
        else {
            hideEmptyText();
            showListView();
        }

        adapter.notifyDataSetChanged();
    }

    private void retryLoad() {
        loadServices();
    }

    /**
     * The add button is hidden as well, so no new service can be started during a load.
     */
    private void showLoading() {
        recyclerView.setVisibility(View.GONE);
        addButton.setVisibility(View.GONE);
        emptyText.setVisibility(View.GONE);

        WaitingDialog.showWaiting(this);
    }

    private void showListView() {
        recyclerView.setVisibility(View.VISIBLE);
        addButton.setVisibility(View.VISIBLE);
        emptyText.setVisibility(View.GONE);
    }

    public void showEmptyState() {
        recyclerView.setVisibility(View.GONE);
        addButton.setVisibility(View.VISIBLE);
        emptyText.setVisibility(View.VISIBLE);
    }

    /**
     * Any exception from dismissing the waiting dialog is ignored, so every error path can call
     * this unconditionally.
     */
    private void hideLoading() {
        try {
            WaitingDialog.dismissWaiting();
        } catch (Exception e) {
        }
    }

    public void hideEmptyText() {
        emptyText.setVisibility(View.GONE);
    }

    @Override
    public void onBackPressed() {
        // Back is swallowed entirely while actionsEnabled is false, which keeps the screen open
        // through a delete's Undo window.
        if (actionsEnabled) {
            finish();
            TransitionUtils.exitTransition(this);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Enable IN class transition
        TransitionUtils.enterTransition(this);

        // init tracker
        new TrackerSetup().initTracker(this, "ManageServicesScrn");

    }

    // Initialize options menu
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        return true;
    }

    // Initialize options menu item selection handler
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Home follows the same rule as back, but the event still passes on to super.
        switch (item.getItemId()) {
            case android.R.id.home:
                if (actionsEnabled) {
                    finish();
                    TransitionUtils.exitTransition(this);
                }
                break;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    // Activity on resume
    protected void onResume() {
        super.onResume();

        // Reloads on every resume, including the first one and the return from the add screen.
        loadServices();
    }
}
