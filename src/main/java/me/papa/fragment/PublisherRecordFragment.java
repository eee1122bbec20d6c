/*
 * Shows the picture chosen for a new post, with an optional GPU filter, and records a voice clip
 * by touch. When started with an existing audio clip, it transcodes that clip instead. It can lay
 * HTML templates over the picture in a pager of WebViews: weather and place covers share one
 * pager, and activity templates use another. onCreate reads the arguments, any draft, the
 * location, the screen size and GPU support, and onCreateView builds every view and listener from
 * that state. Recorder and template callbacks are posted to the fragment's handler before they
 * touch views. A finished recording runs through saveFilteredImage and refreshPreview, which loads
 * the chosen template into the preview WebView and, once per view, captures a 640 by 640 preview
 * bitmap. The fields weatherOn, poiOn, activityOn, templateMode and the two page indices are
 * shared by all of these paths and must stay consistent.
 */
package me.papa.fragment;

import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v4.view.ViewPager.OnPageChangeListener;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import jp.co.cyberagent.android.gpuimage.GPUImageView;

import me.papa.AppContext;
import me.papa.PapaApplication;
import me.papa.Preferences;
import me.papa.R;
import me.papa.activity.PublisherActivity;
import me.papa.animation.ViewHorizontalExpandAnimation;
import me.papa.api.ApiHttpClient;
import me.papa.filter.PaPaImageFilter;
import me.papa.jsobject.NativeApp;
import me.papa.listener.OnFilterChangedListener;
import me.papa.listener.RecordButtonTouchCallback;
import me.papa.listener.RecordButtonTouchListener;
import me.papa.listener.RecordUploadListener;
import me.papa.listener.WeatherTemplateLoadListener;
import me.papa.location.LocationFetcher;
import me.papa.model.ApiConstants;
import me.papa.model.AudioInfo;
import me.papa.model.LocationInfo;
import me.papa.model.RecordInfo;
import me.papa.model.WebTemplateInfo;
import me.papa.model.response.WebTemplateResponse;
import me.papa.pendingpost.PendingPost;
import me.papa.recorder.audiorecorder.AudioRecorder;
import me.papa.service.AudioPlayControler;
import me.papa.service.PendingPostService;
import me.papa.service.WebTemplateFetcherService;
import me.papa.speex.JSpeexWriter;
import me.papa.task.SaveFilteredImageTask;
import me.papa.task.WaveToSpeexTask;
import me.papa.task.CopyDraftInfoTask;
import me.papa.utils.CollectionUtils;
import me.papa.utils.GatherUtil;
import me.papa.utils.LoadingDialog;
import me.papa.utils.Log;
import me.papa.utils.RecordUtil;
import me.papa.utils.StringUtils;
import me.papa.utils.Toaster;
import me.papa.utils.Utils;
import me.papa.utils.ViewUtils;
import me.papa.widget.ImageFilterListLayout;
import me.papa.widget.PagerPointer;
import me.papa.widget.PapaDialogBuilder;
import me.papa.widget.UntouchableWebView;

