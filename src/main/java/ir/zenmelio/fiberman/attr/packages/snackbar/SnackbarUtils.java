package ir.zenmelio.fiberman.attr.packages.snackbar;

import android.os.Build;
import android.support.design.widget.Snackbar;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import ir.zenmelio.fiberman.R;

public class SnackbarUtils {

    /**
     * Returns a Snackbar adjusted for right-to-left text, with the action text aligned left. The
     * caller still has to call show().
     */
    public static Snackbar makeRtlSnackbar(View parent, CharSequence text, int duration) {
        Snackbar rtlSnackbar = Snackbar.make(parent, text, duration);
        //----------------------------------
        //Get the ViewGroup to change direction of my snackbar inner views :D
        Snackbar.SnackbarLayout rtlSnackbarLayout = (Snackbar.SnackbarLayout) rtlSnackbar.getView();
        //Find main corresponding TextView and action TextView by id
        TextView rtlSnackbarText = rtlSnackbarLayout.findViewById(R.id.snackbar_text);
        Button rtlButton = rtlSnackbarLayout.findViewById(R.id.snackbar_action);
        //Set text direction
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            rtlSnackbarText.setTextDirection(View.TEXT_DIRECTION_RTL);
        }
        //Align the action button to the left
        rtlButton.setGravity(Gravity.LEFT);
        return rtlSnackbar;
        //----------------------------------
    }
}
