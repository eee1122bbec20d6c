/*
 * Horizontal strip of sixteen filter entries, with a cover, a title and template toggles beside
 * it. The constructor reads the switch-layout attribute, inflates one of two layouts to match,
 * looks up every child view and routes clicks on the filter views to onClick. Both onClick and
 * selectFilterAt turn a filter into a view, a 1-based position in the filter container and a
 * display name, and pass them to applyFilter. applyFilter highlights that position and reports the
 * name to the listener. selectFilterAt blocks that report through the shared notifyListener flag,
 * while user clicks leave it on.
 */
package me.papa.widget;

import me.papa.widget.image.PaImageView;

import android.content.Context;
import android.graphics.Bitmap;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.lang.Character.UnicodeBlock;

import me.papa.R;
import me.papa.listener.OnFilterChangedListener;
import me.papa.utils.StringUtils;

public class ImageFilterListLayout extends HorizontalScrollView implements View.OnClickListener {
	private LinearLayout mFilterList;
	private ViewGroup mWeatherTemplate;
	private ImageView mWeatherIcon;
	private ViewGroup mPlaceTemplate;
	private ImageView mPlaceIcon;
	private TextView mTitle;
	private ViewGroup mActivityTemplate;
	private PaImageView mCover;
	private ImageView mVideoIndicator;
	private ImageView mPlaceholder;
	private View mErrorView;

	private LinearLayout mOriginalFilter;
	private LinearLayout mDroughtFilter;
	private LinearLayout mFilmFilter;
	private LinearLayout mTeaFilter;
	private LinearLayout mGlowFilter;
	private LinearLayout mLushGreenFilter;
	private LinearLayout mLateDuskFilter;
	private LinearLayout mTonightFilter;
	private LinearLayout mThundervistaFilter;
	private LinearLayout mMVPFilter;
	private LinearLayout mMusclesFilter;
	private LinearLayout mFataFilter;
	private LinearLayout mHan1Filter;
	private LinearLayout mMistyFilter, mOldFilmFilter, mBWFilter;

	private OnFilterChangedListener mOnFilterChangedListener;
	
	/**
	 * notifyListener is true except while selectFilterAt runs, so only clicks reach
	 * mOnFilterChangedListener.
	 */
	private boolean finished = false, notifyListener = true;
	
	/**
	 * Name of the highlighted filter; applyFilter compares against it to skip repeated selections.
	 */
	private String currentFilterName;

	private boolean switchLayout;

	public ImageFilterListLayout(Context context) {
		this(context, null);
	}

	public ImageFilterListLayout(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public ImageFilterListLayout(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);

		TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.ImageFilterListLayout);
		// Attribute index 0 of the ImageFilterListLayout styleable picks the layout. It must be
		// read before inflating because getLayoutResource depends on it, and the TypedArray must
		// not be used after recycle.
		setSwitchLayout(typedArray.getBoolean(0, false));
		typedArray.recycle();
		
		LayoutInflater inflater = LayoutInflater.from(context);
		// Inflating with this as the root attaches the layout as this scroll view's child and
		// returns this view, so the lookups below search the inflated tree.
		ViewGroup root = (ViewGroup)inflater.inflate(getLayoutResource(), this);
        
        mFilterList = (LinearLayout)root.findViewById(R.id.filter_container);
        mWeatherTemplate = (ViewGroup)root.findViewById(R.id.template_weather);
        mWeatherIcon = (ImageView)root.findViewById(R.id.template_weather_icon);
        mPlaceTemplate = (ViewGroup)root.findViewById(R.id.template_place);
        mPlaceIcon = (ImageView)root.findViewById(R.id.template_place_icon);
        mTitle = (TextView)root.findViewById(R.id.activity_name);
        mActivityTemplate = (ViewGroup)root.findViewById(R.id.template_activity);
        mCover = (PaImageView)root.findViewById(R.id.cover_image);
        mVideoIndicator = (ImageView)root.findViewById(R.id.video_indicator);
        mPlaceholder = (ImageView)root.findViewById(R.id.image_placeholder) ;
        mErrorView = root.findViewById(R.id.image_error) ;
        
