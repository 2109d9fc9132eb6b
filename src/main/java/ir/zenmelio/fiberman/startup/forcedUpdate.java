/*
 * Shows stored update text in the shared alert layout, reading both texts and the link from the
 * forcedUpdate preferences without writing them. The update button opens the link in any app that
 * handles ACTION_VIEW and leaves this screen open, while the exit button finishes it.
 */
package ir.zenmelio.fiberman.startup;

import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.support.v7.widget.AppCompatButton;
import android.view.View;
import android.widget.TextView;

import ir.zenmelio.fiberman.R;
import ir.zenmelio.fiberman.attr.base.BaseActivity;

/**
 * The update page: the title and text that home-init's forcedUpdate entry stored, a button that
 * opens its link and one that leaves.
 */
public class forcedUpdate extends BaseActivity {

    @Override
    protected void initViews() {
        super.initViews();
        setContentView(R.layout.attr_custom_alert_dialog);

        // Declared final so the click listener below can read the link when the button is pressed,
        // not only when the screen is built.
        final SharedPreferences update = getSharedPreferences("forcedUpdate", MODE_PRIVATE);
        ((TextView) findViewById(R.id.alertDialog_txt_title)).setText(update.getString("forcedUpdate_title", null));
        ((TextView) findViewById(R.id.alertDialog_txt_content)).setText(update.getString("forcedUpdate_content", null));

        AppCompatButton updateButton = findViewById(R.id.alertDialog_btn_rightGreen);
        AppCompatButton exitButton = findViewById(R.id.alertDialog_btn_leftOrange);
        updateButton.setText("به\u200cروزرسانی");
        exitButton.setText("خروج");

        updateButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(update.getString("forcedUpdate_url", null))));
            }
        });
        exitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Finishes only this activity; other activities in the task stay.
                finish();
            }
        });
    }
}
