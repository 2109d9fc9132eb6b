/*
 * Shows one wallet transaction as a header (transaction number, gateway, date, total, state) above
 * a list of detail rows. initViews reads the orderID extra and finds the views. initListeners then
 * calls setupRecyclerView, which binds the adapter to the shared items list and starts
 * loadTransactions. loadTransactions sends an authorized Volley GET, and handleResponse either
 * shows the server's message or lets showOrder fill the header and refill items. Failure paths
 * close the waiting dialog and show a RetryView whose retry runs loadTransactions again.
 */
package ir.zenmelio.fiberman.redesign.payment.walletTransactionsDetails;

import android.content.Context;
import android.os.Bundle;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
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

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class walletTransactionDetails extends BaseActivity {

    /**
     * The one list the adapter holds. It is only cleared and refilled, never reassigned, so the
     * adapter keeps seeing the current rows.
     */
    private ArrayList<TransactionDetailItem> items = new ArrayList<>();

    private WalletTransactionAdapter adapter;

    private LinearLayout itemsLayout, noRecordsLayout, factorContainer;

    private TextView trackIdText, totalPriceText, gatewayText, dateText, stateText;

    private RecyclerView recyclerView;

    private Toolbar toolbar;

    /**
     * Taken from the orderID intent extra; it becomes the last path segment of the request URL and
     * the transaction number in the header.
     */
    private Integer orderId;

    /**
     * Every branch ends with the waiting dialog dismissed, either directly here or at the end of
     * showOrder.
     */
    private void handleResponse(JSONObject response) {
        try {
            // A missing result key throws JSONException, so the catch shows the generic retry
            // message.
            if (response.getString("result").equals("OK")) {
                // Missing order or payment: only the server message is shown
                if (response.getString("order").equals("null") || response.get("payment").equals("null")) {
                    hideLoading();
                    totalPriceText.setText(response.getString("message"));
                    gatewayText.setVisibility(View.GONE);
                    dateText.setVisibility(View.GONE);
                    stateText.setVisibility(View.GONE);
                    factorContainer.setVisibility(View.VISIBLE);
                    itemsLayout.setVisibility(View.VISIBLE);
                    noRecordsLayout.setVisibility(View.GONE);
                } else showOrder(response);
            } else {
                hideLoading();
                // The server answered but not with OK. Status 0 makes RetryView show the server's
                // own message, and retry repeats the request.
                new RetryView().showRetryWithBack(this, findViewById(R.id.container), 0, response.getString("message"), new RetryView.RetryListener() {
                    @Override
                    public void onRetry() {
                        retryLoad();
                    }
                });
                Log.e("AppErr", "walletTransactionDetails - getWalletTransactionsResponse - isNotOK: " + response.getString("message"));
            }
        } catch (Exception e) {
            hideLoading();
            new RetryView().showRetryWithBack(this, findViewById(R.id.container), 0, getResources().getString(R.string.message_retry_problemCaused), new RetryView.RetryListener() {
                @Override
                public void onRetry() {
                    retryLoad();
                }
            });
            Log.e("walletTransDetails", "Exception in - " + super.getClass().getName() + " - " + getClass().getEnclosingMethod() + " - for: " + e.toString());
        }
    }

    /**
     * Fills the header from order and payment, then rebuilds items from details. Any JSON or
     * number error jumps to the catch and leaves the header fields set so far.
     */
    private void showOrder(JSONObject response) {
        try {
            trackIdText.setText("شماره تراکنش: " + orderId );
            // Android's getString renders a JSON null as the text "null", so a missing payment
            // gets the fixed label instead of a gateway title.
            if (response.getString("payment").equals("null"))
                gatewayText.setText("درگاه پرداخت: کیف پول");
            else gatewayText.setText("درگاه پرداخت: " + response.getJSONObject("payment").getJSONObject("gateway").getString("title"));
            // created_at is passed to PublicActions.toJalaliDateTime, and its result is shown as
            // the date.
            dateText.setText("تاریخ: " + PublicActions.toJalaliDateTime(response.getJSONObject("order").getString("created_at")));
            // grand_total must be an integer string within int range; "250000" shows as 250,000. A
            // decimal value throws, and the retry view appears.
            totalPriceText.setText("قیمت محصول: "  + NumberFormat.getNumberInstance(Locale.US).format(Integer.parseInt(response.getJSONObject("order").getString("grand_total"))) + " ریال" );

            // States 0 to 7 each set a label and a color: green for 1, red for 2, 3 and 7, and
            // yellow for the rest, with 4 and 5 sharing one label. Any other value leaves
            // stateText as it was.
            switch (response.getJSONObject("order").getInt("state")){
                case 0:
                    stateText.setText("وضعیت سفارش: بررسی نشده");
                    stateText.setTextColor(getResources().getColor(R.color.base_yellow));
                    break;
                case 1:
                    stateText.setText("وضعیت سفارش: اعمال شده");
                    stateText.setTextColor(getResources().getColor(R.color.base_green));
                    break;
                case 2:
                    stateText.setText("وضعیت سفارش: لغو شده");
                    stateText.setTextColor(getResources().getColor(R.color.base_red));
                    break;
                case 3:
                    stateText.setText("وضعیت سفارش: مرجوعی");
                    stateText.setTextColor(getResources().getColor(R.color.base_red));
                    break;
                case 4:
                    stateText.setText("وضعیت سفارش: در انتظار بررسی");
                    stateText.setTextColor(getResources().getColor(R.color.base_yellow));
                    break;
                case 5:
                    stateText.setText("وضعیت سفارش: در انتظار بررسی");
                    stateText.setTextColor(getResources().getColor(R.color.base_yellow));
                    break;
                case 6:
                    stateText.setText("وضعیت سفارش: پرداخت کامل نشده");
                    stateText.setTextColor(getResources().getColor(R.color.base_yellow));
                    break;
                case 7:
                    stateText.setText("وضعیت سفارش: منقضی شده");
                    stateText.setTextColor(getResources().getColor(R.color.base_red));
                    break;
            }
            factorContainer.setVisibility(View.VISIBLE);
            String remarks;
            String description;
            // details is read as text and parsed again, so this works whether the server sends a
            // JSON array or a string holding one.
            JSONArray details = new JSONArray(response.getString("details"));
            items.clear();
            for (int i = 0; i < details.length(); i++) {
                JSONObject detail = details.getJSONObject(i);
                // Null remarks stay null so the adapter hides the track-id row. A null
                // description becomes "" because the adapter calls trim() on it.
                if (!detail.getString("remarks").equals("null")) remarks = detail.getString("remarks");
                else remarks = null;
                if (!detail.getString("description").equals("null")) description = detail.getString("description");
                else description = "";
                // A detail without product.provider.name throws mid-loop. Rows added before it
                // stay in items until the next load clears them, and the adapter is not notified.
                items.add(new TransactionDetailItem().initOnce(
                        detail.getInt("id"),
                        detail.getString("unit_price"),
                        description,
                        detail.getJSONObject("product").getJSONObject("provider").getString("name"),
                        remarks,
                        detail.getInt("qty")
                ));
            }
            // Called once after the loop, so the list redraws once per load rather than once per
            // row.
            adapter.notifyDataSetChanged();
            itemsLayout.setVisibility(View.VISIBLE);
            noRecordsLayout.setVisibility(View.GONE);
        }
        catch (Exception e) {
            new RetryView().showRetryWithBack(this, findViewById(R.id.container), 0, getResources().getString(R.string.message_retry_problemCaused), new RetryView.RetryListener() {
                @Override
                public void onRetry() {
                    retryLoad();
                }
            });
            Log.e("walletTransDetails", "Exception in - " + super.getClass().getName() + " - " + getClass().getEnclosingMethod() + " - for: " + e.toString());
        }
        // Outside the try, so the dialog closes on success and on failure alike.
        hideLoading();
    }

    /**
     * Needs recyclerView and orderId, which initViews sets. The adapter receives the items list
     * itself, so later in-place changes reach it.
     */
    private void setupRecyclerView() {
        adapter = new WalletTransactionAdapter(items);
        // LinearLayoutManager lays rows out vertically by default.
        RecyclerView.LayoutManager layoutManager = new LinearLayoutManager(getApplicationContext());
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        recyclerView.setAdapter(adapter);
        loadTransactions();
    }

    private void loadTransactions() {
        // Shown first; each response, error and exception path below dismisses it.
        showLoading();
        try {
            String url = "https://api.service.example/wallets/txs/" + orderId;
            JsonObjectRequest jsonObjectRequest = new JsonObjectRequest (Request.Method.GET, url, null, new Response.Listener<JSONObject>() {
                @Override
                public void onResponse(JSONObject response) {
                    // Volley delivers this on the main thread, so the handler can update views
                    // directly.
                    handleResponse(response);
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    NetworkResponse networkResponse = error.networkResponse;
                    PublicActions.checkResponse(findViewById(android.R.id.content), networkResponse, "هیچ تراکنشی", super.getClass().getName() + " - " + getClass().getEnclosingMethod(), error.getMessage(), false,  walletTransactionDetails.this);
                    try {
                        // networkResponse is null when no response arrived, for example on a
                        // timeout or with no connection. statusCode then throws, and the catch
                        // shows the retry view with status 0.
                        new RetryView().showRetryWithBack(walletTransactionDetails.this, findViewById(R.id.container), networkResponse.statusCode, null, new RetryView.RetryListener() {
                            @Override
                            public void onRetry() {
                                retryLoad();
                            }
                        });
                    }
                    catch (Exception e) {
                        new RetryView().showRetryWithBack(walletTransactionDetails.this, findViewById(R.id.container), 0, null, new RetryView.RetryListener() {
                            @Override
                            public void onRetry() {
                                retryLoad();
                            }
                        });
                    }
                    // Runs after whichever retry view was shown.
                    hideLoading();
                }
            }) {
                @Override
                public Map<String, String> getHeaders() {
                    // Both tokens are read each time the headers are built, so a retry picks up
                    // any token stored since the first attempt.
                    String accessToken = getSharedPreferences("Auth_1", Context.MODE_PRIVATE).getString("access_token", null);
                    String firebaseToken = getApplicationContext().getSharedPreferences("firebase_service", Context.MODE_PRIVATE).getString("firebase_service_token", null);
                    Map<String, String> headers = new HashMap<>();
                    headers.put("Authorization", "Bearer " + accessToken);
                    headers.put("Firebase-Token", firebaseToken);
                    return headers;
                }

            };
            // 10 s initial timeout and one retry. Volley raises the timeout by timeout times
            // multiplier, so with multiplier 1 the retry waits up to 20 s.
            jsonObjectRequest.setRetryPolicy(new DefaultRetryPolicy(10000, 1, 1));
            // If Global.requestQueue is null, the NullPointerException lands in the catch below
            // and the generic retry view is shown.
            Global.requestQueue.add(jsonObjectRequest);
        }
        catch (Exception e) {
            hideLoading();
            new RetryView().showRetryWithBack(walletTransactionDetails.this, findViewById(R.id.container), 0, getResources().getString(R.string.message_retry_problemCaused), new RetryView.RetryListener() {
                @Override
                public void onRetry() {
                    retryLoad();
                }
            });
            Log.e("AppInClassError", "Exception in - " + super.getClass().getName() + " - " + getClass().getEnclosingMethod() + " - for: " + e.toString());
        }
    }

    /**
     * Retry repeats the whole request; the response handler clears items before it refills them.
     */
    private void retryLoad() {
        loadTransactions();
    }

    private void showLoading() {
        WaitingDialog.showWaiting(this);
    }

    private void hideLoading() {
        try {
            // Any exception from dismissWaiting is ignored, so a failed dismissal cannot interrupt
            // the caller's error handling.
            WaitingDialog.dismissWaiting();
        } catch (Exception e) {
        }
    }

    @Override
    protected void initListeners() {
        super.initListeners();
        // Starts the first load; this relies on initViews having already found the views and read
        // orderId.
        setupRecyclerView();
    }

    @Override
    protected void initViews() {
        super.initViews();
        setContentView(R.layout.payment_wallet_transactiondetails);
        // The intent must carry extras. Without an orderID key, Bundle.getInt returns 0.
        orderId = getIntent().getExtras().getInt("orderID");

        itemsLayout = findViewById(R.id.Invoice_layout_list);
        noRecordsLayout = findViewById(R.id.Invoice_layout_norec);
        factorContainer = findViewById(R.id.InvoicesList_details_factorContainer);
        trackIdText = findViewById(R.id.InvoicesList_details_txt_trackID);
        totalPriceText = findViewById(R.id.InvoicesList_details_txt_totalPrice);
        gatewayText = findViewById(R.id.InvoicesList_details_txt_gateway);
        dateText = findViewById(R.id.InvoicesList_details_txt_date);
        stateText = findViewById(R.id.InvoicesList_details_txt_state);
        recyclerView = findViewById(R.id.paymentWalletTransactionsDetails_recyclerView);

        toolbar = findViewById(R.id.paymentWalletTransactionsDetailsToolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        // Clears the action bar title; the up button enabled above stays visible.
        getSupportActionBar().setTitle("");
    }

    @Override
    protected void initData() {
        super.initData();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Runs after super.onBackPressed has begun finishing the activity, so the screen exits
        // with the custom transition.
        TransitionUtils.exitTransition(this);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registers this screen with the tracker under a fixed screen name.
        new TrackerSetup().initTracker(this, "TransactionDetailsScrn");
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        // Returning true lets the options menu show; nothing is inflated into it here.
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The up button closes the screen with the same exit transition as Back.
        if (item.getItemId() == android.R.id.home) {
            finish();
            TransitionUtils.exitTransition(this);
        }
        return super.onOptionsItemSelected(item);
    }
}
