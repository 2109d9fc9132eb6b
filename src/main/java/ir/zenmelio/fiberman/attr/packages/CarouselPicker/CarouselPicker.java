/*
 * A ViewPager that shows several pages side by side, like a carousel. A negative page margin pulls
 * neighbouring pages into view, CarouselPageTransformer shrinks them, and clipping is turned off
 * so they are drawn. onMeasure wraps the pager's height to its tallest page. The visible-item
 * attribute picks the divisor for the margin. The nested adapter inflates one layout per
 * CarouselItem, filling either an image or a scaled text title.
 */
package ir.zenmelio.fiberman.attr.packages.CarouselPicker;

import android.content.Context;
import android.content.res.TypedArray;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import ir.zenmelio.fiberman.R;

public class CarouselPicker extends ViewPager {
	/**
	 * Reassigned on every construction, so it refers to the most recently created picker.
	 */
	private static ViewPager instance;
	private int visibleItems;
	private float itemScale;
	private Context context;

	public CarouselPicker(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
		// Defaults used when no attributes are given or the attribute is absent; 3 items take a
		// divisor of 3.
		visibleItems = 3;
		itemScale = 3;
		instance = this;
		readAttributes(context, attrs);
		setupCarousel();
	}

	private void readAttributes(Context context, AttributeSet attrs) {
		if (attrs != null) {
			TypedArray styledAttrs = context.obtainStyledAttributes(attrs, R.styleable.CarouselPicker);
			// Index 0 of the styleable array is the visible-item count. The values 3, 5 and 7 each
			// read a float divisor from a dimen resource, and any other value falls back to 3.
			visibleItems = styledAttrs.getInteger(0, visibleItems);
			switch (visibleItems) {
			case 3:
				TypedValue v = new TypedValue();
				// The resolve flag follows resource references so that getFloat reads the final
				// value.
				getResources().getValue(R.dimen.three_items, v, true);
				itemScale = v.getFloat();
				break;
			case 5:
				v = new TypedValue();
				getResources().getValue(R.dimen.five_items, v, true);
				itemScale = v.getFloat();
				break;
			case 7:
				v = new TypedValue();
				getResources().getValue(R.dimen.seven_items, v, true);
				itemScale = v.getFloat();
				break;
			default:
				itemScale = 3;
				break;
			}
			styledAttrs.recycle();
		}
	}

	private void setupCarousel() {
		this.setPageTransformer(false, new CarouselPageTransformer(getContext()));
		// Without this, pages pulled outside the pager's bounds by the negative margin would be
		// clipped and not appear.
		setClipChildren(false);
		setFadingEdgeLength(0);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// The first pass populates the pages; each is then measured with unbounded height, and the
		// pager is fixed to the tallest one so it wraps its content.
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		int height = 0;
		/* compute height*/
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			child.measure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
			int h = child.getMeasuredHeight();
			if (h > height) height = h;
		}

		heightMeasureSpec = MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY);
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		// The margin is minus the width divided by itemScale. For a width of 900 and a scale of 3,
		// this gives -300, so each page overlaps its neighbours by 300 px and the side pages show.
		setPageMargin((int) (-getMeasuredWidth() / itemScale));
	}

	@Override
	public void setAdapter(PagerAdapter adapter) {
		super.setAdapter(adapter);
		// Keeps every page instantiated so that pages beside the centre stay drawn. adapter must
		// not be null here.
		setOffscreenPageLimit(adapter.getCount());
	}


	public static class CarouselAdapter extends PagerAdapter {
		int layoutRes;
		Context context;
		List<CarouselItem> items = new ArrayList<>();

		public CarouselAdapter(Context context, List<CarouselItem> items, int layoutRes) {
			this.context = context;
			this.layoutRes = layoutRes;
			this.items = items;
			// A layoutRes of 0 selects the default carousel layout.
			if (this.layoutRes == 0) this.layoutRes = R.layout.main_fragments_profile_carousle_theme;
		}

		/* scale a size by the screen's horizontal dpi relative to 280 */
		private int scaleForDensity(int size) {
			DisplayMetrics metrics = context.getResources().getDisplayMetrics();
			// Scales by the screen's horizontal dpi relative to 280. For example, with xdpi 420
			// the factor is 1.5, so a size of 12 becomes 18.
			float density = metrics.xdpi / 280f;
			return Math.round(size * density);
		}

		@Override
		public int getCount() {
			return items.size();
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			View v = LayoutInflater.from(context).inflate(layoutRes, container, false);
			ImageView iv = v.findViewById(R.id.iv);
			TextView tv = v.findViewById(R.id.tv);

			CarouselItem item = items.get(position);
			// Image items only set the image. Text items set the title when it is not null and
			// cast to TextItem, so every non-image item is expected to be a TextItem. A text size
			// of 0 keeps the layout's own size.
			if (item.isImage()) {
				iv.setImageResource(item.getImageResource());
			} else {
				if (item.getTitle() != null) {
					tv.setText(item.getTitle());
					TextItem textItem = (TextItem) item;
					if (textItem.getTextSize() != 0) {
						float textSize = textItem.getTextSize();
						tv.setTextSize(scaleForDensity((int) textSize));
					}
				}
			}

			// The page view itself is the key returned to the pager, which is why isViewFromObject
			// compares by identity.
			v.setTag(position);
			container.addView(v);
			return v;
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			container.removeView((View) object);
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			return view == object;
		}
	}

	/**
	 * isImage decides which branch of instantiateItem fills the page.
	 */
	public interface CarouselItem {
		String getTitle();

		int getImageResource();

		boolean isImage();
	}

	public static class TextItem implements CarouselItem {
		private String title;
		private int textSize;

		public TextItem(String title, int textSize) {
			this.title = title;
			this.textSize = textSize;
		}

		@Override
		public String getTitle() {
			return title;
		}

		@Override
		public int getImageResource() {
			// Text items carry no image, so 0 is returned.
			return 0;
		}

		@Override
		public boolean isImage() {
			return false;
		}

		public int getTextSize() {
			return textSize;
		}

	}

	public static class ImageItem implements CarouselItem {
		private int imageResource;

		public ImageItem(int imageResource) {
			this.imageResource = imageResource;
		}

		@Override
		public String getTitle() {
			// Image items carry no title, so null is returned.
			return null;
		}

		@Override
		public int getImageResource() {
			return imageResource;
		}

		@Override
		public boolean isImage() {
			return true;
		}
	}
}
