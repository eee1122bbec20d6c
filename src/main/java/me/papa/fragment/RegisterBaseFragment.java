/*
 * Base screen for finishing a sign-up, where the user sets a name, a description and an avatar,
 * and subclasses act through hooks such as onInputValid, onTokenSaved, onLoginDone and
 * onBindMobileDone. onCreateView reads the arguments and requests a papa access token; when an
 * avatar URL was passed, it downloads that avatar, shows it and uploads it, and the stored path
 * lands in avatarPath. After login, loadProfile or selfRequest saves the token and fetches the
 * user, and the chain then runs bind info, the app-version report, and finally channel following
 * with a reset of the load indexes. A profile failure clears the token and sends a resumed screen
 * back to the login-connect activity. The nested callbacks reach back through package-visible
 * fields and the shared handler.
 */
package me.papa.fragment;

import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import me.papa.AppContext;
import me.papa.Preferences;
import me.papa.Variables;
import me.papa.api.AbstractApiCallbacks;
import me.papa.api.ApiResponse;
import me.papa.model.BindInfo;
import me.papa.model.Meta;
import me.papa.R;
import me.papa.activity.LoginConnectActivity;
import me.papa.api.request.BindInfoRequest;
import me.papa.api.request.FollowRequest;
import me.papa.api.request.ProfileRequest;
import me.papa.api.request.RegisterTokenRequest;
import me.papa.api.request.SelfRequest;
import me.papa.api.request.UpdateAppVersionRequest;
import me.papa.model.OAuthToken;
import me.papa.model.SelfInfo;
import me.papa.service.AuthHelper;
import me.papa.store.UserStore;
import me.papa.utils.AvatarHelper;
import me.papa.utils.ChannelUtil;
import me.papa.utils.Log;
import me.papa.utils.Utils;
import me.papa.widget.dialog.PapaDialogBuilder;

public class RegisterBaseFragment extends BaseFragment {
	/** 是否有头像更新到服务器未完成 */
	public static boolean pendingUpdate = false;
	
	/**
	 * 获取papa access token
	 */
	public void getPapaToken() {
		// Nothing is returned here; RegisterTokenCallbacks writes the result into accessToken, so
		// read that field only after the request has finished.
		RegisterTokenRequest request = new RegisterTokenRequest(getActivity(),
				getLoaderManager(), new RegisterBaseFragment$RegisterTokenCallbacks(this));
		request.perform();
	}

	/**
	 * 获取paoa token完成的回调，子类根据需要进行相应操作
	 */
	protected void onTokenSaved() {
	}

	/**
	 * Hook called by RegisterLoginCallbacks after the token has been saved and sent to the push
	 * service; it does nothing here.
	 */
	protected void onLoginDone() {
	}

	/**
	 * 用于记录注册中获取papa access
	 */
	public String accessToken;
	
	/**
	 * Set by BindInfoCallbacks to true only when the mobile status equals "Binded"; it keeps its
	 * previous value when the response has no mobile entry.
	 */
	public boolean bindPending;
	
	/**
	 * phone, verifyCode, password and needBindSina come from the arguments in onCreateView; phone
	 * and verifyCode are set only when both keys are present.
	 */
	protected String phone;
	
	protected String verifyCode;
	
	protected String password;
	
	protected String needBindSina;

	/**
	 * The chosen item goes to AvatarChoiceListener, which opens the avatar helper according to its
	 * index.
	 */
	public final void showAvatarChoiceDialog() {
		new PapaDialogBuilder(getActivity())
				.setTitle(R.string.choose_avatar_type)
				.setItems(PapaDialogBuilder.getAvatarItems(),
						new RegisterBaseFragment$AvatarChoiceListener(this))
				.create().show();
	}

	/**
	 * Taken from the "avatar" argument and fetched by the download task in onCreateView.
	 */
	public String avatarUrl;

	/**
	 * registerValueOne and registerValueTwo are written by RegisterCallback for types 0 and 1.
	 */
	public String registerValueOne;
	public String registerValueTwo;
	public String registerValueThree;

	/**
	 * Avatar path set by AvatarUploadCallbacks after an upload, or by restoreChangeAvatar from the
	 * user store.
	 */
	public String avatarPath;

	public EditText usernameInput;
	public EditText descriptionInput;
	public ImageView avatarView;
	/**
	 * Once true, showAvatarPlaceholder does nothing, so a later download or upload failure cannot
	 * cover an avatar that is already set; the placeholder path also sets it the first time it
	 * runs.
	 */
	boolean avatarChanged;

	public String username, description;

	/** 头像是否缺失 */
	public boolean avatarMissing = true;
	
	/** 是否正在上传头像 */
	private boolean avatarUploading;
	
