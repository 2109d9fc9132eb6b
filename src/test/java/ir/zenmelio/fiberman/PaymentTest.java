/*
 * Drives the app's payment screens end to end under Robolectric, against the backend held by
 * AppTest. Most tests start from billForTraffic, which leaves a bill dialog open over
 * chargeService. The bill's pay button then either debits the wallet and moves straight to
 * paymentResult, or starts paymentCallBack. For the second route, payAtTheBank walks the gateway
 * page and its redirect back into paymentResult. Each test checks what the screens show and also
 * the backend's balance and quota afterwards. Other tests cover a bank that never returns, a
 * wallet top-up and its history, an invoice, the update page shown when the auth token is gone,
 * and the one-time rating prompt.
 */
package ir.zenmelio.fiberman;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.RadioButton;
import android.widget.TextView;

import com.isapanah.awesomespinner.AwesomeSpinner;

import example.backend.Backend;
import ir.zenmelio.fiberman.redesign.mainServices.adslServices.chargeService.chargeService;
import ir.zenmelio.fiberman.redesign.payment.walletTransactions.walletTransactions;
import ir.zenmelio.fiberman.redesign.payment.walletTransactionsDetails.TransactionDetailItem;
import ir.zenmelio.fiberman.redesign.payment.walletTransactionsDetails.WalletTransactionAdapter;
import ir.zenmelio.fiberman.redesign.payment.walletTransactionsDetails.walletTransactionDetails;
import ir.zenmelio.fiberman.redesign.payment.webPayment.paymentCallBack;
import ir.zenmelio.fiberman.redesign.payment.webPayment.paymentResult;
import ir.zenmelio.fiberman.startup.forcedUpdate;

import java.net.HttpURLConnection;
import java.net.URL;
import java.time.Duration;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

public class PaymentTest extends AppTest {

    /**
     * One number serves signIn, addLine and backend.user, so all of them refer to the same
     * account.
     */
    private static final String MOBILE = "09121234567";

    /** Opens the traffic list of an active line and taps the 5 GB package (163,500 Rials with tax). */
    private chargeService billForTraffic(long balance) throws Exception {
        // The line belongs to MOBILE, so the signed-in user sees it. startPlan with product 201
        // gives it a running plan, which provides the quota of 51200 that later tests read back.
        Backend.Line line = backend.addLine(MOBILE, "02112345678");
        Backend.startPlan(line, backend.product("services", 201));
        // The balance is set before sign-in and decides which payment method the bill preselects.
        // With 1,000,000 the wallet radio is checked; with 0 the gateway radio is checked, as the
        // tests assert.
        backend.user(MOBILE).balance = balance;
        signIn(MOBILE);
        // chargeService reads the line's id and number, its reserve flag and its remaining-day
        // values from these extras, so they must match the line just created.
        Intent intent = new Intent(context(), chargeService.class).putExtra("service_id", line.id)
                .putExtra("service_phone", line.number).putExtra("has_reserve", 0).putExtra("remains_day", "30")
                .putExtra("remaining_days_alert_limit", 5);
        chargeService charge = Robolectric.buildActivity(chargeService.class, intent).setup().get();
        RecyclerView list = charge.findViewById(R.id.adslChargeService_list);
        // The list loads asynchronously. Until row 0 is bound, findViewHolderForAdapterPosition
        // returns null and the click below would throw.
        await(() -> list.findViewHolderForAdapterPosition(0) != null);
        list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.chargeService_item_container).performClick();
        // The helper returns only once the dialog is visible, so callers can take
        // ShadowDialog.getLatestDialog() as the bill.
        await(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        return charge;
    }

    /** The bank's browser: opens the gateway page and follows it back into the app. */
    private Intent browse(String bankUri) throws Exception {
        HttpURLConnection page = (HttpURLConnection) new URL(bankUri).openConnection();
        // Redirects are switched off so the 302 and its Location header can be read here, instead
        // of the redirect target being fetched.
        page.setInstanceFollowRedirects(false);
        assertEquals(302, page.getResponseCode());
        // The Location value is wrapped in an ACTION_VIEW intent, the way a browser would hand a
        // redirect back to the app.
        return new Intent(Intent.ACTION_VIEW, Uri.parse(page.getHeaderField("Location")));
    }

