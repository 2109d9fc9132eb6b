/*
 * Shows a bill dialog for an order and starts payment either from the wallet or through a bank
 * gateway. initialize stores the amounts. Only while isInitialized is clear does it also build the
 * dialog, bind and fill its views, attach listeners and preselect a payment method. showDialog
 * shows the dialog and clears isDialogShowing and isInitialized a second later, so the next
 * initialize rebuilds it. Pressing pay first checks for a stored access token. It then either
 * posts a wallet payment through Volley and opens paymentResult on an OK reply, or opens
 * paymentCallBack with the gateway URL.
 */
package ir.zenmelio.fiberman.redesign.payment.bill;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.support.design.widget.Snackbar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.AppCompatButton;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TextView;

import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;

import ir.zenmelio.fiberman.attr.Functions.Global;
import ir.zenmelio.fiberman.R;
import ir.zenmelio.fiberman.attr.Functions.PublicActions;
import ir.zenmelio.fiberman.attr.packages.dialogs.WaitingDialog;
import ir.zenmelio.fiberman.attr.packages.snackbar.SnackbarUtils;
import ir.zenmelio.fiberman.redesign.mainServices.adslServices.servicesSelection.serviceSelection;
import ir.zenmelio.fiberman.redesign.payment.webPayment.paymentCallBack;
import ir.zenmelio.fiberman.redesign.payment.webPayment.paymentResult;
import ir.zenmelio.fiberman.startup.forcedUpdate;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class PaymentBill {

    private Context context;

    private View container;
    private RadioButton walletRadio, ipgRadio;
    private TextView walletBalanceText, payableAmountText, taxText, unitPriceText, taxTitleText, paymentDetailsText, prepaidPriceText, processingFeeText;
    private LinearLayout outsideLayout;
    private AppCompatButton payButton;
    private ImageView closeButton;
    private Dialog dialog;

    private Integer orderId;
    /**
     * price holds a copy of payableAmount and is what both result screens receive as the "price"
     * extra.
     */
    private Long price, unitPrice, payableAmount, tax, processingFee, prepaidPrice, walletBalance;
    private String purchaseCase, remainsDay;
    private int productId;

    /**
     * isDialogShowing blocks repeat shows within the one-second window, isInitialized stops
     * initialize from rebuilding the dialog, and finishActivityOnDone decides whether the host
     * activity closes once a payment starts.
     */
    private boolean
            isDialogShowing,
            isInitialized,
            finishActivityOnDone;

    /**
     * Set to false when pay is pressed and back to true when the wallet, gateway or missing-token
     * path finishes, so clicks in between are ignored.
     */
    private boolean payEnabled = true;

    public PaymentBill() {
    }

    /**
     * Amounts are overwritten on every call. Context, finishActivityOnDone and the dialog are set
     * only when not yet initialized, so a second call before the reset in showDialog keeps the
     * texts filled in by the first call.
     */
    public void initialize(final Context context, boolean finishActivityOnDone, Integer orderId, Long unitPrice, Long payableAmount, Long tax, Long processingFee, Long prepaidPrice, Long walletBalance, String purchaseCase, int productId, String remainsDay) {
        this.orderId = orderId;
        this.unitPrice = unitPrice;
        this.payableAmount = payableAmount;
        this.tax = tax;
        this.processingFee = processingFee;
        this.prepaidPrice = prepaidPrice;
        this.walletBalance = walletBalance;
        this.purchaseCase = purchaseCase;
        this.productId = productId;
        this.price = this.payableAmount;
        this.remainsDay = remainsDay;
        if (!isInitialized) {
            isInitialized = true;
            this.context = context;
            this.finishActivityOnDone = finishActivityOnDone;
            initDialog();
        }
    }

    /**
     * Views must be bound before listeners are attached and before a radio is checked, since both
     * steps use the bound fields.
     */
    private boolean initDialog() {
        dialog = createDialog();
        bindViews();
        setListeners();
        updateRadioSelection();
        return true;
    }

    private Dialog createDialog() {
        Dialog dialog = new Dialog(context, R.style.Theme_CustomDialog);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.payment_dialog_bill);
        dialog.getWindow().getAttributes().windowAnimations = R.style.payDialog;
        // FLAG_NOT_TOUCH_MODAL passes touches outside the dialog window to the windows behind it.
        // Taps on outsideLayout inside the layout dismiss the dialog.
        dialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL, WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL);
        dialog.setCanceledOnTouchOutside(true);
        dialog.setCancelable(true);
        return dialog;
    }

    private void bindViews() {
//        Set XML Elements
        walletRadio = dialog.findViewById(R.id.radioWalletPay);
        container = dialog.findViewById(R.id.container);
        ipgRadio = dialog.findViewById(R.id.radioIPGPay);
        walletBalanceText = dialog.findViewById(R.id.gatewaydialog_string_walletBalance);
        payableAmountText = dialog.findViewById(R.id.paymentBill_txt_payableAmount);
        taxText = dialog.findViewById(R.id.paymentBill_txt_tax);
        processingFeeText = dialog.findViewById(R.id.paymentBill_processingFee_txt);
        unitPriceText = dialog.findViewById(R.id.paymentBill_txt_unitPrice);
        paymentDetailsText = dialog.findViewById(R.id.paymentBill_txt_paymentDetails);
        prepaidPriceText = dialog.findViewById(R.id.paymentBill_txt_prepaidPrice);
        taxTitleText = dialog.findViewById(R.id.paymentBill_txt_taxTitle);
        outsideLayout = dialog.findViewById(R.id.gatewaydialog_outside);
        payButton = dialog.findViewById(R.id.paymentBill_btn_goToPay);
        closeButton = dialog.findViewById(R.id.paymentBill_btn_closeDialog);
//        Set values to XML elements
        Log.e("processingFee", "processingFee2: " + String.valueOf(processingFee));
        // Each amount is shown in Persian digits followed by the rial currency unit.
        unitPriceText.setText(PublicActions.toPersianNumber(unitPrice) + " ریال");
        taxTitleText.setText(R.string.paymentBill_String_tax);
        taxText.setText(PublicActions.toPersianNumber(tax) + " ریال");
        processingFeeText.setText(PublicActions.toPersianNumber(processingFee) + " ریال");
        payableAmountText.setText(PublicActions.toPersianNumber(payableAmount) + " ریال");
        prepaidPriceText.setText(PublicActions.toPersianNumber(prepaidPrice) + " ریال");
        // The order id is turned into a string first so it can be converted to Persian digits and
        // appended to the details label.
        paymentDetailsText.setText(context.getResources().getString(R.string.paymentBill_String_paymentDetails) + " " + PublicActions.toPersianDigits("" + orderId));
        // The balance fills the placeholder in the wallet-balance string resource.
        walletBalanceText.setText(String.format(context.getResources().getString(R.string.paymentBill_String_walletBalance), PublicActions.toPersianNumber(walletBalance)));
    }

    private void setListeners() {
        outsideLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismissDialog();
            }
        });
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismissDialog();
            }
        });
        payButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A press while a payment is still in progress does nothing.
                if (payEnabled) {
                    payNow(context);
                }
            }
        });
