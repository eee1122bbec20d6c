/*
 * Shows a search field above a list of nearby places and reports the place the user picks.
 * requestPoiInfo stores the coordinates and starts a fetch through PoiFetcher, using the host
 * activity's loader manager. Later searches from the keyboard reuse that fetcher and those
 * coordinates. Every fetch result goes to fetcherListener, which rebuilds the adapter with the
 * default place first. The adapter is created with this view, and a picked place reaches the
 * registered listener through onPoiClick.
 */
package me.papa.publish.widget;

import android.content.Context;
import android.support.v4.app.FragmentActivity;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.util.Arrays;

import me.papa.AppContext;
import me.papa.R;
import me.papa.adapter.PoiSearchAdapter;
import me.papa.fragment.PoiFetcher;
import me.papa.model.Venues;
import me.papa.utils.StringUtils;
import me.papa.utils.ViewUtils;

public class PoiSearchView extends LinearLayout {
	/**
	 * 搜索输入框
	 */
	private EditText searchEdit;
	/**
	 * 搜索清除按钮
	 */
	private View clearButton;
	
	/**
	 * Activity 
	 */
	private FragmentActivity activity;
	/**
	 * 位置列表
	 */
	private ListView poiListView;
	/**
	 * 位置列表适配器
	 */
	private PoiSearchAdapter poiAdapter;
	/**
	 * 获得位置后的选择监听器
	 */
	private OnPoiSelectedListener poiSelectedListener;
	/**
	 * 默认poi位置
	 */
	private String defaultPoi;
	/**
	 * 当前搜索框左边的放大镜
	 */
	protected View searchIcon;
	
	/**
	 * 纬度
	 */
	private double latitude = 0.0;
	
	/**
	 * 经度
	 */
	private double longitude = 0.0;
	private PoiFetcher poiFetcher;
	
	/**
	 * POI列表进度条
	 */
	private View progressBar;
	

	/**
	 * 数据 列表 监听器
	 */
	private PoiFetcher.PoiFetcherListener fetcherListener = new PoiFetcher.PoiFetcherListener() {

		@Override
		public void onFetchSuccess(Venues[] venues) {
			
			// Each result replaces the whole list. The default place entry goes in at position 0
			// ahead of any venues, so it appears even when the fetch returns null or no venues.
			// The progress bar is hidden afterwards.
			PoiSearchView.this.getPoiAdapter().clearItem();
			
			Venues manual = new Venues();
			manual.setName(defaultPoi);
			manual.setAddress(defaultPoi);
			PoiSearchView.this.getPoiAdapter().addItem(0, manual);
			
			
			if (venues != null && venues.length > 0) {
				PoiSearchView.this.getPoiAdapter().addItem(Arrays.asList(venues));
			}
			// 获取适配器通知对象更新列表
			PoiSearchView.this.getPoiAdapter().notifyDataSetChanged();
			//影藏进度条
			progressBar.setVisibility(View.GONE);
		}
	};
	
	
	
	public PoiSearchView(Context context, AttributeSet attrs) {
		super(context, attrs);
		// The context must be a FragmentActivity, because its loader manager is used to fetch
		// places; any other context fails this cast.
		activity = (FragmentActivity) context;
		initViews();
	}

	public PoiSearchView(Context context) {
		this(context, null);
	}


	/**
	 * defaultPoi is set before initViews. It is only read when results arrive, so setDefaultPOI
	 * can still change it later.
	 */
	public PoiSearchView(String defaultPoi, Context activity) {
		super(activity, null);
		this.defaultPoi = defaultPoi;
		this.activity = (FragmentActivity) activity;
		initViews();
	}


