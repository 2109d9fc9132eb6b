/*
 * Draws a red oval over another view. The constructor builds an 8 dp square with END and TOP
 * gravity and starts it gone. setTargetView adds it to the target with the one shared LayoutParams
 * object, and the gravity and margin setters change that object and reapply it, so values set
 * before or after attaching both take effect.
 */
package ir.zenmelio.fiberman.attr.packages.badge;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

/**
 * A small red dot laid over a target view (a FrameLayout, such as a bottom navigation item) until
 * it is hidden. Margins are given in dp.
 */
public class BadgeView extends TextView {

    private final FrameLayout.LayoutParams params;

    public BadgeView(Context context) {
        super(context);
        int size = dp(8);
        params = new FrameLayout.LayoutParams(size, size, Gravity.END | Gravity.TOP);
        setLayoutParams(params);
        GradientDrawable dot = new GradientDrawable();
        dot.setShape(GradientDrawable.OVAL);
        dot.setColor(Color.RED);
        setBackground(dot);
        setVisibility(View.GONE);
    }

    /**
     * Converts dp to pixels with rounding; at density 2.0, 8 dp gives 16 px.
     */
    private int dp(int value) {
        return Math.round(value * getResources().getDisplayMetrics().density);
    }

    public void setTargetView(View target) {
        // A view can have only one parent, so the badge is removed from its previous one before
        // being added again; the cast requires the target to be a ViewGroup.
        if (getParent() != null)
            ((ViewGroup) getParent()).removeView(this);
        ((ViewGroup) target).addView(this, params);
    }

    public void setBadgeGravity(int gravity) {
        params.gravity = gravity;
        setLayoutParams(params);
    }

    public void setBadgeMargin(int left, int top, int right, int bottom) {
        params.setMargins(dp(left), dp(top), dp(right), dp(bottom));
        setLayoutParams(params);
    }

    public void show() {
        setVisibility(View.VISIBLE);
    }

    public void hide() {
        setVisibility(View.GONE);
    }
}
