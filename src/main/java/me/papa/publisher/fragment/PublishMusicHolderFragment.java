/*
 * Lets the user pick background music for a post from two pager tabs, recommended and local, and
 * returns the choice to the calling activity as a result. Each tab is a PublishLocalMusicFragment
 * whose adapter reports clicks back here. getFragmentItem builds the tabs, and applyInitialMusic
 * preselects the music passed in the arguments on the tab that can show it. The done button
 * returns a recommended pick directly, or a local one that is within the size limit. The cut
 * dialog instead decodes the local file to a draft WAV through decodeSelectedMusic and then opens
 * the clip screen. Results from the clip screen (request 64) and the search screen (request 106)
 * go straight to the caller, while a picked audio file (request 65) is forwarded to the local tab.
 */
package me.papa.publisher.fragment;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import me.papa.R;
import me.papa.actionbar.ActionBarConfigurer;
import me.papa.activity.PublishActivity;
import me.papa.analytics.AnalyticsManager;
import me.papa.controller.MediaController;
import me.papa.audio.utils.AudioUtil;
import me.papa.enumeration.MusicType;
import me.papa.enumeration.PublishType;
import me.papa.fragment.BaseFragment;
import me.papa.fragment.LoadingDialogFragment;
import me.papa.fragment.ViewPageHolderFragment;
import me.papa.jni.NativeBridge;
import me.papa.listener.MusicClickListener;
import me.papa.model.MusicInfo;
import me.papa.task.MpegDecodeTask;
import me.papa.utils.FileUtils;
import me.papa.utils.FragmentUtils;
import me.papa.utils.Toaster;
import me.papa.widget.ActionbarButton;
import me.papa.widget.dialog.PapaDialogBuilder;

public class PublishMusicHolderFragment extends ViewPageHolderFragment implements MusicClickListener, PublishLocalMusicFragment.ChooseAudioListener{
	/**
	 * Result extra key. It is true when the done button returned a local file as picked, and false
	 * when the music came from the recommend tab or from a finished decode.
	 */
	public static final String INTENT_EXTRA_MUSIC_ORIGINAL = "INTENT_EXTRA_MUSIC_ORIGINAL";
	private View actionbarDoneButton;
	private View cancelButton;
	private EditText searchBox;
	/**
	 * The music being returned or decoded. It is set by pickRecommendMusic, pickLocalMusic and the
	 * done handler, and read by finishWithResult, openMusicClip, request 65 handling and the
	 * decode task, which writes its duration and path.
	 */
	private MusicInfo selectedMusic;
	private ActionbarButton actionbarButton;
	private PublishLocalMusicFragment localFragment;
	private PublishLocalMusicFragment recommendFragment;
	/**
	 * Read from the arguments. It prefixes the draft WAV file names and is passed on to the clip
	 * screen and the local tab.
	 */
	private String draftKey;
	/**
	 * Inclusive upper bound on getLength() for a local pick returned by the done button: 10 * 1024
	 * * 1024 = 10485760.
	 */
	public static final int SELECT_MUSIC_MAX_SIZE = 10 * 1024 * 1024;// 10M音乐限制
	/**
	 * The visible tab as a MusicType value, updated by onPageSelected. onItemClick uses it to
	 * decide which tab's selection to reset.
	 */
	private int selectedMusicType = MusicType.RECOMMEND_MUSIC.getValue();
	public static enum NavigateType {Record, MusicClip}
	/**
	 * Decides where a finished decode leads: Record returns the music to the caller, and MusicClip
	 * opens the clip screen. The done button sets Record, and the cut dialog sets MusicClip.
	 */
	private NavigateType navigateType = NavigateType.Record;
	/**
	 * The running decode, or null. The loading dialog's back action cancels it, and finishDecode
	 * clears it.
	 */
	private MpegDecodeTask decodeTask;
	/**
	 * Set when a decode finishes while the fragment is not resumed. onResume then completes the
	 * step with the decoded file.
	 */
	private boolean decodePending = false;
	/**
	 * Music passed in through the arguments. applyInitialMusic preselects it, and onItemClick
	 * drops it after the first local click.
	 */
	private MusicInfo initialMusic;
	/**
	 * Stays true until applyInitialMusic has placed initialMusic on a tab, so the preselect
	 * happens only once even though both tabs call it.
	 */
	private boolean musicPending = true;
	/**
	 * Image filter name from the arguments, only forwarded to the clip screen.
	 */
	private String filterName;
	@Override
	public ActionBarConfigurer getActionBarConfigurer() {
		return new BaseFragment.StandardActionBar(){
			@Override
			public String getTitle() {
				return PublishMusicHolderFragment.this.getString(R.string.add_music);
			}

			@Override
			public boolean showBackButton() {
				return false;
			}
			
		};
	}