	/**
	 * 初始化视窗
	 */
	private void initViews() {

		// The layout is inflated without a parent and attached through addView at the end of this
		// method.
		View view = View.inflate(activity, R.layout.fragment_poi_search, null);
		poiListView = (ListView) view.findViewById(R.id.poi_list_view);
		searchEdit = (EditText) view.findViewById(R.id.search);
		clearButton = view.findViewById(R.id.clear);
		searchIcon = view.findViewById(R.id.search_icon);
		progressBar = view.findViewById(R.id.poi_progressbar);

	
		// getPoiAdapter creates the adapter on first use, so the list and the fetch callback share
		// one instance.
		setPoiAdapter(getPoiAdapter());
		
		// 设置列表适配器
		poiListView.setAdapter(getPoiAdapter());
		//设置搜索框内的文字
		searchEdit.setHint(getResources().getString(R.string.search_location));
		clearButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				searchEdit.setText("");
			}
		});
		
		//内容是空者清除按钮影藏
		searchEdit.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				// The clear button shows only while the field holds text. Tapping it empties the
				// field, and this watcher then hides the button again.
				if (s.length() > 0) {
					clearButton.setVisibility(View.VISIBLE);
				} else {
					clearButton.setVisibility(View.GONE);
				}
			}
		});
		
		//搜索监听
		searchEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent ev) {
				// An IME action (null event) or the Enter key-down starts a search. poiFetcher
				// exists only after requestPoiInfo, and the coordinates stored there are reused.
				// Returning false keeps the default editor handling.
				if(ev == null || ev.getAction() == KeyEvent.ACTION_DOWN){
					poiFetcher.searchPoi(latitude, longitude,
							StringUtils.trim(searchEdit.getText().toString()), fetcherListener);
				}
				return false;
			}
		});
		//搜索列表框获得焦点的监听器
		searchEdit.setOnFocusChangeListener(new OnFocusChangeListener() {

			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				// On focus the magnifier is hidden and the right padding is set to twice the
				// clear-button width, so text does not run under the button. On blur the left
				// padding makes room for the magnifier again, and requestLayout applies the new
				// padding.
				if (hasFocus) {
					searchIcon.setVisibility(View.GONE);
					v.setPadding(ViewUtils.getDimenPx(R.dimen.normal_margin),
							0,
							ViewUtils.getDimenPx(R.dimen.clear_width) * 2,
							ViewUtils
									.getDimenPx(R.dimen.edit_padding_bottom));

					showKeyboard();
				} else {
					searchIcon.setVisibility(View.VISIBLE);
					v.setPadding(
							ViewUtils.getDimenPx(R.dimen.edit_padding_left), 0,
							0, ViewUtils.getDimenPx(R.dimen.edit_padding_bottom));

					hideKeyboard();
				}
				v.requestLayout();
			}

		});
		
		

		addView(view);
	}

	protected void showKeyboard() {
		InputMethodManager inputMethodManager = (InputMethodManager) AppContext.getContext()
				.getSystemService(Context.INPUT_METHOD_SERVICE);
		// SHOW_FORCED keeps the keyboard open until it is hidden explicitly, which hideKeyboard
		// does when focus leaves the field.
		inputMethodManager.toggleSoftInput(InputMethodManager.SHOW_FORCED,
				InputMethodManager.HIDE_IMPLICIT_ONLY);
	}

	protected void hideKeyboard() {
		if (this != null) {
			InputMethodManager inputMethodManager = (InputMethodManager) AppContext
					.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
			// Hides the keyboard using this view's window token, with no extra flags.
			inputMethodManager.hideSoftInputFromWindow(getWindowToken(), 0);
		}
	}

	/**
	 * @return the poiAdapter
	 */
	public PoiSearchAdapter getPoiAdapter() {
		if (poiAdapter == null) {
			poiAdapter = new PoiSearchAdapter(activity, this);
		}
		return poiAdapter;
	}

	/**
	 * Forwards the chosen place name; without a listener the choice is dropped.
	 */
	public void onPoiClick(String poiname) {
		if (poiSelectedListener != null) {
			poiSelectedListener.onPoiSelected(poiname);
		}
	}

	/**
	 * Each call replaces the stored coordinates and creates a new fetcher, which later keyboard
	 * searches reuse.
	 */
	public void requestPoiInfo(double latitude, double longitude) {
		this.latitude = latitude;
		this.longitude = longitude;
		poiFetcher = new PoiFetcher(activity.getSupportLoaderManager());
		poiFetcher.fetchPoiInfos(latitude, longitude, fetcherListener);
	}
	
	public void setDefaultPOI(String defaultPOI){
		this.defaultPoi = defaultPOI;
	}

	public void setOnPoiSelectedListener(OnPoiSelectedListener poiSelectedListener) {
		this.poiSelectedListener = poiSelectedListener;
	}


	public void setPoiAdapter(PoiSearchAdapter poiAdapter) {
		this.poiAdapter = poiAdapter;
	}

	public static interface OnPoiSelectedListener {
		public void onPoiSelected(String name);
	}

}
