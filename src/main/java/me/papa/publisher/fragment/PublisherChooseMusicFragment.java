/*
 * Lets the user pick a song from the device's music list or from a system file picker, decodes the
 * chosen MP3 into a WAV draft file, and then either returns the music to the recording screen or
 * opens the clip screen. Local music is loaded page by page by an async scan task into one shared
 * adapter. Music coming back from the picker reaches onMusicInfoChoosed and onScanCompleted, which
 * move or insert the song at the top of the list and select it. The Done button and onCutClick set
 * navigateType before calling startDecodeSelectedMusic. The decode result then goes through
 * finishDecode, which waits for onResume through pendingClip if the fragment is not resumed.
 */
package me.papa.publisher.fragment;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.io.File;
import java.util.List;

import me.papa.R;
import me.papa.actionbar.ActionBarConfigurer;
import me.papa.activity.PublishActivity;
import me.papa.adapter.AbstractAdapter;
import me.papa.adapter.PublishMusicAdapter;
import me.papa.controller.MediaController;
import me.papa.audio.utils.AudioUtil;
import me.papa.enumeration.PublishType;
import me.papa.fragment.BaseListFragment;
import me.papa.fragment.LoadingDialogFragment;
import me.papa.jni.NativeBridge;
import me.papa.listener.MusicClickListener;
import me.papa.model.MusicInfo;
import me.papa.publisher.utils.PublisherClipUtil;
import me.papa.publisher.utils.PublisherMusicHelper;
import me.papa.task.MpegDecodeTask;
import me.papa.utils.CollectionUtils;
import me.papa.utils.FileUtils;
import me.papa.utils.StringUtils;
import me.papa.utils.Toaster;
import me.papa.utils.Utils;
import me.papa.widget.ActionbarButton;
import me.papa.widget.pulltorefresh.PullToRefreshBase;
import me.papa.widget.pulltorefresh.PullToRefreshListView;

