package me.papa.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.util.Log;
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

import me.papa.Preferences;
import me.papa.R;
import me.papa.activity.PublisherSelectActivity;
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

	private PublisherSelectFragment$FollowPageAdapter pagerAdapter;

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
	protected final PublisherSelectFragment$FollowPageAdapter getPagerAdapter() {
		if (this.pagerAdapter == null) {
			Log.e("PublisherSelectFragment", getActivity().toString());
			pagerAdapter = new PublisherSelectFragment$FollowPageAdapter(this,
					getChildFragmentManager());
		}
		return this.pagerAdapter;
	}

	@Override
	public ActionBarConfigurer getActionBarConfigurer() {
		return new PublisherSelectFragment$5(this, this);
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
		searchEditText.addTextChangedListener(new PublisherSelectFragment$2(this));
		searchEditText.setOnEditorActionListener(new PublisherSelectFragment$3(this));
		searchEditText.setOnKeyListener(new PublisherSelectFragment$4(this));
		this.tabIndicator = ((ViewPagerIndicator) localView
				.findViewById(R.id.publish_select_friend_vp_indicator));
		this.tabIndicator.setViewPager(this.viewPager,
				new PublisherSelectFragment$1(this));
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
}
