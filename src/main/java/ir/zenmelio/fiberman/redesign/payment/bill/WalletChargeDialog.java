/*
 * Shows a dialog for topping up the wallet. open() stores the caller's context, flags and current
 * balance, builds the dialog and fetches the charge packages over Volley while a waiting dialog is
 * up. A successful package response fills the spinner and balance text, and only then is the
 * dialog shown. Picking a spinner item sets the shared productId and price fields. The pay button
 * posts an order for productId, and the returned order id opens the payment screen with those same
 * fields as extras. Each error handler dismisses the waiting dialog and reports the problem in a
 * toast or snackbar.
 */
package ir.zenmelio.fiberman.redesign.payment.bill;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.support.design.widget.Snackbar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.AppCompatButton;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.isapanah.awesomespinner.AwesomeSpinner;

import ir.zenmelio.fiberman.attr.Functions.Global;
import ir.zenmelio.fiberman.R;
import ir.zenmelio.fiberman.attr.Functions.PublicActions;
import ir.zenmelio.fiberman.attr.packages.dialogs.WaitingDialog;
import ir.zenmelio.fiberman.redesign.payment.webPayment.paymentCallBack;

import java.text.NumberFormat;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Instances keep state between calls. Another open() replaces the context, flags and balance and
 * builds a fresh Dialog, while productId and price keep whatever the spinner last set.
 */
public class WalletChargeDialog {
    private Context context;
    private TextView balanceText;
    private LinearLayout outsideLayout;
    private AppCompatButton payButton;
    private ImageView closeButton;
    private AwesomeSpinner spinner;
    private Dialog dialog;
    /**
     * Kept so that a repeated fetch or pay tap can cancel the earlier request still in flight, and
     * Volley then delivers no callback for it.
     */
    private JsonObjectRequest createOrderRequest = null, walletRequest = null;
    /**
     * price and productId are written only by the spinner listener and read when the order is
     * posted and the payment screen is opened; balance comes from open() and is only displayed.
     */
    private Long price, balance;
    private Integer productId;

    /**
     * Both come from open(). cancelable controls cancelling by back press and outside touch;
     * closeActivityOnPay decides whether the host activity finishes after the payment screen
     * starts.
     */
    private boolean cancelable;
    private boolean closeActivityOnPay;

    /*
     *
     *  ** walletChargeDialog **
     *
     *      In this layout, you can select a charge price each time then pay
     *
     */

    private static String formatPrice(long price) {
        // Groups digits with US separators and then swaps in Persian digits, so 1500000 first
        // becomes "1,500,000" and then has each digit converted by PublicActions.toPersianDigits.
        NumberFormat nf = NumberFormat.getNumberInstance(Locale.US);
        return PublicActions.toPersianDigits(nf.format(price));
    }

    private void init() {
        createDialog();
    }

    private void onWalletPackagesError(VolleyError error) {
        NetworkResponse networkResponse = error.networkResponse;
        PublicActions.checkResponse(null, error.networkResponse, "هیچ سرویسی", super.getClass().getName() + " - " + this.getClass().getEnclosingMethod(), error.getMessage(), false, context);
        // networkResponse is null when Volley got no HTTP response, for example on a timeout.
        // Reading statusCode then throws, and the catch shows the same retry message with the
        // exception logged instead of a code.
        try {
            showErrorSnackbar("walletChargeDialog - getWalletPackagesException: statusCode is = " + networkResponse.statusCode, context.getResources().getString(R.string.message_retry_problemCaused), context);
        } catch (Exception e) {
            showErrorSnackbar("walletChargeDialog - getWalletPackagesException: " + e, context.getResources().getString(R.string.message_retry_problemCaused), context);
        }
        WaitingDialog.dismissWaiting();
    }

