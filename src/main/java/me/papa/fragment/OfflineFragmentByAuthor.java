package me.papa.fragment;

import me.papa.adapter.OfflineListAdapter;
import me.papa.database.MySqlLiteDataBase;

/**
 * Author page of the offline list: one row per author of downloaded posts, with the same space
 * footer as the download-time page. Tapping an author opens that author's downloads.
 */
public class OfflineFragmentByAuthor extends OfflineFragmentByTime {

    public static OfflineFragmentByAuthor newInstance() {
        return new OfflineFragmentByAuthor();
    }

    @Override
    protected void setupAdapter() {
        super.setupAdapter();
        bindScrollListener().setItemType(OfflineListAdapter.TYPE_USER);
    }

    /**
     * The download-time page reads the downloaded rows and sets the footer from them; the author
     * rows are then built from the same rows.
     */
    @Override
    protected void constructAndPerformRequest(boolean isRefresh, boolean isAppend) {
        super.constructAndPerformRequest(isRefresh, isAppend);
        bindScrollListener().addItemDataForUser(MySqlLiteDataBase.getInstance().queryListUser(0, Integer.MAX_VALUE));
        bindScrollListener().notifyDataSetChanged();
        updateEmptyView();
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // When this page becomes visible, the database is switched to author ordering.
        if (isVisibleToUser) {
            MySqlLiteDataBase.getInstance().setTabOrderTime(false);
        }
    }
}
