/*
 * Hosts the friend-picking screen used for mentions: a ViewPager with tab headers, a search entry,
 * and a done button that shows the selection count. onCreateView passes a single title, so the
 * pager has one page and the tab strip is hidden. Selected people are kept in
 * PublishSelectActivity's map, which the page fragments share. onAtSelectChanged relabels the done
 * button as that map changes, and a search result replaces the map wholesale. Done serializes the
 * map into the activity result, merges it into the recently-mentioned map, and persists that map
 * through Preferences before finishing.
 */
package me.papa.publish.fragment;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.ViewPager;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.LinkedHashMap;
import java.util.Map;

import me.papa.AppContext;
import me.papa.Preferences;
import me.papa.R;
import me.papa.actionbar.ActionBarConfigurer;
import me.papa.activity.PublishSelectActivity;
import me.papa.adapter.HolderPagerAdapter;
import me.papa.fragment.BaseFragment;
import me.papa.model.AtInfo;
import me.papa.widget.ActionbarButton;
import me.papa.widget.PagerSlidingTabStrip;

public class PublishSelectHolderFragment  extends BaseFragment implements View.OnClickListener{

	protected ActionbarButton doneButton;
	/**
	 * One view per title; FollowPageAdapter.getCount returns this array's length, so the array
	 * must exist before the adapter is queried.
	 */
	private View[] tabViews;
	private ViewPager pager;
	private PagerSlidingTabStrip tabStrip; // indicator

	private FollowPageAdapter pageAdapter;