	@Override
	public Fragment getFragmentItem(int position) {
		PublishLocalMusicFragment fragment = null;
		switch(position) {
			case 0:
				recommendFragment = PublishLocalMusicFragment.newInstance(MusicType.RECOMMEND_MUSIC.getValue());
				recommendFragment.getMusicAdapter().setMusicClickListener(PublishMusicHolderFragment.this);
				applyInitialMusic();
				fragment = recommendFragment;
				break;
			case 1:
				localFragment = PublishLocalMusicFragment.newInstance(MusicType.LOCAL_MUSIC.getValue());
				localFragment.getMusicAdapter().setMusicClickListener(PublishMusicHolderFragment.this);
				localFragment.setChooseAudioListener(PublishMusicHolderFragment.this);
				applyInitialMusic();
				fragment = localFragment;
				break;
		}
		return fragment;
	}
	
	@Override
	protected int getLayoutResource() {
		return R.layout.fragment_publish_select_music;
	}

	@Override
	public int getPageCount() {
		return 2;
	}

	@Override
	public String[] getTabNames() {
		return new String[]{getString(R.string.recommend_music), getString(R.string.local_music)};
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (resultCode == Activity.RESULT_OK) {
			switch(requestCode) {
				case 64:
					getActivity().setResult(resultCode, data);
					getActivity().finish();
					break;
				case 65: 
					Bundle bundle = new Bundle();
					bundle.putSerializable("PublisherRecordFragment.INTENT_EXTRA_MUSIC_INFO", selectedMusic);
					bundle.putString("PublisherRecordFragment.INTENT_EXTRA_DRAFT_PENDING_POST_KEY", draftKey);
					if (data == null) {
						data = new Intent();
					}
					data.putExtras(bundle);
					if (localFragment != null) {
						localFragment.onActivityResult(requestCode, resultCode, data);
					}
					break;
				case 106:
					getActivity().setResult(resultCode, data);
					getActivity().finish();
					break;
			}
		}
	}
	
	@Override
	public boolean onBackPressed() {
		super.onBackPressed();
		getActivity().finish();
		return true;
	}
	
	@Override
	public void onClick(View v) {
		switch(v.getId()) {
		case R.id.search:
			openXiamiSearch();
			break;
		// Done needs a selection in either tab. The recommend pick is tried first. Only when
		// pickRecommendMusic returns false, because the recommend tab has no selection with audio
		// info, is the local selection checked against SELECT_MUSIC_MAX_SIZE and returned as
		// original.
		case R.id.done:
			if((localFragment != null && localFragment.getMusicAdapter().getSelectedMusicInfo() != null)
					|| (recommendFragment != null && recommendFragment.getMusicAdapter().getSelectedMusicInfo() != null)){
				navigateType = NavigateType.Record;
				MediaController.getInstance().stop();
				if(!pickRecommendMusic()){
					if (localFragment != null && localFragment.getMusicAdapter() != null
							 && localFragment.getMusicAdapter().getSelectedMusicInfo() != null) {
						logLocalMusicDone();
						selectedMusic = localFragment.getMusicAdapter().getSelectedMusicInfo();
						if(selectedMusic.getLength() <= SELECT_MUSIC_MAX_SIZE){
							finishWithResult(true);
						}else{
							Toaster.toastShort(R.string.msg_support_10m_music);
						}
					}
				}else{
					logRecommendMusicDone();
				}
			} else {
				Toaster.toastShort(R.string.choose_music_toast);
			}
			break;
		case R.id.cancel:
			onBackPressed();
			break;
		}
	}
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Bundle args = getArguments();
		if(args != null) {
			draftKey = args.getString("PublisherRecordFragment.INTENT_EXTRA_DRAFT_PENDING_POST_KEY");
			filterName = args.getString("PublisherRecordFragment.INTENT_EXTRA_IMAGE_FILTER_NAME");
			initialMusic = (MusicInfo)args.getSerializable("PublisherRecordFragment.INTENT_EXTRA_MUSIC_INFO");
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, 
			Bundle savedInstanceState) {
		View contentView = super.onCreateView(inflater, container, savedInstanceState);
		this.searchBox = (EditText) contentView.findViewById(R.id.search);
		searchBox.setOnClickListener(this);
		// The search box cannot take focus, so a tap only reaches onClick, which opens the search
		// screen, instead of starting text entry.
		searchBox.setFocusable(false);
		searchBox.setFocusableInTouchMode(false);
		actionbarDoneButton = contentView.findViewById(R.id.done);
		actionbarDoneButton.setOnClickListener(this);
		cancelButton = contentView.findViewById(R.id.cancel);
		cancelButton.setOnClickListener(this);
		return contentView;
	}
	
