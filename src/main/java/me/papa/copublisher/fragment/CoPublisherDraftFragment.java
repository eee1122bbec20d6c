/*
 * Lists the user's co-publisher drafts for one photo template, with pull-to-refresh and paging,
 * and lets a draft be deleted from a long-press dialog. show puts the template into the
 * "photo_template" argument and opens the fragment in a new activity. onCreate reads that argument
 * back, and constructAndPerformRequest passes it to each FetchCoPublisherDraftRequest.
 * DraftCallbacks fill the adapter, while deletion uses a separate one-off request and removes the
 * item locally on success.
 */
package me.papa.copublisher.fragment;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.List;

import me.papa.AppContext;
import me.papa.R;
import me.papa.actionbar.ActionBarConfigurer;
import me.papa.adapter.AbstractAdapter;
import me.papa.adapter.CoPublishDraftAdapter;
import me.papa.api.AbstractApiCallbacks;
import me.papa.api.AbstractStreamingApiCallbacks;
import me.papa.api.ApiResponse;
import me.papa.api.request.CoPublisherDeleteDraftRequest;
import me.papa.copublisher.request.FetchCoPublisherDraftRequest;
import me.papa.fragment.BaseListFragment;
import me.papa.http.ResponseMessage;
import me.papa.listener.CoPublishDraftClickListener;
import me.papa.model.response.BaseListResponse;
import me.papa.model.CoPublishDraftInfo;
import me.papa.model.response.LooseListResponse;
import me.papa.model.Meta;
import me.papa.utils.CollectionUtils;
import me.papa.utils.FragmentUtils;
import me.papa.utils.Toaster;
import me.papa.widget.dialog.PapaDialogBuilder;
import me.papa.widget.pulltorefresh.PullToRefreshListView;

public class CoPublisherDraftFragment extends BaseListFragment implements CoPublishDraftClickListener {

	private static final String TAG = CoPublisherDraftFragment.class.getSimpleName();

	private DraftCallbacks callbacks;

	private FetchCoPublisherDraftRequest request;

	/**
	 * Only a non-null response with a non-empty list is valid. An empty page leaves the cursor and
	 * load-more state as they were.
	 */
	private boolean isValidDraftResponse(BaseListResponse<CoPublishDraftInfo> response) {
		if (response == null || response.getLooseListResponse() == null
				|| CollectionUtils.isEmpty(response.getLooseListResponse().getList())) {
			return false;
		} else {
			return true;
		}
	}

	/**
	 * Entry point: the template key used here must match the one onCreate reads.
	 */
	public static void show(Activity activity, String photoTemplate) {
		Bundle bundle = new Bundle();
		bundle.putString("photo_template", photoTemplate);
		FragmentUtils.navigateToInNewActivity(activity, new CoPublisherDraftFragment(), bundle);
	}

	private CoPublishDraftAdapter adapter;

	/**
	 * Stays null when no arguments were given, and is then passed to perform as null.
	 */
	private String photoTemplate;
	
	protected CoPublishDraftAdapter getAdapter() {
		// The fragment is passed for both arguments. It also implements
		// CoPublishDraftClickListener, whose onLongItemClick it overrides below.
		if(adapter == null)
			adapter = new CoPublishDraftAdapter(getActivity(), this, this);
		return adapter;
	}

	@Override
	protected void constructAndPerformRequest(boolean clearOnAdd) {
		if (getActivity() == null) {
			Log.d(TAG, "Fragment not attached to Activity");
			return;
		}

		// isLoading is flipped by DraftCallbacks on start and finish, so overlapping fetches are
		// dropped.
		if (isLoading) {
			Log.d(TAG, "Is loading already set, not performing request");
			return;
		}

		if (this.callbacks == null) {
			this.callbacks = new DraftCallbacks();
		}
		
		if(request == null){
			request = new FetchCoPublisherDraftRequest(this, callbacks);
		}
		
		// The same flag goes to the request and to the callbacks, so the adapter is cleared only
		// for a refresh.
		request.setClearOnAdd(clearOnAdd);
		callbacks.setClearOnAdd(clearOnAdd);
		request.perform(photoTemplate);
	}

