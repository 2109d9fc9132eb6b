package ir.zenmelio.fiberman.attr.packages.dialogs;

import android.content.Context;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.ViewGroup;

import ir.zenmelio.fiberman.R;

/**
 * The state is static, so only one waiting view exists app-wide. Each showWaiting replaces the
 * previous one.
 */
public class WaitingDialog {

    //Helper Views...
    private static View waitingView;

    //The root view of activity
    private static ViewGroup rootView;

    /**
     * dismisses and removes the waiting dialog.
     */
    public static void dismissWaiting() {
        // Before the first showWaiting, rootView is null. The exception is swallowed, so
        // dismissing when nothing is shown has no effect.
        try {
            rootView.removeView(waitingView);
        } catch (Exception e) {
        }
    }

    /**
     * shows a waiting dialog to user.
     *
     * @param context activity context.
     */
    public static void showWaiting(Context context) {
        ///////First remove prev views!
        dismissWaiting();

        ///////After removal inflate and shows waiting view :D
        //Inflates the view
        waitingView = ((AppCompatActivity) context).getLayoutInflater().inflate(R.layout.waiting_custom_dialog, null);
        //Get the view contains all activity view
        rootView = (ViewGroup) ((AppCompatActivity) context).getWindow().getDecorView().getRootView();
        //Then adds the waiting view to root view
        rootView.addView(waitingView);
    }
}
