/*
 * Shows a pickable list of music for publishing, either audio files scanned on the device or a
 * recommended list fetched from the server, depending on the int type passed to newInstance. The
 * local list pages through PublishClipUtil.ScanLocalMusicAsyncTask and has a footer button that
 * hands control to a ChooseAudioListener. The recommended list first shows the response cached on
 * disk (read by bindScrollListener and handed to onCacheResult), then sends a
 * MusicSelectedListRequest whose SelectedMusicCallbacks replace or extend the adapter.
 * PublishMusicHelper reports picked or scanned music back through onMusicInfoChoosed and
 * onScanCompleted, which move that item to the top and select it. A pending MusicInfo set from
 * outside is reapplied as the selection after each load.
 */
package me.papa.publisher.fragment;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import me.papa.AppContext;
import me.papa.R;
import me.papa.adapter.AbstractAdapter;
import me.papa.adapter.PublishMusicAdapter;
import me.papa.api.ApiResponse;
import me.papa.api.AbstractStreamingApiCallbacks;
import me.papa.enumeration.MusicType;
import me.papa.fragment.BaseListFragment;
import me.papa.http.ResponseMessage;
import me.papa.model.DiskCache;
import me.papa.model.MusicInfo;
import me.papa.model.response.BaseListResponse;
import me.papa.publisher.request.MusicSelectedListRequest;
import me.papa.publisher.request.MusicSelectedListResponse;
import me.papa.publisher.utils.PublishClipUtil;
import me.papa.publisher.utils.PublishMusicHelper;
import me.papa.utils.CollectionUtils;
import me.papa.utils.NetworkUtil;
import me.papa.utils.StringUtils;
import me.papa.utils.Toaster;
import me.papa.utils.Utils;
import me.papa.widget.pulltorefresh.PullToRefreshBase;
import me.papa.widget.pulltorefresh.PullToRefreshListView;

/**
 * Local music and recommendation music fragment
 */
public class PublishLocalMusicFragment extends BaseListFragment implements PublishMusicHelper.MusicHelperListener {
    /**
     * Bundle key for the music type; newInstance writes it and onCreate reads it back.
     */
    public static final String INTENT_EXTRA_MUSIC_TYPE = "PublisherLocalMusicFragment.INTENT_EXTRA_WHICHPAGE";
    /** Local music or recommendation music */
    private int musicType;
    /** Content view container */
    private ViewGroup contentView;
    /** Footer view container */
    private ViewGroup footerView;
    /** Selected music list API request */
    private MusicSelectedListRequest musicSelectedRequest;
    /** Music API response callbacks */
    private SelectedMusicCallbacks musicSelectedCallbacks;
    /**
     * Music chosen before the list loaded; selectPendingMusic reapplies it after each cache, scan
     * or network load, so the selection survives the adapter being refilled.
     */
    private MusicInfo pendingMusicInfo;
    /**
     * Built in onCreate with this fragment as both host and listener, so its results arrive in
     * onMusicInfoChoosed and onScanCompleted.
     */
    private PublishMusicHelper musicHelper;
    /**
     * Created lazily by getMusicAdapter; all code goes through that getter, so the adapter exists
     * even before onCreateView runs.
     */
    private PublishMusicAdapter musicAdapter;
    private ChooseAudioListener chooseAudioListener;

    /**
     * Implemented by the host so the footer select button can start audio picking outside this
     * fragment.
     */
    public static interface ChooseAudioListener {
        public void startChooseAudio();
    }

    /**
     * Get an instance of this fragment with different parameters
     * 
     * @param whichPage
     *            value of MusicType
     * @return instance of this fragment
     */
    public static PublishLocalMusicFragment newInstance(int whichPage) {
        // The type travels in the fragment arguments, which Android keeps when it recreates the
        // fragment.
        PublishLocalMusicFragment fragment = new PublishLocalMusicFragment();
        Bundle args = new Bundle();
        args.putInt(INTENT_EXTRA_MUSIC_TYPE, whichPage);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * ******************************************************************
     *			 Override Superior class methods / Life cycle functions
     * ******************************************************************
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        if (args != null) {
            // Without arguments musicType stays 0; with arguments but no key it falls back to the
            // local value.
            musicType = args.getInt(INTENT_EXTRA_MUSIC_TYPE, MusicType.LOCAL_MUSIC.getValue());
        }
        musicHelper = new PublishMusicHelper(this, this, getSimpleName());
    }

