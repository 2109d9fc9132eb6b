package ir.zenmelio.fiberman.fromMainView.PayBill;

import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v7.app.AppCompatActivity;

import com.google.a.m;

import ir.zenmelio.fiberman.attr.Functions.BillValidator;

import org.json.JSONException;
import org.json.JSONObject;

public class barCodeScanner extends AppCompatActivity implements b.a.a.b.a_2.a_3 {

    private b.a.a.b.a_2 scanner;

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        scanner = new b.a.a.b.a_2(this);
        setContentView(scanner);
    }

    @Override
    public void a(m result) {

        String scannedText = result.a();
        // a bill barcode holds the 13-character bill id followed by the 13-character payment id
        if (scannedText == null || scannedText.length() < 26) {
            Snackbar.make(findViewById(android.R.id.content),
                    "مشخصات قبض وارد شده معتبر نمیباشد", Snackbar.LENGTH_LONG).b();
            scanner.a(this);
            return;
        }

        try {
            JSONObject billObject =
                    new BillValidator()
                            .withBillId(result.a().substring(0, 13))
                            .withPayId(result.a().substring(13, 26))
                            .toJson();
            // All three flags must be true before the bill is handed on; a missing flag throws
            // JSONException and ends in the catch below.
            if (
                    billObject.getBoolean("validateBillID") &&
                            billObject.getBoolean("validatePayID") &&
                            billObject.getBoolean("validateContactedBillPayID")) {
                Intent intent = new Intent(barCodeScanner.this, billPayment.class);
                intent.putExtra("billJSONObject", billObject.toString());
                startActivity(intent);
                // Finishing takes the scanner off the back stack, so going back from the payment
                // screen skips it.
                finish();
            } else {
                Snackbar.make(findViewById(android.R.id.content),
                        "مشخصات قبض وارد شده معتبر نمیباشد", Snackbar.LENGTH_LONG).b();
            }
        } catch (JSONException e) {
            Snackbar.make(findViewById(android.R.id.content),
                    "متأسفانه مشکلی پیش آمد،\u200c دوباره تلاش نمایید", Snackbar.LENGTH_LONG).b();
        }

        // Reached after both valid and invalid bills, so this call also runs after finish() has
        // been requested.
        scanner.a(this);
    }

    @Override
    public void onPause() {


        super.onPause();
        scanner.b();
    }

    @Override
    public void onResume() {


        super.onResume();
        scanner.setResultHandler(this);
        scanner.a();
    }
}