	/**
	 * Registered for "update_avatar" local broadcasts only between onResume and onPause.
	 */
	private BroadcastReceiver changeAvatarReceiver  = new RegisterBaseFragment$AvatarChangeReceiver(this);

	ProgressBar progressBar;
	ImageView avatarPlaceholder;

	/**
	 * Set by RegisterLoginCallbacks; loadProfile and selfRequest do nothing while it is null.
	 */
	public OAuthToken oAuthToken;
	public AvatarHelper avatarHelper;

	/**
	 * Called from onCreateView only after nextButton has been found; subclasses may override it to
	 * attach a different listener.
	 */
	protected void bindNextButton() {
		nextButton.setOnClickListener(new RegisterBaseFragment$NextClickListener(this));
	}

	/** 点击下一步之后，输入验证无错误时的回调，子类自行实现 */
	protected void onInputValid() {

	}

	/**
     * 请求是后绑定过手机号
     */
    public final void requestBindInfo() {
        // BindInfoCallbacks ignores its byte argument; the result updates the bind statuses and
        // then reports the app version.
        BindInfoRequest request = new BindInfoRequest(getActivity(), getLoaderManager(), new BindInfoCallbacks(this, (byte) 0));
        request.perform();
    }

    /**
     * Hook for subclasses, called when the mobile-binding request succeeds.
     */
    protected void onBindMobileDone() {
		
	}
	
	public TextView nextButton;

	@Override
	public ActionBarConfigurer getActionBarConfigurer() {
		return null;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// The avatar helper sees every result first, and the publisher helper sees it too only
		// when one exists.
		avatarHelper.onActivityResult(requestCode, resultCode, data);
		if (getPublisherHelper() != null) {
            getPublisherHelper().onActivityResult(requestCode, resultCode, data, getActivity());
        }
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Passing the saved state lets the helper restore what saveInstanceState wrote during
		// onSaveInstanceState.
		avatarHelper = new AvatarHelper(this, savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View root = inflater.inflate(R.layout.fragment_register_base, container, false);
		super.onCreateView(inflater, container, savedInstanceState);
		// step two
		avatarView = (ImageView) root
				.findViewById(R.id.imgview_avatar);
		usernameInput = (EditText) root
				.findViewById(R.id.nickname);
		descriptionInput = (EditText) root
				.findViewById(R.id.description);
		progressBar = (ProgressBar) root
				.findViewById(R.id.progressbar);
		avatarPlaceholder = (ImageView) root
				.findViewById(R.id.avatar_placeholder);

		Bundle bundle = getArguments();
		if (bundle != null) {
			// The login screens put these under me.papa.fragment.ARGUMENT_EXTRA_<KEY>.
			for (String key : new String[] {"username", "description", "avatar", "phone", "verify_code", "password", "need_bind_sina"}) {
				// For example, the key "verify_code" becomes
				// "me.papa.fragment.ARGUMENT_EXTRA_VERIFY_CODE", and when that is present its
				// value is copied under the plain key, overwriting it. Locale.US keeps the
				// upper-casing the same whatever the device locale is.
				String extraKey = "me.papa.fragment.ARGUMENT_EXTRA_" + key.toUpperCase(java.util.Locale.US);
				if (bundle.containsKey(extraKey)) {
					bundle.putString(key, bundle.getString(extraKey));
				}
			}
			if (bundle.containsKey("username")) {
				String nickname = bundle.getString("username");
				usernameInput.setText(nickname);
			}
			if (bundle.containsKey("description")) {
				String description = bundle.getString("description");
				descriptionInput.setText(description);
			}
			// Without an avatar argument, the placeholder shows at once and no download starts,
			// because avatarMissing stays true.
			if (bundle.containsKey("avatar")) {
				avatarUrl = bundle.getString("avatar");
				avatarMissing = false;
			} else {
				avatarPlaceholder.setVisibility(View.VISIBLE);
				progressBar.setVisibility(View.GONE);
			}
			if (bundle.containsKey("phone") && bundle.containsKey("verify_code")) {
				phone = bundle.getString("phone");
				verifyCode = bundle.getString("verify_code");
			}
			if (bundle.containsKey("password")) {
				password = bundle.getString("password");
			}
			if (bundle.containsKey("need_bind_sina")) {
				needBindSina = bundle.getString("need_bind_sina");
			}
		}
		avatarView.setOnClickListener(new RegisterBaseFragment$AvatarClickListener(this));

		nextButton = (TextView) root.findViewById(R.id.confirm);
		bindNextButton();
		// The access token is requested every time the view is created, independent of the avatar.
		getPapaToken();
		// avatarUploading is only ever set to true, so the download starts at most once per
		// fragment instance, even if the view is recreated.
		if (!avatarMissing&&!avatarUploading) {
			Log.d(RegisterBaseFragment.class.getSimpleName(),
					"uploadAvatar");
			avatarUploading = true;

			RegisterBaseFragment$BitmapDownloadTask avatarDownloadTask = new RegisterBaseFragment$BitmapDownloadTask(this);
			avatarDownloadTask.execute(avatarUrl);
		}
		return root;

	}

	@Override
	public void onPause() {
		super.onPause();
        pendingUpdate = false;
        // Pairs with the registration in onResume, so avatar broadcasts are handled only while the
        // fragment is resumed.
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(changeAvatarReceiver);
	}

	@Override
	public void onResume() {
		super.onResume();
        // Because onPause clears the flag, the spinner shows here only if pendingUpdate was set
        // again after the last pause.
        if (pendingUpdate) {
            progressBar.setVisibility(View.VISIBLE);
            avatarPlaceholder.setVisibility(View.GONE);
        }
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(changeAvatarReceiver, new IntentFilter(
                "update_avatar"));
    }
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if (avatarHelper != null) {
			avatarHelper.saveInstanceState(outState);
		}
	}

