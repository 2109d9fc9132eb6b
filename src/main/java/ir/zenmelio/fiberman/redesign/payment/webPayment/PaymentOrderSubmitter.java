/*
 * Posts a purchase order as an authenticated JSON POST and, on an OK reply, opens a PaymentBill
 * dialog with the order's amounts and the wallet balance. A caller fills every field through
 * setup, which calls submitOrder only when start is true. submitOrder cancels any pending request,
 * checks connectivity, shows the waiting dialog and hands off to postOrderBill. The Volley
 * listeners feed handleOrderResponse on success or build a snackbar message on failure. Every path
 * that showed the waiting dialog dismisses it, and context must be an AppCompatActivity because
 * showErrorMessage casts it to reach the content view.
 */
package ir.zenmelio.fiberman.redesign.payment.webPayment;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.support.design.widget.Snackbar;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;

import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;

import ir.zenmelio.fiberman.attr.Functions.Global;
import ir.zenmelio.fiberman.R;
import ir.zenmelio.fiberman.attr.Functions.PublicActions;
import ir.zenmelio.fiberman.attr.packages.dialogs.WaitingDialog;
import ir.zenmelio.fiberman.redesign.payment.bill.PaymentBill;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * Handles one submission at a time: setup's fields form the request, and each OK response
 * overwrites the amount fields before they are passed to PaymentBill.
 */
public class PaymentOrderSubmitter {

    private Context context;
    private JSONObject requestBody;
    private String purchaseCase;
    private boolean useWallet;
    private Integer productId;
    private boolean forceNewOrder;
    /**
     * Kept so that a later submitOrder can cancel it; Volley does not deliver responses for a
     * cancelled request, so only the newest request's listeners fire.
     */
    private JsonObjectRequest orderRequest = null;
    private String purchaseMethod;

    /**
     * Written only by handleOrderResponse from the order and wallet objects, and null until the
     * first OK reply.
     */
    private Integer orderId;
    private Long totalAmount;
    private Long prepaidAmount;
    private Long taxAmount;
    private Long payableAmount;
    private Long walletBalance;
    private Long processingFee;


    /**
     * With no network the waiting dialog is never shown, and the user only gets a snackbar and a
     * log line.
     */
    private void submitOrder() {
        if (orderRequest != null)
            orderRequest.cancel();

        if (isNetworkAvailable()) {
            WaitingDialog.showWaiting(context);
            postOrderBill();
        } else
            showErrorMessage("no internet connection", "\u0634\u0645\u0627 \u0628\u0647 \u0627\u06cc\u0646\u062a\u0631\u0646\u062a \u062f\u0633\u062a\u0631\u0633\u06cc \u0646\u062f\u0627\u0631\u06cc\u062f. \u0644\u0637\u0641\u0627\u064b \u067e\u0633 \u0627\u0632 \u0627\u062a\u0635\u0627\u0644 \u0628\u0647 \u0627\u06cc\u0646\u062a\u0631\u0646\u062a\u060c \u062f\u0648\u0628\u0627\u0631\u0647 \u062a\u0644\u0627\u0634 \u0646\u0645\u0627\u06cc\u06cc\u062f.");
    }


    /**
     * Shared failure exit: it dismisses the waiting dialog, shows message as a long snackbar on
     * the activity's content view and logs log under FiberErr.
     */
    private void showErrorMessage(String log, String message) {
        WaitingDialog.dismissWaiting();
        Snackbar.make(((AppCompatActivity) context).getWindow().getDecorView().findViewById(android.R.id.content), message, Snackbar.LENGTH_LONG).show();
        Log.e("FiberErr", "message: " + log);

        // Runs on every failure that reaches this method, just as handleOrderResponse runs it
        // after a successful bill.
        PublicActions.clearCaches();
    }


    /**
     * Any reply whose result is not exactly OK counts as a failure, and its message field is shown
     * to the user.
     */
    private void handleOrderResponse(JSONObject res) {
        try {
            if (res.getString("result").equals("OK")) {
                //  order
                JSONObject orderJSONObject = new JSONObject(res.getString("order"));
                // Each getInt or getLong throws if its key is missing or not numeric; control then
                // jumps to the catch, which closes the waiting dialog without showing a bill or a
                // message.
                orderId = orderJSONObject.getInt("id");
                totalAmount = orderJSONObject.getLong("total_amount");
                prepaidAmount = orderJSONObject.getLong("prepaid");
                taxAmount = orderJSONObject.getLong("tax");
                processingFee = orderJSONObject.getLong("processing_fee");
                payableAmount = orderJSONObject.getLong("payableAmountToPay");

                //  wallet
                walletBalance = res.getJSONObject("wallet").getLong("balance");

                Log.e("processingFee", "processingFee: " + processingFee);

                //  show payment Bill :)
                PaymentBill paymentBill = new PaymentBill();

                paymentBill.resetState();

                // Passes the caller's useWallet, purchaseCase, productId and purchaseMethod
                // together with the server's amounts, so the bill receives both what was asked for
                // and what was charged.
                paymentBill.initialize(
                        context,
                        useWallet,
                        orderId,
                        totalAmount,
                        payableAmount,
                        taxAmount,
                        processingFee,
                        prepaidAmount,
                        walletBalance,
                        purchaseCase,
                        productId,
                        purchaseMethod);

                // Caches are cleared and the waiting dialog is dismissed only after the bill
                // dialog is already on screen.
                paymentBill.showDialog();
                PublicActions.clearCaches();
                WaitingDialog.dismissWaiting();
            } else {
                // The fixed log text marks this branch, while the snackbar shows the server's
                // message; if the message key is missing, control falls into the catch below.
                showErrorMessage("orderRelease - postOrderBill - Res is not OK", res.getString("message"));
            }
        } catch (Exception e) {
            WaitingDialog.dismissWaiting();
            Log.e("FoodNetInClassError", "Exception in - " + super.getClass().getName() + " - " + getClass().getEnclosingMethod() + " - for: " + e.toString());
        }
    }


