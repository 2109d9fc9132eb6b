/*
 * Tests the line management screen and its add-line form against the fake backend. openList signs
 * in, opens the management screen and waits for either the empty state or the last expected row.
 * The controller stays in manage, so tests can pause and resume the screen to force a reload.
 * Deletes are delayed behind an undo snackbar. The tests step the main looper's clock to reach the
 * points before and after the request goes out, including a request that fails while the backend
 * is stopped.
 */
package ir.zenmelio.fiberman;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.support.design.widget.TextInputLayout;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.google.firebase.messaging.FirebaseMessaging;
import com.isapanah.awesomespinner.AwesomeSpinner;

import example.backend.Backend;
import ir.zenmelio.fiberman.redesign.mainServices.adslServices.addService.addService;
import ir.zenmelio.fiberman.redesign.mainServices.adslServices.servicesManagement.serviceManagements;

import java.time.Duration;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

public class LinesTest extends AppTest {

    private static final String MOBILE = "09121234567";

    /**
     * Kept so tests can pause and resume the same activity to check that the list reloads.
     */
    private ActivityController<serviceManagements> manage;

    /**
     * With rows at 0, the wait is only for the empty view. Otherwise it waits until the list is
     * visible and row rows-1 is laid out, so every row can be read afterwards.
     */
    private RecyclerView openList(int rows) throws Exception {
        signIn(MOBILE);
        manage = Robolectric.buildActivity(serviceManagements.class).setup();
        RecyclerView list = manage.get().findViewById(R.id.adslManagement_servicesList);
        View empty = manage.get().findViewById(R.id.emptyItems);
        await(() -> rows == 0 ? empty.getVisibility() == View.VISIBLE
                : list.getVisibility() == View.VISIBLE && list.findViewHolderForAdapterPosition(rows - 1) != null);
        return list;
    }

    private static View row(RecyclerView list, int position, int id) {
        return list.findViewHolderForAdapterPosition(position).itemView.findViewById(id);
    }

    @Test
    public void theListShowsEachLinesPlansAndReloadsOnResume() throws Exception {
        Backend.Line line = backend.addLine(MOBILE, "02112345678");
        Backend.startPlan(line, backend.product("services", 201));
        // A reserved plan adds the reserve text and shows the activate button; the second line,
        // which has none, hides that button.
        line.reserved = backend.product("services", 203);
        RecyclerView list = openList(1);
        assertEquals("سرویس فعلی: یک ماهه ۵۱۲", ((TextView) row(list, 0, R.id.adslServiceManagement_item_txt_currentService)).getText().toString());
        assertEquals("سرویس رزرو: سه ماهه ۲ مگ", ((TextView) row(list, 0, R.id.adslServiceManagement_item_txt_reserveService)).getText().toString());
        assertEquals(View.VISIBLE, row(list, 0, R.id.adslServiceManagement_item_btn_activeReserve).getVisibility());

        backend.addLine(MOBILE, "03112345678");
        // The backend gains a line while the screen is paused, and resuming alone has to fetch it.
        manage.pause().resume();
        await(() -> list.getAdapter().getItemCount() == 2 && list.findViewHolderForAdapterPosition(1) != null);
        assertEquals(View.GONE, row(list, 1, R.id.adslServiceManagement_item_btn_activeReserve).getVisibility());
    }

    @Test
    public void anAccountWithoutLinesShowsTheEmptyState() throws Exception {
        openList(0);
        assertEquals(View.GONE, manage.get().findViewById(R.id.adslManagement_servicesList).getVisibility());
        assertEquals(View.VISIBLE, manage.get().findViewById(R.id.adslManagement_addNewService).getVisibility());
    }

    @Test
    public void aLineIsAddedAfterItsProvinceAndProvider() throws Exception {
        openList(0);
        manage.get().findViewById(R.id.adslManagement_addNewService).performClick();
        addService add = next(manage.get(), addService.class);
        AwesomeSpinner province = add.findViewById(R.id.adslSection_addService_selectProvince);
        // The spinner stays empty until the provinces request has been made, so selection only
        // happens after the list has loaded.
        await(() -> province.getText().length() == 0 && backend.requests.stream().anyMatch(r -> r.startsWith("GET /provinces/visible")));
        // Picking the first province loads its providers; save becomes enabled once a provider is
        // filled in.
        province.setSelection(0);
        await(() -> add.findViewById(R.id.adslSection_addService_saveBtn).isEnabled());
        assertEquals("مخابرات تهران", ((TextView) add.findViewById(R.id.adslSection_addService_selectProvider)).getText().toString());

        TextInputLayout field = add.findViewById(R.id.adslSection_addService_enterPhoneValidator);
        EditText number = add.findViewById(R.id.adslSection_addService_enterPhone);
        View save = add.findViewById(R.id.adslSection_addService_saveBtn);
        // Saving with an empty number shows the required error, and seven digits show the
        // eight-digit rule.
        save.performClick();
        assertEquals("شماره سرویس را وارد کنید", field.getError().toString());
        number.setText("1234567");
        save.performClick();
        assertEquals("شماره سرویس باید ۸ رقمی و بدون کد استان باشد", field.getError().toString());

        number.setText("12345678");
        save.performClick();
        await(add::isFinishing);
        // The stored number is the province's 021 code followed by the eight digits typed, here
        // 021 plus 12345678.
        assertEquals("02112345678", backend.user(MOBILE).lines.get(0).number);
        manage.pause().resume();
        RecyclerView list = manage.get().findViewById(R.id.adslManagement_servicesList);
        await(() -> list.getAdapter().getItemCount() == 1);
    }