        mOriginalFilter = (LinearLayout)root.findViewById(R.id.filter_original);
        mDroughtFilter = (LinearLayout)root.findViewById(R.id.filter_drought);
        mFilmFilter = (LinearLayout)root.findViewById(R.id.filter_film);
        mTeaFilter = (LinearLayout)root.findViewById(R.id.filter_tea);
        mGlowFilter = (LinearLayout)root.findViewById(R.id.filter_glow);
        mLushGreenFilter = (LinearLayout)root.findViewById(R.id.filter_lushgreen);
        mLateDuskFilter = (LinearLayout)root.findViewById(R.id.filter_latedusk);
        mTonightFilter = (LinearLayout)root.findViewById(R.id.filter_tonight);
        mThundervistaFilter = (LinearLayout)root.findViewById(R.id.filter_thundervista);
        mMVPFilter = (LinearLayout)root.findViewById(R.id.filter_mvp);
        mMusclesFilter = (LinearLayout)root.findViewById(R.id.filter_load);
        mFataFilter = (LinearLayout)root.findViewById(R.id.filter_fata);
        mHan1Filter = (LinearLayout)root.findViewById(R.id.filter_han);
        mMistyFilter = (LinearLayout)root.findViewById(R.id.filter_misty);
        mOldFilmFilter = (LinearLayout)root.findViewById(R.id.filter_oldfilm);
        mBWFilter = (LinearLayout)root.findViewById(R.id.filter_bw);
        
