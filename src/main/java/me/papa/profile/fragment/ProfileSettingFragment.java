/*
 * Lets the signed-in user change their display name, signature and avatar, and shows a QR code of
 * their profile link that can be saved or shared to WeChat. onCreate loads the current user and
 * builds the link. onCreateView fills the inputs, starts loading the avatar and starts drawing the
 * QR code; drawing it reveals the share row and keeps the bitmap. The action bar's custom view
 * creates the done button and only then attaches the text watchers and submit handler, because
 * they use that button. The button is enabled by the watchers or by an avatar upload, and pressing
 * it sends an UpdateUserRequest whose callback stores the returned user and closes the activity.
 */
package me.papa.profile.fragment;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.tencent.mm.sdk.modelmsg.SendMessageToWX;
import com.tencent.mm.sdk.modelmsg.WXImageObject;
import com.tencent.mm.sdk.modelmsg.WXMediaMessage;

import me.papa.AppContext;
import me.papa.PapaApplication;
import me.papa.R;
import me.papa.actionbar.ActionBarConfigurer;
import me.papa.api.ApiResponse;
import me.papa.api.AbstractApiCallbacks;
import me.papa.api.request.UpdateUserRequest;
import me.papa.fragment.BaseFragment;
import me.papa.fragment.LoadingDialogFragment;
import me.papa.http.ResponseMessage;
import me.papa.listener.WechatShareListener;
import me.papa.model.UserInfo;
import me.papa.qr.QrGenerator;
import me.papa.service.AuthHelper;
import me.papa.task.SaveImageTask;
import me.papa.utils.AvatarHelper;
import me.papa.utils.BitmapUtil;
import me.papa.utils.GatherUtil;
import me.papa.utils.StringUtils;
import me.papa.utils.Toaster;
import me.papa.utils.Utils;
import me.papa.widget.ActionbarButton;
import me.papa.widget.dialog.PapaDialogBuilder;
import me.papa.widget.image.CircleImageView;
import me.papa.widget.image.PaImageView;
import me.papa.wxapi.WechatApiUtil;

