/*
 * Applies pending-transition animations to activities. Each call pairs one moving animation with
 * the stay animation, so only one screen slides. Each call also logs which animation it picked
 * under the Transition tag.
 */
package ir.zenmelio.fiberman.attr.packages.transition;

import android.content.Context;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;

import ir.zenmelio.fiberman.R;

public class TransitionUtils {
    /**
     * The animation depends on network state: left animations when connected, right ones when
     * offline. The context must be an AppCompatActivity, otherwise the cast throws.
     */
    public static void enterTransition(Context context) {
        Log.e("Transition", "just called comeIn");
        if (NetworkChecker.isNetworkAvailable(context)) {
            Log.e("Transition", "left_in");
            ((AppCompatActivity) context).overridePendingTransition(R.anim.left_in, R.anim.stay);
        } else {
            Log.e("Transition", "right_in");
            ((AppCompatActivity) context).overridePendingTransition(R.anim.right_in, R.anim.stay);
        }
    }

    /**
     * Mirrors enterTransition for leaving: the incoming screen stays while the outgoing one slides
     * left when connected and right when offline. It takes effect only if called right after
     * finish() or startActivity(), and the context must be an AppCompatActivity.
     */
    public static void exitTransition(Context context) {
        Log.e("Transition", "just called goOut");
        if (NetworkChecker.isNetworkAvailable(context)) {
            Log.e("Transition", "left_out");
            ((AppCompatActivity) context).overridePendingTransition(R.anim.stay, R.anim.left_out);
        } else {
            Log.e("Transition", "right_out");
            ((AppCompatActivity) context).overridePendingTransition(R.anim.stay, R.anim.right_out);
        }
    }
}