    /** Starts paymentCallBack as the host did, lets it open the bank page and returns with it. */
    private paymentResult payAtTheBank(Activity host, boolean approve) throws Exception {
        // Robolectric only records started activities and does not run them. The intent the host
        // sent is taken and paymentCallBack is built from it.
        Intent toCallback = shadowOf(host).getNextStartedActivity();
        ActivityController<paymentCallBack> callback = Robolectric.buildActivity(paymentCallBack.class, toCallback).setup();
        // paymentCallBack opens the bankURI extra in turn; the assertion checks it is passed
        // through unchanged.
        Intent bankPage = shadowOf(callback.get()).getNextStartedActivity();
        assertEquals(toCallback.getStringExtra("bankURI"), bankPage.getDataString());
        // The third path segment of the gateway URL is the order id the backend approves. For
        // example, /gateways/order/1/... splits into gateways, order, 1, giving order 1. Approving
        // before the return decides whether the payment succeeds.
        if (approve)
            backend.approve(Integer.parseInt(bankPage.getData().getPathSegments().get(2)));
        // Pausing first matches the user leaving for the browser; the redirect is then delivered
        // as a new intent.
        callback.pause();
        callback.newIntent(browse(bankPage.getDataString()));
        return next(callback.get(), paymentResult.class);
    }

    @Test
    public void theWalletPaysWhenItsBalanceCovers() throws Exception {
        // A balance of 1,000,000 covers the 163,500 bill, so no gateway is involved and charge
        // finishes by itself.
        chargeService charge = billForTraffic(1000000);
        Dialog bill = ShadowDialog.getLatestDialog();
        assertTrue(((RadioButton) bill.findViewById(R.id.radioWalletPay)).isChecked());
        bill.findViewById(R.id.paymentBill_btn_goToPay).performClick();
        await(charge::isFinishing);

        paymentResult result = next(charge, paymentResult.class);
        assertEquals(result.getString(R.string.paymentResult_success), ((TextView) result.findViewById(R.id.marketBasketPaymentResult_txt_resultLabel)).getText().toString());
        // The wallet is debited by the bill: 1,000,000 - 163,500 = 836,500.
        assertEquals(1000000 - 163500, backend.user(MOBILE).balance);
        // The quota grows by 5120, from 51200 to 56320.
        assertEquals(Integer.valueOf(51200 + 5120), backend.user(MOBILE).lines.get(0).quotaLeft);
    }

    @Test
    public void theGatewayPaysOnlyWhatTheBankApproved() throws Exception {
        chargeService charge = billForTraffic(0);
        Dialog bill = ShadowDialog.getLatestDialog();
        assertTrue(((RadioButton) bill.findViewById(R.id.radioIPGPay)).isChecked());
        bill.findViewById(R.id.paymentBill_btn_goToPay).performClick();
        // The refused attempt comes first. Its result extra is false and the quota stays at 51200,
        // so nothing is credited without the bank's approval.
        paymentResult refused = payAtTheBank(charge, false);
        assertFalse(refused.getIntent().getBooleanExtra("result", true));
        assertEquals(Integer.valueOf(51200), backend.user(MOBILE).lines.get(0).quotaLeft);

        // The same bill dialog is used again for the second attempt, which this time is approved.
        bill.findViewById(R.id.paymentBill_btn_goToPay).performClick();
        paymentResult paid = payAtTheBank(charge, true);
        assertTrue(paid.getIntent().getBooleanExtra("result", false));
        assertEquals(paid.getString(R.string.paymentResult_success), ((TextView) paid.findViewById(R.id.marketBasketPaymentResult_txt_resultLabel)).getText().toString());
        assertEquals(Integer.valueOf(51200 + 5120), backend.user(MOBILE).lines.get(0).quotaLeft);
    }