	/**
	 * Builds every tab before attaching the adapter, because getCount reads tabViews. Titles use
	 * 14sp when there are more than two of them; the selected tab is red and the others dark gray.
	 */
	private void setupTabs(String[] titles, int selectedIndex) {
		tabViews = new View[titles.length];
		for (int i = 0, len = titles.length; i < len; i++) {
			View tabView = View.inflate(getActivity(), R.layout.layout_normal_tab, null);
			tabViews[i] =tabView;

			TextView view = (TextView) tabView.findViewById(R.id.tag_name);
			if (titles.length >2) {
				view.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
			}
			view.setText(titles[i]);
			if (i == selectedIndex) {
				view.setTextColor(AppContext.getColor(R.color.red));
			} else {
				view.setTextColor(AppContext.getColor(R.color.dark_gray));
			}
		}
		pager.setAdapter(getPageAdapter());
		tabStrip.bindViewPager(pager, tabViews);
		// With a single page there is nothing to switch between, so the strip is hidden.
		if(getPageAdapter().getCount() == 1){
			tabStrip.setVisibility(View.GONE);
		}
		tabStrip.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

			@Override
			public void onPageScrollStateChanged(int arg0) {
			}

			@Override
			public void onPageScrolled(int arg0, float arg1, int arg2) {
			}

			@Override
			public void onPageSelected(int position) {
				// Every tab is recoloured on each change, so exactly one tab shows red.
				for (int i = 0; i < tabViews.length; i++) {
					if (position == i) {
						TextView view = (TextView) tabViews[i].findViewById(R.id.tag_name);
						view.setTextColor(AppContext.getColor(R.color.red));
					} else {
						TextView view = (TextView) tabViews[i].findViewById(R.id.tag_name);
						view.setTextColor(AppContext.getColor(R.color.dark_gray));
					}
				}
			}
		});

	}

	/**
	 * Opens search in a new PublishSelectActivity; onActivityResult matches the same request code,
	 * 66.
	 */
	private void openSearch() {
		if (getActivity() != null) {
			Intent intent = new Intent();
			intent.putExtra("PublisherSelectActivity.ARGUMENT_EXTRA_SELECT_SEARCH", true);
			PublishSelectActivity.showForResult(getActivity(), intent, 66);
		}
	}

	protected FollowPageAdapter getPageAdapter() {
		if (pageAdapter == null) {
			// The child fragment manager nests the page fragments inside this fragment.
			pageAdapter = new FollowPageAdapter(getChildFragmentManager());
		}
		return pageAdapter;
	}

	@Override
	public ActionBarConfigurer getActionBarConfigurer() {
		return new StandardActionBar() {

			@Override
			public View customViewLeft(LayoutInflater inflater, ViewGroup frame) {
				final View v = inflater.inflate(me.papa.R.layout.actionbar_text, frame);
				ActionbarButton composeBtn = (ActionbarButton) v.findViewById(me.papa.R.id.actionbar_compose);
				composeBtn.setText(R.string.close);
				composeBtn.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						getActivity().onBackPressed();
					}
				});
				composeBtn.setEnabled(true);
				return v;
			}

			@Override
			public boolean showBackButton() {
				return false;
			}

			@Override
			public String getTitle() {
				return getActivity().getString(R.string.publish_select_title);
			}

			@Override
			public View customViewRight(LayoutInflater inflater, ViewGroup frame) {
				final View v = inflater.inflate(me.papa.R.layout.actionbar_text, frame);
				ActionbarButton composeBtn = (ActionbarButton) v.findViewById(me.papa.R.id.actionbar_compose);
				composeBtn.setText(R.string.done);
				// Kept in doneButton for onAtSelectChanged. With three people already selected,
				// for example, the label becomes the done text followed by "(3)".
				doneButton = composeBtn;

				if(((PublishSelectActivity)getActivity()).getSelectedMap().size()>0){
					doneButton.setText(PublishSelectHolderFragment.this.getString(R.string.done)+"("+((PublishSelectActivity)getActivity()).getSelectedMap().size()+")");
				}

				composeBtn.setOnClickListener(PublishSelectHolderFragment.this);
				composeBtn.setEnabled(true);
				return v;
			}


		};
	}

	@Override
	protected int getLayoutResource() {
		return R.layout.fragment_publish_select_friends;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only an OK result from the search request that carries data is applied.
		if (resultCode == PublishSelectActivity.RESULT_OK && requestCode == 66 && data != null) {
			Bundle extros = data.getBundleExtra("PublishCommitFragment.INTENT_EXTRA_AT_JSON");

			if (extros != null) {
				Map<String, AtInfo> mMapSelected = (Map<String, AtInfo>) extros.getSerializable("PublishCommitFragment.INTENT_EXTRA_AT_JSON");
				// The selection is replaced rather than merged: the static map is cleared and then
				// filled with the search result.
				PublishSelectActivity.mSelectedMap.clear();
				PublishSelectActivity.mSelectedMap.putAll(mMapSelected);
			}
		}
	}

	public void onAtSelectChanged(Map<String,AtInfo> selectedMap){
		// Requires the action bar to have been built already, since that is where doneButton is
		// assigned.
		if(selectedMap.size()== 0){
			doneButton.setText(R.string.done);
		} else {
			doneButton.setText(PublishSelectHolderFragment.this.getString(R.string.done)+"("+selectedMap.size()+")");
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()){
			case R.id.search:
				openSearch();
				break;
			case me.papa.R.id.actionbar_compose:
				Intent intent = new Intent();
				Map<String,AtInfo> mMapRet = ((PublishSelectActivity)getActivity()).getSelectedMap();
				String json = AtInfo.serialized(mMapRet);

				// Adds this selection to the recently-mentioned map; an entry whose key is already
				// present is overwritten.
				for(Map.Entry<String,AtInfo> entry : mMapRet.entrySet()){
					PublishSelectActivity.getRecentlyAtMapPapa().put(entry.getKey(), entry.getValue());
				}
				// Copying into a LinkedHashMap keeps the recent map's iteration order when it is
				// serialized into preferences.
				Map<String,AtInfo> mMapSave = new LinkedHashMap<>();
				mMapSave.putAll(PublishSelectActivity.getRecentlyAtMapPapa());
				Preferences.getInstance().saveRecentlyAt(AtInfo.serialized(mMapSave));

				// The result carries only the current selection as JSON, not the recent map.
				intent.putExtra("PublishCommitFragment.INTENT_EXTRA_AT_JSON", json);
				((PublishSelectActivity)getActivity()).setResult(PublishSelectActivity.RESULT_OK, intent);
				getActivity().finish();
				break;
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View root = inflater.inflate(getLayoutResource(), null);
		pager = (ViewPager) root.findViewById(R.id.pager);
		root.findViewById(R.id.search).setOnClickListener(this);
		tabStrip = (PagerSlidingTabStrip) root.findViewById(R.id.indicator);
		setupTabs(new String[] {
				getString(R.string.friends_papa)
		}, 0);


		return root;
	}

	@Override
	public void onPause() {
		super.onPause();
		// The keyboard is dismissed whenever the screen loses focus.
		hideKeyboard();
	}

	protected  class FollowPageAdapter extends HolderPagerAdapter {

		public FollowPageAdapter(FragmentManager fm) {
			super(fm);
		}

		@Override
		public int getCount() {
			return tabViews.length;
		}

		@Override
		public Fragment getItem(int position) {
			Fragment fragment = null;
			// Only position 0 maps to a fragment; any other position returns null.
			switch(position){
				case 0:
					fragment = PublishSelectPapaFragment.newInstance();
					break;
			}
			return fragment;
		}
	}

	/**
	 * Lets pages read and replace the shared map of selected people, keyed by String.
	 */
	public interface OnFriendSelectedListener {
		Map<String,AtInfo> getSelectedMap();
		void setSelectedMap(Map<String,AtInfo> mapNew);
	}

	/**
	 * loadInBackground is the hook for background work and returns null here; onPostExecute then
	 * rebinds holder's pager to its page adapter on the main thread.
	 */
	protected class setAdapterTask extends AsyncTask<Void, Void, Void>{
		PublishSelectHolderFragment holder;

		@Override
		protected Void doInBackground(Void... params) {
			return loadInBackground(params);
		}

		@Override
		protected void onPostExecute(Void adapter) {
			updateAdapter(adapter);
		}
		protected Void loadInBackground(Void... params){
			return null;
		}
		protected void updateAdapter(Void adapter){
			holder.pager.setAdapter(holder.getPageAdapter());
		}
	}

}