public class PublisherRecordFragment extends BaseFragment implements
        OnFilterChangedListener, RecordButtonTouchCallback,
        RecordUploadListener, WeatherTemplateLoadListener {

    /**
     * Log tag used by drawPreviewBitmap when creating its bitmap runs out of memory.
     */
    static final String TAG = "PublisherRecordFragment";

    /**
     * Keys of the fragment arguments read in onCreate: the picture path, an existing audio clip
     * with its duration, and the key of a draft post kept by PendingPostService.
     */
    public static final String INTENT_EXTRA_IMAGE_URI = "PublisherRecordFragment.INTENT_EXTRA_IMAGE_URI";
    public static final String INTENT_EXTRA_IMAGE_AUDIO_URI = "PublisherRecordFragment.INTENT_EXTRA_IMAGE_AUDIO_URI";
    public static final String INTENT_EXTRA_IMAGE_AUDIO_DURATION = "PublisherRecordFragment.INTENT_EXTRA_IMAGE_AUDIO_DURATION";
    public static final String INTENT_EXTRA_DRAFT_PENDING_POST_KEY = "PublisherRecordFragment.INTENT_EXTRA_DRAFT_PENDING_POST_KEY";

    /**
     * Opened directly with FileInputStream, so it must be a file path. It is replaced by the image
     * path of the draft copy when CopyDraftInfoTask finishes.
     */
    String imageUri;
    /**
     * Raw audio of the post. It comes from the given clip, from a finished recording in
     * onRecordFinished, or from the draft when the user saves or continues it.
     */
    String rawFilePath;
    /**
     * Transcoded audio. It is the WaveToSpeexTask result for a given clip, or the processed file
     * reported by the recorder or stored in the draft.
     */
    String processedFilePath;
    String audioUri;
    /**
     * Length of the audio, as stored by the caller, the recorder or the draft.
     */
    long audioDuration;
    //草稿箱中的本地POST的KEY
    String draftKey;

    /**
     * Base picture for filtering and template capture. It and filteredBitmap often point at the
     * same Bitmap object, so the code checks for identity before it recycles one of them.
     */
    Bitmap originalBitmap;
    /**
     * Picture shown in previewImage. In the fallback layout it is the same object as
     * originalBitmap.
     */
    Bitmap filteredBitmap;
    /**
     * "Original" means no filter is applied. Only getFilter changes this value, so it always names
     * the filter last applied to the GPU view.
     */
    private String filterName = "Original";

    /**
     * Holds template pages. Its adapter is swapped between the weather adapter and the activity
     * adapter by showWeatherTemplates and showActivityTemplates.
     */
    ViewPager viewPager;
    PagerPointer pagerPointer;
    private WebView previewWebView;
    /**
     * The weather and place switches can be on together. The click handlers turn activityOn off
     * when either of them is turned on, and turning activity on clears both.
     */
    boolean weatherOn;
    boolean poiOn;
    boolean activityOn;
    /**
     * Set when the screen starts from a given audio clip rather than from a live recording.
     */
    boolean hasAudioInput;

    /**
     * Looked up only when gpuSupported is true, because the fallback layouts have no such view. It
     * stays null otherwise.
     */
    private GPUImageView gpuImageView;
    /**
     * Created lazily by getFilter and then reused: later calls only change the filter name on the
     * same instance.
     */
    private PaPaImageFilter imageFilter;
    private ViewGroup previewContainer;
    private ImageView previewImage;

    ViewGroup recordPanel;
    private FrameLayout recordInfoLayout;
    private TextView durationText;
    private SeekBar progressBar;
    ImageView retakeButton;
    ViewGroup recordButtonContainer;
    private LinearLayout audioControlLayout;
    TextView statusText;
    TextView hintText;
    private ImageView closeButton;
    ImageFilterListLayout filterListLayout;

    /**
     * When not empty, passed to every template page with fire('POIString', ...), after escaping it
     * for JavaScript.
     */
    String poiName;
    String placeholderText;
    /**
     * Length reported by onGetMaxlength, and used as the seek bar maximum in onProgress.
     */
    private int maxProgress;
    /**
     * Kept in step by the play callbacks. A tap on the record info stops playback when this is
     * true and starts playbackPath when it is false.
     */
    boolean playing;

    /**
     * A ViewStub can be inflated only once, so these flags record the inflation; later calls only
     * change the visibility of the stub, which then applies to the inflated guide.
     */
    private ViewStub guideStub;
    private boolean guideInflated;
    private ViewStub lockGuideStub;
    private boolean lockGuideInflated;

    /**
     * Mirrors whether the record button has been widened. expandRecordButton uses it to skip
     * repeated animations, and handleExit uses it to decide between finishing at once and asking
     * about the recording.
     */
    private boolean recordPanelExpanded;

    /**
     * Raw file of the last recording shown by showRecordInfo. A tap on the record info plays this
     * file.
     */
    String playbackPath;
    /**
     * Set true when the user picks save draft, and false when a finished recording is rejected.
     */
    boolean recordCompleted;

    /**
     * True once the draft or the recorder has reached the length limit. While it is true, the
     * retake button and save draft reuse the existing files instead of stopping a recording.
     */
    boolean recordLimitReached;

    /**
     * Guards the one-time resetZoom call and preview capture done after a template page loads.
     * onCreateView clears it, so each new view gets one capture.
     */
    boolean zoomReset;

    /**
     * Picks the compact layouts. onCreate sets it when the screen cannot fit a square picture plus
     * the controls.
     */
    private boolean smallScreen;

    WeatherPagerAdapter weatherAdapter;
    ActivityPagerAdapter activityAdapter;
    /**
     * A position of 0,0 is treated as not supplied, and onCreate then asks LocationFetcher for the
     * last known location.
     */
    double latitude;
    double longitude;
    // 1: weather and place templates, 2: activity templates
    int templateMode = 1;

    /**
     * Recomputed in onCreate before onCreateView reads it through getLayoutResource.
     */
    private boolean gpuSupported = true;

    /**
     * Starts at 1 because page 0 of the weather pager is the picture alone. Template i is
     * therefore on page i + 1, and refreshPreview and TemplateRefresher subtract one from this
     * index.
     */
    int templatePageIndex = 1;
    /**
     * Zero-based: the activity pager has no blank first page.
     */
    int activityPageIndex;

    /**
     * Built in onCreate from a stored draft. onCreateView replaces it with the result of
     * CopyDraftInfoTask.
     */
    RecordInfo draftRecordInfo;
    /**
     * Created in onCreateView. Many handlers use it without a null check, so they rely on the view
     * having been built.
     */
    RecordButtonTouchListener recordTouchListener;

    /**
     * Tags sent with the post. refreshPreview resets them to initialTags and then adds the tags of
     * the chosen template, so template tags never pile up across choices.
     */
    ArrayList tags;
    /**
     * Shallow copy of the tags passed in the arguments. It keeps the list that tags is reset to
     * when a template is dropped or changed.
     */
    private ArrayList initialTags;
    /**
     * Users named by the chosen template. They are cleared whenever no template applies.
     */
    ArrayList atUsers;

    @Override
    public ActionBarConfigurer getActionBarConfigurer() {
        return null;
    }

    /**
     * Chooses one of four layouts from two flags set in onCreate, so this must not be called
     * before onCreate has run. A missing GPU gives a fallback layout, and a small screen gives the
     * "_s" variant.
     */
    public int getLayoutResource() {
        if (gpuSupported) {
            return smallScreen ? R.layout.fragment_publisher_record_s
                    : R.layout.fragment_publisher_record;
        } else {
            return smallScreen ? R.layout.fragment_publisher_record_fallback_s
                    : R.layout.fragment_publisher_record_fallback;
        }
    }

    protected final boolean isFullScreen() {
        return true;
    }

    /**
     * The status text and the hint share one place on screen. This shows the status text and hides
     * the hint; onRecordBegin does the reverse.
     */
    final void showStatusText() {
        statusText.setVisibility(View.VISIBLE);
        hintText.setVisibility(View.GONE);
    }

    /**
     * Hides the duration and playback strip. The strip comes back only through showRecordInfo.
     */
    final void hideRecordInfo() {
        if (recordInfoLayout.getVisibility() == View.VISIBLE) {
            recordInfoLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Stops with the second argument true and then releases the recorder. It is called from
     * onDestroyView, onDestroy, the discard choice and resetRecordState. The null check covers a
     * fragment destroyed before any view was built.
     */
    final void cancelRecording() {
        if (recordTouchListener != null) {
            recordTouchListener.stopRecord(null, true);
            recordTouchListener.releaseRecord();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Sets the recording length limit. The draft check below compares against the same value,
        // 360000.
        RecordUtil.setMaxDuration(360000);

        if (getArguments() != null) {
            imageUri = getArguments().getString(INTENT_EXTRA_IMAGE_URI);
            // Bundle.getDouble returns 0.0 for a missing key, which leads into the location
            // fallback further down.
            latitude = getArguments().getDouble("EXTRAS_LATITUDE");
            longitude = getArguments().getDouble("EXTRAS_LONGITUDE");

            // Tags passed on by the submit screen under its own key. The clone keeps a separate
            // list, so later edits to tags leave initialTags untouched.
            tags = getArguments()
                    .getStringArrayList("PublisherSubmitFragment.INTENT_EXTRA_PENDING_POST_TAGS");
            if (tags != null) {
                this.initialTags = (ArrayList) tags.clone();
            }

            audioUri = getArguments().getString(INTENT_EXTRA_IMAGE_AUDIO_URI);
            audioDuration = getArguments().getLong(
                    INTENT_EXTRA_IMAGE_AUDIO_DURATION);

            draftKey = getArguments().getString(INTENT_EXTRA_DRAFT_PENDING_POST_KEY);
            // A draft key with a stored pending post becomes a RecordInfo. The image is the
            // picture passed in, and the state is Recording so the user can go on recording. A
            // draft at or over the limit becomes RecordStop instead.
            if (!TextUtils.isEmpty(draftKey)) {
                PendingPost draft = PendingPostService.getPendingPost(draftKey);
                if (draft != null) {
                    draftRecordInfo = new RecordInfo();
                    draftRecordInfo.setDuration(draft.getRawAudioLength());
                    draftRecordInfo.setRawFilePath(draft.getRawAudioFilePath());
                    draftRecordInfo.setProcessedFilePath(draft.getAudioFilePath());
                    draftRecordInfo.setProcessedFileName(null);
                    draftRecordInfo.setImageFilePath(imageUri);
                    // Example: a draft length of 360000 or more marks the limit as reached, giving
                    // state RecordStop. A length of 200000 leaves it Recording.
                    recordLimitReached = draftRecordInfo.getDuration() >= 360000L;
                    draftRecordInfo.setRecordState(recordLimitReached ? RecordInfo.RecordState.RecordStop
                            : RecordInfo.RecordState.Recording);
                }
            }
        }

        // Also triggers for a real position at exactly 0,0. In that case the fetched location
        // replaces the given one.
        if (latitude == 0 && longitude == 0) {
            LocationInfo locationInfo = LocationFetcher.getLocation();
            latitude = locationInfo.getLat();
            longitude = locationInfo.getLon();
        }

        int width = PapaApplication.getScreenWidth();
        int height = PapaApplication.getScreenHeight();
        int controllerHeight = AppContext
                .getContext()
                .getResources()
                .getDimensionPixelSize(
                        R.dimen.publisher_filter_and_activity_layout_height)
                + AppContext.getContext().getResources()
                .getDimensionPixelSize(
                        R.dimen.publisher_record_controller_layout_height)
                + AppContext.getContext().getResources()
                .getDimensionPixelSize(R.dimen.actionbar_height);
        // Example: width 720, height 1280 and controls totalling 600 px give 720 + 600 = 1320,
        // which is more than 1280, so the compact layout is used.
        if (height < width + controllerHeight) {
            smallScreen = true;
        }

        // GPU filtering needs both Jelly Bean and OpenGL ES 2.0 support. Without either, the
        // fallback layout and filter list are used.
        gpuSupported = Utils.hasJellyBean() && Utils.checkGL20Support(AppContext
                .getContext());

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        View view = inflater.inflate(getLayoutResource(), container, false);

        // These are static settings shared by the Speex writer and the recorder, so they are set
        // before any transcoding or recording starts. In both cases the frame is a hundredth of a
        // second: 44100 / 100 = 441 for a given clip, and 16000 / 100 = 160 for the microphone.
        if (!TextUtils.isEmpty(audioUri)) {
            JSpeexWriter
                    .setSPEEX_FRAME_SIZE(441);
            AudioRecorder
                    .setAUDIO_SAMPLE_RATE_IN_HZ(44100);

            rawFilePath = audioUri;
            hasAudioInput = true;

            GatherUtil.saveCountLog(207);

            // The loading dialog is dismissed in onPostExecute. onDestroyView also dismisses it if
            // the view goes away first.
            LoadingDialog.showLoadingResId(getActivity(), R.string.papa_publisher_transcoding);
            new WaveToSpeexTask() {

                @Override
                protected void onPostExecute(String result) {
                    LoadingDialog.dismissLoading();
                    // When the fragment is no longer resumed, the result is dropped and
                    // processedFilePath keeps its old value.
                    if (!isResumed()) {
                        // it is possible that the user stopped the activity
                        // earlier than the time when the audio transcoding
                        // process finishes
                    } else if (!TextUtils.isEmpty(result)) {
                        // Once the clip is transcoded, the template pages are redrawn so they
                        // match the now usable audio post.
                        processedFilePath = result;
                        refreshTemplates();
                    } else {
                        // An empty result means the clip could not be transcoded. The user is told
                        // the clip is unsupported.
                        Toaster.show(AppContext.getContext(),
                                R.string.publisher_unsupported_audio_clip);
                    }
                }

            }.execute(rawFilePath);
        } else {
            JSpeexWriter
                    .setSPEEX_FRAME_SIZE(160);
            AudioRecorder
                    .setAUDIO_SAMPLE_RATE_IN_HZ(16000);
        }

        previewWebView = (WebView) view.findViewById(R.id.preview);
        viewPager = (ViewPager) view.findViewById(R.id.pager);
        pagerPointer = (PagerPointer) view.findViewById(R.id.pager_ixoni);

        // Fields survive a recreated view, so the switches and mode set before decide which
        // templates load again. On a new fragment every switch is off and nothing loads here.
        if (templateMode == 1) {
            if (isTemplateMode()) {
                loadWeatherTemplates();
            }
        } else if (isTemplateMode()) {
            loadActivityTemplates();
        }

        recordButtonContainer = (ViewGroup) view
                .findViewById(R.id.publisher_record_all);
        statusText = (TextView) view.findViewById(R.id.record_status);
        recordPanel = (ViewGroup) view.findViewById(R.id.record_panel);
        hintText = (TextView) view.findViewById(R.id.record_hint);
        audioControlLayout = (LinearLayout) view
                .findViewById(R.id.audio_control);
        durationText = (TextView) view.findViewById(R.id.duration);
        recordInfoLayout = (FrameLayout) view
                .findViewById(R.id.publisher_record_info);
        progressBar = (SeekBar) view.findViewById(R.id.progress_bar);

        // A tap plays the last recording, or stops it if it is already playing. Which one happens
        // depends on the playing flag kept by the play callbacks.
        recordInfoLayout.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                if (playing) {
                    AudioPlayControler.fromContext(AppContext.getContext()).getAudioPlayService().getAudioPlayer().stop();
                } else {
                    AudioPlayControler.fromContext(AppContext.getContext()).getAudioPlayService().getAudioPlayer().processPlayRequest(playbackPath);
                }
            }
        });

        if (gpuSupported) {
            gpuImageView = (GPUImageView) view
                    .findViewById(R.id.publisher_image_preview);
        }
        previewImage = (ImageView) view
                .findViewById(R.id.publisher_preview_image);
        previewContainer = (ViewGroup) view
                .findViewById(R.id.publisher_preview_image_container);
        filterListLayout = (ImageFilterListLayout) view
                .findViewById(R.id.gallery_image_filter_list);
        ApiConstants constants = ApiConstants.getApiConstants();
        // The activity entry is offered only when the server constants supply both a button image
        // and a button text.
        if (constants != null
                && !TextUtils.isEmpty(constants.getAct_tpl_btn_img())
                && !TextUtils.isEmpty(constants.getAct_tpl_btn_text())) {
            filterListLayout.setActivityVisible(true);
            filterListLayout.setCoverAndTitle(constants.getAct_tpl_btn_img(),
                    constants.getAct_tpl_btn_text());
        } else {
            filterListLayout.setActivityVisible(false);
        }
        // Without GPU support, the filter list shows its fallback state instead of filters.
        if (!gpuSupported) {
            filterListLayout.showFallback();
        }
        closeButton = (ImageView) view.findViewById(R.id.close);
        retakeButton = (ImageView) view.findViewById(R.id.retake);

        // A new view starts with the record button collapsed, so the flag is reset to match.
        recordPanelExpanded = false;
        guideStub = (ViewStub) view.findViewById(R.id.guide_stub);
        lockGuideStub = (ViewStub) view.findViewById(R.id.lock_guide_stub);

        // Makes the preview square, as wide and as tall as the screen width. This matches the
        // onCreate size test.
        previewContainer.getLayoutParams().height = PapaApplication
                .getScreenWidth();
        previewContainer.getLayoutParams().width = PapaApplication
                .getScreenWidth();
        previewContainer.requestLayout();

        // The chosen page is stored in the index of whichever mode is active, and the pointer
        // follows it. Any playback is stopped on each page change.
        viewPager.setOnPageChangeListener(new OnPageChangeListener() {

            @Override
            public void onPageSelected(int position) {
                if (poiOn || weatherOn) {
                    templatePageIndex = position;
                } else if (activityOn) {
                    activityPageIndex = position;
                }
                pagerPointer.setCurrent(position);
                AudioPlayControler.fromContext(AppContext.getContext()).stopPlayback(false);
            }

            @Override
            public void onPageScrolled(int arg0, float arg1, int arg2) {
                // Once a swipe has moved at least 0.3 of a page, the guide is hidden and its flag
                // saved as 0. showGuide then never shows it again.
                if (arg1 >= 0.3) {
                    hideGuide(true);
                }
            }

            @Override
            public void onPageScrollStateChanged(int arg0) {
            }

        });

        // While a locked recording is running and has not timed out, close acts as a finger
        // release at 0,0, which ends the recording. Otherwise it goes through handleExit.
        closeButton.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                if (recordTouchListener != null
                        && recordTouchListener.isRecordLock()
                        && !recordTouchListener.isTimeOut()) {
                    showStatusText();
                    recordTouchListener.onRecordRelease(recordButtonContainer,
                            0, 0);
                } else {
                    handleExit();
                }
            }
        });

        retakeButton.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                // With the limit reached, or no paused recording, a draft is reused as it stands:
                // its files and length are loaded and saved with the picture. Without a draft, the
                // listener stops recording. A paused recording is also stopped.
                if (recordLimitReached || !recordTouchListener.isRecordPause()) {
                    if (draftRecordInfo != null) {
                        rawFilePath = draftRecordInfo.getRawFilePath();
                        processedFilePath = draftRecordInfo
                                .getProcessedFilePath();
                        audioDuration = draftRecordInfo.getDuration();

                        saveFilteredImage();
                    } else {
                        recordTouchListener.stopRecord(null, false);
                    }
                } else {
                    recordTouchListener.stopRecord(null, false);
                }
            }
        });

        // WAV output is switched on before the touch listener is created.
        RecordUtil.setNeedWriteWavFile(true);
        // The fragment is passed three times as the listener's callbacks. The overrides below
        // switch the status text, the button background and the retake button at each touch phase.
        recordTouchListener = new RecordButtonTouchListener(getActivity(),
                this, this, this, true) {

            @Override
            protected void onTouchDown() {
                // On a new touch, the template guide is hidden without saving its flag, the button
                // shows its pressed state, and any playback stops so it cannot mix with the
                // recording.
                hideGuide(false);
                statusText.setText(getString(R.string.publisher_ready));
                statusText.setTextColor(getResources().getColor(
                        R.color.papa_white_75));
                recordButtonContainer
                        .setBackgroundResource(R.drawable.bg_record_pressed);
                retakeButton.setEnabled(true);
                AudioPlayControler.fromContext(AppContext.getContext()).stopPlayback(false);
            }

            @Override
            protected void onRecordPausing() {
                showRecordingStatus();
                retakeButton.setEnabled(true);
            }

            @Override
            protected void onRecordFinish() {
                showReadyStatus();
            }

            @Override
            protected void onRecordBegin() {
                hintText.setVisibility(View.VISIBLE);
                statusText.setVisibility(View.GONE);
                retakeButton.setEnabled(false);
            }

            @Override
            protected void onRecordAbort() {
                showStatusText();
                retakeButton.setEnabled(true);
            }
        };
        recordButtonContainer.setOnTouchListener(recordTouchListener);
        // Gets the info built in onCreate first. The CopyDraftInfoTask callback sets it again with
        // the copied info.
        recordTouchListener.setDraftRecordInfo(draftRecordInfo);

        filterListLayout.setOnFilterChangedListener(this);
        filterListLayout.markFinished();

        // Brings the switch badges in line with the fields, which may come from before a recreated
        // view.
        filterListLayout.setWeatherVisible(weatherOn);
        filterListLayout.setPlaceVisible(poiOn);
        filterListLayout.setBadgeVisible(activityOn);
        filterListLayout
                .setTemplateWeatherOnclickListener(new OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        ApiHttpClient.getInstance(getActivity());
                        // Template switches need the network. Without it, a warning is shown and
                        // no switch state changes.
                        if (!ApiHttpClient.isNetworkAvailable()) {
                            Toaster.showWarning(getActivity(), R.string.network_unable_tip);
                            return;
                        }

                        weatherOn = !weatherOn;
                        filterListLayout.setWeatherVisible(weatherOn);
                        // Turning weather on or off while activity templates show turns activity
                        // off and goes back to the weather pager. Otherwise templates load only
                        // when the adapter does not exist yet, or when weather is now the only
                        // switch on. Example: with place already on, turning weather on reloads
                        // nothing, and applyOperation only toggles the weather cover.
                        if (activityOn) {
                            activityOn = !activityOn;
                            filterListLayout.setBadgeVisible(activityOn);
                            loadWeatherTemplates();
                        } else if (weatherAdapter == null
                                || weatherOn && !poiOn && !activityOn) {
                            loadWeatherTemplates();
                        }
                        applyOperation(OperationType.WeatherOperation);
                    }

                });
        filterListLayout
                .setTemplatePlaceOnclickListener(new OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        ApiHttpClient.getInstance(getActivity());
                        if (!ApiHttpClient.isNetworkAvailable()) {
                            Toaster.showWarning(getActivity(), R.string.network_unable_tip);
                            return;
                        }

                        poiOn = !poiOn;
                        filterListLayout.setPlaceVisible(poiOn);
                        // Mirrors the weather switch: leaving activity mode reloads the weather
                        // pager. Otherwise templates load only when the adapter does not exist
                        // yet, or when place is now the only switch on.
                        if (activityOn) {
                            activityOn = !activityOn;
                            filterListLayout.setBadgeVisible(activityOn);
                            loadWeatherTemplates();
                        } else if (weatherAdapter == null
                                || !weatherOn && poiOn && !activityOn) {
                            loadWeatherTemplates();
                        }
                        applyOperation(OperationType.PlaceOperation);
                    }

                });
        filterListLayout
                .setTemplateActivityOnclickListener(new OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        ApiHttpClient.getInstance(getActivity());
                        if (!ApiHttpClient.isNetworkAvailable()) {
                            Toaster.showWarning(getActivity(), R.string.network_unable_tip);
                            return;
                        }

                        // Activity templates exclude weather and place, so both are cleared and
                        // their badges hidden before the activity pager loads. Without those
                        // switches, activity templates load when their adapter does not exist yet
                        // or when activity is now on alone.
                        hideGuide(false);
                        activityOn = !activityOn;
                        filterListLayout.setBadgeVisible(activityOn);
                        if (poiOn || weatherOn) {
                            poiOn = false;
                            weatherOn = false;
                            filterListLayout.setPlaceVisible(poiOn);
                            filterListLayout.setWeatherVisible(weatherOn);
                            loadActivityTemplates();
                        } else if (activityAdapter == null
                                || !weatherOn && !poiOn && activityOn) {
                            loadActivityTemplates();
                        }
                        applyOperation(OperationType.ActivityOperation);
                    }
                });

        if (gpuSupported) {
            // The first branch keeps the bitmaps already held by the fields, and recycles the old
            // original only when it is a separate object that is not yet recycled. The second
            // branch decodes the picture file and hands the result to the GPU view.
            if (gpuImageView.a() != null
                    && !gpuImageView.a().isRecycled()) {
                if (originalBitmap != null && originalBitmap != filteredBitmap
                        && !originalBitmap.isRecycled()) {
                    originalBitmap.recycle();
                }
                originalBitmap = filteredBitmap;
            } else {
                if (!TextUtils.isEmpty(imageUri)) {
                    FileInputStream fis = null;
                    try {
                        fis = new FileInputStream(imageUri);
                        // A missing file or running out of memory only prints the error.
                        // originalBitmap then stays null and the GPU view gets no image.
                        originalBitmap = BitmapFactory.decodeStream(fis);
                    } catch (FileNotFoundException e) {
                        e.printStackTrace();
                    } catch (OutOfMemoryError e) {
                        e.printStackTrace();
                    } catch (Exception e) {
                        e.printStackTrace();
                    } finally {
                        if (fis != null) {
                            try {
                                fis.close();
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                    if (originalBitmap != null) {
                        gpuImageView.setImage(originalBitmap);
                    }
                }
            }

            // Reapplies the current filter. On a recreated view this is the filter chosen before,
            // not always "Original".
            getFilter(filterName).applyTo(gpuImageView);
        } else {
            // Without a GPU there is no filtering, so the shown picture is the decoded original
            // itself.
            if (!TextUtils.isEmpty(imageUri)) {
                FileInputStream fis = null;
                try {
                    fis = new FileInputStream(imageUri);
                    originalBitmap = BitmapFactory.decodeStream(fis);
                    filteredBitmap = originalBitmap;
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                } catch (OutOfMemoryError e) {
                    e.printStackTrace();
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    if (fis != null) {
                        try {
                            fis.close();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        }
        // previewImage lies over the GPU view and shows filteredBitmap until onFilterChanged hides
        // it.
        previewImage.setVisibility(View.VISIBLE);
        if (filteredBitmap != null) {
            previewImage.setImageBitmap(filteredBitmap);
        }
        // Restores the selection in the filter list for a recreated view. An unknown name gives -1
        // and is skipped.
        if (!StringUtils.equals(filterName, "Original")) {
            int selectIndex = PaPaImageFilter.indexOf(filterName);
            if (selectIndex != -1 && filterListLayout != null) {
                filterListLayout.selectFilterAt(selectIndex);
            }
        }

        if (draftRecordInfo != null) {
            // A draft at the limit shows the limit status and is marked timed out, so no more can
            // be recorded, and the button is widened. A shorter draft shows the keep-recording
            // status so the user can carry on.
            if (recordLimitReached) {
                showLimitStatus();
                recordTouchListener.setTimeOut(true);
                showRecordInfo(draftRecordInfo);
                expandRecordButton(true);
            } else {
                showRecordingStatus();
                showRecordInfo(draftRecordInfo);
            }
        } else {
            showReadyStatus();
        }

        // Brings the pager, the pointer and the covers in line with the current switches without
        // toggling any of them.
        applyOperation(OperationType.NoOperation);

        // Cleared so that the first template loaded into the preview in this view runs resetZoom
        // and captures the preview once.
        zoomReset = false;

        if (draftRecordInfo != null) {
            LoadingDialog.showLoadingResId(getActivity(), R.string.loading);
            // The task's result replaces the draft info and imageUri, and is passed to the touch
            // listener. The button is widened once the copy is ready.
            new CopyDraftInfoTask() {

                @Override
                protected void onPostExecute(Object result) {
                    RecordInfo info = (RecordInfo) result;
                    LoadingDialog.dismissLoading();
                    draftRecordInfo = info;
                    imageUri = info.getImageFilePath();
                    recordTouchListener.setDraftRecordInfo(draftRecordInfo);
                    expandRecordButton(true);
                }
            }.start(draftRecordInfo);
        }

        return view;
    }

    @Override
    public final void onRecordFinished(final RecordInfo info) {
        // Posted to the handler because it touches views, and skipped when the fragment has left
        // its activity.
        handler.post(new Runnable() {

            @Override
            public void run() {
                if (getActivity() == null) {
                    return;
                }

                if (info != null) {
                    // Checks run in order: error code 1, then a missing processed file, then a
                    // length under 1100. Each failure shows its own message and leaves
                    // recordCompleted false. Example: a length of 1000 with a processed file gets
                    // the too short message. Only a result passing all three is saved with the
                    // picture.
                    if (info.getErrorCode() == 1) {
                        Toaster.show(AppContext.getContext(),
                                R.string.papa_write_audio_failed);
                        recordCompleted = false;
                        LoadingDialog.dismissLoading();
                    } else if (info.getProcessedFilePath() == null) {
                        Toaster.show(AppContext.getContext(),
                                R.string.papa_record_too_loud);
                        recordCompleted = false;
                        LoadingDialog.dismissLoading();
                    } else if (info.getDuration() < 1100L) {
                        Toaster.show(AppContext.getContext(),
                                R.string.papa_record_too_short);
                        recordCompleted = false;
                        LoadingDialog.dismissLoading();
                    } else {
                        rawFilePath = info.getRawFilePath();
                        processedFilePath = info.getProcessedFilePath();
                        audioDuration = info.getDuration();

                        saveFilteredImage();
                    }
                }
            }
        });
    }

    @Override
    public final void onCountdown(final int seconds) {
        handler.post(new Runnable() {

            @Override
            public void run() {
                if (getActivity() == null) {
                    return;
                }
                // Shows the auto-stop warning with the seconds left, inside the record panel.
                RecordUtil.showCountdown(recordPanel, getString(
                        R.string.papa_record_autoterminate_tip01),
                        getString(R.string.papa_record_autoterminate_tip02),
                        seconds);
            }

        });
    }

    @Override
    public final void onVolumeChanged(final int volume) {
        handler.post(new Runnable() {

            @Override
            public void run() {
                if (getActivity() == null) {
                    return;
                }

                // Updates the level meter in the record panel while recording.
                RecordUtil.updateVolume(recordPanel, volume,
                        getString(R.string.papa_recording));
            }

        });
    }

    @Override
    public final void onRecordUpdated(final RecordInfo info) {
        handler.post(new Runnable() {

            @Override
            public void run() {
                // Treats the update as the end of recording at the limit. The listener is marked
                // timed out, the button widened, retake enabled, the panel hidden, the limit
                // status shown and the recording's length displayed.
                recordTouchListener.setTimeOut(true);
                retakeButton.setVisibility(View.VISIBLE);
                expandRecordButton(true);
                retakeButton.setEnabled(true);
                RecordUtil.hideRecordPanel(recordPanel);
                showLimitStatus();
                showStatusText();
                showRecordInfo(info);
            }

        });
    }

    /**
     * Returns the screen to a fresh, unrecorded state: it drops the recording and the draft,
     * collapses the button, clears the limit and time-out, and hides the record info. The discard
     * choice in handleExit runs the same steps.
     */
    private void resetRecordState() {
        cancelRecording();
        recordTouchListener.clearDraft();
        RecordUtil.hideRecordPanel(recordPanel);
        recordLimitReached = false;
        expandRecordButton(false);
        showReadyStatus();
        recordTouchListener.setTimeOut(false);
        hideRecordInfo();
    }

    @Override
    public final void onRecordDiscarded(final RecordInfo info) {
        handler.post(new Runnable() {

            @Override
            public void run() {
                RecordUtil.hideRecordPanel(recordPanel);
                // Error code 2 resets the state without a message. Error code 1, a missing
                // processed file and a length under 1100 reset it with their own messages. Any
                // other discarded result stays on screen as a finished recording with the button
                // widened.
                if (info.getErrorCode() == 2) {
                    resetRecordState();
                } else if (info.getErrorCode() == 1) {
                    Toaster.show(getActivity(), R.string.papa_write_audio_failed);
                    resetRecordState();
                } else if (info.getProcessedFilePath() == null) {
                    Toaster.show(getActivity(), R.string.papa_record_too_loud);
                    resetRecordState();
                } else if (info.getDuration() < 1100L) {
                    resetRecordState();
                    Toaster.show(getActivity(), R.string.papa_record_too_short);
                } else {
                    showRecordInfo(info);
                    showStatusText();
                    expandRecordButton(true);
                }
            }

        });
    }

    @Override
    public final void onRecordSaved(final RecordInfo info) {
        handler.post(new Runnable() {

            @Override
            public void run() {
                // Shows the saved result in the record panel and hides the record info strip.
                RecordUtil.updateRecordPanel(recordPanel, info);
                hideRecordInfo();
            }

        });
    }

    @Override
    public final void onRecordStopped() {
        // Re-enables the record button 400 after the stop, and shows the status text again if the
        // recording was locked.
        handler.postDelayed(new Runnable() {

            @Override
            public void run() {
                recordButtonContainer.setEnabled(true);
                if (recordTouchListener.isRecordLock()) {
                    showStatusText();
                }
            }
        }, 400L);

    }

    @Override
    public final void onRecordStarted() {
        handler.post(new Runnable() {

            @Override
            public void run() {
                // Shows the recording panel and hides the strip of any earlier recording.
                RecordUtil.showRecordPanel(recordPanel);
                hideRecordInfo();
            }

        });
    }

    @Override
    public final void onRecordCancelled() {
        handler.post(new Runnable() {

            @Override
            public void run() {
                RecordUtil.hideRecordPanel(recordPanel);
            }
        });
    }

    @Override
    public final void onRecordPrepared(RecordInfo info) {
    }

    /**
     * With saveState true, the guide flag is stored as 0, so showGuide no longer shows the guide.
     */
    private void hideGuide(boolean saveState) {
        if (saveState) {
            Preferences.getInstance(getActivity()).saveGuideTemplate(0);
        }
        guideStub.setVisibility(View.GONE);
    }

    /**
     * With saveState true, the stored lock flag is cleared, so checkLock no longer inflates the
     * lock guide.
     */
    private void hideLockGuide(boolean saveState) {
        if (saveState) {
            Preferences.getInstance(getActivity()).clearLockRecord();
        }
        lockGuideStub.setVisibility(View.GONE);
    }

    /**
     * The flag makes repeated calls with the same argument do nothing. Both animations last 300
     * and take values built from the screen width and the 88 dip dimension; folding subtracts that
     * dimension twice. Example: a 720 px screen with a 132 px dimension passes 588 and 132 to
     * expand, and 456 and 132 to fold.
     */
    private void expandRecordButton(boolean needExpand) {
        if (needExpand) {
            if (recordPanelExpanded == false) {
                recordPanelExpanded = true;
                ViewHorizontalExpandAnimation expandAnim = new ViewHorizontalExpandAnimation(
                        recordButtonContainer, PapaApplication.getScreenWidth()
                                - ViewUtils.getDimensionPixel(AppContext.getContext(),
                                R.dimen.height_88_dip),
                        ViewUtils.getDimensionPixel(AppContext.getContext(),
                                R.dimen.height_88_dip), 300, false);
                recordButtonContainer.startAnimation(expandAnim);
            }
        } else {
            if (recordPanelExpanded) {
                recordPanelExpanded = false;
                ViewHorizontalExpandAnimation foldAnim = new ViewHorizontalExpandAnimation(
                        recordButtonContainer, PapaApplication.getScreenWidth()
                                - ViewUtils.getDimensionPixel(AppContext.getContext(),
                                R.dimen.height_88_dip) * 2,
                        ViewUtils.getDimensionPixel(AppContext.getContext(),
                                R.dimen.height_88_dip), 300, true);
                recordButtonContainer.startAnimation(foldAnim);
            }
        }
    }

    @Override
    public final boolean checkSlide(int gatesStart, int gatesEnd) {
        // Reports whether the given coordinates fall inside the record panel's hint view.
        return ViewUtils.isPointInView(gatesStart, gatesEnd,
                recordPanel.findViewById(R.id.hint_text));
    }

    @Override
    public final boolean checkLock(int viewIndex, int gatesStart, int gatesEnd) {
        // Index 0 shows the lock guide, inflating it on first use, when the stored lock flag is 1.
        // Index 1 hides that guide and returns the result of the panel's lock test. Index 2
        // updates the slide state and saves that the guide was seen once the lock or slide view is
        // visible. Only index 1 can return true.
        switch (viewIndex) {
            case 0: {
                int gal = Preferences.getInstance(getActivity())
                        .getGuideLockRecord();
                if (gal == 1) {
                    hideGuide(false);
                    if (lockGuideInflated) {
                        lockGuideStub.setVisibility(View.VISIBLE);
                    } else {
                        lockGuideStub.inflate();
                        lockGuideInflated = true;
                    }
                }
                return false;
            }
            case 1: {
                hideLockGuide(false);
                return RecordUtil.checkLock(recordPanel, gatesStart, gatesEnd);
            }
            case 2: {
                RecordUtil.updateSlideState(true, recordPanel, gatesStart, gatesEnd);
                ViewGroup lockView = (ViewGroup) recordPanel
                        .findViewById(R.id.lock_view);
                ViewGroup slideView = (ViewGroup) recordPanel
                        .findViewById(R.id.hint_text);
                if (lockGuideInflated) {
                    if (lockView.getVisibility() == View.VISIBLE
                            || slideView.getVisibility() == View.VISIBLE) {
                        hideLockGuide(true);
                    }
                }
                return false;
            }
        }
        return false;
    }

    @Override
    public final boolean onBackPressed() {
        super.onBackPressed();

        // Back behaves like the close button: a locked recording that has not timed out is
        // released, and otherwise exit handling runs. Returning true means the press is always
        // consumed here.
        if (recordTouchListener != null
                && recordTouchListener.isRecordLock()
                && !recordTouchListener.isTimeOut()) {
            showStatusText();
            recordTouchListener.onRecordRelease(recordButtonContainer, 0, 0);
        } else {
            handleExit();
        }
        return true;
    }

    @Override
    public void onDestroyView() {
        // Dismisses the dialog, frees the filters, stops recording and stops playback before the
        // view goes away. Background tasks that finish later check isResumed or getActivity before
        // touching views.
        LoadingDialog.dismissLoading();
        PaPaImageFilter.release();
        cancelRecording();
        AudioPlayControler.fromContext(AppContext.getContext()).stopPlayback(false);
        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        cancelRecording();
        super.onDestroy();
    }

    @Override
    public void onPause() {
        // Leaving the screen pauses any recording and stops playback, so no sound continues in the
        // background.
        if (recordTouchListener != null) {
            recordTouchListener.pauseRecord(false);
        }
        if (playing) {
            AudioPlayControler.fromContext(AppContext.getContext()).getAudioPlayService().getAudioPlayer().stop();
        }
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    private void showWeatherTemplates(List templates) {
        // Page 0 of the weather pager is the picture alone, so the pointer counts one extra page.
        // Example: 3 templates give 4 pointer dots, and the pager opens at templatePageIndex,
        // which is 1 on first load. The guide appears only when there are at least two template
        // pages to swipe between.
        WeatherPagerAdapter adapter = getWeatherAdapter();
        adapter.setTemplates(templates);
        viewPager.setAdapter(adapter);
        adapter.notifyDataSetChanged();
        pagerPointer.setWeatherStyle();
        // the first page shows the image without a template
        pagerPointer.setup(templates.size() + 1, 1);
        viewPager.setCurrentItem(templatePageIndex);
        templateMode = 1;
        if (!CollectionUtils.isEmpty(adapter.getWebViews()) && adapter.getWebViews().size() >= 2) {
            showGuide();
        }
    }

    private void showActivityTemplates(List templates) {
        // The activity pager has no blank page, so the pointer count equals the number of
        // templates and the pager opens at activityPageIndex.
        ActivityPagerAdapter adapter = getActivityAdapter();
        adapter.setTemplates(templates);
        viewPager.setAdapter(adapter);
        pagerPointer.setActivityStyle();
        pagerPointer.setup(templates.size(), 0);
        viewPager.setCurrentItem(activityPageIndex);
        templateMode = 2;
        if (!CollectionUtils.isEmpty(adapter.getWebViews()) && adapter.getWebViews().size() >= 2) {
            showGuide();
        }
    }

    final void refreshTemplates() {
        // Mode 0 reloads only the template page on show.
        new TemplateRefresher(this, 0).start();
    }

    private void restartTemplateRefresh() {
        // Mode 1 reloads every page of the current kind.
        new TemplateRefresher(this, 1).start();
    }

    final void handleExit() {
        AudioPlayControler.fromContext(AppContext.getContext()).stopPlayback(false);
        // With nothing recorded, the feed resume source is set and the activity finishes at once.
        // With a recording, a dialog offers discard, save draft and quit.
        if (!recordPanelExpanded) {
            ((PapaApplication) getActivity().getApplication())
                    .setFeedResumeSourse(PublisherActivity
                            .getSourse());
            getActivity().finish();
        } else {
            String[] items = {
                    getResources().getString(R.string.discard),
                    getResources().getString(R.string.dialog_save_draft),
                    getResources().getString(R.string.dialog_quit)};
            PapaDialogBuilder dialogBuilder = new PapaDialogBuilder(
                    getActivity()).setItems(items,
                    new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(
                                DialogInterface dialog,
                                int which) {

                            switch (which) {
                                case 0: {
                                    // Discard drops the recording and the draft and returns to the
                                    // ready state, without leaving the screen.
                                    cancelRecording();
                                    recordTouchListener.clearDraft();
                                    RecordUtil
                                            .hideRecordPanel(recordPanel);
                                    recordLimitReached = false;
                                    expandRecordButton(false);
                                    showReadyStatus();
                                    recordTouchListener
                                            .setTimeOut(false);
                                    hideRecordInfo();
                                    break;
                                }
                                case 1: {
                                    // The && is evaluated before the ||. Without a draft, or with
                                    // a paused recording under the limit, the recording is stopped
                                    // and saved through the recorder callbacks. Otherwise the
                                    // draft's files are saved with the picture directly. Example:
                                    // a draft at the limit takes the second path.
                                    if (!recordLimitReached && recordTouchListener.isRecordPause() || draftRecordInfo == null) {
                                        recordTouchListener.stopRecord(null, false);
                                    } else {
                                        rawFilePath = draftRecordInfo.getRawFilePath();
                                        processedFilePath = draftRecordInfo
                                                .getProcessedFilePath();
                                        audioDuration = draftRecordInfo.getDuration();

                                        saveFilteredImage();
                                    }
                                    recordCompleted = true;
                                    break;
                                }
                                case 2: {
                                    // Quit finishes the activity without saving the recording.
                                    getActivity().finish();
                                    break;
                                }
                            }

                        }
                    });
            Dialog dialog = dialogBuilder.getDialog();
            dialog.show();
        }
    }

    final void saveFilteredImage() {
        LoadingDialog.showLoadingResId(getActivity(), R.string.loading);
        // With a GPU filter other than "Original", SaveFilteredImageTask renders the GPU view. Its
        // bitmap becomes both the original and the shown picture, and a null result falls back to
        // the current filteredBitmap. In every other case the two fields are made to point at the
        // same bitmap before the preview is rebuilt.
        if (gpuSupported && filterName != "Original") {
            new SaveFilteredImageTask() {

                @Override
                protected void onPostExecute(Object result) {
                    Bitmap bitmap = (Bitmap) result;
                    if (bitmap != null) {
                        originalBitmap = filteredBitmap = bitmap;
                    } else {
                        originalBitmap = filteredBitmap;
                    }
                    refreshPreview();
                }

            }.start(gpuImageView);
        } else {
            if (filterName == "Original") {
                filteredBitmap = originalBitmap;
            } else {
                originalBitmap = filteredBitmap;
            }
            refreshPreview();
        }
    }

    final boolean isTemplateMode() {
        // True while any template switch is on. Template refreshes and the preview capture run
        // only in this state.
        return weatherOn || poiOn || activityOn;
    }

    final void refreshPreview() {
        // Rebuilds the shown picture and, when a template applies, overlays it. If the active mode
        // has no adapter, no pages or no templates, the template tags are cleared and the pages
        // refreshed.
        previewImage.setImageBitmap(filteredBitmap);
        previewImage.setVisibility(View.VISIBLE);
        if (isTemplateMode()) {
            if (!(templateMode == 1 && getWeatherAdapter() != null && !CollectionUtils.isEmpty(getWeatherAdapter().getWebViews()) && !CollectionUtils.isEmpty(getWeatherAdapter().getTemplates())
                    || templateMode == 2 && getActivityAdapter() != null && !CollectionUtils.isEmpty(getActivityAdapter().getWebViews()) && !CollectionUtils.isEmpty(getActivityAdapter().getTemplates()))) {
                clearTemplateTags();
            } else {
                WebTemplateInfo info = null;
                WebView currentWebView = null;
                // Weather page 0 is the blank page, so no template is chosen and the code falls
                // through to the refresh. Example: templatePageIndex 2 picks template 1.
                if (templateMode == 1 && templatePageIndex > 0) {
                    info = (WebTemplateInfo) getWeatherAdapter().getTemplates().get(templatePageIndex - 1);
                    currentWebView = (WebView) getWeatherAdapter().getWebViews().get(templatePageIndex - 1);
                } else if (templateMode == 2) {
                    info = (WebTemplateInfo) getActivityAdapter().getTemplates().get(activityPageIndex);
                    currentWebView = (WebView) getActivityAdapter().getWebViews().get(activityPageIndex);
                }
                boolean isReady = false;
                if (info != null) {
                    isReady = info.isLoadFinished();
                }
                // Weather templates are used only after their page reports loading finished, while
                // activity templates are used at once. The template is loaded into the preview
                // WebView with resetCovers true, so it triggers the one-time zoom reset and
                // capture.
                if (currentWebView != null
                        && (isReady || templateMode == 2)) {
                    /* WebView has been loaded, call reset zoom */
                    loadTemplateView(previewWebView, info, true);
                    // Tags become the initial tags plus those of the template, and @users become
                    // those of the template. The early return skips the general refresh at the end
                    // of the method.
                    if (tags != null) {
                        tags.clear();
                        if (initialTags != null) {
                            tags.addAll(initialTags);
                        }
                    } else {
                        tags = new ArrayList();
                    }
                    if (info.getTags() != null && info.getTags().size() > 0) {
                        tags.addAll(info.getTags());
                    }
                    if (atUsers != null) {
                        atUsers.clear();
                    } else {
                        atUsers = new ArrayList();
                    }
                    if (info.getAtUsers() != null && info.getAtUsers().size() > 0) {
                        atUsers.clear();
                        atUsers.addAll(info.getAtUsers());
                    }
                    return;
                }
            }
        } else {
            clearTemplateTags();
        }

        refreshTemplates();
    }

    private WebView loadTemplateView(WebView tempWeb, WebTemplateInfo info,
            final boolean resetCovers) {
        // Reuses the given WebView, or creates an UntouchableWebView when none is given. The
        // template HTML is loaded with no base URL, and a NativeApp bound to this template and
        // view is exposed to its script as "nativeApp".
        WebView webView = tempWeb;
        if (webView == null) {
            webView = new UntouchableWebView(getActivity());
        }
        webView.loadDataWithBaseURL(null, info.getHtml(), "text/html", "utf-8",
                null);
        webView.addJavascriptInterface(
                new NativeApp(this, info, webView, resetCovers),
                "nativeApp");
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(final WebView view, String url) {
                super.onPageFinished(view, url);

                // Only preview loads, with resetCovers true, send the switches after loading.
                // Activity mode turns on both the weather and place covers.
                if (resetCovers) {
                    if (weatherOn) {
                        try {
                            view.loadUrl("javascript:fire('weatherOn')");
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    if (poiOn) {
                        try {
                            view.loadUrl("javascript:fire('POIOn')");
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    if (activityOn) {
                        try {
                            view.loadUrl("javascript:fire('weatherOn')");
                            view.loadUrl("javascript:fire('POIOn')");
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    if (!TextUtils.isEmpty(poiName)) {
                        try {
                            view.loadUrl(String.format("javascript:fire('POIString', '%s')", StringUtils.escapeForJs(poiName)));
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    // The first preview load in a view sends resetZoom. After 100 it draws the
                    // picture and this page into a new originalBitmap, then refreshes the template
                    // pages. zoomReset keeps later loads from capturing again.
                    if (!zoomReset) {
                        zoomReset = true;
                        try {
                            view.loadUrl("javascript:fire('resetZoom')");
                            handler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    try {
                                        originalBitmap = drawPreviewBitmap(view);
                                        refreshTemplates();
                                    } catch (OutOfMemoryError e) {
                                        e.printStackTrace();
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                            }, 100L);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
            }

        });
        return webView;
    }

    private void clearTemplateTags() {
        if (tags != null) {
            tags.clear();
            if (initialTags != null) {
                tags.addAll(initialTags);
            }
        }
        if (atUsers != null) {
            atUsers.clear();
        }
    }

    @Override
    public final void onLoadFinished(WebTemplateInfo info, final WebView webView,
            final boolean resetCovers) {
        // The template is marked loaded before the post, so a refreshPreview running later treats
        // a weather template as ready.
        if (info != null) {
            info.setLoadFinished(true);
        }
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (webView != null) {
                    // Sends the current switches and place name to the page. Only a call with
                    // resetCovers true can also run the one-time zoom reset and capture, which
                    // shares the zoomReset guard with the page-finished path.
                    if (weatherOn) {
                        try {
                            webView.loadUrl("javascript:fire('weatherOn')");
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    if (poiOn) {
                        try {
                            webView.loadUrl("javascript:fire('POIOn')");
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    if (activityOn) {
                        try {
                            webView.loadUrl("javascript:fire('weatherOn')");
                            webView.loadUrl("javascript:fire('POIOn')");
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    if (!TextUtils.isEmpty(poiName)) {
                        try {
                            webView.loadUrl(String.format("javascript:fire('POIString', '%s')", StringUtils.escapeForJs(poiName)));
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    if (resetCovers) {
                        if (!zoomReset) {
                            zoomReset = true;
                            try {
                                webView.loadUrl("javascript:fire('resetZoom')");
                                handler.postDelayed(
                                        new Runnable() {

                                            @Override
                                            public void run() {
                                                try {
                                                    originalBitmap = drawPreviewBitmap(webView);
                                                    refreshTemplates();
                                                } catch (OutOfMemoryError e) {
                                                    e.printStackTrace();
                                                } catch (Exception e) {
                                                    e.printStackTrace();
                                                }
                                            }
                                        }, 100L);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }
            }
        });
    }

    @Override
    public final void onFilterChanged(String name) {
        // Applies a new filter only on GPU layouts and only when the name changes. The static
        // preview image is hidden so the GPU view shows the result.
        if (gpuSupported && gpuImageView != null && !StringUtils.equals(filterName, name)) {
            previewImage.setVisibility(View.GONE);
            getFilter(name).applyTo(gpuImageView);
        }
    }

    private PaPaImageFilter getFilter(String name) {
        // Besides returning the single filter instance, this records the name in filterName, which
        // saveFilteredImage and the view restore rely on.
        filterName = name;
        if (imageFilter == null) {
            imageFilter = new PaPaImageFilter(filterName);
        } else {
            imageFilter.setFilterName(filterName);
        }
        return imageFilter;
    }

    private void showGuide() {
        // The template guide shows only while its stored flag is 1 and no recording strip is on
        // screen.
        if (Preferences.getInstance(getActivity()).getGuideTemplate() == 1
                && recordInfoLayout.getVisibility() != View.VISIBLE) {
            if (guideInflated) {
                guideStub.setVisibility(View.VISIBLE);
            } else {
                guideStub.inflate();
                guideInflated = true;
            }
        }
    }

    private void applyOperation(OperationType type) {
        switch (type) {
            case NoOperation:
                // NoOperation shows the pager when any switch is on, and sets every weather page's
                // covers to match weatherOn and poiOn. It reads the weather adapter even when
                // activity templates are active. With all switches off, it hides the pager, the
                // pointer and the guide.
                if (isTemplateMode()) {
                    viewPager.setVisibility(View.VISIBLE);
                    pagerPointer
                            .setVisibility(recordInfoLayout.getVisibility() == View.VISIBLE ? View.GONE
                                    : View.VISIBLE);
                    if (!CollectionUtils
                            .isEmpty(getWeatherAdapter().getWebViews())) {
                        for (WebView webView : (List<WebView>) getWeatherAdapter().getWebViews()) {
                            try {
                                webView.loadUrl(weatherOn ? "javascript:fire('weatherOn')"
                                        : "javascript:fire('weatherOff')");
                                webView.loadUrl(poiOn ? "javascript:fire('POIOn')"
                                        : "javascript:fire('POIOff')");
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }
                } else {
                    hideGuide(false);
                    viewPager.setVisibility(View.GONE);
                    pagerPointer.setVisibility(View.GONE);
                }
                break;
            case WeatherOperation:
                // With place still on, the pager stays and only the weather cover of each page is
                // switched. With place off, weather on sends weatherOn and fades the pager in.
                // Weather off fades the pager out first and then sends weatherOff.
                if (poiOn) {
                    if (!CollectionUtils
                            .isEmpty(getWeatherAdapter().getWebViews())) {
                        for (WebView webView : (List<WebView>) getWeatherAdapter().getWebViews()) {
                            try {
                                webView.loadUrl(weatherOn ? "javascript:fire('weatherOn')"
                                        : "javascript:fire('weatherOff')");
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }
                } else {
                    if (weatherOn) {
                        if (!CollectionUtils
                                .isEmpty(getWeatherAdapter().getWebViews())) {
                            for (WebView webView : (List<WebView>) getWeatherAdapter().getWebViews()) {
                                try {
                                    webView.loadUrl("javascript:fire('weatherOn')");
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                        showPager();
                    } else {
                        fadeOutPager(new FadeOutCallback() {
                            @Override
                            public void onFadeOut() {
                                if (!CollectionUtils
                                        .isEmpty(getWeatherAdapter().getWebViews())) {
                                    for (WebView webView : (List<WebView>) getWeatherAdapter().getWebViews()) {
                                        try {
                                            webView.loadUrl("javascript:fire('weatherOff')");
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                        }
                                    }
                                }
                            }
                        });
                    }
                }
                break;
            case PlaceOperation:
                // Mirrors the weather case: with weather still on, only the place cover changes.
                // Otherwise the pager fades in with POIOn, or fades out before POIOff is sent.
                if (weatherOn) {
                    if (!CollectionUtils
                            .isEmpty(getWeatherAdapter().getWebViews())) {
                        for (WebView webView : (List<WebView>) getWeatherAdapter().getWebViews()) {
                            try {
                                webView.loadUrl(poiOn ? "javascript:fire('POIOn')"
                                        : "javascript:fire('POIOff')");
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }
                } else {
                    if (poiOn) {
                        if (!CollectionUtils
                                .isEmpty(getWeatherAdapter().getWebViews())) {
                            for (WebView webView : (List<WebView>) getWeatherAdapter().getWebViews()) {
                                try {
                                    webView.loadUrl("javascript:fire('POIOn')");
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                        showPager();
                    } else {
                        fadeOutPager(new FadeOutCallback() {
                            @Override
                            public void onFadeOut() {
                                if (!CollectionUtils
                                        .isEmpty(getWeatherAdapter().getWebViews())) {
                                    for (WebView webView : (List<WebView>) getWeatherAdapter().getWebViews()) {
                                        try {
                                            webView.loadUrl("javascript:fire('POIOff')");
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                        }
                                    }
                                }
                            }
                        });
                    }
                }
                break;
            case ActivityOperation:
                // When activity turns on, every activity page gets both covers and the pager fades
                // in. When all switches are off, the pager fades out and then both covers are
                // turned off on the activity pages.
                if (isTemplateMode()) {
                    if (!CollectionUtils
                            .isEmpty(getActivityAdapter().getWebViews())) {
                        for (WebView webView : (List<WebView>) getActivityAdapter().getWebViews()) {
                            try {
                                webView.loadUrl("javascript:fire('POIOn')");
                                webView.loadUrl("javascript:fire('weatherOn')");
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }
                    showPager();
                } else {
                    fadeOutPager(new FadeOutCallback() {
                        @Override
                        public void onFadeOut() {
                            if (!CollectionUtils
                                    .isEmpty(getActivityAdapter().getWebViews())) {
                                for (WebView webView : (List<WebView>) getActivityAdapter().getWebViews()) {
                                    try {
                                        webView.loadUrl("javascript:fire('POIOff')");
                                        webView.loadUrl("javascript:fire('weatherOff')");
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                            }
                        }
                    });
                }
                break;
            default:
                break;
        }

        // After any operation, the guide is shown when the active pager has at least two template
        // pages, and hidden when no switch is on.
        if (weatherOn || poiOn) {
            if (!CollectionUtils.isEmpty(getWeatherAdapter().getWebViews()) && getWeatherAdapter().getWebViews().size() >= 2) {
                showGuide();
            }
        } else if (activityOn) {
            if (!CollectionUtils.isEmpty(getActivityAdapter().getWebViews()) && getActivityAdapter().getWebViews().size() >= 2) {
                showGuide();
            }
        } else {
            hideGuide(false);
        }
    }

    private void fadeOutPager(final FadeOutCallback callback) {
        // One AlphaAnimation with fill-after runs on both the pager and the pointer. When it ends,
        // both are set to GONE and their animations cleared, so a later showPager does not start
        // from the faded state. Then the callback runs.
        AlphaAnimation animation = new AlphaAnimation(1.0f, 0.0f);
        animation.setFillAfter(true);
        animation.setDuration(300L);
        animation.setAnimationListener(new Animation.AnimationListener() {

            @Override
            public void onAnimationStart(Animation arg0) {
            }

            @Override
            public void onAnimationRepeat(Animation arg0) {
            }

            @Override
            public void onAnimationEnd(Animation arg0) {
                viewPager.setVisibility(View.GONE);
                pagerPointer.setVisibility(View.GONE);
                viewPager.clearAnimation();
                pagerPointer.clearAnimation();
                if (callback != null) {
                    callback.onFadeOut();
                }
            }
        });
        viewPager.startAnimation(animation);
        pagerPointer.startAnimation(animation);
    }

    final void showPager() {
        viewPager.setVisibility(View.VISIBLE);
        // The pointer stays hidden while the recording strip is visible. Clearing the pointer's
        // animation right after starting it leaves only the pager fading in.
        pagerPointer
                .setVisibility(recordInfoLayout.getVisibility() == View.VISIBLE ? View.GONE
                        : View.VISIBLE);
        AlphaAnimation animation = new AlphaAnimation(0.0f, 1.0f);
        animation.setFillAfter(true);
        animation.setDuration(300L);
        viewPager.startAnimation(animation);
        pagerPointer.startAnimation(animation);
        pagerPointer.clearAnimation();
    }

    /**
     * Draws originalBitmap centred on a new 640 by 640 bitmap, then draws the template view on
     * top. Example: a 480 px picture is offset by (640 - 480) / 2 = 80, and an 800 px picture by
     * -80, which crops 80 px on each side. If the bitmap cannot be created, this returns null
     * after asking the runtime to collect garbage. A null originalBitmap throws here; both callers
     * catch Exception.
     */
    private Bitmap drawPreviewBitmap(View view) {
        Bitmap bitmap;
        try {
            bitmap = Bitmap.createBitmap(640, 640, Bitmap.Config.ARGB_8888);
            if (bitmap == null) {
                return null;
            }
        } catch (OutOfMemoryError e) {
            Log.d(TAG, "createBitmap OutOfMemoryError");
            System.gc();
            System.runFinalization();
            return null;
        }
        Canvas canvas = new Canvas(bitmap);
        Paint paint = new Paint();
        canvas.drawBitmap(originalBitmap,
                (640 - originalBitmap.getWidth()) / 2,
                (640 - originalBitmap.getHeight()) / 2, paint);
        view.draw(canvas);
        return bitmap;
    }

    final void loadWeatherTemplates() {
        // Fetches templates in the background only when the adapter holds none, and otherwise
        // shows the cached list. templateMode is set at once, before any load finishes.
        if (CollectionUtils
                .isEmpty(getWeatherAdapter().getTemplates())) {
            new WeatherTemplateLoader(this).start(
                    new LocationInfo(latitude, longitude));
        } else {
            showWeatherTemplates(getWeatherAdapter().getTemplates());
        }
        templateMode = 1;
    }

    final void loadActivityTemplates() {
        // Same as the weather path, but for activity templates, and it sets templateMode to 2.
        if (CollectionUtils
                .isEmpty(getActivityAdapter().getTemplates())) {
            new ActivityTemplateLoader(this).start(
                    new LocationInfo(latitude, longitude));
        } else {
            showActivityTemplates(getActivityAdapter().getTemplates());
        }
        templateMode = 2;
    }

    final void showRecordInfo(RecordInfo info) {
        recordInfoLayout.setVisibility(View.VISIBLE);
        pagerPointer.setVisibility(View.GONE);
        // Adds 400 to the length before converting it to seconds for display. It also records the
        // raw file that a tap on the strip plays back.
        durationText.setText(Utils.formatSeconds(Utils
                .toSeconds(info.getDuration() + 400L)));
        playbackPath = info.getRawFilePath();
    }

    final WeatherPagerAdapter getWeatherAdapter() {
        // Created on first use and kept, so its templates and WebViews survive switch changes and
        // are reused by later loads.
        if (weatherAdapter == null) {
            weatherAdapter = new WeatherPagerAdapter(this);
        }
        return weatherAdapter;
    }

    final ActivityPagerAdapter getActivityAdapter() {
        if (activityAdapter == null) {
            activityAdapter = new ActivityPagerAdapter(this);
        }
        return activityAdapter;
    }

    /**
     * Status shown when a recording can be continued: keep recording, on the tip background.
     */
    final void showRecordingStatus() {
        statusText.setText(getString(R.string.publisher_keep_recording));
        statusText.setTextColor(getResources()
                .getColor(R.color.papa_white_75));
        recordButtonContainer.setBackgroundResource(R.drawable.bg_record_tip);
    }

    /**
     * Initial status: ready to record, on the orange background.
     */
    final void showReadyStatus() {
        statusText.setText(getString(R.string.publisher_ready));
        statusText.setTextColor(getResources()
                .getColor(R.color.papa_white_75));
        recordButtonContainer.setBackgroundColor(getResources().getColor(
                R.color.papa_orange));
    }

    final void showLimitStatus() {
        // Status shown at the length limit, in the dark orange colour, on the orange background.
        statusText.setText(getString(R.string.publisher_reach_limit));
        statusText.setTextColor(getResources().getColor(
                R.color.papa_orange_dark));
        recordButtonContainer.setBackgroundColor(getResources().getColor(
                R.color.papa_orange));
    }

    @Override
    public final void onStartPlay(AudioInfo info, int level) {
        super.onStartPlay(info, level);
        playing = true;
        recordInfoLayout.setBackgroundColor(getResources().getColor(
                R.color.papa_orange));
        audioControlLayout.setVisibility(View.GONE);
    }

    @Override
    public final void onGetMaxlength(int progress) {
        super.onGetMaxlength(progress);
        maxProgress = progress;
    }

    @Override
    public final void onPausePlay(AudioInfo info, int level) {
        super.onPausePlay(info, level);
        playing = false;
        recordInfoLayout.setBackgroundResource(R.drawable.bg_record_info);
        audioControlLayout.setVisibility(View.VISIBLE);
    }

    @Override
    public final void onStopPlay(AudioInfo info, boolean newAudio) {
        playing = false;
        recordInfoLayout.setBackgroundResource(R.drawable.bg_record_info);
        audioControlLayout.setVisibility(View.VISIBLE);
        progressBar.setVisibility(View.GONE);
    }

    @Override
    public final void onProgress(AudioInfo info, int progress) {
        super.onProgress(info, progress);
        progressBar.setVisibility(View.VISIBLE);
        progressBar.setMax(maxProgress);
        progressBar.setProgress(progress);
    }

    /**
     * What a tap on the template switches changes: the weather cover, the place cover, the
     * activity templates, or nothing (the pager only follows the current state).
     */
    private enum OperationType {
        NoOperation, WeatherOperation, PlaceOperation, ActivityOperation
    }

    /**
     * Told when the template pager has faded out.
     */
    private interface FadeOutCallback {
        void onFadeOut();
    }

    /**
     * Template pages of one kind: a web view per template, built when the templates are set.
     * Weather pages start with an empty page (the picture alone), so template i is on page
     * i + firstTemplatePage.
     */
    private static class TemplatePagerAdapter extends PagerAdapter {
        /**
         * Template and page counts are linked: firstTemplatePage is 1 for weather, with its blank
         * picture page, and 0 for activity.
         */
        final PublisherRecordFragment fragment;
        private final int firstTemplatePage;
        private List templates = new ArrayList();
        private final List<WebView> webViews = new ArrayList<WebView>();

        TemplatePagerAdapter(PublisherRecordFragment fragment, int firstTemplatePage) {
            this.fragment = fragment;
            this.firstTemplatePage = firstTemplatePage;
        }

        final void setTemplates(List list) {
            // A null list becomes empty. The old WebViews are dropped, and one new WebView per
            // template starts loading with resetCovers false.
            templates = list != null ? list : new ArrayList();
            webViews.clear();
            for (Object template : templates) {
                webViews.add(fragment.loadTemplateView(null, (WebTemplateInfo) template, false));
            }
        }

        final List getTemplates() {
            return templates;
        }

        final List getWebViews() {
            return webViews;
        }

        @Override
        public int getCount() {
            // Example: 3 weather templates give 3 + 1 = 4 pages. With no templates the pager is
            // empty, so the blank page is not shown either.
            return webViews.isEmpty() ? 0 : webViews.size() + firstTemplatePage;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // Pages before firstTemplatePage are fresh empty views. A template WebView is removed
            // from any earlier parent first, because a View can have only one parent.
            View page = position < firstTemplatePage ? new View(container.getContext()) : webViews.get(position - firstTemplatePage);
            if (page.getParent() != null) {
                ((ViewGroup) page.getParent()).removeView(page);
            }
            container.addView(page);
            return page;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            // Removes only the page view. The WebView stays in the list and can be added again.
            container.removeView((View) object);
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            // Each page object is its own view.
            return view == object;
        }
    }

    private static class WeatherPagerAdapter extends TemplatePagerAdapter {
        WeatherPagerAdapter(PublisherRecordFragment fragment) {
            super(fragment, 1);
        }
    }

    private static class ActivityPagerAdapter extends TemplatePagerAdapter {
        ActivityPagerAdapter(PublisherRecordFragment fragment) {
            super(fragment, 0);
        }
    }

    /**
     * Reads the templates for a place off the main thread (from the cache or the server, see
     * WebTemplateFetcherService) and shows them in the pager.
     */
    private abstract static class TemplateLoader {
        final PublisherRecordFragment fragment;

        TemplateLoader(PublisherRecordFragment fragment) {
            this.fragment = fragment;
        }

        abstract WebTemplateResponse load(LocationInfo location);

        abstract void show(List templates);

        final void start(final LocationInfo location) {
            // Loads on a new thread, where any exception leaves the response null. The result is
            // posted back to the handler and shown only if the fragment is still attached and the
            // list is not empty. An empty or failed load leaves the pager as it was.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    WebTemplateResponse response = null;
                    try {
                        response = load(location);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    final List templates = response != null && response.getTpls() != null ? response.getTpls().getList() : null;
                    fragment.handler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (fragment.getActivity() != null && !CollectionUtils.isEmpty(templates)) {
                                show(templates);
                            }
                        }
                    });
                }
            }).start();
        }
    }

    private static class WeatherTemplateLoader extends TemplateLoader {
        WeatherTemplateLoader(PublisherRecordFragment fragment) {
            super(fragment);
        }

        @Override
        WebTemplateResponse load(LocationInfo location) {
            // Weather and place covers come from the weather template request at the given
            // location.
            return WebTemplateFetcherService.getWeatherTemplate(location);
        }

        @Override
        void show(List templates) {
            fragment.showWeatherTemplates(templates);
        }
    }

    private static class ActivityTemplateLoader extends TemplateLoader {
        ActivityTemplateLoader(PublisherRecordFragment fragment) {
            super(fragment);
        }

        @Override
        WebTemplateResponse load(LocationInfo location) {
            // Activity templates come from the watermark template request at the given location.
            return WebTemplateFetcherService.getWaterMarkTemplate(location);
        }

        @Override
        void show(List templates) {
            fragment.showActivityTemplates(templates);
        }
    }

    /**
     * Loads the template pages again so they draw over the current picture with the current
     * switches: mode 0 the page on show, mode 1 every page of the current kind.
     */
    private static class TemplateRefresher {
        private final PublisherRecordFragment fragment;
        private final int mode;

        TemplateRefresher(PublisherRecordFragment fragment, int mode) {
            this.fragment = fragment;
            this.mode = mode;
        }

        final void start() {
            // Runs on the handler and does nothing when the fragment is detached or no switch is
            // on. The current weather page index is reduced by one. Example: weather page 0 gives
            // -1, so mode 0 refreshes no page there, while weather page 2 refreshes template 1.
            // The loop stops at the shorter of the two lists.
            fragment.handler.post(new Runnable() {
                @Override
                public void run() {
                    if (fragment.getActivity() == null || !fragment.isTemplateMode()) {
                        return;
                    }
                    TemplatePagerAdapter adapter = fragment.templateMode == 2 ? fragment.getActivityAdapter() : fragment.getWeatherAdapter();
                    List templates = adapter.getTemplates();
                    List<WebView> webViews = adapter.getWebViews();
                    int current = fragment.templateMode == 2 ? fragment.activityPageIndex : fragment.templatePageIndex - 1;
                    for (int i = 0; i < webViews.size() && i < templates.size(); i++) {
                        if (mode == 1 || i == current) {
                            fragment.loadTemplateView(webViews.get(i), (WebTemplateInfo) templates.get(i), false);
                        }
                    }
                }
            });
        }
    }

}