    /**
     * Builds the POST with requestBody as its JSON body and queues it; the anonymous subclass
     * supplies the headers.
     */
    private void postOrderBill() {
        try {
            orderRequest = new JsonObjectRequest
                    (Request.Method.POST, "https://core.service.example/orders", requestBody, new Response.Listener<JSONObject>() {
                        @Override
                        public void onResponse(JSONObject res) {
                            handleOrderResponse(res);
                        }
                    }, new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError volleyError) {
                            // networkResponse is null when no HTTP response came back, such as on
                            // a timeout; reading statusCode then throws, and the catch below shows
                            // the generic retry string.
                            NetworkResponse responseError = volleyError.networkResponse;
                            PublicActions.checkResponse(null, responseError, "\u0647\u06cc\u0686 \u0633\u0631\u0648\u06cc\u0633\u06cc", super.getClass().getName() + " - " + getClass().getEnclosingMethod(), volleyError.getMessage(), false, context);
                            try {

                                String message, log;
                                // Status 400 or higher gets the escaped server-problem message,
                                // and any lower code gets the retry string resource.
                                if (responseError.statusCode >= 400) {
                                    log = volleyError.getMessage();
                                    message = "\u0645\u062a\u0623\u0633\u0641\u0627\u0646\u0647 \u0645\u0634\u06a9\u0644\u06cc \u062f\u0631 \u0627\u0631\u062a\u0628\u0627\u0637 \u0628\u0627 \u0633\u0631\u0648\u0631 \u067e\u06cc\u0634 \u0622\u0645\u062f\u060c \u0644\u0637\u0641\u0627\u064b \u062f\u0648\u0628\u0627\u0631\u0647 \u062a\u0644\u0627\u0634 \u0646\u0645\u0627\u06cc\u06cc\u062f.";
                                } else {
                                    log = volleyError.getMessage();
                                    message = context.getResources().getString(R.string.message_retry_problemCaused);
                                }
                                showErrorMessage(log, message);

                            } catch (Exception ignore) {
                                showErrorMessage(volleyError.getMessage(), context.getResources().getString(R.string.message_retry_problemCaused));
                            }
                            WaitingDialog.dismissWaiting();
                        }
                    }) {

                @Override
                public Map<String, String> getHeaders() {
                    Map<String, String> headers = new HashMap<>();
                    SharedPreferences authPrefs = context.getSharedPreferences("Auth_1", Context.MODE_PRIVATE);
                    SharedPreferences firebasePrefs = context.getApplicationContext().getSharedPreferences("firebase_service", Context.MODE_PRIVATE);
                    String token = authPrefs.getString("access_token", null);
                    String firebaseToken = firebasePrefs.getString("firebase_service_token", null);

                    headers.put("Authorization", "Bearer " + token);
                    headers.put("Firebase-Token", firebaseToken);
                    return headers;
                }
            };

            // Any exception while building or queuing the request lands in the catch; its log
            // label names UnsupportedEncodingException whatever the actual type is.
            Global.requestQueue.add(orderRequest);
        } catch (Exception e) {
            showErrorMessage("orderRelease - postOrderBill - UnsupportedEncodingException: " + e, context.getResources().getString(R.string.strings_problemwhenhttp));
        }
    }


    /**
     * Returns true only when an active network exists and reports connected; server failures still
     * reach the error listener in postOrderBill.
     */
    private boolean isNetworkAvailable() {
        ConnectivityManager connectivityManager
                = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        return activeNetworkInfo != null && activeNetworkInfo.isConnected();
    }


    /**
     * Every field is assigned before submitOrder, which is why that call comes last. With start
     * false the object is only configured, and nothing else in this class sends the request.
     * productId is boxed from an int, so it is never null here.
     */
    public void setup(Context context, boolean useWallet, boolean forceNewOrder, JSONObject requestBody, String purchaseCase, int productId, boolean start, String purchaseMethod) {
        this.context = context;
        this.useWallet = useWallet;
        this.forceNewOrder = forceNewOrder;
        this.requestBody = requestBody;
        this.purchaseCase = purchaseCase;
        this.productId = productId;
        this.purchaseMethod = purchaseMethod;
        if (start)
            submitOrder();
    }
}
