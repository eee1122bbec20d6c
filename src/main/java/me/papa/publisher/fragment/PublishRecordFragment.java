package me.papa.publisher.fragment;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;

import jp.co.cyberagent.android.gpuimage.GPUImageView;

import me.papa.AppContext;
import me.papa.PapaApplication;
import me.papa.Preferences;
import me.papa.R;
import me.papa.Variables;
import me.papa.activity.ArbitraryFragmentActivity;
import me.papa.activity.PublishActivity;
import me.papa.adapter.WaterMarkPagerAdapter;
import me.papa.adapter.WeatherPagerAdapter;
import me.papa.analytics.AnalyticsManager;
import me.papa.audio.AudioProgressStore;
import me.papa.controller.MediaController;
import me.papa.audio.controller.MixedWavPlayerController;
import me.papa.controller.PlayListController;
import me.papa.audio.controller.WavPlayController;
import me.papa.cache.PaImageCache;
import me.papa.enumeration.PublishType;
import me.papa.filter.PaPaAudioFilter;
import me.papa.filter.PaPaAudioFilter.AudioFilterName;
import me.papa.filter.PaPaImageFilter;
import me.papa.filter.PaPaImageFilter.ImageFilterName;
import me.papa.fragment.BaseFragment;
import me.papa.fragment.LoadingDialogFragment;
import me.papa.jsobject.NativeApp;
import me.papa.listener.AudioProcessListener;
import me.papa.listener.OnFilterChangedListener;
import me.papa.listener.OnInterceptKeyListener;
import me.papa.listener.RecordCallbacks;
import me.papa.listener.RecordTouchListener;
import me.papa.listener.RecordUploadListener;
import me.papa.listener.WeatherTemplateLoadListener;
import me.papa.loader.WaterMarkAdLoader;
import me.papa.location.LocationService;
import me.papa.model.AtInfo;
import me.papa.model.AudioFilterInfo;
import me.papa.model.AudioInfo;
import me.papa.model.LocationInfo;
import me.papa.model.MagicAudioInfo;
import me.papa.model.MusicInfo;
import me.papa.model.RecordInfo;
import me.papa.model.RecordInfo.RecordState;
import me.papa.model.WaterMarkAdInfo;
import me.papa.model.response.WaterMarkAdResponse;
import me.papa.model.WebTemplateInfo;
import me.papa.model.response.WebTemplateResponse;
import me.papa.pendingpost.PendingPost;
import me.papa.publish.widget.AudioFilterListLayout;
import me.papa.publish.widget.ImageFilterListLayout;
import me.papa.recorder.AudioRecorder;
import me.papa.runnable.ProgressRunnable;
import me.papa.service.LocationResourceFetcher;
import me.papa.service.PendingPostService;
import me.papa.speex.JSpeexWriter;
import me.papa.task.AudioFilterAsyncTask;
import me.papa.task.BaseAsyncTask;
import me.papa.task.CopyDraftInfoTask;
import me.papa.task.CreatePendingPostTask;
import me.papa.task.SaveFilteredImageTask;
import me.papa.task.SaveImageTask;
import me.papa.task.WaveToSpeexTask;
import me.papa.taskdecorator.MusicFilterInitializer;
import me.papa.utils.CaptionUtil;
import me.papa.utils.CollectionUtils;
import me.papa.utils.FileUtils;
import me.papa.utils.GatherUtil;
import me.papa.utils.Log;
import me.papa.utils.RecordUtil;
import me.papa.utils.StringUtils;
import me.papa.utils.Toaster;
import me.papa.utils.Utils;
import me.papa.utils.ViewUtils;
import me.papa.widget.PagerPointer;
import me.papa.widget.UntouchableWebView;
import me.papa.widget.dialog.PapaDialogBuilder;

import org.json.JSONArray;

/**
 * The fragment is its own audio process listener, filter-change listener, back-key interceptor,
 * record callback, upload listener and template load listener. That is why `this` is handed to the
 * playback controllers, to the filter list layouts and to the RecordTouchListener built in
 * onCreateView.
 */
