/*
 * Loads a profile's album list one page at a time into an AlbumAdapter and keeps the fragment's
 * list, load-more view and footer in step with it. constructAndPerformRequest stops if the
 * fragment is detached, a request is already running or there is no network. Otherwise it reuses
 * one request and one callbacks object, and clearOnAdd decides whether the list is replaced and
 * cached. The nested callbacks flip the loading flag when a request starts and again when it
 * finishes. On success they store the next cursor and has-more flag, which reset() later copies
 * back into the fragment.
 */
package me.papa.profile.fragment;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.util.List;

import me.papa.R;
import me.papa.adapter.AlbumAdapter;
import me.papa.api.ApiResponse;
import me.papa.api.AbstractStreamingApiCallbacks;
import me.papa.api.request.album.FetchAlbumListRequest;
import me.papa.http.ResponseMessage;
import me.papa.model.AlbumInfo;
import me.papa.model.response.BaseListResponse;
import me.papa.model.response.LooseListResponse;
import me.papa.utils.CollectionUtils;
import me.papa.utils.NetworkUtil;
import me.papa.utils.Toaster;

public class ProfileAlbumHolder {

    private AlbumCallbacks callbacks;

    private String tag = "ProfileAlbumHolder";
    private Context context;

    private AlbumAdapter albumAdapter;

    /**
     * Starts true so the first reset() with an empty adapter triggers a load; each successful page
     * replaces it with the server's has-more flag, even when the page is empty.
     */
    private boolean needLoadMore = true;

    /**
     * While true, constructAndPerformRequest refuses new requests; only toggleLoading changes it.
     */
    private boolean loading;

    /**
     * Cursor from the last successful page; it stays null until a page arrives and is handed to
     * the fragment in reset().
     */
    private String nextCursorId = null;

    private FetchAlbumListRequest request;

    private ProfileFragment fragment;

    public ProfileAlbumHolder(Context context, ProfileFragment fragment) {
        this.context = context;
        this.fragment = fragment;
    }

    private FetchAlbumListRequest createRequest(AlbumCallbacks callbacks) {

        return new FetchAlbumListRequest(fragment, callbacks) {

            private File cachedFile = null;

            // For another user's profile cachedFile is never assigned, so null is returned; the
            // name check lets one File object be reused across calls.
            @Override
            public File cacheResponseFile() {
                if (fragment.isSelf()) {
                    if (cachedFile == null || !cachedFile.getName().equals("profile_album.json")) {
                        cachedFile = new File(getContext().getCacheDir(), "profile_album.json");
                    }
                }
                return cachedFile;
            }
        };
    }

    /**
     * Inverts rather than sets the flag, so it stays correct only if every onRequestStart is
     * paired with one onRequestFinished.
     */
    private void toggleLoading() {
        if (loading) {
            loading = false;
        } else {
            loading = true;
        }
    }

    public void constructAndPerformRequest(boolean clearOnAdd) {
        if (fragment.getActivity() == null) {
            Log.d(tag, "Fragment not attached to Activity");
            return;
        }

        if (loading) {
            Log.d(tag, "Is loading already set, not performing request");
            return;
        }

        if (!NetworkUtil.hasConnection()) {
            Toaster.toastLong(R.string.error_network_unknown);
            // also reset loading state of pull to refresh
            if (fragment.getListView() != null) {
                fragment.getListView().reset();
            }
            return;
        }

        if (callbacks == null) {
            callbacks = new AlbumCallbacks();
        }

        // Built once and reused, so the anonymous subclass and its cachedFile live as long as this
        // holder; only its flags change per call.
        if (request == null) {
            request = createRequest(callbacks);
        }
        // A refresh (clearOnAdd true) replaces the list and is the only load that is cached; a
        // load-more call appends and skips the cache.
        request.setClearOnAdd(clearOnAdd);
        request.setNeedCache(clearOnAdd);
        callbacks.setClearPending(clearOnAdd);
        request.perform(fragment.getUserId());
    }

    /**
     * Created lazily on first use, so every access inside the callbacks goes through this method.
     */
    public AlbumAdapter getAdapter() {
        if (albumAdapter == null) {
            albumAdapter = new AlbumAdapter(context, fragment);
        }
        return albumAdapter;
    }

    public String getNextCursorId() {
        return nextCursorId;
    }

    public boolean isNeedLoadMore() {
        return needLoadMore;
    }

