/*
 * Lets the user hold a button to record an optional voice message, then builds an invitation for
 * the invitees passed in the fragment arguments and sends it on. Recorder events from the touch
 * listener are posted to handler, and those runnables update the record container.
 * onRecordFinished accepts a recording only if it passes three checks, stores its paths and
 * duration, and calls uploadRecordInfo, which starts InviteTask on a background thread. InviteTask
 * uploads the processed file if there is one and requests the invitation link. Back on handler, it
 * either opens the SMS composer for "mobile" invitees or shows InviteMakePreviewFragment. The
 * delete button goes down the same path with no file, so the invitation is sent without audio.
 */
package me.papa.fragment;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.TextView;

import ch.boye.httpclientandroidlib.HttpResponse;
import ch.boye.httpclientandroidlib.util.EntityUtils;

import com.fasterxml.jackson.databind.JsonNode;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Collection;
import java.util.HashMap;

import me.papa.AppContext;
import me.papa.R;
import me.papa.api.ApiHttpClient;
import me.papa.api.ApiUrlHelper;
import me.papa.api.RequestParams;
import me.papa.cache.PaImageCache;
import me.papa.listener.RecordButtonTouchCallback;
import me.papa.listener.RecordButtonTouchListener;
import me.papa.listener.RecordUploadListener;
import me.papa.model.ContactInfo;
import me.papa.model.InviteUrlInfo;
import me.papa.model.Invitee;
import me.papa.model.RecordInfo;
import me.papa.model.UserInfo;
import me.papa.service.AudioPlayControler;
import me.papa.service.AuthHelper;
import me.papa.service.CustomObjectMapper;
import me.papa.utils.CollectionUtils;
import me.papa.utils.FragmentUtils;
import me.papa.utils.InviteHelper;
import me.papa.utils.LoadingDialog;
import me.papa.utils.RecordUtil;
import me.papa.utils.StringUtils;
import me.papa.utils.Toaster;
import me.papa.utils.Utils;
import me.papa.utils.ViewUtils;
import me.papa.widget.CircleView;
import me.papa.widget.image.PaImageView;

/**
 * The fragment serves as its own RecordButtonTouchCallback and RecordUploadListener, so every
 * recorder event below lands in one of its overrides.
 */