    @Test
    public void noReturnFromTheBankIsAFailure() throws Exception {
        // The null is cast to String so that putExtra resolves to its String overload; an uncast
        // null would be ambiguous.
        Intent intent = new Intent(context(), paymentCallBack.class).putExtra("bankURI", "https://core.isp.example/gateways/order/1/MOBILE_ANDROID_APP_V_4_0_1")
                .putExtra("purchase_case", "wallet_charge").putExtra("remains_day", (String) null);
        ActivityController<paymentCallBack> callback = Robolectric.buildActivity(paymentCallBack.class, intent).setup();
        // The bank page intent is consumed and never followed, so no return intent ever reaches
        // the callback.
        shadowOf(callback.get()).getNextStartedActivity();
        // Pausing and resuming without a new intent matches a user who comes back without a
        // redirect. The looper is then advanced 3.5 s, so any task the callback posted with a
        // delay up to that long runs.
        callback.pause().resume();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3500));
        paymentResult result = next(callback.get(), paymentResult.class);
        assertEquals(result.getString(R.string.paymentResult_unSuccess), ((TextView) result.findViewById(R.id.marketBasketPaymentResult_txt_resultLabel)).getText().toString());
    }

    @Test
    public void theWalletListsItsTransactionsAndTopsUpThroughTheGateway() throws Exception {
        backend.user(MOBILE).balance = 250000;
        signIn(MOBILE);
        walletTransactions wallet = Robolectric.buildActivity(walletTransactions.class).setup().get();
        // The top-up container is only made visible once loading has finished, so waiting for it
        // orders the assertions after the data has arrived.
        await(() -> wallet.findViewById(R.id.paymentWalletTransactions_addCreditContainer).getVisibility() == View.VISIBLE);
        assertEquals("اعتبار فعلی: 250,000 ریال", ((TextView) wallet.findViewById(R.id.paymentWalletTransactions_walletCredit)).getText().toString());
        // With no transactions yet, the empty-list view is shown.
        assertEquals(View.VISIBLE, wallet.findViewById(R.id.emptyItems).getVisibility());

        wallet.findViewById(R.id.paymentWalletTransactions_btn_buyCredit).performClick();
        await(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        Dialog topUp = ShadowDialog.getLatestDialog();
        ((AwesomeSpinner) topUp.findViewById(R.id.paymentWalletChargeDialog_spinner_charge)).setSelection(1);
        // Spinner entry 1 is chosen before paying. Pressing pay finishes the wallet screen and
        // starts the gateway flow.
        topUp.findViewById(R.id.paymentWalletChargeDialog_goToPay_layoutBtn).performClick();
        await(wallet::isFinishing);
        payAtTheBank(wallet, true);
        // 250,000 + 1,000,000 = 1,250,000, so entry 1 is a 1,000,000 top-up.
        assertEquals(1250000, backend.user(MOBILE).balance);

        // A fresh instance is built because the first is finishing; this one reloads both the
        // balance and the list.
        walletTransactions again = Robolectric.buildActivity(walletTransactions.class).setup().get();
        RecyclerView list = again.findViewById(R.id.paymentWalletTransactions_recyclerView);
        await(() -> list.findViewHolderForAdapterPosition(0) != null);
        assertEquals(View.GONE, again.findViewById(R.id.emptyItems).getVisibility());
        assertEquals("اعتبار فعلی: 1,250,000 ریال", ((TextView) again.findViewById(R.id.paymentWalletTransactions_walletCredit)).getText().toString());
        assertEquals("افزایش اعتبار کیف پول", ((TextView) list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.paymentWalletTransactions__item_txt_details)).getText().toString());
    }

    @Test
    public void aTransactionShowsItsInvoice() throws Exception {
        chargeService charge = billForTraffic(1000000);
        ShadowDialog.getLatestDialog().findViewById(R.id.paymentBill_btn_goToPay).performClick();
        await(charge::isFinishing);
        // 5001 is the order id expected for the wallet purchase just made.
        int orderId = 5001;

        walletTransactionDetails details = Robolectric.buildActivity(walletTransactionDetails.class,
                new Intent(context(), walletTransactionDetails.class).putExtra("orderID", orderId)).setup().get();
        RecyclerView rows = details.findViewById(R.id.paymentWalletTransactionsDetails_recyclerView);
        await(() -> rows.findViewHolderForAdapterPosition(0) != null);
        // The invoice price includes tax: the 150,000 unit price x 1.09 = 163,500, paid by wallet.
        assertTrue(texts(details.findViewById(R.id.InvoicesList_details_factorContainer)).containsAll(java.util.Arrays.asList(
                "شماره تراکنش: " + orderId, "درگاه پرداخت: کیف پول", "قیمت محصول: 163,500 ریال", "وضعیت سفارش: اعمال شده")));
        // The item row shows the line's number as its track code.
        assertTrue(texts(rows).containsAll(java.util.Arrays.asList("حجم اضافه تا پایان دوره", "قیمت واحد: 150,000 ریال", "تعداد: 1 عدد", "کد رهگیری: 02112345678")));

        // The row, recycled for a line without remarks, shows no track id.
        WalletTransactionAdapter.ItemViewHolder row = (WalletTransactionAdapter.ItemViewHolder) rows.findViewHolderForAdapterPosition(0);
        // A second adapter binds into the holder that already displays a track id. This checks
        // that binding hides the view instead of leaving the previous state on screen.
        new WalletTransactionAdapter(java.util.Collections.singletonList(new TransactionDetailItem(2, "100000", "wallet", "wallet", null, 1)))
                .onBindViewHolder(row, 0);
        assertEquals(View.GONE, row.trackIdText.getVisibility());
    }

    @Test
    public void payingWithoutATokenOpensTheStoredUpdatePage() throws Exception {
        // A zero balance sends the bill toward the gateway, which needs the auth token.
        chargeService charge = billForTraffic(0);
        // The stored update title, text and URL in preferences "forcedUpdate" supply the page's
        // content.
        context().getSharedPreferences("forcedUpdate", 0).edit().putString("forcedUpdate_title", "نسخه تازه")
                .putString("forcedUpdate_content", "نسخه تازه را نصب کنید.").putString("forcedUpdate_url", "https://www.company.example/app").commit();
        // Clearing Auth_1 removes the stored token before pay is pressed.
        context().getSharedPreferences("Auth_1", 0).edit().clear().commit();
        ShadowDialog.getLatestDialog().findViewById(R.id.paymentBill_btn_goToPay).performClick();
        // No await is needed here: the screen is finishing as soon as the click returns.
        assertTrue(charge.isFinishing());

        forcedUpdate update = next(charge, forcedUpdate.class);
        assertTrue(texts(update).containsAll(java.util.Arrays.asList("نسخه تازه", "نسخه تازه را نصب کنید.")));
        // The green button opens the stored URL.
        update.findViewById(R.id.alertDialog_btn_rightGreen).performClick();
        assertEquals("https://www.company.example/app", shadowOf(update).getNextStartedActivity().getDataString());
        // The orange button closes the update page.
        update.findViewById(R.id.alertDialog_btn_leftOrange).performClick();
        assertTrue(update.isFinishing());
    }

    @Test
    public void aSuccessfulPurchaseAsksForARatingOncePerVersion() throws Exception {
        PackageInfo bazaar = new PackageInfo();
        bazaar.packageName = "com.farsitel.bazaar";
        // The store app is registered with the package manager so the prompt can target it.
        shadowOf(context().getPackageManager()).installPackage(bazaar);
        // A successful purchase result is built directly, without a payment run.
        Intent success = new Intent(context(), paymentResult.class).putExtra("result", true).putExtra("purchase_case", "purchase_quota");

        paymentResult result = Robolectric.buildActivity(paymentResult.class, success).setup().get();
        result.findViewById(R.id.paymentResult_btn_finish).performClick();
        Dialog prompt = ShadowDialog.getLatestDialog();
        assertTrue(prompt.isShowing());
        // Accepting starts a details intent addressed to the installed store package.
        prompt.findViewById(R.id.alertDialog_btn_ok).performClick();
        Intent store = shadowOf(result).getNextStartedActivity();
        assertEquals("bazaar://details?id=ir.zenmelio.fiberman", store.getDataString());
        assertEquals("com.farsitel.bazaar", store.getPackage());

        // A second result screen from the same intent finishes without starting anything, so the
        // first prompt is remembered beyond its own activity.
        paymentResult later = Robolectric.buildActivity(paymentResult.class, success).setup().get();
        later.findViewById(R.id.paymentResult_btn_finish).performClick();
        assertTrue(later.isFinishing());
        assertNull(shadowOf(later).getNextStartedActivity());
    }
}
