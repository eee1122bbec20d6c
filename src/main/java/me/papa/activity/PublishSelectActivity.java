/*
 * Lets the user pick people to @-mention. onCreate reads how many are already chosen, counts live
 * instances and loads recent mentions from preferences. createContentFragment then shows either a
 * search fragment or the holder fragment, which receives that count. Selections live in the static
 * mSelectedMap, reached through the OnFriendSelectedListener getter and setter, and
 * isSelectionOutOfBounds checks it against the server limit. onDestroy of the last live instance
 * clears both static maps.
 */
package me.papa.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.widget.Toast;

import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import me.papa.AppContext;
import me.papa.Preferences;
import me.papa.R;
import me.papa.fragment.BaseFragment;
import me.papa.model.ApiConstants;
import me.papa.model.AtInfo;
import me.papa.publish.fragment.PublishSelectHolderFragment;
import me.papa.publish.fragment.PublishSelectSearchFragmentPublish;
import me.papa.utils.Toaster;

public class PublishSelectActivity extends BaseFragmentActivity implements PublishSelectHolderFragment.OnFriendSelectedListener{
	
	public static final String ARGUMENT_EXTRA_SELECTION_COUNT = "PublisherSelectActivity.ARGUMENT_EXTRA_SELECTION_COUNT";
	public static final String ARGUMENT_EXTRA_SELECT_SEARCH = "PublisherSelectActivity.ARGUMENT_EXTRA_SELECT_SEARCH";


	/**
	 * Static and shared by every instance. onDestroy of the last open instance clears it, including
	 * a map installed through setSelectedMap.
	 */
	public static  Map<String,AtInfo> mSelectedMap = new LinkedHashMap<String,AtInfo>();//已经@的对象
	/**
	 * removeEldestEntry keeps at most five entries, dropping the oldest in insertion order once a
	 * sixth is put.
	 */
	public static LinkedHashMap<String,AtInfo> mRecentlyAtMapPapa = new LinkedHashMap<String,AtInfo>(){
		@Override
		protected boolean removeEldestEntry(Map.Entry<String, AtInfo> eldest) {
			return size() > 5;
		}
	};//最近@的对象
	/**
	 * Per instance and newest first, because loadRecentlyAts adds each stored entry with addFirst.
	 */
	private LinkedList<AtInfo> recentlyAts = new LinkedList<AtInfo>();

	public static LinkedHashMap<String, AtInfo> getRecentlyAtMapPapa() {
		return mRecentlyAtMapPapa;
	}


	private int selectionCount;
	private PublishSelectHolderFragment holderFragment;
	private static int sInstanceCount = 0;

	
	private void loadRecentlyAts(){
		Preferences prefs = Preferences.getInstance();
	    List<AtInfo> list;
	    
	    String recentlyAtString = prefs.getRecentlyAt();
	    if (!TextUtils.isEmpty(recentlyAtString)) {
	    	// The stored order is reversed in recentlyAts, while the map keeps only the last five
	    	// stored, e.g. seven stored entries A to G give recentlyAts G..A and a map holding
	    	// C..G.
	    	list = AtInfo.loadserializedList(recentlyAtString);
	    	for(int i=0;i<list.size();i++){
	    		AtInfo atInfo = list.get(i);
	    		recentlyAts.addFirst(atInfo);
	    		mRecentlyAtMapPapa.put(atInfo.getId(), atInfo);
	    	}
	    }
	}
	
	public static void showForResult(Activity activity, Intent intent, int requestCode){
		intent.setClass(activity, PublishSelectActivity.class);
		activity.startActivityForResult(intent, requestCode);
	}
	
	@Override
	protected void onCreate(Bundle arg0) {
		Intent intent = getIntent();
		// Read before super.onCreate, so the count is already set whenever the base class calls
		// createContentFragment.
		selectionCount = intent.getIntExtra(ARGUMENT_EXTRA_SELECTION_COUNT, 0);
		super.onCreate(arg0);
		sInstanceCount++;
		loadRecentlyAts();
		overridePendingTransition(R.anim.down_in, R.anim.alpha);
	}
	
	@Override
	protected BaseFragment createContentFragment() {
		Intent intent = getIntent();
		// On the search branch holderFragment stays null, so getPublisherSelectFragment returns
		// null.
		if (intent != null && intent.getBooleanExtra(ARGUMENT_EXTRA_SELECT_SEARCH, false)) {
			contentFragment = new PublishSelectSearchFragmentPublish();

			attachFragment(contentFragment);
		} else {
			contentFragment = holderFragment = new PublishSelectHolderFragment();
			Bundle args = new Bundle();
			args.putInt(ARGUMENT_EXTRA_SELECTION_COUNT, selectionCount);
			holderFragment.setArguments(args);

			attachFragment(holderFragment);
		}
		return contentFragment;
	}
	
	@Override
	public void finish() {
		super.finish();
		overridePendingTransition(R.anim.alpha, R.anim.down_out);
	}
	
	@Override
	public Map<String, AtInfo> getSelectedMap() {
		return mSelectedMap;
	}

	@Override
	public void setSelectedMap(Map<String, AtInfo> map) {
		// Replaces the static map, so every open instance sees the new map.
		mSelectedMap = map;
	}
	
	public PublishSelectHolderFragment getPublisherSelectFragment() {
		return holderFragment;
	}

	public List<AtInfo> getRecentlyAts_PaPa() {
		return recentlyAts;
	}
	
	@Override
	protected void onDestroy() {
		// Static state is wiped when the last open instance goes, so a new instance starts with no
		// selection and reloads its recents from preferences.
		if (--sInstanceCount <= 0) {
			sInstanceCount = 0;
			mSelectedMap.clear();
			mRecentlyAtMapPapa.clear();
		}
		recentlyAts.clear();
		super.onDestroy();
	}

	//选择的@列表是否超过上限
	public boolean isSelectionOutOfBounds(){
		// Example: limit 10, selectionCount 3 and 7 selected gives 10 >= 10, so it toasts and
		// returns true. A limit of 0 or below, or missing ApiConstants, always returns false.
		ApiConstants apiConstants = ApiConstants.getApiConstants();
		if(apiConstants != null){
			int maxCount = apiConstants.getPost_max_at_count();
			if(maxCount > 0 && (mSelectedMap.size()+selectionCount) >= maxCount){
			 	Toaster.toast(AppContext.getString(R.string.at_count_limit, maxCount), Toast.LENGTH_SHORT);
			 	return true;
			}
		}
		
		return false;
	}
}
