/*
 * Shows a square preview of a recorded invite over the current user's background image, plays or
 * stops that recording, and sends the invite by the channel its type selects. onCreate reads the
 * recording path, length, URL info, type and invitee map from the arguments and, for type "mm",
 * fetches the avatar bitmap from the image cache or a background thread. onCreateView binds the
 * views and sizes the container to the screen width, and onActivityCreated then waits for the
 * first real layout to scale and center the background. The player callbacks keep isPlaying, the
 * progress circle and the duration label in step, and onClick reads isPlaying to choose between
 * play and stop.
 */
package me.papa.fragment;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.RectF;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import me.papa.AppContext;
import me.papa.R;
import me.papa.api.ApiHttpClient;
import me.papa.cache.PaImageCache;
import me.papa.model.AudioInfo;
import me.papa.model.ContactInfo;
import me.papa.model.InviteUrlInfo;
import me.papa.model.Invitee;
import me.papa.model.UserInfo;
import me.papa.service.AudioPlayControler;
import me.papa.service.AuthHelper;
import me.papa.utils.CollectionUtils;
import me.papa.utils.FragmentUtils;
import me.papa.utils.InviteHelper;
import me.papa.utils.StringUtils;
import me.papa.utils.Toaster;
import me.papa.utils.ViewUtils;
import me.papa.utils.WeixinUtil;
import me.papa.widget.CircleView;
import me.papa.widget.image.PaImageView;