    private void openPaymentGateway(Integer orderID) {
        // The gateway address is built from the order id that the order request returned.
        String redirectLink = "https://core.isp.example/gateways/order/" + orderID + "/MOBILE_ANDROID_APP_V_4_0_1";
        // The payment activity receives the chosen productId and price, plus fixed markers for the
        // purchase case and method; price is the Long stored by the spinner listener.
        Intent i = new Intent(context, paymentCallBack.class);
        i.putExtra("bankURI", redirectLink);
        i.putExtra("purchase_case", "wallet_charge");
        i.putExtra("product_id", productId);
        i.putExtra("purchase_method", "bank");
        i.putExtra("price", price);
        context.startActivity(i);

        // This runs after startActivity, so the payment screen is already launched. When
        // closeActivityOnPay is true, the context given to open() must be an AppCompatActivity, and nothing here
        // catches a failed cast.
        if (closeActivityOnPay){
            ((AppCompatActivity)context).finish();
        }

    }

    private void showErrorToast(String err, String msg) {
        Toast.makeText(context, msg, Toast.LENGTH_LONG).show();
        Log.e("AppErr", err);
        WaitingDialog.dismissWaiting();
    }

    /**
     * The waiting dialog is dismissed first so it never hides the error. getCurrentFocus() can
     * return null and the context may not be an AppCompatActivity. Those failures are caught and only logged, so
     * the user may see nothing.
     */
    private void showErrorSnackbar(String err, String msg, Context context) {
        WaitingDialog.dismissWaiting();
        try {
            Snackbar.make(((AppCompatActivity) context).getCurrentFocus().getRootView(), msg, Snackbar.LENGTH_LONG).show();
        } catch (Exception e) {
            Log.e("AppError", "walletChargeDialog - Exception: " + e.getMessage());
        }
        Log.e("AppError", "walletChargeDialog - " + err);
    }

    private void onWalletPackagesResponse(JSONObject response) {
        try {
            // Only the result value "OK" fills the dialog; any other value shows the server's
            // message field. A missing key throws JSONException, which is caught below.
            if (response.getString("result").equals("OK")) {
                JSONObject prods = response.getJSONObject("products");
                String products = prods.getString("All");
                // fails the parse when the response has no gateways
                response.getString("gateways");

                // products.All was read with getString, which in Android's org.json returns the
                // text of an array too, so this works whether the server sends an array or a
                // string holding one.
                JSONArray productsJSONArray = new JSONArray(products);
                Integer[] ids = new Integer[productsJSONArray.length()];
                String[] labels = new String[productsJSONArray.length()];
                Long[] prices = new Long[productsJSONArray.length()];
                // Each package entry gives its price directly and its product id from the first
                // row of its nested products array. For example
                // {"price":500000,"products":[{"id":7}]} yields id 7, price 500000 and a label of
                // the formatted price plus the currency word. An entry with an empty products
                // array throws, and the dialog is then never shown.
                for (int i = 0; i < productsJSONArray.length(); i++) {
                    JSONObject p = productsJSONArray.getJSONObject(i);

                    JSONArray innerRows = p.getJSONArray("products");
                    JSONObject productData = innerRows.getJSONObject(0);
                    // This local shadows the productId field; the field is set only when the user
                    // picks a spinner item.
                    Integer productId = productData.getInt("id");

                    ids[i] = productId;
                    labels[i] = formatPrice(p.getLong("price")) + " ریال";
                    prices[i] = p.getLong("price");
                }

                // The three arrays are parallel: index i of ids, labels and prices describes the
                // same package, and a spinner position indexes all of them.
                setupSpinner(ids, labels, prices);
                balanceText.setText(formatPrice(balance) + " ریال");

                // The views are filled and the dialog shown only after the whole parse succeeds,
                // so a failed parse never shows a half-filled dialog.
                showDialog();
            } else {
                showErrorSnackbar("walletChargeDialog - getWalletPackagesRes is not OK", response.getString("message"), context);
            }
        } catch (JSONException js) {
            showErrorSnackbar("walletChargeDialog - setWalletPackagesJSONException: " + js.getMessage(), context.getResources().getString(R.string.strings_problemwhenhttp), context);
        } catch (Exception js) {
            showErrorSnackbar("walletChargeDialog - setWalletPackagesJSONException: " + js.getMessage(), context.getResources().getString(R.string.strings_problemwhenhttp), context);
        }
    }