public class PublishRecordFragment extends BaseFragment implements AudioProcessListener,
		OnFilterChangedListener, OnInterceptKeyListener, RecordCallbacks, RecordUploadListener,
		WeatherTemplateLoadListener {

	/**
	 * Two-thirds factor applied to the Quick filter's duration and byte length. For example, a
	 * 9000 ms recording shows as 6000 ms. A 300,000-byte raw file gives an audioByteLength of
	 * 200,000, which is passed to WavPlayController.start.
	 */
	public static final float QUICK_FACTOR = 0.666666666666667f;

	/**
	 * When true, showImageFilterList swaps the filter lists without the slide animation.
	 */
	public static final String ARGUMENT_FROM_SUBMIT = "ARGUMENT_FROM_SUBMIT";

	// Extras keys.
	public static final String INTENT_EXTRA_IMAGE_PATH = "PublisherRecordFragment.INTENT_EXTRA_IMAGE_URI";
	/**
	 * When this extra is non-empty, onCreateView switches the recorder to 44100 Hz and starts
	 * converting the given audio file instead of waiting for a recording.
	 */
	public static final String INTENT_EXTRA_IMAGE_AUDIO_URI = "PublisherRecordFragment.INTENT_EXTRA_IMAGE_AUDIO_URI";
	/**
	 * Read into recordInfo's duration in onCreate. A restored draft overwrites it with the draft's
	 * raw audio length.
	 */
	public static final String INTENT_EXTRA_IMAGE_AUDIO_DURATION = "PublisherRecordFragment.INTENT_EXTRA_IMAGE_AUDIO_DURATION";
	/**
	 * Key of a saved pending post. When the post exists, onCreate restores templates, filters,
	 * audio paths, tags and at-users from it and marks the session as not new.
	 */
	public static final String INTENT_EXTRA_DRAFT_PENDING_POST_KEY = "PublisherRecordFragment.INTENT_EXTRA_DRAFT_PENDING_POST_KEY";
	public static final String INTENT_EXTRA_MANUAL_CHOOSE_MUSIC = "PublisherRecordFragment.INTENT_EXTRA_MANUAL_CHOOSE_MUSIC";
	/**
	 * onCreate stores this value in selectedMusic for the three "add music" filter names and in
	 * customFilterMusic for every other name. onActivityResult reads it as the chosen MusicInfo.
	 */
	public static final String INTENT_EXTRA_MUSIC_INFO = "PublisherRecordFragment.INTENT_EXTRA_MUSIC_INFO";

	/**
	 * Both filter-name extras default to the Original filter in onCreate when absent.
	 */
	public static final String INTENT_EXTRA_IMAGE_FILTER_NAME = "PublisherRecordFragment.INTENT_EXTRA_IMAGE_FILTER_NAME";
	public static final String INTENT_EXTRA_AUDIO_FILTER_NAME = "PublisherRecordFragment.INTENT_EXTRA_AUDIO_FILTER_NAME";

	/**
	 * Sent to the submit screen only when the current audioFilter has a non-empty local audio
	 * path.
	 */
	public static final String INTENT_EXTRA_PREFIX_SUFFIX_PATH = "PublisherRecordFragment.INTENT_EXTRA_PREFIX_SUFFIX_PATH";

	/**
	 * Serves as the AudioProgressStore key for magic-audio playback position. It is also the id
	 * given to the synthetic AudioInfo that is handed to playComment.
	 */
	public static final String MAGIC_AUDIO_ID = "MAGIC_AUDIO_ID";

	/**
	 * The %s receives poiString after StringUtils.escapeForJs. The escaping keeps the place text
	 * from breaking the single-quoted JavaScript argument.
	 */
	public static final String JS_FUNCTION_POI_STRING = "javascript:fire('POIString', '%s')";

	/**
	 * Starts true but is overwritten at the end of onCreate from Variables.isSupportGPUImage. From
	 * then on it picks the layout, whether gpuImageView is looked up, and which rotation and
	 * filter path runs.
	 */
	private boolean gpuSupported = true;
	/**
	 * Cleared when a draft is restored. It controls the tip text, whether the add-music or finish
	 * button shows, and whether submitRecord asks for a speex re-encode.
	 */
	private boolean newRecord = true;
	/**
	 * Guard for scheduleWebViewCapture: the first capture after it is cleared runs, and later
	 * page-finished events are ignored. composeTemplateImage clears it right before loading the
	 * primary template view.
	 */
	private boolean zoomReset;
	// Does audio imported from other source.
	private boolean audioFromImage;

	// Instance variables.
	private String imagePath;
	/**
	 * Hosts whichever adapter is active, the weather adapter or one of the watermark adapters. It
	 * is swapped by setWeatherTemplates and setWaterMarkAdapter.
	 */
	public ViewPager pager;
	private ViewGroup musicInfoLayout;
	private TextView musicNameView;
	private TextView musicArtistView;

	private WeatherPagerAdapter weatherAdapter;
	/**
	 * Holds one adapter per watermark entry delivered by the loader, in delivery order.
	 * waterMarkIndex indexes into it.
	 */
	private List<WaterMarkPagerAdapter> waterMarkAdapters = new ArrayList<WaterMarkPagerAdapter>();
	private WaterMarkPagerAdapter waterMarkAdapter;
	/**
	 * A value of -1 means no watermark is chosen. Picking a weather template sets it back to -1,
	 * and a restored draft may set it before the loader delivers.
	 */
	private int waterMarkIndex = -1;
	/**
	 * Together with showWeather and showWaterMark, this is set by applyWeatherMode. Weather and
	 * place can both be on, while watermark mode turns both of them off.
	 */
	private boolean showPlace;
	private boolean showWeather;
	private boolean showWaterMark;
	/**
	 * Created once by getImageFilter and then renamed on each later filter change, not rebuilt.
	 */
	private PaPaImageFilter imageFilter;
	private String imageFilterName;
	private String audioFilterName;
	/**
	 * Set to a timestamp in onCreate when arguments exist, then replaced with the created post's
	 * key. It also names the temporary filtered preview file.
	 */
	private String pendingPostKey;
	/**
	 * Key of the draft being edited, if any. On a confirmed save that draft is removed, and
	 * submitRecord forwards it when it differs from pendingPostKey.
	 */
	private String draftPendingPostKey;
	private String imageAudioUri;

	private FrameLayout filterMask;
	private ImageFilterListLayout imageFilterList;
	private AudioFilterListLayout audioFilterList;

	public String weatherCity;
	/**
	 * Holds the undecorated photo. applyImageFilter and saveFilteredImage keep it and
	 * filteredBitmap in step before compositing.
	 */
	private Bitmap originalBitmap;
	private ImageView fakeImageView;
	private ViewGroup photoLayout;
	private ImageView rotationButton;

	/**
	 * Music used by the FilterAdd filter. refreshAddFilter shows it as the extra tile, and
	 * resetRecording drops it.
	 */
	private MusicInfo customFilterMusic;

	/**
	 * The bitmap that SaveImageTask and CreatePendingPostTask receive. A template capture replaces
	 * it with the 640x640 composed image.
	 */
	private Bitmap filteredBitmap;
	private PagerPointer pagerPointer;
	/**
	 * Public coordinates. A value of 0,0 after reading the arguments is treated as unknown and
	 * replaced from LocationService in onCreate.
	 */
	public double latitude;
	public double longitude;
	private WebTemplateInfo webTemplate;
	/**
	 * Working tag and at-user collections sent with the post. initialTags and initialAtUsers are
	 * the baseline copies they are rebuilt from when templates change.
	 */
	private HashSet<String> tags;
	private HashSet<String> initialTags;

	private ArrayList<AtInfo> atUsers;
	private ArrayList<AtInfo> initialAtUsers;

	// Web template related fields.
	private int weatherPageIndex = 1;
	/**
	 * Watermark pager position, used directly as the data index with no offset.
	 */
	private int watermarkPageIndex;
	private GPUImageView gpuImageView;
	private WebView webView;
	private SeekBar previewSeekBar;

	// Dragging related fields.
	private float downX, downY;
	private float moveX, moveY;
	/**
	 * Background music volume, clamped to the range 0 to 1 by adjustBackgroundVolume and pushed to
	 * MixedWavPlayerController.
	 */
	private float backgroundVolume = 1;
	private ViewGroup recordLayout;
	private TextView recordTipText;
	private ImageView recordButton;
	private ViewGroup recordButtonLayout;
	private TextView durationText;
	private ViewGroup previewLayout;
	private ImageView backButton;
	private ImageView trashButton;
	private TextView addMusicButton;
	private ImageView finishButton;
	private TextView volumeText;
	private FrameLayout recordMask;

	// Audio playing fields.
	private long audioDurationMs;
	/**
	 * Set by showPlayingRunnable and cleared by the hide and reset runnables. The preview tap
	 * reads it to choose between pause and play.
	 */
	private boolean playing;
	private boolean volumeDragging;
	/**
	 * Byte count handed to WavPlayController.start. It is scaled down for the Quick filter and
	 * reread from the raw file for other filters.
	 */
	private long audioByteLength;

	// Guide related fields.
	private boolean templateGuideInflated;
	private boolean bgmGuideInflated;
	/**
	 * While the background-music guide is showing, pauseCurrentAudio and playCurrentAudio leave
	 * the mixed player alone.
	 */
	private boolean bgmGuideActive;
	private boolean selectMusicGuideInflated;
	private ViewStub templateGuideStub;
	private ViewStub bgmGuideStub;
	private ViewStub selectMusicGuideStub;

	// Record related fields.
	private ProgressRunnable progressUpdater;
	/**
	 * Set when a recording starts. showImageFilterList consumes it so the list swap is animated
	 * once per recording.
	 */
	private boolean recordStarted = false;
	private boolean fromSubmit = false;

	private RecordInfo recordInfo;
	private RecordTouchListener recordTouchListener;
	private AudioFilterAsyncTask filterTask;
	// AD related fields.
	private MagicAudioInfo magicAudioInfo;
	private AudioFilterInfo audioFilter;
	/**
	 * Latest position reported through onProgress(AudioInfo, int). It is saved to
	 * AudioProgressStore under the current music's id when playback pauses.
	 */
	private int audioProgress;

	/**
	 * True when the chosen local music is to be used as-is. It is written into the pending post as
	 * the music-original flag.
	 */
	private boolean bgmOriginal;
	private MusicInfo selectedMusic;
	/**
	 * Set in onCreate when the screen is too short to fit a square photo above the record area. It
	 * selects the compact layout and button images.
	 */
	private boolean smallScreen;
	private String textTemplateId;

	public String poiString;

	public PagerPointer getPagerIndicator() {
		return pagerPointer;
	}

	/**
	 * Picks one of four layouts from gpuSupported and smallScreen. Both flags are final only after
	 * onCreate.
	 */
	@Override
	public int getLayoutResource() {
		return gpuSupported ? (smallScreen ? R.layout.fragment_publisher_record_small
				: R.layout.fragment_publisher_record)
				: (smallScreen ? R.layout.fragment_publisher_record_small_nogl
						: R.layout.fragment_publisher_record_nogl);
	}

	/**
	 * Reuses a resource id as the loader id, so initLoader in onCreate and restartLoader in
	 * onActivityCreated address the same loader.
	 */
	public int getWaterMarkAdLoaderId() {
		return R.id.loadcache_id_co_publisher_photo_frame;
	}

	public void hideRecordMask() {
		recordMask.setVisibility(View.GONE);
		filterMask.setVisibility(View.GONE);
	}

	/**
	 * Only a BACK key-down is intercepted. onBackPressed returns true, so that key is consumed.
	 */
	@Override
	public boolean isInterceptKey(KeyEvent event) {
		if (event.getAction() == KeyEvent.ACTION_DOWN) {
			if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
				return onBackPressed();
			}
		}
		return false;
	}

	/**
	 * Reuses the given WebView or creates an UntouchableWebView, loads the template HTML with no
	 * base URL, and exposes a NativeApp bridge as "nativeApp". For the primary view, finishing the
	 * page turns on the active overlays, sends the place string and schedules a capture.
	 */
	public WebView loadWebView(WebView theWebView, final WebTemplateInfo theWebTemplate,
			final boolean isPrimary) {
		final WebView webView = theWebView == null ? new UntouchableWebView(getActivity())
				: theWebView;
		webView.loadDataWithBaseURL(null, theWebTemplate.getHtml(), "text/html", "utf-8", null);
		webView.addJavascriptInterface(
				new NativeApp(this, theWebTemplate, webView, isPrimary), "nativeApp");
		webView.setWebViewClient(new WebViewClient() {
			@Override
			public void onPageFinished(WebView view, String url) {
				super.onPageFinished(view, url);
				// Secondary views such as pager pages only render. The JavaScript toggles and the
				// capture below are for the primary view that gets saved.
				if (!isPrimary) {
					return;
				}
				if (showWeather) {
					try {
						view.loadUrl("javascript:fire('weatherOn')");
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				if (showPlace) {
					try {
						view.loadUrl("javascript:fire('POIOn')");
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				if (showWaterMark) {
					try {
						view.loadUrl("javascript:fire('weatherOn')");
						view.loadUrl("javascript:fire('POIOn')");
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				if (!TextUtils.isEmpty(poiString)) {
					try {
						view.loadUrl(String.format(JS_FUNCTION_POI_STRING, StringUtils.escapeForJs(poiString)));
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				// This capture is the step that leads to saveImage when a template is composed. It
				// runs only if composeTemplateImage cleared zoomReset beforehand.
				scheduleWebViewCapture(view, 100);
			}
		});
		return webView;
	}

	/**
	 * Forces a fresh load of the watermark and ad cache now that the activity exists. The
	 * deliverOnly=false argument makes onCreateLoader call setDeliverOnly(false).
	 */
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		Bundle b = new Bundle();
		b.putBoolean("deliverOnly", false);
		getActivity().getSupportLoaderManager().restartLoader(getWaterMarkAdLoaderId(), b,
				new WaterMarkLoaderCallback());
	}

	/**
	 * Handles results from the music pages. Request 62 comes from openChooseMusicPage and 63 from
	 * openSelectMusicPage, while 64 shares the 62 branch. Any result other than RESULT_OK is
	 * ignored.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (resultCode != Activity.RESULT_OK) {
			return;
		}
		switch (requestCode) {
			case 62: // fall through
			case 64:
				// bgmOriginal is cleared before the extras check, so a successful result without
				// extras still clears it.
				bgmOriginal = false;
				if (data == null || data.getExtras() == null) {
					return;
				}
				// Switches to the FilterAdd filter with the returned music. Both WAV players are
				// destroyed before the tile is refreshed and selected without opening the list.
				audioFilterName = AudioFilterName.FilterAdd.getValue();
				customFilterMusic = (MusicInfo) data.getExtras().getSerializable(
						INTENT_EXTRA_MUSIC_INFO);
				WavPlayController.getInstance().destroy();
				MixedWavPlayerController.getInstance().destroy();
				refreshAddFilter();
				selectAudioFilter(false);
				break;
			case 63:
				bgmOriginal = false;
				if (data == null || data.getExtras() == null) {
					return;
				}
				Serializable serializable = data.getExtras().getSerializable(INTENT_EXTRA_MUSIC_INFO);
				// A non-MusicInfo or missing extra leaves the current music unchanged.
				if ((serializable == null) || !(serializable instanceof MusicInfo)) {
					return;
				}
				MusicInfo musicInfo = (MusicInfo) serializable;
				// A MusicInfo with no AudioInfo is local music, and the boolean extra picks
				// whether it is used in its original form. With an AudioInfo it is network music.
				if (musicInfo.getAudioInfo() == null) { // AudioInfo = null: local music
					bgmOriginal = data.getExtras().getBoolean("INTENT_EXTRA_MUSIC_ORIGINAL", false);
					if (bgmOriginal) {
						setLocalMusicOriginal(musicInfo);
					} else {
						setLocalMusic(musicInfo);
					}
				} else {
					setNetworkMusic(musicInfo);
				}
				WavPlayController.getInstance().stop();
                break;
			default:
				return;
		}
	}

	/**
	 * Resets playback state and stops any recording, filtering and players before adopting the ad
	 * filter. When move is true the selection is only recorded, and applyAdAudioFilter is not run.
	 */
	@Override
	public boolean onAdAudioFilterSelected(String filterName, AudioFilterInfo filter,
			boolean move) {
		audioProgress = 0;
		AudioProgressStore.getInstance().delete(MAGIC_AUDIO_ID);
		forceStopRecord(true);
		cancelFiltering();
		MixedWavPlayerController.getInstance().stop();
		MediaController.getInstance().stop();
		MediaController.getInstance().unregisterProcessListener(this);
		audioFilter = filter;
		audioFilterName = filterName;
		if (recordTouchListener != null) {
			recordTouchListener.setDraftRecordInfo(recordInfo);
		}

		if (move) {
			return true;
		}
		applyAdAudioFilter(filterName, filter);
		return true;
	}

	/**
	 * While a locked recording is running and has not timed out, back ends the recording with a
	 * synthetic action-up at 0,0. Otherwise it goes through the leave dialog, and it returns true
	 * in both cases.
	 */
	@Override
	public boolean onBackPressed() {
		super.onBackPressed();
        if (recordTouchListener != null && recordTouchListener.isRecordLock() && !recordTouchListener.isTimeOut()) {
            recordTouchListener.doActionUp(recordButtonLayout, 0, 0);
        } else {
            handleBackPressed();
        }
		return true;
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		// The finish button submits the post, through onRecordConfirm with confirmed false.
		case R.id.record_finished_btn:
			onRecordConfirm();
			break;
		case R.id.btnCameraOptBarback:
			if (recordTouchListener != null && recordTouchListener.isRecordLock() && !recordTouchListener.isTimeOut()) {
				recordTouchListener.doActionUp(recordButtonLayout, 0, 0);
			} else {
				handleBackPressed();
			}
			AnalyticsManager.getAnalyticsLogger().logOnClick(this, "c_recording_return");
			break;
		// Ends any pressed or locked recording before resetRecording clears files and UI. The
		// listener is then told the record-publish view is open again.
		case R.id.btnCameraOptGarbage:
			if (recordTouchListener != null) {
				recordTouchListener.doActionUp(recordButtonLayout, 0, 0);
			}
			resetRecording();
			recordTouchListener.setRecordPublishOpened(true);
			break;
		case R.id.publisher_add_music:
			openSelectMusicPage();
			break;
		// A tap on the preview area toggles playback of whatever source audioFilterName selects.
		case R.id.publisher_photo_layout_small:
			if (playing) {
				pauseCurrentAudio();
			} else {
				playCurrentAudio();
			}
			break;
		// Rotates the photo by 90 degrees per tap. With GPU support the GPU view's original image
		// is rotated and reused as filteredBitmap. Without it originalBitmap itself is replaced,
		// and the fake image view shows it.
		case R.id.publisher_rotation_button:
			if (gpuSupported) {
				Bitmap bitmap = gpuImageView.getOriginalImage();
				if (bitmap != null) {
					bitmap = ViewUtils.adjustImageRotation(bitmap, 90);
					filteredBitmap = bitmap;
					gpuImageView.setImage(bitmap);
				}
			} else {
				if (originalBitmap != null) {
					originalBitmap = ViewUtils.adjustImageRotation(originalBitmap, 90);
					filteredBitmap = originalBitmap;
					fakeImageView.setImageBitmap(originalBitmap);
				}
			}
			break;
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Sets the recorder limit to 360,000 ms, the same value onCreate uses below to decide that
		// a restored draft is maxed out.
		RecordUtil.setMaxDuration(360 * 1000);
		recordInfo = new RecordInfo();
		Bundle b = getArguments();
		if (b != null) {
			fromSubmit = b.getBoolean(ARGUMENT_FROM_SUBMIT, false);
			imagePath = b.getString(INTENT_EXTRA_IMAGE_PATH);
			latitude = b.getDouble("EXTRAS_LATITUDE");
			longitude = b.getDouble("EXTRAS_LONGITUDE");
			
			textTemplateId = b.getString("PublisherSubmitFragment.INTENT_EXTRA_PENDING_POST_TEXTTEMPLATEID");
			
			tags = (HashSet<String>) b.getSerializable("PublisherSubmitFragment.INTENT_EXTRA_PENDING_POST_TAGS");
			atUsers = (ArrayList<AtInfo>) b.getSerializable("PublisherSubmitFragment.INTENT_EXTRA_PENDING_POST_AT_USERS");
			
			imageAudioUri = b.getString(INTENT_EXTRA_IMAGE_AUDIO_URI);
			draftPendingPostKey = b.getString(INTENT_EXTRA_DRAFT_PENDING_POST_KEY);
			// A fresh key is made per opening, even when editing a draft, so the new pending post
			// does not overwrite the draft's key.
			pendingPostKey = String.valueOf(System.currentTimeMillis());
			recordInfo.setDuration(b.getLong(INTENT_EXTRA_IMAGE_AUDIO_DURATION));

			// imageFilters.
			imageFilterName = b.getString(INTENT_EXTRA_IMAGE_FILTER_NAME);
			audioFilterName = b.getString(INTENT_EXTRA_AUDIO_FILTER_NAME);
			if (imageFilterName == null) {
				imageFilterName = ImageFilterName.Original.getValue();
			}
			if (audioFilterName == null) {
				audioFilterName = AudioFilterName.Original.getValue();
			}
			// The three "add music" filters keep the extra as the selected music shown in the info
			// bar. Any other filter treats it as the custom FilterAdd music.
			if (StringUtils.equals(audioFilterName, AudioFilterName.addNetWorkMusic.getValue())
					|| StringUtils.equals(audioFilterName, AudioFilterName.addLocalMusic.getValue())
					|| StringUtils.equals(audioFilterName, AudioFilterName.addLocalMusicOriginal.getValue())) {
				selectedMusic = (MusicInfo) b.getSerializable(INTENT_EXTRA_MUSIC_INFO);
			} else {
				customFilterMusic = (MusicInfo) b.getSerializable(INTENT_EXTRA_MUSIC_INFO);
			}

			if (!TextUtils.isEmpty(draftPendingPostKey)) {
				PendingPost draftPost = PendingPostService.getPendingPost(draftPendingPostKey);
				if (draftPost != null) {
					newRecord = false;
					showPlace = draftPost.isShowPlace();
					showWeather = draftPost.isShowWeather();
					showWaterMark = draftPost.isShowWaterMark();
					// Restores the pager position that matches the template type. Weather or place
					// uses weatherPageIndex, and a watermark restores both the watermark choice
					// and its page.
					if (showPlace || showWeather) {
						weatherPageIndex = draftPost.getTemplatePagerIndex();
					} else if (showWaterMark) {
						waterMarkIndex = draftPost.getWatermarkIndex();
						watermarkPageIndex = draftPost.getTemplatePagerIndex();
					}
					webTemplate = draftPost.getWebTemplateInfo();
					magicAudioInfo = draftPost.getMagicAudioInfo();
					audioFilter = draftPost.getAudioFilterInfo();
					recordInfo.setDuration(draftPost.getRawAudioLength());
					recordInfo.setRawFilePath(draftPost.getRawAudioFilePath());
					recordInfo.setProcessedFilePath(draftPost.getAudioFilePath());
					recordInfo.setImageFilePath(imagePath);
					// The preview plays the draft's filtered audio when a path was saved, and
					// falls back to the raw recording otherwise.
					if(TextUtils.isEmpty(draftPost.getFilterAudioFilePath())){
						recordInfo.setPreviewAudioPath(draftPost.getRawAudioFilePath());
					}else{
						recordInfo.setPreviewAudioPath(draftPost.getFilterAudioFilePath());
					}
					// For example, a restored length of 360,000 ms is maxed and stops in
					// RecordStop, while 120,000 ms resumes as Recording so the user can keep
					// going.
					recordMaxed = recordInfo.getDuration() >= 360000L;
					recordInfo.setRecordState(recordMaxed ? RecordState.RecordStop
							: RecordState.Recording);

					// The draft stores tags as a JSON string. A parse failure is logged and leaves
					// the tags that came from the arguments.
					String tagJsonString = draftPost.getTagJsonString();
					if (!TextUtils.isEmpty(tagJsonString)) {
						try {
							JSONArray jsonArray = CaptionUtil.getTagJsonArray(tagJsonString);
							HashSet<String> tagSet = new HashSet<String>();
							if (jsonArray != null && jsonArray.length() > 0) {
								for (int i = 0; i < jsonArray.length(); i++) {
									tagSet.add(jsonArray.getString(i));
								}
							}
							if (!CollectionUtils.isEmpty(tagSet)) {
								tags = tagSet;
								if (webTemplate != null) {
									webTemplate.eraseWebTemplateTag(tags);
								}
								if (audioFilter != null) {
									audioFilter.eraseAudioFilterTag(tags);
								}
							}
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
					// At-users restored from the draft replace those from the arguments only when
					// the parsed list is non-empty.
					if (!TextUtils.isEmpty(draftPost.getAtJsonString())) {
						List<AtInfo> atUserList = AtInfo.loadserializedList(draftPost.getAtJsonString());
						if (!CollectionUtils.isEmpty(atUserList)) {
							atUsers = (ArrayList<AtInfo>) atUserList;
							if (webTemplate != null) {
								webTemplate.eraseWebTemplateAtUser(atUsers);
							}
							if (audioFilter != null) {
								audioFilter.eraseAudioFilterAtUser(atUsers);
							}
						}
					}
				}
			}
		}
		// Baseline copies taken after any draft restore. applyWebTemplateTags and
		// resetTagsAndAtUsers clear and refill tags and atUsers in place, so the copies must be
		// separate objects.
		if (!CollectionUtils.isEmpty(tags)) {
			initialTags = (HashSet<String>) tags.clone();
		}
		if (!CollectionUtils.isEmpty(atUsers)) {
			initialAtUsers = (ArrayList<AtInfo>) atUsers.clone();
		}
		// Starts the watermark and ad loader as early as possible. onActivityCreated restarts the
		// same loader id.
		if (getActivity() != null) {
			getActivity().getSupportLoaderManager().initLoader(getWaterMarkAdLoaderId(), null,
					new WaterMarkLoaderCallback());
		}

		// Exactly 0,0 counts as missing, and the last known location is used instead.
		if (latitude == 0 && longitude == 0) {
			LocationInfo location = LocationService.getLocation();
			this.latitude = location.getLat();
			this.longitude = location.getLon();
		}

		// Record area height is the large filter height plus 110 sp. For example, on a 1080 px
		// wide screen with a 900 px record area, any height below 1980 px selects the small
		// layout.
		int record_layout_height = (int)(ViewUtils.getDimenPx(R.dimen.filter_large_height) + ViewUtils.spToPx(AppContext.getContext(), 110.0F));
		boolean hasNavigationBar = PapaApplication.getScreenHeight() < record_layout_height + PapaApplication.getScreenWidth();
		if(hasNavigationBar){
			smallScreen = true;
		}
		gpuSupported = Variables.isSupportGPUImage();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		final View view = inflater.inflate(getLayoutResource(), container, false);
		// Set up speex writer.
		if (!TextUtils.isEmpty(imageAudioUri)) {
			JSpeexWriter.setSPEEX_FRAME_SIZE(441);
			AudioRecorder.AUDIO_SAMPLE_RATE_IN_HZ = 44100;
			convertAudioToSpeex(imageAudioUri);
		} else {
			JSpeexWriter.setSPEEX_FRAME_SIZE(160);
			AudioRecorder.AUDIO_SAMPLE_RATE_IN_HZ = 16000;
		}

		// Initialize field references.
		rotationButton = (ImageView) view.findViewById(R.id.publisher_rotation_button);
		rotationButton.setOnClickListener(this);

		webView = (WebView) view.findViewById(R.id.webview);
		pager = (ViewPager) view.findViewById(R.id.pager);
		pagerPointer = (PagerPointer) view.findViewById(R.id.pager_indicator_points);
		recordButtonLayout = (ViewGroup) view.findViewById(R.id.btnCameraOptBarRecord);
		recordButton = (ImageView) view.findViewById(R.id.publisher_record);
		recordLayout = (ViewGroup) view.findViewById(R.id.record_layout);
		durationText = (TextView) view.findViewById(R.id.replay_duration);
		previewSeekBar = (SeekBar) view.findViewById(R.id.preview_seekbar);
		progressUpdater = new ProgressRunnable(previewSeekBar);
		previewLayout = (ViewGroup) view.findViewById(R.id.publisher_photo_layout_small);
		previewLayout.setOnClickListener(this);
		// Vertical drags on the preview adjust background-music volume. Taps still reach the click
		// listener because a drag that never passes the threshold returns false.
		previewLayout.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View view, MotionEvent motionEvent) {
				switch (motionEvent.getAction()) {
				case MotionEvent.ACTION_DOWN:
					downX = motionEvent.getX();
					downY = motionEvent.getY();
					break;
				case MotionEvent.ACTION_MOVE:
					moveX = motionEvent.getX();
					moveY = motionEvent.getY();
					boolean isMagicAudio = StringUtils.equals(AudioFilterName.FilterMagicAudio.getValue(),
									audioFilterName);

					// Only background-music filters other than magic audio react, and only after
					// the finger has moved more than 10 dp in either axis.
					if (isMagicAudio
							|| !PaPaAudioFilter.isAddBackGroundMusic(audioFilterName)
							|| !isMovedBeyondThreshold(downX, downY, moveX, moveY)) {
						break;
					}

					recordTouchListener.setRecordPublishOpened(false);

					// Ad filters that prepend or append a clip keep their volume fixed, so the
					// drag is ignored for them.
					if (StringUtils.equals(audioFilterName, PaPaAudioFilter.AudioFilterName.FilterADSeries.getValue()) // ad can not change musicVolume.
							&& audioFilter != null && (audioFilter.prefix() || audioFilter.suffix())) {
						break;
					}
					hideBgmGuide(true);
					// Dragging up raises volume by twice the distance over the screen width. For
					// example, 270 px up on a 1080 px wide screen adds 0.5.
					float changed = (downY - moveY) * 2 / PapaApplication.getScreenWidth();
					adjustBackgroundVolume(changed);
					if (durationText.getVisibility() == View.VISIBLE) {
						durationText.setVisibility(View.GONE);
					}
					volumeText.setText((int) (backgroundVolume * 100) + "%");
					volumeText.setVisibility(View.VISIBLE);
					// Moving the anchor makes each move event add only its own delta, not the
					// total distance since touch-down.
					downX = moveX;
					downY = moveY;
					volumeDragging = true;
					return true;
				default:
					// Ending a volume drag restores the duration label, unless audio is playing,
					// and consumes the event so the release does not count as a tap.
					if (volumeDragging) {
						if (durationText.getVisibility() != View.VISIBLE && !playing) {
							durationText.setVisibility(View.VISIBLE);
						}
						volumeText.setVisibility(View.GONE);
						volumeDragging = false;
						return true;
					}
					break;
				}
				return false;
			}
		});
		if (gpuSupported) {
			gpuImageView = (GPUImageView) view.findViewById(R.id.publisher_photo);
		}
		filterMask = (FrameLayout) view.findViewById(R.id.publisher_filter_mask);
		recordMask = (FrameLayout) view.findViewById(R.id.mask);
		fakeImageView = (ImageView) view.findViewById(R.id.publisher_photo_fake);
		photoLayout = (ViewGroup) view.findViewById(R.id.publisher_photo_layout);
		imageFilterList = (ImageFilterListLayout) view.findViewById(R.id.publisher_image_filter_lists);
		audioFilterList = (AudioFilterListLayout) view.findViewById(R.id.publisher_audio_filter_lists);
		recordTipText = (TextView)view.findViewById(R.id.record_tip_text);

		// On small screens layout3 acts as a second music button. updateMusicButtons wires it and
		// resetRecording clears it.
		if(smallScreen){
			musicButtonLayout = (ViewGroup) view.findViewById(R.id.layout3);
			recordTipText.setText(newRecord ? AppContext.getContext().getString(R.string.click_record) : AppContext.getContext().getString(R.string.continue_record));
			recordTipText.setTextColor(AppContext.getContext().getResources().getColor(R.color.publisher_record_click));
		}else{
			recordTipText.setText(newRecord ? "" : AppContext.getContext().getString(R.string.continue_record));
		}
		
		if (!gpuSupported) {
			imageFilterList.hideGPUImageFilters();
		}
		backButton = (ImageView) view.findViewById(R.id.btnCameraOptBarback);
		backButton.setOnClickListener(this);
		trashButton = (ImageView) view.findViewById(R.id.btnCameraOptGarbage);
		trashButton.setOnClickListener(this);
		addMusicButton = (TextView) view.findViewById(R.id.publisher_add_music);
		addMusicButton.setOnClickListener(this);
		finishButton = (ImageView) view.findViewById(R.id.record_finished_btn);
		finishButton.setOnClickListener(this);

		if (newRecord) {
			addMusicButton.setVisibility(View.VISIBLE);
			finishButton.setVisibility(View.GONE);
		} else {
			addMusicButton.setVisibility(View.GONE);
			finishButton.setVisibility(View.VISIBLE);
		}

		volumeText = (TextView) view.findViewById(R.id.bgm_volume);
		templateGuideStub = (ViewStub) view.findViewById(R.id.guide_template);
		bgmGuideStub = (ViewStub) view.findViewById(R.id.guide_bgm_volume);
		selectMusicGuideStub = (ViewStub) view.findViewById(R.id.guide_select_music);

		updateRecordLayoutSize();

		pager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			@Override
			public void onPageScrollStateChanged(int state) {
			}

			@Override
			public void onPageScrolled(int position, float positionOffset,
					int positionOffsetPixels) {
				// Swiping at least 30 percent toward another page counts as having seen the
				// template guide, so it is hidden and marked read.
				if (positionOffset >= 0.3) {
					hideTemplateGuide(true);
				}
			}

			@Override
			public void onPageSelected(int position) {
				logTemplateClick();
				// Keeps webTemplate in step with the visible page. Weather position p takes item p
				// - 1, while a watermark position is used directly.
				if (showPlace || showWeather) {
					weatherPageIndex = position;
					webTemplate = getWeatherAdapter().getItem(weatherPageIndex - 1);
				} else if (showWaterMark) {
					watermarkPageIndex = position;
					webTemplate = waterMarkAdapter.getItem(watermarkPageIndex);
				}
				pagerPointer.selectIndex(position);
				hideKeyboard();
			}
		});

		RecordUtil.setNeedWriteWavFile(true);

		// Subclasses the touch listener so that pressing stops all playback and hides guides. A
		// pause shows the volume guide for background-music filters other than fixed-volume ad
		// clips.
		recordTouchListener = new RecordTouchListener(this, this, this, true) {

			@Override
			protected void beforePress() {
				hideTemplateGuideOnRecord();
				hideBgmGuide(false);
				MediaController.getInstance().forceStopAudio(false);
				WavPlayController.getInstance().stop();
				MixedWavPlayerController.getInstance().stop();
			}

			@Override
			protected void onTimeOutStopped() {
				showRecordTimeout();
			}

			@Override
			protected void onRecordStopped() {
				onRecordIdle();
			}

			@Override
			protected void onRecordPaused() {
				onRecordReady();
				if (PaPaAudioFilter.isAddBackGroundMusic(audioFilterName)
								&& !(StringUtils.equals(audioFilterName, AudioFilterName.FilterADSeries.getValue())
										&& (audioFilter != null && (audioFilter.prefix() || audioFilter.suffix())))) {
					showBgmGuide();
				}
			}

		};

		recordTouchListener.setIsRecordPublish(true);
		recordTouchListener.setAnalyticsEventId(this.getSimpleName());
		recordButtonLayout.setOnTouchListener(recordTouchListener);

		// A restored draft is handed to the listener so the next press continues that recording
		// instead of starting over.
		if (!newRecord && recordInfo != null) {
			recordTouchListener.setDraftRecordInfo(recordInfo);
		}

		// Set up list views.
		initFilterLists();
		refreshAddFilter();
		selectAudioFilter(true);
		showSelectMusicGuide();

		// Set up UI.
		if (!newRecord && recordInfo != null) {
			if (recordMaxed) {
				showRecordTimeout();
				recordTouchListener.setTimeOut(true);
				showRecordPreview(recordInfo);
			} else {
				onRecordReady();
				showRecordPreview(recordInfo);
			}
		} else {
			onRecordIdle();
		}
		zoomReset = false;
		copyDraftInfo();

		// A restored Quick filter needs its duration and byte length scaled before the first
		// preview plays.
		if (StringUtils.equals(audioFilterName, AudioFilterName.Quick.getValue())) {
			if (recordInfo != null && !TextUtils.isEmpty(recordInfo.getRawFilePath())) {
				File file = new File(recordInfo.getRawFilePath());
				if (file.exists()) {
					audioByteLength = (long) (file.length() * QUICK_FACTOR);
				}
			}
			audioDurationMs = (long) (recordInfo.getDuration() * QUICK_FACTOR);
			durationText.setText(Utils.getAudioTimeStr(
					Utils.millisToSeconds(audioDurationMs + 400L), true));
		}

		loadWeatherTemplates();
		
		// These views must be found before the setNetworkMusic or setLocalMusic calls below,
		// because showMusicInfo writes into them.
		musicNameView = (TextView) view.findViewById(R.id.publisher_music_info_name);
		musicArtistView = (TextView) view.findViewById(R.id.publisher_music_info_artist);
		musicInfoLayout = (ViewGroup) view.findViewById(R.id.publisher_music_info_layout);
		
		// Restores the music-only modes, which replace the recording controls with the music
		// picker and the info bar.
		if(StringUtils.equals(audioFilterName, PaPaAudioFilter.AudioFilterName.addNetWorkMusic.getValue())){
			setNetworkMusic(selectedMusic);
		}else if(StringUtils.equals(audioFilterName, PaPaAudioFilter.AudioFilterName.addLocalMusic.getValue())){
			setLocalMusic(selectedMusic);
		}else if(StringUtils.equals(audioFilterName, PaPaAudioFilter.AudioFilterName.addLocalMusicOriginal.getValue())){
			setLocalMusicOriginal(selectedMusic);
		}
		
		return view;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Stops with complete=false, unlike the filter-change paths, which pass true.
		forceStopRecord(false);

		WavPlayController.getInstance().stop();
		MixedWavPlayerController.getInstance().stop();
	}

	@Override
	public void onDestroyView() {
		// Dismisses any loading dialog tagged with this fragment and drops the filter's image
		// reference before the views go away.
		LoadingDialogFragment.dismissLoading(getFragmentManager(), getSimpleName());
		PaPaImageFilter.clearImageReference();
		super.onDestroyView();
	}

	@Override
	public void onDownloadFinished(AudioInfo audioInfo) {
		super.onDownloadFinished(audioInfo);
		if (audioInfo == null) {
			return;
		}

		// Stops MediaController when the finished download is the network music currently
		// selected. Other downloads are ignored.
		if (selectedMusic != null && selectedMusic.getAudioInfo() != null) {
			if (StringUtils.equals(audioInfo.getId(), selectedMusic.getAudioInfo().getId())) {
				MediaController.getInstance().stop();
			}
		}
	}

	@Override
	public void onImageFilterChanged(String filterName) {
		// Live image filters exist only in GPU mode. Reselecting the current filter is ignored.
		if (!gpuSupported || gpuImageView == null) {
			return;
		}
		if (StringUtils.equals(imageFilterName, filterName)) {
			return;
		}
		fakeImageView.setVisibility(View.GONE);
		// The fake image view is hidden so the GPU view's filtered output shows. getImageFilter
		// also stores filterName as the current filter.
		getImageFilter(filterName).filter(gpuImageView);
	}

	@Override
	public void onLoadFinished(WebTemplateInfo webInfo, final WebView webView,
			final boolean inject) {
		// Marks the template as loaded, which composeTemplateImage requires before it will
		// capture. The JavaScript is posted through handler, not run on the calling thread.
		if (webInfo != null) {
			webInfo.setLoadFinished(true);
		}
		handler.post(new Runnable() {
			@Override
			public void run() {
				if (webView != null) {
					if (showWeather) {
						try {
							webView.loadUrl("javascript:fire('weatherOn')");
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
					if (showPlace) {
						try {
							webView.loadUrl("javascript:fire('POIOn')");
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
					if (showWaterMark) {
						try {
							webView.loadUrl("javascript:fire('weatherOn')");
							webView.loadUrl("javascript:fire('POIOn')");
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
					if (!TextUtils.isEmpty(poiString)) {
						try {
							webView.loadUrl(String.format(JS_FUNCTION_POI_STRING, StringUtils.escapeForJs(poiString)));
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
					// Only an injecting load triggers a capture, and it is still subject to the
					// zoomReset guard.
					if (inject) {
						scheduleWebViewCapture(webView, 100);
					}
				}
			}
		});
	}

	/**
	 * Switches to a magic-audio filter, whose audio plays through MediaController rather than the
	 * WAV players. The play queue is cleared and the duration is taken from the magic info.
	 */
	@Override
	public boolean onMagicAudioFilterSelected(String filterName, AudioFilterInfo filterInfo,
			boolean move, MagicAudioInfo magicInfo) {
		audioProgress = 0;
		AudioProgressStore.getInstance().delete(MAGIC_AUDIO_ID);
		magicAudioInfo = magicInfo;
		forceStopRecord(true);
		mediaController.reset();
		cancelFiltering();
		MixedWavPlayerController.getInstance().unregisterAudioProcessListener(this);
		WavPlayController.getInstance().unregisterAudioProcessListener(this);
		MediaController.getInstance().registerProcessListener(this);
		MixedWavPlayerController.getInstance().stop();
		audioFilter = filterInfo;
		audioFilterName = filterName;
		if (recordTouchListener != null) {
			recordTouchListener.setDraftRecordInfo(recordInfo);
		}
		PlayListController.getInstance().clear();
		audioDurationMs = magicInfo.getAudioLength();

		// A synthetic AudioInfo is built for the magic clip. The seconds value divides by 1000 in
		// long arithmetic before adding 0.4, so 5300 ms becomes 5 and the millisecond length
		// becomes 5700.
		if (!move) {
			AudioProgressStore.getInstance().add(MAGIC_AUDIO_ID, audioProgress);
			final AudioInfo ai = new AudioInfo();
			ai.setId(MAGIC_AUDIO_ID);
			ai.setLengthInMillis(magicInfo.getAudioLength() + 400L);
			ai.setLength((int) (magicInfo.getAudioLength() / 1000L + 0.4));
			ai.setPlayState(4);
			ai.setPostAudio(false);
			ai.setUrl(audioFilter.getAudio());
			playComment(ai);
		}

		durationText.setText(Utils.getAudioTimeStr(
				Utils.millisToSeconds(audioDurationMs + 400L), true));
		hideBgmGuide(false);
		return true;
	}

	/**
	 * Handles every non-ad, non-magic filter. UploadMusic is an action, not a filter: it keeps the
	 * current name and either offers a reupload, when FilterAdd is active, or opens the choose
	 * page.
	 */
	@Override
	public boolean onNormalAudioFilterChanged(String filterName, boolean move) {
		boolean add = false;
		if (!StringUtils.equalsIgnoreCase(filterName, AudioFilterName.UploadMusic.getValue())) {
			audioFilterName = filterName;
		} else {
			add = StringUtils.equalsIgnoreCase(AudioFilterName.FilterAdd.getValue(),
					audioFilterName);
		}
		if (StringUtils.equals(filterName, AudioFilterName.UploadMusic.getValue())) {
			if (add) {
				showReuploadDialog();
			} else {
				openChooseMusicPage();
			}
		} else {
			// Any real filter clears ad state and saved progress, stops recording, MediaController
			// and filtering, then stops the WAV player that matches the new filter type.
			audioFilter = null;
			audioProgress = 0;
			AudioProgressStore.getInstance().delete(MAGIC_AUDIO_ID);
			forceStopRecord(true);

			MediaController.getInstance().stop();
			MediaController.getInstance().unregisterProcessListener(this);
			cancelFiltering();
			if (PaPaAudioFilter.isAddBackGroundMusic(audioFilterName)) {
				MixedWavPlayerController.getInstance().stop();
			} else {
				WavPlayController.getInstance().stop();
			}
			if (recordTouchListener != null) {
				recordTouchListener.setDraftRecordInfo(recordInfo);
			}

			// For the Quick filter the label, audioDurationMs and audioByteLength are two thirds
			// of the raw values. Other filters use the raw file length and the recorded duration.
			if (StringUtils.equals(filterName, AudioFilterName.Quick.getValue())) {
				if (recordInfo != null && !TextUtils.isEmpty(recordInfo.getRawFilePath())) {
					File file = new File(recordInfo.getRawFilePath());
					if (file.exists()) {
						audioByteLength = (long) (file.length() * QUICK_FACTOR);
					}
				}
				audioDurationMs = (long) (recordInfo.getDuration() * QUICK_FACTOR);
				durationText.setText(Utils.getAudioTimeStr(
						Utils.millisToSeconds(audioDurationMs + 400L),
						true));
			} else {
				if (recordInfo != null && !TextUtils.isEmpty(recordInfo.getRawFilePath())) {
					File file = new File(recordInfo.getRawFilePath());
					if (file.exists()) {
						audioByteLength = file.length();
					}
				}
				audioDurationMs = recordInfo.getDuration();
				durationText
						.setText(Utils.getAudioTimeStr(
								Utils.millisToSeconds(recordInfo.getDuration()
										+ 400L), true));
			}

			showRecordMask();
			// Original plays the raw file after a 200 ms delay. Any pending mixed playback is
			// removed first so only one player starts.
			if (StringUtils.equals(filterName, AudioFilterName.Original.getValue())) {
				recordInfo.setPreviewAudioPath(recordInfo.getRawFilePath());

				handler.removeCallbacks(playMixedRunnable);
				handler.postDelayed(playPreviewRunnable, 200L);
				hideBgmGuide(false);
			} else {
				// Non-original filters write to a temporary WAV named after pendingPostKey. The
				// path becomes recordInfo's preview path, which later goes into the post.
				File file = FileUtils.generateDraftFile(pendingPostKey + "_filter_temp_preview",
						".wav");
				recordInfo.setPreviewAudioPath(file.getPath());
				// Background-music filters mix at play time rather than pre-processing. FilterAdd
				// uses the custom music, AudioCustomized passes its own name as the path, and the
				// rest wait for MusicFilterInitializer, whose listener starts playback once ready.
				if (PaPaAudioFilter.isAddBackGroundMusic(audioFilterName)) {
					if (StringUtils.equals(filterName, AudioFilterName.FilterAdd.getValue())) {
						MixedWavPlayerController.getInstance().setMusicPath(
								customFilterMusic.getPath());
						schedulePlayMixedOrHide();
					} else if (StringUtils.equals(filterName,
							AudioFilterName.AudioCustomized.getValue())) {
						MixedWavPlayerController.getInstance().setMusicPath(
								AudioFilterName.AudioCustomized.getValue());
						schedulePlayMixedOrHide();
					} else {
						MusicFilterInitializer.getInstance().setListener(
							new MusicFilterInitializer.InitializerListener() {
								@Override
								public void onInitialized() {
									schedulePlayMixedOrHide();
								}
							});
						if (MusicFilterInitializer.getInstance().isInitialized(getActivity(),
								filterName)) {
							MixedWavPlayerController.getInstance().setMusicPath(
									MusicFilterInitializer.getInstance().getWavMusicFilePath());
							schedulePlayMixedOrHide();
						} else {
							MixedWavPlayerController.getInstance().setMusicPath(
									MusicFilterInitializer.getInstance().getWavMusicFilePath());
						}
					}

				} else {
					// Other effects are rendered by AudioFilterAsyncTask into the preview file,
					// which then plays. A running task is reset with the new filter and woken
					// instead of starting a second one, and a move-only selection renders nothing.
					if (!move) {
						hideBgmGuide(false);
						if (filterTask != null && filterTask.isFiltering()) {
							filterTask.reset(recordInfo.getRawFilePath(),
									recordInfo.getPreviewAudioPath(), filterName);
							filterTask.notifyWaitSync();
						} else {
							filterTask = new AudioFilterAsyncTask(recordInfo.getRawFilePath(),
									recordInfo.getPreviewAudioPath(), filterName) {
								@Override
								protected void onPostExecute(Object result) {
									handler.removeCallbacks(playMixedRunnable);
									handler.postDelayed(playPreviewRunnable, 200L);
								}
							};
							filterTask.originalExecute(new Void[0]);
						}
					}
				}
			}
		}
		return true;
	}

	@Override
	public void onPause() {
		// Saves the playback position under the id of the current music so playback can resume
		// later. Magic audio is also stopped here.
		if (playing) {
			if(StringUtils.equals(audioFilterName, AudioFilterName.FilterMagicAudio.getValue())){
				AudioProgressStore.getInstance().add(MAGIC_AUDIO_ID, audioProgress);
				onStopPlay();
			}else if(StringUtils.equals(audioFilterName, AudioFilterName.addLocalMusic.getValue())){
				AudioProgressStore.getInstance().add(selectedMusic.getId(), audioProgress);
			}else if(StringUtils.equals(audioFilterName, AudioFilterName.addNetWorkMusic.getValue())){
				AudioProgressStore.getInstance().add(selectedMusic.getAudioInfo().getId(), audioProgress);
			}
		}
		// Unregisters from all three players and cancels progress updates. The headset receiver
		// registered in onResume is removed at the end.
		MediaController.getInstance().unregisterProcessListener(this);
		WavPlayController.getInstance().stop();
		WavPlayController.getInstance().unregisterAudioProcessListener(this);
		MixedWavPlayerController.getInstance().stop();
		MixedWavPlayerController.getInstance().unregisterAudioProcessListener(this);
		onPausePlay();
		handler.removeCallbacks(progressUpdater);
		playing = false;
		AudioProgressStore.getInstance().delete(MAGIC_AUDIO_ID);
		super.onPause();
		if (recordTouchListener != null) {
			recordTouchListener.pause(recordButtonLayout, false);
		}
		getActivity().unregisterReceiver(headsetReceiver);
	}

	/**
	 * Cancels any queued show, hide or reset runnable so that only the hide state ends up applied.
	 */
	@Override
	public void onPausePlay() {
		handler.removeCallbacks(showPlayingRunnable);
		handler.removeCallbacks(hidePlayingRunnable);
		handler.removeCallbacks(resetPlayingRunnable);
		handler.post(hidePlayingRunnable);
	}

	@Override
	public void onPausePlay(AudioInfo audioInfo, int pos) {
		onPausePlay();
	}

	@Override
	public void onProgress(int currentMs) {
		// Progress is handed to progressUpdater and applied when the handler runs it, not set on
		// the seek bar directly.
		progressUpdater.setProgress(currentMs);
		handler.post(progressUpdater);
	}

	@Override
	public void onProgress(AudioInfo audioInfo, int progress) {
		onProgress(progress);
		this.audioProgress = progress;
	}

	@Override
	public boolean onRecordAction(int action, int x, int y) {
		// Only ACTION_UP is forwarded, and RecordUtil decides from the release point. Every other
		// action returns false.
		boolean result = false;
		switch (action) {
		case MotionEvent.ACTION_UP:
			result = RecordUtil.recordButtonActionUp(recordLayout, x, y);
			break;
		default:
			result = false;
			break;
		}
		return result;
	}

	@Override
	public void onRecordButtonEnable() {
		// Re-enables the record button 400 ms after the listener asks for it.
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				recordButtonLayout.setEnabled(true);
			}
		}, 400L);
	}

	@Override
	public boolean onRecordCancel(int x, int y) {
		View cancelView = recordLayout.findViewById(R.id.record_cancel_layout);
		// A release inside record_cancel_layout counts as a cancel.
		return ViewUtils.isPointInView(x, y, cancelView);
	}

	@Override
	public void onRecordCountDown(final int seconds) {
		handler.post(new Runnable() {
			@Override
			public void run() {
				if (getActivity() == null) {
					return;
				}
				RecordUtil.recordCountDown(recordLayout,
					getString(R.string.cound_down_prefix),
					getString(R.string.count_down_postfix), seconds);
			}
		});
	}

	/**
	 * Final step of stopping a recording during confirm. A usable result, meaning a processed file
	 * that exists and a duration of at least 1500 ms, starts the image pipeline. Failures clear
	 * confirmed, unpause the listener and close the loading dialog.
	 */
	@Override
	public void onRecordFinished(final RecordInfo info) {
		handler.post(new Runnable() {
			@Override
			public void run() {
				if (getActivity() == null) {
					return;
				}
				if (info == null) {
					return;
				}
				// Results that arrive while the fragment is not resumed are dropped.
				if (!isResumed()) {
					return;
				}
				if (info.getErrorCode() == 1) {
					Toaster.toastShort(R.string.audio_recorder_error_unknown);
					confirmed = false;
					if (recordTouchListener != null) {
						recordTouchListener.setRecordPause(false);
					}
					LoadingDialogFragment.dismissLoading(getFragmentManager(), getSimpleName());
				} else if (info.getProcessedFilePath() != null && info.getDuration() >= 1500L) {
					File file = new File(info.getProcessedFilePath());
					if (file.exists()) {
						applyImageFilter();
					} else {
						Toaster.toastShort(R.string.empty_file);
						confirmed = false;
						if (recordTouchListener != null) {
							recordTouchListener.setRecordPause(false);
						}
						LoadingDialogFragment.dismissLoading(getFragmentManager(),
								getSimpleName());
					}
				} else {
					Toaster.toastShort(R.string.record_too_short);
					confirmed = false;
					if (recordTouchListener != null) {
						recordTouchListener.setRecordPause(false);
					}
					LoadingDialogFragment.dismissLoading(getFragmentManager(),
							getSimpleName());
				}
			}
		});
	}


	/**
	 * Switches the preview to the playing state. The seek bar maximum comes from the magic clip
	 * length, from audioDurationMs plus 400 ms for network or local-original music, or from the
	 * active WAV player, whose competing listener is unregistered.
	 */
	private Runnable showPlayingRunnable = new Runnable() {
		@Override
		public void run() {
			if (getActivity() == null) {
				return;
			}
			playing = true;
			previewLayout.setBackgroundColor(getResources().getColor(R.color.transparent));
			durationText.setVisibility(View.GONE);
            previewSeekBar.setVisibility(View.VISIBLE);
            if (StringUtils.equals(audioFilterName, AudioFilterName.FilterMagicAudio.getValue())) {
                if (magicAudioInfo != null) {
                    previewSeekBar.setMax((int) magicAudioInfo.getAudioLength());
                }
            } else if (StringUtils.equals(audioFilterName, AudioFilterName.addNetWorkMusic.getValue())
                            || StringUtils.equals(audioFilterName, AudioFilterName.addLocalMusicOriginal.getValue())) {
                previewSeekBar.setMax((int) (audioDurationMs + 400L));
            } else if (PaPaAudioFilter.isAddBackGroundMusic(audioFilterName)) {
                WavPlayController.getInstance().unregisterAudioProcessListener(PublishRecordFragment.this);
                previewSeekBar.setMax(MixedWavPlayerController.getInstance().getDuration());
            } else {
                MixedWavPlayerController.getInstance().unregisterAudioProcessListener(PublishRecordFragment.this);
                previewSeekBar.setMax(WavPlayController.getInstance().getDuration());
            }

			onAcquireWakeLock();
		}
	};

	private Runnable hidePlayingRunnable = new Runnable() {
		@Override
		public void run() {
			playing = false;
			previewLayout.setBackgroundResource(R.drawable.backmask);
			durationText.setVisibility(View.VISIBLE);

			onReleaseWakeLock();
		}
	};

	/**
	 * Like hidePlayingRunnable but also clears the seek bar. The duration label stays hidden while
	 * the volume label is visible.
	 */
	private Runnable resetPlayingRunnable = new Runnable() {
		@Override
		public void run() {
			playing = false;
			previewLayout.setBackgroundResource(R.drawable.backmask);
			durationText.setVisibility(volumeText.getVisibility() == View.VISIBLE ? View.GONE
					: View.VISIBLE);
            previewSeekBar.setVisibility(View.GONE);
            previewSeekBar.setProgress(0);

			onReleaseWakeLock();
		}
	};

	/**
	 * True when the post should be saved as a draft and false when it should go on to the submit
	 * screen. createPendingPost reads it and clears it.
	 */
	private boolean confirmed;
	private boolean recordMaxed;
	/**
	 * Reacts to headset plug events only while the phone is idle. State 1 resumes a paused player,
	 * the mixed player from the raw file and the WAV player from the preview file, and state 0
	 * pauses the active one.
	 */
	private BroadcastReceiver headsetReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (Intent.ACTION_HEADSET_PLUG.equals(intent.getAction())) {
				int state = intent.getIntExtra("state", 0);
				TelephonyManager telMgr = (TelephonyManager) context
						.getSystemService(Context.TELEPHONY_SERVICE);
				if (telMgr != null
						&& telMgr.getCallState() == TelephonyManager.CALL_STATE_IDLE) {
					if (state == 1) {
						if (PaPaAudioFilter.isAddBackGroundMusic(audioFilterName)) {
							if (MixedWavPlayerController.getInstance().isPaused()) {
								MixedWavPlayerController.getInstance().registerAudioProcessListener(
										PublishRecordFragment.this);
								MixedWavPlayerController.getInstance().start(
										recordInfo.getRawFilePath());
							}
						} else {
							if (WavPlayController.getInstance().isPaused()) {
								WavPlayController.getInstance().registerAudioProcessListener(
										PublishRecordFragment.this);
								WavPlayController.getInstance().start(
										recordInfo.getPreviewAudioPath());
							}
						}
					} else if (state == 0) {
						if (PaPaAudioFilter.isAddBackGroundMusic(audioFilterName)) {
							MixedWavPlayerController.getInstance().pause();
						} else {
							WavPlayController.getInstance().pause();
						}
					}
				}
			}
		}
	};

	@Override
	public void onRecordLoading() {
		// Shows the recorder's loading state and hides the preview until recording resumes.
		handler.post(new Runnable() {
			@Override
			public void run() {
				RecordUtil.showRecordLoading(recordLayout);
				updateRecordButtons();
				hidePreviewLayout();
			}
		});
	}

	@Override
	public void onRecordPause(final RecordInfo info) {
		handler.post(new Runnable() {
			@Override
			public void run() {
				recordInfo = info;
				updateRecordButtons();
				RecordUtil.hideRecordLayout(recordLayout);
				audioFilterList.setRecordInfo(recordInfo);
				audioFilterList.resetInfo();
				refreshAddFilter();
				hideRecordMask();
				showImageFilterList();
				if (info.getErrorCode() == 2) {
					resetRecording();

				} else if (info.getErrorCode() == 1) {
					Toaster.toastShort(R.string.audio_recorder_error_unknown);
					resetRecording();
				} else if (info.getProcessedFilePath() != null && info.getDuration() >= 1500L) {
					File file = new File(info.getProcessedFilePath());
					if (file.exists()) {
						if(StringUtils.equals(audioFilterName, AudioFilterName.FilterMagicAudio.getValue())){
							audioFilterList.replayMagicFilter();
						}
						showRecordPreview(info);
					} else {
						Toaster.toastShort(R.string.empty_file);
						resetRecording();
					}
				} else {
					resetRecording();
					Toaster.toastShort(R.string.record_too_short);
				}
			}
		});
	}

	@Override
	public void onRecordReset() {
	}

	@Override
	public void onRecordResume(final RecordInfo info) {
		// A resumed recording hides the preview and covers the filter area with the mask.
		handler.post(new Runnable() {
			@Override
			public void run() {
				RecordUtil.showRecordLayout(recordLayout, info);
				updateRecordButtons();
				hidePreviewLayout();
				showRecordMask();
			}
		});
	}

	@Override
	public void onRecordStart(final RecordInfo info) {
		// recordStarted lets the next list swap play its slide animation.
		handler.post(new Runnable() {
			@Override
			public void run() {
				recordInfo = info;
				updateRecordButtons();
				recordStarted = true;
			}
		});
	}

	/**
	 * On stop the same checks as on pause run, but a good result changes nothing beyond adopting
	 * the info.
	 */
	@Override
	public void onRecordStop(final RecordInfo info) {
		handler.post(new Runnable() {
			@Override
			public void run() {
				RecordUtil.hideRecordLayout(recordLayout);
				recordInfo = info;
				updateRecordButtons();
				if (info != null) {
					if (info.getErrorCode() == 2) {
						resetRecording();

					} else if (info.getErrorCode() == 1) {
						Toaster.toastShort(R.string.audio_recorder_error_unknown);
						resetRecording();
					} else if (info.getProcessedFilePath() == null
							|| info.getDuration() < 1500L) {
						resetRecording();
						Toaster.toastShort(R.string.record_too_short);
					}
				}
			}
		});
	}

	@Override
	public void onRecordTimeOut(final RecordInfo timeoutInfo) {
		// Hitting the time limit blocks further recording and moves to the audio list using the
		// field recordInfo. The preview is built from the timeout info, and the timeout tip is
		// shown.
		handler.post(new Runnable() {
			@Override
			public void run() {
				recordTouchListener.setTimeOut(true);
				addMusicButton.setVisibility(View.VISIBLE);
				hideRecordMask();
				imageFilterList.setVisibility(View.GONE);
				hideFilterControls();
				audioFilterList.setVisibility(View.VISIBLE);
				audioFilterList.setRecordInfo(recordInfo);
				imageFilterList.moveToEnd();
				refreshAddFilter();
				RecordUtil.hideRecordLayout(recordLayout);
				showRecordPreview(timeoutInfo);
				updateRecordButtons();
				recordTouchListener.setRecordPublishOpened(true);
				showRecordTimeout();
				if(StringUtils.equals(audioFilterName, AudioFilterName.FilterMagicAudio.getValue())){
					audioFilterList.replayMagicFilter();
				}
			}
		});
	}

	@Override
	public void onRecordUpdate(long duration) {

	}

	@Override
	public void onRecordVolumeChanged(final int volume) {
		handler.post(new Runnable() {
			@Override
			public void run() {
				if (getActivity() == null) {
					return;
				}
				RecordUtil.changeVolume(recordLayout, volume, getString(R.string.cancel_area));
			}
		});
	}

	@Override
	public void onResume() {
		super.onResume();
		MediaController.getInstance().stop();

		// Magic audio and the two network or local music filters play through MediaController, so
		// both WAV players are detached. Background-music filters reattach to the mixed player if
		// it is not stopped, and every other filter listens to the WAV player.
		if (StringUtils.equals(audioFilterName, AudioFilterName.FilterMagicAudio.getValue())
				|| StringUtils.equals(audioFilterName, AudioFilterName.addNetWorkMusic.getValue())
				|| StringUtils.equals(audioFilterName, AudioFilterName.addLocalMusic.getValue())) {
			MixedWavPlayerController.getInstance().unregisterAudioProcessListener(this);
			WavPlayController.getInstance().unregisterAudioProcessListener(this);
			MediaController.getInstance().registerProcessListener(this);
		} else if (PaPaAudioFilter.isAddBackGroundMusic(audioFilterName)) {
			if (!MixedWavPlayerController.getInstance().isStopped()) {
				MixedWavPlayerController.getInstance().registerAudioProcessListener(this);
				WavPlayController.getInstance().unregisterAudioProcessListener(this);
			}
		} else {
			WavPlayController.getInstance().registerAudioProcessListener(this);
			if (!MixedWavPlayerController.getInstance().isStopped()) {
				MixedWavPlayerController.getInstance().unregisterAudioProcessListener(this);
			}
		}
		IntentFilter filter = new IntentFilter();
		filter.addAction(Intent.ACTION_HEADSET_PLUG);
		getActivity().registerReceiver(headsetReceiver, filter);
		// A submit that arrived while paused, set in createPendingPost, runs now that the fragment
		// is visible again.
		if (submitOnResume) {
			submitOnResume = false;
			submitRecord();
		}
	}

	@Override
	public void onStartPlay() {
		// Same cancellation as onPausePlay, but it leaves only the playing state queued.
		handler.removeCallbacks(showPlayingRunnable);
		handler.removeCallbacks(hidePlayingRunnable);
		handler.removeCallbacks(resetPlayingRunnable);
		handler.post(showPlayingRunnable);
	}

	@Override
	public void onStartPlay(AudioInfo audioInfo, int pos) {
		onStartPlay();
	}

	@Override
	public void onStopPlay() {
		// Also removes pending progress updates so a late one cannot move the seek bar after the
		// reset.
		handler.removeCallbacks(showPlayingRunnable);
		handler.removeCallbacks(hidePlayingRunnable);
		handler.removeCallbacks(resetPlayingRunnable);
		handler.removeCallbacks(progressUpdater);
		handler.post(resetPlayingRunnable);
	}

	@Override
	public void onStopPlay(AudioInfo audioInfo, boolean completed) {
		// Treats playback as finished within 500 ms of the end. For example, with 30,000 ms at
		// 29,600 the saved progress is deleted and the preview resets, while at 20,000 it only
		// pauses and keeps the saved position.
		if (audioDurationMs - audioProgress < 500) {
			if (StringUtils.equals(audioFilterName, AudioFilterName.addNetWorkMusic.getValue())) {
				AudioProgressStore.getInstance().delete(selectedMusic.getAudioInfo().getId());
			} else {
				AudioProgressStore.getInstance().delete(MAGIC_AUDIO_ID);
			}
			onStopPlay();
		} else {
			onPausePlay();
		}
	}

	@Override
	public boolean resetOriginal() {
		audioProgress = 0;
		audioFilterName = AudioFilterName.Original.getValue();
		onStopPlay();
		audioDurationMs = recordInfo.getDuration();
		durationText.setText(Utils.getAudioTimeStr(
				Utils.millisToSeconds(recordInfo.getDuration() + 400L),
				true));
		audioFilterList.selectOriginal();
		previewSeekBar.setVisibility(View.GONE);
        previewSeekBar.setProgress(0);
		return false;
	}

	/**
	 * The masks appear only while the audio filter list is showing.
	 */
	public void showRecordMask() {
		if (audioFilterList.getVisibility() == View.VISIBLE) {
			recordMask.setVisibility(View.VISIBLE);
			filterMask.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Reads the cached watermark and ad response from water_mark_ad_v2.json in the app's files
	 * directory. It returns null when there is no activity or no file.
	 */
	public WaterMarkAdResponse waterMarkAdloadCache() {
		if (getActivity() != null) {
			File cacheFile = new File(AppContext.getContext().getFilesDir(),
					"water_mark_ad_v2.json");
			if (cacheFile != null && cacheFile.exists()) {
				return WaterMarkAdResponse.loadSerializedList(cacheFile);
			}
		}

		return null;
	}

    /*
    * Private methods to handle internal operations.
    */

	private void hideTemplateGuideOnRecord() {
        hideTemplateGuide(false);
	}

	private void handleBackPressed() {
		hideKeyboard();
		// The three-choice dialog appears once more than 1500 ms is recorded or any music is
		// chosen. Otherwise back leaves at once.
		if ((recordInfo != null && recordInfo.getDuration() > 1500L)
				|| selectedMusic != null) {
			String[] items = new String[]{getResources().getString(R.string.re_record),
					getResources().getString(R.string.save_draft),
					getResources().getString(R.string.cancel_submit)};
			new PapaDialogBuilder(getActivity())
					.setItems(items, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							switch (which) {
								case 0:
									// Re-record resets the session and deletes the edited draft
									// unless it has draft status.
									resetRecording();
									removePendingDraft();
									AnalyticsManager.getAnalyticsLogger().logOnClick(
											PublishRecordFragment.this, "c_recording_return_re");
									break;
								case 1:
									// Save draft runs the confirm path with confirmed set, so
									// createPendingPost stores a draft and finishes.
									handleRecordConfirmed();
									AnalyticsManager.getAnalyticsLogger().logOnClick(
											PublishRecordFragment.this, "c_recording_return_save");
									break;
								case 2:
									removePendingDraft();
									getActivity().finish();
									AnalyticsManager.getAnalyticsLogger().logOnClick(
											PublishRecordFragment.this, "c_recording_return_cancel");
									break;
							}
						}
					}).create().show();
		} else {
			// Unless the preference is off or the SDK is older than Gingerbread, the camera
			// publish screen is reopened with a fade before this activity finishes.
			if (Preferences.getInstance().getBoolean("USE_PAPACAMERA", true)
					&& Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
				if (getActivity() instanceof ArbitraryFragmentActivity) {
					((ArbitraryFragmentActivity) getActivity()).setExitAnimation(R.anim.fade_out);
				}
				Intent camera = new Intent();
				camera.putExtra("me.papa.activity.PublisherActivity.INTENT_EXTRA_PUBLISH_TYPE",
						PublishType.Camera.getValue());
				PublishActivity.show(getActivity(), camera, 0);
			}
			getActivity().finish();
		}
	}

	// Removes the draft being edited unless it is still kept as a draft.
	private void removePendingDraft() {
		if (!TextUtils.isEmpty(draftPendingPostKey)) {
			PendingPost draftPost = PendingPostService.getPendingPost(draftPendingPostKey);
			if (draftPost != null && draftPost.getStatus() != PendingPost.Status.STATUS_DRAFT.getValue()) {
				PendingPostService.remove(draftPost);
			}
		}
	}

	/**
	 * Wires both filter lists and loads the photo. It runs from onCreateView before the audio
	 * filter is selected.
	 */
	private void initFilterLists() {
		imageFilterList.setOnFilterChangedListener(this);
		imageFilterList
				.setOnWeatherTemplateListener(new ImageFilterListLayout.OnWeatherTemplateListener() {
					@Override
					public void onClick(boolean refresh) {
						// Templates are fetched again when asked to refresh or when the adapter
						// has not been initialized. Choosing weather also clears the watermark
						// choice.
						if (refresh || weatherAdapter == null
								|| !getWeatherAdapter().isInit()) {
							loadWeatherTemplates();
							logTemplateClick();
						}
						waterMarkIndex = -1;
					}

					@Override
					public void onWeatherPlaceClick(boolean turnOn) {
						applyWeatherMode(turnOn ? WeatherOverlayMode.WeatherOnPlaceOn : WeatherOverlayMode.AllOff);
					}
				});
		imageFilterList.setOnWaterMarkListener(new ImageFilterListLayout.OnWaterMarkClickListener() {
			@Override
			public void onClick(int index, boolean reset) {
				// A new watermark adapter is installed only for a different entry, and its page
				// resets to 0. A reset turns all overlays off.
				if (!reset && index != waterMarkIndex) {
					setWaterMarkAdapter(waterMarkAdapters.get(index), true, true);
				}
                applyWeatherMode(reset ? WeatherOverlayMode.AllOff : WeatherOverlayMode.ActivityOn);
                logTemplateClick();
                waterMarkIndex = index;
			}
		});

		// In GPU mode the file is decoded only when the GPU view has no usable image. Otherwise
		// the existing filteredBitmap is recycled, unless it is the original, and filteredBitmap
		// points back to originalBitmap.
		if (gpuSupported) {
			if (gpuImageView.getOriginalImage() == null
					|| gpuImageView.getOriginalImage().isRecycled()) {
				if (!TextUtils.isEmpty(imagePath)) {
					FileInputStream fis = null;
					try {
						// Decode failures, including running out of memory, are logged and leave
						// filteredBitmap unchanged, so no image is set.
						fis = new FileInputStream(imagePath);
						filteredBitmap = BitmapFactory.decodeStream(fis);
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
							} catch (IOException e1) {
								e1.printStackTrace();
							}
						}
					}
					if (filteredBitmap != null) {
						gpuImageView.setImage(filteredBitmap);
					}
				}
			} else {
				if ((filteredBitmap != null) && (filteredBitmap != originalBitmap)
						&& (!filteredBitmap.isRecycled())) {
					filteredBitmap.recycle();
				}
				filteredBitmap = originalBitmap;
			}
			// Reapplies the stored filter name to the GPU view, for example after a draft restore.
			getImageFilter(imageFilterName).filter(gpuImageView);
		} else {
			// Without GPU support originalBitmap and filteredBitmap start as the same decoded
			// bitmap.
			if (!TextUtils.isEmpty(imagePath)) {
				FileInputStream fis = null;
				try {
					fis = new FileInputStream(imagePath);
					originalBitmap = filteredBitmap = BitmapFactory.decodeStream(fis);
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
		fakeImageView.setVisibility(View.VISIBLE);
		if (originalBitmap != null) {
			fakeImageView.setImageBitmap(originalBitmap);
		}
		// A filter other than Original is highlighted in the list when its index is found. An
		// index of -1 leaves the list unchanged.
		if (!StringUtils.equals(imageFilterName, ImageFilterName.Original.getValue())) {
			int index = PaPaImageFilter.findFilterIndex(imageFilterName);
			if (index != -1) {
				if (imageFilterList != null) {
					imageFilterList.select(index, imageFilterName);
				}
			}
		}
	}

	/**
	 * In music modes the record button and, on small screens, layout3 open the select-music page
	 * instead of recording.
	 */
	private void updateMusicButtons() {
		if(smallScreen){
			recordButton.setImageResource(R.drawable.publisher_record_select_music);
		}else{
			recordButton.setImageResource(R.drawable.publisher_add_network_selector);
		}
		backButton.setVisibility(View.VISIBLE);
		trashButton.setVisibility(View.INVISIBLE);
		finishButton.setVisibility(View.VISIBLE);
		addMusicButton.setVisibility(View.GONE);
		recordTipText.setText(R.string.change_music);
		recordButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				openSelectMusicPage();
			}
		});
		if(musicButtonLayout != null){
			musicButtonLayout.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					openSelectMusicPage();
				}
			});
		}
	}


	private void showPreviewProgress() {
		previewLayout.setVisibility(View.VISIBLE);
		previewLayout.setBackgroundResource(R.drawable.backmask);
		durationText.setVisibility(View.VISIBLE);
		// Durations under 1500 ms show an empty label rather than a time.
		if(audioDurationMs < 1500){
			durationText.setText("");
		}else{
			durationText.setText(Utils.getAudioTimeStr(
					Utils.millisToSeconds(audioDurationMs + 400L), true));
		}
	}

	/**
	 * While recording, the trash button and the stop tip show. Otherwise back is available, and
	 * the finish button appears once at least 1500 ms is recorded, replacing the add-music button.
	 */
	private void updateRecordButtons() {
		if ((recordInfo != null) && (recordInfo.getRecordState() == RecordState.Recording)) {
			if(smallScreen){
				recordButton.setImageResource(R.drawable.publisher_record);
				recordButtonLayout.setSelected(true);
			}else{
				recordButton.setImageResource(R.drawable.publisher_record_btn_red_selector);
			}
			trashButton.setVisibility(View.VISIBLE);
			backButton.setVisibility(View.INVISIBLE);
			addMusicButton.setVisibility(View.INVISIBLE);
			finishButton.setVisibility(View.GONE);
			recordTipText.setText(R.string.press_to_stop_record);
		} else {
			if (smallScreen) {
				recordButton.setImageResource(R.drawable.publisher_record);
				recordButtonLayout.setSelected(false);
			} else {
				recordButton.setImageResource(R.drawable.publisher_continue_record_selector);
			}
			backButton.setVisibility(View.VISIBLE);
			trashButton.setVisibility(View.INVISIBLE);
			if (recordInfo != null && recordInfo.getDuration() >= 1500L) {
				finishButton.setVisibility(View.VISIBLE);
				addMusicButton.setVisibility(View.GONE);
				recordTipText.setText(R.string.continue_record);
			} else {
				addMusicButton.setVisibility(View.VISIBLE);
				finishButton.setVisibility(View.GONE);
				if (smallScreen) {
					recordTipText.setText(R.string.click_record);
				} else {
					recordTipText.setText("");
				}
			}
		}
	}

   /**
    * Opens the choose-music page with request code 62, passing the current post key and image
    * filter.
    */
   private void openChooseMusicPage() {
        if (getActivity() == null) {
            return;
        }
        forceStopRecord(true);
        Bundle b = new Bundle();
        b.putString(INTENT_EXTRA_DRAFT_PENDING_POST_KEY, pendingPostKey);
        b.putString(INTENT_EXTRA_IMAGE_FILTER_NAME, imageFilterName);
        b.putInt("me.papa.activity.PublisherActivity.INTENT_EXTRA_PUBLISH_TYPE", PublishType.ChooseMusic.getValue());
        Intent intent = new Intent();
        intent.putExtras(b);
        PublishActivity.showForResult(getActivity(), intent, 62);
    }

	/**
	 * Opens the select-music page with request code 63. The current selectedMusic is passed so
	 * that page can show it.
	 */
	private void openSelectMusicPage() {
		if (getActivity() == null) {
			return;
		}
		forceStopRecord(true);
		Bundle b = new Bundle();
		b.putString(INTENT_EXTRA_DRAFT_PENDING_POST_KEY, pendingPostKey);
		b.putString(INTENT_EXTRA_IMAGE_FILTER_NAME, imageFilterName);
		b.putSerializable(INTENT_EXTRA_MUSIC_INFO, selectedMusic);

		b.putInt("me.papa.activity.PublisherActivity.INTENT_EXTRA_PUBLISH_TYPE",
				PublishType.SelectMusic.getValue());
		Intent intent = new Intent();
		intent.putExtras(b);
		PublishActivity.showForResult(getActivity(), intent, 63);
	}

	private boolean submitOnResume;

	/**
	 * Stops recording, then starts the submit screen with the post key, tags, at-users and filter
	 * details. The activity finishes 90 ms later.
	 */
	private void submitRecord() {
		forceStopRecord(false);
		Bundle b = new Bundle();
		b.putString(INTENT_EXTRA_IMAGE_FILTER_NAME, imageFilterName);
		b.putString("PublisherSubmitFragment.INTENT_EXTRA_PENDING_POST_ID", pendingPostKey);
		b.putBoolean("PublisherSubmitFragment.INTENT_EXTRA_PENDING_FROM_AUDIO_PIC", audioFromImage);
		b.putSerializable("PublisherSubmitFragment.INTENT_EXTRA_PENDING_POST_TAGS", tags);
		b.putSerializable("PublisherSubmitFragment.INTENT_EXTRA_PENDING_POST_AT_USERS", atUsers);

		b.putBoolean("showAnimation", true);
		b.putInt("me.papa.activity.PublisherActivity.INTENT_EXTRA_PUBLISH_TYPE", PublishType.Submit.getValue());
		if(audioFilter != null && !TextUtils.isEmpty(audioFilter.getLocalAudioPath())){
			String path = audioFilter.getLocalAudioPath();
			b.putString(INTENT_EXTRA_PREFIX_SUFFIX_PATH, path);
		}
		
		// When editing a draft, the submit screen is asked to re-encode the speex audio and is
		// told the old draft key if it differs from the new one.
		if (!newRecord && recordInfo != null) {
			b.putBoolean("PublisherSubmitFragment.INTENT_EXTRA_NEED_RECODE_SPEEX", true);
			if (!StringUtils.equals(draftPendingPostKey, pendingPostKey)) {
				b.putString(INTENT_EXTRA_DRAFT_PENDING_POST_KEY, draftPendingPostKey);
			}
		}
		Intent intent = new Intent();
		intent.putExtras(b);

		PublishActivity.show(getActivity(), intent, 0);
		LoadingDialogFragment.dismissLoading(getFragmentManager(), getSimpleName());

		Runnable runnable = new Runnable() {
			@Override
			public void run() {
				getActivity().finish();
			}
		};
		handler.postDelayed(runnable, 90L);
	}

	/**
	 * Plays through the plain WAV player, after stopping and detaching the mixed player. Original
	 * plays the raw file and any other filter plays the preview file.
	 */
	private final Runnable playPreviewRunnable = new Runnable() {
		@Override
		public void run() {
			MixedWavPlayerController.getInstance().stop();
			MixedWavPlayerController.getInstance().unregisterAudioProcessListener(
							PublishRecordFragment.this);
			WavPlayController.getInstance().registerAudioProcessListener(PublishRecordFragment.this);
			if (StringUtils.equals(audioFilterName, AudioFilterName.Original.getValue())) {
				WavPlayController.getInstance().start(audioByteLength, recordInfo.getRawFilePath());
			} else {
				WavPlayController.getInstance().start(audioByteLength,
						recordInfo.getPreviewAudioPath());
			}
			hideRecordMask();
		}
	};

	/**
	 * Plays the raw recording through the mixed player at the current background volume. The music
	 * path must already be set by the caller.
	 */
	private final Runnable playMixedRunnable = new Runnable() {
		@Override
		public void run() {
			WavPlayController.getInstance().stop();
			WavPlayController.getInstance().unregisterAudioProcessListener(PublishRecordFragment.this);
			MixedWavPlayerController.getInstance().registerAudioProcessListener(
							PublishRecordFragment.this);
			MixedWavPlayerController.getInstance().setBackgroundMusicVolume(backgroundVolume);
			MixedWavPlayerController.getInstance().start(recordInfo.getRawFilePath());
			hideRecordMask();
		}
	};

	/**
	 * Slides the image filter list in and the audio list out. After the 250 ms animation the audio
	 * list is hidden and reset to Original.
	 */
	private void showAudioFilterList() {
		if (imageFilterList.getVisibility() != View.VISIBLE) {
			imageFilterList.setVisibility(View.VISIBLE);
			showRotationButton();
			imageFilterList.startAnimation(AnimationUtils.loadAnimation(AppContext.getContext(),
					R.anim.left_enter));
			audioFilterList.startAnimation(AnimationUtils.loadAnimation(AppContext.getContext(),
					R.anim.left_exit));
			handler.postDelayed(new Runnable() {
				@Override
				public void run() {
					audioFilterList.setVisibility(View.GONE);
					audioFilterList.selectOriginal();
				}
			}, 250);
		}
	}

	/**
	 * Shows the audio filter list and hides the image list. The slide animation runs once after a
	 * recording started and only when not opened from submit.
	 */
	private void showImageFilterList() {
		if (audioFilterList.getVisibility() != View.VISIBLE) {
			audioFilterList.setVisibility(View.VISIBLE);
			hideFilterControls();
			if (recordStarted && !fromSubmit) {
				imageFilterList.startAnimation(AnimationUtils.loadAnimation(AppContext.getContext(),
						R.anim.right_exit));
				audioFilterList.startAnimation(AnimationUtils.loadAnimation(AppContext.getContext(),
						R.anim.normal_right_enter));
				handler.postDelayed(new Runnable() {
					@Override
					public void run() {
						imageFilterList.setVisibility(View.GONE);
					}
				}, 250);
				recordStarted = false;
			} else {
				imageFilterList.setVisibility(View.GONE);
			}
		}

	}

	private void showRotationButton() {
		if (rotationButton != null) {
			rotationButton.setVisibility(View.VISIBLE);
		}
	}

	private void hideFilterControls() {
		if (pagerPointer != null) {
			pagerPointer.setVisibility(View.GONE);
		}
		if (rotationButton != null) {
			rotationButton.setVisibility(View.GONE);
		}
	}

	/**
	 * Logs which template action happened, including the template id when one is visible. Weather
	 * position p maps to item p - 1 and position 0 has no item.
	 */
	protected void logTemplateClick() {
		PagerAdapter adapter = pager.getAdapter();
		int index = pager.getCurrentItem();
		WebTemplateInfo template = null;
		if (adapter instanceof WeatherPagerAdapter) {
			if (index > 0) {
				template = ((WeatherPagerAdapter) adapter).getData().get(index - 1);
			}
		} else if (adapter instanceof WaterMarkPagerAdapter) {
			template = ((WaterMarkPagerAdapter) adapter).getData().get(index);
		}
		HashMap<String,String> properties = new HashMap<String, String>();
		if(template != null){
			properties.put("name", template.getId());
		}
		if (showPlace && showWeather) {
			AnalyticsManager.getAnalyticsLogger().logOnClick(this, "c_add_weather_place_template", properties);
		} else if (!showPlace && !showWeather) {
			if(showWaterMark){
				if(properties.size()>0){
					AnalyticsManager.getAnalyticsLogger().logOnClick(this, "c_add_wather_mark", properties);
				}else{
					AnalyticsManager.getAnalyticsLogger().logOnClick(this, "c_add_wather_mark");
				}
			}else{
				AnalyticsManager.getAnalyticsLogger().logOnClick(this, "c_cancle_template");
			}
		} else {
			if(properties.size()>0){
				AnalyticsManager.getAnalyticsLogger().logOnClick(this, showPlace ? "c_add_place_template" : "c_add_weather_template", properties);
			}else{
				AnalyticsManager.getAnalyticsLogger().logOnClick(this, showPlace ? "c_add_place_template" : "c_add_weather_template");
			}
		}
	}

	/**
	 * Creates the pending post in the background from the saved photo, audio files and template
	 * id. It fills in every setting from this screen, then saves a draft or submits depending on
	 * confirmed.
	 */
	private void createPendingPost(String webTemplateId) {
		String rawFilePath = null;
		String processedFilePath = null;
		// Network music posts carry no recorded files, because the audio comes from the music's
		// URL instead.
		if(recordInfo != null && !StringUtils.equals(audioFilterName, PaPaAudioFilter.AudioFilterName.addNetWorkMusic.getValue())){
			processedFilePath = recordInfo.getProcessedFilePath();
			rawFilePath = recordInfo.getRawFilePath();
		}
		CreatePendingPostTask task = new CreatePendingPostTask(getActivity(), imagePath, processedFilePath, rawFilePath,
				webTemplateId, pendingPostKey) {
			protected void onPendingPostCreated(PendingPost pendingPost) {
				try {
					LoadingDialogFragment.dismissLoading(getFragmentManager(), getSimpleName());
					if (pendingPost == null) {
						Toaster.toastLong(R.string.publisher_failure);
						return;
					}
					if (getActivity() == null) {
						return;
					}
					imageAudioUri = null;
					pendingPostKey = pendingPost.getKey();
					if (webTemplate != null) {
						pendingPost.setWebTemplateInfo(webTemplate);
					}
					pendingPost.setShowPlace(showPlace);
					pendingPost.setShowWeather(showWeather);
					pendingPost.setShowWaterMark(showWaterMark);

					if (showWaterMark) {
						pendingPost.setWatermarkIndex(waterMarkIndex);
						pendingPost.setTemplatePagerIndex(watermarkPageIndex);
					} else if (showPlace || showWeather) {
						pendingPost.setTemplatePagerIndex(weatherPageIndex);
					}

                    pendingPost.setLatitude(latitude);
                    pendingPost.setLongitude(longitude);
                    pendingPost.setTextTemplateId(textTemplateId);
                    pendingPost.setMusicOriginal(bgmOriginal);
                    pendingPost.setFilterAudioName(audioFilterName);
                    pendingPost.setBackgroundMusicVolume(backgroundVolume);
                    if(recordInfo != null){
                    	pendingPost.setFilterAudioFilePath(recordInfo.getPreviewAudioPath());
                    }
                    // Magic and audio ids are cleared first and set again only by the matching
                    // branch below.
                    pendingPost.setAudioId(null);
					pendingPost.setMagicAudioUrl(null);
                    pendingPost.setMagicAudioInfo(null);
                    
                    if(customFilterMusic != null){
                    	pendingPost.setCustomFilterInfo(customFilterMusic);
                    }
                    
                    // Merges ad filter and selected-music tags and at-users into the lists before
                    // they are serialized below.
                    collectTagsAndAtUsers();
                    
					// Exactly one audio branch applies. An ad filter needs a local clip, magic
					// audio needs an audio id, network music needs a selection, and everything
					// else falls to the filter-id lookup.
					if (StringUtils.equals(audioFilterName,
							AudioFilterName.FilterADSeries.getValue())
							&& audioFilter != null
							&& !TextUtils.isEmpty(audioFilter.getLocalAudioPath())) {

						pendingPost.setAudioFilterInfo(audioFilter);
						pendingPost.setAudioFilterId(audioFilter.getId());
						pendingPost.setRawAudioLength(recordInfo.getDuration());
						pendingPost.setMagicAudioInfo(null);
					} else if (StringUtils.equals(audioFilterName,
							AudioFilterName.FilterMagicAudio.getValue())
							&& audioFilter != null
							&& !TextUtils.isEmpty(audioFilter.getAudioId())) {

                        pendingPost.setMagicAudioInfo(magicAudioInfo);
                        pendingPost.setAudioFilterInfo(audioFilter);
                        pendingPost.setAudioFilterId(audioFilter.getId());
						pendingPost.setMagicAudioUrl(audioFilter.getAudio());
						pendingPost.setAudioId(audioFilter.getAudioId());
						pendingPost.setRawAudioLength(recordInfo.getDuration());
					} else if (StringUtils.equals(audioFilterName, AudioFilterName.addNetWorkMusic.getValue()) && selectedMusic != null) {
						pendingPost.setMagicAudioInfo(null);
						pendingPost.setAudioFilterInfo(null);
						pendingPost.setRawAudioLength(audioDurationMs);
						pendingPost.setRawAudioFilePath(selectedMusic.getAudioInfo().getUrl());
						pendingPost.setXiami(selectedMusic.getAudioInfo().isXiami());
						pendingPost.setAudioId(selectedMusic.getAudioInfo().getId());
                        pendingPost.setCustomFilterInfo(selectedMusic);
						AudioProgressStore.getInstance()
								.delete(selectedMusic.getAudioInfo().getId());
					} else {
						// Original posts use the raw file as their filtered audio. A filter id of
						// -1 from the lookup is not stored.
						if (StringUtils.equals(audioFilterName, AudioFilterName.Original.getValue())) {
							pendingPost.setFilterAudioFilePath(recordInfo.getRawFilePath());
						} else if (StringUtils.equals(audioFilterName, AudioFilterName.addLocalMusic.getValue()) 
								|| StringUtils.equals(audioFilterName, AudioFilterName.addLocalMusicOriginal.getValue())) {
							pendingPost.setCustomFilterInfo(selectedMusic);
						}
						pendingPost.setRawAudioLength(recordInfo.getDuration());
						pendingPost.setAudioFilterInfo(null);
						int filterId = PaPaAudioFilter.findFilterId(audioFilterName);
						if (filterId != -1) {
							pendingPost.setAudioFilterId(filterId);
						}

					}
					if (!CollectionUtils.isEmpty(tags)) {
						pendingPost.setTagJsonString(CaptionUtil.getTagJsonString(tags));
					}
					if (!CollectionUtils.isEmpty(atUsers)) {
						pendingPost.setAtJsonString(CaptionUtil.getAtParams(atUsers));
					}
					// Draft save: the edited draft is removed, the post is saved with draft status
					// and transcoded. The activity finishes with a toast only when no earlier
					// draft key existed, and otherwise the posted task returns early.
					if (confirmed) {
						confirmed = false;
						if (!TextUtils.isEmpty(draftPendingPostKey)) {
							PendingPostService.remove(draftPendingPostKey);
						}
                        // sina weibo
                        if (StringUtils.equals(Variables.getBindSinaStatus(), "Binded")) {
                            pendingPost.setSyncToSinaWeibo(true);
                        }
                        if (!CollectionUtils.isEmpty(atUsers)) {
                            StringBuilder user = new StringBuilder();
                            for (AtInfo atInfo : atUsers) {
                                user.append("@" + (TextUtils.isEmpty(atInfo.getNickname()) ? atInfo.getName() : atInfo.getNickname()));
                            }
                            pendingPost.setSyncText(user.toString());
                        }
						pendingPost.setStatus(PendingPost.Status.STATUS_DRAFT.getValue());
						PendingPostService.saveDraft(pendingPost);
						PendingPostService.transcode(pendingPost);
						handler.post(new Runnable() {
							@Override
							public void run() {
								if (getActivity() == null) {
									return;
								}
								if (TextUtils.isEmpty(draftPendingPostKey)) {
									Toaster.toastShort(R.string.save_draft_success);
								} else {
									return;
								}
								LoadingDialogFragment.dismissLoading(getFragmentManager(),
										getSimpleName());
								getActivity().finish();
							}
						});
					} else {
						// Submitting needs a resumed fragment to start an activity. Otherwise it
						// is deferred until onResume.
						handler.post(new Runnable() {
							@Override
							public void run() {
								if (isResumed()) {
									submitRecord();
								} else {
									submitOnResume = true;
								}
							}
						});
					}
				} catch (IllegalStateException e) {
					e.printStackTrace();
				} catch (Exception e) {
					e.printStackTrace();
				}

			}

			@Override
			protected void onPostExecute(Object result) {
				onPendingPostCreated((PendingPost) result);
			}
		};
		// The task receives whatever filteredBitmap holds at this moment, which is the composed
		// image after a template capture.
		task.originalExecute(new Bitmap[]{filteredBitmap});
	}

	private void loadWeatherTemplates() {
        // Fetches templates when the adapter has no data. Otherwise it reinstalls the existing
        // data and shows the pager pointer.
        if (CollectionUtils.isEmpty(getWeatherAdapter().getData())) {
            new WeatherTemplateLoadTask().originalExecute(new LocationInfo[]{new LocationInfo(latitude, longitude)});
        } else {
            setWeatherTemplates(getWeatherAdapter().getData(), true, true);
        }
	}

	private void cancelFiltering() {
		if (filterTask != null && filterTask.isFiltering()) {
			filterTask.cancelFiltering();
		}
	}

	/**
	 * Plays mixed audio after 200 ms without checking the guide. Ad prefix and suffix clips use
	 * it.
	 */
	private void schedulePlayMixed() {
		handler.removeCallbacks(playPreviewRunnable);
		handler.postDelayed(playMixedRunnable, 200L);
		hideRecordMask();
	}

	/**
	 * When the volume guide appears, playback is not started and the mask is removed so the guide
	 * can be seen.
	 */
	private void schedulePlayMixedOrHide() {
		if (!showBgmGuide()) {
			handler.removeCallbacks(playPreviewRunnable);
			handler.postDelayed(playMixedRunnable, 200L);
		} else {
			hideRecordMask();
		}
	}

	private void showReuploadDialog() {
		new PapaDialogBuilder(getActivity())
				.setTitle(R.string.reupload_bgm_title)
				.setMessage(R.string.reupload_bgm_content)
				.setPositiveButton(R.string.reupload_bgm_ok,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								openChooseMusicPage();
							}
						}).setNegativeButton(R.string.dismiss, null).create().show();
	}

	/**
	 * Creates the adapter lazily, so this method never returns null.
	 */
	private WeatherPagerAdapter getWeatherAdapter() {
		if (weatherAdapter == null) {
			weatherAdapter = new WeatherPagerAdapter();
		}
		return weatherAdapter;
	}
	

    /*
    * Utilities and helpers.
    */

	private void updateRecordLayoutSize() {
		// Makes the photo area a square as wide as the screen.
		photoLayout.getLayoutParams().height = PapaApplication.getScreenWidth();
		photoLayout.getLayoutParams().width = PapaApplication.getScreenWidth();
		photoLayout.requestLayout();
	}

	/**
	 * Adds the drag change and clamps the result. For example, 0.8 plus 0.5 becomes 1, and 0.2
	 * minus 0.5 becomes 0.
	 */
	private void adjustBackgroundVolume(float factor) {
		backgroundVolume += factor;
		if (backgroundVolume < 0) {
			backgroundVolume = 0;
		} else if (backgroundVolume > 1) {
			backgroundVolume = 1;
		}
		MixedWavPlayerController.getInstance().setBackgroundMusicVolume(backgroundVolume);
	}

	private boolean isMovedBeyondThreshold(float fromX, float fromY, float toX, float toY) {
		// Converts 10 dp to pixels, so the threshold scales with screen density.
		final float threshold = ViewUtils.dpToPx(AppContext.getContext(), 10);
		return Math.abs(fromX - toX) > threshold || Math.abs(fromY - toY) > threshold;
	}

	private void forceStopRecord(boolean complete) {
		if (recordTouchListener != null) {
			recordTouchListener.forceStopRecord(complete);
		}
	}

	/**
	 * Runs only for restored drafts that have raw, preview and processed paths. A task copies the
	 * draft's files, and the result replaces recordInfo, the listener's draft and imagePath.
	 */
	private void copyDraftInfo() {
		if (!newRecord && recordInfo != null) {
			if (!TextUtils.isEmpty(recordInfo.getRawFilePath())
					&& !TextUtils.isEmpty(recordInfo.getPreviewAudioPath())
					&& !TextUtils.isEmpty(recordInfo.getProcessedFilePath())) {
				new CopyDraftInfoTask() {
					protected void onDraftCopied(RecordInfo resultInfo) {
						recordInfo = resultInfo;
						recordTouchListener.setDraftRecordInfo(recordInfo);
						imagePath = resultInfo.getImageFilePath();
						LoadingDialogFragment.dismissLoading(getFragmentManager(), getSimpleName());
					}

					@Override
					protected void onPostExecute(Object result) {
						onDraftCopied((RecordInfo) result);
					}

					@Override
					protected void onPreExecute() {
						LoadingDialogFragment.newInstance(R.string.handling).showLoading(
								getFragmentManager(), getSimpleName());
					}
				}.originalExecute(new RecordInfo[]{recordInfo});
			}
		}
	}

	private void hidePreviewLayout() {
		previewLayout.setVisibility(View.GONE);
	}

	/**
	 * Throws away the current take. It stops the recorder and all players, clears the draft info,
	 * returns both lists to their start, hides guides and music info, and goes back to the
	 * Original filter with no music.
	 */
	private void resetRecording() {
		forceStopRecord(true);
		MediaController.getInstance().stop();
		WavPlayController.getInstance().stop();
		MixedWavPlayerController.getInstance().stop();
		recordTouchListener.cancelDraftRecordInfo();
		RecordUtil.hideRecordLayout(recordLayout);
		recordMaxed = false;
		onRecordIdle();
		recordTouchListener.setTimeOut(false);
		hidePreviewLayout();
		audioFilterList.resetInfo();
		showAudioFilterList();
		musicInfoLayout.setVisibility(View.GONE);
		audioFilterList.moveToBegin();
		imageFilterList.moveToBegin();
		hideRecordMask();

		hideBgmGuide(false);

		cancelRecordInfo();
		
		selectedMusic = null;
		recordButton.setOnClickListener(null);
		recordButton.setClickable(false);
		if(musicButtonLayout != null){
			musicButtonLayout.setOnClickListener(null);
			musicButtonLayout.setClickable(false);
		}
		
		audioFilterName = AudioFilterName.Original.getValue();
		
		customFilterMusic = null;
		// Shows the pager pointer again when a template is still active, because resetting hid the
		// filter controls.
		if (hasWeatherOrWaterMark()){
			pagerPointer.setVisibility(View.VISIBLE);
		}

	}

	/**
	 * After recordInfo is set to null, updateRecordButtons shows the idle state with the add-music
	 * button.
	 */
	public void cancelRecordInfo() {
		recordInfo = null;
		updateRecordButtons();
	}

	private void onRecordIdle() {
	}

	private void onRecordReady() {
	}

	/**
	 * Replaces the tip text with the timeout message.
	 */
	private void showRecordTimeout() {
		recordTipText.setText(R.string.publisher_record_timeout_text);
	}

	private void handleRecordConfirmed() {
		// confirmed is set afterwards either way, so createPendingPost saves a draft instead of
		// submitting.
		stopRecordOrApplyImageFilter();
		confirmed = true;
	}

	private void stopRecordOrApplyImageFilter() {
		// Java precedence makes this (not maxed AND paused) OR no recordInfo, for anything but
		// network music. That case stops the recorder. Any other case starts the image pipeline
		// directly.
		if ((!recordMaxed && recordTouchListener.isRecordPause() || recordInfo == null)
				&& !StringUtils.equals(audioFilterName, AudioFilterName.addNetWorkMusic.getValue())) {
			forceStopRecord(false);
		} else {
			applyImageFilter();
		}
	}

	/**
	 * Stops every player before finishing, and clears confirmed so the resulting post goes to the
	 * submit screen rather than being saved as a draft.
	 */
	private void onRecordConfirm() {
		WavPlayController.getInstance().stop();
		MixedWavPlayerController.getInstance().stop();
		MediaController.getInstance().stop();
		confirmed = false;
		stopRecordOrApplyImageFilter();
		AnalyticsManager.getAnalyticsLogger().logOnClick(this, "c_recording_confirm");
	}

	/**
	 * Saves position and pauses MediaController for magic audio, network music and local-original
	 * music. Otherwise it pauses the mixed player, unless the guide is up, or the WAV player.
	 */
	private void pauseCurrentAudio() {
		if (StringUtils.equals(audioFilterName, AudioFilterName.FilterMagicAudio.getValue())) {
			AudioProgressStore.getInstance().add(MAGIC_AUDIO_ID, audioProgress);
			MediaController.getInstance().pause();
		} else if (StringUtils.equals(audioFilterName, AudioFilterName.addNetWorkMusic.getValue())) {
			AudioProgressStore.getInstance().add(selectedMusic.getAudioInfo().getId(), audioProgress);
			MediaController.getInstance().pause();
		} else if (StringUtils.equals(audioFilterName, AudioFilterName.addLocalMusicOriginal.getValue())) {
			AudioProgressStore.getInstance().add(selectedMusic.getId(), audioProgress);
			MediaController.getInstance().pause();
		} else if (PaPaAudioFilter.isAddBackGroundMusic(audioFilterName)) {
			if (!bgmGuideActive) {
				MixedWavPlayerController.getInstance().pause();
			}
		} else {
			WavPlayController.getInstance().pause();
		}
	}

	/**
	 * Starts playback for the current source. Magic audio and music go through playComment,
	 * background-music filters set the mix and start from the raw file, and other filters resume
	 * or rebuild the WAV preview.
	 */
	private void playCurrentAudio() {
		if (StringUtils.equals(audioFilterName, AudioFilterName.FilterMagicAudio.getValue())) {
			if (magicAudioInfo != null) {
				AudioInfo ai = new AudioInfo();
				ai.setId(MAGIC_AUDIO_ID);
				ai.setLengthInMillis(magicAudioInfo.getAudioLength() + 400L);
				ai.setLength((int) (magicAudioInfo.getAudioLength() / 1000L + 0.4));
				ai.setPlayState(4);
				ai.setPostAudio(false);
				ai.setUrl(magicAudioInfo.getAudioUrl());
				playComment(ai);
			}
		} else if (StringUtils.equals(audioFilterName, AudioFilterName.addNetWorkMusic.getValue())) {
			MixedWavPlayerController.getInstance().unregisterAudioProcessListener(this);
			WavPlayController.getInstance().unregisterAudioProcessListener(this);
			MediaController.getInstance().registerProcessListener(this);
			playComment(selectedMusic.getAudioInfo());
		} else if (StringUtils.equals(audioFilterName, AudioFilterName.addLocalMusicOriginal.getValue())) {
			MixedWavPlayerController.getInstance().unregisterAudioProcessListener(this);
			WavPlayController.getInstance().unregisterAudioProcessListener(this);
			MediaController.getInstance().registerProcessListener(this);
			AudioInfo ai = new AudioInfo();
			ai.setId(selectedMusic.getId());
			// The seconds value divides in long arithmetic before adding 0.5, so 185,600 ms
			// becomes 185.
			ai.setLength((int) (selectedMusic.getDuration() / 1000L + 0.5));
			ai.setPlayState(4);
			ai.setPostAudio(false);
			ai.setUrl(selectedMusic.getPath());
			ai.setFilePath(selectedMusic.getPath());
			playComment(ai);
		} else if (PaPaAudioFilter.isAddBackGroundMusic(audioFilterName)) {
			if (!bgmGuideActive) {
				if (!TextUtils.isEmpty(recordInfo.getRawFilePath())) {
					File file = new File(recordInfo.getRawFilePath());
					if (file.exists()) {
						audioByteLength = file.length();
					}
				}
				MixedWavPlayerController.getInstance().registerAudioProcessListener(this);
				MixedWavPlayerController.getInstance().setBackgroundMusicVolume(backgroundVolume);
				if (StringUtils.equals(audioFilterName, AudioFilterName.FilterAdd.getValue())) {
					MixedWavPlayerController.getInstance().setMusicPath(customFilterMusic.getPath());
					MixedWavPlayerController.getInstance().start(recordInfo.getRawFilePath());
				} else if (StringUtils.equals(audioFilterName, AudioFilterName.AudioCustomized.getValue())) {
					MixedWavPlayerController.getInstance().setMusicPath(
							AudioFilterName.AudioCustomized.getValue());
					MixedWavPlayerController.getInstance().start(recordInfo.getRawFilePath());
				} else if (StringUtils.equals(audioFilterName, AudioFilterName.FilterADSeries.getValue())) {
					// Any earlier prepend or append is cleared before the ad clip is attached in
					// front, at the end, or as overlapping music.
					MixedWavPlayerController.getInstance().clearAppendFile();
					if (audioFilter.prefix()) {
						MixedWavPlayerController.getInstance().appendToFirst(audioFilter.getLocalAudioPath());
					} else if (audioFilter.suffix()) {
						MixedWavPlayerController.getInstance().appendToEnd(audioFilter.getLocalAudioPath());
					} else if (audioFilter.overlap()) {
						MixedWavPlayerController.getInstance().setMusicPath(audioFilter.getLocalAudioPath());
					}
					MixedWavPlayerController.getInstance().start(recordInfo.getRawFilePath());
				} else {
					MusicFilterInitializer.getInstance().setListener(
						new MusicFilterInitializer.InitializerListener() {
							@Override
							public void onInitialized() {
								MixedWavPlayerController.getInstance().start(recordInfo.getRawFilePath());
							}
						});
					if (MusicFilterInitializer.getInstance().isInitialized(getActivity(), audioFilterName)) {
						MixedWavPlayerController.getInstance().setMusicPath(
								MusicFilterInitializer.getInstance().getWavMusicFilePath());
						MixedWavPlayerController.getInstance().start(recordInfo.getRawFilePath());
					} else {
						MixedWavPlayerController.getInstance().setMusicPath(
								MusicFilterInitializer.getInstance().getWavMusicFilePath());
					}
				}
			}
		} else {
			WavPlayController.getInstance().registerAudioProcessListener(this);
			if (StringUtils.equals(audioFilterName, AudioFilterName.addLocalMusic.getValue())) {
				WavPlayController.getInstance().start(recordInfo.getPreviewAudioPath());
			} else if (WavPlayController.getInstance().isPaused()) {
				WavPlayController.getInstance().start(recordInfo.getPreviewAudioPath());
			} else {
				onNormalAudioFilterChanged(audioFilterName, false);
			}
		}
	}

	/**
	 * Starts the image half of publishing under a loading dialog. A GPU filter is rendered to a
	 * bitmap first, and otherwise the two bitmaps are aligned and composing starts at once.
	 */
	private void applyImageFilter() {
		LoadingDialogFragment.newInstance(R.string.handling).showLoading(getFragmentManager(), getSimpleName());
		boolean isOriginal = StringUtils.equals(imageFilterName, ImageFilterName.Original.getValue());
		if (gpuSupported && !isOriginal) {
			saveFilteredImage();
		} else {
			// For Original the displayed bitmap, which may be rotated, becomes the original. For
			// other filters without GPU support the saved bitmap falls back to the unfiltered
			// original.
			if (isOriginal) {
				originalBitmap = filteredBitmap;
			} else {
				filteredBitmap = originalBitmap;
			}
			composeTemplateImage();
		}
	}

	private void saveFilteredImage() {
		new SaveFilteredImageTask() {
			protected void onImageFiltered(Bitmap bitmap) {
				// A null result from the filter task falls back to the unfiltered original, so
				// composing still goes ahead.
				if (bitmap != null) {
					filteredBitmap = originalBitmap = bitmap;
				} else {
					filteredBitmap = originalBitmap;
				}
				composeTemplateImage();
			}

			@Override
			protected void onPostExecute(Object result) {
				onImageFiltered((Bitmap) result);
			}
		}.originalExecute(new GPUImageView[]{gpuImageView});
	}

	// Draws the visible template over the photo when it is loaded, otherwise saves the photo as is.
	private void composeTemplateImage() {
		if (fakeImageView != null && originalBitmap != null) {
			fakeImageView.setImageBitmap(originalBitmap);
			fakeImageView.setVisibility(View.VISIBLE);
		}
		if (hasWeatherOrWaterMark()) {
			if (hasTemplateWebViews()) {
				WebView templateView = null;
				// The weather view is used only when weather or place is on and weatherPageIndex
				// is above 0, as item index - 1. Otherwise the watermark view at
				// watermarkPageIndex is used when watermark mode is on.
				if (!showWeather && !showPlace || weatherPageIndex <= 0) {
					if (showWaterMark) {
						int index = watermarkPageIndex;
						List<WebView> webViews = waterMarkAdapter.getWebViews();
						if (!CollectionUtils.isEmpty(webViews) && index < webViews.size()) {
							templateView = webViews.get(index);
						}
					}
				} else {
					int index = weatherPageIndex - 1;
					List<WebView> webViews = getWeatherAdapter().getWebViews();
					if (!CollectionUtils.isEmpty(webViews) && index < webViews.size()) {
						templateView = webViews.get(index);
					}
				}
				boolean loadFinished = webTemplate != null ? webTemplate.isLoadFinished() : false;
				// With a loaded template, the primary view is loaded, and its page-finished
				// handler captures and saves. The return keeps saveImage from running twice.
				if (templateView != null && loadFinished) {
					zoomReset = false;
					loadWebView(webView, webTemplate, true);
					applyWebTemplateTags();
					return;
				}
			} else {
				// Without a usable template, tags and at-users go back to their initial values
				// before the plain photo is saved.
				resetTagsAndAtUsers();
			}
		} else {
			resetTagsAndAtUsers();
		}
		saveImage();
	}

	/**
	 * True when either adapter has both web views and data. getWeatherAdapter cannot be null.
	 */
	private boolean hasTemplateWebViews() {
		return getWeatherAdapter() != null && !CollectionUtils.isEmpty(getWeatherAdapter().getWebViews())
				&& !CollectionUtils.isEmpty(getWeatherAdapter().getData())
				|| waterMarkAdapter != null && !CollectionUtils.isEmpty(waterMarkAdapter.getWebViews())
				&& !CollectionUtils.isEmpty(waterMarkAdapter.getData());
	}

	/**
	 * Composes a 640x640 ARGB bitmap: the filtered photo is centered, then the view is drawn on
	 * top. For example, a 600x600 photo lands at 20,20. It returns null if the bitmap cannot be
	 * allocated.
	 */
	private Bitmap captureViewBitmap(View view) {
		Bitmap weatherBitmap = null;
		try {
			weatherBitmap = Bitmap.createBitmap(640, 640, Bitmap.Config.ARGB_8888);
			if (weatherBitmap == null) {
				return weatherBitmap;
			}
		} catch (OutOfMemoryError e) {
			Log.e(getSimpleName(), "createBitmap OutOfMemoryError");
			System.gc();
			System.runFinalization();
			return null;
		}
		Canvas canvas = new Canvas(weatherBitmap);
		Paint paint = new Paint();
		canvas.drawBitmap(filteredBitmap, (640 - filteredBitmap.getWidth()) / 2,
				(640 - filteredBitmap.getHeight()) / 2, paint);
		// From KitKat on, the view's drawing cache is scaled to 640. For example, a 1080 px view
		// is drawn at about 0.593 scale. Older versions draw the view straight onto the canvas.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			view.setDrawingCacheEnabled(true);
			Bitmap temp = view.getDrawingCache();
			temp.setHasAlpha(true);
			Matrix matrix = new Matrix();
			float widthScale = 640.f / temp.getWidth();
			float heightScale = 640.f / temp.getHeight();
			matrix.setScale(widthScale, heightScale);
			canvas.drawBitmap(temp, matrix, paint);
			view.destroyDrawingCache();
		} else {
			view.draw(canvas);
		}
		return weatherBitmap;
	}

	/**
	 * Asks the template to reset its zoom, then after the delay captures the view into
	 * filteredBitmap and saves. Any failure inside the delayed step shows the failure toast and
	 * closes the loading dialog.
	 */
	private void scheduleWebViewCapture(final WebView webView, long delayMillis) {
		if (!zoomReset) {
			zoomReset = true;
			try {
				webView.loadUrl("javascript:fire('resetZoom')");
				handler.postDelayed(new Runnable() {
					@Override
					public void run() {
						try {
							filteredBitmap = captureViewBitmap(webView);
							saveImage();
						} catch (OutOfMemoryError e) {
							e.printStackTrace();
							Toaster.toastLong(R.string.publisher_failure);
							LoadingDialogFragment.dismissLoading(getFragmentManager(), getSimpleName());
						} catch (Exception e) {
							e.printStackTrace();
							Toaster.toastLong(R.string.publisher_failure);
							LoadingDialogFragment.dismissLoading(getFragmentManager(), getSimpleName());
						}
					}
				}, delayMillis);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Imports audio that came with an image. The file becomes the raw path and is converted to
	 * speex in the background. Success sets the processed path and saves the image directly,
	 * skipping the image filter step.
	 */
	private void convertAudioToSpeex(final String rawFilePath) {
		audioFromImage = true;
		GatherUtil.saveCountLog(207);
		recordInfo.setRawFilePath(rawFilePath);
		new WaveToSpeexTask() {
			@Override
			protected void onSpeexConverted(String result) {
				// If the fragment is no longer resumed, the result is dropped and only the dialog
				// is closed.
				if (!isResumed()) {
					LoadingDialogFragment.dismissLoading(getFragmentManager(), getSimpleName());
				} else if (!TextUtils.isEmpty(result)) {
					recordInfo.setProcessedFilePath(result);
					saveImage();
				} else {
					Toaster.toastShort(R.string.audio_from_image_error);
					LoadingDialogFragment.dismissLoading(getFragmentManager(), getSimpleName());
				}
			}

			@Override
			protected void onPostExecute(Object result) {
				onSpeexConverted((String) result);
			}

			@Override
			protected void onPreExecute() {
				LoadingDialogFragment.newInstance(R.string.audio_from_image_loading).showLoading(
						getFragmentManager(), getSimpleName());
			}
		}.execute(new String[]{recordInfo.getRawFilePath()});
	}

	/**
	 * Attaches the ad clip to the mixed player. A prepend or append lengthens the duration, for
	 * example 10,000 ms plus a 3000 ms clip gives 13,000 ms, while overlap plays the clip as
	 * background music.
	 */
	private void applyAdAudioFilter(final String filterName, final AudioFilterInfo filter) {
		if (recordInfo != null && !TextUtils.isEmpty(recordInfo.getRawFilePath())) {
			File file = new File(recordInfo.getRawFilePath());
			if (file.exists()) {
				audioByteLength = file.length();
			}
		}
		audioDurationMs = recordInfo.getDuration();
		if (audioFilter.prefix()) {
			MixedWavPlayerController.getInstance().appendToFirst(filter.getLocalAudioPath());
			audioDurationMs = recordInfo.getDuration() + filter.getAudioFilterDuration();
		} else if (filter.suffix()) {
			MixedWavPlayerController.getInstance().appendToEnd(filter.getLocalAudioPath());
			audioDurationMs = recordInfo.getDuration() + filter.getAudioFilterDuration();
		} else if (filter.overlap()) {
			MixedWavPlayerController.getInstance().setMusicPath(filter.getLocalAudioPath());
		}

		durationText.setText(Utils.getAudioTimeStr(
				Utils.millisToSeconds(audioDurationMs + 400L), true));
		showRecordMask();
		// Overlap clips go through the volume guide check. Prepend and append clips hide the guide
		// and play at once.
		if (filter.overlap()) {
			schedulePlayMixedOrHide();
		} else {
			hideBgmGuide(false);
			schedulePlayMixed();
		}
	}

	/**
	 * Always stores the data. Only with reset is the adapter reinitialized, attached to the pager
	 * and moved to weatherPageIndex, with webTemplate taken from item index - 1.
	 */
	private void setWeatherTemplates(List<WebTemplateInfo> templates, boolean reset,
			boolean autoSelect) {
		WeatherPagerAdapter theAdapter = getWeatherAdapter();
		theAdapter.setData(templates);
		if (reset) {
			theAdapter.initAdapter(this);
			pager.setAdapter(theAdapter);
			pagerPointer.setVisibility(autoSelect ? View.VISIBLE : View.GONE);
			theAdapter.notifyDataSetChanged();
			pager.setCurrentItem(weatherPageIndex);
			webTemplate = theAdapter.getItem(weatherPageIndex - 1);
		}
	}

	private boolean hasWeatherOrWaterMark() {
		return showWeather || showPlace || showWaterMark;
	}

	/**
	 * Rebuilds tags and at-users in place from the initial values plus the current template's, so
	 * earlier template additions do not pile up. It does nothing when no template is set.
	 */
	private void applyWebTemplateTags() {
		if (webTemplate != null) {
			if (tags != null) {
				tags.clear();
			} else {
				tags = new HashSet<String>();
			}
			if(!CollectionUtils.isEmpty(initialTags)){
				tags.addAll(initialTags);
			}
			if(!CollectionUtils.isEmpty(webTemplate.getTags())){
				tags.addAll(webTemplate.getTags());
			}
			
			if(atUsers != null){
				atUsers.clear();
			}else{
				atUsers = new ArrayList<AtInfo>();
			}
			if(!CollectionUtils.isEmpty(initialAtUsers)){
				atUsers.addAll(initialAtUsers);
			}
			if(!CollectionUtils.isEmpty(webTemplate.getAtUsers())){
				atUsers.addAll(webTemplate.getAtUsers());
			}

		}
	}

	/**
	 * Restores the initial values in place. Collections that are still null stay null.
	 */
	private void resetTagsAndAtUsers() {
		if (tags != null) {
			tags.clear();
			if(initialTags != null){
				tags.addAll(initialTags);
			}
		}
		if (atUsers != null) {
			atUsers.clear();
			if(initialAtUsers != null){
				atUsers.addAll(initialAtUsers);
			}
		}
	}
	
	/**
	 * Adds the ad filter's and the selected music's tags and at-users. The tag set drops
	 * duplicates, and at-users are added only when contains reports them missing.
	 */
	private void collectTagsAndAtUsers(){
		//AD栏目tags
		if(audioFilter != null && !CollectionUtils.isEmpty(audioFilter.getTags())){
			if(tags == null){
				tags = new HashSet<String>();
			}
			tags.addAll(audioFilter.getTags());
		}
		if(audioFilter != null && !CollectionUtils.isEmpty(audioFilter.getAtUsers())){
			if(atUsers == null){
				atUsers = new ArrayList<AtInfo>();
			}
			if(atUsers.size() > 0){
				for(AtInfo atUser : audioFilter.getAtUsers()){
					if(!atUsers.contains(atUser)){
						atUsers.add(atUser);
					}
				}
			}else{
				atUsers.addAll(audioFilter.getAtUsers());
			}
		}
		//云音乐栏目tags
		if(selectedMusic != null){
			if(!CollectionUtils.isEmpty(selectedMusic.getTags())){
				if(tags == null){
					tags = new HashSet<String>();
				}
				tags.addAll(selectedMusic.getTags());
			}
			if(!CollectionUtils.isEmpty(selectedMusic.getAtUsers())){
				if(atUsers == null){
					atUsers = new ArrayList<AtInfo>();
				}
				if(atUsers.size() > 0){
					for(AtInfo atUser : selectedMusic.getAtUsers()){
						if(!atUsers.contains(atUser)){
							atUsers.add(atUser);
						}
					}
				}else{
					atUsers.addAll(selectedMusic.getAtUsers());
				}
			}
		}
	}

	/**
	 * The saved path is not used. Completion simply moves on to choosing the template id and
	 * creating the post.
	 */
	private void saveImage() {
		new SaveImageTask(getActivity().getContentResolver()) {
			protected void onImageSaved(String path) {
				createPendingPostWithTemplate();
			}

			@Override
			protected void onPostExecute(String result) {
				onImageSaved(result);
			}
		}.execute(new Bitmap[]{filteredBitmap});
	}

	/**
	 * Chooses the template id from the visible page. For example, weatherPageIndex 2 picks
	 * templates[1]. Out-of-range indexes leave the id null.
	 */
	private void createPendingPostWithTemplate() {
		List<WebTemplateInfo> templates = getWeatherAdapter() == null ? null : getWeatherAdapter().getData();
	    List<WebTemplateInfo> waterMarks = waterMarkAdapter == null ? null : waterMarkAdapter.getData();
		String webTemplateId = null;
		if (hasWeatherOrWaterMark()) {
			if ((showWeather || showPlace) && !CollectionUtils.isEmpty(templates) &&
					weatherPageIndex > 0 && weatherPageIndex - 1 < templates.size()) {
				webTemplateId = templates.get(weatherPageIndex - 1).getId();
			} else if (showWaterMark && !CollectionUtils.isEmpty(waterMarks) &&
					watermarkPageIndex < waterMarks.size()) {
				webTemplateId = waterMarks.get(watermarkPageIndex).getId();
			}
		}
		createPendingPost(webTemplateId);
	}

	private void selectAudioFilter(boolean showList) {
		audioFilterList.setOnFilterChangedListener(this);
		// Original needs no selection. Any other name is selected in the list, with the magic info
		// for magic filters.
		if (!StringUtils.equals(audioFilterName, AudioFilterName.Original.getValue())) {
			audioFilterList.select(audioFilterName, showList, magicAudioInfo);
		}
		// The audio list replaces the image list only when showing is requested and more than 1500
		// ms is recorded.
		if (showList && recordInfo != null && recordInfo.getDuration() > 1500L) {
			imageFilterList.setVisibility(View.GONE);
			hideFilterControls();
			audioFilterList.setVisibility(View.VISIBLE);
			audioFilterList.setRecordInfo(recordInfo);
		}
	}

	/**
	 * Shows the custom music tile with album art when a bitmap for it is already in the memory
	 * cache. Otherwise no art is shown, and without custom music the tile is hidden.
	 */
	private void refreshAddFilter() {
		if (customFilterMusic != null) {
			if (!TextUtils.isEmpty(customFilterMusic.getAlbumArt())) {
				Bitmap albumArt = PaImageCache.getInstance().preLoadBitmapFromMemory(
						new String[]{customFilterMusic.getAlbumArt()});
				audioFilterList.showAddFilter(albumArt, customFilterMusic.getName());
			} else {
				audioFilterList.showAddFilter(null, customFilterMusic.getName());
			}
		} else {
			audioFilterList.hideAddFilter();
		}
	}

	/**
	 * Marking as read stores 0, which showBgmGuide treats as seen. It is stored only if the guide
	 * was inflated or visible.
	 */
	private void hideBgmGuide(boolean markAsRead) {
		if (markAsRead) {
			if (bgmGuideInflated || bgmGuideStub.getVisibility() == View.VISIBLE) {
				Preferences.getInstance().saveGuideBgmVolume(0);
			}
		}
		bgmGuideStub.setVisibility(View.GONE);
		bgmGuideActive = false;
	}

	private void hideSelectMusicGuide(boolean markAsRead) {
		if (markAsRead) {
			if (selectMusicGuideInflated || selectMusicGuideStub.getVisibility() == View.VISIBLE) {
				Preferences.getInstance().saveGuideSelectMusic(0);
			}
		}
		selectMusicGuideStub.setVisibility(View.GONE);
		selectMusicGuideInflated = false;
	}

	/**
	 * Marking as read stores 0, which showTemplateGuide treats as seen.
	 */
	private void hideTemplateGuide(boolean markAsRead) {
		if (markAsRead) {
			Preferences.getInstance().saveGuideTemplate(0);
		}
		templateGuideStub.setVisibility(View.GONE);
	}

	/**
	 * Shows the volume guide while its preference is 1. It returns bgmGuideActive, which callers
	 * use to hold back mixed playback.
	 */
	private boolean showBgmGuide() {
		if (Preferences.getInstance().getGuideBgmVolume() == 1) {
			if (bgmGuideInflated) {
				bgmGuideStub.setVisibility(View.VISIBLE);
			} else {
				bgmGuideStub.inflate();
				bgmGuideStub.setVisibility(View.VISIBLE);
				bgmGuideInflated = true;
			}
			bgmGuideActive = true;
		}
		return bgmGuideActive;
	}

	/**
	 * While its preference is 1, shows the select-music guide. Taps on its backdrop are swallowed,
	 * and its ok button hides it and marks it read.
	 */
	private void showSelectMusicGuide() {
		if (Preferences.getInstance().getGuideSelectMusic() == 1) {
			hideSelectMusicGuide(false);
			if (selectMusicGuideInflated) {
				selectMusicGuideStub.setVisibility(View.VISIBLE);
			} else {
				View inflated = selectMusicGuideStub.inflate();
				inflated.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						// Consumes click.
					}
				});
				inflated.findViewById(R.id.ok).setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						hideSelectMusicGuide(true);
					}
				});
				selectMusicGuideInflated = true;
			}
		}
	}

	private void showTemplateGuide() {
		if (Preferences.getInstance().getGuideTemplate() == 1) {
			// The guide is held back while the audio preview is showing.
			if (previewLayout.getVisibility() == View.VISIBLE) { // preview shown, do not show template guide
				return;
			}
			if (templateGuideInflated) {
				templateGuideStub.setVisibility(View.VISIBLE);
			} else {
				templateGuideStub.inflate();
				templateGuideInflated = true;
			}
		}
	}

	/**
	 * Selects network music: saved progress restarts at 0, and the duration comes from the length
	 * in seconds, so 215 becomes 215,000 ms. The screen then switches to music mode.
	 */
	private void setNetworkMusic(MusicInfo musicInfo){
		audioFilterName = AudioFilterName.addNetWorkMusic.getValue();
		AudioProgressStore.getInstance().add(musicInfo.getAudioInfo().getId(), 0L);
		musicInfo.getAudioInfo().setPostAudio(false);
		audioDurationMs = musicInfo.getAudioInfo().getLength() * 1000L;
		onProgress(0);
		musicInfo.getAudioInfo().setPlayState(4);
		selectedMusic = musicInfo;
		updateMusicButtons();
		showPreviewProgress();
		showMusicInfo(musicInfo);
	}
	
	/**
	 * Uses the local file as both the raw and preview audio. A new .spx draft file becomes the
	 * processed path only if none exists yet.
	 */
	private void setLocalMusic(MusicInfo musicInfo){
		audioFilterName = AudioFilterName.addLocalMusic.getValue();
		if (recordInfo == null) {
			recordInfo = new RecordInfo();
		}

        recordInfo.setRawFilePath(musicInfo.getPath());
        if(TextUtils.isEmpty(recordInfo.getProcessedFilePath())){
            File file = FileUtils.generateDraftFile(String.valueOf(System.currentTimeMillis()), ".spx");
            recordInfo.setProcessedFilePath(file.getPath());
            recordInfo.setProcessedFileName(file.getName());
        }
        audioDurationMs = musicInfo.getDuration();
		recordInfo.setDuration(musicInfo.getDuration());
        recordInfo.setPreviewAudioPath(musicInfo.getPath());

		showRecordPreview(recordInfo);
        onProgress(0);
		selectedMusic = musicInfo;
		updateMusicButtons();
		showMusicInfo(musicInfo);
	}

	/**
	 * In original mode the raw, processed and preview paths all point at the music file itself.
	 */
	private void setLocalMusicOriginal(MusicInfo musicInfo){
		audioFilterName = AudioFilterName.addLocalMusicOriginal.getValue();
		if (recordInfo == null) {
			recordInfo = new RecordInfo();
		}

		audioDurationMs = musicInfo.getDuration();
		recordInfo.setRawFilePath(musicInfo.getPath());
		recordInfo.setProcessedFilePath(musicInfo.getPath());
		recordInfo.setDuration(musicInfo.getDuration());
		recordInfo.setPreviewAudioPath(musicInfo.getPath());

		showRecordPreview(recordInfo);
		onProgress(0);
		selectedMusic = musicInfo;
		updateMusicButtons();
		showMusicInfo(musicInfo);
	}
	
	/**
	 * The duration is read from the recordInfo field, not from the argument. Ad clips added before
	 * or after the recording extend it.
	 */
	private void showRecordPreview(RecordInfo info){
		previewLayout.setVisibility(View.VISIBLE);
		previewLayout.setBackgroundResource(R.drawable.backmask);
		durationText.setVisibility(View.VISIBLE);
		audioDurationMs = recordInfo.getDuration();
		if(audioFilter != null && (audioFilter.prefix() || audioFilter.suffix())){
			audioDurationMs += audioFilter.getAudioFilterDuration();
		}
		durationText.setText(Utils.getAudioTimeStr(Utils.millisToSeconds(audioDurationMs + 400L), true));
	}
	
	/**
	 * Replaces both filter lists and the pager pointer with the music name and artist bar.
	 */
	private void showMusicInfo(MusicInfo musicInfo){
		pagerPointer.setVisibility(View.GONE);
		musicNameView.setText(musicInfo.getName());
		musicArtistView.setText(musicInfo.getArtist());
		musicInfoLayout.setVisibility(View.VISIBLE);
		audioFilterList.setVisibility(View.GONE);
		imageFilterList.setVisibility(View.GONE);
		hideFilterControls();
	}

    /*
    * Data structures.
    */

	private static enum WeatherOverlayMode {
		AllOff,
		WeatherOnPlaceOff,
		WeatherOffPlaceOn,
		WeatherOnPlaceOn,
		ActivityOn
	}

	private interface HideCallback {

		void onHiden();
	}

	/**
	 * Fades the template pager in over 300 ms while the filter mask blocks touches. The pointer
	 * appears only with two or more pages and no recording longer than 1500 ms.
	 */
	private void showWeatherOverlay(boolean hasData) {
		AlphaAnimation animation = new AlphaAnimation(0f, 1f);
		animation.setFillAfter(true);
		animation.setDuration(300L);
		animation.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {
				filterMask.setVisibility(View.VISIBLE);
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}

			@Override
			public void onAnimationEnd(Animation animation) {
				filterMask.setVisibility(View.GONE);
				pager.clearAnimation();
				pagerPointer.clearAnimation();
			}
		});
		pager.setVisibility(View.VISIBLE);
		pager.startAnimation(animation);
		if (hasData && !(recordInfo != null && recordInfo.getDuration() > 1500L)) {
			pagerPointer.setVisibility(View.VISIBLE);
			pagerPointer.startAnimation(animation);
		}
	}

	/**
	 * Fades the pager and pointer out. When the fade ends it clears webTemplate, hides both views
	 * and runs the callback.
	 */
	private void hideWeatherOverlay(final HideCallback callback) {
		AlphaAnimation animation = new AlphaAnimation(1f, 0f);
		animation.setFillAfter(true);
		animation.setDuration(300L);
		animation.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation arg0) {
				filterMask.setVisibility(View.VISIBLE);
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}

			@Override
			public void onAnimationEnd(Animation arg0) {
				webTemplate = null;
				filterMask.setVisibility(View.GONE);
				pager.setVisibility(View.GONE);
				pagerPointer.setVisibility(View.GONE);
				pager.clearAnimation();
				pagerPointer.clearAnimation();
				if (callback != null) {
					callback.onHiden();
				}
			}
		});
		pager.startAnimation(animation);
		pagerPointer.startAnimation(animation);
	}

	/**
	 * Sets the three overlay flags for the chosen mode and sends the matching JavaScript to every
	 * page. The pager is shown or hidden, and the template guide appears when there are at least
	 * two pages.
	 */
	private void applyWeatherMode(WeatherOverlayMode modeConst) {
		boolean hasData = false;
		switch (modeConst) {
		case AllOff:
			showWeather = showPlace = showWaterMark = false;
			hideTemplateGuide(false);
			// The off-switching JavaScript runs after the fade-out, so the pages change only once
			// they are hidden.
			hideWeatherOverlay(new HideCallback() {
				@Override
				public void onHiden() {
					loadJsOnWeatherWebViews("javascript:fire('weatherOff')","javascript:fire('POIOff')");
					loadJsOnWaterMarkWebViews("javascript:fire('weatherOff')","javascript:fire('weatherOff')");
				}
			});
			break;
		case WeatherOnPlaceOff:
			showWeather = true;
			showPlace = false;
			showWaterMark = false;
			hasData = loadJsOnWeatherWebViews("javascript:fire('weatherOn')","javascript:fire('POIOff')");
			if (pager.getVisibility() == View.GONE) {
				showWeatherOverlay(hasData);
			} else {
				pager.setVisibility(View.VISIBLE);
				pagerPointer.setVisibility(hasData ? View.VISIBLE : View.GONE);
			}
			if (!CollectionUtils.isEmpty(getWeatherAdapter().getWebViews())
					&& getWeatherAdapter().getWebViews().size() >= 2) {
				showTemplateGuide();
			} else {
				hideTemplateGuide(false);
			}
			break;
		case WeatherOffPlaceOn:
			showWeather = false;
			showPlace = true;
			showWaterMark = false;
			hasData = loadJsOnWeatherWebViews("javascript:fire('weatherOff')","javascript:fire('POIOn')");
			if (pager.getVisibility() == View.GONE) {
				showWeatherOverlay(hasData);
			} else {
				pager.setVisibility(View.VISIBLE);
				pagerPointer.setVisibility(hasData ? View.VISIBLE : View.GONE);
			}
			if (!CollectionUtils.isEmpty(getWeatherAdapter().getWebViews())
					&& getWeatherAdapter().getWebViews().size() >= 2) {
				showTemplateGuide();
			} else {
				hideTemplateGuide(false);
			}
			break;
		case WeatherOnPlaceOn:
			showWeather = showPlace = true;
			showWaterMark = false;
			hasData = loadJsOnWeatherWebViews("javascript:fire('weatherOn')","javascript:fire('POIOn')");
			if (pager.getVisibility() == View.GONE) {
				showWeatherOverlay(hasData);
			} else {
				pager.setVisibility(View.VISIBLE);
				pagerPointer.setVisibility(hasData ? View.VISIBLE : View.GONE);
			}
			if (!CollectionUtils.isEmpty(getWeatherAdapter().getWebViews())
					&& getWeatherAdapter().getWebViews().size() >= 2) {
				showTemplateGuide();
			} else {
				hideTemplateGuide(false);
			}
			break;
		case ActivityOn:
			showWeather = showPlace = false;
			showWaterMark = true;
			hasData = loadJsOnWaterMarkWebViews("javascript:fire('weatherOff')","javascript:fire('weatherOff')");
			if (pager.getVisibility() == View.GONE) {
				showWeatherOverlay(hasData);
			} else {
				pager.setVisibility(View.VISIBLE);
				pagerPointer.setVisibility(hasData ? View.VISIBLE : View.GONE);
			}
			// Unlike the weather branches, this one reads waterMarkAdapter directly, so a
			// watermark adapter must already be set.
			if (!CollectionUtils.isEmpty(waterMarkAdapter.getWebViews())
					&& waterMarkAdapter.getWebViews().size() >= 2) {
				showTemplateGuide();
			} else {
				hideTemplateGuide(false);
			}
			break;
		default:
			return;
		}
	}

	/**
	 * Loads the cached watermark and ad response. It fills the watermark list, builds one pager
	 * adapter per entry, and hands ad sound filters to the audio list.
	 */
	protected class WaterMarkLoaderCallback implements
			LoaderManager.LoaderCallbacks<WaterMarkAdResponse> {
		@Override
		public Loader<WaterMarkAdResponse> onCreateLoader(int id, Bundle args) {
			WaterMarkAdLoader loader = new WaterMarkAdLoader(getActivity()) {

				@Override
				protected WaterMarkAdResponse onLoadInBackground() {
					return loadCachedResponse();
				}
				
				protected WaterMarkAdResponse loadCachedResponse() {
					return waterMarkAdloadCache();
				}
			};
			if (args != null && !args.getBoolean("deliverOnly")) {
				loader.setDeliverOnly(false);
			}
			return loader;
		}
		
		@Override
		public void onLoadFinished(Loader<WaterMarkAdResponse> loader,
				WaterMarkAdResponse data) {
			if (getActivity() == null) {
				return;
			}
			// The loader is destroyed after its first delivery so later lifecycle events do not
			// deliver the same data again.
			getActivity().getSupportLoaderManager().destroyLoader(loader.getId());
			
			if (imageFilterList != null && hasWaterMarks(data)) {
				imageFilterList.updateWaterMark(data.getWatermarks().getList());
				for (WaterMarkAdInfo info : data.getWatermarks().getList()) {
					WaterMarkPagerAdapter wa = new WaterMarkPagerAdapter();
					wa.setData(info.getTpls());
					waterMarkAdapters.add(wa);
				}
				
				// Restores a draft's watermark, with its page, once the adapters exist.
				if (waterMarkIndex >= 0 && showWaterMark) {
					setWaterMarkAdapter(waterMarkAdapters.get(waterMarkIndex), false, false);
					imageFilterList.selectWaterMark(waterMarkIndex, watermarkPageIndex);
				}
			}
			if (audioFilterList != null && hasSoundFilters(data)) {
				audioFilterList.updateAdAudioFilter(data.getSoundFilters().getList());
				audioFilterList.select(audioFilter, true, magicAudioInfo);
				// A restored magic-audio filter that is no longer offered falls back to Original
				// with a toast. The preview switches to the draft's raw audio.
				if(!newRecord && magicAudioInfo != null && !audioFilterList.isOnlineMagicAudioFilter(magicAudioInfo.getParentsId())){
					resetOriginal();
					Toaster.toastShort(R.string.audio_filter_offline);
					if (!TextUtils.isEmpty(draftPendingPostKey)) {
						PendingPost draftPost = PendingPostService.getPendingPost(draftPendingPostKey);
						if (draftPost != null) {
							recordInfo.setPreviewAudioPath(draftPost.getRawAudioFilePath());
						}
					}
				}
			} else if (StringUtils.equals(audioFilterName,
					AudioFilterName.FilterADSeries.getValue())) {
				audioFilterName = AudioFilterName.Original.getValue();
				audioFilterList.select(audioFilterName, true, null);
			}
		}

		@Override
		public void onLoaderReset(Loader<WaterMarkAdResponse> loader) {
		}
	}

	/**
	 * Installs a watermark adapter on the pager and rebuilds the pointer dots for its page count.
	 * When check is true the page restarts at 0, and otherwise the stored page is kept, as for a
	 * draft restore.
	 */
	private void setWaterMarkAdapter(WaterMarkPagerAdapter wa, boolean reset, boolean check) {
		waterMarkAdapter = wa;
		waterMarkAdapter.initAdapter(this);
		pager.setAdapter(waterMarkAdapter);
		pagerPointer.setVisibility(reset ? View.VISIBLE : View.GONE);
		pagerPointer.cancelSpecialStyle();
		pagerPointer.initPoints(waterMarkAdapter.getCount(), 0, R.drawable.white_point_selected,
				R.drawable.white_point_icon);
		if (check) {
			watermarkPageIndex = 0;
		}
		pager.setCurrentItem(watermarkPageIndex);
		webTemplate = waterMarkAdapter.getItem(watermarkPageIndex);
		if (!CollectionUtils.isEmpty(wa.getWebViews()) && wa.getWebViews().size() >= 2) {
			showTemplateGuide();
		}
	}

	private boolean hasWaterMarks(WaterMarkAdResponse data) {
		return data != null && data.getWatermarks() != null
				&& !CollectionUtils.isEmpty(data.getWatermarks().getList());
	}

	private boolean hasSoundFilters(WaterMarkAdResponse data) {
		return data != null && data.getSoundFilters() != null
				&& !CollectionUtils.isEmpty(data.getSoundFilters().getList());
	}

	/**
	 * Also records filterName as the current image filter, so callers change imageFilterName
	 * through this method.
	 */
	private PaPaImageFilter getImageFilter(String filterName) {
		imageFilterName = filterName;
		if (imageFilter == null) {
			imageFilter = new PaPaImageFilter(imageFilterName, false, false);
		}
		else{
			imageFilter.setFilterName(imageFilterName);
		}
		return imageFilter;
	}

	/**
	 * Sends both scripts to every weather page. It returns true when there are at least two pages,
	 * and a page that throws is logged but still counted.
	 */
	private boolean loadJsOnWeatherWebViews(String weatherKey, String placeKey) {
		int validCount = 0;
		if (getWeatherAdapter() != null && !CollectionUtils.isEmpty(getWeatherAdapter().getWebViews())) {
			for (WebView wv : getWeatherAdapter().getWebViews()) {
				try {
					wv.loadUrl(weatherKey);
					wv.loadUrl(placeKey);
				} catch (Exception e) {
					e.printStackTrace();
				}
				validCount++;
			}
		}
		return validCount > 1 ? true : false;
	}

	private boolean loadJsOnWaterMarkWebViews(String weatherKey, String placeKey) {
		int validCount = 0;
		if (waterMarkAdapter != null && !CollectionUtils.isEmpty(waterMarkAdapter.getWebViews())) {
			for (WebView wv : waterMarkAdapter.getWebViews()) {
				try {
					wv.loadUrl(weatherKey);
					wv.loadUrl(placeKey);
				} catch (Exception e) {
					e.printStackTrace();
				}
				validCount++;
			}
		}
		return validCount > 1 ? true : false;
	}

	/**
	 * Fetches weather templates for the first location given. A response with a non-empty list
	 * sets weatherCity and the adapter data.
	 */
	private class WeatherTemplateLoadTask extends BaseAsyncTask {
		protected WebTemplateResponse loadTemplates(LocationInfo... location) {
			return LocationResourceFetcher.loadWeatherTemplates(location[0]);
		}

		protected void onTemplatesLoaded(WebTemplateResponse resp) {
			if (resp == null || resp.getTpls() == null) {
				return;
			}
			if (resp != null && resp.getTpls() != null
					&& !CollectionUtils.isEmpty(resp.getTpls().getList())) {
				weatherCity = resp.getCity();
				// If weather or place is already on, the pager is rebuilt and the list item
				// selected. Otherwise the data is only stored for later.
				if (showPlace || showWeather) {
					setWeatherTemplates(resp.getTpls().getList(), true, false);
					imageFilterList.selectWeatherPlace();
				} else {
					setWeatherTemplates(resp.getTpls().getList(), false, false);
				}
			}
		}

		@Override
		protected Object doInBackground(Object[] params) {
			return loadTemplates((LocationInfo[]) params);
		}

		@Override
		protected void onPostExecute(Object result) {
			onTemplatesLoaded((WebTemplateResponse) result);
		}
	}

	/**
	 * Set only on small screens in onCreateView, so it stays null otherwise. That is why the code
	 * checks it before use.
	 */
	private ViewGroup musicButtonLayout;

}
