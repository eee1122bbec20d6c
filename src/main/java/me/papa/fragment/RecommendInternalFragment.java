/*
 * Shows a pull-to-refresh list of recommended contacts, first from a disk cache and then from a
 * background loader that rebuilds the list with InternalUtil. onCacheLoaded fills the adapter from
 * a valid cache and then, if the network is up, starts the loader; a pull refresh destroys and
 * restarts the same loader id. Each fresh list, ignore or block result is written back to the
 * cache file through cacheList on a new thread. Long-press asks to ignore a contact, tapping opens
 * the profile, and followUser and blockUser park the chosen entry in selectedInfo, which their
 * callbacks capture at construction and clear when the request ends.
 */
package me.papa.fragment;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.content.Loader;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import me.papa.AppContext;
import me.papa.Preferences;
import me.papa.R;
import me.papa.adapter.AbstractAdapter;
import me.papa.adapter.InternalAdapter;
import me.papa.api.AbstractApiCallbacks;
import me.papa.api.ApiHttpClient;
import me.papa.api.ApiResponse;
import me.papa.api.request.BlackListRequest;
import me.papa.api.request.FollowRequest;
import me.papa.api.request.RecommendIgnoreRequest;
import me.papa.http.ResponseMessage;
import me.papa.loader.RecommendInternalLoader;
import me.papa.model.DiskCacheResult;
import me.papa.model.InternalInfo;
import me.papa.model.Meta;
import me.papa.model.response.LooseListResponse;
import me.papa.model.UserInfo;
import me.papa.service.AuthHelper;
import me.papa.store.UserStore;
import me.papa.utils.CacheObjectUtil;
import me.papa.utils.FragmentUtils;
import me.papa.utils.GatherUtil;
import me.papa.utils.InternalUtil;
import me.papa.utils.LoaderUtil;
import me.papa.utils.StringUtils;
import me.papa.utils.Toaster;
import me.papa.widget.PapaDialogBuilder;
import me.papa.widget.PullToRefreshBase;
import me.papa.widget.PullToRefreshListView;

public class RecommendInternalFragment extends BaseListFragment {

    /**
     * Only getInternalAdapter reads or creates this, so going through that method guarantees the
     * adapter exists.
     */
    private InternalAdapter internalAdapter;

    protected UserInfo currentUser;

    /**
     * Set in onCreate only when a user is logged in, otherwise null; the loader passes it as it is
     * to InternalUtil.buildList.
     */
    String currentUserId;

    /**
     * Entry of the pending follow or block request: set by followUser and blockUser, copied by the
     * callback constructors, and cleared on both success and error.
     */
    InternalInfo selectedInfo;

    /**
     * Set in onCreateView; tapping it opens InviteHolderFragment.
     */
    TextView emptyView;

    /**
     * Null until onCreateView runs; each setup method returns early while it is null.
     */
    protected PullToRefreshListView listView;

    @Override
    protected void setupAdapter() {
        // Before onCreateView nothing is attached; the adapter goes onto the inner list view, not
        // the pull-to-refresh wrapper.
        if (listView != null) {
            ((PullToRefreshListView.InternalListView) listView.getRefreshableView()).setAdapter(getAdapter());
        }
    }

