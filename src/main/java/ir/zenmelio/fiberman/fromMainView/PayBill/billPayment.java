/*
 * Shows a bill that was validated earlier and starts its payment. loadBill parses the
 * billJSONObject extra into the bill id, payment id, price and type views and picks a type icon.
 * The pay button closes importBill if it is still open, then wraps the two ids in a BILL order for
 * PaymentOrderSubmitter. setupViews must run before loadBill, because loadBill writes into the
 * views that setupViews looks up. JSON failures go through logError, which shows a toast,
 * dismisses the WaitingDialog and logs the message.
 */
package ir.zenmelio.fiberman.fromMainView.PayBill;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.StrictMode;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import ir.zenmelio.fiberman.R;
import ir.zenmelio.fiberman.attr.Functions.PublicActions;
import ir.zenmelio.fiberman.attr.packages.dialogs.WaitingDialog;
import ir.zenmelio.fiberman.redesign.payment.webPayment.PaymentOrderSubmitter;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class billPayment extends AppCompatActivity {

    JSONObject billJson;
    /**
     * Kept from loadBill so the pay button's click can send them on.
     */
    String billId, payId;
    TextView billIdView, payIdView, priceView, typeView;
    ImageView typeImage;
    LinearLayout payButton;

    /** OnCreate */
    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.frommainview_billpayment);
        PublicActions.initFonts(billPayment.this);

        this.setupViews();
        this.loadBill();
    }

    @Override
    protected void attachBaseContext(Context newBase) {

        // Wraps the base context with Calligraphy so its font handling applies to views inflated
        // by this activity.
        super.attachBaseContext(uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper.wrap(newBase));
    }

    /** Setup Views */
    private void setupViews() {

        setSupportActionBar((Toolbar) findViewById(R.id.billPayment_Toolbar));
        getSupportActionBar().setTitle(R.string.billPayment_title);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);

        // The right-to-left direction and the custom up arrow are set only on API 17 and up, where
        // LAYOUT_DIRECTION_RTL exists.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN_MR1) {
            getWindow().getDecorView().setLayoutDirection(View.LAYOUT_DIRECTION_RTL);
            getSupportActionBar().setHomeAsUpIndicator(R.mipmap.menuic_backtoright);
        }

        // Turns off every StrictMode check for the main thread. The thread policy outlives this
        // activity and stays in force for the rest of the process.
        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
        StrictMode.setThreadPolicy(policy);
        billIdView = findViewById(R.id.billPayment_txt_billID);
        payIdView = findViewById(R.id.billPayment_txt_PayID);
        priceView = findViewById(R.id.billPayment_txt_Price);
        typeView = findViewById(R.id.billPayment_txt_Type);
        typeImage = findViewById(R.id.billPayment_img_Type);
        payButton = findViewById(R.id.billPayment_btn_pay);
    }

    /** Load Bill */
    private void loadBill() {

        Intent i = getIntent();
        Bundle bundle = i.getExtras();

        try {
            // Needs the launching intent to carry a billJSONObject string with the keys billID,
            // payID, billPrice, billType and billTypeID.
            billJson = new JSONObject(bundle.getString("billJSONObject"));
            billId = billJson.getString("billID");
            payId = billJson.getString("payID");
            billIdView.setText(PublicActions.toPersianDigits(billId));
            payIdView.setText(PublicActions.toPersianDigits(payId));
            priceView.setText(PublicActions.toPersianDigits(billJson.getString("billPrice")));
            typeView.setText(billJson.getString("billType"));

            // Each id from 1 to 6 selects its own drawable; any other value gets a generic image.
            switch (billJson.getInt("billTypeID")) {
                case 1:
                    typeImage.setImageResource(R.drawable.bill_type_ab);
                    break;
                case 2:
                    typeImage.setImageResource(R.drawable.bill_type_bargh);
                    break;
                case 3:
                    typeImage.setImageResource(R.drawable.bill_type_gaz);
                    break;
                case 4:
                    typeImage.setImageResource(R.drawable.bill_type_mokhaberat);
                    break;
                case 5:
                    typeImage.setImageResource(R.drawable.bill_type_mobile);
                    break;
                case 6:
                    typeImage.setImageResource(R.drawable.bill_type_shahrdari);
                    break;
                default:
                    typeImage.setImageResource(R.drawable.aboutus_ic_imageload);
                    break;
            }
        } catch (JSONException e) {
            // On a JSON failure, the views filled before the bad key keep their text, and the pay
            // button is still set up below.
            logError("Actions - JSONException: " + e.getMessage());
        }

        payButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // importBill's instance is set only in importBill.onCreate, so a payment screen
                // restored without it has nothing to close.
                if (importBill.getInstance() != null)
                    importBill.getInstance().finish();
                // The ids are the fields loadBill set.
                gotoPay(billId, payId);
            }
        });
    }

    /** Goto Pay */
    private void gotoPay(String billId, String payId) {

        try {
            // Builds
            // {"rows":[{"qty":"1","params":{"payment_number":payId,"bill_number":billId}}],"type":"BILL"},
            // a single-row order for this one bill.
            JSONObject data = new JSONObject()
                    .put("rows", new JSONArray()
                            .put(0, new JSONObject()
                                    .put("qty", "1")
                                    .put("params", new JSONObject()
                                            .put("payment_number", payId)
                                            .put("bill_number", billId))
                            )
                    )
                    .put("type", "BILL");
            // Hands the order to PaymentOrderSubmitter with this activity and the "purchase_bill"
            // string; the remaining arguments are passed as given.
            new PaymentOrderSubmitter().setup(billPayment.this, true, false, data, "purchase_bill", 0, true, null);
        } catch (JSONException e) {
            logError("billPayment - gotoPay: " + e.getMessage());
        }
    }

    /** Log Error */
    private void logError(String details) {

        // Shows the generic problem message to the user; the detailed text goes only to the log
        // under FiberErr.
        Toast.makeText(billPayment.this, R.string.strings_problem_caused, Toast.LENGTH_LONG).show();

        WaitingDialog.dismissWaiting();
        Log.e("FiberErr", details);
    }

    /** On Create Options Menu */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        // No menu is inflated here, so the options menu is empty.
        return true;
    }

    /** On Options Item Selected */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        int itemNow = item.getItemId();

        // The up arrow closes this screen; the item is still passed on to the superclass.
        if (itemNow == android.R.id.home) finish();

        return super.onOptionsItemSelected(item);
    }
}
