/*
 * Tests the bill payment flow from three entry points: the home tab's bill button, a payment
 * screen rebuilt from an Intent alone, and the barcode scanner. Each test ends when a payment
 * dialog is showing or the payment screen shows the price. The helpers fill the entry fields and
 * read a field's error from its TextInputLayout.
 */
package ir.zenmelio.fiberman;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.design.widget.TextInputLayout;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.Result;

import ir.zenmelio.fiberman.attr.Functions.BillValidator;
import ir.zenmelio.fiberman.fromMainView.PayBill.barCodeScanner;
import ir.zenmelio.fiberman.fromMainView.PayBill.billPayment;
import ir.zenmelio.fiberman.fromMainView.PayBill.importBill;
import ir.zenmelio.fiberman.startup.homeScreen.mainTabBar_home;

import java.lang.reflect.Field;

import me.dm7.barcodescanner.zxing.ZXingScannerView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

public class BillTest extends AppTest {

    // A water bill of 35,000 Rials whose check digits hold.
    private static final String BILL_ID = "1122334456619", PAY_ID = "3512376";

    /**
     * Fills both fields and presses the check button; each call replaces the previous texts, so
     * one screen serves every case.
     */
    private static void check(importBill bills, String billId, String payId) {
        ((EditText) bills.findViewById(R.id.importBill_billID_EditText)).setText(billId);
        ((EditText) bills.findViewById(R.id.importBill_payID_EditText)).setText(payId);
        bills.findViewById(R.id.payBill_button_checkBill).performClick();
    }

    private static String error(importBill bills, int layout) {
        CharSequence error = ((TextInputLayout) bills.findViewById(layout)).getError();
        // Null means the layout shows no error.
        return error == null ? null : error.toString();
    }

    @Test
    public void aBillIsCheckedShownAndOrdered() throws Exception {
        signIn("09121234567");
        mainTabBar_home home = Robolectric.buildActivity(mainTabBar_home.class).setup().get();
        await(() -> home.findViewById(R.id.menusContainer).getVisibility() == View.VISIBLE);
        home.findViewById(R.id.mainFragmentHome_layout_billPayment).performClick();
        importBill bills = next(home, importBill.class);

        // Each wrong input is tested on its own: an empty bill id, a pay id of only a space, a
        // 6-digit bill id against the 13-digit minimum, then a 5-digit pay id against the 6-digit
        // minimum. These errors are read at once, without waiting.
        check(bills, "", PAY_ID);
        assertEquals(bills.getString(R.string.importBill_warning_noEmptyBillID), error(bills, R.id.importBill_billID_TextInputLayout));
        check(bills, BILL_ID, " ");
        assertEquals(bills.getString(R.string.importBill_warning_noEmptyPayID), error(bills, R.id.importBill_payID_TextInputLayout));
        check(bills, "112233", PAY_ID);
        assertEquals(bills.getString(R.string.importBill_warning_atLeast13Digit), error(bills, R.id.importBill_billID_TextInputLayout));
        check(bills, BILL_ID, "35123");
        assertEquals(bills.getString(R.string.importBill_warning_atLeast6Digit), error(bills, R.id.importBill_payID_TextInputLayout));
        // Only the last digit differs from BILL_ID, so the lengths pass but the check digits no
        // longer hold; this message appears later, hence the await.
        check(bills, "1122334456610", PAY_ID);
        await(() -> texts(bills).contains("مشخصات قبض وارد شده معتبر نمی\u200cباشد"));

        // On the same screen, the valid ids now open the payment screen.
        check(bills, BILL_ID, PAY_ID);
        billPayment bill = next(bills, billPayment.class);
        assertEquals("آب", ((TextView) bill.findViewById(R.id.billPayment_txt_Type)).getText().toString());
        // The price is expected in Arabic-Indic digits, with a comma every three places.
        assertEquals("٣٥,٠٠٠ ریال", ((TextView) bill.findViewById(R.id.billPayment_txt_Price)).getText().toString());
        assertEquals(R.drawable.bill_type_ab, shadowOf(((ImageView) bill.findViewById(R.id.billPayment_img_Type)).getDrawable()).getCreatedFromResId());

        bill.findViewById(R.id.billPayment_btn_pay).performClick();
        // Pressing pay on the payment screen also finishes the entry screen.
        assertTrue(bills.isFinishing());
        await(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        // 35,000 and the gateway fee of 5,000.
        assertEquals("٤٠,٠٠٠ ریال", ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.paymentBill_txt_payableAmount)).getText().toString());
    }

    @Test
    public void aPaymentScreenRestoredAloneStillPays() throws Exception {
        signIn("09121234567");
        // A new process brings back only the payment screen; the entry screen was never made.
        importBill.instance = null;
        // The bill arrives only as JSON text in the billJSONObject extra, built by BillValidator
        // from the two ids.
        Intent restored = new Intent(context(), billPayment.class)
                .putExtra("billJSONObject", new BillValidator().withBillId(BILL_ID).withPayId(PAY_ID).toJson().toString());
        billPayment bill = Robolectric.buildActivity(billPayment.class, restored).setup().get();
        bill.findViewById(R.id.billPayment_btn_pay).performClick();
        // The test passes when the payment dialog shows, even though no entry screen exists.
        await(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void aScannedBarcodeHandsItsBillOnAndAShortOneIsScannedAgain() throws Exception {
        Robolectric.buildActivity(importBill.class).setup();
        barCodeScanner scanner = Robolectric.buildActivity(barCodeScanner.class).setup().get();
        // The scanner view is taken as the first child of the content frame.
        ZXingScannerView view = (ZXingScannerView) ((android.view.ViewGroup) scanner.findViewById(android.R.id.content)).getChildAt(0);
        Field handler = ZXingScannerView.class.getDeclaredField("mResultHandler");
        handler.setAccessible(true);

        // The library takes its handler away before it hands a result over.
        handler.set(view, null);
        // This is a short barcode of 17 characters, the bill id and four zeros. The scanner shows
        // the invalid-bill message, stays open and scans again.
        scanner.handleResult(new Result(BILL_ID + "0000", null, null, BarcodeFormat.CODE_128));
        await(() -> texts(scanner).contains("مشخصات قبض وارد شده معتبر نمیباشد"));
        assertSame(scanner, handler.get(view));
        assertFalse(scanner.isFinishing());

        handler.set(view, null);
        // This barcode has 26 characters: the 13-digit bill id, six zeros and the 7-digit pay id.
        // It finishes the scanner and opens the payment screen with the same price.
        scanner.handleResult(new Result(BILL_ID + "000000" + PAY_ID, null, null, BarcodeFormat.CODE_128));
        assertTrue(scanner.isFinishing());
        billPayment bill = next(scanner, billPayment.class);
        assertEquals("٣٥,٠٠٠ ریال", ((TextView) bill.findViewById(R.id.billPayment_txt_Price)).getText().toString());
    }
}
