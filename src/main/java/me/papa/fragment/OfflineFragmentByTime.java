/*
 * Shows the downloaded audio list ordered by time, loaded from the local database on each reload
 * instead of page by page. A footer under the list shows used and free storage, worked out on a
 * background task. constructAndPerformRequest clears the adapter, refills it with every stored
 * row, hides the load-more view and shows or hides the footer to match the row count. When this
 * page becomes visible it sets the database's time-tab flag. onPreRefresh builds the shared play
 * list from the preview list or, if that is empty, from the database.
 */
package me.papa.fragment;

import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.text.format.Formatter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;

import me.papa.AppContext;
import me.papa.R;
import me.papa.controller.PlayListController;
import me.papa.database.MySqlLiteDataBase;
import me.papa.model.AudioOfflineInfo;
import me.papa.model.PostInfo;
import me.papa.model.PostList;
import me.papa.model.StagInfo;
import me.papa.service.PreloadService;
import me.papa.task.BaseAsyncTask;
import me.papa.utils.CollectionUtils;
import me.papa.utils.FileUtils;
import me.papa.widget.pulltorefresh.PullToRefreshBase;
import me.papa.widget.pulltorefresh.PullToRefreshListView;

public class OfflineFragmentByTime extends BaseOfflineFragment {

    /**
     * Footer added below the list rows; it holds spaceView and is shown only while there are rows.
     */
    private ViewGroup footerView;
    /**
     * Last space task started; a new one is created only when none exists or the last one has
     * finished, so overlapping calls do not stack tasks.
     */
    private SpaceSizeTask spaceTask;
    TextView spaceView;

    public static OfflineFragmentByTime newInstance() {
        OfflineFragmentByTime fragment = new OfflineFragmentByTime();
        return fragment;
    }

    /**
     * Hides the footer and the space label; runs when the database query returns no rows.
     */
    private void registerPlayCallbacks() {
        footerView.setVisibility(View.GONE);
        spaceView.setVisibility(View.GONE);
    }

    private void showFooter() {
        footerView.setVisibility(View.VISIBLE);
        spaceView.setVisibility(View.VISIBLE);
    }

    @Override
    protected void setupAdapter() {
        // The item type is set before the base class builds the adapter.
        bindScrollListener().setItemType(0);
        super.setupAdapter();
    }

