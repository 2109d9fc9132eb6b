/*
 * Drives the traffic-charge flow from the home screen against the fake backend. line() seeds lines
 * for one account, and home() signs in and waits for the home screen. The tests then follow the
 * charge button. With one line it opens the charge screen directly. With several lines it opens a
 * picker, which hands the chosen line's number and remaining days to the charge screen. Lines that
 * cannot buy traffic get a warning dialog, whose OK button leads elsewhere or is hidden.
 */
package ir.zenmelio.fiberman;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import example.backend.Backend;
import ir.zenmelio.fiberman.redesign.mainServices.adslServices.chargeService.chargeService;
import ir.zenmelio.fiberman.redesign.mainServices.adslServices.renewService.renewService;
import ir.zenmelio.fiberman.redesign.mainServices.adslServices.servicesManagement.serviceManagements;
import ir.zenmelio.fiberman.redesign.mainServices.adslServices.servicesSelection.serviceSelection;
import ir.zenmelio.fiberman.startup.homeScreen.mainTabBar_home;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

public class ChargeTest extends AppTest {

    private static final String MOBILE = "09121234567";

    /**
     * A null plan leaves the line with no started plan, and days is then ignored. With a plan, the
     * line starts that service product and its days to expiry are overwritten.
     */
    private Backend.Line line(String number, Integer plan, Integer days) throws Exception {
        Backend.Line line = backend.addLine(MOBILE, number);
        if (plan != null) {
            Backend.startPlan(line, backend.product("services", plan));
            line.daysToExpiry = days;
        }
        return line;
    }

    private mainTabBar_home home() throws Exception {
        signIn(MOBILE);
        mainTabBar_home home = Robolectric.buildActivity(mainTabBar_home.class).setup().get();
        // The menus become visible only after the home data has loaded, so later clicks act on a
        // filled screen.
        await(() -> home.findViewById(R.id.menusContainer).getVisibility() == View.VISIBLE);
        return home;
    }

    private static String title(RecyclerView list, int position) {
        // findViewHolderForAdapterPosition returns null for rows that are not laid out, so callers
        // wait for the row before reading its title.
        return ((TextView) list.findViewHolderForAdapterPosition(position).itemView.findViewById(R.id.chargeService_item_txt_title)).getText().toString();
    }

    @Test
    public void oneLineBuysTrafficUpToThePaymentBill() throws Exception {
        // A single line with 3 days left skips the picker and makes the charge screen show the
        // remaining-days alert with "3".
        line("02112345678", 201, 3);
        mainTabBar_home home = home();
        home.findViewById(R.id.mainFragmentHome_layout_chargeService).performClick();
        chargeService charge = next(home, chargeService.class);
        RecyclerView list = charge.findViewById(R.id.adslChargeService_list);
        await(() -> list.getAdapter().getItemCount() == 3 && list.findViewHolderForAdapterPosition(2) != null);
        assertEquals(charge.getString(R.string.adslChargeService_charge_alert, "3"), ((TextView) charge.findViewById(R.id.remainingDaysAlertLimitMessage)).getText().toString());
        assertEquals("5 گیگابایت", title(list, 0));

        // The sort item toggles the order: the first click brings the 500 MB package to the top,
        // and the second click restores the original order with 5 GB first.
        shadowOf(charge).clickMenuItem(R.id.act_sort);
        await(() -> "500 مگابایت".equals(title(list, 0)));
        shadowOf(charge).clickMenuItem(R.id.act_sort);
        await(() -> "5 گیگابایت".equals(title(list, 0)));

        // Row 1 opens the payment bill dialog, and the order must already have been posted for the
        // bill to show.
        list.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.chargeService_item_container).performClick();
        await(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        Dialog bill = ShadowDialog.getLatestDialog();
        // 450,000 and 9% tax: 490,500 Rials to pay, in Arabic-Indic digits.
        assertEquals("٤٩٠,٥٠٠ ریال", ((TextView) bill.findViewById(R.id.paymentBill_txt_payableAmount)).getText().toString());
        assertTrue(backend.requests.stream().anyMatch(r -> r.startsWith("POST /orders")));
    }

    @Test
    public void severalLinesAreListedForAPick() throws Exception {
        // Two lines make the button open the picker instead of the charge screen.
        line("02112345678", 201, 20);
        line("03112345678", 202, 10);
        mainTabBar_home home = home();
        home.findViewById(R.id.mainFragmentHome_layout_chargeService).performClick();
        serviceSelection selection = next(home, serviceSelection.class);
        RecyclerView list = selection.findViewById(R.id.adslServiceSelection_list);
        await(() -> list.findViewHolderForAdapterPosition(1) != null);
        list.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.adslServiceSelection_item_btn_select).performClick();
        chargeService charge = next(selection, chargeService.class);
        // Both extras are strings, so the 10 days arrive as "10" and not as an int.
        assertEquals("03112345678", charge.getIntent().getStringExtra("service_phone"));
        assertEquals("10", charge.getIntent().getStringExtra("remains_day"));
    }

    /** The warning rules that stand before the charge screen, one row per line. */
    @Test
    public void linesThatCannotBuyTrafficGetTheirWarning() throws Exception {
        // One line has no plan, one has only a reserved plan, and one has a plan plus a server
        // message; each maps to its own warning.
        line("02100000001", null, null);
        Backend.Line reserved = line("02100000002", null, null);
        reserved.reserved = backend.product("services", 202);
        line("02100000003", 201, 20).message = "این خط قطع است.";
        mainTabBar_home home = home();
        home.findViewById(R.id.mainFragmentHome_layout_chargeService).performClick();
        serviceSelection selection = next(home, serviceSelection.class);
        RecyclerView list = selection.findViewById(R.id.adslServiceSelection_list);
        // For each row, this is the screen the warning's OK button must start; null means the OK
        // button is hidden and the server message is shown instead.
        Class<?>[] okOpens = {renewService.class, serviceManagements.class, null};
        for (int row = 0; row < 3; row++) {
            final int shown = row;
            // Rows below the first may not be laid out, so each one is scrolled into view before
            // the wait.
            list.scrollToPosition(row);
            await(() -> list.findViewHolderForAdapterPosition(shown) != null);
            list.findViewHolderForAdapterPosition(row).itemView.findViewById(R.id.adslServiceSelection_item_btn_select).performClick();
            Dialog warning = ShadowDialog.getLatestDialog();
            View ok = warning.findViewById(R.id.alertDialog_btn_ok);
            if (okOpens[row] == null) {
                assertEquals(View.GONE, ok.getVisibility());
                assertTrue(texts(warning.getWindow().getDecorView()).contains("این خط قطع است."));
            } else {
                ok.performClick();
                assertEquals(okOpens[row].getName(), shadowOf(selection).getNextStartedActivity().getComponent().getClassName());
            }
            // Dismissing keeps the next row's warning the latest dialog.
            warning.dismiss();
        }
        // getNextStartedActivity consumes each start it reports, so null here means no row's
        // select button started the charge screen.
        assertEquals(null, shadowOf(selection).getNextStartedActivity());
    }
}
