/*
 * Holds two GiftRankFragment pages: page 0 the receive ranking, page 1 the send ranking. An
 * optional rank-type argument picks the starting time range for the first page fragment built, and
 * the selected page decides the action-bar title.
 */
package me.papa.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;

import me.papa.R;
import me.papa.actionbar.ActionBarConfigurer;

public class GiftRankHolderFragment extends ViewPageHolderFragment {

	public static final String ARGUMENTS_KEY_EXTRA_RANK_TYPE = "GiftRankHolderFragment.ARGUMENTS_KEY_EXTRA_RANK_TYPE";
    
    private String rankType;
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);
    	Bundle bundle = getArguments();
    	if (bundle != null) {
			rankType = bundle.getString(ARGUMENTS_KEY_EXTRA_RANK_TYPE);
		}
    }
    
    @Override
    public int getPageCount() {
    	return 2;
    }

    @Override
    public String[] getTabNames() {
        return new String[] {
                getString(R.string.receive_rank), getString(R.string.send_rank)
        };
    }
    
	/**
	 * True while page 0 (receive) is selected; getTitle reads it.
	 */
	boolean isFirstPage = true;

	@Override
	public ActionBarConfigurer getActionBarConfigurer() {
		return new StandardActionBar() {

			@Override
			public String getTitle() {
				return getString(!isFirstPage ? R.string.send_rank : R.string.receive_rank);
			}
		};
	}

	@Override
	public Fragment getFragmentItem(int position) {
		Fragment item = null;
		Bundle args = new Bundle();
		// "monthly" maps to range 1, "alltime" to 2 and any other non-empty value to 0; rankType
		// is then cleared, so only the first call passes a range and later pages start on weekly,
		// GiftRankFragment's default.
		if (!TextUtils.isEmpty(rankType)) {
			if ("monthly".equals(rankType)) {
				args.putInt(GiftRankFragment.ARGUMENTS_KEY_EXTRA_PAGER_POSITION, 1);
			} else if ("alltime".equals(rankType)) {
				args.putInt(GiftRankFragment.ARGUMENTS_KEY_EXTRA_PAGER_POSITION, 2);
			} else {
				args.putInt(GiftRankFragment.ARGUMENTS_KEY_EXTRA_PAGER_POSITION, 0);
			}
			rankType = null;
		}
		switch (position) {
		case 0:
			// The type flag means send mode, so position 0 gets the receive list; any position
			// other than 0 or 1 returns null.
			args.putBoolean(GiftRankFragment.ARGUMENTS_KEY_EXTRA_TYPE, false);
			item = new GiftRankFragment();
			item.setArguments(args);
			break;
		case 1:
			args.putBoolean(GiftRankFragment.ARGUMENTS_KEY_EXTRA_TYPE, true);
			item = new GiftRankFragment();
			item.setArguments(args);
			break;

		default:
			break;
		}
		return item;
	}

	@Override
	public void onPageSelected(int position) {
		isFirstPage = position == 0;
	}
}
