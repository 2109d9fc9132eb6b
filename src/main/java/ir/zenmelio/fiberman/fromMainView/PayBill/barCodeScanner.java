package ir.zenmelio.fiberman.fromMainView.PayBill;

import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v7.app.AppCompatActivity;

import com.google.zxing.Result;

import me.dm7.barcodescanner.zxing.ZXingScannerView;

import ir.zenmelio.fiberman.attr.Functions.BillValidator;

import org.json.JSONException;
import org.json.JSONObject;

public class barCodeScanner extends AppCompatActivity implements ZXingScannerView.ResultHandler {

    private ZXingScannerView scanner;

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        scanner = new ZXingScannerView(this);
        setContentView(scanner);
    }

    @Override
    public void handleResult(Result result) {

        String scannedText = result.getText();
        // a bill barcode holds the 13-character bill id followed by the 13-character payment id
        if (scannedText == null || scannedText.length() < 26) {
            Snackbar.make(findViewById(android.R.id.content),
                    "مشخصات قبض وارد شده معتبر نمیباشد", Snackbar.LENGTH_LONG).show();
            scanner.resumeCameraPreview(this);
            return;
        }

        try {
            JSONObject billObject =
                    new BillValidator()
                            .withBillId(result.getText().substring(0, 13))
                            .withPayId(result.getText().substring(13, 26))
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
                // screen skips it; the preview is not resumed, so the bill is not read again.
                finish();
                return;
            } else {
                Snackbar.make(findViewById(android.R.id.content),
                        "مشخصات قبض وارد شده معتبر نمیباشد", Snackbar.LENGTH_LONG).show();
            }
        } catch (JSONException e) {
            Snackbar.make(findViewById(android.R.id.content),
                    "متأسفانه مشکلی پیش آمد،\u200c دوباره تلاش نمایید", Snackbar.LENGTH_LONG).show();
        }

        // Reached after an invalid bill or a failed parse, so the next barcode can be read.
        scanner.resumeCameraPreview(this);
    }

    @Override
    public void onPause() {


        super.onPause();
        scanner.stopCamera();
    }

    @Override
    public void onResume() {


        super.onResume();
        scanner.setResultHandler(this);
        scanner.startCamera();
    }
}
