/*
 * Lists audio files on the device for a post draft and lets the user pick one from the list or
 * from the system file picker. The chosen MP3 is decoded in the background into a WAV draft file
 * named after draftKey. The decoded music is then either returned to the calling activity (Record)
 * or passed to a clip screen (MusicClip), whose result is forwarded back. navigateType must be set
 * before decodeSelectedMusic runs, because both the task and finishDecode read it. selectedMusic
 * carries the decoded path and duration to whichever screen comes next. When a decode ends while
 * the fragment is paused, resumeDecodePending defers the navigation to onResume.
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
import me.papa.audio.utils.AudioUtil;
import me.papa.enumeration.PublishType;
import me.papa.fragment.BaseListFragment;
import me.papa.fragment.LoadingDialogFragment;
import me.papa.jni.NativeBridge;
import me.papa.listener.MusicClickListener;
import me.papa.model.MusicInfo;
import me.papa.publisher.utils.PublishClipUtil;
import me.papa.publisher.utils.PublishMusicHelper;
import me.papa.task.MpegDecodeTask;
import me.papa.utils.CollectionUtils;
import me.papa.utils.FileUtils;
import me.papa.utils.StringUtils;
import me.papa.utils.Toaster;
import me.papa.utils.Utils;
import me.papa.widget.ActionbarButton;
import me.papa.widget.pulltorefresh.PullToRefreshBase;
import me.papa.widget.pulltorefresh.PullToRefreshListView;

public class PublishChooseMusicFragment extends BaseListFragment implements MusicClickListener, PublishMusicHelper.MusicHelperListener {

    /**
     * The running decode. It is cleared when the decode finishes or is cancelled from the loading
     * dialog, so a second cancel press does nothing.
     */
    private MpegDecodeTask decodeTask;
    private boolean resumeDecodePending;
    /**
     * Copied from the adapter selection when a decode starts. The background task writes its
     * duration and path, and both navigation paths send this object on.
     */
    private MusicInfo selectedMusic;
    private PublishMusicAdapter musicAdapter;
    private String draftKey;
    private String imageFilterName;

    @Override
    protected void constructAndPerformRequest(final boolean boo, boolean fromLoadMore) {
        if (getMusicAdapter() != null) {
            loadLocalMusic(getMusicAdapter().getLastItemId(), false, false);
        }
    }


    @Override
    public ActionBarConfigurer getActionBarConfigurer() {
        // Cancel goes on the left, which finishes the activity through onBackPressed, and Done
        // goes on the right. No back arrow is shown.
        return new StandardActionBar() {
            @Override
            public String getTitle() {
                return getString(R.string.add_music);
            }

            @Override
            public boolean showBackButton() {
                return false;
            }

            @Override
            public View customViewLeft(LayoutInflater inflater, ViewGroup container) {
                View view = inflater.inflate(R.layout.actionbar_text, container);
                final ActionbarButton cancelButton = (ActionbarButton) view.findViewById(R.id.actionbar_compose);
                cancelButton.setText(R.string.cancel);
                cancelButton.setEnabled(true);
                cancelButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        onBackPressed();
                    }
                });
                return view;
            }

            @Override
            public View customViewRight(LayoutInflater inflater, ViewGroup container) {
                View view = inflater.inflate(R.layout.actionbar_text, container);
                // Kept in a field so onItemClick can toggle it. It starts enabled only if the
                // adapter already has a selection when the bar is built.
                doneButton = (ActionbarButton) view.findViewById(R.id.actionbar_compose);
                doneButton.setText(R.string.done);
                doneButton.setEnabled(getMusicAdapter().getSelectedMusicInfo() != null);
                doneButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Done picks the Record path, so the decoded music goes straight back to
                        // the caller. Playback stops before decoding begins.
                        navigateType = PublishMusicHolderFragment.NavigateType.Record;
                        mediaController.stop();
                        decodeSelectedMusic();
                    }
                });
                return view;
            }
        };
    }

    /**
     * Stays null until customViewRight runs, and onItemClick dereferences it.
     */
    ActionbarButton doneButton;

    @Override
    protected AbstractAdapter getAdapter() {
        return getMusicAdapter();
    }

    private PublishMusicHelper musicHelper;

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == Activity.RESULT_OK) {
            switch (requestCode) {
                // Result of the file picker started in openFilePicker. The picked data and the
                // draft key go to musicHelper.
                case 65:
                    musicHelper.resultChooseMusic(data, draftKey);
                    break;
                // Result of the clip screen opened by openMusicClipActivity. It is forwarded
                // unchanged to this activity's caller, and the activity closes. Results other than
                // RESULT_OK are ignored.
                case 64:
                    getActivity().setResult(resultCode, data);
                    getActivity().finish();
                    break;
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        if (args != null) {
            // These keys must match the ones the caller writes. If there are no arguments both
            // values stay null, and string concatenation then puts "null" into the draft file
            // names.
            draftKey = args.getString("PublisherRecordFragment.INTENT_EXTRA_DRAFT_PENDING_POST_KEY");
            imageFilterName = args.getString("PublisherRecordFragment.INTENT_EXTRA_IMAGE_FILTER_NAME");
        }

        // Created only after draftKey is read, because its results are tied to that draft.
        musicHelper = new PublishMusicHelper(this, this, getSimpleName());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ViewGroup v = (ViewGroup) inflater.inflate(R.layout.fragment_choose_music, container, false);

        listView = (PullToRefreshListView) v.findViewById(R.id.list);

        // Pull-to-refresh is off and its header is hidden. Paging instead relies on the load-more
        // state set in loadLocalMusic.
        listView.setMode(PullToRefreshBase.Mode.DISABLED);

        if (listView.getHeaderLayout() != null) {
            listView.getHeaderLayout().hideAllViews();
        }

        super.onCreateView(inflater, container, savedInstanceState);


        // Inflated with a null root, so the footer's layout_ attributes are not applied and
        // addView uses default parameters.
        View rootView = inflater.inflate(R.layout.layout_local_music_footer, null);
        v.addView(rootView);

        View selectButton = v.findViewById(R.id.select_button);
        selectButton.setOnClickListener(this);
        return v;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.select_button:
                openFilePicker();
                break;
        }
    }

    private void openFilePicker() {
        // The picker asks for openable audio/mpeg content. Request code 65 routes the result back
        // through onActivityResult.
        Intent getAudioIntent = new Intent(Intent.ACTION_GET_CONTENT);
        getAudioIntent.setType("audio/mpeg");
        getAudioIntent.addCategory(Intent.CATEGORY_OPENABLE);
        try {
            // If no app handles the intent, startActivityForResult throws. The exception is caught
            // and a toast asks the user to install a file manager.
            startActivityForResult(getAudioIntent, 65);
        } catch (Exception e) {
            e.printStackTrace();
            Toaster.toastShort(R.string.install_file_manager);
        }
    }

    @Override
    public void onItemClick(boolean hasKeySong, boolean isDefaultKeySong, MusicInfo musicInfo) {
        // Only hasKeySong matters here: Done is enabled exactly when it is true.
        doneButton.setEnabled(hasKeySong);
    }

    @Override
    public boolean onBackPressed() {
        // The whole activity closes. Unless setResult was called earlier, the caller receives
        // RESULT_CANCELED. Returning true marks the press as handled.
        super.onBackPressed();
        getActivity().finish();
        return true;
    }

    @Override
    public void onResume() {
        super.onResume();
        // A decode that finished while the fragment was paused completes its navigation here,
        // reusing the earlier result.
        if (resumeDecodePending) {
            finishDecode();
        }
    }

    /** Ends a finished decode: returns the music to Record, or opens the clip screen. */
    private void finishDecode() {
        // Both flags are cleared before navigating, so a later onResume cannot repeat the
        // navigation.
        resumeDecodePending = false;
        decodeTask = null;
        if (navigateType == PublishMusicHolderFragment.NavigateType.Record) {
            returnChosenMusic();
        } else {
            openMusicClipActivity();
        }
    }

    /**
     * Set by the button that starts the decode: Done sets Record and cut sets MusicClip. It is
     * also passed to the task.
     */
    PublishMusicHolderFragment.NavigateType navigateType = PublishMusicHolderFragment.NavigateType.Record;

    final void decodeSelectedMusic() {
        // Does nothing when no row is selected.
        if (getMusicAdapter().getSelectedMusicInfo() == null)
            return;
        selectedMusic = getMusicAdapter().getSelectedMusicInfo();

        decodeTask = new MpegDecodeTask(true, navigateType) {

            @Override
            protected String doInBackground(String... params) {
                String result = super.doInBackground(params);
                // An empty result is treated as failure and passed through unchanged.
                // onPostExecute then only dismisses the dialog.
                if (TextUtils.isEmpty(result))
                    return result;

                if (navigateType == PublishMusicHolderFragment.NavigateType.Record) {
                    // Reads the duration from the decoded WAV file, because setPath(result) only
                    // runs in onPostExecute.
                    selectedMusic.setDuration(AudioUtil.getWavFileDuration(new File(result)));
                }

                return result;
            }

            protected void onPostExecute(String result) {
                // The dialog tag is getSimpleName(), matching the tag showLoading uses below.
                LoadingDialogFragment.dismissLoading(getFragmentManager(), getSimpleName());
                if (TextUtils.isEmpty(result))
                    return;

                // The path now points to the decoded WAV instead of the original MP3, so both
                // destinations receive WAV audio.
                selectedMusic.setPath(result);
                // Navigation only happens while the fragment is resumed. Otherwise the pending
                // flag makes onResume finish it.
                if (isResumed()) {
                    finishDecode();
                } else {
                    // Finish the navigation once the fragment is resumed again
                    resumeDecodePending = true;
                }
            }
        };
        // The task is started before the dialog appears. The inputs are the source path and a
        // draft WAV path built from draftKey: for a key "k", FileUtils.getDraftFilePath receives
        // "k_upload_music" and ".wav".
        decodeTask.originalExecute(
                selectedMusic.getPath(),
                FileUtils.getDraftFilePath(draftKey + "_upload_music", ".wav"));
        LoadingDialogFragment.newInstance(R.string.loading_handle_music).setLoadingBackListener(new LoadingDialogFragment.LoadingBackListener() {
            @Override
            public void onClick() {
                // Pressing back in the dialog cancels the task with interruption and also tells
                // the native MP3-to-PCM decoder to stop.
                if (decodeTask != null && !decodeTask.isCancelled()) {
                    decodeTask.cancel(true);
                    NativeBridge.cancelMP3ToPcmByMad();
                    decodeTask = null;

                }
            }
        }).showLoading(getFragmentManager(), getSimpleName());
    }

    private void returnChosenMusic() {
        Bundle extra = new Bundle();
        // selectedMusic already holds the WAV path and, for the Record path, the duration read in
        // doInBackground.
        extra.putSerializable("PublisherRecordFragment.INTENT_EXTRA_MUSIC_INFO", selectedMusic);
        Intent result = new Intent();
        result.putExtras(extra);
        getActivity().setResult(Activity.RESULT_OK, result);
        getActivity().finish();
    }

    private void openMusicClipActivity() {
        // Skipped when the fragment is detached, because the activity is needed both to build and
        // to launch the intent.
        if (getActivity() != null) {
            Bundle extra = new Bundle();
            if (selectedMusic != null) {
                extra.putSerializable("PublisherRecordFragment.INTENT_EXTRA_MUSIC_INFO", selectedMusic);
                // The clip screen receives a fixed maximum duration of 360000 and a separate draft
                // path ending in _cliped_music.wav for its output. Its result returns under
                // request code 64.
                extra.putLong("MusicClipFragment.INTENT_EXTRA_MUSIC_MAX_DURATION", 360000L);
                extra.putString("MusicClipFragment.INTENT_EXTRA_CLIPED_MUSIC_PATH", FileUtils.getDraftFilePath(draftKey + "_cliped_music", ".wav"));
            }

            extra.putInt("me.papa.activity.PublisherActivity.INTENT_EXTRA_PUBLISH_TYPE", PublishType.ClipMusic.getValue());
            extra.putString("PublisherRecordFragment.INTENT_EXTRA_IMAGE_FILTER_NAME", imageFilterName);
            extra.putString("PublisherRecordFragment.INTENT_EXTRA_DRAFT_PENDING_POST_KEY", draftKey);
            Intent intent = new Intent();
            intent.putExtras(extra);
            PublishActivity.showForResult(getActivity(), intent, 64);
        }
    }

    @Override
    public void onCutClick() {
        // Cut picks the MusicClip path. Unlike Done, it does not stop the media controller first.
        navigateType = PublishMusicHolderFragment.NavigateType.MusicClip;
        decodeSelectedMusic();
    }

    /**
     * Creates the adapter lazily on first use, so this never returns null and the null checks on
     * it always pass.
     */
    protected PublishMusicAdapter getMusicAdapter() {
        if (musicAdapter == null) {
            musicAdapter = new PublishMusicAdapter(this);
            musicAdapter.setMusicClickListener(this);
        }
        return musicAdapter;
    }

    @Override
    public void onScanCompleted(Object result) {
        // A null result reloads the list from the start. That call clears the adapter and selects
        // the first item returned.
        if (result == null) {
            if (getMusicAdapter() != null) {
                loadLocalMusic("", true, true);
            }
            return;
        } else if (result instanceof MusicInfo) {
            // For a MusicInfo, a row with the same id moves to the top and is selected. Otherwise
            // the music is looked up by id and inserted at the top if found. Results of any other
            // type are ignored.
            final MusicInfo musicInfo = (MusicInfo) result;
            if (getMusicAdapter() != null && musicInfo != null && !TextUtils.isEmpty(musicInfo.getId())) {
                final List<MusicInfo> musicInfos = getMusicAdapter().getList();
                boolean exists = false;
                if (!CollectionUtils.isEmpty(musicInfos)) {
                    for (int i = 0; i < musicInfos.size(); i++) {
                        MusicInfo item = musicInfos.get(i);
                        if (StringUtils.equals(item.getId(), musicInfo.getId())) {
                            // Moves the row to the front. The loop breaks at once, so the shifted
                            // indices are never visited.
                            musicInfos.remove(i);
                            musicInfos.add(0, item);
                            getMusicAdapter().selectItem(0, item);
                            getMusicAdapter().notifyDataSetChanged();
                            exists = true;
                            break;
                        }
                    }
                }

                if (!exists) {
                    MusicInfo scannedMusic = PublishClipUtil.scanLocalMusicById(musicInfo.getId());
                    if (scannedMusic != null) {
                        musicInfos.add(0, scannedMusic);
                        getMusicAdapter().selectItem(0, scannedMusic);
                        getMusicAdapter().notifyDataSetChanged();

                    }
                }
            }
        }
    }

    @Override
    public void onMusicInfoChoosed(final MusicInfo musicInfo) {
        if (musicInfo == null || getMusicAdapter() == null) {
            return;
        }

        // With no name, the file name between the last '/' and the last '.' is used. For
        // "/sdcard/Music/song.mp3", lastSlash is 13 and lastDot is 18, which gives "song". A path
        // with no extension leaves the name empty, and the path must not be null.
        if (TextUtils.isEmpty(musicInfo.getName())) {
            String path = musicInfo.getPath();
            int lastDot = path.lastIndexOf('.');
            int lastSlash = path.lastIndexOf('/');
            int nextPos = lastSlash + 1;
            if (lastDot > 0 && nextPos < lastDot) {
                String name = path.substring(nextPos, lastDot);
                musicInfo.setName(name);
            }
        }
        if (TextUtils.isEmpty(musicInfo.getDurationString())) {
            // The duration is divided by 1000 before formatting: 215000 becomes 215.
            musicInfo.setDurationString(Utils.getAudioTimeStr(musicInfo.getDuration() / 1000L));
        }


        final List<MusicInfo> musicInfos = getMusicAdapter().getList();
        boolean exists = false;
        if (!CollectionUtils.isEmpty(musicInfos)) {
            for (int i = 0; i < musicInfos.size(); i++) {
                MusicInfo item = musicInfos.get(i);
                // Duplicates here are matched by path, whereas onScanCompleted matches by id.
                if (StringUtils.equals(item.getPath(), musicInfo.getPath())) {
                    musicInfos.remove(i);
                    musicInfos.add(0, item);
                    getMusicAdapter().notifyDataSetChanged();
                    exists = true;
                    break;
                }
            }
        }

        if (!exists && musicInfo != null) {
            musicInfos.add(0, musicInfo);
            getMusicAdapter().notifyDataSetChanged();
        }


        // After 300 ms, row 0, which now holds the moved or inserted music, is selected with the
        // passed-in MusicInfo.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                getMusicAdapter().selectItem(0, musicInfo);
            }
        }, 300);
    }

    /**
     * Loading nhạc có sẵn trên thiết bị.
     *
     * @param startId    vị trí bắt đầu.
     */
    private void loadLocalMusic(final String startId, final boolean isMoreTask, final boolean isRestart) {
        // When isMoreTask is true the adapter is cleared first, so the results replace the list;
        // otherwise they are appended. isRestart selects the first returned item. startId is
        // handed to the scan task.
        new PublishClipUtil.ScanLocalMusicAsyncTask() {

            @Override
            protected void onPostExecute(final List<MusicInfo> musicInfos) {
                super.onPostExecute(musicInfos);
                if (isMoreTask) {
                    getMusicAdapter().clearItem();
                }
                getMusicAdapter().addItem(musicInfos);
                getMusicAdapter().notifyDataSetChanged();

                if (isRestart && !CollectionUtils.isEmpty(musicInfos)) {
                    getMusicAdapter().setSelectedMusicInfo(musicInfos.get(0));
                }

                // hasMore comes from the scan task and controls both further loading and the
                // load-more footer.
                setNeedLoadMore(hasMore);
                listView.showLoadMoreView(hasMore);

                listView.onRefreshComplete();

            }
        }.execute(startId);
    }

}
