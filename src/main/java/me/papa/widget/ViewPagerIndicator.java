package me.papa.widget;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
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

	/**
	 * Index of the selected tab; the pager page is this plus offset.
	 */
	private int currPosition;
	private OnPagerChangeListener pagerChangeListener;
	private OnCurrentTabClickListener currentTabClickListener;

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
		TranslateAnimation anim = new TranslateAnimation(lastLeft - indicatorView.getLeft(), targetView.getLeft() - indicatorView.getLeft(), 0, 0);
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
				// Pages before offset have no tab.
				int tab = position - offset;
				if (tab >= 0 && tab < tabs.length) {
					currPosition = tab;
					animateIndicator(indicatorView, tabs[tab]);
				}
			}

			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
				if (l != null) {
					l.onPageScrolled(position, positionOffset, positionOffsetPixels);
				}
			}

			public void onPageScrollStateChanged(int state) {
				if (l != null) {
					l.onPageScrollStateChanged(state);
				}
			}
		});
	}

	public final void setTabs(View[] views, int currentTab) {
		setTabs(views, currentTab, 0);
	}

	/**
	 * The tabs from views[offset] on are shown; views before offset belong to pages without a
	 * tab. currentTab counts from the first shown tab.
	 */
	public final void setTabs(View[] allViews, int currentTab, int offset) {
		this.offset = offset;
		View[] views = new View[allViews.length - offset];
		System.arraycopy(allViews, offset, views, 0, views.length);
		// Built anew on every call, so tabs from an earlier call are taken out of their row first.
		removeAllViews();
		for (View view : allViews) {
			if (view.getParent() instanceof ViewGroup) {
				((ViewGroup) view.getParent()).removeView(view);
			}
		}
		currPosition = currentTab;
		// Each tab gets an equal share of screen width; e.g. 1080 px over 3 tabs gives 360 px, and
		// the indicator starts 360 * currentTab from the left. An empty array throws
		// ArithmeticException.
		int w = ViewUtils.getScreenWidth(getContext()) / views.length;

		tabs = new View[views.length];

		FrameLayout fl = new FrameLayout(getContext());
		LinearLayout ll = new LinearLayout(getContext());
		ll.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT,
				LayoutParams.MATCH_PARENT));

		indicatorView = new View(getContext());
		FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
		lp.gravity = Gravity.BOTTOM | Gravity.LEFT;
		lp.width = w;
		lp.height = 6;
		lp.setMargins(w * currentTab, 0, 0, 0);
		// Animations start from the tab the indicator is placed under.
		currentLeft = lastLeft = w * currentTab;
		indicatorView.setLayoutParams(lp);
		indicatorView.setBackgroundResource(R.drawable.tab_indicator);

		for (int i = 0; i < views.length; i++) {
			views[i].setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT, 1));
			tabs[i] = views[i];
			// The tag holds the tab index that onClick reads back.
			tabs[i].setTag(i);
			tabs[i].setOnClickListener(this);
			ll.addView(views[i]);
		}

		fl.addView(ll);
		fl.addView(indicatorView);

		addView(fl, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT,
				LayoutParams.MATCH_PARENT));
	}

	public final void showAllTabs(View[] views, int currentTab) {
		setTabs(views, currentTab, 0);
	}

	public final void setTabViews(View[] views, int currentTab) {
		setTabs(views, currentTab);
	}

	/**
	 * Tabs without a pager: a tap moves the indicator and reports the tab to the pager change
	 * listener. bindViewPager may add a pager afterwards.
	 */
	public final void configTitleView(View[] views, int currentTab, boolean animate) {
		setTabs(views, currentTab);
	}

	public final void bindViewPager(ViewPager vp, ViewPager.OnPageChangeListener l) {
		setViewPager(vp, l);
	}

	/**
	 * Moves the indicator to a tab without telling the listeners.
	 */
	public final void setCurrentItem(int position) {
		if (tabs != null && position >= 0 && position < tabs.length && position != currPosition) {
			currPosition = position;
			animateIndicator(indicatorView, tabs[position]);
		}
	}

	public final int getCurrPositon() {
		return currPosition;
	}

	public final View[] getTabViews() {
		return tabs;
	}

	public final int getOffset() {
		return offset;
	}

	public void setOnPageChangerListener(OnPagerChangeListener listener) {
		this.pagerChangeListener = listener;
	}

	public void setOnCurrentTabClickListener(OnCurrentTabClickListener listener) {
		this.currentTabClickListener = listener;
	}

	@Override
	public void onClick(View v) {
		int tab = (Integer) v.getTag();
		// A tap on the selected tab is only reported, with its pager page.
		if (tab == currPosition) {
			if (currentTabClickListener != null) {
				currentTabClickListener.onCurrentTabClick(tab + offset);
			}
			return;
		}
		if (isAnimating) {
			return;
		}
		animateIndicator(indicatorView, v);
		currPosition = tab;
		if (viewPager != null) {
			viewPager.setCurrentItem(tab + offset, true);
		}
		if (pagerChangeListener != null) {
			pagerChangeListener.onPagerChange(v, tab);
		}
	}

	public interface OnPagerChangeListener {
		void onPagerChange(View v, int position);
	}

	public interface OnCurrentTabClickListener {
		void onCurrentTabClick(int index);
	}
}
