/*
 * Lists offline audio entries from the local database one page at a time, in a list whose
 * pull-to-refresh is disabled. loadData reads a page after a cursor, which is the last loaded
 * item's id. It replaces the items on clear, appends them otherwise, and sets whether a load-more
 * view shows. onResume and scrollToTopAndReload report through the optional CallBack whether
 * downloads exist, and database change notices are passed to the same CallBack while the view
 * exists.
 */
package me.papa.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ListView;

import java.util.ArrayList;

import me.papa.R;
import me.papa.adapter.AbstractAdapter;
import me.papa.adapter.OfflineListAdapter;
import me.papa.database.MySqlLiteDataBase;
import me.papa.model.AudioOfflineInfo;
import me.papa.model.DiskCacheResult;
import me.papa.widget.pulltorefresh.PullToRefreshBase;
import me.papa.widget.pulltorefresh.PullToRefreshListView;

public class OfflineFragment extends BaseOfflineFragment{

    /**
     * May be null. Every use checks for that, so without a CallBack the list still loads but
     * nobody is told.
     */
    CallBack callBack;

    public interface CallBack {
        public void onDataChanged();
        public void onEmpty();
    }

    @Override
    protected AbstractAdapter createAdapter() {
        return getAdapter();
    }

    @Override
    protected void onCacheLoaded(DiskCacheResult result) {
    }

    @Override
    protected void loadData(boolean clear) {
        // A null cursor asks for the first page. Otherwise the page continues after the saved id.
        final String startCursor = clear ? null : getNextCursorId();
        ArrayList<AudioOfflineInfo> offlineList = MySqlLiteDataBase.getInstance(getActivity()).listPage(startCursor);
        if(offlineList != null && offlineList.size() > 0){
            if (clear) {
                getAdapter().clearItem();
            }
            getAdapter().addItem(offlineList);
            getAdapter().notifyDataSetChanged();
            final AudioOfflineInfo lastInfo = offlineList.get(offlineList
                    .size() - 1);

            // The next page starts after the last row's id, stored as a string.
            setNextCursorId(String.valueOf(lastInfo.getId()));
            // Exactly 20 rows counts as a full page and allows another load; for example 13 rows
            // ends paging.
            setNeedLoadMore(offlineList.size() == 20);
        }else {
            if (clear) {
                getAdapter().clearItem();
            }
            getAdapter().notifyDataSetChanged();
            setNeedLoadMore(false);
        }
        pullToRefreshListView.showLoadMoreView(isNeedLoadMore());
    }

    public void clearItems() {
        getAdapter().clearItem();
    }

    public void reloadFirstPage() {
        loadData(true);
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        // Tells the adapter which rows are on screen. No other scroll handling happens here.
        getAdapter().setShowViewRange(firstVisibleItem, visibleItemCount);
    }

    public void scrollToTopAndReload() {
        final ListView refreshableView = pullToRefreshListView.getRefreshableView();
        refreshableView.setSelection(0);
        loadData(true);
        // onEmpty is sent only when the database reports no downloads after the reload.
        if(!MySqlLiteDataBase.getInstance(getActivity()).hasDownloads() && callBack != null){
            callBack.onEmpty();
        }
    }

    /**
     * The one adapter the base creates lazily, so createAdapter, the base and the other callers
     * share it.
     */
    protected OfflineListAdapter getAdapter() {
        return bindScrollListener();
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container,
            final Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_offline, container, false);

        pullToRefreshListView = (PullToRefreshListView) view.findViewById(R.id.listview);
        // The list is assigned before the base onCreateView is called. The base's returned view is
        // discarded and this layout is returned.
        pullToRefreshListView.setMode(PullToRefreshBase.Mode.DISABLED);
        super.onCreateView(inflater, container, savedInstanceState);
        // This listener is registered for as long as the view exists and is cleared in
        // onDestroyView, so the database holds no reference to this fragment afterwards.
        MySqlLiteDataBase.getInstance(getActivity()).setDataChange(dataChangeListener);
        return view;
    }

    @Override
    public void onDestroyView() {
        MySqlLiteDataBase.getInstance(getActivity()).setDataChange(null);
        super.onDestroyView();
    }

    @Override
    public void onPause() {
        super.onPause();
    }


    /**
     * Change notices only go to the CallBack. The list itself is reloaded by onResume and
     * scrollToTopAndReload.
     */
    private MySqlLiteDataBase.DataChange dataChangeListener = new MySqlLiteDataBase.DataChange() {
        @Override
        public void onDataChanged() {
            if(callBack != null){
                callBack.onDataChanged();
            }
        }
    };

    @Override
    public void onResume() {
        super.onResume();
        // With downloads present the first page is reloaded on every resume; otherwise the list is
        // left as it is and only onEmpty is sent.
        if(MySqlLiteDataBase.getInstance(getActivity()).hasDownloads()){
            loadData(true);
            if(callBack != null){
                callBack.onDataChanged();
            }
        }else {
            if(callBack != null){
                callBack.onEmpty();
            }
        }
    }

    public void setCallBack(CallBack callBack) {
        this.callBack = callBack;
    }
}