public class ProfileSettingFragment extends BaseFragment implements
		WechatShareListener, AvatarHelper.AvatarHelperListener {

	public static final String ARGUMENTS_KEY_EXTRA_USER_ID = "me.papa.fragment.ProfileFragment.EXTRA_USER_ID";

	private AvatarHelper avatarHelper;

	/**
	 * Mirrors the done button's enabled state so customViewRight can apply it when it creates the
	 * button.
	 */
	boolean submitEnabled;

	private ImageView qrImageView;

	private ImageView wechatShareButton;
	private ImageView wechatCircleButton;
	private TextView saveView;

	private ViewGroup shareLayout;

	private WechatApiUtil wechatApi;

	/**
	 * Null until the QR code has been drawn; used by saving and sharing, and recycled in
	 * onDestroy.
	 */
	private Bitmap qrBitmap;

	ActionbarButton saveButton;

	/**
	 * File id from a finished avatar upload. When non-empty, it alone keeps the done button
	 * enabled, and it is sent with the update.
	 */
	private String uploadedFileId;
	private CircleImageView avatarView;
	private ProgressBar progressBar;
	private EditText nameInput;
	private EditText signatureInput;
	private UserInfo currentUser;
	/**
	 * Text encoded into the QR code.
	 */
	private String profileUrl;

	private void shareToWechatFriendAction() {
		wechatApi.shareToWechatFriend(getActivity());
	}

	private void shareToWechatCircleAction() {
		wechatApi.shareToWechatCircle(getActivity());
	}

	/**
	 * Returns early before the QR code exists or after onDestroy recycled it. The save control
	 * stays disabled while the task runs so repeated taps don't start more saves; the task's
	 * string result is placed in the toast.
	 */
	private void saveQrImage() {
		if (qrBitmap == null || qrBitmap.isRecycled())
			return;
		saveView.setEnabled(false);
		new SaveImageTask(getActivity().getContentResolver()) {
			@Override
			protected void onPostExecute(String s) {
				saveView.setEnabled(true);
				Toaster.toastLong(AppContext.getString(R.string.save_pic_to, s));
			};
		}.execute(qrBitmap);
	}

	/**
	 * The showBitmap override keeps the drawn bitmap and only then shows the share layout, so the
	 * share and save controls stay hidden until there is an image to use.
	 */
	private void generateQrCode() {
		QrGenerator qrGenerator = new QrGenerator(qrImageView, profileUrl) {
			@Override
			protected void showBitmap(Bitmap bitmap) {
				super.showBitmap(bitmap);
				qrBitmap = bitmap;
				shareLayout.setVisibility(View.VISIBLE);
			}
		};
		// The code is a square two thirds of the screen width, e.g. a 1080-pixel-wide screen gives
		// 720 x 720.
		int size = PapaApplication.getScreenWidth() * 2 / 3;
		qrGenerator.originalExecute(size, size);
	}

	@Override
	public ActionBarConfigurer getActionBarConfigurer() {
		return new StandardActionBar() {
			@Override
			public View customViewRight(LayoutInflater inflater, ViewGroup parent) {
				View actionLayout = inflater.inflate(R.layout.actionbar_text, parent);
				saveButton = (ActionbarButton) actionLayout.findViewById(R.id.actionbar_compose);
				saveButton.setText(R.string.done);
				saveButton.setEnabled(submitEnabled);
				setupInputListeners();
				return actionLayout;
			}

			@Override
			public String getTitle() {
				return getString(R.string.profile_setting);
			}

		};
	}

	@Override
	protected int getLayoutResource() {
		return R.layout.fragment_profiles_setting;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// The avatar helper sees every result first; the publisher helper is then also
		// notified.
		avatarHelper.onActivityResult(requestCode, resultCode, data);
		if (needPublisher()) {
			getPublisherHelper().onFragmentResult(requestCode, resultCode, data, this);
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Receives savedInstanceState so the helper can restore what it wrote in
		// onSaveInstanceState.
		avatarHelper = new AvatarHelper(this, savedInstanceState, this);
		// A signed-in user is required: the result is dereferenced on the next line and throughout
		// the fragment.
		currentUser = AuthHelper.getInstance().getCurrentUser();
		// The user's id is appended to a fixed base address to form the link the QR code encodes.
		profileUrl = "http://profile-share.example/profile/" + currentUser.getId();
		wechatApi = new WechatApiUtil(this);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View rootView = inflater.inflate(getLayoutResource(), container, false);
		avatarView = (CircleImageView) rootView.findViewById(R.id.user_avatar);
		nameInput = (EditText) rootView.findViewById(R.id.username);
		signatureInput = (EditText) rootView.findViewById(R.id.description);
		progressBar = (ProgressBar) rootView.findViewById(R.id.progress);
		qrImageView = (ImageView) rootView.findViewById(R.id.profile_qr);
		shareLayout = (ViewGroup) rootView.findViewById(R.id.share_layout);
		wechatShareButton = (ImageView) rootView.findViewById(R.id.share_wechat);
		wechatShareButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				shareToWechatFriendAction();
			}
		});
		wechatCircleButton = (ImageView) rootView.findViewById(R.id.share_wechat_circle);
		wechatCircleButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				shareToWechatCircleAction();
			}
		});
		saveView = (TextView) rootView.findViewById(R.id.save);
		saveView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				saveQrImage();
			}
		});

		nameInput.setText(currentUser.getName());
		// Puts the cursor after the prefilled text.
		nameInput.setSelection(nameInput.length());
		signatureInput.setText(currentUser.getSignature());
		signatureInput.setSelection(signatureInput.length());

		// A placeholder avatar is shown until the remote image arrives.
		avatarView.setOriginalDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
		avatarView.setImageBitmap(((BitmapDrawable) getResources().getDrawable(R.drawable.upload_avatar_default)).getBitmap());
		// The presence of the small avatar URL decides whether the medium one is loaded; the
		// spinner is hidden once it loads, or at once when there is none to load.
		if (!TextUtils.isEmpty(currentUser.avatarSmall())) {
			avatarView.setOnLoadListener(new PaImageView.OnLoadListener() {

				@Override
				public void onLoad(Bitmap bitmap, String url) {
					progressBar.setVisibility(View.GONE);
				}

			});
			avatarView.setUrl(currentUser.avatarMid());
		} else {
			progressBar.setVisibility(View.GONE);
		}
		avatarView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showAvatarDialog();
			}

		});

		generateQrCode();
		return rootView;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Nulling the field makes saveQrImage return early after the bitmap is recycled.
		if (qrBitmap != null && !qrBitmap.isRecycled()) {
			qrBitmap.recycle();
			qrBitmap = null;
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		hideKeyboard();
	}

	@Override
	public void onSaveInstanceState(Bundle bundle) {
		super.onSaveInstanceState(bundle);
		if (avatarHelper != null) {
			avatarHelper.onSaveInstanceState(bundle);
		}
	}

	@Override
	public void onShareInvalid() {
	}

	@Override
	public void onUploadFileId(final String fileId, final Uri uri) {
		if (!TextUtils.isEmpty(fileId)) {
			handler.post(new Runnable() {

				@Override
				public void run() {
					uploadedFileId = fileId;
					final Bitmap bm = Utils.getBitmapFromUri(uri);
					avatarView.setImageBitmap(bm);
					setSubmitEnable(true);
				}

			});
		}
	}

	/**
	 * saveButton must already exist, i.e. customViewRight must have run.
	 */
	public void setSubmitEnable(boolean submitEnabled) {
		saveButton.setEnabled(submitEnabled);
		this.submitEnabled = submitEnabled;
	}

	@Override
	public void shareToWechat(boolean timeline) {
		WXMediaMessage msg = new WXMediaMessage();
		msg.mediaObject = new WXImageObject(qrBitmap);

		if (timeline) {
			GatherUtil.saveCountLog(200);
		} else {
			GatherUtil.saveCountLog(201);
		}

		msg.thumbData = BitmapUtil.bmpToByteArray(BitmapUtil.resizeBitmap(qrBitmap, 100, 100), false);
		SendMessageToWX.Req req = new SendMessageToWX.Req();
		// "img" is never empty, so the transaction is always "img" followed by the current time in
		// milliseconds.
		req.transaction = TextUtils.isEmpty("img") ? String.valueOf(System.currentTimeMillis()) : "img" + System.currentTimeMillis();
		req.message = msg;
		req.scene = timeline ? SendMessageToWX.Req.WXSceneTimeline : SendMessageToWX.Req.WXSceneSession;
		wechatApi.sendReq(req);
	}

	public void showAvatarDialog() {
		new PapaDialogBuilder(getActivity())
				.setTitle(R.string.profiles_change_avatar_title)
				.setIconItems(PapaDialogBuilder.choosePicItem(), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Only the first two dialog items act: index 0 calls show(21) and index 1
						// calls show(22); any other index does nothing.
						switch (which) {
						case 0:
							avatarHelper.show(21);
							break;
						case 1:
							avatarHelper.show(22);
							break;
						}
					}

				})
				.create()
				.show();
	}

	/**
	 * Results are posted to the fragment's handler. A non-null user replaces currentUser, is saved
	 * through AuthHelper, and the activity finishes with RESULT_OK. A null user shows the error
	 * toast. The loading dialog is shown when the request starts and dismissed when it finishes,
	 * both keyed by getSimpleName.
	 */
	private class UserUpdateCallback extends AbstractApiCallbacks<UserInfo> {

		@Override
		protected void onError(final ApiResponse<UserInfo> response) {
			super.onError(response);
			ProfileSettingFragment.this.handler.post(new Runnable() {

				@Override
				public void run() {
					ResponseMessage.show(response, R.string.profile_setting_err);
				}

			});
		}

		@Override
		protected void onSuccess(final UserInfo user) {
			ProfileSettingFragment.this.handler.post(new Runnable() {

				@Override
				public void run() {
					if (user != null) {
						currentUser = user;
						AuthHelper.getInstance().saveCurrentUser(user);
						getActivity().setResult(Activity.RESULT_OK);
						getActivity().finish();
					} else {
						Toaster.toastShort(R.string.profile_setting_err);
					}
				}

			});
		}

		@Override
		public void onRequestFinished() {
			LoadingDialogFragment.dismissLoading(getFragmentManager(), getSimpleName());
		}

		@Override
		public void onRequestStart() {
			LoadingDialogFragment.newInstance(R.string.waiting).showLoading(getFragmentManager(), getSimpleName());
		}

	}

	private String getTrimmedName() {
		return StringUtils.trim(nameInput.getText().toString());
	}

	private String getTrimmedSignature() {
		return StringUtils.trim(signatureInput.getText().toString());
	}

	/**
	 * Called from customViewRight, so each call there adds another pair of watchers.
	 */
	final void setupInputListeners() {
		nameInput.addTextChangedListener(new TextWatcher() {

			@Override
			public void afterTextChanged(Editable s) {
				// && binds tighter than ||. Enabled when the trimmed name is non-empty and differs
				// from the current one, or when an avatar is pending. E.g. current "Bob": typing
				// "Bobby" enables, "Bob" or spaces only disables unless an upload is pending. This
				// watcher ignores the signature, so the last edited field decides.
				if (!TextUtils.isEmpty(StringUtils.trim(s.toString()))
						&& !StringUtils.equals(s.toString().trim(), currentUser.getName())
						|| !TextUtils.isEmpty(uploadedFileId)) {
					setSubmitEnable(true);
				} else {
					setSubmitEnable(false);
				}
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}
		});
		signatureInput.addTextChangedListener(new TextWatcher() {

			@Override
			public void afterTextChanged(Editable s) {
				// The signature is compared case-sensitively here, as on submit.
				if (StringUtils.equals(s.toString().trim(), currentUser.getSignature())
						&& TextUtils.isEmpty(uploadedFileId)) {
					setSubmitEnable(false);
				} else {
					setSubmitEnable(true);
				}
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}
		});
		saveButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				String username = getTrimmedName();
				String signature = getTrimmedSignature();
				// Does nothing when nothing changed. A changed signature with an emptied name
				// passes this check and then hits the too-short toast below.
				if ((!TextUtils.isEmpty(username) && !StringUtils.equals(username, currentUser.getName()))
						|| !StringUtils.equals(signature, currentUser.getSignature())
						|| !TextUtils.isEmpty(uploadedFileId)) {
					// Limits are checked in order: an empty name, a name over 30 characters (31
					// fails), then a signature over 150 characters. Only input that passes all
					// three is sent.
					if (TextUtils.isEmpty(username)) {
						Toaster.toastLong(R.string.username_too_short);
					} else if (username.length() > 30) {
						Toaster.toastLong(R.string.username_too_long);
					} else if (signature.length() > 150) {
						Toaster.toastLong(R.string.signature_too_long);
					} else {
						new UpdateUserRequest(getActivity(), getLoaderManager(), new UserUpdateCallback())
								.perform(username, signature, uploadedFileId);
					}
				}
			}

		});
	}
}
