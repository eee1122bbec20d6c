/*
 * Lets the user pick contacts across tabbed pages and returns the picks as JSON through
 * PublisherSelectActivity's result. onCreateView reads selectType from the arguments and builds
 * the tab titles through setTabs. Only after that does it attach FollowPageAdapter, whose page
 * count is the tabTextViews length and whose pages depend on selectType. A hidden search bar,
 * opened from the action bar, shows a popup entry once text is typed; that entry or the keyboard
 * action calls search, which opens PublisherSelectFragmentSearch with the keyword and the
 * activity's selected map. Confirm serializes that map, files its entries into the static
 * recent-contact maps by type, saves those maps to Preferences and finishes the activity.
 */
package me.papa.fragment;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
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
import android.util.TypedValue;
import android.view.Gravity;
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

public class PublisherSelectFragment extends BaseFragment implements
		View.OnClickListener {

	/**
	 * Set from the arguments in onCreateView; values 1 to 8 each pick a tab title list, and
	 * FollowPageAdapter reads it again to choose each page's fragment.
	 */
	int selectType;

	/**
	 * One view per tab. Its length is the adapter's page count, so setTabs must run before the
	 * ViewPager gets its adapter.
	 */
	TextView[] tabTextViews;

	/**
	 * Index of the selected tab, passed to the indicator in setTabs and rewritten by
	 * TabPageChangeListener on every page change.
	 */
	int currentTab;

	ViewPager viewPager;

	/**
	 * Null whenever no popup is showing; every path that dismisses it also sets it to null, which
	 * is how SearchTextWatcher knows to build a new one.
	 */
	PopupWindow popupWindow;

	ImageView clearButton;

	/**
	 * The confirm_btn text inside the popup; its label echoes the typed keyword and a click on it
	 * runs search through onClick.
	 */
	TextView popupTextView;

	ViewGroup searchContainer;

	private EditText searchEditText;

	private ImageView searchButton;

	private FollowPageAdapter pagerAdapter;

	private ViewPagerIndicator tabIndicator;

	/**
	 * Writes each value of atMap (keys are ignored) as
	 * {"at":[{id,name,type,avatar,nickname},...]}, in the map's iteration order. An empty map
	 * gives {"at":[]}. Exceptions are only printed and never rethrown.
	 */
	private static String buildAtJson(Map atMap) {
		Iterator iterator = atMap.entrySet().iterator();
		JSONStringer stringer = new JSONStringer();
		try {
			stringer.object();
			stringer.key("at");
			stringer.array();
			while (iterator.hasNext()) {
				AtInfo at = (AtInfo) ((Map.Entry) iterator
						.next()).getValue();
				stringer.object();
				stringer.key("id");
				stringer.value(at.getId());
				stringer.key("name");
				stringer.value(at.getName());

				stringer.key("type");
				stringer.value(at.getType());

				stringer.key("avatar");
				stringer.value(at.getAvatar());
				stringer.key("nickname");
				stringer.value(at.getNickname());

				stringer.endObject();
			}
			stringer.endArray();
			stringer.endObject();
		} catch (Exception e) {
			e.printStackTrace();
		}

		return stringer.toString();
	}

	/**
	 * Creates one styled TextView per title; with more than two titles the text drops to 14sp so
	 * they fit. Tab 0 starts black and the rest gray, the same coloring onPageSelected applies
	 * later.
	 */
	private void setTabs(String[] titles) {
		this.tabTextViews = new TextView[titles.length];
		for (int i = 0; i < titles.length; i++) {
			TextView tab = new TextView(getActivity(), null,
					R.attr.activityTakePhotoTabsTextView);
			if (titles.length > 2)
				tab.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14.0F);
			this.tabTextViews[i] = tab;
			this.tabTextViews[i].setText(titles[i]);
			if (i == 0)
				this.tabTextViews[i].setTextColor(Color.BLACK);
			else
				this.tabTextViews[i].setTextColor(Color.GRAY);
			this.tabTextViews[i].setGravity(Gravity.CENTER);
		}
		this.tabIndicator.setTabViews(this.tabTextViews, this.currentTab);
	}

	/**
	 * Does nothing on empty text; any non-empty text, even spaces, passes the check. The new
	 * fragment gets the activity's current selection and the keyword, and 1 is passed as the last
	 * argument to FragmentUtils.startFragment.
	 */
	final void search() {
		if (!TextUtils.isEmpty(searchEditText.getText().toString())) {
			hideKeyboard();
			Bundle bundle = new Bundle();
			bundle.putSerializable("PublisherSelectFragment.INTENT_EXTRA_AT_MAP",
					(Serializable) ((PublisherSelectActivity)getActivity())
							.getSelectedMap());
			bundle.putString(
					"me.papa.fragment.ARGUMENTS_KEY_EXTRA_SEARCH_KEYWORD",
					searchEditText.getText().toString());
			FragmentUtils.startFragment(getActivity(), new PublisherSelectFragmentSearch(),
					bundle, 1);
		}
	}

	/**
	 * Created once, lazily, on the child fragment manager so the pages are nested in this
	 * fragment; onCreateView and setAdapterTask both receive this same instance.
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
		// This fragment is both the click target for the action-bar buttons and the enclosing
		// instance that the inner StandardActionBar needs.
		return new SelectActionBar(this, this);
	}

	@Override
	public void onClick(View view) {
		// One handler for the action-bar search and confirm buttons, the clear button, the popup's
		// confirm_btn and the search bar's back button.
		switch (view.getId()) {
		case R.id.search:
			// The field takes focus before the keyboard is shown so typing goes into it.
			this.searchContainer.setVisibility(View.VISIBLE);
			this.searchEditText.requestFocus();
			showKeyboard();
			break;
		case R.id.clear_search_text:
			this.searchEditText.setText("");
			break;
		case R.id.confirm_btn:
			search();
			break;
		// atJson is built before the recent maps are touched, so the result holds only the current
		// selection, in the selected map's iteration order.
		case R.id.confirm:
			Intent intent = new Intent();
			Map selectedMap = ((PublisherSelectActivity) getActivity())
					.getSelectedMap();
			String atJson = buildAtJson(selectedMap);
			// Each picked entry goes into the static recent map for its type (papa, Sina, QQ or
			// Renren). Entries of any other type are not saved, and a key already present has its
			// value replaced.
			for (Map.Entry entry : (Set<Map.Entry>) selectedMap.entrySet()) {
				if (StringUtils.equals(
						((AtInfo) entry.getValue()).getType(),
						UserInfo.UserType.UserTypeHelios.getValue())) {
					PublisherSelectActivity.getRecentlyAtMapPapa().put(
							(String) entry.getKey(),
							(AtInfo) entry.getValue());
					continue;
				}
				if (StringUtils
						.equals(((AtInfo) entry.getValue()).getType(),
								UserInfo.UserType.UserTypeWeibo.getValue())) {
					PublisherSelectActivity.getRecentlyAtMapSina().put(
							(String) entry.getKey(),
							(AtInfo) entry.getValue());
					continue;
				}
				if (StringUtils
						.equals(((AtInfo) entry.getValue()).getType(),
								UserInfo.UserType.UserTypeQQConnect
										.getValue())) {
					PublisherSelectActivity.getRecentlyAtMapQQ().put(
							(String) entry.getKey(),
							(AtInfo) entry.getValue());
				} else if (StringUtils.equals(
						((AtInfo) entry.getValue()).getType(),
						UserInfo.UserType.UserTypeRenren.getValue())) {
					PublisherSelectActivity.getRecentlyAtMapRenren().put(
							(String) entry.getKey(),
							(AtInfo) entry.getValue());
				}
			}
			// Merges the four recent maps in the fixed order papa, Sina, QQ, Renren. If key k sits
			// in both the papa and QQ maps, LinkedHashMap keeps k in its papa position but with
			// the QQ value.
			LinkedHashMap recentMap = new LinkedHashMap();
			recentMap.putAll(PublisherSelectActivity
					.getRecentlyAtMapPapa());
			recentMap.putAll(PublisherSelectActivity
					.getRecentlyAtMapSina());
			recentMap.putAll(PublisherSelectActivity
					.getRecentlyAtMapQQ());
			recentMap.putAll(PublisherSelectActivity
					.getRecentlyAtMapRenren());
			// The saved JSON holds all remembered contacts, not just this selection.
			Preferences.getInstance(getActivity())
					.saveRecentlyAt(buildAtJson(recentMap));
			intent.putExtra(
					"PublisherSubmitFragment.INTENT_EXTRA_AT_JSON", atJson);
			((PublisherSelectActivity) getActivity()).setResult(Activity.RESULT_OK,
					intent);
			getActivity().finish();
			break;
		// Closes the popup first, then hides the search bar and keyboard.
		case R.id.search_back_btn:
			if (this.popupWindow != null) {
				this.popupWindow.dismiss();
				this.popupWindow = null;
			}
			this.searchContainer.setVisibility(View.GONE);
			hideKeyboard();
			break;
		default:
			break;
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater,
			ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(
				R.layout.fragment_publish_select_friend, null);
		viewPager = ((ViewPager) view
				.findViewById(R.id.publish_select_friend_view_pager));
		searchEditText = ((EditText) view
				.findViewById(R.id.search_edit_text));
		searchContainer = ((ViewGroup) view
				.findViewById(R.id.layout_search_container));
		// The search bar starts hidden and is shown only by the action-bar search button.
		searchContainer.setVisibility(View.GONE);
		clearButton = ((ImageView) view
				.findViewById(R.id.clear_search_text));
		searchEditText = ((EditText) view
				.findViewById(R.id.search_edit_text));
		// The view stored as searchButton is search_back_btn, whose click closes the search bar.
		searchButton = ((ImageView) view.findViewById(R.id.search_back_btn));
		searchButton.setOnClickListener(this);
		clearButton.setOnClickListener(this);
		searchEditText.setHint(Utils.getString(R.string.hint_search_friend));
		// The clear button starts visible only if the field already has text; SearchTextWatcher
		// keeps it in step after that.
		if (TextUtils.isEmpty(this.searchEditText.getText().toString()))
			this.clearButton.setVisibility(View.INVISIBLE);
		else {
			this.clearButton.setVisibility(View.VISIBLE);
		}
		searchEditText.addTextChangedListener(new SearchTextWatcher(this));
		searchEditText.setOnEditorActionListener(new SearchActionListener(this));
		searchEditText.setOnKeyListener(new SearchBackKeyListener(this));
		this.tabIndicator = ((ViewPagerIndicator) view
				.findViewById(R.id.publish_select_friend_vp_indicator));
		// The page listener recolors the tab titles and records currentTab on each swipe.
		this.tabIndicator.setViewPager(this.viewPager,
				new TabPageChangeListener(this));
		// The list always starts with the papa tab. For example, 3 gives papa, Sina and QQ, 4
		// gives papa alone, and 8 gives all four.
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

		// Attached only after setTabs, because getCount reads tabTextViews.length.
		this.viewPager.setAdapter(getPagerAdapter());
		return view;
	}

	@Override
	public void onPause() {
		super.onPause();
		// Leaving the screen always hides the search bar and keyboard, so it reopens closed.
		this.searchContainer.setVisibility(View.GONE);
		hideKeyboard();
	}

	@Override
	public void onResume() {
		// Clearing the text fires SearchTextWatcher, which with empty text hides the clear button
		// and dismisses any popup.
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
		public void onPageScrollStateChanged(int state) {
		}

		@Override
		public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
		}

		@Override
		public void onPageSelected(int position) {
			// Colors the selected tab black and the rest gray, then records position once the
			// index passes the last tab. With 3 tabs and position 1, the tabs become gray, black,
			// gray and currentTab becomes 1.
			for (int i = 0;; i++) {
				if (i >= this.fragment.tabTextViews.length) {
					this.fragment.currentTab = position;
					return;
				}
				if (position == i)
					this.fragment.tabTextViews[i].setTextColor(Color.BLACK);
				else
					this.fragment.tabTextViews[i].setTextColor(Color.GRAY);
			}
		}
	}

	static final class SearchTextWatcher implements TextWatcher {
		final PublisherSelectFragment fragment;

		SearchTextWatcher(PublisherSelectFragment fragment) {
			this.fragment = fragment;
		}

		@Override
		public void afterTextChanged(Editable editable) {
			// Empty text hides the clear button and drops the popup, so the next typed character
			// builds a fresh one.
			if (TextUtils.isEmpty(editable.toString())) {
				this.fragment.clearButton.setVisibility(View.INVISIBLE);
				if (this.fragment.popupWindow != null) {
					this.fragment.popupWindow.dismiss();
					this.fragment.popupWindow = null;
				}
			} else {
				this.fragment.clearButton.setVisibility(View.VISIBLE);
				// show the "search more" popup below the search bar while it is open
				if ((this.fragment.searchContainer.getVisibility() == View.VISIBLE)
						&& (this.fragment.popupWindow == null)) {
					View popupView = View.inflate(this.fragment.getActivity(),
							R.layout.item_friend_select_search_more, null);
					popupView.setFocusableInTouchMode(true);
					// -1 and -2 are MATCH_PARENT width and WRAP_CONTENT height.
					this.fragment.popupWindow = new PopupWindow(popupView, -1, -2);
					this.fragment.popupTextView = ((TextView) popupView
							.findViewById(R.id.confirm_btn));
					this.fragment.popupTextView
							.setOnClickListener(this.fragment);
					// The popup does not take focus, so keystrokes keep going to the search field
					// under it.
					this.fragment.popupWindow.setFocusable(false);
					this.fragment.popupWindow.setBackgroundDrawable(new BitmapDrawable());
					this.fragment.popupWindow.showAsDropDown(this.fragment.searchContainer, 0, 0);
				}
				// When the bar is hidden and no popup exists, the label update is skipped.
				// Otherwise typing "ab" formats the label string with "ab".
				if (this.fragment.popupWindow != null) {
					String label = String.format(
							AppContext.getContext()
									.getString(
											R.string.text_publish_select_friend_more_search),
							new Object[] { editable.toString() });
					this.fragment.popupTextView.setText(label);
				}
			}
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start,
				int count, int after) {
		}

		@Override
		public void onTextChanged(CharSequence s, int start,
				int before, int count) {
		}
	}

	static final class SearchActionListener implements TextView.OnEditorActionListener {
		final PublisherSelectFragment fragment;

		SearchActionListener(PublisherSelectFragment fragment) {
			this.fragment = fragment;
		}

		@Override
		public boolean onEditorAction(TextView textView, int actionId,
				KeyEvent event) {
			// Searches when the action comes without a KeyEvent, or on its key-down. Returns false so
			// default handling still runs.
			if (event == null || event.getAction() == KeyEvent.ACTION_DOWN)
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
		public boolean onKey(View view, int keyCode, KeyEvent event) {
			// Consumes the key only while the search bar is open. The key-down hides the bar, so
			// the matching key-up finds it hidden and is passed on.
			boolean handled = false;
			// back key closes the open search bar
			if ((keyCode == KeyEvent.KEYCODE_BACK)
					&& (this.fragment.searchContainer.getVisibility() == View.VISIBLE)) {
				handled = true;
				if (this.fragment.popupWindow != null) {
					this.fragment.popupWindow.dismiss();
					this.fragment.popupWindow = null;
				}
				this.fragment.searchContainer.setVisibility(View.GONE);
			}
			return handled;
		}
	}

	static final class SelectActionBar extends BaseFragment.StandardActionBar {
		private ImageView showButton;
		private ImageView confirmButton;
		final PublisherSelectFragment fragment;

		SelectActionBar(
				PublisherSelectFragment fragment,
				BaseFragment outer) {
			// StandardActionBar is an inner class of BaseFragment, so it must be constructed
			// through an enclosing instance, here the fragment itself.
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
		public View createRightView(LayoutInflater inflater,
				ViewGroup container) {
			// Inflated with a root, so view is container itself and the ids are found there.
			View view = inflater.inflate(
					R.layout.actionbar_right_publish_select_friend,
					container);
			this.showButton = ((ImageView) view.findViewById(R.id.search));
			this.showButton.setOnClickListener(this.fragment);
			this.confirmButton = ((ImageView) view.findViewById(R.id.confirm));
			this.confirmButton.setOnClickListener(this.fragment);
			return view;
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
		 * Maps position and selectType to a page so that the pages line up with setTabs' titles.
		 * For type 8 they are papa, $1 (Sina), $4 (QQweibo) and $6 (Renren); for type 7 they are
		 * papa, $2 and $5.
		 */
		@Override
		public Fragment getItem(int position) {
			switch (position) {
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
				switch (fragment.selectType) {
				case 3:
				case 8:
					return new PublisherSelectFragment$FollowPageAdapter$4(this);
				case 6:
				case 7:
					return new PublisherSelectFragment$FollowPageAdapter$5(this);
				}
			// Position 2 also reaches here when selectType is not 3, 6, 7 or 8. Any position above
			// 3 returns null.
			case 3:
				return new PublisherSelectFragment$FollowPageAdapter$6(this);
			default:
			break;

			}
			return null;
		}

		@Override
		public int getCount() {
			// Page count equals the tab count, so each title has exactly one page.
			return fragment.tabTextViews.length;
		}
	}

	/**
	 * Declares getting and setting a selection map, the same calls this fragment makes on
	 * PublisherSelectActivity.
	 */
	public interface OnFriendSelectedListener {
		Map getSelectedMap();

		void setSelectedMap(Map map);
	}

	/**
	 * Does no background work. onPostExecute, on the main thread, attaches the shared lazily built
	 * adapter. The fragment field has no constructor and must be assigned before execute.
	 */
	public static class setAdapterTask extends
			AsyncTask<Object, Object, Object> {
		PublisherSelectFragment fragment;

		@Override
		protected void onPostExecute(Object result) {
			fragment.viewPager.setAdapter(fragment.getPagerAdapter());
		}

		@Override
		protected Object doInBackground(Object... params) {
			return null;
		}
	}
}