    @Override
    public void adapterCountChange() {
        // The 200 ms delay runs the reload after the adapter change has been handled. The list
        // then scrolls to the top, the rows and empty view are rebuilt, and the space text is
        // recalculated.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                pullToRefreshListView.getRefreshableView().setSelection(0);
                // for refresh emptyView
                constructAndPerformRequest(true, false);
                calculateSpace();
            }
        }, 200);
    }

    @Override
    protected void onInflateFooter(LayoutInflater inflater) {
        super.onInflateFooter(inflater);
        // Inflated with no parent, then added as a non-selectable footer with no data object.
        footerView = (ViewGroup) inflater.inflate(R.layout.layout_offline_footer, null, false);
        pullToRefreshListView.getRefreshableView().addFooterView(footerView, null, false);
        spaceView = (TextView) footerView.findViewById(R.id.text);
    }

    public void calculateSpace() {
        // Java's && binds tighter than ||, so a task starts when the label exists and no task was
        // made yet, or when the previous task has finished.
        if (spaceView != null && spaceTask == null || spaceTask.getStatus().equals(AsyncTask.Status.FINISHED)) {
            spaceTask = new SpaceSizeTask() {
                @Override
                protected void onPostExecute(Object result) {
                    showSpaceText((String) result);
                }

                protected void showSpaceText(String result) {
                    super.onPostExecute(result);
                    // Text is set only while resumed and only for a non-empty result, so a failed
                    // size lookup leaves the old text in place.
                    if (isResumed() && !TextUtils.isEmpty(result)) {
                        spaceView.setText(result);
                    }
                }
            };
            spaceTask.originalExecute(new Void[0]);
        }
    }

    @Override
    protected void constructAndPerformRequest(boolean isRefresh, boolean isAppend) {
        bindScrollListener().clearItem();
        // All stored offline items are fetched in one query with 0 and Integer.MAX_VALUE, the same
        // bounds the play-list queries below use; load-more is then turned off because the list is
        // not paged.
        ArrayList<AudioOfflineInfo> offlineInfoArrayList = MySqlLiteDataBase.getInstance().queryList(
                null, 0, Integer.MAX_VALUE, false);
        bindScrollListener().addItemDataForOffline(offlineInfoArrayList);
        bindScrollListener().notifyDataSetChanged();
        setNeedLoadMore(false);
        if (offlineInfoArrayList != null && offlineInfoArrayList.size() > 0) {
            showFooter();
        } else {
            pullToRefreshListView.showLoadMoreView(false);
            registerPlayCallbacks();
        }
        // isNeedLoadMore is false here, so the load-more view stays hidden in both branches.
        pullToRefreshListView.showLoadMoreView(isNeedLoadMore());
        updateEmptyView();
    }

    @Override
    protected int getLayoutResource() {
        return R.layout.fragment_no_actionbar_list;
    }

    @Override
    public void createPreviewList(int position, int currentPageSize, PostInfo playItem) {
        // If the database returns no posts, the preview controller keeps its current pid and list.
        PostList postList = MySqlLiteDataBase.getInstance().queryPlayList(null, 0, Integer.MAX_VALUE, false);
        if (!CollectionUtils.isEmpty(postList)) {
            previewController.setPid(getSimpleName());
            previewController.setPreviewList(postList);
        }
    }

    @Override
    public boolean isInViewPager() {
        return true;
    }

    @Override
    public boolean isNeedCreatePlayList() {
        return true;
    }

    @Override
    protected void onPreRefresh() {
        // create play list from downloaded audio list
        PostList postList = previewController.getCurrentPreviewList();
        // Falls back to the full downloaded list when no preview list is set.
        if (CollectionUtils.isEmpty(postList)) {
            postList = MySqlLiteDataBase.getInstance().queryPlayList(null, 0, Integer.MAX_VALUE, false);
        }
        if (!CollectionUtils.isEmpty(postList)) {
            PlayListController.getInstance().setPlayList(postList);
            // The play list is saved only when a non-empty list was just set.
            PreloadService.savePlayListService();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(getLayoutResource(), container, false);
        pullToRefreshListView = (PullToRefreshListView) view.findViewById(R.id.list);
        // Pull-to-refresh is turned off; the list reloads only through code calls such as
        // adapterCountChange and the holder's page changes.
        pullToRefreshListView.setMode(PullToRefreshBase.Mode.DISABLED);
        emptyView = (TextView) view.findViewById(R.id.no_result);
        // pullToRefreshListView and emptyView are assigned before the base onCreateView runs.
        super.onCreateView(inflater, container, savedInstanceState);
        return view;
    }

    @Override
    public void onItemClick(int position, StagInfo item) {
        bindScrollListener().resume();
    }

    @Override
    public void onResume() {
        super.onResume();
        calculateSpace();
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // Only gaining visibility changes the flag; losing visibility leaves it as it is.
        if (isVisibleToUser) {
            MySqlLiteDataBase.getInstance().setTabOrderTime(true);
        }
    }

    class SpaceSizeTask extends BaseAsyncTask {

        /**
         * Formats the downloaded-audio size and the free storage size with
         * Formatter.formatFileSize and puts both into the offline_space_content string. If either
         * lookup throws, the matching string stays null and the method returns null, so no text is
         * shown.
         */
        protected String formatSpaceText(Void... params) {
            String spaceText = null;
            String usedSpace = null;
            String leaveSpace = null;
            try {
                usedSpace = Formatter.formatFileSize(AppContext.getContext(), MySqlLiteDataBase.getInstance().queryDownloadedAudioSize());
                leaveSpace = Formatter.formatFileSize(AppContext.getContext(), FileUtils.getStorageAvailableSize());
            } catch (Exception e) {
                e.printStackTrace();
            }

            if (!TextUtils.isEmpty(leaveSpace) && !TextUtils.isEmpty(usedSpace)) {
                spaceText = String.format(AppContext.getContext().getString(R.string.offline_space_content),
                        usedSpace, leaveSpace);
            }
            return spaceText;
        }

        @Override
        protected Object doInBackground(Object... params) {
            // The params are cast to Void[] and are not read; calculateSpace starts the task with
            // an empty Void array.
            return formatSpaceText((Void[]) params);
        }
    } // class SpaceSizeTask
}
