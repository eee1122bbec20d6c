/*
 * Draws one dot per adapter page in a row centred in the view, with the selected page's dot filled
 * and the rest outlined. setViewPager installs its own page change listener on the pager. It
 * tracks the selected page through that listener and relays every event to the listener given by
 * setOnPageChangeListener, which may be set before or after the pager.
 */
package me.papa.widget.viewpagerindicator;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.View;

import me.papa.R;

/**
 * Row of dots under a ViewPager, one per page, the current page's dot filled. Page change events
 * of the pager are passed on to the listener set here.
 */
public class CirclePageIndicator extends View {

	private final Paint fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint strokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final float radius;
	private ViewPager viewPager;
	private ViewPager.OnPageChangeListener pageChangeListener;
	private int currentPage;

	public CirclePageIndicator(Context context) {
		this(context, null);
	}

	public CirclePageIndicator(Context context, AttributeSet attrs) {
		super(context, attrs);
		float density = getResources().getDisplayMetrics().density;
		// The dot radius is 3 dp, and the outline of unselected dots is 1 dp wide.
		radius = 3 * density;
		fillPaint.setColor(getResources().getColor(R.color.white));
		strokePaint.setStyle(Paint.Style.STROKE);
		strokePaint.setStrokeWidth(density);
		strokePaint.setColor(getResources().getColor(R.color.pp_text_gray_white));
	}

	public void setViewPager(ViewPager pager) {
		this.viewPager = pager;
		currentPage = pager.getCurrentItem();
		// This replaces any listener already on the pager, so other code must register through
		// setOnPageChangeListener to keep hearing page events.
		pager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
				if (pageChangeListener != null) {
					pageChangeListener.onPageScrolled(position, positionOffset, positionOffsetPixels);
				}
			}

			@Override
			public void onPageSelected(int position) {
				currentPage = position;
				invalidate();
				if (pageChangeListener != null) {
					pageChangeListener.onPageSelected(position);
				}
			}

			@Override
			public void onPageScrollStateChanged(int state) {
				if (pageChangeListener != null) {
					pageChangeListener.onPageScrollStateChanged(state);
				}
			}
		});
		invalidate();
	}

	public void setOnPageChangeListener(ViewPager.OnPageChangeListener listener) {
		this.pageChangeListener = listener;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		// Nothing is drawn until a pager with an adapter is attached, or while the adapter has no
		// pages.
		if (viewPager == null || viewPager.getAdapter() == null) {
			return;
		}
		int count = viewPager.getAdapter().getCount();
		if (count == 0) {
			return;
		}
		// Dot centres are three radii apart and the row is centred. For example, 3 pages with
		// radius 6 px in a 300 px width give a spacing of 18 and a first centre at (300 − 36) / 2
		// = 132.
		float spacing = radius * 3;
		float left = (getWidth() - (count - 1) * spacing) / 2.0f;
		float cy = getHeight() / 2.0f;
		for (int i = 0; i < count; i++) {
			canvas.drawCircle(left + i * spacing, cy, radius, i == currentPage ? fillPaint : strokePaint);
		}
	}
}
