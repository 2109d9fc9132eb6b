/*
 * Shows warning dialogs built from one shared layout, in three variants. The first is a plain
 * message with only a cancel button. The second has an OK button that opens the service renewal
 * screen with the chosen service's details, and the third has an OK button that opens the service
 * management screen. Every method follows the same steps: load the font from assets, inflate the
 * layout through Global.layoutInflater, style the text and buttons, build and show the
 * AlertDialog, then fill in the message and wire the buttons. Nothing is stored between calls;
 * each call makes a fresh view and dialog, and every button handler closes its own dialog.
 */
package ir.zenmelio.fiberman.attr.packages.dialogs;

import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.support.v7.widget.AppCompatButton;
import android.view.View;
import android.widget.TextView;

import ir.zenmelio.fiberman.R;
import ir.zenmelio.fiberman.attr.Functions.Global;
import ir.zenmelio.fiberman.redesign.mainServices.adslServices.renewService.renewService;
import ir.zenmelio.fiberman.redesign.mainServices.adslServices.servicesManagement.serviceManagements;

public class ServiceWarningDialog {

    public void showWarning(final Context context, String message) {

        // The font is read from assets on every call and is not cached, so each warning loads it
        // again.
        final Typeface font = Typeface.createFromAsset(context.getAssets(), "fonts/Vazir-Light-FD.ttf");

        //Inflate dialog view
        final View customDialogView = Global.layoutInflater.inflate(R.layout.service_warning_dialog, null);

        TextView txtMessage = customDialogView.findViewById(R.id.alertDialog_txt_content);
        final AppCompatButton btnOk = customDialogView.findViewById(R.id.alertDialog_btn_ok);
        final AppCompatButton btnCancel = customDialogView.findViewById(R.id.alertDialog_btn_cancel);

        txtMessage.setTypeface(font);
        // Only the cancel button remains in this variant, so the user closes it with that button
        // or with the dialog's default cancel gestures; the hidden OK button needs no font.
        btnOk.setVisibility(View.GONE);
        btnCancel.setTypeface(font);

        android.support.v7.app.AlertDialog.Builder customDialogBuilder = new android.support.v7.app.AlertDialog.Builder(context);
        customDialogBuilder.setView(customDialogView);
        final android.support.v7.app.AlertDialog dialog = customDialogBuilder.create();
        dialog.show();

        txtMessage.setText(message);

        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

    }

    /**
     * The three service values are captured by the OK handler and sent as extras under the keys
     * service_id, service_phone and has_reserve. The renewal screen must read them with these keys
     * and types: int, String, int.
     */
    public void showRenewWarning(final Context context, String message, final int serviceId, final int hasReserve, final String servicePhone) {

        final Typeface font = Typeface.createFromAsset(context.getAssets(), "fonts/Vazir-Light-FD.ttf");

        //Inflate dialog view
        final View customDialogView = Global.layoutInflater.inflate(R.layout.service_warning_dialog, null);

        TextView txtMessage = customDialogView.findViewById(R.id.alertDialog_txt_content);
        final AppCompatButton btnOk = customDialogView.findViewById(R.id.alertDialog_btn_ok);
        final AppCompatButton btnCancel = customDialogView.findViewById(R.id.alertDialog_btn_cancel);

        txtMessage.setTypeface(font);
        btnOk.setTypeface(font);
        btnCancel.setTypeface(font);

        android.support.v7.app.AlertDialog.Builder customDialogBuilder = new android.support.v7.app.AlertDialog.Builder(context);
        customDialogBuilder.setView(customDialogView);
        final android.support.v7.app.AlertDialog dialog = customDialogBuilder.create();
        dialog.show();

        txtMessage.setText(message);

        // Replaces the layout's OK label with the renew caption from string resources.
        btnOk.setText(R.string.serviceSelection_dialog_preventR_button_serviceRenewing);

        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        btnOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(context, renewService.class);
                intent.putExtra("service_id", serviceId);
                intent.putExtra("service_phone", servicePhone);
                intent.putExtra("has_reserve", hasReserve);
                context.startActivity(intent);
                // The dialog is closed after the new screen is started, so it is gone when the
                // user comes back.
                dialog.dismiss();
            }
        });

    }

    public void showManagementWarning(final Context context, String message) {

        final Typeface font = Typeface.createFromAsset(context.getAssets(), "fonts/Vazir-Light-FD.ttf");

        //Inflate dialog view
        final View customDialogView = Global.layoutInflater.inflate(R.layout.service_warning_dialog, null);

        TextView txtMessage = customDialogView.findViewById(R.id.alertDialog_txt_content);
        final AppCompatButton btnOk = customDialogView.findViewById(R.id.alertDialog_btn_ok);
        final AppCompatButton btnCancel = customDialogView.findViewById(R.id.alertDialog_btn_cancel);

        txtMessage.setTypeface(font);
        btnOk.setTypeface(font);
        btnCancel.setTypeface(font);

        android.support.v7.app.AlertDialog.Builder customDialogBuilder = new android.support.v7.app.AlertDialog.Builder(context);
        customDialogBuilder.setView(customDialogView);
        final android.support.v7.app.AlertDialog dialog = customDialogBuilder.create();
        dialog.show();

        txtMessage.setText(message);

        btnOk.setText(R.string.serviceSelection_dialog_preventR_button_serviceManagement);

        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        btnOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Unlike the renewal variant, no extras are sent, so the management screen gets no
                // service details from here.
                Intent intent = new Intent(context, serviceManagements.class);
                context.startActivity(intent);
                dialog.dismiss();
            }
        });

    }
}
