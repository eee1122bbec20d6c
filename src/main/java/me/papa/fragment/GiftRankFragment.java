/*
 * Shows one gift ranking list, send or receive as chosen by the arguments, over three time ranges
 * (0 weekly, 1 monthly, 2 all-time) picked with tab text views. Each range has its own lazily
 * created GiftRankHolder holding its items, cursor and request. pagerPosition names the active
 * range, the shared GiftHolderAdapter is pointed at that holder's adapter, and list loads are
 * passed to that holder. Switching range swaps the holder in and loads its first page when it has
 * no items.
 */
package me.papa.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import me.papa.R;
import me.papa.adapter.AbstractAdapter;
import me.papa.adapter.GiftHolderAdapter;
import me.papa.model.GiftRankType;
import me.papa.widget.pulltorefresh.PullToRefreshListView;

/**
 * 礼物排行
 */
public class GiftRankFragment extends BaseListFragment implements View.OnClickListener{

	/**
	 * Argument keys for the starting range index and for send (true) or receive (false) mode.
	 */
	public static final String ARGUMENTS_KEY_EXTRA_PAGER_POSITION = "me.papa.fragment.GiftRangeHolderFragment.ARGUMENTS_KEY_EXTRA_PAGER_POSITION";
	public static final String ARGUMENTS_KEY_EXTRA_TYPE = "me.papa.fragment.GiftRangeHolderFragment.TYPE";
	
	/**
	 * With no arguments at all this stays false (receive); with arguments that lack the type key
	 * it becomes true.
	 */
	private boolean showSendRank;
	
	/**
	 * Active range: 0 weekly, 1 monthly, 2 all-time.
	 */
	private int pagerPosition;
	
	private GiftRankHolder weeklyHolder;
	private GiftRankHolder monthlyHolder;
	private GiftRankHolder allTimeHolder;
	
	private GiftHolderAdapter adapter;
	
	private LinearLayout titleLayout;
	
	private TextView allTimeTab;
	private TextView weeklyTab;
	private TextView monthlyTab;
	
	@Override
	public boolean isInViewPager() {
		return true;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (getArguments() != null) {
			pagerPosition = getArguments().getInt(ARGUMENTS_KEY_EXTRA_PAGER_POSITION, 0);
			showSendRank = getArguments().getBoolean(ARGUMENTS_KEY_EXTRA_TYPE, true);
		}
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.fragment_gift_range, null);
		
		titleLayout = (LinearLayout) rootView.findViewById(R.id.layout_title);
		
		allTimeTab = (TextView) rootView.findViewById(R.id.alltime);
		weeklyTab = (TextView) rootView.findViewById(R.id.weekly);
		monthlyTab = (TextView) rootView.findViewById(R.id.monthly);
				
		allTimeTab.setOnClickListener(this);
		weeklyTab.setOnClickListener(this);
		monthlyTab.setOnClickListener(this);
		
		// The list view is found before the base onCreateView runs; the tabs are then painted for
		// the starting range without changing pagerPosition.
		pullRefreshListView = (PullToRefreshListView)rootView.findViewById(R.id.list);
		super.onCreateView(inflater, container, savedInstanceState);
		applyRange(pagerPosition, true);
		
