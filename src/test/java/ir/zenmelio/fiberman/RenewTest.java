/*
 * Tests the line renewal screen reached from the home tab. openRenew signs in, waits for the home
 * menus, taps the renew tile and takes the renewService that the tap started, then waits for its
 * product list. activeLine creates the user's line and starts plan 201 on it, so there is a line
 * with a running plan to renew. The tests cover the preselected filters and their single plan with
 * its taxed price, a filter with no plan, and a line with a reserved plan being sent to management
 * instead of ordering.
 */
package ir.zenmelio.fiberman;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.isapanah.awesomespinner.AwesomeSpinner;

import example.backend.Backend;
import ir.zenmelio.fiberman.redesign.mainServices.adslServices.renewService.renewService;
import ir.zenmelio.fiberman.redesign.mainServices.adslServices.servicesManagement.serviceManagements;
import ir.zenmelio.fiberman.startup.homeScreen.mainTabBar_home;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

public class RenewTest extends AppTest {

    private renewService openRenew(Backend.Line line) throws Exception {
        signIn("09121234567");
        mainTabBar_home home = Robolectric.buildActivity(mainTabBar_home.class).setup().get();
        // The renew tile is tapped only after the home menus are visible.
        await(() -> home.findViewById(R.id.menusContainer).getVisibility() == View.VISIBLE);
        home.findViewById(R.id.mainFragmentHome_layout_renewsService).performClick();
        // next returns the activity that the tap started, built so it can be driven here.
        renewService renew = next(home, renewService.class);
        await(() -> renew.findViewById(R.id.serviceProductsContainer).getVisibility() == View.VISIBLE);
        return renew;
    }

    private Backend.Line activeLine() throws Exception {
        Backend.Line line = backend.addLine("09121234567", "02112345678");
        Backend.startPlan(line, backend.product("services", 201));
        return line;
    }

    @Test
    public void theDefaultPlanIsPreselectedAndOrdered() throws Exception {
        renewService renew = openRenew(activeLine());
        // The duration and speed filters open on their defaults, 1 month and 2 Mbit.
        assertEquals("1 ماهه", ((TextView) renew.findViewById(R.id.adslRenewService_spinner_duration)).getText().toString());
        assertEquals("2 مگابیت", ((TextView) renew.findViewById(R.id.adslRenewService_spinner_speed)).getText().toString());
        RecyclerView plans = renew.findViewById(R.id.adslRenewService_list_services);
        await(() -> plans.findViewHolderForAdapterPosition(0) != null);
        // Exactly one plan matches the default filters.
        assertEquals(1, plans.getAdapter().getItemCount());

        plans.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.chargeService_item_container).performClick();
        await(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        // 650,000 for plan 202 and 9% tax.
        assertEquals("٧٠٨,٥٠٠ ریال", ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.paymentBill_txt_payableAmount)).getText().toString());
    }

    @Test
    public void aDurationAndSpeedWithoutAPlanShowTheNotice() throws Exception {
        renewService renew = openRenew(activeLine());
        ((AwesomeSpinner) renew.findViewById(R.id.adslRenewService_spinner_duration)).setSelection(2);
        assertEquals(View.VISIBLE, renew.findViewById(R.id.noServiceFounded).getVisibility());
        // The plan list empties while the notice shows.
        assertEquals(0, ((RecyclerView) renew.findViewById(R.id.adslRenewService_list_services)).getAdapter().getItemCount());
    }

    @Test
    public void aLineWithAReservedPlanOnlyLeadsToItsManagement() throws Exception {
        Backend.Line line = activeLine();
        // Plan 203 is reserved on the line before the screen opens.
        line.reserved = backend.product("services", 203);
        renewService renew = openRenew(line);
        RecyclerView plans = renew.findViewById(R.id.adslRenewService_list_services);
        await(() -> plans.findViewHolderForAdapterPosition(0) != null);
        plans.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.chargeService_item_container).performClick();
        // Tapping a plan shows a snackbar instead of a bill.
        await(() -> renew.findViewById(R.id.snackbar_action) != null);
        assertEquals("شما یک سرویس رزرو دارید.", ((TextView) renew.findViewById(R.id.snackbar_text)).getText().toString());

        renew.findViewById(R.id.snackbar_action).performClick();
        // The snackbar action leads to serviceManagements.
        assertEquals(serviceManagements.class.getName(), shadowOf(renew).getNextStartedActivity().getComponent().getClassName());
        // No order is created on the backend along this path.
        assertFalse(backend.requests.stream().anyMatch(r -> r.startsWith("POST /orders")));
    }
}