        // Every filter view shares this object as its click listener; onClick tells them apart by
        // view id.
        mOriginalFilter.setOnClickListener(this);
        mDroughtFilter.setOnClickListener(this);
        mFilmFilter.setOnClickListener(this);
        mTeaFilter.setOnClickListener(this);
        mGlowFilter.setOnClickListener(this);
        mLushGreenFilter.setOnClickListener(this);
        mLateDuskFilter.setOnClickListener(this);
        mTonightFilter.setOnClickListener(this);
        mThundervistaFilter.setOnClickListener(this);
        mMVPFilter.setOnClickListener(this);
        mMusclesFilter.setOnClickListener(this);
        mFataFilter.setOnClickListener(this);
        mHan1Filter.setOnClickListener(this);
        mMistyFilter.setOnClickListener(this);
        mOldFilmFilter.setOnClickListener(this);
        mBWFilter.setOnClickListener(this);
	}

    /**
     * Swaps the filter strip for the error view; nothing here reverses it.
     */
    public final void showFallback() {
        mFilterList.setVisibility(View.GONE);
        mErrorView.setVisibility(View.VISIBLE);
    }

	/**
	 * Selects a filter from code by its 0-based index, so index 2 gives the Film view at position
	 * 3; indexes outside 0 to 15 change nothing. The listener is not told, because notifyListener
	 * is false for the duration of the switch.
	 */
	public final void selectFilterAt(int index) {
		notifyListener = false;
		
		switch (index) {
		case 0:
			applyFilter(mOriginalFilter, 1, "Original");
			break;
		case 1:
			applyFilter(mDroughtFilter, 2, "City");
			break;
		case 2:
			applyFilter(mFilmFilter, 3, "Film");
			break;
		case 3:
			applyFilter(mTeaFilter, 4, "Tea");
			break;
		case 4:
			applyFilter(mGlowFilter, 5, "NYC");
			break;
		case 5:
			applyFilter(mLushGreenFilter, 6, "Forest");
			break;
		case 6:
			applyFilter(mLateDuskFilter, 7, "Dusk");
			break;
		case 7:
			applyFilter(mTonightFilter, 8, "Moment");
			break;
		case 8:
			applyFilter(mThundervistaFilter, 9, "Silence");
			break;
		case 9:
			applyFilter(mMVPFilter, 10, "Country");
			break;
		case 10:
			applyFilter(mMusclesFilter, 11, "Vintage");
			break;
		case 11:
			applyFilter(mFataFilter, 12, "Shade");
			break;
		case 12:
			applyFilter(mHan1Filter, 13, "1Q84");
			break;
		case 13:
			applyFilter(mMistyFilter, 14, "Lake");
			break;
		case 14:
			applyFilter(mOldFilmFilter, 15, "Lost");
			break;
		case 15:
			applyFilter(mBWFilter, 16, "B&W");
			break;
		}
		
		notifyListener = true;
	}
	
	/**
	 * Loads the cover and shows the title cut to a budget of 14 units. CJK ideographs, CJK and
	 * general punctuation and half- or full-width forms count 2 units each, and any other char
	 * counts 1.
	 */
	public final void setCoverAndTitle(String cover, String title) {
		mCover.setOnLoadListener(new PaImageView.OnLoadListener() {
			
			@Override
			public void onLoad(Bitmap bitmap, String url) {
				mPlaceholder.setVisibility(View.GONE);
			}
		});
		// The listener is installed before the load starts, so the placeholder is hidden once
		// PaImageView reports a load, including a report that carries no bitmap.
		mCover.setUrl(cover);
		
		StringBuilder sb = new StringBuilder();
		int l = 0;
		for (int i = 0; i < title.length(); i++) {
			char c = title.charAt(i);
			UnicodeBlock ub = UnicodeBlock.of(c);
			if (ub == UnicodeBlock.CJK_UNIFIED_IDEOGRAPHS
					|| ub == UnicodeBlock.CJK_COMPATIBILITY_IDEOGRAPHS
					|| ub == UnicodeBlock.CJK_UNIFIED_IDEOGRAPHS_EXTENSION_A
					|| ub == UnicodeBlock.GENERAL_PUNCTUATION
					|| ub == UnicodeBlock.CJK_SYMBOLS_AND_PUNCTUATION
					|| ub == UnicodeBlock.HALFWIDTH_AND_FULLWIDTH_FORMS) {
				l += 2;
			} else {
				l += 1;
			}
			// A char is kept while the running total stays within 14. The char that reaches
			// exactly 14 is kept and ends the loop, and one that overshoots is dropped. For
			// example, 13 Latin letters followed by an ideograph give totals of 13 and then 15, so
			// t holds just the 13 letters.
			if (l < 14) {
				sb.append(c);
			} else if (l == 14) {
				sb.append(c);
				break;
			} else {
				break;
			}
		}
		String t = sb.toString();
		// The ellipsis is added only when chars were dropped: a 7-ideograph title totals 14 and
		// prints whole, while an 8-ideograph title prints its first 7 plus "...".
		if (t.length() < title.length()) {
			t += "...";
		}
		mTitle.setText(t);
	}
	
	/**
	 * Only the icon is toggled; the weather template and its click listener stay in place.
	 */
	public final void setWeatherVisible(boolean visible) {
		mWeatherIcon.setVisibility(visible ? View.VISIBLE : View.GONE);
	}
	
	public final void setPlaceVisible(boolean visible) {
		mPlaceIcon.setVisibility(visible ? View.VISIBLE : View.GONE);
	}
	
	/**
	 * Unlike the weather and place setters, this hides the whole activity template container.
	 */
	public final void setActivityVisible(boolean visible) {
		mActivityTemplate.setVisibility(visible ? View.VISIBLE : View.GONE);
	}
	
	/**
	 * Called from the constructor after the attribute is read. Both layouts must contain every id
	 * the constructor looks up, since its casts and setOnClickListener calls assume each view
	 * exists.
	 */
	public int getLayoutResource() {
		return getSwitchLayout() ? R.layout.image_filters_switch : R.layout.image_filters;
	}

	/**
	 * Highlights the filter at 1-based rank and records filterName, and does nothing when
	 * filterName is already current. The listener hears of the change before the backgrounds are
	 * redrawn.
	 */
	private void applyFilter(LinearLayout filter, int rank, String filterName) {
		if (!StringUtils.equals(filterName, currentFilterName)) {
			if (mOnFilterChangedListener != null && notifyListener) {
				mOnFilterChangedListener.onFilterChanged(filterName);
			}
			int count = mFilterList.getChildCount();
			for (int i = 0; i < count; i++) {
				// rank counts from 1, so rank 3 matches child index 2. The highlight is set on
				// filter, while the child at rank - 1 is only spared from clearing, so filter must
				// be that child. currentFilterName changes only if the container has at least rank
				// children.
				if (i == rank - 1) {
					currentFilterName = filterName;
					if (getSwitchLayout()) {
						filter.setBackgroundResource(R.drawable.filter_list_bkgnd_switch);
					} else {
						filter.setBackgroundResource(R.drawable.filter_list_bkgnd);
					}
				} else {
					// Every other child loses its background, leaving at most the chosen entry
					// highlighted.
					mFilterList.getChildAt(i).setBackgroundDrawable(null);
				}
			}
		}
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.filter_original:
				applyFilter(mOriginalFilter, 1, "Original");
			break;
		case R.id.filter_drought:
			applyFilter(mDroughtFilter, 2, "City");
			break;
		case R.id.filter_film:
			applyFilter(mFilmFilter, 3, "Film");
			break;
		case R.id.filter_tea:
			applyFilter(mTeaFilter, 4, "Tea");
			break;
		case R.id.filter_glow:
			applyFilter(mGlowFilter, 5, "NYC");
			break;
		case R.id.filter_lushgreen:
			applyFilter(mLushGreenFilter, 6, "Forest");
			break;
		case R.id.filter_latedusk:
			applyFilter(mLateDuskFilter, 7, "Dusk");
			break;
		case R.id.filter_tonight:
			applyFilter(mTonightFilter, 8, "Moment");
			break;
		case R.id.filter_thundervista:
			applyFilter(mThundervistaFilter, 9, "Silence");
			break;
		case R.id.filter_mvp:
			applyFilter(mMVPFilter, 10, "Country");
			break;
		case R.id.filter_load:
			applyFilter(mMusclesFilter, 11, "Vintage");
			break;
		case R.id.filter_fata:
			applyFilter(mFataFilter, 12, "Shade");
			break;
		case R.id.filter_han:
			applyFilter(mHan1Filter, 13, "1Q84");
			break;
		case R.id.filter_misty:
			applyFilter(mMistyFilter, 14, "Lake");
			break;
		case R.id.filter_oldfilm:
			applyFilter(mOldFilmFilter, 15, "Lost");
			break;
		case R.id.filter_bw:
			applyFilter(mBWFilter, 16, "B&W");
			break;
		default:
			break;
		}
	}
	
	public void setOnFilterChangedListener(OnFilterChangedListener listener) {
		mOnFilterChangedListener = listener;
	}
	
	public final void markFinished() {
		finished = true;
	}
	
	/**
	 * Changes only the stored flag. The layout was already inflated in the constructor, so a later
	 * call affects just the highlight drawable that applyFilter picks.
	 */
	public void setSwitchLayout(boolean switchLayout) {
		this.switchLayout = switchLayout;
	}

	public boolean getSwitchLayout() {
		return switchLayout;
	}

	/**
	 * Clicks on the weather, place and activity templates go straight to the caller's listener,
	 * not to onClick.
	 */
	public void setTemplateWeatherOnclickListener(
			OnClickListener onClickListener) {
		mWeatherTemplate.setOnClickListener(onClickListener);
	}
	
	public void setTemplatePlaceOnclickListener(
			OnClickListener onClickListener) {
		mPlaceTemplate.setOnClickListener(onClickListener);
	}
	
	public void setTemplateActivityOnclickListener(
			OnClickListener onClickListener) {
		mActivityTemplate.setOnClickListener(onClickListener);
	}

	public final void setBadgeVisible(boolean visible) {
		mVideoIndicator.setVisibility(visible ? View.VISIBLE : View.GONE);
	}
}
