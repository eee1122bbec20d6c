package me.papa.fragment;

import java.util.List;

import me.papa.api.AbstractStreamingApiCallbacks;
import me.papa.api.ApiResponse;
import me.papa.model.response.BaseListResponse;
import me.papa.model.DailySpankInfo;
import me.papa.model.response.LooseListResponse;
import me.papa.utils.CollectionUtils;
import me.papa.utils.Toaster;

/**
 * Request callbacks for the list. refreshing decides whether a successful page replaces the rows
 * or is appended to them.
 */
public class DailySpankListFragment$StreamingRequestCallbacks extends AbstractStreamingApiCallbacks {

		@Override
		protected final void onSuccess(Object data) {
			final BaseListResponse btr = (BaseListResponse) data;

			// Rows are cleared only on success, so a failed refresh keeps the old rows visible.
			if (this.refreshing) {
				outerFragment.ensureAdapter().clearItem();
			}
			// Reset so that later load-more pages are appended.
			this.refreshing = false;

			LooseListResponse lltr = btr.getLooseListResponse();
			// With no list response, the cursor and hasMore keep their previous values.
			if (lltr != null) {
				List<DailySpankInfo> dailyLists = lltr.getList();
				if (!CollectionUtils.isEmpty(dailyLists)) {
					outerFragment.ensureAdapter().addItem(
							dailyLists);
				}
				outerFragment.setNextCursorId(lltr
						.getNextCursorId());
				outerFragment.setNeedLoadMore(lltr.getHasMore());
			}

			outerFragment.listView.setFooterVisible(outerFragment.isNeedLoadMore());
			outerFragment.ensureAdapter().notifyDataSetChanged();
		}

		@Override
		protected final void onResponse(ApiResponse response) {
			Toaster.showLong(outerFragment.getActivity(),
					2131558498);
			outerFragment.ensureAdapter().notifyDataSetChanged();
			super.onResponse(response);
		}

		@Override
		public final void onRequestFinished() {
			outerFragment.toggleLoading();
			outerFragment.listView.onRefreshComplete();
		}

		protected DailySpankListFragment$StreamingRequestCallbacks(DailySpankListFragment p1) {
			super();
			this.outerFragment = p1;
		}

		boolean refreshing;
		
		final DailySpankListFragment outerFragment;

		@Override
		public final void onRequestStart() {
			outerFragment.toggleLoading();
		}

}
