/*
 * Shows downloaded audio in a list backed by one OfflineListAdapter, which is created lazily by
 * bindScrollListener and also returned by getAdapter. The list is rebuilt through
 * constructAndPerformRequest(true, false) on resume, after a confirmed bulk delete and from
 * updateOfflineDate. Scroll positions, pause and visibility changes are passed on to the same
 * adapter, and updateAdapter posts a redraw through the handler.
 */
package me.papa.fragment;

import android.content.DialogInterface;
import android.view.View;
import android.widget.AbsListView;

import me.papa.R;
import me.papa.adapter.AbstractAdapter;
import me.papa.adapter.OfflineListAdapter;
import me.papa.audio.task.DownloadController;
import me.papa.database.MySqlLiteDataBase;
import me.papa.model.AudioOfflineInfo;
import me.papa.model.DiskCache;
import me.papa.model.PostInfo;
import me.papa.model.StagInfo;
import me.papa.widget.dialog.PapaDialogBuilder;

public class BaseOfflineFragment extends BaseListFragment implements View.OnClickListener {


	/**
	 * Null until the first bindScrollListener call, then reused for the life of the fragment.
	 */
	private OfflineListAdapter offlineAdapter;
	@Override
	public boolean isEnableAnalytics() {
		return true;
	}

    public void adapterCountChange() {

    }

	@Override
	protected void constructAndPerformRequest(boolean clearOnAdd,
			boolean loadMore) {

	}

	@Override
	public void onClick(View v) {
        switch (v.getId()) {
            // The compose action button closes the hosting activity.
            case R.id.actionbar_compose:
                getActivity().finish();
                break;
            default:
                break;
        }
	}

	@Override
	public void createPreviewList(int startIndex,
			int count, PostInfo clickedPost) {
		
	}

    @Override
    public void onDestroyView() {
        // The database singleton's data-change hook is set to null before the view is torn down.
        MySqlLiteDataBase.getInstance().setDataChange(null);
        super.onDestroyView();
    }

    /**
     * A downloaded audio whose file is gone cannot play; the user is told so.
     */
    public void onMissingItemClick(AudioOfflineInfo info) {
        if (getActivity() != null) {
            AlertDialogFragment.newInstance(getString(R.string.cannot_play), getString(R.string.cannot_play_reason), R.string.ok)
                    .show(getChildFragmentManager(), getSimpleName());
        }
    }

    /**
     * Clicking an item resumes the adapter.
     */
    public void onItemClick(int itemId, StagInfo clickedItem) {
        bindScrollListener().resume();
    }


	@Override
	protected void onCacheResult(DiskCache cache) {
		
	}

	@Override
	public void onPause() {
		super.onPause();
        bindScrollListener().onPause();
		bindScrollListener().resume();
	}

	@Override
	public void onResume() {
		super.onResume();
        constructAndPerformRequest(true, false);
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {
		// Passes the first visible row and the visible count to the adapter on every scroll event.
		bindScrollListener().setShowViewRange(firstVisibleItem, visibleItemCount);
	}

	@Override
	protected boolean shouldBindScrollListener() {
		return true;
	}

    @Override
    protected AbstractAdapter getAdapter() {
        return bindScrollListener();
    }

    /**
     * Creation needs getActivity, so the first call must happen while the fragment is attached.
     */
    protected OfflineListAdapter bindScrollListener(){
		if(offlineAdapter == null){
			offlineAdapter = new OfflineListAdapter(getActivity(), this);
			return offlineAdapter;
		}
        return offlineAdapter;
    }

	/**
	 * Casts whatever fragment sits in the main container; another fragment type there would throw
	 * ClassCastException.
	 */
	public OfflineHolderFragment getHolderFragment(){
		return (OfflineHolderFragment) getActivity().getSupportFragmentManager().findFragmentById(R.id.layout_container_main);
	}


	/**
	 * Deletion runs only from the confirmation's OK button: all offline entries for userId are
	 * removed, the list is reloaded and the adapter resumed.
	 */
	public void deleteByUser(final String userId) {
		final PapaDialogBuilder builder = new PapaDialogBuilder(getActivity());
		builder.setTitle(R.string.delete_all).setMessage(R.string.are_you_delete_all_user_offline)
				.setNegativeButton(R.string.cancel, null).setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						DownloadController.getInstance().deleteAllOfflineUser(userId);
						constructAndPerformRequest(true, false);
						bindScrollListener().resume();
					}
				}).create().show();

	}
	
	@Override
	protected void updateEmptyView() {
		if(emptyView != null) {
			// The empty-state text is shown only when the adapter holds zero rows.
			if(bindScrollListener().getCount() == 0) {
				emptyView.setText(getResources().getString(R.string.no_download));
				emptyView.setVisibility(View.VISIBLE);
			} else {
				emptyView.setVisibility(View.GONE);
			}
		}
	}

	@Override
	public void setUserVisibleHint(boolean isVisibleToUser) {
		super.setUserVisibleHint(isVisibleToUser);
		// Becoming visible to the user resumes the adapter.
		if(isVisibleToUser) {
			bindScrollListener().onResume();
		}
	}

	public void updateOfflineDate(){
		constructAndPerformRequest(true, false);
	}

	public void updateAdapter(){
		// Posting lets callers on any thread ask for a redraw that runs on the handler's thread.
		handler.post(new Runnable()
        {
            public void run()
            {
				bindScrollListener().notifyDataSetChanged();
            }
        });
	}
}