public class InviteMakeFragment extends BaseFragment implements
		RecordButtonTouchCallback, RecordUploadListener {
	/**
	 * 语音录制结束
	 **/
	private static final int DELAY_RESET_RECORD_BUTTON = 400;

	/**
	 * Argument keys read in onCreate: the list key holds a serializable HashMap whose values are
	 * read as Invitee, and the type key holds a string compared with "mobile".
	 */
	public static final String ARGUMENTS_KEY_EXTRA_INVATEE_LIST = "me.papa.fragment.InviteMakeFragment.ARGUMENTS_KEY_EXTRA_INVATEE_LIST";
	public static final String ARGUMENTS_KEY_EXTRA_INVATEE_TYPE = "me.papa.fragment.InviteMakeFragment.ARGUMENTS_KEY_EXTRA_INVATEE_TYPE";

	/**
	 * 录音按钮相关
	 */
	ViewGroup recordContainer;
	ViewGroup recordButtonLayout;
	ViewGroup recordButton;
	TextView holdHintText;
	TextView releaseHintText;
	private ImageView backButton;
	PaImageView backgroundImage;
	RecordButtonTouchListener touchListener;
	/**
	 * Set only by an accepted recording; the delete button removes this file from disk but keeps
	 * the path, which still goes to the preview.
	 */
	String rawFilePath;
	/**
	 * Path InviteTask uploads in mode 0; null or empty means the invitation carries no audio, and
	 * it is reset on view creation and on delete.
	 */
	String processedFilePath;
	/**
	 * Screen width in pixels, used for both sides of recordButtonLayout so the record area is
	 * square.
	 */
	private int recordButtonSize;
	UserInfo currentUser;
	CircleView progressCircle;
	ImageView deleteButton;

	/**
	 * 倒计时
	 */
	TextView countdownText;
	/**
	 * True from onCreate and false after onPause, so a view rebuilt after a pause without a new
	 * onCreate starts with the countdown hidden.
	 */
	private boolean isActive;

	/**
	 * Null when the fragment has no arguments; InviteTask passes it to the invite helper and the
	 * preview either way.
	 */
	HashMap invitees;
	Bitmap avatarBitmap;
	/**
	 * True once a recording passes the checks in onRecordFinished; while true, the cancel and
	 * update handlers keep the current progress image.
	 */
	boolean hasValidRecord;
	/**
	 * Length in milliseconds of the accepted recording, stored as an int in the preview arguments.
	 */
	long recordDuration;
	String inviteeType;
	int screenWidth;

	InviteHelper inviteHelper;

	@Override
	public ActionBarConfigurer getActionBarConfigurer() {
		return null;
	}

	/**
	 * Restores the idle record button: grey-white hint with a black shadow 2 px below, white mic
	 * icon and a transparent background. It undoes the pressed style set in onTouchDown.
	 */
	final void resetButtonStyle() {
		holdHintText.setTextColor(getResources().getColor(
				R.color.pp_text_gray_white));
		holdHintText.setShadowLayer(3, 0, 2, Color.BLACK);
		holdHintText.setCompoundDrawablesWithIntrinsicBounds(getResources()
				.getDrawable(R.drawable.ic_toggle_mic_white), null, null, null);
		recordButton.setBackgroundColor(getResources().getColor(
				R.color.pp_transparent));
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		screenWidth = ViewUtils.getScreenWidth(getActivity());

		final PaImageView backgroundView = backgroundImage;

		final ViewTreeObserver vto = backgroundView.getViewTreeObserver();
		// Waits for a layout pass where the background view has nonzero size, because before that
		// the layout heights used below are not yet known.
		vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
			@SuppressWarnings("deprecation")
			@Override
			public void onGlobalLayout() {
				if (backgroundView.getWidth() > 0
						&& backgroundView.getHeight() > 0) {
					float newCenterX = (float) (screenWidth * 1.0 / 2);

					Drawable drawable = backgroundImage.getDrawable();
					
					Rect rect = drawable.getBounds();
					int width = rect.width();
					int height = rect.height();

					// 按按钮所占高度等比确定大小
					int bw = recordButtonLayout.getWidth();
					int bh = recordButtonLayout.getHeight();

					// Scales the image evenly so its height equals the record layout's height,
					// then shifts it sideways so its centre is on the screen centre. Example: a
					// 720x1280 drawable with bh 1080 gives dm 0.84375 and a mapped width of 607.5,
					// so centerX is 303.75. On a 1080-wide screen newCenterX is 540 and dx is
					// 236.25.
					float dm = (float) (bh * 1.0 / height);

					Matrix matrix = new Matrix();
					matrix.postScale(dm, dm);

					// 取出 matrix 变化后的矩形区域大小
					RectF rectF = new RectF();
					matrix.mapRect(rectF, new RectF(0, 0, width, height));

					// rectF 中心点的坐标值
					float centerX = rectF.centerX();

					// 左右移动的距离
					float dx = -(centerX - newCenterX);

					matrix.postTranslate(dx, 0);

					backgroundView.setImageMatrix(matrix);

					// Removes the listener after the first pass so the matrix is set once. isAlive
					// is checked because calling a dead ViewTreeObserver throws
					// IllegalStateException.
					if (vto.isAlive()) {
						vto.removeGlobalOnLayoutListener(this);
					}
				}
			}
		});
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {

	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.isActive = true;
		// Sets 30000 ms as the recorder's maximum duration.
		RecordUtil.setMaxDuration(30000);

		recordButtonSize = ViewUtils.getScreenWidth(getActivity());

		if (getArguments() != null) {
			inviteeType = getArguments()
					.getString(ARGUMENTS_KEY_EXTRA_INVATEE_TYPE);
			// Unchecked cast of the serialized map; stays null if the key is absent.
			invitees = (HashMap) getArguments()
					.getSerializable(ARGUMENTS_KEY_EXTRA_INVATEE_LIST);
		}

		currentUser = AuthHelper.getInstance().getCurrentUser();

		inviteHelper = new InviteHelper();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.fragment_invite_make,
				container, false);

		// 录音相关
		processedFilePath = null;

		backgroundImage = (PaImageView) rootView
				.findViewById(R.id.backgroundImage);
		backButton = (ImageView) rootView.findViewById(R.id.btnCloseVoice);
		recordButton = (ViewGroup) rootView.findViewById(R.id.btnRecordVoice);
		holdHintText = (TextView) rootView.findViewById(R.id.txtHoldHint);
		releaseHintText = (TextView) rootView.findViewById(R.id.txtReleaseHint);
		recordButtonLayout = (ViewGroup) rootView
				.findViewById(R.id.recordVoiceLayout);
		recordContainer = (ViewGroup) rootView
				.findViewById(R.id.record_container);
		progressCircle = (CircleView) rootView
				.findViewById(R.id.progress_circle);
		countdownText = (TextView) rootView.findViewById(R.id.countdown);
		deleteButton = (ImageView) rootView.findViewById(R.id.btnDelete);

		// Deletes the raw file, clears the processed path and calls uploadRecordInfo. InviteTask
		// then skips the upload and requests the link with a null audio id.
		deleteButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (!TextUtils.isEmpty(rawFilePath)) {
					File file = new File(rawFilePath);
					if (file.exists()) {
						file.delete();
					}
				}
				processedFilePath = null;
				uploadRecordInfo();

			}
		});

		// 重置录音按钮样式
		resetButtonStyle();

		((ImageView) recordContainer.findViewById(R.id.progress_bg))
				.setImageResource(R.drawable.pp_progress_circle_small);

		if (!isActive) {
			countdownText.setVisibility(View.GONE);
		}

		if (currentUser != null
				&& !TextUtils.isEmpty(currentUser.normalBackground())) {
			backgroundImage.setUrl(currentUser.normalBackground());
		}

		backButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				InviteMakeFragment.this.getActivity().onBackPressed();
			}
		});

		// 录音 touch listener
		touchListener = new RecordButtonTouchListener(getActivity(), this,
				this, this, false) {

			// Stops audio playback before recording and switches the button to its pressed style:
			// black mic, dark red shadow and green pressed background.
			@Override
			protected void onTouchDown() {
				// 暂停正在播放的音频
				AudioPlayControler.fromContext(AppContext.getContext())
						.stopPlayback(false);

				holdHintText.setTextColor(getResources().getColor(
						R.color.pp_text_gray_white));
				holdHintText.setShadowLayer(1, 0, -1, 0xFF8A0000);
				holdHintText.setCompoundDrawablesWithIntrinsicBounds(
						getResources().getDrawable(
								R.drawable.ic_toggle_mic_black), null, null,
						null);

				recordButton
						.setBackgroundResource(R.drawable.pp_circle_button_green_pressed);

				countdownText.setVisibility(View.GONE);
			}

			@Override
			protected void onRecordFinish() {
				resetButtonStyle();
			}

			// Disables delete while recording so a take in progress cannot trigger an audio-less
			// invitation.
			@Override
			protected void onRecordBegin() {
				releaseHintText.setVisibility(View.VISIBLE);
				holdHintText.setVisibility(View.GONE);

				deleteButton.setEnabled(false);
			}

			// An aborted take restores the hold hint and enables delete again.
			@Override
			protected void onRecordAbort() {
				holdHintText.setVisibility(View.VISIBLE);
				releaseHintText.setVisibility(View.GONE);
				deleteButton.setEnabled(true);
			}
		};
		recordButton.setOnTouchListener(touchListener);

		// 布局调整
		recordButtonLayout.getLayoutParams().height = recordButtonSize;
		// Requests a square record layout as wide as the screen; the global layout listener scales
		// the background to this height.
		recordButtonLayout.getLayoutParams().width = recordButtonSize;
		recordButtonLayout.requestLayout();

		RecordUtil.setNeedWriteWavFile(true);

		return rootView;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Closes any loading dialog still shown by uploadRecordInfo if the fragment is destroyed
		// before InviteTask's runnable dismisses it.
		LoadingDialog.dismissLoading();
	}

	@Override
	public void onPause() {
		super.onPause();
		// Clears hasValidRecord before calling onRecordCancelled, so the cancel runnable resets
		// the progress image and stops the circle; the recorder is also released.
		isActive = false;
		hasValidRecord = false;
		if (touchListener != null) {
			touchListener.releaseRecord();
		}
		onRecordCancelled();
	}

	@Override
	public void onRecordPrepared(final RecordInfo info) {
		// Like the other recorder callbacks, this posts its view changes to handler instead of
		// touching views directly.
		handler.post(new Runnable() {
			@Override
			public void run() {
				RecordUtil.showRecordPrepared(recordContainer, info);
				progressCircle.start();
				progressCircle.setVisibility(View.VISIBLE);
			}
		});
	}

	@Override
	public boolean checkSlide(int x, int y) {
		// A touch point inside recordContainer counts as a slide.
		return ViewUtils.isPointInView(x, y, recordContainer);
	}

	@Override
	public boolean checkLock(final int action, final int x, final int y) {
		// Only ACTION_MOVE changes views: inside the container it hides the lock hint and shows
		// the open lock, outside it shows the closed lock. The method returns false in every case.
		handler.post(new Runnable() {
			@Override
			public void run() {
				switch (action) {
				case MotionEvent.ACTION_MOVE:
					if (ViewUtils.isPointInView(x, y, recordContainer)) {
						((TextView) recordContainer
								.findViewById(R.id.lockHintTextView))
								.setVisibility(View.GONE);
						((ImageView) recordContainer
								.findViewById(R.id.progress_bg))
								.setImageResource(R.drawable.ic_lock_open_white);
					} else {
						((ImageView) recordContainer
								.findViewById(R.id.progress_bg))
								.setImageResource(R.drawable.ic_lock_closed_white);
					}
					recordContainer.findViewById(R.id.progress_layout)
							.setBackgroundDrawable(null);
					break;
				}
			}
		});
		return false;
	}

	@Override
	public void onRecordStarted() {
		handler.post(new Runnable() {
			@Override
			public void run() {
				progressCircle.setVisibility(View.GONE);
				RecordUtil.showRecording(recordContainer);
			}
		});
	}

	@Override
	public void onRecordCancelled() {
		handler.post(new Runnable() {
			@Override
			public void run() {
				// Keeps the progress image of an accepted recording; otherwise it reverts to the
				// small progress circle.
				if (!hasValidRecord) {
					((ImageView) recordContainer.findViewById(R.id.progress_bg))
							.setImageResource(R.drawable.pp_progress_circle_small);
				}
				progressCircle.stop();
			}
		});
	}

	@Override
	public void onRecordStopped() {
		// Waits DELAY_RESET_RECORD_BUTTON (400 ms) before enabling the button again. In lock mode
		// it also brings back the hold hint.
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				recordButton.setEnabled(true);

				if (touchListener
						.isRecordLock()) {
					holdHintText.setVisibility(View.VISIBLE);
					releaseHintText.setVisibility(View.GONE);
				}
			}
		}, DELAY_RESET_RECORD_BUTTON);
	}

	@Override
	public void onRecordSaved(RecordInfo info) {
	}

	@Override
	public void onRecordDiscarded(RecordInfo info) {

	}

	@Override
	public void onVolumeChanged(final int volume) {
		handler.post(new Runnable() {
			@Override
			public void run() {
				// The fragment may be detached by the time this runs, and getString would then
				// fail.
				if (getActivity() == null) {
					return;
				}
				progressCircle.setVisibility(View.VISIBLE);
				RecordUtil
						.updateVolume(recordContainer, volume,
								InviteMakeFragment.this
										.getString(R.string.slide_to_cancel));

				recordContainer.findViewById(R.id.progress_layout)
						.setBackgroundDrawable(null);
			}
		});
	}

	@Override
	public void onRecordUpdated(RecordInfo info) {

		handler.post(new Runnable() {
			@Override
			public void run() {
				if (!hasValidRecord) {
					((ImageView) recordContainer.findViewById(R.id.progress_bg))
							.setImageResource(R.drawable.pp_progress_circle_small);
				}
				progressCircle.stop();
			}
		});
	}

	@Override
	public void onCountdown(final int remainingTimeInSeconds) {
		handler.post(new Runnable() {
			@Override
			public void run() {
				if (getActivity() == null) {
					return;
				}

				// Shows the remaining seconds between the two string resources and hides the lock
				// hint.
				RecordUtil.updateCountdown(recordContainer,
						InviteMakeFragment.this.getString(R.string.paopao_can_hear),
						getString(R.string.voice_tip_second),
						remainingTimeInSeconds);

				((TextView) (recordContainer.findViewById(R.id.lockHintTextView)))
						.setVisibility(View.GONE);
			}
		});
	}

	@Override
	public void onRecordFinished(final RecordInfo info) {
		// Rejects error code 1 as illegal content, a missing processed file, and any duration
		// under 1100 ms. Each rejection toasts and resets the container to the idle progress
		// circle. Example: 1000 ms is rejected and 1100 ms is accepted, since the test is strict.
		handler.post(new Runnable() {
			@Override
			public void run() {
				if (getActivity() == null) {
					return;
				}

				if (info == null) {
					return;
				}

				if (info.getErrorCode() == 1) {
					Toaster.show(getActivity(), R.string.illegal_content);
					((ImageView) recordContainer.findViewById(R.id.progress_bg))
							.setVisibility(View.VISIBLE);
					recordContainer
							.findViewById(R.id.play_control_layout)
							.setVisibility(View.GONE);
					recordContainer.findViewById(R.id.progress_layout)
							.setVisibility(View.VISIBLE);
					((ImageView) recordContainer.findViewById(R.id.progress_bg))
							.setImageResource(R.drawable.pp_progress_circle_small);
					progressCircle.stop();
					return;
				}

				if (info.getProcessedFilePath() == null) {
					Toaster.show(getActivity(), R.string.recognize_tip);
					((ImageView) recordContainer.findViewById(R.id.progress_bg))
							.setVisibility(View.VISIBLE);
					recordContainer
							.findViewById(R.id.play_control_layout)
							.setVisibility(View.GONE);
					recordContainer.findViewById(R.id.progress_layout)
							.setVisibility(View.VISIBLE);
					((ImageView) recordContainer.findViewById(R.id.progress_bg))
							.setImageResource(R.drawable.pp_progress_circle_small);
					progressCircle.stop();
					return;
				}

				if (info.getDuration() < 1100L) {
					Toaster.show(getActivity(), R.string.recognize_tip);

					((ImageView) recordContainer.findViewById(R.id.progress_bg))
							.setVisibility(View.VISIBLE);
					recordContainer
							.findViewById(R.id.play_control_layout)
							.setVisibility(View.GONE);
					recordContainer.findViewById(R.id.progress_layout)
							.setVisibility(View.VISIBLE);
					((ImageView) recordContainer.findViewById(R.id.progress_bg))
							.setImageResource(R.drawable.pp_progress_circle_small);
					progressCircle.stop();
					return;
				}

				// Only an accepted recording reaches here, where it is stored and passed to the
				// upload.
				hasValidRecord = true;
				rawFilePath = info.getRawFilePath();
				processedFilePath = info.getProcessedFilePath();
				recordDuration = info.getDuration();

				LoadingDialog.showLoadingResId(getActivity(), R.string.official_loading);
				uploadRecordInfo();

			}
		});

	}

	/**
	 * Shared by accepted recordings and the delete button; both run InviteTask in mode 0, which
	 * uploads audio only when processedFilePath is non-empty.
	 */
	private void uploadRecordInfo() {
		// With no network, the user gets a toast, any loading dialog is dismissed and no task is started.
		if (!ApiHttpClient.getInstance(AppContext.getContext()).isNetworkAvailable()) {
			LoadingDialog.dismissLoading();
			Toaster.showLong(AppContext.getContext(), R.string.network_error);
			return;
		}
		LoadingDialog.showLoadingResId(getActivity(), R.string.official_loading);

		new InviteTask(InviteMakeFragment.this, 0).start();
	}

	private void startInviteTask() {
		new InviteTask(this, 1).start();
	}

	/**
	 * 通过短信把邀请链接发给选中的联系人
	 */
	@SuppressWarnings("unchecked")
	private void sendInviteSms(HashMap inviteeMap, InviteUrlInfo urlInfo) {
		// An empty or null map sends nothing and opens no composer.
		if (CollectionUtils.isEmpty(inviteeMap)) {
			return;
		}
		StringBuilder builder = new StringBuilder();
		builder.append("smsto:");
		// Only ContactInfo invitees add a number to the comma-separated smsto: list, and index
		// counts the numbers added.
		int index = 0;
		// Example: two ContactInfo values with numbers 111 and 222 give "smsto:111,222". If there
		// are none, the URI stays "smsto:".
		for (Invitee invitee : (Collection<Invitee>) inviteeMap.values()) {
			if (invitee instanceof ContactInfo) {
				if (index > 0) {
					builder.append(",");
				}
				builder.append(((ContactInfo) invitee).getPhoneNumber());
				index++;
			}
		}
		Uri uri = Uri.parse(builder.toString());
		String template = inviteHelper.getTemplate("invite.mobile");
		// The template gets an empty string and the post count. Without a template the body is
		// just a space followed by the link.
		String message = !TextUtils.isEmpty(template) ? String.format(
				template, "", urlInfo.getPostCount()) : "";
		try {
			Intent intent = new Intent(Intent.ACTION_SENDTO, uri);
			intent.putExtra("sms_body", message + " " + urlInfo.getUrl());
			startActivity(intent);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Looks up the large avatar URL (null without a user) in the image cache; returns null if the
	 * cache instance is null.
	 */
	private Bitmap getAvatarBitmap() {
		String avatarUrl = currentUser != null ? currentUser.avatarLarge()
				: null;
		PaImageCache cache = PaImageCache.getInstance(AppContext.getContext());
		return cache != null ? cache.getBitmap(new String[] { avatarUrl })
				: null;
	}

	/**
	 * Posts the file as multipart field "audio", named after the text past the last slash:
	 * "/rec/voice.wav" becomes "voice.wav". It returns the JSON "response" field as text, or null
	 * on a missing file, no response, an error response, an empty body, a parse failure or a
	 * missing field. The stream is closed in finally.
	 */
	private static String uploadAudio(String url, String fileUrl) {
		FileInputStream inputStream = null;
		try {
			try {
				inputStream = new FileInputStream(fileUrl);
			} catch (Exception e) {
				e.printStackTrace();
				return null;
			}
			String fileName = TextUtils.substring(fileUrl,
					fileUrl.lastIndexOf("/") + 1, fileUrl.length());

			RequestParams rp = new RequestParams();
			rp.put("audio", inputStream, fileName);

			url = ApiUrlHelper.expandPath(url);
			HttpResponse response = ApiHttpClient.getInstance(AppContext.getContext())
					.post(url, rp);

			if (response == null) {
				return null;
			}

			if (Utils.isErrorResponse(response)) {
				EntityUtils.consume(response.getEntity());
				return null;
			}

			String responseText = EntityUtils.toString(response.getEntity());
			EntityUtils.consume(response.getEntity());

			if (TextUtils.isEmpty(responseText)) {
				return null;
			}
			JsonNode rootNode = CustomObjectMapper.getInstance(AppContext.getContext())
					.readValue(responseText, JsonNode.class);

			if (rootNode != null && rootNode.get("response") != null) {
				return rootNode.get("response").asText();

			} else {
				return null;
			}
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		} finally {
			try {
				if (inputStream != null) {
					inputStream.close();
				}
			} catch (IOException ex) {
				ex.printStackTrace();
			}
		}
	}

	/**
	 * Makes the invitation in the background: mode 0 uploads the recording first (when there is
	 * one) and sends it with the invitation, mode 1 sends the invitation alone. The invitation
	 * link then goes out by SMS for mobile contacts, and to the preview page for the others.
	 */
	private static final class InviteTask extends Thread {
		/**
		 * Holds the fragment and reads its fields from this background thread, so those fields
		 * must be set before start().
		 */
		private final InviteMakeFragment fragment;
		private final int mode;

		InviteTask(InviteMakeFragment fragment, int mode) {
			this.fragment = fragment;
			this.mode = mode;
		}

		@Override
		public void run() {
			String audioId = null;
			// In mode 0 with no processed file, audioId stays null and the link is requested
			// without audio.
			if (mode == 0 && !TextUtils.isEmpty(fragment.processedFilePath)) {
				audioId = uploadAudio("upload/audio", fragment.processedFilePath);
			}
			// A null result is shown as a network error on the main thread.
			final InviteUrlInfo urlInfo = fragment.inviteHelper.getInviteUrl(fragment.invitees, audioId, null,
					fragment.inviteeType);
			fragment.handler.post(new Runnable() {
				@Override
				public void run() {
					// Closes the dialog before the activity check so it also closes when the
					// fragment has been detached.
					LoadingDialog.dismissLoading();
					if (fragment.getActivity() == null) {
						return;
					}
					if (urlInfo == null) {
						Toaster.showLong(AppContext.getContext(), R.string.network_error);
						return;
					}
					// Mobile invitees get the SMS composer and no preview; every other type opens
					// the preview.
					if (StringUtils.equals(fragment.inviteeType, "mobile")) {
						fragment.sendInviteSms(fragment.invitees, urlInfo);
						return;
					}
					Bundle args = new Bundle();
					args.putString("me.papa.fragment.InvateMakePreviewFragment.INTENT_EXTRA_PENDING_POST_RAW_FILE_PATH",
							fragment.rawFilePath);
					// recordDuration is 0 when no recording was accepted.
					args.putInt("me.papa.fragment.InvateMakePreviewFragment.INTENT_EXTRA_PENDING_POST_AUDIO_LENGTH",
							(int) fragment.recordDuration);
					args.putSerializable("me.papa.fragment.InvateMakePreviewFragment.INVITE_URL", urlInfo);
					args.putString("me.papa.fragment.InvateMakePreviewFragment.INVITE_TYPE", fragment.inviteeType);
					args.putSerializable("me.papa.InviteMakeFragment.INTENT_EXTRA_INVITE_LIST", fragment.invitees);
					FragmentUtils.showFragment(fragment.getActivity(), new InviteMakePreviewFragment(), args);
				}
			});
		}
	}

}
