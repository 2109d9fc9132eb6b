/*
 * Feeds a ViewPager an endless banner carousel. It reports Integer.MAX_VALUE pages, maps each page
 * position onto the banner list by modulo, and loads the matching image into an inflated item view
 * with Glide. As the page-change listener, it records the selected pager position in
 * selectedPosition. currentPosition holds the list index of the page instantiated last, which can
 * be a neighbouring page rather than the visible one.
 */
package ir.zenmelio.fiberman.attr.swipeSelector;

import android.content.Context;
import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.bumptech.glide.Glide;

import ir.zenmelio.fiberman.R;

import java.util.ArrayList;

public class ImageSliderAdapter extends PagerAdapter
        implements ViewPager.OnPageChangeListener {

    private Context context;
    private LayoutInflater inflater;
    private ArrayList<BannerItem> items;
    public int currentPosition = 0, selectedPosition = 0;

    public ImageSliderAdapter(Context context, ArrayList<BannerItem> items) {

        this.context = context;
        this.items = items;
        this.inflater = LayoutInflater.from(context);
    }

    private void updateCurrentPosition(int position) {

        // Folds the raw pager position into the list: position 7 with 3 items gives index 1. An
        // empty list makes the modulo throw ArithmeticException.
        currentPosition = position % items.size();
    }

    @Override
    public int getCount() {

        // A practically unbounded count, so swiping never reaches an end; every position is folded
        // back into the list when its page is built.
        return Integer.MAX_VALUE;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {

        updateCurrentPosition(position);
        View view = inflater.inflate(R.layout.mainstartup_home_image_slider_item, container, false);

        ImageView swipeImageItem = view.findViewById(R.id.swipeImageItem);

        Glide
                .with(context)
                .load(items.get(currentPosition).getImageUrl())
                .asBitmap()
                .centerCrop()
                .placeholder(R.drawable.banner_placeholder)
                .into(swipeImageItem);

        // The inflated view itself is returned as the page key, which isViewFromObject matches by
        // equality and destroyItem removes.
        container.addView(view, 0);

        return view;
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {

        return view.equals(object);
    }

    @Override
    public void onPageSelected(int position) {

        // Holds the raw pager position, not a list index; take it modulo the list size to find the
        // banner.
        selectedPosition = position;
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

    }

    @Override
    public void onPageScrollStateChanged(int state) {

    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {

        container.removeView((View) object);
    }

    @Override
    public Parcelable saveState() {

        // No state is saved, so the pager restores nothing for this adapter.
        return null;
    }
}