	@Override
	public void onStop() {
		super.onStop();
		handleStop();
	}

	/**
	 * Both the stored path and the stored URI must be non-null, otherwise the view is left as it
	 * was. Setting avatarChanged keeps a later failure from covering this avatar with the
	 * placeholder.
	 */
	public final void restoreChangeAvatar() {
		String changedAvatarPath = UserStore.getInstance(getActivity())
				.getRegisterChangeAvatar();
		String changedAvatarUri = UserStore.getInstance(getActivity())
				.getRegisterChangeAvatarUri();
		if (changedAvatarPath != null && changedAvatarUri != null) {
			avatarChanged = true;
			avatarMissing = false;
			avatarPath = changedAvatarPath;
			Utils.setImageUri(avatarView,
					Uri.parse(changedAvatarUri));
			progressBar.setVisibility(View.GONE);
			avatarPlaceholder.setVisibility(View.GONE);
		}
	}

	/**
	 * 保存登录token后获取个人资料
	 */
	public final void loadProfile() {
		// The order is to clear the earlier login, save the new token, then fetch the profile;
		// ProfileCallbacks continues with requestBindInfo.
		if (oAuthToken != null) {
			AuthHelper.getInstance().clearLogin();
			String oAuthTokenSerialized = oAuthToken.getOAuthTokenSerialized();
			Preferences.getInstance(getActivity()).saveOAuthToken(oAuthTokenSerialized);
			new ProfileRequest(getActivity(), getLoaderManager(),
					new RegisterBaseFragment$ProfileCallbacks(this)).perform();
		}
	}
	
	/**
	 * 保存登录token后获取自己的信息 (the SelfInfo that getSelf reads); then on as after loadProfile
	 */
	public final void selfRequest() {
		// Same order as loadProfile, except that SelfCallbacks also keeps the self info before
		// requesting the bindings.
		if (oAuthToken != null) {
			AuthHelper.getInstance().clearLogin();
			Preferences.getInstance(getActivity()).saveOAuthToken(oAuthToken.getOAuthTokenSerialized());
			new SelfRequest(getActivity(), getLoaderManager(), new SelfCallbacks(this)).perform();
		}
	}

	/**
	 * Last step of the sign-up chain, reached from UpdateAppVersionCallbacks whether or not the
	 * report succeeded. The follow request has no callbacks, so its outcome is not observed, and
	 * the follow time and all five load indexes are written regardless.
	 */
	public void followChannelsAndSavePrefs() {
    	String[] apiString = ChannelUtil.getFollowChannels();
    	
		// With no channels to follow, only the preferences are written.
		if (apiString != null) {
			FollowRequest request = new FollowRequest(getActivity(), getLoaderManager(), null);
			request.follow(apiString);
		}
    	Preferences.getInstance(AppContext.getContext()).setFollowTime(System.currentTimeMillis());
    	Preferences.getInstance(getActivity())
        .setHotLiveLoadIndex(1);
    	Preferences.getInstance(getActivity())
    	.setHotUserLoadIndex(1);
    	Preferences.getInstance(getActivity())
    	.setNewLiveLoadIndex(1);
    	Preferences.getInstance(getActivity())
        .setLiveListenLoadIndex(1);
    	Preferences.getInstance(getActivity())
        .setLivePlayLoadIndex(1);
    }

	/**
	 * 头像获取或上传失败时显示占位图
	 */
	static void showAvatarPlaceholder(RegisterBaseFragment fragment) {
		// Ignored when the fragment is not resumed or the avatar has already changed; otherwise it
		// marks the avatar missing and runs at most once until avatarChanged is cleared.
		if (fragment.isResumed() && !fragment.avatarChanged) {
			fragment.avatarChanged = true;
			fragment.avatarMissing = true;
			fragment.handler.post(new RegisterBaseFragment$ShowPlaceholderRunnable(fragment));
		}
	}

