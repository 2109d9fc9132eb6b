package ir.zenmelio.fiberman.attr.packages.CarouselPicker;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.view.View;

/**
 * Shrinks pages the further they are from the centre of the pager.
 */
public class CarouselPageTransformer implements ViewPager.PageTransformer {

    private ViewPager pager;

    public CarouselPageTransformer(Context context) {
    }

    @Override
    public void transformPage(View view, float position) {
        if (pager == null) {
            pager = (ViewPager) view.getParent();
        }

        // Scale is 1 - |position|: 1 at the centre, 0.5 half a page away, and 0 from one full
        // page away on, so pages further out are not drawn mirrored.
        view.setScaleY(Math.max(0, 1 - Math.abs(position)));
        view.setScaleX(Math.max(0, 1 - Math.abs(position)));
    }
}