public class InviteMakePreviewFragment extends BaseFragment implements
		View.OnClickListener {

	private String rawFilePath;
	private InviteUrlInfo inviteUrlInfo;
	private ImageView shareButton;
	private ImageView backButton;
	private TextView durationText;
	private int audioLength;
	private CircleView progressCircle;

	private boolean isPlaying;
	private String inviteType;
	InviteHelper inviteHelper;
	PaImageView backgroundImage;
	/**
	 * Volatile because the background thread started in onCreate writes it, and the UI thread
	 * reads it when sharing.
	 */
	volatile Bitmap avatarBitmap;
	
	/**
	 * Invitees passed in by the caller; sendSmsInvite reads only its values and uses only those
	 * that are ContactInfo.
	 */
	private HashMap inviteList;
	 int screenSize;
	 
	/**
	 * Kept beside maxProgress so onCompletePlay can tell whether the circle still needs snapping
	 * to full.
	 */
	private int currentProgress;
	private int maxProgress;
	protected final boolean isBackEnabled() {
		return true;
	}
	FrameLayout previewContainer;
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		screenSize = ViewUtils.getScreenWidth(getActivity());
		final PaImageView imageView = backgroundImage;
		ViewTreeObserver vto = imageView.getViewTreeObserver();
		final ViewTreeObserver observer = vto;
		observer
				.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

					@Override
					public final void onGlobalLayout() {
						// Early layout passes can report zero size, so the listener stays
						// registered until a pass gives real dimensions.
						if (imageView.getWidth() <= 0
								|| imageView.getHeight() <= 0) {
							return;
						}
						Rect bounds = backgroundImage.getDrawable().getBounds();
						float horCenter = (float) (screenSize * 1.0 / 2.0);
						int originWidth = bounds.width();
						int originHeight = bounds.height();
						previewContainer.getWidth();
						// scale the drawable to the container height, then center it horizontally
						float proportion = (float) (previewContainer.getHeight() * 1.0 / originHeight);
						
						Matrix drawableMatrix = new Matrix();
						drawableMatrix.postScale(proportion, proportion);
						RectF rect = new RectF();
						drawableMatrix.mapRect(rect, new RectF(0, 0 , originWidth , originHeight));  
						drawableMatrix.postTranslate(-(rect.centerX() - horCenter) , 0);
						
						imageView.setImageMatrix(drawableMatrix);
						
						// Removing the listener here means the matrix is computed once, after the
						// first pass with a nonzero size.
						if (observer.isAlive()) {
							observer.removeGlobalOnLayoutListener(this);
						}
					}
				});

	}
	public Map pendingInvitees = new HashMap();
	@Override
	public void onClick(View v) {
		switch (v.getId())
        {
		case R.id.item_topicinvitation_btn_share:
			// 分享
			Bundle inviteBundle = new Bundle();
            inviteBundle.putBoolean(ShareBaseFragment.ARGUMENTS_KEY_EXTRA_INVITE_MODE, true);
            inviteBundle.putSerializable("INVITE_URL", inviteUrlInfo);
            inviteBundle.putSerializable(ShareBaseFragment.ARGUMENTS_KEY_EXTRA_INVITE_USERNAME, inviteList);
            inviteBundle.putString("me.papa.fragment.ShareBaseFragment.ARGUMENTS_KEY_EXTRA_INVITE_TYPE", inviteType);
            // The bundle built above is used only by the last branch, which opens InviteFragment;
            // the "mm" and "mobile" branches send directly and then close the activity.
            if (StringUtils.equals(inviteType, "mm")) {
            	
            	ApiHttpClient.getInstance(getActivity());
            	// Without a network the method returns before anything is shared and the activity
            	// stays open.
            	if (!ApiHttpClient.isNetworkAvailable()) {
            		Toaster.show(getActivity(), R.string.msg_not_network);
                    return;
            	}
				
            	InviteUrlInfo data = inviteUrlInfo;
            	
            	WeixinUtil weixinUtil = new  WeixinUtil();
            	boolean wxRegistered = weixinUtil.ensureRegistered();
            	if (!wxRegistered) {
            		Toaster.showToast(AppContext.getContext(),R.string.wx_txt_not_register_weixin);
            	} else {
            		// Share text is the share_content string, a space, then the invite URL; the
            		// avatar loaded in onCreate is passed as the link image.
            		final String cn = new StringBuilder(String.valueOf(getResources().getString(R.string.share_content))).append(" ").append(data.getUrl()).toString();
            		weixinUtil.shareLink(avatarBitmap,null , data.getUrl(), cn);
            	}
            	// Runs whether or not registration succeeded, so the activity also closes after
            	// the not-registered toast.
            	getActivity().finish();
            }else if (StringUtils.equals(inviteType, "mobile")) {
            	sendSmsInvite(inviteList, inviteUrlInfo);
            	getActivity().finish();
            }else {
            	FragmentUtils.showFragment(getFragmentManager(), new InviteFragment(), inviteBundle);
            }
            break;
			
		case R.id.btn_preview_header_back:
			getActivity().onBackPressed();
			break;
		case R.id.audio_play:
			// isPlaying is not changed here; it flips only when the player reports start, pause or
			// completion through the callbacks below.
			if (!isPlaying) {
				audioPlayControler.getAudioPlayService().getAudioPlayer().processPlayRequest(rawFilePath);
			} else {
				audioPlayControler.getAudioPlayService().getAudioPlayer().stop();
			}
			break;
		default:
			break;
		}
	}
 
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		audioPlayControler = AudioPlayControler.fromContext(getActivity());
		
		Bundle bundle = getArguments();
		// An audio length of -1 means the argument was absent, and onCreateView then leaves the
		// duration label unset.
		rawFilePath = bundle.getString("me.papa.fragment.InvateMakePreviewFragment.INTENT_EXTRA_PENDING_POST_RAW_FILE_PATH");
		audioLength = bundle.getInt("me.papa.fragment.InvateMakePreviewFragment.INTENT_EXTRA_PENDING_POST_AUDIO_LENGTH", -1);
		inviteUrlInfo = (InviteUrlInfo) getArguments().getSerializable("me.papa.fragment.InvateMakePreviewFragment.INVITE_URL");
		inviteType = getArguments().getString("me.papa.fragment.InvateMakePreviewFragment.INVITE_TYPE");
		
		inviteList = (HashMap)bundle.getSerializable("me.papa.InviteMakeFragment.INTENT_EXTRA_INVITE_LIST"); 
		inviteHelper = new InviteHelper();
		// The avatar is needed only for the "mm" share path, so other invite types skip loading
		// it.
		if (StringUtils.equals(inviteType, "mm")) {
			
        	UserInfo curInfo = AuthHelper.getInstance().getCurrentUser();
         	String url = curInfo.avatarLarge();
    		PaImageCache cache = PaImageCache.getInstance(AppContext.getContext());
    		if (cache != null) {
    			avatarBitmap = cache.getBitmap(new String[] {url});
    		}
    		// On a cache miss the bitmap is loaded off the UI thread; until that thread finishes,
    		// avatarBitmap stays null.
    		if (avatarBitmap == null) {
              	new Thread(){
            	public void run() {
            		InviteHelper helper1 = inviteHelper; 
            		avatarBitmap = helper1.loadBitmap( AuthHelper.getInstance().getCurrentUser().avatarLarge()); 
            		
            	};
            	}.start();	
    		}
        }
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_topic_invite, container,
				false);
		previewContainer = (FrameLayout)view.findViewById(R.id.fl_container);
		 backgroundImage = (PaImageView)view.findViewById(R.id.iv_bkg);;
		shareButton = (ImageView) view
				.findViewById(R.id.item_topicinvitation_btn_share);
		backButton = (ImageView) view
				.findViewById(R.id.btn_preview_header_back);
		durationText = (TextView) view.findViewById(R.id.record_duration);
		progressCircle = (CircleView) view.findViewById(R.id.audio_play);

		shareButton.setOnClickListener(this);
		backButton.setOnClickListener(this);
		// Width and height are both set to the screen width, making the preview square; horCenter
		// in onActivityCreated relies on this width.
		previewContainer.getLayoutParams().height = ViewUtils
				.getScreenWidth(getActivity());
		previewContainer.getLayoutParams().width = ViewUtils
				.getScreenWidth(getActivity());
		previewContainer.requestLayout();
		
 
		progressCircle.setOnClickListener(this);
		
		UserInfo curUserInfo = AuthHelper.getInstance().getCurrentUser();
		if (curUserInfo != null && !TextUtils.isEmpty(curUserInfo.normalBackground())) {
			backgroundImage.setUrl(curUserInfo.normalBackground());
		}
		if (audioLength != -1) {
			// Milliseconds are rounded to whole seconds: 12400 gives 12.4, which rounds to 12 and
			// shows as 12".
			durationText.setText(""
					+ Math.round((audioLength / 1000f)) + "\"");
		}

		
		return view;
	}

	@Override
	public void onPause() {
		super.onPause();
		// Stopping on pause keeps the recording from playing after the fragment leaves the screen.
		AudioPlayControler
				.fromContext(AppContext.getContext()).getAudioPlayService()
				.getAudioPlayer().stop();
	}

	@Override
	public void onStop() {
		super.onStop();
	}

	private void sendSmsInvite(HashMap invitees, InviteUrlInfo data2) {
		// A null or empty map sends nothing, though the caller still finishes the activity.
		if (!CollectionUtils.isEmpty(invitees)) {
			StringBuilder phoneNumbers = new StringBuilder();
			phoneNumbers.append("smsto:");
			
			Iterator iterator = invitees.values().iterator();
			int i = 0;
			while (iterator.hasNext()) {
				Invitee entry = (Invitee) iterator.next();
				if (entry instanceof ContactInfo) {
					// i counts only appended numbers, so the commas fall between phone numbers
					// even when non-contact invitees are skipped, giving "smsto:A,B" for two
					// contacts.
					if (i > 0) {
						phoneNumbers.append(",");
					}
					phoneNumbers.append(((ContactInfo) entry).getPhoneNumber());
					i++;
				}
			}
			Uri uri = Uri.parse(phoneNumbers.toString());
			String invite = inviteHelper.getInviteText("invite.mobile");

			String content = "";
			if (!TextUtils.isEmpty(invite)) { 
				// The template's first argument is filled with an empty string and the second with
				// the post count; with no template, the body is just a space and the URL.
				content = String.format(invite, "" , data2.getPostCount() );
			}

			// Any failure to launch the SMS app, such as no activity handling ACTION_SENDTO, is
			// printed and swallowed.
			try {
				Intent intent = new Intent(android.content.Intent.ACTION_SENDTO, uri);
				intent.putExtra("sms_body", new StringBuilder(content).append(" ").append(data2.getUrl()).toString());
				startActivity(intent);
			} catch (Exception e) {
				e.printStackTrace();
			}

		}
	}

	@Override
	public final void onStartPlay(AudioInfo info, int position) {
		super.onStartPlay(info, position);
		isPlaying = true;
		durationText.setText("");
		// Resources are fetched only while resumed, so a callback that arrives after the fragment
		// has paused changes state but not the icon.
		if (isResumed()) {
			durationText.setCompoundDrawablesWithIntrinsicBounds(
					null,
					null,
					getResources().getDrawable(
							R.drawable.icon_bottom_play_selected), null);
		}
	}

	@Override
	public final void onGetMaxlength(int maxProgress) {
		super.onGetMaxlength(maxProgress);
		progressCircle.setMaxProgress(maxProgress);
		// Stored so onProgress can ignore values past the end and onCompletePlay can fill the
		// circle.
		this.maxProgress = maxProgress;
	}

	@Override
	public final void onPausePlay(AudioInfo info, int position) {
		super.onPausePlay(info, position);
		isPlaying = false;
		durationText.setVisibility(View.VISIBLE);
		durationText.setText(""
				+ Math.round((audioLength / 1000f)) + "\"");
		if (isResumed()) {
			durationText
					.setCompoundDrawablesWithIntrinsicBounds(
							null,
							null,
							getResources().getDrawable(
									R.drawable.icon_bottom_play_default), null);
		}
	}

	@Override
	public final void onCompletePlay() {
		super.onCompletePlay();
		// Progress updates may stop short of the end, so completion forces the circle to the
		// stored maximum.
		if (currentProgress != maxProgress) {
			currentProgress = maxProgress;
			progressCircle.setProgress(currentProgress); 
		}

		isPlaying = false;
		durationText.setVisibility(View.VISIBLE);
		durationText.setText(""
				+ Math.round((audioLength / 1000f)) + "\"");
		if (isResumed()) {
			durationText.setCompoundDrawablesWithIntrinsicBounds(null, null,
					getResources().getDrawable(R.drawable.icon_bottom_play_default),
					null);
		}
	}

	@Override
	public final void onProgress(AudioInfo info, int progress) {
		super.onProgress(info, progress);
		// Values above maxProgress are dropped, leaving both the circle and currentProgress at
		// their last valid value.
		if (progress <= maxProgress) {
			progressCircle.setProgress(progress);
			currentProgress = progress;
		}
	}

	@Override
	public final boolean onBackPressed() {
		// Returns true after forwarding to the activity's own back handling.
		super.onBackPressed();
		getActivity().onBackPressed();
		return true;
	}

	@Override
	public ActionBarConfigurer getActionBarConfigurer() {
		return null;
	}
}