	@Override
	public void onItemClick(boolean isChecked, boolean localMusic, MusicInfo music) {
		if (actionbarButton != null) {
			actionbarButton.setEnabled(isChecked);
		}
		if (!localMusic) {
			return;
		}
		if (selectedMusicType == MusicType.RECOMMEND_MUSIC.getValue()) {
			if (localFragment != null && localFragment.getMusicAdapter() != null) {
				localFragment.getMusicAdapter().initCheckedPosition();
			}
			if (recommendFragment != null && recommendFragment.getMusicAdapter() != null) {
				if (initialMusic != null) {
					recommendFragment.setMusicInfoFromPublish(null);
					recommendFragment.getMusicAdapter().setSelectedMusicInfo(null);
				}
			}
		} else if (selectedMusicType == MusicType.LOCAL_MUSIC.getValue()) {
			if (recommendFragment != null && recommendFragment.getMusicAdapter() != null) {
				recommendFragment.getMusicAdapter().initCheckedPosition();
			}
			if (initialMusic != null) {
				if (localFragment != null && localFragment.getMusicAdapter() != null) {
					localFragment.setMusicInfoFromPublish(null);
				}
			}
		}
		initialMusic = null;
	}
	
	@Override
	public void onPageSelected(int position) {
		super.onPageSelected(position);
		switch(position) {
			case 0:
				selectedMusicType = MusicType.RECOMMEND_MUSIC.getValue();
				if (recommendFragment != null) {
					recommendFragment.registerAudioListener(true);
					if (recommendFragment.getMusicAdapter() != null
							&& recommendFragment.getMusicAdapter().getSelectedMusicInfo() != null) {
						onItemClick(true, false, null);
					}
				}
				break;
			case 1:
				selectedMusicType = MusicType.LOCAL_MUSIC.getValue();
				if(localFragment != null){
					localFragment.registerAudioListener(true);
					if (localFragment.getMusicAdapter() != null
							&& localFragment.getMusicAdapter().getSelectedMusicInfo() != null) {
						onItemClick(true, false, null);
					}
				}
				break;
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		// a decode finished while paused: complete the step now that we are visible
		if (decodePending) {
			finishDecode();
		}
		searchBox.setText("");
	}

	/** Ends a finished decode: returns the music to Record, or opens the clip screen. */
	private void finishDecode() {
		// Cleared first so that a later onResume does not repeat this step.
		decodePending = false;
		decodeTask = null;
		if(navigateType == NavigateType.Record){
			finishWithResult(false);
		}else {
			openMusicClip();
		}
	}
	
	/**
	 * Packs selectedMusic and the original flag into a new result Intent, sets RESULT_OK and
	 * closes the activity.
	 */
	private void finishWithResult(boolean original) {
		Bundle bundle = new Bundle();
		bundle.putSerializable("PublisherRecordFragment.INTENT_EXTRA_MUSIC_INFO", selectedMusic);
		bundle.putBoolean(INTENT_EXTRA_MUSIC_ORIGINAL, original);
		Intent data = new Intent();
		data.putExtras(bundle);
		getActivity().setResult(Activity.RESULT_OK, data);
		getActivity().finish();
	}
	/**
	 * Copies the recommend tab's selection into selectedMusic and returns it as non-original when
	 * it has audio info. Otherwise it returns false, leaving selectedMusic overwritten with that
	 * selection or null.
	 */
	private boolean pickRecommendMusic(){
		boolean success = false;
		selectedMusic = recommendFragment.getMusicAdapter().getSelectedMusicInfo();
		if(selectedMusic != null && selectedMusic.getAudioInfo() != null){
			finishWithResult(false);
			success = true;
		}
		return success;
	}
	
	/**
	 * Stops playback, takes the local selection and starts decoding it, returning true when a
	 * decode was started. With no local tab or no selection it does nothing and returns false.
	 */
	private boolean pickLocalMusic(){
		boolean needDecode = false;
		if(localFragment != null && localFragment.getMusicAdapter().getSelectedMusicInfo() != null) {
			MediaController.getInstance().stop();
			selectedMusic = localFragment.getMusicAdapter().getSelectedMusicInfo();
			if(selectedMusic == null){
				Toaster.toastShort(R.string.music_missing);
			}else{
				decodeSelectedMusic();
				needDecode = true;
			}
		}
		return needDecode;
	}

	/**
	 * Decodes selectedMusic's file into a draft WAV named from draftKey plus _upload_music. The
	 * task starts first, then a loading dialog is shown whose back action cancels both the task
	 * and the native MP3 decode.
	 */
	private void decodeSelectedMusic() {
		decodeTask = new MpegDecodeTask(true, navigateType) {
			@Override
			protected String doInBackground(String... params) {
				String path = super.doInBackground(params);
				// Only in Record mode, and only when decoding produced a path, the WAV's duration
				// is written into selectedMusic, still on the background thread.
				if(navigateType == NavigateType.Record && !TextUtils.isEmpty(path)){
					selectedMusic.setDuration(AudioUtil.getWavFileDuration(new File(path)));
				}
				return path;
			}

			@Override
			protected void onPostExecute(String result) {
				LoadingDialogFragment.dismissLoading(getFragmentManager(), getSimpleName());
				// An empty result only dismisses the dialog, and the user stays on the list.
				if(!TextUtils.isEmpty(result)) {
					selectedMusic.setPath(result);
					// Finishing or opening a screen is not done while paused. decodePending is set
					// instead, and onResume completes the step with the decoded file.
					if (isResumed()) {
						finishDecode();
					} else {
						decodePending = true;
					}
				}
			}
			
		};
		// The two params are the source file path and the draft WAV path to write.
		decodeTask.originalExecute(new String[]{selectedMusic.getPath(), FileUtils.getDraftFilePath(draftKey + "_upload_music", ".wav")});
		LoadingDialogFragment.newInstance(R.string.loading_handle_music).setLoadingBackListener(new LoadingDialogFragment.LoadingBackListener() {
			@Override
			public void onClick() {
				// Setting decodeTask to null after the cancel keeps a second back press from
				// cancelling again.
				if(decodeTask != null && !decodeTask.isCancelled()) {
					decodeTask.cancel(true);
					NativeBridge.cancelMP3ToPcmByMad();
					decodeTask = null;
				}
			}
		}).showLoading(getFragmentManager(), getSimpleName());
	}

	/**
	 * Does nothing once musicPending is false or when no initial music was given. If neither
	 * branch matches, musicPending stays true and the next tab creation tries again.
	 */
	private void applyInitialMusic(){
		if(musicPending && initialMusic != null){
			if(initialMusic.getAudioInfo() != null && recommendFragment != null){
				recommendFragment.setMusicInfoFromPublish(initialMusic);
				setCurrentItem(0);
				musicPending = false;
			}else if(localFragment != null && !TextUtils.isEmpty(initialMusic.getPath())){
				localFragment.setMusicInfoFromPublish(initialMusic);
				musicPending = false;
				setCurrentItem(1);
			}
		}
	}
	@Override
	public void startChooseAudio() {
		Intent audioIntent = new Intent(Intent.ACTION_GET_CONTENT);
		audioIntent.setType("audio/mpeg");
		audioIntent.addCategory(Intent.CATEGORY_OPENABLE);
		try{
			startActivityForResult(audioIntent, 65);
		} catch (Exception ex){
			ex.printStackTrace();
			Toaster.toastShort(R.string.install_file_manager);
		}
	}
	/**
	 * Opens the clip screen in a new activity under request 64, passing the music, a 360000 ms
	 * maximum duration and the draft path for the clipped WAV. The filter name and draft key are
	 * passed even when selectedMusic is null.
	 */
	private void openMusicClip() {
		Bundle bundle = new Bundle();
		if(selectedMusic != null){
			bundle.putSerializable("PublisherRecordFragment.INTENT_EXTRA_MUSIC_INFO", selectedMusic);
			bundle.putLong("MusicClipFragment.INTENT_EXTRA_MUSIC_MAX_DURATION", 360000L);
			bundle.putString("MusicClipFragment.INTENT_EXTRA_CLIPED_MUSIC_PATH", 
					FileUtils.getDraftFilePath(draftKey + "_cliped_music", ".wav"));
		}
		bundle.putString("PublisherRecordFragment.INTENT_EXTRA_IMAGE_FILTER_NAME", filterName);
		bundle.putString("PublisherRecordFragment.INTENT_EXTRA_DRAFT_PENDING_POST_KEY", draftKey);
		FragmentUtils.navigateToInNewActivityForResult(this, new PublisherClipMusicFragment(), bundle, 
				64);
	}
	
	/**
	 * Reads the local selection without a null check; the done handler has checked it before
	 * calling.
	 */
	private void logLocalMusicDone() {
		Map<String, String> params = new HashMap<String, String>();
		params.put("name", localFragment.getMusicAdapter().getSelectedMusicInfo().getName());
		AnalyticsManager.getAnalyticsLogger().logOnClick(this, "c_local_music_done ", params);
	}
	private void logRecommendMusicDone() {
		if(recommendFragment != null && recommendFragment.getMusicAdapter() != null 
				&& recommendFragment.getMusicAdapter().getSelectedMusicInfo() != null) {
			Map<String, String> params = new HashMap<String, String>();
			// Logs the recommended song's audio id under the name key.
			params.put("name", recommendFragment.getMusicAdapter().getSelectedMusicInfo().getAudioInfo().getId());
			AnalyticsManager.getAnalyticsLogger().logOnClick(this, "c_recommend_music_done ", params);
		}
	}

	@Override
	public void onCutClick() {
		showCutMusicDialog();		
	}
	
	private void showCutMusicDialog() {
		new PapaDialogBuilder(getActivity()).setTitle(R.string.cut_music_title).setMessage(R.string.cut_music_message)
		     .setPositiveButton(R.string.next, new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							// Switching to MusicClip before pickLocalMusic makes the decode end in
							// the clip screen rather than returning to the caller.
							navigateType = NavigateType.MusicClip;
							pickLocalMusic();
							AnalyticsManager.getAnalyticsLogger().logOnClick(PublishMusicHolderFragment.this, "c_local_music_cut ");
						}
		        })
		      .setNegativeButton(R.string.cancel, null)
		      .setCancelable(true).create().show();
	}

	/**
	 * Opens the search screen through PublishActivity under request 106. Its result comes back to
	 * onActivityResult, which passes it on to the caller.
	 */
	private void openXiamiSearch() {
		if (getActivity() != null) {
			Intent intent = new Intent();
			intent.putExtra("me.papa.activity.PublisherActivity.INTENT_EXTRA_ANIMATE_TYPE", 3);
			intent.putExtra("me.papa.activity.PublisherActivity.INTENT_EXTRA_PUBLISH_TYPE", PublishType.SearchXiami.getValue());
			PublishActivity.showForResult(getActivity(), intent, 106);
		}
	}
}