//        region radio button listeners
        walletRadio.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    walletRadio.setChecked(true);
                    ipgRadio.setChecked(false);
                } else {
                    walletRadio.setChecked(false);
                    ipgRadio.setChecked(true);
                }
            }
        });
        ipgRadio.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    walletRadio.setChecked(false);
                    ipgRadio.setChecked(true);
                } else {
                    walletRadio.setChecked(true);
                    ipgRadio.setChecked(false);
                }
            }
        });
//        endregion
    }

    private void updateRadioSelection() {
        // The wallet is preselected only when its balance covers the whole payable amount. For
        // example, a balance of 50,000 against 80,000 payable selects the gateway, and a balance
        // of exactly 80,000 selects the wallet.
        if (walletBalance < payableAmount) {
            walletRadio.setChecked(false);
            ipgRadio.setChecked(true);
        } else {
            walletRadio.setChecked(true);
            ipgRadio.setChecked(false);
        }
    }

    private void showLoading() {
        WaitingDialog.showWaiting(context);
    }

    private void hideLoading() {
        // Exceptions are swallowed because this runs on many paths, including showDialog, where
        // showLoading may never have run.
        try {
            WaitingDialog.dismissWaiting();
        } catch (Exception ignored) {
        }
    }

    public void showDialog() {
        if (!isDialogShowing) {
            // Hides any waiting dialog left from preparing the bill before the bill appears.
            hideLoading();
            isDialogShowing = true;
            dialog.show();
            // The Handler binds to the calling thread's looper, so showDialog must run on a looper
            // thread such as the main thread. After one second, further shows are allowed again
            // and the next initialize builds a fresh dialog.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    isDialogShowing = false;
                    isInitialized = false;
                }
            }, 1000L);
        }
    }

    public void dismissDialog() {
        dialog.dismiss();
        PublicActions.clearCaches();
    }

    public void resetState() {
        // Clears the same two flags as the delayed runnable in showDialog, but immediately.
        this.isDialogShowing = false;
        this.isInitialized = false;
    }

    private void payNow(Context context) {
        payEnabled = false;
        // Without a stored access token no payment is attempted. The user is sent to forcedUpdate
        // and the host activity is closed, which requires the context to be an AppCompatActivity.
        if (context.getSharedPreferences("Auth_1", Context.MODE_PRIVATE).contains("access_token")) {
            // The radios are kept exclusive, so the gateway radio alone decides the method.
            if (ipgRadio.isChecked()) {
                payWithGateway();
            } else {
                payWithWallet();
            }
        } else {
            context.startActivity(new Intent(context, forcedUpdate.class));
            ((AppCompatActivity) context).finish();
            // showError also dismisses the bill dialog and resets the flags, so a later initialize
            // starts over.
            showError("GatewayDialog - GatewayDialog_checkToken: Error in Token", context.getResources().getString(R.string.strings_problemwhenhttp));
            payEnabled = true;
        }
    }

    /**
     * Posts order_id and amount as JSON. A reply goes to handleWalletResponse, and a Volley error
     * goes to checkResponse and then showError. An exception while building the request also ends
     * in showError.
     */
    public void payWithWallet() {
        try {
            showLoading();
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("order_id", orderId);
            jsonObject.put("amount", payableAmount);
            JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(Request.Method.POST, "https://api.provider.example/wallets", jsonObject, new Response.Listener<JSONObject>() {
                @Override
                public void onResponse(JSONObject response) {
                    handleWalletResponse(response);
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    PublicActions.checkResponse(null, error.networkResponse, "هیچ سرویسی", this.getClass().getName() + " - " + this.getClass().getEnclosingMethod(), error.getMessage(), false, context);
                    showError("paymentBill - payFromWallet - onErrorResponse: " + error.getMessage(), context.getResources().getString(R.string.strings_problemwhenhttp));
                }
            }) {
                @Override
                public Map<String, String> getHeaders() {
                    Map<String, String> headers = new HashMap<>();
                    headers.put("Authorization", "Bearer " + context.getSharedPreferences("Auth_1", Context.MODE_PRIVATE).getString("access_token", null));
                    headers.put("Firebase-Token", context.getApplicationContext().getSharedPreferences("firebase_service", Context.MODE_PRIVATE).getString("firebase_service_token", null));
                    return headers;
                }
            };
            Global.requestQueue.add(jsonObjectRequest);
        } catch (Exception e) {
            showError("paymentBill - payFromWallet - UnsupportedEncodingException: " + e, context.getResources().getString(R.string.strings_problemwhenhttp));
        }
    }

    public void payWithGateway() {
        // The gateway URL embeds the order id followed by a fixed client tag.
        String url = "https://api.provider.example/gateways/order/" + this.orderId + "/MOBILE_ANDROID_APP_V_4_0_1";
        // paymentCallBack receives the bank URI plus the purchase details. "purchase_method" is
        // "bank" here and "wallet" on the path through paymentResult.
        Intent intent = new Intent(context, paymentCallBack.class);
        intent.putExtra("bankURI", url);
        intent.putExtra("purchase_case", purchaseCase);
        intent.putExtra("product_id", productId);
        intent.putExtra("purchase_method", "bank");
        intent.putExtra("price", price);
        intent.putExtra("remains_day", remainsDay);
        context.startActivity(intent);
        if (finishActivityOnDone) {
            // The dialog goes with its activity, as on the wallet path.
            dialog.dismiss();
            ((AppCompatActivity) context).finish();
        }
        // The service selection screen is closed and payEnabled restored whether or not the host
        // activity was finished.
        closeServiceSelection();
        payEnabled = true;
    }

    private void closeServiceSelection() {
        try {
            // If the static instance is null or finish throws, the exception is only logged, so
            // payment flow continues.
            serviceSelection.instance.finish();
        } catch (Exception e) {
            Log.e("FiberError", " closeServiceSelection - Failed to close service selection");
        }
    }

    private void showError(String logMessage, String userMessage) {
        // The flags are reset so the next initialize rebuilds the dialog instead of reusing this
        // dismissed one.
        dismissDialog();
        resetState();
        showMessage(userMessage, logMessage);
        Log.e("FiberErr", logMessage);
        PublicActions.clearCaches();
        hideLoading();
        payEnabled = true;
    }

    private void handleWalletResponse(JSONObject response) {
        try {
            this.hideLoading();
            // Only the result "OK" counts as success. Any other result shows the server's
            // "message" text and leaves the dialog open. A missing key throws and lands in the
            // catch below with a generic message.
            if (response.getString("result").equals("OK")) {
                // The argument is always "OK" here, so openResultScreen puts true in its "result"
                // extra.
                openResultScreen(response.getString("result"));
            } else {
                showMessage(response.getString("message"), "GatewayDialog - payFromWallet_Res is not OK");
            }
            payEnabled = true;
        } catch (Exception e) {
            this.showMessage(context.getResources().getString(R.string.strings_problem_caused), "Exception in - " + super.getClass().getName() + " - " + this.getClass().getEnclosingMethod() + " - for: " + e.toString());
            Log.e("FoodNetInClassError", "Exception in - " + super.getClass().getName() + " - " + this.getClass().getEnclosingMethod() + " - for: " + e.toString());
            payEnabled = true;
        }
    }

    private void showMessage(String userMessage, String logMsg) {
        this.hideLoading();
        // The snackbar is anchored to the dialog's container view, so it appears over the bill.
        SnackbarUtils.makeRtlSnackbar(container, userMessage, Snackbar.LENGTH_SHORT).show();
        Log.e("FiberError", logMsg);
    }

    private void openResultScreen(String result) {
        Intent intent = new Intent(context, paymentResult.class);
        if (result.equals("OK")) {
            intent.putExtra("result", true);
        } else {
            intent.putExtra("result", false);
        }
        intent.putExtra("purchase_case", purchaseCase);
        intent.putExtra("product_id", productId);
        intent.putExtra("purchase_method", "wallet");
        intent.putExtra("price", price);
        intent.putExtra("remains_day", remainsDay);
        context.startActivity(intent);
        // The host activity closes only when the caller asked for it at initialize time.
        if (finishActivityOnDone) {
            ((AppCompatActivity) context).finish();
        }
        // dismissDialog dismisses the bill and also clears caches, after the result screen has
        // been started.
        this.dismissDialog();
        closeServiceSelection();
        this.hideLoading();
    }

}
