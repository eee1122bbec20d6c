package me.papa.fragment;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.ViewPager;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;

import java.io.Serializable;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import me.papa.AppContext;
import me.papa.Preferences;
import me.papa.R;
import me.papa.activity.PublisherSelectActivity;
import me.papa.adapter.HolderPagerAdapter;
import me.papa.model.AtInfo;
import me.papa.model.UserInfo;
import me.papa.utils.FragmentUtils;
import me.papa.utils.StringUtils;
import me.papa.utils.Utils;
import me.papa.widget.ViewPagerIndicator;

import org.json.JSONStringer;

/**
 * Friend picker with one tab per account source, picked by selectType. The search bar opens a
 * "search more" popup, and confirm returns the selection as JSON.
 */
public class PublisherSelectFragment extends BaseFragment implements
		View.OnClickListener {

	int selectType;

	TextView[] tabTextViews;

	int currentTab;

	ViewPager viewPager;

	PopupWindow popupWindow;

	ImageView clearButton;

	TextView popupTextView;

	ViewGroup searchContainer;

	private EditText searchEditText;

	private ImageView searchButton;

	private FollowPageAdapter pagerAdapter;

	private ViewPagerIndicator tabIndicator;

	/**
	 * Writes each value of paramMap (keys are ignored) as
	 * {"at":[{id,name,type,avatar,nickname},...]}, in the map's iteration order. An empty map
	 * gives {"at":[]}. Exceptions are only printed and never rethrown.
	 */
	private static String buildAtJson(Map paramMap) {
		Iterator localIterator = paramMap.entrySet().iterator();
		JSONStringer localJSONStringer = new JSONStringer();
		try {
			localJSONStringer.object();
			localJSONStringer.key("at");
			localJSONStringer.array();
			while (localIterator.hasNext()) {
				AtInfo localAtInfo = (AtInfo) ((Map.Entry) localIterator
						.next()).getValue();
				localJSONStringer.object();
				localJSONStringer.key("id");
				localJSONStringer.value(localAtInfo.getId());
				localJSONStringer.key("name");
				localJSONStringer.value(localAtInfo.getName());

				localJSONStringer.key("type");
				localJSONStringer.value(localAtInfo.getType());

				localJSONStringer.key("avatar");
				localJSONStringer.value(localAtInfo.getAvatar());
				localJSONStringer.key("nickname");
				localJSONStringer.value(localAtInfo.getNickname());

				localJSONStringer.endObject();
			}
			localJSONStringer.endArray();
			localJSONStringer.endObject();
		} catch (Exception localException) {
			localException.printStackTrace();
		}

		return localJSONStringer.toString();
	}

	/**
	 * Builds one centered label per title (gravity 17). The first starts black and the rest gray,
	 * the same colors the page listener uses. With more than two tabs the text shrinks to 14sp
	 * (unit 2). tabIndicator must already be set.
	 */
	private void setTabs(String[] paramVarArgs) {
		this.tabTextViews = new TextView[paramVarArgs.length];
		for (int i = 0; i < paramVarArgs.length; i++) {
			TextView localTextView = new TextView(getActivity(), null,
					R.attr.activityTakePhotoTabsTextView);
			if (paramVarArgs.length > 2)
				localTextView.setTextSize(2, 14.0F);
			this.tabTextViews[i] = localTextView;
			this.tabTextViews[i].setText(paramVarArgs[i]);
			if (i == 0)
				this.tabTextViews[i].setTextColor(-16777216);
			else
				this.tabTextViews[i].setTextColor(-7829368);
			this.tabTextViews[i].setGravity(17);
		}
		this.tabIndicator.setTabViews(this.tabTextViews, this.currentTab);
	}

	/**
	 * Does nothing while the field is empty. getSelectedMap must return a Serializable map, or the
	 * cast fails. The search fragment is started with request code 1.
	 */
	final void search() {
		if (!TextUtils.isEmpty(searchEditText.getText().toString())) {
			hideKeyboard();
			Bundle localBundle = new Bundle();
			localBundle.putSerializable("PublisherSelectFragment.INTENT_EXTRA_AT_MAP",
					(Serializable) ((PublisherSelectActivity)getActivity())
							.getSelectedMap());
			localBundle.putString(
					"me.papa.fragment.ARGUMENTS_KEY_EXTRA_SEARCH_KEYWORD",
					searchEditText.getText().toString());
			FragmentUtils.startFragment(getActivity(), new PublisherSelectFragmentSearch(),
					localBundle, 1);
		}
	}

	/**
	 * Created on first call only; later calls return the same adapter.
	 */
	protected final FollowPageAdapter getPagerAdapter() {
		if (this.pagerAdapter == null) {
			Log.e("PublisherSelectFragment", getActivity().toString());
			pagerAdapter = new FollowPageAdapter(this,
					getChildFragmentManager());
		}
		return this.pagerAdapter;
	}

	@Override
	public ActionBarConfigurer getActionBarConfigurer() {
		return new SelectActionBar(this, this);
	}

	@Override
	public void onClick(View paramView) {
		switch (paramView.getId()) {
		case R.id.search:
			// 0 is VISIBLE. The field takes focus before the keyboard is shown so typing goes into
			// it.
			this.searchContainer.setVisibility(0);
			this.searchEditText.requestFocus();
			showKeyboard();
			break;
		case R.id.clear_search_text:
			this.searchEditText.setText("");
			break;
		// confirm_btn is the row in the "search more" popup.
		case R.id.confirm_btn:
			search();
			break;
		case R.id.confirm:
			Intent localIntent = new Intent();
			Map localMap = ((PublisherSelectActivity) getActivity())
					.getSelectedMap();
			// The result JSON is built before the recent maps change, so it holds exactly the
			// current selection.
			String str = buildAtJson(localMap);
			// Files each selected entry in its source's recent map by type. Entries of any other
			// type still go into the result but are not remembered.
			for (Map.Entry localEntry : (Set<Map.Entry>) localMap.entrySet()) {
				if (StringUtils.equals(
						((AtInfo) localEntry.getValue()).getType(),
						UserInfo.UserType.UserTypeHelios.getValue())) {
					PublisherSelectActivity.getRecentlyAtMapPapa().put(
							(String) localEntry.getKey(),
							(AtInfo) localEntry.getValue());
					continue;
				}
				if (StringUtils
						.equals(((AtInfo) localEntry.getValue()).getType(),
								UserInfo.UserType.UserTypeWeibo.getValue())) {
					PublisherSelectActivity.getRecentlyAtMapSina().put(
							(String) localEntry.getKey(),
							(AtInfo) localEntry.getValue());
					continue;
				}
				if (StringUtils
						.equals(((AtInfo) localEntry.getValue()).getType(),
								UserInfo.UserType.UserTypeQQConnect
										.getValue())) {
					PublisherSelectActivity.getRecentlyAtMapQQ().put(
							(String) localEntry.getKey(),
							(AtInfo) localEntry.getValue());
				} else if (StringUtils.equals(
						((AtInfo) localEntry.getValue()).getType(),
						UserInfo.UserType.UserTypeRenren.getValue())) {
					PublisherSelectActivity.getRecentlyAtMapRenren().put(
							(String) localEntry.getKey(),
							(AtInfo) localEntry.getValue());
				}
			}
			// Merged order is Papa, Sina, QQ, Renren. A key in several maps keeps its first
			// position but takes the last value.
			LinkedHashMap localLinkedHashMap = new LinkedHashMap();
			localLinkedHashMap.putAll(PublisherSelectActivity
					.getRecentlyAtMapPapa());
			localLinkedHashMap.putAll(PublisherSelectActivity
					.getRecentlyAtMapSina());
			localLinkedHashMap.putAll(PublisherSelectActivity
					.getRecentlyAtMapQQ());
			localLinkedHashMap.putAll(PublisherSelectActivity
					.getRecentlyAtMapRenren());
			Preferences.getInstance(getActivity())
					.saveRecentlyAt(buildAtJson(localLinkedHashMap));
			localIntent.putExtra(
					"PublisherSubmitFragment.INTENT_EXTRA_AT_JSON", str);
			((PublisherSelectActivity) getActivity()).setResult(-1,
					localIntent);
			getActivity().finish();
			break;
		case R.id.search_back_btn:
			// Nulled so the text watcher builds a fresh popup next time.
			if (this.popupWindow != null) {
				this.popupWindow.dismiss();
				this.popupWindow = null;
			}
			// 8 is GONE.
			this.searchContainer.setVisibility(8);
			hideKeyboard();
			break;
		default:
			break;
		}
	}

	@Override
	public View onCreateView(LayoutInflater paramLayoutInflater,
			ViewGroup paramViewGroup, Bundle paramBundle) {
		View localView = paramLayoutInflater.inflate(
				R.layout.fragment_publish_select_friend, null);
		viewPager = ((ViewPager) localView
				.findViewById(R.id.publish_select_friend_view_pager));
		searchEditText = ((EditText) localView
				.findViewById(R.id.search_edit_text));
		searchContainer = ((ViewGroup) localView
				.findViewById(R.id.layout_search_container));
		// The search bar starts hidden.
		searchContainer.setVisibility(8);
		clearButton = ((ImageView) localView
				.findViewById(R.id.clear_search_text));
		searchEditText = ((EditText) localView
				.findViewById(R.id.search_edit_text));
		// Back arrow of the search bar, handled by the search_back_btn case in onClick.
		searchButton = ((ImageView) localView.findViewById(R.id.search_back_btn));
		searchButton.setOnClickListener(this);
		clearButton.setOnClickListener(this);
		searchEditText.setHint(Utils.getString(R.string.hint_search_friend));
		if (TextUtils.isEmpty(this.searchEditText.getText().toString()))
			this.clearButton.setVisibility(4);
		else {
			this.clearButton.setVisibility(0);
		}
		searchEditText.addTextChangedListener(new SearchTextWatcher(this));
		searchEditText.setOnEditorActionListener(new SearchActionListener(this));
		searchEditText.setOnKeyListener(new SearchBackKeyListener(this));
		this.tabIndicator = ((ViewPagerIndicator) localView
				.findViewById(R.id.publish_select_friend_vp_indicator));
		this.tabIndicator.setViewPager(this.viewPager,
				new TabPageChangeListener(this));
		// Only values 1-8 set tabTextViews. Papa is always first. 1 Sina, 2 QQ, 3 Sina+QQ, 4 Papa
		// only, 5 Renren, 6 Sina+Renren, 7 QQ+Renren, 8 all.
		this.selectType = Integer.valueOf(getArguments().getInt(
				"PublisherSelectActivity.FRIENDS_SELLECT_TYPE"));
		if (this.selectType == 1)
			setTabs(new String[] {
					getString(R.string.title_papa_tab),
					getString(R.string.title_tab_sina) });
		else if (this.selectType == 2)
			setTabs(new String[] {
					getString(R.string.title_papa_tab),
					getString(R.string.title_tab_qq) });
		else if (this.selectType == 3)
			setTabs(new String[] {
					getString(R.string.title_papa_tab),
					getString(R.string.title_tab_sina),
					getString(R.string.title_tab_qq) });
		else if (this.selectType == 5)
			setTabs(new String[] {
					getString(R.string.title_papa_tab),
					getString(R.string.title_tab_renren) });
		else if (this.selectType == 7)
			setTabs(new String[] {
					getString(R.string.title_papa_tab),
					getString(R.string.title_tab_qq),
					getString(R.string.title_tab_renren) });
		else if (this.selectType == 6)
			setTabs(new String[] {
					getString(R.string.title_papa_tab),
					getString(R.string.title_tab_sina),
					getString(R.string.title_tab_renren) });
		else if (this.selectType == 8)
			setTabs(new String[] {
					getString(R.string.title_papa_tab),
					getString(R.string.title_tab_sina),
					getString(R.string.title_tab_qq),
					getString(R.string.title_tab_renren) });
		else if (this.selectType == 4)
			setTabs(new String[] { getString(R.string.title_papa_tab) });

		// Attached after setTabs because the adapter's getCount reads tabTextViews.length.
		this.viewPager.setAdapter(getPagerAdapter());
		return localView;
	}

	@Override
	public void onPause() {
		super.onPause();
		this.searchContainer.setVisibility(8);
		hideKeyboard();
	}

	@Override
	public void onResume() {
		// Clearing here triggers the text watcher, which hides the clear button and dismisses any
		// popup.
		this.searchEditText.setText("");
		super.onResume();
	}

	static final class TabPageChangeListener implements
			ViewPager.OnPageChangeListener {
		final PublisherSelectFragment fragment;

		TabPageChangeListener(PublisherSelectFragment fragment) {
			this.fragment = fragment;
		}

		@Override
		public void onPageScrollStateChanged(int paramInt) {
		}

		@Override
		public void onPageScrolled(int paramInt1, float paramFloat, int paramInt2) {
		}

		/**
		 * Colors the selected tab black and all others gray. currentTab is stored once the loop passes
		 * the last tab.
		 */
		@Override
		public void onPageSelected(int paramInt) {
			for (int i = 0;; i++) {
				if (i >= this.fragment.tabTextViews.length) {
					this.fragment.currentTab = paramInt;
					return;
				}
				if (paramInt == i)
					this.fragment.tabTextViews[i].setTextColor(-16777216);
				else
					this.fragment.tabTextViews[i].setTextColor(-7829368);
			}
		}
	}

	/**
	 * Keeps the clear button and the "search more" popup in step with the typed text.
	 */
	static final class SearchTextWatcher implements TextWatcher {
		final PublisherSelectFragment fragment;

		SearchTextWatcher(PublisherSelectFragment fragment) {
			this.fragment = fragment;
		}

		@Override
		public void afterTextChanged(Editable paramEditable) {
			// Empty text drops the popup, so the next non-empty text builds a new one.
			if (TextUtils.isEmpty(paramEditable.toString())) {
				this.fragment.clearButton.setVisibility(4);
				if (this.fragment.popupWindow != null) {
					this.fragment.popupWindow.dismiss();
					this.fragment.popupWindow = null;
				}
			} else {
				this.fragment.clearButton.setVisibility(0);
				// show the "search more" popup below the search bar while it is open
				if ((this.fragment.searchContainer.getVisibility() == 0)
						&& (this.fragment.popupWindow == null)) {
					View localView = View.inflate(this.fragment.getActivity(),
							R.layout.item_friend_select_search_more, null);
					localView.setFocusableInTouchMode(true);
					// -1 and -2 are MATCH_PARENT width and WRAP_CONTENT height.
					this.fragment.popupWindow = new PopupWindow(localView, -1, -2);
					this.fragment.popupTextView = ((TextView) localView
							.findViewById(R.id.confirm_btn));
					this.fragment.popupTextView
							.setOnClickListener(this.fragment);
					// Not focusable, so keys keep going to the search field while the popup shows.
					this.fragment.popupWindow.setFocusable(false);
					this.fragment.popupWindow.setBackgroundDrawable(new BitmapDrawable());
					this.fragment.popupWindow.showAsDropDown(this.fragment.searchContainer, 0, 0);
				}
				// The popup exists only while the search bar is open. Its label is refreshed on every
				// change and holds the typed text.
				if (this.fragment.popupWindow != null) {
					String str = String.format(
							AppContext.getContext()
									.getString(
											R.string.text_publish_select_friend_more_search),
							new Object[] { paramEditable.toString() });
					this.fragment.popupTextView.setText(str);
				}
			}
		}

		@Override
		public void beforeTextChanged(CharSequence paramCharSequence, int paramInt1,
				int paramInt2, int paramInt3) {
		}

		@Override
		public void onTextChanged(CharSequence paramCharSequence, int paramInt1,
				int paramInt2, int paramInt3) {
		}
	}

	static final class SearchActionListener implements TextView.OnEditorActionListener {
		final PublisherSelectFragment fragment;

		SearchActionListener(PublisherSelectFragment fragment) {
			this.fragment = fragment;
		}

		@Override
		public boolean onEditorAction(TextView paramTextView, int paramInt,
				KeyEvent paramKeyEvent) {
			// Searches when the action comes without a KeyEvent, or on its key-down. Returns false so
			// default handling still runs.
			if (paramKeyEvent == null || paramKeyEvent.getAction() == KeyEvent.ACTION_DOWN)
				this.fragment.search();
			return false;
		}
	}

	static final class SearchBackKeyListener implements View.OnKeyListener {
		final PublisherSelectFragment fragment;

		SearchBackKeyListener(PublisherSelectFragment fragment) {
			this.fragment = fragment;
		}

		@Override
		public boolean onKey(View paramView, int paramInt, KeyEvent paramKeyEvent) {
			// Key code 4 is KEYCODE_BACK.
			boolean handled = false;
			// back key closes the open search bar
			if ((paramInt == 4)
					&& (this.fragment.searchContainer.getVisibility() == 0)) {
				// Consuming the key stops back from leaving the screen. The popup is nulled so it is
				// rebuilt later.
				handled = true;
				if (this.fragment.popupWindow != null) {
					this.fragment.popupWindow.dismiss();
					this.fragment.popupWindow = null;
				}
				this.fragment.searchContainer.setVisibility(8);
			}
			return handled;
		}
	}

	/**
	 * Back button on, standard right button off. The custom right view holds the search and confirm
	 * icons, both sent to the fragment's onClick.
	 */
	static final class SelectActionBar extends BaseFragment.StandardActionBar {
		private ImageView showButton;
		private ImageView confirmButton;
		final PublisherSelectFragment fragment;

		SelectActionBar(
				PublisherSelectFragment fragment,
				BaseFragment outer) {
			outer.super();
			this.fragment = fragment;
		}

		@Override
		public boolean isShowBackButton() {
			return true;
		}

		@Override
		public boolean isShowRightButton() {
			return false;
		}

		@Override
		public View createRightView(LayoutInflater paramLayoutInflater,
				ViewGroup paramViewGroup) {
			// Inflated with a root, so localView is paramViewGroup itself and the ids are found there.
			View localView = paramLayoutInflater.inflate(
					R.layout.actionbar_right_publish_select_friend,
					paramViewGroup);
			this.showButton = ((ImageView) localView.findViewById(R.id.search));
			this.showButton.setOnClickListener(this.fragment);
			this.confirmButton = ((ImageView) localView.findViewById(R.id.confirm));
			this.confirmButton.setOnClickListener(this.fragment);
			return localView;
		}

		@Override
		public String getTitle() {
			return this.fragment.getActivity().getString(
					R.string.actionbar_title_choose_contact);
		}
	}

	public static class FollowPageAdapter extends HolderPagerAdapter {
		final PublisherSelectFragment fragment;

		public FollowPageAdapter(PublisherSelectFragment fragment, FragmentManager fragmentManager) {
			super(fragmentManager);
			this.fragment = fragment;
		}

		/**
		 * Pages must match the tab order set in onCreateView. Position 0 is always Papa, and later
		 * positions depend on selectType.
		 */
		@Override
		public Fragment getItem(int paramInt) {
			switch (paramInt) {
			case 0:
				return new PublisherSelectFragmentPapa();
			case 1:
				switch (fragment.selectType) {
					case 2:
					case 7:
						return new PublisherSelectFragment$FollowPageAdapter$2(this);
					case 1:
					case 3:
					case 6:
					case 8:
						return new PublisherSelectFragment$FollowPageAdapter$1(this);
					case 5:
						return new PublisherSelectFragment$FollowPageAdapter$3(this);
				}
				// other types fall through to the choice for the third tab
			case 2:
				// Types 3 and 8 give QQ, types 6 and 7 give Renren. Any other type falls through to
				// Renren.
				switch (fragment.selectType) {
				case 3:
				case 8:
					return new PublisherSelectFragment$FollowPageAdapter$4(this);
				case 6:
				case 7:
					return new PublisherSelectFragment$FollowPageAdapter$5(this);
				}
			// Only selectType 8 has a fourth tab, which is Renren.
			case 3:
				return new PublisherSelectFragment$FollowPageAdapter$6(this);
			default:
			break;

			}
			return null;
		}

		@Override
		public int getCount() {
			// Page count equals tab count, so setTabs must run first.
			return fragment.tabTextViews.length;
		}
	}

	/**
	 * Get and set for the shared selection map, whose values are AtInfo. search() and confirm both
	 * read it.
	 */
	public interface OnFriendSelectedListener {
		Map getSelectedMap();

		void setSelectedMap(Map map);
	}

	public static class setAdapterTask extends
			AsyncTask<Object, Object, Object> {
		PublisherSelectFragment fragment;

		/**
		 * fragment must be set before execute. The adapter is attached on the main thread once the
		 * empty background step ends.
		 */
		@Override
		protected void onPostExecute(Object paramObject) {
			fragment.viewPager.setAdapter(fragment.getPagerAdapter());
		}

		@Override
		protected Object doInBackground(Object... paramVarArgs) {
			return null;
		}
	}
}