public class PublisherChooseMusicFragment extends BaseListFragment implements MusicClickListener,
        PublisherMusicHelper.MusicHelperListener {
    /**
     * Decides where finishDecode goes next. The decode worker thread also reads it, so it must be
     * set before startDecodeSelectedMusic runs. It defaults to Record.
     */
    PublishMusicHolderFragment.NavigateType navigateType = PublishMusicHolderFragment.NavigateType.Record;
    /**
     * Assigned only when the action bar's right view is built. onItemClick uses it without a null
     * check.
     */
    ActionbarButton doneButton;
    /**
     * Captured from the adapter when decoding starts. The decode task changes this same object in
     * place: its path becomes the WAV path, and in Record mode its duration is measured again.
     */
    private MusicInfo selectedMusic;
    private PublishMusicAdapter musicAdapter;
    /**
     * Cleared when the user cancels from the loading dialog and again in finishDecode.
     */
    private MpegDecodeTask decodeTask;
    /**
     * Set when decoding finishes while the fragment is not resumed. onResume then finishes the
     * step with the decoded file.
     */
    private boolean pendingClip;
    /**
     * Read from the arguments and used as a prefix for draft files. For example, the key "abc"
     * gives draft names built from "abc_upload_music" and "abc_cliped_music", each with ".wav".
     */
    private String draftPendingPostKey;
    private String imageFilterName;
    private PublisherMusicHelper musicHelper;

    /**
     * Runs a local music scan starting from the cursor id. isClearAll replaces the list instead of
     * appending to it. isSelectFirst selects the first result.
     */
    private void loadLocalMusic(String id, final boolean isClearAll, final boolean isSelectFirst) {
        new PublisherClipUtil.ScanLocalMusicAsyncTask() {

            @Override
            protected void onPostExecute(List<MusicInfo> result) {
                super.onPostExecute(result);
                // Clearing has to happen before addItem, or a fresh rescan would be appended to
                // the old entries.
                if (isClearAll) {
                    getMusicAdapter().clearItem();
                }
                getMusicAdapter().addItem(result);
                getMusicAdapter().notifyDataSetChanged();

                // Selection is skipped when the page is empty, so get(0) is never called on an
                // empty result.
                if (isSelectFirst && !CollectionUtils.isEmpty(result)) {
                    getMusicAdapter().setSelectedMusicInfo(result.get(0));
                }

                // Paging continues only while hasMore is true. The footer and the refresh state
                // are updated after every page.
                setNeedLoadMore(hasMore);
                pullToRefreshListView.showLoadMoreView(hasMore);
                pullToRefreshListView.onRefreshComplete();
            }

        }.execute(id);
    }

    /**
     * Uses request code 65 so that onActivityResult passes the picked file to the music helper. If
     * the picker cannot be started, the exception is caught and a toast asks the user to install a
     * file manager.
     */
    private void launchFilePicker() {
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.setType("audio/mpeg");
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        try {
            startActivityForResult(intent, 65);
        } catch (Exception ex) {
            ex.printStackTrace();
            Toaster.toastShort(R.string.install_file_manager);
        }
    }

    /**
     * Returns selectedMusic, whose path by now points at the decoded WAV, as an OK result and
     * closes the activity.
     */
    private void returnSelectedMusic() {
        Bundle bundle = new Bundle();
        bundle.putSerializable("PublisherRecordFragment.INTENT_EXTRA_MUSIC_INFO", selectedMusic);

        Intent data = new Intent();
        data.putExtras(bundle);

        getActivity().setResult(Activity.RESULT_OK, data);
        getActivity().finish();
    }

    /**
     * Opens the clip screen with request code 64, so its OK result is forwarded unchanged in
     * onActivityResult. The music, the maximum duration and the clipped output path are sent only
     * when a song is selected. The publish type, filter name and draft key are always sent.
     */
    private void openMusicClip() {
        if (getActivity() != null) {
            Bundle bundle = new Bundle();
            if (selectedMusic != null) {
                bundle.putSerializable("PublisherRecordFragment.INTENT_EXTRA_MUSIC_INFO",
                        selectedMusic);
                bundle.putLong("MusicClipFragment.INTENT_EXTRA_MUSIC_MAX_DURATION",
                        360000L);
                bundle.putString("MusicClipFragment.INTENT_EXTRA_CLIPED_MUSIC_PATH",
                        FileUtils.getDraftFilePath(draftPendingPostKey + "_cliped_music",
                                ".wav"));
            }
            bundle.putInt("me.papa.activity.PublisherActivity.INTENT_EXTRA_PUBLISH_TYPE",
                    PublishType.ClipMusic.getValue());
            bundle.putString("PublisherRecordFragment.INTENT_EXTRA_IMAGE_FILTER_NAME",
                    imageFilterName);
            bundle.putString("PublisherRecordFragment.INTENT_EXTRA_DRAFT_PENDING_POST_KEY",
                    draftPendingPostKey);
            Intent intent = new Intent();
            intent.putExtras(bundle);
            PublishActivity.showForResult(getActivity(), intent, 64);
        }

    }

    /**
     * Does nothing unless the adapter has a selection. It starts the decode first and then shows a
     * loading dialog. Pressing back in that dialog cancels both the task and the native decoder.
     */
    final void startDecodeSelectedMusic() {
        if (getMusicAdapter().getSelectedMusicInfo() != null) {
            selectedMusic = getMusicAdapter().getSelectedMusicInfo();

            decodeTask = new MpegDecodeTask(true, navigateType) {

                @Override
                protected String doInBackground(String... params) {
                    // In Record mode the stored duration is replaced with the length of the
                    // decoded WAV. In MusicClip mode the duration is left as it was.
                    String wavPath = super.doInBackground(params);

                    if (!TextUtils.isEmpty(wavPath)) {
                        if (PublisherChooseMusicFragment.this.navigateType == PublishMusicHolderFragment.NavigateType.Record) {
                            selectedMusic.setDuration(
                                    AudioUtil.getWavFileDuration(new File(wavPath)));
                        }
                    }
                    return wavPath;
                }

                protected void onPostExecute(String wavPath) {
                    // The dialog is dismissed for every outcome. An empty path leaves the user on
                    // this screen with nothing else changed.
                    LoadingDialogFragment.dismissLoading(getFragmentManager(), "PublisherChooseMusicFragment");

                    if (!TextUtils.isEmpty(wavPath)) {
                        //Change path to wav path
                        selectedMusic.setPath(wavPath);

                        // Only navigate while resumed. Otherwise defer to onResume, which
                        // finishes it with the decoded file.
                        if (isResumed()) {
                            finishDecode();
                        } else {
                            pendingClip = true;
                        }
                    }
                }
            };

            // Decodes from the song's current path into this fragment's upload draft WAV.
            decodeTask.originalExecute(selectedMusic.getPath(),
                    FileUtils.getDraftFilePath(draftPendingPostKey + "_upload_music",
                            ".wav"));

            LoadingDialogFragment.newInstance(R.string.loading_handle_music)
                    .setLoadingBackListener(new LoadingDialogFragment.LoadingBackListener() {
                        @Override
                        public void onClick() {
                            // The guard stops a second cancel. The native MP3 decoder is also told
                            // to cancel, and the field is cleared.
                            if (decodeTask != null && !decodeTask.isCancelled()) {
                                decodeTask.cancel(true);
                                NativeBridge.cancelMP3ToPcmByMad();
                                decodeTask = null;
                            }
                        }
                    }).showLoading(getFragmentManager(), "PublisherChooseMusicFragment");
        }
    }

    /**
     * Loads the next page using the last item's id as the cursor. It appends without clearing and
     * without selecting anything.
     */
    @Override
    protected void constructAndPerformRequest(boolean loadMore) {
        PublishMusicAdapter adapter = getMusicAdapter();
        if (adapter != null) {
            String itemId = adapter.getLastItemId();
            loadLocalMusic(itemId, false, false);
        }
    }

    @Override
    protected AbstractAdapter getAdapter() {
        return getMusicAdapter();
    }

    @Override
    public ActionBarConfigurer getActionBarConfigurer() {
        // The action bar has no back button. Cancel on the left goes through onBackPressed. Done
        // on the right is enabled only when a song is selected.
        return new StandardActionBar() {

            @Override
            public boolean showBackButton() {
                return false;
            }

            @Override
            public String getTitle() {
                return getString(R.string.add_music);
            }

            @Override
            public View customViewLeft(LayoutInflater inflater, ViewGroup root) {
                View v = inflater.inflate(R.layout.actionbar_text, root);
                ActionbarButton cancelBtn = (ActionbarButton) v.findViewById(
                        R.id.actionbar_compose);
                cancelBtn.setText(R.string.cancel);
                cancelBtn.setEnabled(true);
                cancelBtn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        onBackPressed();
                    }
                });
                return v;
            }

            @Override
            public View customViewRight(LayoutInflater inflater, ViewGroup root) {
                View v = inflater.inflate(R.layout.actionbar_text, root);
                doneButton = (ActionbarButton) v.findViewById(R.id.actionbar_compose);
                doneButton.setText(R.string.done);
                doneButton.setEnabled(getMusicAdapter().getSelectedMusicInfo() != null);
                doneButton.setOnClickListener(new View.OnClickListener() {

                    public void onClick(View v) {
                        // Done always returns to Record. It stops playback before decoding starts.
                        navigateType = PublishMusicHolderFragment.NavigateType.Record;
                        MediaController.getInstance().stop();
                        PublisherChooseMusicFragment.this.startDecodeSelectedMusic();
                    }
                });
                return v;
            }
        };
    }

    /**
     * Creates the adapter lazily. This is the only place it is created, so loading, selection and
     * the list callbacks all share one instance.
     */
    protected PublishMusicAdapter getMusicAdapter() {
        if (musicAdapter == null) {
            musicAdapter = new PublishMusicAdapter(this);
            musicAdapter.setMusicClickListener(this);

        }

        return musicAdapter;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Results other than OK are ignored, so backing out of the picker or the clip screen
        // leaves this screen open.
        if (resultCode == Activity.RESULT_OK) {
            switch (requestCode) {
                case 64:
                    // The clip screen's result is passed straight back to the caller of this
                    // activity.
                    getActivity().setResult(resultCode, data);
                    getActivity().finish();
                    break;
                case 65: {
                    // The helper handles the picked file using the draft key. The outcome comes
                    // back through this fragment's listener callbacks.
                    musicHelper.resultChooseMusic(data, draftPendingPostKey);
                    break;
                }
            }
        }
    }

    /**
     * Always finishes the activity and reports the back press as handled.
     */
    @Override
    public boolean onBackPressed() {
        super.onBackPressed();
        getActivity().finish();
        return true;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.select_button:
                launchFilePicker();
                break;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle arguments = getArguments();
        if (arguments != null) {
            draftPendingPostKey = arguments.getString(
                    "PublisherRecordFragment.INTENT_EXTRA_DRAFT_PENDING_POST_KEY");
            imageFilterName = arguments.getString(
                    "PublisherRecordFragment.INTENT_EXTRA_IMAGE_FILTER_NAME");
        }
        musicHelper = new PublisherMusicHelper(this, this, "PublisherChooseMusicFragment");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        // The list is found and set up (pull-to-refresh off, header views hidden) before the base
        // class's view setup runs.
        ViewGroup root = (ViewGroup) inflater.inflate(R.layout.fragment_choose_music, container,
                false);
        pullToRefreshListView = (PullToRefreshListView) root.findViewById(R.id.list);
        pullToRefreshListView.setMode(PullToRefreshBase.Mode.DISABLED);
        if (pullToRefreshListView.getHeaderLayout() != null) {
            pullToRefreshListView.getHeaderLayout().hideAllViews();
        }

        super.onCreateView(inflater, container, savedInstanceState);
        View footer = inflater.inflate(R.layout.layout_local_music_footer, null);
        root.addView(footer);
        // The footer's select button opens the file picker through onClick.
        root.findViewById(R.id.select_button).setOnClickListener(this);
        return root;
    }

    @Override
    public void onCutClick() {
        // Cutting sends the decoded song to the clip screen instead of back to Record.
        navigateType = PublishMusicHolderFragment.NavigateType.MusicClip;
        startDecodeSelectedMusic();
    }

    @Override
    public void onItemClick(final boolean isHasItemSelected, final boolean isReplaceOldSelect,
            MusicInfo nextSelectedMusic) {
        // Keeps the Done button in step with whether any item is selected.
        doneButton.setEnabled(isHasItemSelected);
    }

    @Override
    public void onMusicInfoChoosed(final MusicInfo music) {
        if (music != null && getMusicAdapter() != null) {
            if (TextUtils.isEmpty(music.getName())) {
                String musicPath = music.getPath();

                int index = musicPath.lastIndexOf('.');
                int startIndex = musicPath.lastIndexOf('/') + 1;
                if (index > 0 && startIndex < index) {
                    music.setName(musicPath.substring(startIndex, index));
                }
            }

            // Builds the duration text from the duration divided by 1000. For example, 185000
            // becomes 185 before it is formatted.
            if (TextUtils.isEmpty(music.getDurationString())) {
                music.setDurationString(
                        Utils.getAudioTimeStr(music.getDuration() / 1000L));
            }

            // Songs are matched by path. An existing entry is moved to the top instead of being
            // added twice. A new song is inserted at index 0.
            boolean isExisted = false;
            List<MusicInfo> list = getMusicAdapter().getList();
            if (!CollectionUtils.isEmpty(list)) {
                for (int i = 0; i < list.size(); i++) {
                    MusicInfo cm = list.get(i);
                    String cmPath = cm.getPath();

                    if (StringUtils.equals(cmPath, music.getPath())) {
                        isExisted = true;

                        list.remove(i);
                        list.add(0, cm);
                        getMusicAdapter().notifyDataSetChanged();
                        break;
                    }
                }
            }

            if (!isExisted && music != null) {
                list.add(0, music);
                getMusicAdapter().notifyDataSetChanged();
            }

            // Selects the top item 300 ms later through the handler, not right away.
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    getMusicAdapter().selectItem(0, music);
                }
            }, 300);
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // Completes a decode that finished while the fragment was in the background.
        if (pendingClip) {
            finishDecode();
        }
    }

    /** Ends a finished decode: returns the music to Record, or opens the clip screen. */
    private void finishDecode() {
        // The flag is cleared first so that a later onResume cannot navigate a second time.
        pendingClip = false;
        decodeTask = null;
        if (navigateType == PublishMusicHolderFragment.NavigateType.Record) {
            returnSelectedMusic();
        } else {
            openMusicClip();
        }
    }

    @Override
    public void onScanCompleted(Object result) {
        if (result == null) {
            if (getMusicAdapter() != null) {
                loadLocalMusic("", true, true);
            }
        } else if (result instanceof MusicInfo) {
            MusicInfo musicInfo = (MusicInfo) result;
            if (getMusicAdapter() != null && musicInfo != null && !TextUtils.isEmpty(
                    musicInfo.getId())) {
                boolean isExisted = false;

                List<MusicInfo> list = getMusicAdapter().getList();
                if (!CollectionUtils.isEmpty(list)) {
                    for (int i = 0; i < list.size(); i++) {
                        MusicInfo cm = list.get(i);
                        String cId = cm.getId();

                        if (StringUtils.equals(cId, musicInfo.getId())) {
                            isExisted = true;

                            list.remove(i);
                            list.add(0, cm);
                            getMusicAdapter().selectItem(0, cm);
                            getMusicAdapter().notifyDataSetChanged();
                            break;
                        }
                    }
                }

                if (!isExisted) {
                    // If the lookup by id finds nothing, the list and the selection stay as they
                    // were.
                    MusicInfo ami = PublisherClipUtil.scanLocalMusicById(musicInfo.getId());
                    if (ami != null) {
                        list.add(0, ami);
                        getMusicAdapter().selectItem(0, ami);
                        getMusicAdapter().notifyDataSetChanged();
                    }
                }
            }
        }
    }
}