	protected AbstractAdapter getAbstractAdapter() {
		return getAdapter();
	}

	@Override
	public ActionBarConfigurer getActionBarConfigurer() {
		return new StandardActionBar() {
			@Override
			public String getTitle() {
				return AppContext.getContext().getString(R.string.my_co_publisher_draft);
			}
		};
	}
	
	@Override
	protected int getLayoutResource() {
		return R.layout.fragment_normal_list;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Bundle bundle = getArguments();
		if (bundle != null) {
			photoTemplate = bundle.getString("photo_template");
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(getLayoutResource(), container, false);
		pullToRefreshListView = (PullToRefreshListView) view.findViewById(R.id.list);
		noResultView = (TextView) view.findViewById(R.id.no_result);
		
		super.onCreateView(inflater, container, savedInstanceState);
		
		return view;
	}
	
	@Override
	public void onLongItemClick(int position, final CoPublishDraftInfo draftInfo) {
		DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// A new delete request is built for each choice. On success, draftInfo is removed
				// from the adapter list through List.remove(Object), which matches by equals.
				CoPublisherDeleteDraftRequest request = new CoPublisherDeleteDraftRequest(getActivity(), getLoaderManager(), new AbstractApiCallbacks<Meta>() {

					@Override
					protected void onResponse(ApiResponse<Meta> response) {
						Toaster.toastLong(R.string.delete_err);
					}

					@Override
					protected void onSuccess2(Meta meta) {
						if(getAdapter() != null && !CollectionUtils.isEmpty(getAdapter().getList())){
							getAdapter().getList().remove(draftInfo);
						}
						
						// After the view is destroyed getView returns null, so the list and empty
						// view are only refreshed while the view exists.
						if(getView() != null){
							getAdapter().notifyDataSetChanged();
							updateEmptyView();
						}
					}
					
				});
				request.perform(draftInfo.getId());
				
			}
		};
		
		PapaDialogBuilder builder = new PapaDialogBuilder(getActivity());
		builder.setItems(new String[]{getString(R.string.delete)}, listener );
		builder.create().show();
		
	}
	
	private class DraftCallbacks extends AbstractStreamingApiCallbacks<BaseListResponse<CoPublishDraftInfo>> {

		private boolean clearOnAdd;

		@Override
		protected void onResponse(ApiResponse<BaseListResponse<CoPublishDraftInfo>> response) {
			// The message is shown and the adapter notified before super.onResponse, the reverse
			// of the discovery fragment's order.
			ResponseMessage.show(AppContext.getContext(), response);
			getAdapter().notifyDataSetChanged();
			super.onResponse(response);
		}

		@Override
		protected void onSuccess2(BaseListResponse<CoPublishDraftInfo> response) {
			if (clearOnAdd) {
				getAdapter().clearItem();
			}
			// Reset right after the optional clear, so only the first success after a refresh
			// empties the list.
			this.clearOnAdd = false;
			if (isValidDraftResponse(response)) {
				LooseListResponse<CoPublishDraftInfo> loose = response.getLooseListResponse();
				List<CoPublishDraftInfo> draftInfos = loose.getList();
				getAdapter().addItem(draftInfos);
				setNeedLoadMore(loose.getHasMore());
				setNextCursorId(loose.getNextCursorId());
			}
			getAdapter().notifyDataSetChanged();
			updateEmptyView();
			
			// The footer shows only while the last valid page reported hasMore.
			if (pullToRefreshListView != null) {
				pullToRefreshListView.showLoadMoreView(isNeedLoadMore());
			}

		}

		protected void setClearOnAdd(boolean clearOnAdd) {
			this.clearOnAdd = clearOnAdd;
		}
		

		@Override
		public void onRequestFinished() {
			// Pairs with onRequestStart to release the isLoading guard.
			toggleLoading();
			if (pullToRefreshListView != null) {
				pullToRefreshListView.onRefreshComplete();
			}
		}

		@Override
		public void onRequestStart() {
			toggleLoading();
		}

	}

}