		return rootView;
	}

	@Override
	protected AbstractAdapter getAdapter() {
		return getGiftAdapter();
	}

	/**
	 * Tab-click path; for example tapping monthly while on weekly sets pagerPosition to 1 and
	 * shows the monthly holder's items.
	 */
	private void selectRange(int range) {
		applyRange(range, false);
	}
	
	// With refresh set only the tab colors are updated; selecting the current range again refreshes the list.
	private void applyRange(int range, boolean refresh) {
		if (refresh || range != pagerPosition) {
			switch (range) {
			case 0:
				weeklyTab.setTextColor(getResources().getColor(R.color.red));
				monthlyTab.setTextColor(getResources().getColor(R.color.dark_gray));
				allTimeTab.setTextColor(getResources().getColor(R.color.dark_gray));
				break;
			case 1:
				weeklyTab.setTextColor(getResources().getColor(R.color.dark_gray));
				monthlyTab.setTextColor(getResources().getColor(R.color.red));
				allTimeTab.setTextColor(getResources().getColor(R.color.dark_gray));
				break;
			case 2:
				weeklyTab.setTextColor(getResources().getColor(R.color.dark_gray));
				monthlyTab.setTextColor(getResources().getColor(R.color.dark_gray));
				allTimeTab.setTextColor(getResources().getColor(R.color.red));
				break;

			default:
				break;
			}
			
			// The new range becomes active and its holder, if any, is reset; getGiftAdapter then
			// creates the holder if needed, resets it again and rebinds the shared adapter before
			// notifying. On the first tap on monthly, monthlyHolder is null, so getGiftAdapter
			// builds it and its reset requests the first page because its adapter is empty.
			if (!refresh) {
				pagerPosition = range;
				switch (pagerPosition) {
				case 0:
					if (weeklyHolder != null) {
						weeklyHolder.reset();
					}
					break;
				case 1:
					if (monthlyHolder != null) {
						monthlyHolder.reset();
					}
					break;
				case 2:
					if (allTimeHolder != null) {
						allTimeHolder.reset();
					}
					break;

				default:
					break;
				}
				
				getGiftAdapter().notifyDataSetChanged();
			}
		} else {
			listRefreshing();
		}
	}
	
	/**
	 * Paging and refresh go to the active range's holder, passing only clear; loadMore is not
	 * used. The holder has to exist already, which getGiftAdapter ensures.
	 */
	@Override
	protected void constructAndPerformRequest(boolean clear, boolean loadMore) {
		switch (pagerPosition) {
		case 0:
			weeklyHolder.constructAndPerformRequest(clear);
			break;
		case 1:
			monthlyHolder.constructAndPerformRequest(clear);
			break;
		case 2:
			allTimeHolder.constructAndPerformRequest(clear);
			break;
			
		default:
			
			break;
		}
	}
	
	/**
	 * Runs on every adapter lookup and notify: each call resets the active holder, which copies
	 * its cursor and hasMore to this fragment and loads a first page when it has no items, then
	 * rebinds that holder's adapter at pagerPosition. An unknown position returns null.
	 */
	protected GiftHolderAdapter getGiftAdapter() {
		if (adapter == null) {
			adapter = new GiftHolderAdapter();
		}
		
		switch (pagerPosition) {
		case 0:
			if (weeklyHolder == null) {
				weeklyHolder = new GiftRankHolder(this, showSendRank, showSendRank ? GiftRankType.SEND_WEEKLY : GiftRankType.RECEIVE_WEEKLY);
			}
			weeklyHolder.reset();
			adapter.setAdapter(pagerPosition, weeklyHolder.getAdapter());
			break;
		case 1:
			if (monthlyHolder == null) {
				monthlyHolder = new GiftRankHolder(this, showSendRank, showSendRank ? GiftRankType.SEND_MONTHLY: GiftRankType.RECEIVE_MONTHLY);
			}
			monthlyHolder.reset();
			adapter.setAdapter(pagerPosition, monthlyHolder.getAdapter());
			break;
		case 2:
			if (allTimeHolder == null) {
				allTimeHolder = new GiftRankHolder(this, showSendRank, showSendRank ? GiftRankType.SEND_ALLTIME : GiftRankType.RECEIVE_ALLTIME);
			}
			allTimeHolder.reset();
			adapter.setAdapter(pagerPosition, allTimeHolder.getAdapter());
			break;

		default:
			return null;
		}
		return adapter;
	}
	
	/**
	 * Read by each holder's request to decide whether a response cache file is used.
	 */
	public boolean isNeedLoadCache() {
		return true;
	}
	
	public boolean isShowSendRank() {
		return showSendRank;
	}

	/**
	 * Maps the three tab ids to range indexes 0, 1 and 2.
	 */
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.weekly:
			selectRange(0);
			break;
		case R.id.monthly:
			selectRange(1);
			break;
		case R.id.alltime:
			selectRange(2);
			break;

		default:
			break;
		}
	}
}
