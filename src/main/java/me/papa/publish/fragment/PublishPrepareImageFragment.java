/*
 * Lets the user attach a cover image to a pending post and preview the post's audio before moving
 * on to the commit page. The audio is handled one of two ways, chosen once in onCreate by
 * hasMusic. With music, it plays through mediaController and its position is saved in
 * AudioProgressStore under the audio id. Otherwise the recorded preview plays through
 * WavPlayController, whose callbacks drive the seek bar. A cover arrives either through the picker
 * callback onResult or through activity result 70/71, and both write imagePath into pendingPost
 * and refresh the cover. Next saves a draft and opens the commit page, while back stops playback
 * and either reopens the page that produced the audio or defers to the activity.
 */
package me.papa.publish.fragment;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import me.papa.AppContext;
import me.papa.PapaApplication;
import me.papa.Preferences;
import me.papa.R;
import me.papa.activity.PublishActivity;
import me.papa.audio.AudioProgressStore;
import me.papa.controller.WavPlayController;
import me.papa.enumeration.PublishType;
import me.papa.fragment.BaseFragment;
import me.papa.listener.AudioProcessListener;
import me.papa.listener.OnImageSelectedCallback;
import me.papa.listener.OnInterceptKeyListener;
import me.papa.model.AudioInfo;
import me.papa.model.MusicInfo;
import me.papa.pendingpost.PendingPost;
import me.papa.runnable.ProgressRunnable;
import me.papa.service.PendingPostService;
import me.papa.utils.Toaster;
import me.papa.utils.Utils;
import me.papa.utils.ViewUtils;
import me.papa.widget.dialog.PapaDialogBuilder;
import me.papa.widget.player.SmallAudioPlayButton;

