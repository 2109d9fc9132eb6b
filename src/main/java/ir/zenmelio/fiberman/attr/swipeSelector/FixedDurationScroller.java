/*
 * A Scroller that ignores any duration its caller asks for and runs every scroll for
 * scrollDuration milliseconds, 1000 as set here.
 */
package ir.zenmelio.fiberman.attr.swipeSelector;

import android.content.Context;
import android.widget.Scroller;

/**
 * Override scroll duration customization
 */
public class FixedDurationScroller extends Scroller {

    /* scroll time duration */
    private int scrollDuration = 1000;

    public FixedDurationScroller(Context context) {

        super(context);
    }

    @Override
    public void startScroll(int startX, int startY, int dx, int dy) {

        super.startScroll(startX, startY, dx, dy, scrollDuration);
    }

    @Override
    public void startScroll(int startX, int startY, int dx, int dy, int duration) {

        // The caller's duration argument is discarded; both overloads end in the same
        // five-argument super call.
        super.startScroll(startX, startY, dx, dy, scrollDuration);
    }
}
