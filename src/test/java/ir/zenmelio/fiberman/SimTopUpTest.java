/*
 * Robolectric tests of the mobile top-up screen, driven through its views against the in-memory
 * backend held in the backend field. open() signs in, sets up Startup once, seeds four recent
 * numbers into the app's local store and then starts mobileCharge, waiting until its scroll view
 * shows. Each test then types or picks a number, checks the operator and amount the screen offers,
 * and presses pay. Outcomes are read from the texts on screen, the latest dialog, and the requests
 * and orders the backend recorded.
 */
package ir.zenmelio.fiberman;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.view.View;
import android.widget.EditText;
import android.widget.Switch;
import android.widget.TextView;

import com.isapanah.awesomespinner.AwesomeSpinner;

import ir.zenmelio.fiberman.attr.database.StoreDataHelper;
import ir.zenmelio.fiberman.redesign.mainServices.mobileChargeService.MobileSpinner;
import ir.zenmelio.fiberman.redesign.mainServices.mobileChargeService.mobileCharge;
import ir.zenmelio.fiberman.startup.Startup;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

public class SimTopUpTest extends AppTest {

    /** The phone's contacts: one person with one number. */
    public static class Contacts extends ContentProvider {
        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
            if (uri.getPath().startsWith("/contacts/")) {
                MatrixCursor contact = new MatrixCursor(new String[]{ContactsContract.Contacts._ID, ContactsContract.Contacts.HAS_PHONE_NUMBER, ContactsContract.Contacts.DISPLAY_NAME});
                contact.addRow(new Object[]{7, "1", "علی"});
                return contact;
            }
            MatrixCursor phones = new MatrixCursor(new String[]{ContactsContract.CommonDataKinds.Phone.NUMBER});
            // Only the argument "7" matches the contact id above. The number is stored in spaced
            // international form, and the last test checks that the screen shows it as
            // 09351112233.
            if ("7".equals(args[0]))
                phones.addRow(new Object[]{"+98 935-111 2233"});
            return phones;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    private mobileCharge open() throws Exception {
        signIn("09121234567");
        Robolectric.buildActivity(Startup.class).setup();
        StoreDataHelper storeData = new StoreDataHelper(context());
        storeData.openDatabase();
        // Four numbers are saved in this order, so the spinner test can check that only the last
        // three are offered, with the most recent on top.
        for (String number : new String[]{"09120000001", "09120000002", "09120000003", "09120000004"})
            storeData.saveLatestMobile(number);
        storeData.close();
        mobileCharge charge = Robolectric.buildActivity(mobileCharge.class).setup().get();
        await(() -> charge.findViewById(R.id.adslManagement_scrollView).getVisibility() == View.VISIBLE);
        return charge;
    }

    /**
     * Types a number, presses pay and waits until some text on screen equals the expected message.
     * It serves the validation cases, where that message is the whole outcome.
     */
    private static void pay(Activity charge, String number, String message) {
        ((EditText) charge.findViewById(R.id.mobileChargeService_input_mobile)).setText(number);
        charge.findViewById(R.id.mobileChargeService_btn_goToPay).performClick();
        await(() -> texts(charge).contains(message));
    }