public class PublishPrepareImageFragment extends BaseFragment 
implements SeekBar.OnSeekBarChangeListener, AudioProcessListener, OnImageSelectedCallback, OnInterceptKeyListener
{
    private ImageView coverImage;
    private View backButton;
    private View capturePhotoButton;
    private View nextButton;
    private TextView tipText;

    private SmallAudioPlayButton audioPlayButton;
    private TextView titleText;
    private SeekBar seekBar;
    private TextView pastTimeText;
    private TextView durationText;
    
    private ViewGroup imageLayout;

    /**
     * Path of the chosen cover image; while it is empty, Next is disabled and saveDraftAndNext
     * only shows a toast.
     */
    private String imagePath;
    /**
     * Local play/pause toggle state; onPause and both onStopPlay overloads clear it, so the next
     * tap on the play button starts playback.
     */
    private boolean playing;
    
    /**
     * Key used by onResume to reload the post from PendingPostService; it stays null when no post
     * came in the arguments.
     */
    private String pendingKey;
    private PendingPost pendingPost;
    private ProgressRunnable progressRunnable;
    
    /**
     * Fixed in onCreate; every playback path branches on it to pick mediaController (music) or
     * WavPlayController (recording).
     */
    private boolean hasMusic;
    private boolean shortScreen;
    /**
     * Built lazily on first use and reused for later taps.
     */
    private Dialog pickDialog;
    
    /**
     * True when opened from the commit page or from a draft; it decides what back does and is
     * forwarded unchanged to the source publish pages.
     */
    private boolean fromCommit;

    public PublishPrepareImageFragment()
    {
    }
    
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        
        Bundle bundle = getArguments();
        if(bundle != null)
        {
          // Either flag counts as coming from the commit flow.
          fromCommit = bundle.getBoolean("INTENT_EXTRA_FROM_COMMIT") || bundle.getBoolean("PublishCommitFragment.INTENT_EXTRA_PENDING_POST_FROM_DRAFT");
          pendingPost = (PendingPost)bundle.getSerializable("PublishCommitFragment.INTENT_EXTRA_PENDING_POST");
          if(pendingPost != null)
          {
              pendingKey = pendingPost.getKey();
              hasMusic = pendingPost.getMusic() != null;
              imagePath = pendingPost.getImageFilePath();
          }
        }
        
        // Screen is too short to fit the square image plus the controls below it
        int minHeight = (int)(ViewUtils.getDimenPx(R.dimen.filter_large_height) + ViewUtils.spToPx(38 + 72));
        // For example, if minHeight works out to 500 px on a 720 px wide screen, any screen
        // shorter than 1220 px counts as short, because the image area is square at screen width.
        if(PapaApplication.getScreenHeight() < minHeight + PapaApplication.getScreenWidth())
        {
            shortScreen = true;
        }
        
    }
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup parent, Bundle bundle)
    {
        View view = inflater.inflate(getLayoutResource(), parent, false);
        
        imageLayout = (ViewGroup)view.findViewById(R.id.publish_image_layout);
        
        coverImage = (ImageView)view.findViewById(R.id.image);
        backButton = view.findViewById(R.id.back);
        capturePhotoButton = view.findViewById(R.id.capture_photo);
        nextButton = view.findViewById(R.id.do_next);
        tipText = (TextView)view.findViewById(R.id.tip_text);
        
        audioPlayButton = (SmallAudioPlayButton)view.findViewById(R.id.audio_play_button);
        titleText = (TextView)view.findViewById(R.id.title);
        
        seekBar = (SeekBar)view.findViewById(R.id.seek_bar);
        seekBar.setOnSeekBarChangeListener(this);
        pastTimeText = (TextView)view.findViewById(R.id.past_time);
        durationText = (TextView)view.findViewById(R.id.duration_time);
        
        // The runnable is given the seek bar; onProgress sets its position and posts it through
        // the handler.
        progressRunnable = new ProgressRunnable(seekBar);
        
        backButton.setOnClickListener(this);
        capturePhotoButton.setOnClickListener(this);
        nextButton.setOnClickListener(this);
        audioPlayButton.setOnClickListener(this);
        
        // Reads pendingPost, so it relies on onCreate having loaded the post from the arguments.
        showAudioInfo();
        
        return view;
    }
    

    @Override
    public void onPause()
    {
        // Cleared first so the next toggle resumes rather than pauses.
        playing = false;
        if(hasMusic)
        {
            mediaController.pause();
            AudioProgressStore store = AudioProgressStore.getInstance();
            // The last posted position is stored per audio id, so the music can resume there; back
            // and Next delete this entry instead.
            int progress = progressRunnable.getProgress();
            store.add(pendingPost.getMusic().getAudio().getId(), progress);
        } else {
            WavPlayController.getInstance().pause();
            
            // Paired with the registration in onResume, so recording callbacks only arrive while
            // the page is in the foreground.
            WavPlayController.getInstance().unregisterProcessListener(this);
        }
        // Drops any queued seek bar update so it cannot run after pausing.
        handler.removeCallbacks(progressRunnable);
        
        super.onPause();
    }
    
    private void showAudioInfo()
    {
        // Makes the image area a square as wide as the screen.
        imageLayout.getLayoutParams().height = PapaApplication.getScreenWidth();
        imageLayout.getLayoutParams().width = PapaApplication.getScreenWidth();
        imageLayout.requestLayout();
       
        long duration;
        if(hasMusic)
        {
            MusicInfo musicInfo = pendingPost.getMusic();
            
            // An unknown duration (zero or negative) is filled in from the audio currently active
            // in mediaController and written back onto the post's music.
            if(musicInfo.getDuration() <= 0)
            {
                musicInfo.setDuration(mediaController.getActiveAudioDuration());
            }
            
            duration = musicInfo.getDuration();
            titleText.setText(musicInfo.getName());
            // For music the seek bar works in milliseconds, so a progress value is already a time.
            // For a recording, the max is set in onStartPlay instead.
            seekBar.setMax((int)duration);
        } else {
            duration = pendingPost.getAudioDuration();
            titleText.setText(R.string.record);
            
            audioPlayButton.setButtonPaused();
        }
        
        pastTimeText.setText("00:00");
        // Duration is in milliseconds and is converted to seconds before formatting; for example,
        // 65000 ms becomes 65 s.
        durationText.setText(Utils.getAudioTimeStr(Utils.millisToSeconds(duration), false));
    }
    
    private void refreshCover()
    {
        // No cover means Next stays disabled and the tip text is left unchanged.
        if(TextUtils.isEmpty(imagePath))
        {
            nextButton.setEnabled(false);
        } else {
            nextButton.setEnabled(true);
            coverImage.setImageURI(Uri.parse(imagePath));
            
            tipText.setText(R.string.publish_update_cover);
        }
    }
    
    /**
     * This and the next three methods reopen a source publish page with the same pendingPost and
     * fromCommit flag, differing only in PublishType; onBackPressed chooses among them.
     */
    private void openRecommendPublish()
    {
        Bundle bundle = new Bundle();
        bundle.putInt("me.papa.activity.PublisherActivity.INTENT_EXTRA_PUBLISH_TYPE", PublishType.RecommendMusic.getValue());
        bundle.putBoolean("INTENT_EXTRA_FROM_COMMIT", fromCommit);
        bundle.putSerializable("PublishCommitFragment.INTENT_EXTRA_PENDING_POST", pendingPost);

        Intent intent = new Intent();
        intent.putExtras(bundle);
        PublishActivity.show(getActivity(), intent, 0);
    }
    
    private void openLocalMusicPublish()
    {
        Bundle bundle = new Bundle();
        bundle.putInt("me.papa.activity.PublisherActivity.INTENT_EXTRA_PUBLISH_TYPE", PublishType.LocalMusic.getValue());
        bundle.putBoolean("INTENT_EXTRA_FROM_COMMIT", fromCommit);
        bundle.putSerializable("PublishCommitFragment.INTENT_EXTRA_PENDING_POST", pendingPost);

        Intent intent = new Intent();
        intent.putExtras(bundle);
        PublishActivity.show(getActivity(), intent, 0);
    }
    
    private void openRecordPublish()
    {
        Bundle bundle = new Bundle();
        bundle.putInt("me.papa.activity.PublisherActivity.INTENT_EXTRA_PUBLISH_TYPE", PublishType.PrepareRecord.getValue());
        bundle.putBoolean("INTENT_EXTRA_FROM_COMMIT", fromCommit);
        bundle.putSerializable("PublishCommitFragment.INTENT_EXTRA_PENDING_POST", pendingPost);

        Intent intent = new Intent();
        intent.putExtras(bundle);
        PublishActivity.show(getActivity(), intent, 0);
    }
    
    private void openXiamiPublish()
    {
        if(getActivity() != null)
        {
            Bundle bundle = new Bundle();
            bundle.putInt("me.papa.activity.PublisherActivity.INTENT_EXTRA_PUBLISH_TYPE", PublishType.XiamiMusic.getValue());
            bundle.putBoolean("INTENT_EXTRA_FROM_COMMIT", fromCommit);
            bundle.putSerializable("PublishCommitFragment.INTENT_EXTRA_PENDING_POST", pendingPost);

            Intent intent = new Intent();
            intent.putExtras(bundle);
            PublishActivity.show(getActivity(), intent, 0);
        }
    }

    
    /**
     * fromCommit is not forwarded here; the commit page receives only the post and the Commit
     * type.
     */
    private void openCommitPage()
    {
        Bundle bundle = new Bundle();
        bundle.putSerializable("PublishCommitFragment.INTENT_EXTRA_PENDING_POST", pendingPost);
        bundle.putInt("me.papa.activity.PublisherActivity.INTENT_EXTRA_PUBLISH_TYPE", PublishType.Commit.getValue());

        Intent intent = new Intent();
        intent.putExtras(bundle);
        PublishActivity.show(getActivity(), intent, 0);
    }
    
    private void openGallery()
    {
        // Registering this fragment as callback routes the chosen image to onResult; 12 is the
        // request code used for the gallery.
        getImagePicker().setCallback(this);
        getImagePicker().show(12, null, this);
    }
    
    private void openCamera()
    {
        // Use the in-app camera unless it was turned off in the preferences
        if(Preferences.getInstance().getBoolean("USE_PAPACAMERA", true))
        {
            Bundle bundle = new Bundle();
            bundle.putInt("me.papa.activity.PublisherActivity.INTENT_EXTRA_PUBLISH_TYPE", PublishType.PublishCamera.getValue());

            Intent intent = new Intent();
            intent.putExtras(bundle);
            PublishActivity.showForResult(getActivity(), intent, 70);
        } else {
            // The fallback goes through the image picker with request code 11, and its result also
            // arrives in onResult.
            getImagePicker().setCallback(this);
            getImagePicker().show(11, null, this);
        }
        
    }

    @Override
    public void onClick(View v)
    {
        switch(v.getId())
        {
        case R.id.back:
            onBackPressed();
            break;
            
        case R.id.capture_photo:
            showImageSourceDialog();
            break;
            
        case R.id.do_next:
            saveDraftAndNext();
            break;
            
        case R.id.audio_play_button:
            toggleAudioPlay();
            break;
            
        }
    }
    
    @Override
    public void onPausePlay()
    {
        audioPlayButton.setButtonPaused();
    }
    
    @Override
    public void onStartPlay()
    {
        audioPlayButton.setButtonPlaying();
        
        // The recording's seek bar max becomes the player's own duration; onProgressChanged scales
        // positions back to the post's audio duration.
        seekBar.setMax(WavPlayController.getInstance().getDuration());
    }
    
    @Override
    public void onStopPlay()
    {
        playing = false;
        audioPlayButton.setButtonPaused();
        seekBar.setProgress(0);
        progressRunnable.setProgress(0);
        handler.removeCallbacks(progressRunnable);
    }
    
    @Override
    public void onStopPlay(AudioInfo audioInfo, boolean finished)
    {
        // Stop callback for mediaController audio; the base class handles it first, then the local
        // position is reset.
        super.onStopPlay(audioInfo, finished);
        
        playing = false;
        seekBar.setProgress(0);
        progressRunnable.setProgress(0);
    }
    
    private void toggleAudioPlay()
    {
        if(playing)
        {
            playing = false;
            if(hasMusic)
            {
                AudioInfo audioInfo = pendingPost.getMusic().getAudio();
                AudioProgressStore.getInstance().add(audioInfo.getId(), progressRunnable.getProgress());
                mediaController.pause();
            } else {
                WavPlayController.getInstance().pause();
            }
            
        } else {
            playing = true;
            
            if(hasMusic)
            {
                
                AudioInfo audioInfo = pendingPost.getMusic().getAudio();
                
                // If the controller already holds this audio it just resumes; otherwise
                // playComment loads and starts it.
                if(mediaController.isSameAsCurrentAudio(audioInfo))
                {
                    mediaController.play();
                } else {
                    playComment(audioInfo);
                }
            } else {
                // The recording preview is started from its file path each time, not resumed.
                WavPlayController.getInstance().start(pendingPost.getPreviewAudioPath());
            }
            
        }
    }
    
    private void saveDraftAndNext()
    {
        if(TextUtils.isEmpty(imagePath))
        {
            Toaster.toastShort(R.string.publish_miss_image);
        } else {
            // The draft is saved before playback is stopped and the commit page opened, so the
            // chosen cover is persisted first.
            PendingPostService.saveDraft(pendingPost);
            
            if(hasMusic)
            {
                AudioInfo audioInfo = pendingPost.getMusic().getAudio();
                // The stored position is removed so the music starts from zero next time.
                AudioProgressStore.getInstance().delete(audioInfo);
                mediaController.stop();
            } else {
                WavPlayController.getInstance().stop();
            }
            seekBar.setProgress(0);
            progressRunnable.setProgress(0);
            
            openCommitPage();
        }
    }
    
    @Override
    public boolean isInterceptKey(KeyEvent event)
    {
        // Only key-down of Back is intercepted; every other event, including Back key-up, passes
        // through unhandled.
        if(event.getAction() == KeyEvent.ACTION_DOWN && event.getKeyCode() == KeyEvent.KEYCODE_BACK)
        {
            return onBackPressed();
        }
        return false;
    }
    
    @Override
    public boolean onBackPressed()
    {
        // Playback is always stopped and its saved position cleared, whether or not an activity is
        // still attached.
        super.onBackPressed();
        
        if(hasMusic)
        {
            AudioInfo audioInfo = pendingPost.getMusic().getAudio();
            AudioProgressStore.getInstance().delete(audioInfo);
            mediaController.stop();
        } else {
            WavPlayController.getInstance().stop();
        }
        
        seekBar.setProgress(0);
        progressRunnable.setProgress(0);
        
        if(getActivity() != null)
        {
            // Coming from the commit flow, the page that produced the audio is reopened: Xiami
            // first, then recording when there is no music, then local music for original tracks,
            // else recommended music. The current activity is then finished.
            if(fromCommit)
            {
                if(pendingPost.isXiami())
                {
                    openXiamiPublish();
                } else {
                    if(pendingPost.getMusic() == null)
                    {
                        openRecordPublish();
                    } else {
                        if(pendingPost.isMusicOriginal())
                        {
                            openLocalMusicPublish();
                        } else {
                            openRecommendPublish();
                        }
                    }
                }
                
                getActivity().finish();
            } else {
                // Otherwise the activity's normal back handling runs.
                getActivity().onBackPressed();
            }
            
            return true;
        }
        
        // False when detached, so the back event is reported as not handled.
        return false;
    }

    protected boolean isMusicMode()
    {
        return hasMusic;
    }
    
    protected boolean isSwipeBackEnabled()
    {
        return true;
    }
    
    @Override
    protected int getLayoutResource()
    {
        return R.layout.fragment_publish_prepare_image;
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar)
    {
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar)
    {
        
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
    {
        long progressMillis;
        if(hasMusic)
        {
            progressMillis = progress;
        } else {
            // Scales seek bar units to milliseconds: progress 500 with max 1000 and a 30000 ms
            // recording gives 15000 ms, shown as 15 s.
            progressMillis = (long)((progress * 1.0f * pendingPost.getAudioDuration()) / seekBar.getMax());
        }
        
        // Seconds are floored here, so the elapsed time never runs ahead of the position.
        pastTimeText.setText(Utils.getAudioTimeStr(Utils.millisToSecondsFloor(progressMillis), false));
    }

    @Override
    public void onProgress(int time)
    {
        progressRunnable.setProgress(time);
        // Posting through the handler updates the seek bar from the runnable rather than inside
        // the player callback.
        handler.post(progressRunnable);
    }
    
    @Override
    public void onProgress(AudioInfo audioInfo, int time)
    {
        // The music listener variant ignores which audio it is and reuses the same update.
        onProgress(time);
    }
    
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        
        switch(requestCode)
        {
        // Request 70 is the in-app camera started in openCamera; 71 shares the same handling. A
        // cancelled result or missing data leaves the cover unchanged.
        case 70:
        case 71:
        {
            if(resultCode == Activity.RESULT_OK && data != null)
            {
                imagePath = data.getStringExtra(PublishPickImageFragment.ARGUMENTS_EXTRA_IMAGE_PATH);
                pendingPost.setImageFilePath(imagePath);
                
                refreshCover();
            }
            
            break;
        }
        }
    }

    @Override
    public void onResume()
    {
        super.onResume();
        
        if(!TextUtils.isEmpty(pendingKey))
        {
            // The post is reloaded by key so changes saved elsewhere are picked up; a null key
            // keeps the post from the arguments.
            pendingPost = PendingPostService.getPendingPost(pendingKey);
            // The cover chosen on this page is kept on the reloaded post.
            if(!TextUtils.isEmpty(imagePath))
            {
                pendingPost.setImageFilePath(imagePath);
            }
        }
        
        if(hasMusic)
        {
            AudioInfo audioInfo = pendingPost.getMusic().getAudio();
            // Syncs the button with the music's current play state.
            audioPlayButton.update(audioInfo);
        } else {
            WavPlayController.getInstance().registerProcessListener(this);
        }

        // Restores the cover and Next state after the post is reloaded.
        refreshCover();
    }
    
    @Override
    public void refreshView(AudioInfo audioInfo)
    {
        audioPlayButton.update(audioInfo);
    }

    @Override
    public void onResult(Bitmap bmp, Uri uri)
    {
        // A null uri is ignored; otherwise the uri's path becomes the cover path.
        if(uri != null)
        {
            imagePath = uri.getPath();
            pendingPost.setImageFilePath(imagePath);
            
            refreshCover();
        }
    }
    
    private void showImageSourceDialog()
    {
        String sources[] = new String[] { 
                AppContext.getString(R.string.capture),
                AppContext.getString(R.string.pick),
                AppContext.getString(R.string.cancel) };
        
        // The item labels are rebuilt on every call but only used the first time, when the dialog
        // is created.
        if(pickDialog == null)
        {
            pickDialog = new PapaDialogBuilder(getActivity()).setItems(sources, new DialogInterface.OnClickListener(){
                @Override
                public void onClick(DialogInterface dialog, int which)
                {
                    // Item indices follow the sources array: capture, pick, cancel.
                    switch(which)
                    {
                    case 0://On camera
                        openCamera();
                        break;
                    case 1://On Pick
                        openGallery();
                        break;
                        
                    case 2://On Cancel
                        dialog.dismiss();
                        break;
                    }
                }
            }).create();
        }
        
        // Prevents a second show while the dialog is already on screen.
        if(!pickDialog.isShowing())
        {
            pickDialog.show();
        }
    }

}
