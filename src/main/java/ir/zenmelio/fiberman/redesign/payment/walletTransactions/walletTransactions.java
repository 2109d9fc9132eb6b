/*
 * Shows the user's wallet balance and transaction history and lets them buy credit through
 * WalletChargeDialog. initViews binds the views and toolbar. initListeners wires the buy button
 * and then sets up the list, which starts the fetch, so it depends on initViews having run first.
 * A successful response refills the shared transactions list, stores the balance for the charge
 * dialog and reveals the add-credit area. Errors and non-OK results show a retry view whose retry
 * repeats the fetch.
 */
package ir.zenmelio.fiberman.redesign.payment.walletTransactions;

import android.content.Context;
import android.content.SharedPreferences;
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
import ir.zenmelio.fiberman.attr.packages.retryview.RetryView;
import ir.zenmelio.fiberman.attr.packages.dialogs.WaitingDialog;
import ir.zenmelio.fiberman.attr.packages.transition.TransitionUtils;
import ir.zenmelio.fiberman.attr.tracking.TrackerSetup;
import ir.zenmelio.fiberman.redesign.payment.bill.WalletChargeDialog;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class walletTransactions extends BaseActivity {
    private WalletChargeDialog chargeDialog;
    private RecyclerView transactionList;
    private AppCompatButton buyCreditButton;
    private Toolbar toolbar;
    private WalletTransactionsAdapter adapter;
    /**
     * Shared by reference with the adapter, and cleared and refilled on each response rather than
     * replaced.
     */
    private ArrayList<WalletTransaction> transactions = new ArrayList<>();
    private TextView balanceText;
    /**
     * Null until the first successful response; it is passed to the charge dialog each time the
     * buy button is tapped.
     */
    private Long balance;
    private LinearLayout addCreditContainer;

    private void onTransactionsResponse(JSONObject response) {
        try {
            transactions.clear();
            if (response.getString("result").equals("OK")) {

                // transactions is read as text and parsed again, so it may arrive as an array or
                // as a string holding one.
                JSONArray transactionsJSON = new JSONArray(response.getString("transactions"));
                for (int i = 0; i < transactionsJSON.length(); i++) {
                    final JSONObject transaction = transactionsJSON.getJSONObject(i);
                    // Each row gets a fresh WalletTransaction because create reuses its first
                    // instance. The title is built from the id, and created_at goes through
                    // toJalaliDateTime.
                    transactions.add(new WalletTransaction().create(transaction.getInt("id"), "تراکنش شماره " + transaction.getInt("id"), PublicActions.toJalaliDateTime(transaction.getString("created_at")), transaction.getString("description")));
                }

                adapter.notifyDataSetChanged();

                // The balance is read after the list is updated. If wallet or balance is missing,
                // the catch below shows the retry view, while the rows already loaded stay in the
                // adapter.
                balance = response.getJSONObject("wallet").getLong("balance");
                // For example, a balance of 2500000 shows as "2,500,000" with Western digits here,
                // whereas the dialog converts its figures to Persian digits.
                balanceText.setText("اعتبار فعلی: " + NumberFormat.getNumberInstance(Locale.US).format(balance) + " ریال");

                addCreditContainer.setVisibility(View.VISIBLE);

                // An empty history still shows the balance and add-credit area, and the empty view
                // as well.
                if (transactionsJSON.length() < 1) {
                    showEmptyView();
                }
                hideLoading();
            } else {
                hideLoading();
                RetryView rv = new RetryView();
                // Passes 0 as the status code together with the server's message.
                rv.showRetryWithBack(this, findViewById(R.id.container), 0, response.getString("message"), new RetryView.RetryListener() {
                    @Override
                    public void onRetry() {
                        retryFetch();
                    }
                });
                Log.e("AppErr", "walletTransactions - getWalletTransactionsResponse - isNotOK: " + response.getString("message"));
            }
        } catch (Exception e) {
            // Any parse failure, including a missing key, leads to the generic retry message.
            hideLoading();
            RetryView rv = new RetryView();
            rv.showRetryWithBack(this, findViewById(R.id.container), 0, getResources().getString(R.string.message_retry_problemCaused), new RetryView.RetryListener() {
                @Override
                public void onRetry() {
                    retryFetch();
                }
            });
            Log.e("AppInClassError", "Exception in - " + super.getClass().getName() + " - " + this.getClass().getEnclosingMethod() + " - for: " + e.toString());
        }
    }

    private void setupRecyclerView() {
        adapter = new WalletTransactionsAdapter(transactions);
        LinearLayoutManager layoutManager = new LinearLayoutManager(getApplicationContext());
        transactionList.setLayoutManager(layoutManager);
        transactionList.setItemAnimator(new DefaultItemAnimator());
        transactionList.setAdapter(adapter);
        // The first fetch starts here, after the adapter exists, so a response can always call
        // notifyDataSetChanged on it.
        fetchTransactions();
    }

    private void fetchTransactions() {
        try {
            // Hides the empty view before each attempt so that a retry which now returns rows does
            // not leave it showing.
            hideEmptyView();
            showLoading();
            JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(Request.Method.GET, "https://core.isp.example/wallets/txs", null,
                    new Response.Listener<JSONObject>() {

                        @Override
                        public void onResponse(JSONObject response) {
                            onTransactionsResponse(response);
                        }
                    },
                    new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            NetworkResponse networkResponse = error.networkResponse;
                            PublicActions.checkResponse(findViewById(android.R.id.content), error.networkResponse, "هیچ تراکنشی", super.getClass().getName() + " - " + getClass().getEnclosingMethod(), error.getMessage(), false, walletTransactions.this);
                            hideLoading();
                            try {

                                RetryView rv = new RetryView();
                                // networkResponse is null when no HTTP response arrived. Reading
                                // statusCode then throws, and the catch shows the retry view with
                                // code 0.
                                rv.showRetryWithBack(walletTransactions.this, findViewById(R.id.container), networkResponse.statusCode, null, new RetryView.RetryListener() {
                                    @Override
                                    public void onRetry() {
                                        retryFetch();
                                    }
                                });

                            } catch (Exception e) {
                                RetryView rv = new RetryView();
                                rv.showRetryWithBack(walletTransactions.this, findViewById(R.id.container), 0, null, new RetryView.RetryListener() {
                                    @Override
                                    public void onRetry() {
                                        retryFetch();
                                    }
                                });
                            }
                        }
                    }) {

                /**
                 * Passing some request headers*
                 */
                @Override
                public Map<String, String> getHeaders() {
                    HashMap<String, String> headers = new HashMap<String, String>();
                    SharedPreferences sharedPreferences = getSharedPreferences("Auth_1", Context.MODE_PRIVATE);
                    String accessToken = sharedPreferences.getString("access_token", null);
                    headers.put("Authorization", "Bearer " + accessToken);
                    String firebaseToken = getApplicationContext().getSharedPreferences("firebase_service", Context.MODE_PRIVATE).getString("firebase_service_token", null);
                    headers.put("Firebase-Token", firebaseToken);
                    return headers;
                }

            };
            // Sets a 10 s initial timeout, one retry and a multiplier of 1.0. Volley adds timeout
            // times multiplier for each retry, so the retry waits 20 s, about 30 s in total before
            // the error listener runs.
            jsonObjectRequest.setRetryPolicy(new DefaultRetryPolicy(10000, 1, 1.0F));
            Global.requestQueue.add(jsonObjectRequest);
        } catch (Exception e) {
            hideLoading();
            RetryView rv = new RetryView();
            rv.showRetryWithBack(this, findViewById(R.id.container), 0, getResources().getString(R.string.message_retry_problemCaused), new RetryView.RetryListener() {
                @Override
                public void onRetry() {
                    retryFetch();
                }
            });
            Log.e("AppInClassError", "Exception in - " + super.getClass().getName() + " - " + this.getClass().getEnclosingMethod() + " - for: " + e.toString());
        }
    }

    private void retryFetch() {
        // Every retry view calls this. It runs the same fetch, which again hides the empty view
        // and shows loading.
        fetchTransactions();
    }

    private void showLoading() {
        WaitingDialog.showWaiting(this);
    }

    private void hideLoading() {
        // Failures while dismissing are ignored so that the error paths still reach the retry
        // view.
        try {
            WaitingDialog.dismissWaiting();
        } catch (Exception e){

        }
    }

    private void showEmptyView() {
        findViewById(R.id.emptyItems).setVisibility(View.VISIBLE);
    }

    private void hideEmptyView() {
        findViewById(R.id.emptyItems).setVisibility(View.GONE);
    }

    @Override
    protected void initListeners() {
        super.initListeners();
        buyCreditButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The dialog is cancelable and this activity finishes once the payment screen
                // opens. balance is whatever the last successful response stored.
                chargeDialog.open(walletTransactions.this, true, true, balance);
            }
        });
        // Setting up the list here starts the fetch, so it needs the views bound in initViews.
        setupRecyclerView();
    }

    @Override
    protected void initViews() {
        super.initViews();
        // The layout must be set before any of the findViewById calls below.
        setContentView(R.layout.payment_wallettransactions);
        chargeDialog = new WalletChargeDialog();
        transactionList = findViewById(R.id.paymentWalletTransactions_recyclerView);
        buyCreditButton = findViewById(R.id.paymentWalletTransactions_btn_buyCredit);
        toolbar = findViewById(R.id.paymentWalletTransactionsToolbar);
        addCreditContainer = findViewById(R.id.paymentWalletTransactions_addCreditContainer);
        balanceText = findViewById(R.id.paymentWalletTransactions_walletCredit);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setTitle("");
    }

    @Override
    protected void initData() {
        super.initData();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Runs the exit animation after the default back handling.
        TransitionUtils.exitTransition(this);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        TrackerSetup trackerSetup = new TrackerSetup();
        trackerSetup.initTracker(this, "WalletScrn");
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                // The home arrow finishes the activity with the same exit transition as back, and
                // the call then continues to super.
                finish();
                TransitionUtils.exitTransition(this);
        }
        return super.onOptionsItemSelected(item);
    }

}