    private void setupSpinner(Integer[] ids, String[] labels, Long[] price) {
        // Only the labels feed the adapter. The listener below maps the clicked position back to
        // the ids and price arrays built for this response.
        ArrayAdapter<String> adapter = new ArrayAdapter<>(context, android.R.layout.simple_spinner_item, labels);
        spinner.setAdapter(adapter);
        spinner.setOnSpinnerItemClickListener(new AwesomeSpinner.onSpinnerItemClickListener<String>() {
            @Override
            public void onItemSelected(int position, String itemAtPosition) {
                // Writes the shared fields that createWalletOrder and openPaymentGateway read
                // later.
                productId = ids[position];
                WalletChargeDialog.this.price = price[position];
            }
        });
        spinner.setSelection(0);
    }

    private void createDialog() {
        dialog = new Dialog(context, R.style.Theme_CustomDialog);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.payment_dialog_walletcharge);

        dialog.getWindow().getAttributes().windowAnimations = R.style.payDialog;

        // FLAG_NOT_TOUCH_MODAL lets touches outside the dialog window pass to the windows behind
        // it. Dismissal by tapping around the content is handled by the outside layout's own click
        // listener.
        dialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL, WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL);

        // Both settings use the cancelable value passed to open(). The close button and the
        // outside layout dismiss the dialog either way.
        dialog.setCanceledOnTouchOutside(cancelable);
        dialog.setCancelable(cancelable);

        outsideLayout = dialog.findViewById(R.id.paymentWalletChargeDialog_outside);
        payButton = dialog.findViewById(R.id.paymentWalletChargeDialog_goToPay_layoutBtn);
        balanceText = dialog.findViewById(R.id.paymentWalletChargeDialog_txt_Balance);
        closeButton = dialog.findViewById(R.id.paymentWalletChargeDialog_btn_closeDialog);
        spinner = dialog.findViewById(R.id.paymentWalletChargeDialog_spinner_charge);

        // The fetch must follow the findViewById calls because its callbacks write to spinner and
        // balanceText. Volley delivers those callbacks later on the main thread, so the listeners
        // set on the next line are in place before the dialog can appear.
        fetchWalletPackages();

        setClickListeners();
    }

    private void onCreateOrderError(VolleyError error) {
        NetworkResponse networkResponse = error.networkResponse;
        PublicActions.checkResponse(null, error.networkResponse, "هیچ پیکیجی", super.getClass().getName() + " - " + this.getClass().getEnclosingMethod(), error.getMessage(), false, context);
        try {
            // As with the package fetch, a null networkResponse sends control to the catch, which
            // logs the exception message instead of a status code; both branches show the same
            // toast.
            showErrorToast("walletChargeDialog - createWalletOrderErrorHappened: StatusCode = " + networkResponse.statusCode + " | Err: " + error.getMessage(), context.getResources().getString(R.string.strings_problemwhenhttp));
        } catch (Exception e) {
            showErrorToast("walletChargeDialog - createWalletOrderErrorHappened: " + e.getMessage(), context.getResources().getString(R.string.strings_problemwhenhttp));
        }
        WaitingDialog.dismissWaiting();
    }

    private void onCreateOrderResponse(JSONObject response) {
        try {
            if (response.getString("result").equals("OK")) {
                // order is read as text and parsed again, so it may arrive as an object or as a
                // JSON string; its id selects the gateway.
                JSONObject order = new JSONObject(response.getString("order"));
                Log.e("longis", "order: " + response.getString("order"));
                openPaymentGateway(order.getInt("id"));
            } else {
                showErrorToast("walletChargeDialog - createWalletOrderRes is not OK", response.getString("message"));
            }
        } catch (JSONException e) {
            showErrorToast("walletChargeDialog - createWalletOrderJSONException: " + e.getMessage(), context.getResources().getString(R.string.strings_problemwhenhttp));
        }
    }

    private void setClickListeners() {
        // The outside area and the close button both dismiss the dialog. Each pay tap starts a new
        // order and cancels any pending one.
        outsideLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismissDialog();
            }
        });

        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismissDialog();
            }
        });

        payButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                createWalletOrder();
            }
        });
    }

    private void showDialog() {
        // Closes the waiting dialog that fetchWalletPackages opened, before the charge dialog
        // appears.
        WaitingDialog.dismissWaiting();
        dialog.show();
    }

    private void dismissDialog() {
        dialog.dismiss();
        PublicActions.clearCaches();
    }

    private void fetchWalletPackages() {
        // Cancelling the previous request keeps a stale response from filling the spinner after a
        // newer fetch.
        if (walletRequest != null)
            walletRequest.cancel();

        // The waiting dialog stays up until a response or error handler dismisses it.
        WaitingDialog.showWaiting(context);

        try {
            walletRequest = new JsonObjectRequest(Request.Method.GET, "https://core.isp.example/products/city/*/provider/15/types/WALLET", null,
                    new Response.Listener<JSONObject>() {

                        @Override
                        public void onResponse(JSONObject response) {
                            onWalletPackagesResponse(response);
                        }
                    },
                    new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            onWalletPackagesError(error);
                        }
                    }) {

                /**
                 * Passing some request headers*
                 */
                @Override
                public Map<String, String> getHeaders() {
                    // Volley calls getHeaders when it sends the request, so both tokens are read
                    // from shared preferences at send time rather than when the request is built.
                    HashMap<String, String> headers = new HashMap<String, String>();
                    SharedPreferences sharedPreferences = context.getSharedPreferences("Auth_1", Context.MODE_PRIVATE);
                    String accessToken = sharedPreferences.getString("access_token", null);
                    headers.put("Authorization", "Bearer " + accessToken);
                    String firebaseToken = context.getApplicationContext().getSharedPreferences("firebase_service", Context.MODE_PRIVATE).getString("firebase_service_token", null);
                    headers.put("Firebase-Token", firebaseToken);
                    return headers;
                }

            };
            // Adding the request to the shared queue starts it asynchronously, and this method
            // returns at once.
            Global.requestQueue.add(walletRequest);
        } catch (Exception e) {
            // Catches anything thrown while the request is built or queued.
            showErrorSnackbar("orderRelease - postOrderBill - UnsupportedEncodingException: " + e, context.getResources().getString(R.string.message_retry_problemCaused), context);
        }
    }

    private void createWalletOrder() {
        WaitingDialog.showWaiting(context);
        try {
            if (createOrderRequest != null)
                createOrderRequest.cancel();

            // The body is {"rows":[{"id":productId}]}. The loop runs exactly once, so each order
            // carries a single row.
            JSONArray productsJSONArray = new JSONArray();
            for (int i = 0; i < 1; i++) {
                JSONObject p = new JSONObject();
                p.put("id", productId);

                productsJSONArray.put(p);
            }
            JSONObject object = new JSONObject();
            object.put("rows", productsJSONArray);

            createOrderRequest = new JsonObjectRequest(Request.Method.POST, "https://core.isp.example/orders", object,
                    new Response.Listener<JSONObject>() {

                        @Override
                        public void onResponse(JSONObject response) {
                            onCreateOrderResponse(response);
                        }
                    },
                    new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            onCreateOrderError(error);
                        }
                    }) {

                /**
                 * Passing some request headers*
                 */
                @Override
                public Map<String, String> getHeaders() {
                    HashMap<String, String> headers = new HashMap<String, String>();
                    SharedPreferences sharedPreferences = context.getSharedPreferences("Auth_1", Context.MODE_PRIVATE);
                    String accessToken = sharedPreferences.getString("access_token", null);
                    headers.put("Authorization", "Bearer " + accessToken);
                    String firebaseToken = context.getApplicationContext().getSharedPreferences("firebase_service", Context.MODE_PRIVATE).getString("firebase_service_token", null);
                    headers.put("Firebase-Token", firebaseToken);
                    return headers;
                }

            };
            Global.requestQueue.add(createOrderRequest);
        } catch (Exception e) {
            showErrorSnackbar("orderRelease - postOrderBill - UnsupportedEncodingException: " + e, context.getResources().getString(R.string.message_retry_problemCaused), context);
        }
    }

    /**
     * Call this for each display. It overwrites context, flags and balance and builds a new
     * Dialog. cancelable and closeActivityOnPayFlag are unboxed into primitive fields, so null for
     * either throws NullPointerException.
     */
    public void open(Context ctx, Boolean cancelable, Boolean closeActivityOnPayFlag, Long balance) {
        this.context = ctx;
        this.cancelable = cancelable;
        this.closeActivityOnPay = closeActivityOnPayFlag;
        this.balance = balance;
        init();
    }
}