    private class AlbumCallbacks extends AbstractStreamingApiCallbacks<BaseListResponse<AlbumInfo>> {

        /**
         * Set before each request and consumed by the first successful response, so the adapter is
         * emptied only when new data arrives, not when the request is sent.
         */
        protected boolean clearPending;

        @Override
        protected void onError(ApiResponse<BaseListResponse<AlbumInfo>> errorResponse) {
            ResponseMessage.show(errorResponse);
            getAdapter().notifyDataSetChanged();
            fragment.getProfileAdapter().notifyDataSetChanged();
        }

        @Override
        protected void onSuccess(BaseListResponse<AlbumInfo> response) {
            boolean success = false;
            // The create entry is enabled only on a refreshing load of the user's own profile;
            // load-more pages and other users' profiles switch it off.
            if (!clearPending || !fragment.isSelf) {
                getAdapter().setCanCreate(false);
            } else {
                getAdapter().setCanCreate(true);
            }
            if (clearPending) {
                getAdapter().clearItem();
                clearPending = false;
            }
            if (response != null) {
                LooseListResponse<AlbumInfo> looseListResponse = response.getLooseListResponse();
                if (looseListResponse != null) {
                    List<AlbumInfo> list = looseListResponse.getList();
                    if (!CollectionUtils.isEmpty(list)) {
                        success = true;
                        // Example: a refresh of the own profile returning 3 albums gives the
                        // adapter 4 items, with the create item at index 0 of the response list
                        // itself.
                        if(getAdapter().isCanCreate()) {
                            AlbumInfo createInfo = new AlbumInfo();
                            createInfo.setCreate(true);
                            list.add(0, createInfo);
                        }
                        getAdapter().addItem(list);
                    }
                    setNextCursorId(looseListResponse.getNextCursorId());
                    setNeedLoadMore(looseListResponse.getHasMore());
                }
            }
            // An empty or missing page on an own-profile refresh still shows the create item and
            // placeholder empty rows.
            if (!success && getAdapter().isCanCreate()) {
                getAdapter().addCreateItem();
                getAdapter().buildEmptyRows();
            }
            getAdapter().notifyDataSetChanged();
            fragment.getProfileAdapter().notifyDataSetChanged();
            fragment.setLoadMoreView(isNeedLoadMore());
            // Footer codes: items and more pages give 2, items and no more give 3, no items and
            // more give 1, and no items and no more give 3 for the own profile or 5 for others.
            if (getAdapter().getCount() > 0) {
                if (isNeedLoadMore()) {
                    fragment.updateFooter(2);
                } else {
                    fragment.updateFooter(3);
                }
            }else {
                if (isNeedLoadMore()) {
                    fragment.updateFooter(1);
                } else {
                    fragment.updateFooter(fragment.isSelf ? 3 : 5);
                }
            }
        }

        protected void setClearPending(boolean clearPending) {
            this.clearPending = clearPending;
        }

        /**
         * Toggles loading back to false after the start toggle, then tells the fragment the
         * refresh is over.
         */
        @Override
        public void onRequestFinished() {
            toggleLoading();
            fragment.onRefreshComplete();
        }

        @Override
        public void onRequestStart() {
            toggleLoading();
        }
    }

    /**
     * Fetches the first page if the adapter is empty, or the next page if the fragment reports the
     * list end. It then copies this holder's cursor and has-more flag into the fragment and sets
     * the footer at once from the current state, before any response arrives.
     */
    public void reset() {
        if (needLoadMore) {
            if (getAdapter().getCount() < 1) {
                constructAndPerformRequest(true);
            } else if (fragment.isReachEnd()) {
                constructAndPerformRequest(false);
            }
        }
        fragment.setNextCursorId(nextCursorId);
        fragment.setNeedLoadMore(needLoadMore);
        fragment.updateResourceView();
        if (albumAdapter.getCount() > 0) {
            fragment.updateFooter(needLoadMore ? 2 : 3);
        } else {
            if (needLoadMore) {
                fragment.updateFooter(1);
            } else {
                fragment.updateFooter(fragment.isSelf ? 3 : 5);
            }
        }
    }

    public void setNeedLoadMore(boolean needLoadMore) {
        this.needLoadMore = needLoadMore;
    }

    public void setNextCursorId(String nextCursorId) {
        this.nextCursorId = nextCursorId;
    }
}
