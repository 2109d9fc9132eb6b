package ir.zenmelio.fiberman.attr.packages.transition;

import android.content.Context;
import android.support.v7.app.c_2;
import android.util.Log;

import ir.zenmelio.fiberman.R;

public class TransitionUtils {
    /**
     * The animation depends on network state: left animations when connected, right ones when
     * offline. The context must be a c_2, otherwise the cast throws.
     */
    public static void enterTransition(Context context) {
        Log.e("Transition", "just called comeIn");
        if (NetworkChecker.isNetworkAvailable(context)) {
            Log.e("Transition", "left_in");
            ((c_2) context).overridePendingTransition(R.anim.left_in, R.anim.stay);
        } else {
            Log.e("Transition", "right_in");
            ((c_2) context).overridePendingTransition(R.anim.right_in, R.anim.stay);
        }
    }

    public static void exitTransition(Context context) {
        Log.e("Transition", "just called goOut");
        // Exit mirrors enter; only the outgoing animation differs.
        if (NetworkChecker.isNetworkAvailable(context)) {
            Log.e("Transition", "left_out");
            ((c_2) context).overridePendingTransition(R.anim.stay, R.anim.left_out);
        } else {
            Log.e("Transition", "right_out");
            ((c_2) context).overridePendingTransition(R.anim.stay, R.anim.right_out);
        }
    }
}