	/**
	 * 获取个人资料失败：清除token并返回登录页
	 */
	static void handleProfileFailure(RegisterBaseFragment fragment) {
		// The toast is queued on the handler while the token is cleared at once; a fragment that
		// is not resumed stays where it is and only loses the token.
		fragment.handler.post(new RegisterBaseFragment$DismissLoadingRunnable(fragment));
		Preferences.getInstance(fragment.getActivity()).clearOAuthToken();
		if (fragment.isResumed()) {
			LoginConnectActivity.start(fragment.getActivity());
			fragment.getActivity().finish();
		}
	}

	/**
	 * 上报当前应用版本
	 */
	static void updateAppVersion(RegisterBaseFragment fragment) {
		// If the package lookup fails, the default PackageInfo remains and its versionName is sent
		// as it is.
		PackageInfo info = new PackageInfo();
		try {
			info = AppContext.getContext().getPackageManager().getPackageInfo("me.papa", 0);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		new UpdateAppVersionRequest(fragment.getActivity(), fragment.getLoaderManager(),
				new UpdateAppVersionCallbacks(fragment, (byte) 0)).perform("1.0.0", info.versionName);
	}

	/**
	 * The keyboard of the name and description fields goes when the screen stops.
	 */
	private void handleStop() {
		// Called from onStop.
		hideKeyboard();
	}

	/**
	 * The new account's own info is kept (getSelf reads it) with its user, then the bindings are
	 * requested; a failure or an answer without a user ends as a failed profile does.
	 */
	private static final class SelfCallbacks extends AbstractApiCallbacks<SelfInfo> {
		private final RegisterBaseFragment fragment;

		SelfCallbacks(RegisterBaseFragment fragment) {
			this.fragment = fragment;
		}

		@Override
		protected void onSuccess(SelfInfo self) {
			// Same test as in ProfileCallbacks: a response without a user counts as a failure.
			if (self != null && self.getUser() != null) {
				AuthHelper.getInstance().saveSelf(self);
				AuthHelper.getInstance().saveCurrentUser(self.getUser());
				fragment.requestBindInfo();
			} else {
				handleProfileFailure(fragment);
			}
		}

		@Override
		protected void onError(ApiResponse<SelfInfo> response) {
			handleProfileFailure(fragment);
		}
	}

	/**
	 * The new account's bindings: their states are kept, bindPending tells whether a mobile number
	 * is bound, and the sign-up goes on with reporting the app version.
	 */
	private static final class BindInfoCallbacks extends AbstractApiCallbacks<BindInfo> {
		private final RegisterBaseFragment fragment;

		BindInfoCallbacks(RegisterBaseFragment fragment, byte unused) {
			this.fragment = fragment;
		}

		@Override
		protected void onSuccess(BindInfo bindInfo) {
			// A null bindInfo skips every status update, but the chain still continues to
			// updateAppVersion.
			if (bindInfo != null) {
				if (bindInfo.getWeibo() != null) {
					Variables.setBindSinaStatus(bindInfo.getWeibo().getStatus());
				}
				if (bindInfo.getQQconnect() != null) {
					Variables.setBindQQStatus(bindInfo.getQQconnect().getStatus());
				}
				if (bindInfo.getMobile() != null) {
					Variables.setBindMobileStatus(bindInfo.getMobile().getStatus());
					// equals is case-sensitive, so only the exact string "Binded" gives true, and
					// a null status gives false.
					fragment.bindPending = "Binded".equals(bindInfo.getMobile().getStatus());
				}
				if (bindInfo.getRenren() != null) {
					Variables.setBindRenrenStatus(bindInfo.getRenren().getStatus());
				}
			}
			updateAppVersion(fragment);
		}

		@Override
		protected void onError(ApiResponse<BindInfo> response) {
			// An error continues the chain as well, so the bind-info request does not stop the
			// sign-up.
			updateAppVersion(fragment);
		}
	}

	/**
	 * The app version is reported for the new account (and kept when the server took it); either
	 * way the sign-up ends by following the channels and saving the prefs.
	 */
	private static final class UpdateAppVersionCallbacks extends AbstractApiCallbacks<Meta> {
		private final RegisterBaseFragment fragment;

		UpdateAppVersionCallbacks(RegisterBaseFragment fragment, byte unused) {
			this.fragment = fragment;
		}

		@Override
		protected void onSuccess(Meta meta) {
			// The saved value comes from Utils.getVersionName, not from the PackageInfo that was
			// sent.
			Preferences.getInstance().saveVersionCode(Utils.getVersionName());
			fragment.followChannelsAndSavePrefs();
		}

		@Override
		protected void onError(ApiResponse<Meta> response) {
			fragment.followChannelsAndSavePrefs();
		}
	}

}