    @Override
    public boolean isInViewPager() {
        return true;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The list and empty views are assigned here, before super.onCreateView runs at the end of
        // this method.
        contentView = (ViewGroup) inflater.inflate(R.layout.layout_music, null);
        pullToRefreshListView = (PullToRefreshListView) contentView.findViewById(R.id.list);
        emptyView = (TextView) contentView.findViewById(R.id.no_result);
        // The adapter gets the type before any rows are bound.
        getMusicAdapter().setMusicType(musicType);
        View bottomView = contentView.findViewById(R.id.music_footer);
        // Local lists turn off pull-to-refresh and show the footer whose select button routes to
        // onClick; recommended lists hide the footer; any other value leaves the layout's own
        // footer visibility.
        if (musicType == MusicType.LOCAL_MUSIC.getValue()) {
            pullToRefreshListView.setMode(PullToRefreshBase.Mode.DISABLED);
            bottomView.setVisibility(View.VISIBLE);

            View selectButton = bottomView.findViewById(R.id.music_select_button);
            selectButton.setVisibility(View.VISIBLE);
            selectButton.setOnClickListener(this);
        } else if (musicType == MusicType.RECOMMEND_MUSIC.getValue()) {
            bottomView.setVisibility(View.GONE);
        }
        // The superclass result is not used; the inflated contentView is what the fragment shows.
        super.onCreateView(inflater, container, savedInstanceState);
        return contentView;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == Activity.RESULT_OK) {
            switch (requestCode) {
                // For request code 65 the pending post key is read from the result extras and
                // passed, with the whole intent, to the helper; results without extras are
                // ignored.
                case 65:
                    Bundle args = data.getExtras();
                    if (args != null) {
                        String pendingPostKey = args.getString("PublisherRecordFragment.INTENT_EXTRA_DRAFT_PENDING_POST_KEY");
                        musicHelper.resultChooseMusic(data, pendingPostKey);
                    }
                    break;

                default:
                    break;
            }

        }
    }

    @Override
    public void onClick(View v) {
        // Only the footer select button is handled; it does nothing when no ChooseAudioListener is
        // set.
        switch (v.getId()) {
            case R.id.music_select_button:
                if (chooseAudioListener != null) {
                    chooseAudioListener.startChooseAudio();
                }
                break;
            default:
                break;
        }
    }

    /**
     * ******************************************************************
     *			 Public Methods
     * ******************************************************************
     */
    @Override
    public void onMusicInfoChoosed(final MusicInfo musicInfo) {
        if (musicInfo == null || getMusicAdapter() == null) {
            return;
        }
        // A missing name is taken from the file name without extension, e.g.
        // "/sdcard/Music/song.mp3" gives indexStart 14 and indexPoint 18, so "song"; a path with
        // no dot, or with the last dot before the last slash, leaves the name empty.
        if (TextUtils.isEmpty(musicInfo.getName())) {
            String path = musicInfo.getPath();
            int indexPoint = path.lastIndexOf('.');
            int indexStart = path.lastIndexOf('/') + 1;
            if (indexPoint > 0 && indexStart < indexPoint) {
                musicInfo.setName(path.substring(indexStart, indexPoint));
            }
        }
        // The duration is divided by 1000 before formatting, so 185000 is formatted from 185.
        if (TextUtils.isEmpty(musicInfo.getDurationString())) {
            musicInfo.setDurationString(Utils.getAudioTimeStr(musicInfo.getDuration() / 1000l));
        }
        // Matches by path; the first matching item is moved to index 0, keeping the existing
        // object, otherwise the new info is inserted at the front.
        List<MusicInfo> list = getMusicAdapter().getList();
        boolean chooseInsideList = false;
        if (!CollectionUtils.isEmpty(list)) {
            for (int i = 0; i < list.size(); i++) {
                MusicInfo mi = list.get(i);
                if (StringUtils.equals(mi.getPath(), musicInfo.getPath())) {
                    chooseInsideList = true;
                    list.remove(i);
                    list.add(0, mi);
                    getMusicAdapter().notifyDataSetChanged();
                    break;
                }
            }
        }
        if (!chooseInsideList && musicInfo != null) {
            list.add(0, musicInfo);
            getMusicAdapter().notifyDataSetChanged();
        }
        // 300 ms later on the fragment's handler, row 0 is selected with the passed info and the
        // list scrolls to the top.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                getMusicAdapter().selectItem(0, musicInfo);
                scrollToTop();
            }

        }, 300);
    }

    @Override
    public void onScanCompleted(Object object) {
        // A null object means a full rescan: the list is cleared and reloaded, and the first
        // result is selected.
        if (object == null) {
            if (getMusicAdapter() != null) {
                loadLocalMusic("", true, true);
            }
        } else {
            if (object instanceof MusicInfo) {
                final MusicInfo musicInfo = (MusicInfo) object;
                // Here matching is by id rather than by path, so an info with an empty id is
                // ignored.
                if (getMusicAdapter() == null || musicInfo == null || TextUtils.isEmpty(musicInfo.getId())) {
                    return;
                }
                List<MusicInfo> list = getMusicAdapter().getList();
                boolean chooseInsideList = false;
                if (!CollectionUtils.isEmpty(list)) {
                    for (int i = 0; i < list.size(); i++) {
                        MusicInfo mi = list.get(i);
                        if (StringUtils.equals(mi.getId(), musicInfo.getId())) {
                            chooseInsideList = true;
                            list.remove(i);
                            list.add(0, mi);
                            getMusicAdapter().selectItem(0, mi);
                            getMusicAdapter().notifyDataSetChanged();
                            break;
                        }
                    }
                }
                if (!chooseInsideList) {
                    // If the id is not in the list it is looked up with PublishClipUtil; when that
                    // finds nothing the list stays unchanged but still scrolls to the top.
                    MusicInfo mi = PublishClipUtil.scanLocalMusicById(musicInfo.getId());
                    if (mi != null) {
                        list.add(0, mi);
                        getMusicAdapter().selectItem(0, mi);
                        getMusicAdapter().notifyDataSetChanged();
                    }
                }
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        scrollToTop();
                    }

                }, 300);
            }
        }
    }

    /**
     * ******************************************************************
     *			 Private Methods
     * ******************************************************************
     */
    private void setupRecommendTip(ViewGroup bottomView) {
        // Fills in the tip text, hides its button and hides the whole footer; onSuccess2 shows the
        // footer again only at the end of a non-empty list.
        TextView tvTip = (TextView) bottomView.findViewById(R.id.text);
        View button = bottomView.findViewById(R.id.select_button);
        tvTip.setTextColor(getResources().getColor(R.color.dark_gray));
        tvTip.setText(R.string.recommend_music_tip);
        button.setVisibility(View.GONE);
        bottomView.setVisibility(View.GONE);
    }

    /**
     * constrain is handed to the task's execute: an empty string with clearAll for a full rescan,
     * or the adapter's last item id to append the next page.
     */
    private void loadLocalMusic(String constrain, final boolean clearAll, final boolean select) {
        new PublishClipUtil.ScanLocalMusicAsyncTask() {

            @Override
            protected void onPostExecute(List<MusicInfo> result) {
                super.onPostExecute(result);
                // Order: clear, add, refresh the empty view, apply the pending selection, notify,
                // and only then, when select is true, let the first result replace that selection.
                if (clearAll) {
                    getMusicAdapter().clearItem();
                }
                getMusicAdapter().addItem(result);
                updateEmptyView();
                selectPendingMusic();
                getMusicAdapter().notifyDataSetChanged();
                if (select && !CollectionUtils.isEmpty(result)) {
                    getMusicAdapter().setSelectedMusicInfo(result.get(0));
                }

                // hasMore is the scan task's own flag
                setNeedLoadMore(hasMore);
                pullToRefreshListView.showLoadMoreView(hasMore);

                pullToRefreshListView.onRefreshComplete();
            }

        }.execute(constrain);
    }

    private void selectPendingMusic() {
        if (pendingMusicInfo != null) {
            getMusicAdapter().setSelectedMusicInfo(pendingMusicInfo);
        }
    }

    @Override
    protected void onCacheResult(DiskCache diskCache) {
        // A valid cache replaces the rows and restores the cursor and more flag; valid or not, a
        // fresh request follows with clearOnAdd true, so its first page replaces the cached rows.
        if (isCacheValid(diskCache)) {
            ArrayList<MusicInfo> list = (ArrayList<MusicInfo>) diskCache.getResponse().getLooseListResponse().getList();
            getMusicAdapter().clearItem();
            getMusicAdapter().addItem(list);
            selectPendingMusic();
            setNextCursorId(diskCache.getResponse().getLooseListResponse().getNextCursorId());
            setNeedLoadMore(diskCache.getResponse().getLooseListResponse().getHasMore());
            getMusicAdapter().notifyDataSetChanged();
        }
        constructAndPerformRequest(true, false);
    }

    @Override
    protected BaseListResponse getListResponse() {
        // Supplies the cached recommended response from disk; it is null for the local type or
        // when no cache file exists.
        return bindScrollListener();
    }

    @Override
    protected void onInflateFooter(LayoutInflater layoutInflater) {
        // The tip footer exists only for the recommended list and is added as a non-selectable
        // row.
        if (pullToRefreshListView != null && musicType == MusicType.RECOMMEND_MUSIC.getValue()) {
            footerView = (ViewGroup) layoutInflater.inflate(R.layout.layout_local_music_footer, null, false);
            pullToRefreshListView.getRefreshableView().addFooterView(footerView, null, false);
            setupRecommendTip(footerView);
        }
    }

    @Override
    protected void constructAndPerformRequest(boolean clearOnAdd, boolean clearBeforeSendRequest) {
        // The request is built once and reused; clearOnAdd also decides whether the response is
        // cached and whether the callbacks treat it as a first page, so only first pages are saved
        // and clear the list.
        if (musicType == MusicType.RECOMMEND_MUSIC.getValue()) {
            if (NetworkUtil.hasConnection()) {
                if (musicSelectedRequest == null) {
                    // The anonymous subclass stores its cache under the app cache dir using
                    // getCacheFilename, the same file bindScrollListener reads.
                    musicSelectedRequest = new MusicSelectedListRequest(this, getMusicSelectedCallbacks()) {
                        private File cacheFile;

                        @Override
                        public File cacheResponseFile() {
                            if (cacheFile == null) {
                                cacheFile = new File(getContext().getCacheDir(),
                                        PublishLocalMusicFragment.this.getCacheFilename());
                            }
                            return cacheFile;
                        }
                    };
                }
                musicSelectedRequest.setClearOnAdd(clearOnAdd);
                musicSelectedRequest.setNeedCache(clearOnAdd);
                // The field is non-null here because getMusicSelectedCallbacks created it when the
                // request was first built just above.
                musicSelectedCallbacks.setFirstPage(clearOnAdd);
                musicSelectedRequest.perform();
            } else {
                // Without a connection the user gets a toast and the pull-to-refresh state is
                // reset instead of waiting on a request.
                Toaster.toastLong(R.string.error_network_unkown);
                if (this.pullToRefreshListView != null) {
                    this.pullToRefreshListView.reset();
                }
            }
        } else {
            // Local paging appends the next scan results after the adapter's last item id without
            // clearing.
            loadLocalMusic(getMusicAdapter().getLastItemId(), false, false);
        }
    }

    @Override
    protected boolean needProcessListener() {
        return true;
    }

    @Override
    protected AbstractAdapter getAdapter() {
        return getMusicAdapter();
    }

    @Override
    public String getCacheFilename() {
        // The same name is used when writing the response cache and when reading it back in
        // bindScrollListener.
        return "music_selected_v2.json";
    }

    /** Callback for music request */
    private class SelectedMusicCallbacks extends AbstractStreamingApiCallbacks<MusicSelectedListResponse> {
        /**
         * True until the first successful response clears the adapter; setFirstPage resets it
         * before each request.
         */
        protected boolean firstPage = true;

        @Override
        protected void onSuccess2(MusicSelectedListResponse selectedListResponse) {
            // Responses that arrive while the fragment is not resumed are dropped, and firstPage
            // stays unchanged.
            if (selectedListResponse != null && isResumed()) {
                if (firstPage) {
                    getMusicAdapter().clearItem();
                    firstPage = false;
                }
                // A response without items clears the cursor and stops further loading.
                if (hasResponse(selectedListResponse)) {
                    ArrayList<MusicInfo> list = (ArrayList<MusicInfo>) selectedListResponse.getLooseListResponse().getList();
                    getMusicAdapter().addItem(list);
                    setNextCursorId(selectedListResponse.getLooseListResponse().getNextCursorId());
                    setNeedLoadMore(selectedListResponse.getLooseListResponse().getHasMore());
                } else {
                    setNextCursorId(null);
                    setNeedLoadMore(false);
                }
                updateEmptyView();
                selectPendingMusic();
                getMusicAdapter().notifyDataSetChanged();
                pullToRefreshListView.showLoadMoreView(isNeedLoadMore());
                // The tip footer shows only once no more pages remain and the list has rows.
                footerView.setVisibility(!isNeedLoadMore() && !getMusicAdapter().isEmpty() ? View.VISIBLE : View.GONE);
            }
        }

        @Override
        protected void onResponseError(ApiResponse<MusicSelectedListResponse> apiResponse) {
            ResponseMessage.show(apiResponse);
            getMusicAdapter().notifyDataSetChanged();
        }

        /**
         * toggleLoading runs once at start and once at finish, so each request flips it twice.
         */
        @Override
        public void onRequestStart() {
            toggleLoading();
        }

        @Override
        public void onRequestFinished() {
            toggleLoading();
            pullToRefreshListView.onRefreshComplete();
        }

        protected void setFirstPage(boolean firstPage) {
            this.firstPage = firstPage;
        }
    }

    /**
     * Reads the serialized recommended response for any non-local type, returning null when the
     * file is absent.
     */
    protected MusicSelectedListResponse bindScrollListener() {
        MusicSelectedListResponse response = null;
        if (musicType != MusicType.LOCAL_MUSIC.getValue()) {
            File file = new File(AppContext.getContext().getCacheDir(), getCacheFilename());
            if (file != null && file.exists()) {
                response = MusicSelectedListResponse.loadSerializedList(file);
            }
        }
        return response;
    }

    /**
     * ******************************************************************
     *			 Getter & Setter
     * ******************************************************************
     */
    /**
     * Getter of musicSelectedCallbacks
     *
     * @return the musicSelectedCallbacks
     */
    public SelectedMusicCallbacks getMusicSelectedCallbacks() {
        // A single lazily created instance is shared by every request this fragment sends.
        if (musicSelectedCallbacks == null) {
            musicSelectedCallbacks = new PublishLocalMusicFragment.SelectedMusicCallbacks();
        }
        return musicSelectedCallbacks;
    }

    /**
     * Only stores the music; it takes effect at the next load through selectPendingMusic.
     */
    public void setMusicInfoFromPublish(MusicInfo pendingMusicInfo) {
        this.pendingMusicInfo = pendingMusicInfo;
    }

    protected PublishMusicAdapter getMusicAdapter() {
        if (musicAdapter == null) {
            musicAdapter = new PublishMusicAdapter(this);
        }
        return musicAdapter;
    }

    public ChooseAudioListener getChooseAudioListener() {
        return chooseAudioListener;
    }

    public void setChooseAudioListener(ChooseAudioListener chooseAudioListener) {
        this.chooseAudioListener = chooseAudioListener;
    }
}