    @Test
    public void aProvinceWithoutProvidersLeavesSavingOff() throws Exception {
        // The test relies on the first province having key 8. Giving that key an empty provider
        // list shows the input but keeps save disabled.
        backend.catalogue().getJSONObject("providers").put("8", new org.json.JSONArray());
        signIn(MOBILE);
        addService add = Robolectric.buildActivity(addService.class).setup().get();
        AwesomeSpinner province = add.findViewById(R.id.adslSection_addService_selectProvince);
        await(() -> province.getText().length() == 0 && backend.requests.stream().anyMatch(r -> r.startsWith("GET /provinces/visible")));
        province.setSelection(0);
        await(() -> add.findViewById(R.id.adslSection_addService_inputContainer).getVisibility() == View.VISIBLE);
        assertFalse(add.findViewById(R.id.adslSection_addService_saveBtn).isEnabled());
    }

    @Test
    public void provincesThatCannotLoadOfferARetry() throws Exception {
        signIn(MOBILE);
        // The backend is stopped before the screen opens, so the provinces request fails and the
        // retry view appears; a fresh backend then serves the retry.
        backend.stop();
        addService add = Robolectric.buildActivity(addService.class).setup().get();
        await(() -> add.findViewById(R.id.assetsUtils_retryView_actionBtn) != null);
        backend = Backend.start();
        add.findViewById(R.id.assetsUtils_retryView_actionBtn).performClick();
        await(() -> backend.requests.stream().anyMatch(r -> r.startsWith("GET /provinces/visible")));
    }

    @Test
    public void aDeletedLineComesBackOnUndoAndIsDeletedOtherwise() throws Exception {
        backend.addLine(MOBILE, "02112345678");
        // The device subscribes first, so the final delete can be seen to remove the line's
        // province topic.
        FirebaseMessaging.getInstance().subscribeToTopic("adsl_province_02");
        RecyclerView list = openList(1);

        row(list, 0, R.id.adslServiceManagement_item_btn_deleteService).performClick();
        // A delete removes the row at once, before any request is sent.
        assertEquals(0, list.getAdapter().getItemCount());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        manage.get().findViewById(R.id.snackbar_action).performClick();
        assertEquals(1, list.getAdapter().getItemCount());
        // After undo, waiting past the snackbar's time must not send the delete.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
        assertFalse(backend.requests.stream().anyMatch(r -> r.startsWith("DELETE")));

        await(() -> list.findViewHolderForAdapterPosition(0) != null);
        row(list, 0, R.id.adslServiceManagement_item_btn_deleteService).performClick();
        // Without undo, five seconds let the delayed delete go out; it removes the line on the
        // backend and unsubscribes the topic.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        await(() -> !FirebaseMessaging.getInstance().getTopics().contains("adsl_province_02"));
        assertTrue(backend.user(MOBILE).lines.isEmpty());
    }

    @Test
    public void aFailedDeleteComesBackAfterALaterDelete() throws Exception {
        backend.addLine(MOBILE, "02112345678");
        backend.addLine(MOBILE, "03187654321");
        RecyclerView list = openList(2);
        row(list, 1, R.id.adslServiceManagement_item_btn_deleteService).performClick();
        // Stopping the backend makes the delayed delete of row 1 fail once its five seconds pass.
        backend.stop();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        // The first delete has gone out and fails while the last line is deleted too.
        row(list, 0, R.id.adslServiceManagement_item_btn_deleteService).performClick();
        // The second delete removes the last row, yet the failed line reappears, which leaves one
        // row.
        await(() -> list.getAdapter().getItemCount() == 1);
    }

    @Test
    public void aReservedPlanIsActivatedWithATenDigitNationalId() throws Exception {
        Backend.Line line = backend.addLine(MOBILE, "02112345678");
        line.reserved = backend.product("services", 203);
        RecyclerView list = openList(1);

        // The first dialog confirms the activation, and its OK button opens the national-id
        // dialog.
        row(list, 0, R.id.adslServiceManagement_item_btn_activeReserve).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.alertDialog_btn_ok).performClick();
        Dialog identity = ShadowDialog.getLatestDialog();
        ((EditText) identity.findViewById(R.id.alertDialog_editText_identity)).setText("123456789");
        identity.findViewById(R.id.alertDialog_btn_ok).performClick();
        assertEquals("کد ملی باید ۱۰ رقمی باشد.", ((TextView) identity.findViewById(R.id.alertDialog_txt_error)).getText().toString());
        // Nine digits keep the dialog open with the ten-digit error.
        assertTrue(identity.isShowing());

        ((EditText) identity.findViewById(R.id.alertDialog_editText_identity)).setText("1234567890");
        identity.findViewById(R.id.alertDialog_btn_ok).performClick();
        await(() -> !identity.isShowing());
        // A valid id activates the reserve on the backend, and the reserved plan moves into the
        // row's current service.
        assertNull(line.reserved);
        await(() -> list.findViewHolderForAdapterPosition(0) != null
                && "سرویس فعلی: سه ماهه ۲ مگ".contentEquals(((TextView) row(list, 0, R.id.adslServiceManagement_item_txt_currentService)).getText()));
    }
}
