/*
 * Lets the user pick friends to mention, showing either a search fragment or a holder fragment
 * chosen by an intent extra. Selections live in a static map that the fragments reach through
 * getSelectedMap and setSelectedMap. Four static insertion-ordered maps each keep the five most
 * recent mentions for one account kind. The recent Papa mentions are loaded from preferences on
 * create into both a per-instance list and the Papa map, and every static collection is emptied
 * again on destroy. The count of friends already chosen, passed in by the caller, is added to the
 * current selection when checking the configured limit.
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
import me.papa.model.ApiConstants;
import me.papa.model.AtInfo;
import me.papa.publisher.fragment.PublisherSelectHolderFragment;
import me.papa.publisher.fragment.PublisherSelectSearchFragment;
import me.papa.utils.Toaster;

public class PublisherSelectActivity extends BaseFragmentActivity implements
        PublisherSelectHolderFragment.OnFriendSelectedListener {

    private PublisherSelectHolderFragment publisherSelectFragment;
    private int selectedFriendsCount;
    
    public static final String SELECTED_FRIENDS_COUNT = "PublisherSelectActivity.SELECTED_FRIENDS_COUNT";
    
    public static final String INTENT_EXTRA_SELECT_SEARCH = "PublisherSelectActivity.INTENT_EXTRA_SELECT_SEARCH";

    /**
     * This map is static, so it outlives the activity. onDestroy empties it, and setSelectedMap
     * swaps in another map for every caller of the getter.
     */
    public static Map<String, AtInfo> mSelectedMap = new LinkedHashMap<>();
    
    private LinkedList<AtInfo> recentlyAts = new LinkedList<AtInfo>();
    
    // 最多保留最近的5个
    public static LinkedHashMap<String, AtInfo> mRecentlyAtMapPapa = new LinkedHashMap<String, AtInfo>() {
        @Override
        protected boolean removeEldestEntry(Map.Entry<String, AtInfo> eldest) {
            // This check runs after each put. Once a sixth key goes in, the first inserted key is
            // dropped, so at most five stay.
            return size() > 5;
        }
    };
    
    private void loadRecentlyAts() {
    	String content = Preferences.getInstance().getRecentlyAt();
		if (!TextUtils.isEmpty(content)) {
			// Entries are prepended, so the list ends up in the reverse of the saved order, while
			// the map keeps the saved order. Loading seven entries leaves all seven in the list
			// but only the last five put in the map. A repeated id keeps its first position in the
			// map.
			List<AtInfo> list = AtInfo.loadserializedList(content);
			for (int i = 0; i < list.size(); i++) {
				AtInfo info = list.get(i);
				recentlyAts.addFirst(info);
				mRecentlyAtMapPapa.put(info.getId(), info);
			}
		}
    }

    public static LinkedHashMap<String, AtInfo> getRecentlyAtMapPapa() {
        return mRecentlyAtMapPapa;
    }

    /**
     * The recent @ of the other account kinds (Weibo, QQ, Renren), each kept like the Papa one:
     * the last five.
     */
    public static LinkedHashMap<String, AtInfo> mRecentlyAtMapSina = newRecentlyAtMap();
    public static LinkedHashMap<String, AtInfo> mRecentlyAtMapQQ = newRecentlyAtMap();
    public static LinkedHashMap<String, AtInfo> mRecentlyAtMapRenren = newRecentlyAtMap();

    private static LinkedHashMap<String, AtInfo> newRecentlyAtMap() {
        return new LinkedHashMap<String, AtInfo>() {
            @Override
            protected boolean removeEldestEntry(Map.Entry<String, AtInfo> eldest) {
                return size() > 5;
            }
        };
    }

    public static LinkedHashMap<String, AtInfo> getRecentlyAtMapSina() {
        return mRecentlyAtMapSina;
    }

    public static LinkedHashMap<String, AtInfo> getRecentlyAtMapQQ() {
        return mRecentlyAtMapQQ;
    }

    public static LinkedHashMap<String, AtInfo> getRecentlyAtMapRenren() {
        return mRecentlyAtMapRenren;
    }

    public static void showForResult(Activity from, Intent intent,
                                     int requestCode) {
        intent.setClass(from, PublisherSelectActivity.class);
        from.startActivityForResult(intent, requestCode);
    }

    @Override
    protected void initFragment() {
        final Intent intent = getIntent();
        // A missing intent or flag falls through to the holder fragment. Only that fragment gets
        // the preselected count as an argument and is kept for getPublisherSelectFragment, so in
        // search mode that getter returns null.
        if (intent != null && intent.getBooleanExtra(INTENT_EXTRA_SELECT_SEARCH, false)) {
            addFragment(new PublisherSelectSearchFragment());
        } else {
            publisherSelectFragment = new PublisherSelectHolderFragment();
            Bundle bundle = new Bundle();
            bundle.putInt(SELECTED_FRIENDS_COUNT, selectedFriendsCount);
            publisherSelectFragment.setArguments(bundle);
            addFragment(publisherSelectFragment);
        }
    }

    @Override
    public void finish() {
        super.finish();
        overridePendingTransition(R.anim.alpha, R.anim.down_out);
    }

    public PublisherSelectHolderFragment getPublisherSelectFragment() {
        return publisherSelectFragment;
    }
    
    @Override
    public Map<String, AtInfo> getSelectedMap() {
        return mSelectedMap;
    }
    
    @Override
    public void setSelectedMap(Map<String, AtInfo> selectedMap) {
        PublisherSelectActivity.mSelectedMap = selectedMap;
    }
    
    /**
	 * 本地保存的最近@Papa集合.
	 */
	public List<AtInfo> getRecentlyAts_PaPa() {
		return recentlyAts;
	}
	
	/**
	 * 已选数量加上本次选中的数量达到设定的max值时提示并返回true，
	 * 其他情况（没有设定max；没有达到max）返回false
	 */
	public boolean isSelectionOutOfBounds() {
        ApiConstants apiConstants = ApiConstants.getApiConstants();
        if (apiConstants != null) {
            int maxCount = apiConstants.getPost_max_at_count();
            if (maxCount > 0) {
                // The limit counts earlier picks too. With a max of 10, 3 picked before and 7 in
                // the map, 10 >= 10 shows the toast and returns true. A max of 0 or less, or no
                // constants at all, means there is no limit.
                if ((selectedFriendsCount + mSelectedMap.size()) >= maxCount) {
                    Toaster.toast(AppContext.getString(R.string.at_count_limit, maxCount), Toast.LENGTH_SHORT);
                    return true;
                }
            }
        }
		return false;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
	    Intent intent = getIntent();
	    // The count is read before super.onCreate so it is already set whenever initFragment
	    // copies it into the holder fragment's arguments.
	    selectedFriendsCount = intent.getIntExtra(SELECTED_FRIENDS_COUNT, 0);
		super.onCreate(savedInstanceState);
		loadRecentlyAts();
		overridePendingTransition(R.anim.down_in, R.anim.alpha);
	}
	
	@Override
	protected void onDestroy() {
	    // These maps are static and would otherwise carry selections and recent mentions into the
	    // next opening of this screen.
	    mSelectedMap.clear();
	    mRecentlyAtMapPapa.clear();
	    mRecentlyAtMapSina.clear();
	    mRecentlyAtMapQQ.clear();
	    mRecentlyAtMapRenren.clear();
	    recentlyAts.clear();
	    super.onDestroy();
	}
}