    @Test
    public void aValidNumberBuysTheChosenChargeOfItsOperator() throws Exception {
        mobileCharge charge = open();
        MobileSpinner latest = charge.findViewById(R.id.mobileChargeService_spinner_chooseMobile);
        // Four numbers were saved but only three are listed, and the last one saved, 09120000004,
        // comes first.
        assertEquals(3, latest.getAdapter().getCount());
        assertEquals("09120000004", latest.getAdapter().getItem(0));

        // Each number breaks exactly one rule. The first is empty. The second has 11 digits but
        // starts with 08. The third starts with 09 but has only 7 digits. The fourth, 0902…,
        // passes both checks yet still gets the message asking the user to choose an operator.
        pay(charge, "", "شماره تلفن همراه را وارد کنید");
        pay(charge, "08121234567", "شماره تلفن همراه باید با ۰۹ شروع شده باشد");
        pay(charge, "0912123", "شماره موبایل باید ۱۱ رقمی باشد");
        pay(charge, "09021234567", "لطفاً اپراتور مورد نظر را انتخاب کنید");

        ((EditText) charge.findViewById(R.id.mobileChargeService_input_mobile)).setText("09121234567");
        // A 0912 number lights the MCI logo at full alpha.
        assertEquals(1f, charge.findViewById(R.id.mobileChargeService_MCI).getAlpha(), 0);
        ((Switch) charge.findViewById(R.id.mobileChargeService_switch_wow)).setChecked(true);
        AwesomeSpinner amounts = charge.findViewById(R.id.mobileChargeService_spinner_charges);
        assertEquals("٢٠,٠٠٠ ریالی", amounts.getText().toString());
        ((Switch) charge.findViewById(R.id.mobileChargeService_switch_wow)).setChecked(false);
        amounts.setSelection(2);
        assertEquals("٥٠,٠٠٠ ریالی", amounts.getText().toString());

        charge.findViewById(R.id.mobileChargeService_btn_goToPay).performClick();
        // The pay button now opens a payment dialog instead of showing a message. Its payable
        // amount equals the chosen 50,000 rials, because the backend adds tax only to traffic and
        // plan rows and a fee only to bills.
        await(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        assertEquals("٥٠,٠٠٠ ریال", ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.paymentBill_txt_payableAmount)).getText().toString());
        assertTrue(backend.requests.stream().anyMatch(r -> r.startsWith("POST /orders")));
        // A fresh backend numbers its first order 5001. That order's single row keeps the typed
        // mobile number in its params.
        assertEquals("09121234567", backend.order(5001).rows().getJSONObject(0).getJSONObject("params").getString("mobile"));
    }

    @Test
    public void anOperatorWithOnlySpecialsSellsThemUntapped() throws Exception {
        // Empties the rgt operator's normal charges in the backend catalogue before the screen
        // loads it, so only the specials are left.
        backend.catalogue().getJSONObject("mtopups").getJSONObject("rgt").put("normals", new org.json.JSONArray());
        mobileCharge charge = open();
        ((EditText) charge.findViewById(R.id.mobileChargeService_input_mobile)).setText("09211234567");
        assertEquals("٥٠,٠٠٠ ریالی", ((AwesomeSpinner) charge.findViewById(R.id.mobileChargeService_spinner_charges)).getText().toString());

        charge.findViewById(R.id.mobileChargeService_btn_goToPay).performClick();
        await(() -> backend.requests.stream().anyMatch(r -> r.startsWith("POST /orders")));
        // The backend describes a top-up row as "شارژ" plus the operator key, so this shows the
        // order was placed with rgt.
        assertEquals("شارژ rgt", backend.order(5001).rows().getJSONObject(0).getString("description"));
    }

    @Test
    public void aContactCanBePickedOnceReadingContactsIsAllowed() throws Exception {
        // Registers the fake Contacts provider under the contacts authority, so both the contact
        // query and the phone query from the screen reach it.
        Robolectric.setupContentProvider(Contacts.class, ContactsContract.AUTHORITY);
        mobileCharge charge = open();
        charge.findViewById(R.id.mobileChargeService_imgBtn_phonebook).performClick();
        // Tapping the phonebook without the permission first requests READ_CONTACTS.
        assertEquals(Manifest.permission.READ_CONTACTS, shadowOf(charge).getLastRequestedPermission().requestedPermissions[0]);

        // The permission is granted in the shadow application before onRequestPermissionsResult is
        // called by hand, so any later permission check by the screen also passes.
        shadowOf(charge.getApplication()).grantPermissions(Manifest.permission.READ_CONTACTS);
        charge.onRequestPermissionsResult(123, new String[]{Manifest.permission.READ_CONTACTS}, new int[]{PackageManager.PERMISSION_GRANTED});
        Intent pick = shadowOf(charge).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        // Returns the contact URI for id 7 as the picked item. The screen resolves it through
        // Contacts to +98 935-111 2233 and fills in 09351112233: the +98 becomes 0 and the spaces
        // and dash are dropped.
        shadowOf(charge).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_URI, "7")));
        assertEquals("09351112233", ((EditText) charge.findViewById(R.id.mobileChargeService_input_mobile)).getText().toString());
        // A 0935 number lights the IRC logo.
        assertEquals(1f, charge.findViewById(R.id.mobileChargeService_IRC).getAlpha(), 0);
    }
}
