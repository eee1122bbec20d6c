package me.papa.widget;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import me.papa.R;
import me.papa.utils.ViewUtils;

public class ViewPagerIndicator extends LinearLayout implements View.OnClickListener {

	private int spacing = 20;

	View indicatorView;
	private int offset;
	View[] tabs;

	private ViewPager viewPager;

	int currentLeft;
	int lastLeft;

	/**
	 * Set while an animation runs; onClick ignores taps until it ends.
	 */
	boolean isAnimating;

	public ViewPagerIndicator(Context context) {
		this(context, null);
	}

	public ViewPagerIndicator(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	private void animateIndicator(final View indicatorView, final View targetView) {
		// Moves from the last recorded left to the target tab's left, both relative to the
		// indicator's layout position; fill-after holds it there because the view itself never
		// moves.
		TranslateAnimation anim = new TranslateAnimation(lastLeft - indicatorView.getLeft() + offset, targetView.getLeft() - indicatorView.getLeft() + offset, 0, 0);
		anim.setDuration(200);
		anim.setFillEnabled(true);
		anim.setFillAfter(true);
		indicatorView.startAnimation(anim);
		anim.setAnimationListener(new Animation.AnimationListener() {

			public void onAnimationStart(Animation animation) {
				// lastLeft updates at start, so a following animation begins from this target.
				currentLeft = targetView.getLeft();
				lastLeft = currentLeft;
				isAnimating = true;
			}

			public void onAnimationRepeat(Animation animation) {
			}

			public void onAnimationEnd(Animation animation) {
				indicatorView.bringToFront();
				indicatorView.requestFocus();
				currentLeft = targetView.getLeft();
				isAnimating = false;
			}
		});
	}

	public final void setViewPager(ViewPager vp, final ViewPager.OnPageChangeListener l) {
		viewPager = vp;

		vp.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

			public void onPageSelected(int position) {
				if (l != null) {
					l.onPageSelected(position);
				}
				// position indexes tabs, so setTabs must run first and the pager needs no more
				// pages than tabs.
				animateIndicator(indicatorView, tabs[position]);
			}

			public void onPageScrolled(int arg0, float arg1, int arg2) {
				if (l != null) {
					l.onPageScrolled(arg0, arg1, arg2);
				}
			}

			public void onPageScrollStateChanged(int arg0) {
				if (l != null) {
					l.onPageScrollStateChanged(arg0);
				}
			}
		});
	}

	public final void setTabs(View[] views, int currentTab) {
		// Each tab gets an equal share of screen width; e.g. 1080 px over 3 tabs gives 360 px, and
		// the indicator starts 360 * currentTab from the left. An empty array throws
		// ArithmeticException.
		int w = ViewUtils.getScreenWidth(getContext()) / views.length;

		tabs = new View[views.length];

		FrameLayout fl = new FrameLayout(getContext());
		LinearLayout ll = new LinearLayout(getContext());
		ll.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT,
				LayoutParams.WRAP_CONTENT));

		indicatorView = new View(getContext());
		FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
		lp.gravity = Gravity.BOTTOM | Gravity.LEFT;
		lp.width = w;
		lp.height = 6;
		lp.setMargins(w * currentTab, 0, 0, (int) ViewUtils.dipToPixels(getContext(), 6));
		indicatorView.setLayoutParams(lp);
		indicatorView.setBackgroundResource(R.drawable.tab_indicator);

		for (int i = 0; i < views.length; i++) {
			views[i].setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
			tabs[i] = views[i];
			// The tag holds the tab index that onClick reads back.
			tabs[i].setTag(i);
			tabs[i].setOnClickListener(this);
			ll.addView(views[i]);
		}

		fl.addView(ll);
		fl.addView(indicatorView);

		addView(fl, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT,
				LayoutParams.WRAP_CONTENT));
	}

	@Override
	public void onClick(View v) {
		int tab = (Integer) v.getTag();
		for (int i = 0; i < tabs.length; i++) {
			if (tab != i) {
				if (isAnimating) {
					return;
				}
				animateIndicator(indicatorView, v);
				viewPager.setCurrentItem(tab, true);
			}
		}
	}
}