    @Override
    protected void setupRefreshListener() {
        if (listView == null) {
            return;
        }
        listView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Without a network the refresh ends at once through onLoadFailed, which also
                // resets the pulled header.
                ApiHttpClient.init(AppContext.getContext());
                if (!ApiHttpClient.isNetworkAvailable()) {
                    onLoadFailed();
                } else {
                    // sendBroadcastSync runs the local receivers before returning, so they finish
                    // before the loader restarts.
                    LocalBroadcastManager.getInstance(getActivity()).sendBroadcastSync(new Intent("me.papa.new_message"));
                    // Destroying first makes restartLoader call onCreateLoader again, so the list
                    // is rebuilt; onLoadFinished then replaces the entries and ends the refresh
                    // indicator.
                    getActivity().getSupportLoaderManager().destroyLoader(R.id.loader_recommend_internal);
                    getActivity().getSupportLoaderManager().restartLoader(R.id.loader_recommend_internal, null, new InternalLoaderCallbacks(RecommendInternalFragment.this, (byte) 0));
                }
            }
        });
    }

    /**
     * Loading here is driven by onCacheLoaded and the refresh listener instead, so this hook does
     * nothing.
     */
    @Override
    protected void loadData(boolean needCache) {

    }

    @Override
    protected void onCacheLoaded(DiskCacheResult cacheResult) {
        // Cached entries are appended, not cleared; when the loader finishes, onLoadFinished
        // clears them and puts in the fresh list.
        if (isValidCache(cacheResult)) {
            List list = cacheResult.getLooseListResponse().getList();
            getInternalAdapter().addItem(list);
            setNextCursorId(cacheResult.getLooseListResponse().getNextCursorId());
            setNeedLoadMore(cacheResult.getLooseListResponse().getHasMore());
            getInternalAdapter().notifyDataSetChanged();
        }

        // The network check runs whether or not the cache was valid, so an empty cache with no
        // network still shows the load error.
        ApiHttpClient.init(AppContext.getContext());
        if (!ApiHttpClient.isNetworkAvailable()) {
            onLoadFailed();
        } else {
            // initLoader reuses a loader already registered under this id instead of creating a
            // new one.
            getActivity().getSupportLoaderManager().initLoader(R.id.loader_recommend_internal, null, new InternalLoaderCallbacks(this, (byte) 0));
        }
    }

    @Override
    protected void setupItemLongClickListener() {
        if (listView == null) {
            return;
        }
        ((PullToRefreshListView.InternalListView) listView.getRefreshableView()).setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> adapterView, View view, int pos, long id) {
                // pos counts header rows too: with 1 header and 5 entries, pos 3 passes the check
                // and maps to list index 2.
                int headerViewsCount = getListHeaderViewsCount();
                int count = getInternalAdapter().getCount();
                if (pos >= 0 && pos < (headerViewsCount + count)) {
                    final int realPos = pos - headerViewsCount;
                    final InternalInfo info = getInternalAdapter().getList().get(realPos);
                    // The contact's name is put into the str_ignore_fri format to build the dialog
                    // title.
                    String title = String.format(AppContext.getContext().getString(R.string.str_ignore_fri), info.getUser().getName());
                    Dialog confirmDialog = new PapaDialogBuilder(getActivity()).setMessage(R.string.confirm_ignore_friend).setTitle(title).
                            setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // The entry taken when the dialog opened is read again when
                                    // OK is pressed.
                                    String userId = info.getUser().getId();
                                    if (!TextUtils.isEmpty(userId)) {
                                        // IgnoreCallbacks keeps the same InternalInfo object so it
                                        // can find the row by identity later, even if the list
                                        // order changed meanwhile.
                                        RecommendIgnoreRequest request = new RecommendIgnoreRequest(getActivity(), getLoaderManager(), new IgnoreCallbacks(RecommendInternalFragment.this, info));
                                        request.perform(userId);
                                    }
                                }
                            }).setNegativeButton(R.string.cancel, null).getDialog();
                    confirmDialog.show();
                    return true;
                }
                return false;
            }
        });
    }

    @Override
    protected AbstractAdapter getAdapter() {
        return getInternalAdapter();
    }

    /**
     * Created on first use, with this fragment passed so the adapter's row buttons can call
     * followUser and blockUser.
     */
    protected InternalAdapter getInternalAdapter() {
        if (internalAdapter == null) {
            internalAdapter = new InternalAdapter(getActivity(), this);
        }
        return internalAdapter;
    }

    @Override
    protected String getCacheFileName() {
        // loadCachedResponse and SaveInternalCacheRunnable hard-code this same name under the app
        // cache directory, so all three must change together.
        return "recommend_internal_v2.json";
    }

    @Override
    protected LooseListResponse loadCachedResponse() {
        LooseListResponse cachedResponse = null;
        // Returns null when detached, when reading fails or when the stored object is not a
        // LooseListResponse; the exceptions are only printed.
        if (getActivity() != null) {
            try {
                cachedResponse = (LooseListResponse) CacheObjectUtil.readObject(AppContext.getContext().getCacheDir() + File.separator + "recommend_internal_v2.json");
            } catch (ClassCastException cce) {
                cachedResponse = null;
                cce.printStackTrace();
            } catch (Exception e) {
                cachedResponse = null;
                e.printStackTrace();
            }
        }
        return cachedResponse;
    }

    @Override
    protected void setupItemClickListener() {
        if (listView == null) {
            return;
        }
        ((PullToRefreshListView.InternalListView) listView.getRefreshableView()).setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int pos, long id) {
                // Same header offset as the long-click handler; rows whose item or user is missing
                // are ignored.
                int headerViewsCount = getListHeaderViewsCount();
                int count = getInternalAdapter().getCount();
                if (pos >= 0 && pos < (headerViewsCount + count)) {
                    InternalInfo item = (InternalInfo) getInternalAdapter().getItem(pos - headerViewsCount);
                    if (item != null && item.getUser() != null) {
                        // Before the profile opens, the user's statistics are logged and the user
                        // is stored in UserStore under its id.
                        GatherUtil.saveStatisticLog(item.getUser().getStatistics());
                        UserStore.getInstance(getActivity()).put(item.getUser().getId(), item.getUser());
                        Bundle args = new Bundle();
                        // The profile receives only the user id, under this extra key.
                        args.putString("me.papa.fragment.ProfileFragment.EXTRA_USER_ID", item.getUser().getId());
                        FragmentUtils.replaceFragment(getActivity().getSupportFragmentManager(), new ProfileFragment(), args);
                    }
                }
            }
        });
    }

    final void onLoadFailed() {
        // Toast and list reset are posted through handler rather than run inline; resetting the
        // header and hiding the footer stops a failed refresh from leaving its spinner shown.
        handler.post(new Runnable() {
            @Override
            public void run() {
                Toaster.showShort(getActivity(), R.string.text_load_error);
                if (listView != null) {
                    listView.resetHeaderState();
                    listView.setFooterVisible(false);
                }
            }
        });
    }

    /**
     * True only when the entry, its user and a non-empty user id all exist; it guards every
     * request and callback update below.
     */
    private static boolean hasUserId(InternalInfo internalInfo) {
        return internalInfo != null && internalInfo.getUser() != null && !TextUtils.isEmpty(internalInfo.getUser().getId());
    }

    // Writes the loaded list to the disk cache on a background thread.
    void cacheList(List list) {
        LooseListResponse response = new LooseListResponse();
        // The new ArrayList is a snapshot, so later adapter changes do not alter what the thread
        // writes; only the list is set, not a cursor or hasMore flag.
        response.setList(new ArrayList(list));
        new Thread(new SaveInternalCacheRunnable(this, response)).start();
    }

    // Shows the empty hint when the adapter has no entries.
    protected void updateEmptyView() {
        if (getInternalAdapter().getCount() == 0) {
            emptyView.setText(R.string.recommend_internal_empty);
            emptyView.setVisibility(View.VISIBLE);
        } else {
            emptyView.setVisibility(View.GONE);
        }
    }

    /**
     * Called at the end of every follow and block callback, on success and on error alike.
     */
    void clearSelectedInfo() {
        selectedInfo = null;
    }

    @Override
    public ActionBarConfigurer getActionBarConfigurer() {
        return null;
    }

    @Override
    protected int getLoaderId() {
        // A fresh id from LoaderUtil on each call; the contact loader itself uses
        // R.id.loader_recommend_internal directly.
        return LoaderUtil.getUniqueId();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The logged-in user is read once here, so currentUserId stays fixed for this fragment's
        // lifetime.
        currentUser = AuthHelper.getInstance().getCurrentUser();
        if (currentUser != null) {
            currentUserId = currentUser.getId();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View fragmentView = inflater.inflate(R.layout.list_recommend_internal, container, false);
        // listView and emptyView are assigned before super.onCreateView, so setup methods run from
        // there find them set; the base's returned view is not used.
        listView = (PullToRefreshListView) fragmentView.findViewById(R.id.lvContact);
        emptyView = (TextView) fragmentView.findViewById(R.id.tv_loose_list_empty);
        emptyView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                InviteHolderFragment fragment = new InviteHolderFragment();
                FragmentUtils.showFragment(getActivity(), fragment, null);
            }
        });
        super.onCreateView(inflater, container, savedInstanceState);
        return fragmentView;
    }


    @Override
    public void onResume() {
        super.onResume();
        // Redraws every row on each resume so changes to the shared user objects, such as follow
        // state, show up.
        getInternalAdapter().notifyDataSetChanged();
    }

    public final void followUser(InternalInfo internalInfo) {
        // Stored before the request is built because FollowCallbacks copies selectedInfo in its
        // constructor.
        selectedInfo = internalInfo;
        if (hasUserId(selectedInfo)) {
            new FollowRequest(getActivity(), getLoaderManager(), new FollowCallbacks(this, (byte) 0)) {

                @Override
                protected String getPath() {
                    String action;
                    // The path follows the current flag: a followed user gets "relation/delete",
                    // anyone else "relation"; on success FollowCallbacks flips the flag, so
                    // followed=true becomes false after an unfollow.
                    if (selectedInfo != null && selectedInfo.getUser() != null && selectedInfo.getUser().getFollowed()) {
                        action = "relation/delete";
                    } else {
                        action = "relation";
                    }
                    return action;
                }

            }.perform(selectedInfo.getUser().getId());
        }
    }

    public final void blockUser(InternalInfo internalInfo) {
        // Same order as followUser: selectedInfo must be set before BlackListCallbacks is
        // constructed.
        selectedInfo = internalInfo;
        if (hasUserId(selectedInfo)) {
            new BlackListRequest(getActivity(), getLoaderManager(), new BlackListCallbacks(this, (byte) 0)).perform(selectedInfo.getUser().getId(), false);
        }
    }

    public static RecommendInternalFragment newInstance() {
        return new RecommendInternalFragment();
    }

    /**
     * Loads the recommended contacts (InternalUtil) in the background; the list replaces the shown
     * one and is written to the disk cache.
     */
    private static class InternalLoaderCallbacks implements LoaderManager.LoaderCallbacks<List> {
        private final RecommendInternalFragment fragment;

        InternalLoaderCallbacks(RecommendInternalFragment fragment, byte unused) {
            this.fragment = fragment;
        }

        @Override
        public Loader<List> onCreateLoader(int id, Bundle args) {
            // The id is read on the main thread when the loader is created, so loadItems uses that
            // fixed value in the background.
            final String userId = fragment.currentUserId;
            return new RecommendInternalLoader(fragment.getActivity()) {
                @Override
                public List loadItems() {
                    // bindMobile is true only when the stored preference equals "Binded"; a
                    // missing value counts as not bound.
                    boolean bindMobile = StringUtils.equals(Preferences.getInstance(AppContext.getContext()).getBindMobile(), "Binded");
                    return new InternalUtil().buildList(userId, bindMobile, false);
                }
            };
        }

        @Override
        public void onLoadFinished(Loader<List> loader, List list) {
            // A result that arrives after the fragment detached is dropped.
            if (fragment.getActivity() == null) {
                return;
            }
            // A null list keeps the current entries and cache, but the refresh still ends and the
            // empty hint is updated.
            if (list != null) {
                fragment.getInternalAdapter().clearItem();
                fragment.getInternalAdapter().addItem(list);
                fragment.cacheList(list);
            }
            fragment.getInternalAdapter().notifyDataSetChanged();
            fragment.updateEmptyView();
            if (fragment.listView != null) {
                fragment.listView.onRefreshComplete();
            }
        }

        @Override
        public void onLoaderReset(Loader<List> loader) {
        }
    }

    /**
     * An ignored contact leaves the list and the cache.
     */
    private static class IgnoreCallbacks extends AbstractApiCallbacks<String> {
        private final RecommendInternalFragment fragment;
        private final InternalInfo item;

        IgnoreCallbacks(RecommendInternalFragment fragment, InternalInfo item) {
            this.fragment = fragment;
            this.item = item;
        }

        @Override
        protected void onSuccess(String result) {
            // indexOf finds the entry captured at long-press; if a reload already removed it,
            // nothing changes.
            int position = fragment.getInternalAdapter().getList().indexOf(item);
            if (position >= 0) {
                fragment.getInternalAdapter().removeItem(position);
                fragment.getInternalAdapter().notifyDataSetChanged();
                fragment.cacheList(fragment.getInternalAdapter().getList());
                fragment.updateEmptyView();
            }
        }

        @Override
        protected void onError(ApiResponse<String> response) {
            ResponseMessage.show(response);
        }
    }

    /**
     * Result of following or unfollowing selectedInfo: the row shows the new relation.
     */
    private static class FollowCallbacks extends AbstractApiCallbacks<String> {
        private final RecommendInternalFragment fragment;
        private final InternalInfo info;

        FollowCallbacks(RecommendInternalFragment fragment, byte unused) {
            this.fragment = fragment;
            // Captured now, so the result applies to the entry that was clicked even if
            // selectedInfo changes before the response.
            this.info = fragment.selectedInfo;
        }

        @Override
        protected void onSuccess(String result) {
            if (hasUserId(info)) {
                UserInfo user = info.getUser();
                // Toggled rather than set, matching the path getPath chose from the old value; the
                // updated user is stored in UserStore under its id.
                user.setFollowed(!user.getFollowed());
                UserStore.getInstance().put(user.getId(), user);
            }
            fragment.clearSelectedInfo();
            fragment.getInternalAdapter().notifyDataSetChanged();
        }

        @Override
        protected void onError(ApiResponse<String> response) {
            fragment.clearSelectedInfo();
            ResponseMessage.show(response);
        }
    }

    /**
     * Result of blocking selectedInfo: the user is blocked, no longer followed, and leaves the list.
     */
    private static class BlackListCallbacks extends AbstractApiCallbacks<Meta> {
        private final RecommendInternalFragment fragment;
        private final InternalInfo info;

        BlackListCallbacks(RecommendInternalFragment fragment, byte unused) {
            this.fragment = fragment;
            this.info = fragment.selectedInfo;
        }

        @Override
        protected void onSuccess(Meta meta) {
            if (hasUserId(info)) {
                UserInfo user = info.getUser();
                user.setBlocking(true);
                user.setFollowed(false);
                UserStore.getInstance().put(user.getId(), user);
                // The entry is removed by object and the cache rewritten with what remains; the
                // final notify and updateEmptyView run even when the entry had no user id.
                fragment.getInternalAdapter().getList().remove(info);
                fragment.cacheList(fragment.getInternalAdapter().getList());
            }
            fragment.clearSelectedInfo();
            fragment.getInternalAdapter().notifyDataSetChanged();
            fragment.updateEmptyView();
        }

        @Override
        protected void onError(ApiResponse<Meta> response) {
            fragment.clearSelectedInfo();
            ResponseMessage.show(response);
        }
    }

}
