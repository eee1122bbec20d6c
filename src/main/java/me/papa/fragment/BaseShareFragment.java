/*
 * Provides the shared base for share and invite screens. It inflates one layout with a text box,
 * an avatar, a length counter and a progress bar, and keeps the typed length checked against a
 * limit that enables or disables the submit button. Two API callback classes report invite and
 * share results with toasts. A key-value template is parsed from preferences in onCreate and read
 * through getTemplateValue. Static helpers start a share: most pack a post into a Bundle and open
 * ShareFragment or ShareContactsFragment in a new activity, while the Qzone and QQ helpers call
 * the SDK directly and release it when it reports an outcome.
 */
package me.papa.fragment;

import android.app.Activity;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.tencent.connect.share.QQShare;
import com.tencent.connect.share.QzoneShare;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.Tencent;
import com.tencent.tauth.UiError;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import me.papa.AppContext;
import me.papa.Preferences;
import me.papa.R;
import me.papa.actionbar.ActionBarConfigurer;
import me.papa.api.ApiResponse;
import me.papa.api.AbstractApiCallbacks;
import me.papa.http.ResponseMessage;
import me.papa.login.utils.QQApiUtil;
import me.papa.model.Meta;
import me.papa.model.PostInfo;
import me.papa.service.CustomObjectMapper;
import me.papa.utils.FragmentUtils;
import me.papa.utils.StringUtils;
import me.papa.utils.Toaster;
import me.papa.widget.ActionbarButton;
import me.papa.widget.image.PaImageView;

public class BaseShareFragment extends BaseFragment {

	/**
	 * Keys for the arguments Bundle that the static share helpers fill before opening a fragment.
	 */
	public final static String ARGUMENTS_KEY_EXTRA_SHARE_TYPE = "me.papa.fragment.ShareBaseFragment.ARGUMENTS_KEY_EXTRA_SHARE_TYPE";
	public final static String ARGUMENTS_KEY_EXTRA_SHARE_TITLE = "me.papa.fragment.ShareBaseFragment.ARGUMENTS_KEY_EXTRA_SHARE_TITLE";
	public final static String ARGUMENTS_KEY_EXTRA_SHARE_USER_ID = "me.papa.fragment.ShareBaseFragment.ARGUMENTS_KEY_EXTRA_SHARE_USER_ID";
	public final static String ARGUMENTS_KEY_EXTRA_SHARE_PAPA_USER = "me.papa.fragment.ShareBaseFragment.ARGUMENTS_KEY_EXTRA_ARGUMENTS_KEY_EXTRA_SHARE_PAPAUSER";
	public final static String ARGUMENTS_KEY_EXTRA_SHARE_POSTID = "me.papa.fragment.ShareBaseFragment.ARGUMENTS_KEY_EXTRA_ARGUMENTS_KEY_EXTRA_SHARE_POSTID";
	public final static String ARGUMENTS_KEY_EXTRA_SHARE_PHOTOURL = "me.papa.fragment.ShareBaseFragment.ARGUMENTS_KEY_EXTRA_ARGUMENTS_KEY_EXTRA_SHARE_PHOTOURL";
	public final static String ARGUMENTS_KEY_EXTRA_SHARE_CAPTION = "me.papa.fragment.ShareBaseFragment.ARGUMENTS_KEY_EXTRA_SHARE_CAPITON";
	public final static String ARGUMENTS_KEY_EXTRA_INVITEES = "me.papa.fragment.ShareBaseFragment.ARGUMENTS_KEY_EXTRA_INVITE_USERNAME";
	public final static String ARGUMENTS_KEY_EXTRA_INVITE_TYPE = "me.papa.fragment.ShareBaseFragment.ARGUMENTS_KEY_EXTRA_INVITE_TYPE";
	public final static String ARGUMENTS_KEY_EXTRA_INVITE_MODE = "me.papa.fragment.ShareBaseFragment.ARGUMENTS_KEY_EXTRA_INVITE_MODE";
	public final static String ARGUMENTS_KEY_EXTRA_INVITE_LIST = "me.papa.fragment.ShareBaseFragment.ARGUMENTS_KEY_EXTRA_INVITE_LIST";
	public static final String ARGUMENTS_KEY_EXTRA_SHARE_POST_NO_AUDIO = "me.papa.fragment.ShareBaseFragment.ARGUMENTS_KEY_EXTRA_SHARE_POST_NO_AUDIO";
	/**
	 * Value of Meta.getMsg() that both callback classes treat as success; any other message, or a
	 * null Meta, is reported as an error.
	 */
	public final static String SUCCESS_MSG = "OK";

	protected String postId;
	protected String authorName;
	protected String imageUrl;
	protected String postUrl;
	protected String title;
	protected String caption;
	protected String shareType;
	protected Bundle arguments;
	protected EditText editText;
	protected PaImageView avatarView;
	protected String defaultText = "";
	protected TextView limitTextView;
	protected ActionbarButton submitButton;
	protected ProgressBar progressBar;
	/**
	 * Character limit checked by initLimitText; 110 unless changed.
	 */
	protected int maxLength = 110;
	/**
	 * Length of the edit text's current content, set by the text watcher before each initLimitText
	 * call.
	 */
	protected int currentLength;
	/**
	 * Replaced by initReadTemplate when a stored template parses; otherwise it stays an empty map.
	 */
	public Map<String, String> template = new HashMap<String, String>();
	protected boolean noAudio;

	@Override
	public ActionBarConfigurer getActionBarConfigurer() {
		return null;
	}

	/**
	 * Hook called from onCreateView once the views are found and arguments is set; empty here.
	 */
	public void initBundle() {

	}

	/**
	 * Recomputes the counter and submit state from currentLength and maxLength; submitButton and
	 * limitTextView must be set before the first call.
	 */
	public void initLimitText() {
		if (currentLength > 0) {
			if (maxLength >= currentLength) {
				submitButton.setEnabled(true);
				limitTextView.setTextColor(getResources().getColor(R.color.dark_gray));
			} else if (maxLength < currentLength) {
				submitButton.setEnabled(false);
				limitTextView.setTextColor(getResources().getColor(R.color.red));
			}
			// Shows the remaining characters, negative when over: with a limit of 110 and 120
			// typed, the counter reads -10 in red and submit is disabled.
			limitTextView.setText("" + (maxLength - currentLength));
		} else {
			// Empty text shows the full limit and keeps submit disabled.
			limitTextView.setText("" + maxLength);
			submitButton.setEnabled(false);
		}
	}

	/**
	 * Reports the result of an invite request, closing the hosting activity on success.
	 */
	protected class InviteCallbacks extends AbstractApiCallbacks<Meta> {
		@Override
		protected void onResponse(final ApiResponse<Meta> response) {
			// The toast is posted through handler rather than shown directly inside the callback.
			handler.post(new Runnable() {
				@Override
				public void run() {
					// Prefers the server's error text; a null response or an empty description
					// falls back to the generic invite error.
					if (response == null || TextUtils.isEmpty(response.getErrorDescription())) {
						Toaster.toastLong(R.string.invite_toast_err);
					} else {
						Toaster.toastLong(response.getErrorDescription());
					}

				}
			});

		}

		@Override
		protected void onSuccess(final Meta meta) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					// Success needs a non-null Meta whose message equals SUCCESS_MSG; anything
					// else shows the invite error.
					if (meta != null && StringUtils.equals(meta.getMsg(), SUCCESS_MSG)) {
						onSubmitSuccess();
						Toaster.toastLong(R.string.invite_toast);
						// The activity is finished only after onSubmitSuccess has run and the
						// toast is shown.
						getActivity().finish();
					} else {
						Toaster.toastLong(R.string.invite_toast_err);
					}
				}
			});
		}
	}

	public void initReadTemplate() {
		String temp = Preferences.getInstance().getTemplate();
		if (!TextUtils.isEmpty(temp)) {
			try {
				// A parse failure is printed and leaves the current map in place.
				template = (Map<String, String>) CustomObjectMapper.getInstance().readValue(temp, Map.class);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	public void initTextChange() {
		editText.addTextChangedListener(new TextWatcher() {
			@Override
			public void afterTextChanged(Editable s) {
				// Empty or cleared text counts as zero, which initLimitText treats as nothing to
				// submit.
				if (!TextUtils.isEmpty(s.toString())) {
					currentLength = s.toString().length();
				} else {
					currentLength = 0;
				}
				initLimitText();

			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {

			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {

			}
		});
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// The template is parsed before super.onCreate, so it is ready before any later view setup
		// reads it.
		initReadTemplate();
		super.onCreate(savedInstanceState);
	}

	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		final View v = inflater.inflate(R.layout.fragment_share, container, false);
		editText = (EditText) v.findViewById(R.id.shareEditText);
		avatarView = (PaImageView) v.findViewById(R.id.user_avatar);
		limitTextView = (TextView) v.findViewById(R.id.length_limit);
		progressBar = (ProgressBar) v.findViewById(R.id.share_progress);
		// Arguments are stored before initBundle so the hook can read them.
		arguments = getArguments();
		initBundle();
		return v;
	}

	/**
	 * Hook run on a successful invite, before the toast and before the activity finishes; empty
	 * here.
	 */
	protected void onSubmitSuccess() {

	}

	protected void initsubmit() {

	}

	/**
	 * Reports the result of a share request and leaves the screen on success.
	 */
	protected class ShareCallbacks extends AbstractApiCallbacks<Meta> {

		@Override
		public void onRequestFinished() {
			submitButton.setEnabled(true);
		}

		@Override
		public void onRequestStart() {
			// Submit is disabled while a request is in flight and re-enabled when it ends, so the
			// same share cannot be sent twice at once.
			submitButton.setEnabled(false);
		}

		@Override
		protected void onResponse(final ApiResponse<Meta> response) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					// Error display is left to ResponseMessage, with the generic share error as
					// fallback.
					ResponseMessage.show(response, R.string.share_toast_err);

				}
			});

		}

		@Override
		protected void onSuccess(final Meta meta) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					if (meta != null && StringUtils.equals(meta.getMsg(), SUCCESS_MSG)) {
						Toaster.toastLong(R.string.share_success);
						// Leaves the screen through the activity's back handling after a
						// successful share.
						getActivity().onBackPressed();
					} else {
						Toaster.toastLong(R.string.share_toast_err);
					}
				}
			});
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		// The keyboard is hidden on both pause and stop so it does not stay open over the next
		// screen.
		hideKeyboard();
	}

	@Override
	public void onStop() {
		super.onStop();
		hideKeyboard();
	}

	protected String getTemplateValue(String key) {
		// Returns null for a missing key, an empty value or a null map, so callers need only one
		// null check.
		if (template != null && !TextUtils.isEmpty(template.get(key))) {
			return template.get(key);
		}
		return null;
	}

	/**
	 * Opens ShareFragment in a new activity with post id, large image, author id and name, a share
	 * type string and optional title and caption.
	 */
	public static void shareToSina(Activity activity, PostInfo post) {
		Bundle bundle = new Bundle();
		bundle.putString(ARGUMENTS_KEY_EXTRA_SHARE_POSTID, post.getId());
		bundle.putString(ARGUMENTS_KEY_EXTRA_SHARE_PHOTOURL, post.getImageLarge());
		bundle.putString(ARGUMENTS_KEY_EXTRA_SHARE_USER_ID, post.getAuthor().getId());
		bundle.putString(ARGUMENTS_KEY_EXTRA_SHARE_PAPA_USER, post.getAuthor().getName());
		bundle.putString(ARGUMENTS_KEY_EXTRA_SHARE_TYPE, "sina_weibo");
		// Here the no-audio flag comes from isAudioAvailable, while the other helpers test for a
		// null audio or zero length.
		bundle.putBoolean(ARGUMENTS_KEY_EXTRA_SHARE_POST_NO_AUDIO, !post.isAudioAvailable());

		if (!TextUtils.isEmpty(post.getTitle())) {
			bundle.putString(ARGUMENTS_KEY_EXTRA_SHARE_TITLE, post.getTitle());

		}
		if (!TextUtils.isEmpty(post.getCaption())) {
			bundle.putString(ARGUMENTS_KEY_EXTRA_SHARE_CAPTION, post.getCaption());
		}
		FragmentUtils.navigateToInNewActivity(activity, new ShareFragment(), bundle);
	}

	public static void shareToRenren(Activity activity, PostInfo post) {
		Bundle bundle = new Bundle();
		bundle.putString(ARGUMENTS_KEY_EXTRA_SHARE_POSTID, post.getId());
		bundle.putString(ARGUMENTS_KEY_EXTRA_SHARE_PHOTOURL, post.getImageLarge());
		bundle.putString(ARGUMENTS_KEY_EXTRA_SHARE_USER_ID, post.getAuthor().getId());
		bundle.putString(ARGUMENTS_KEY_EXTRA_SHARE_PAPA_USER, post.getAuthor().getName());
		bundle.putString(ARGUMENTS_KEY_EXTRA_SHARE_TYPE, "renren");
		bundle.putBoolean(ARGUMENTS_KEY_EXTRA_SHARE_POST_NO_AUDIO, post.getAudio() == null || post.getAudio().getLength() == 0);
		// Unlike the other helpers, a non-null but empty caption is still stored here.
		if (post.getCaption() != null) {
			bundle.putString(ARGUMENTS_KEY_EXTRA_SHARE_CAPTION, post.getCaption());
		}

		FragmentUtils.navigateToInNewActivity(activity, new ShareFragment(), bundle);
	}

	public static void shareToQQWeibo(Activity activity, PostInfo post) {
		Bundle bundle = new Bundle();
		bundle.putString(ARGUMENTS_KEY_EXTRA_SHARE_POSTID, post.getId());
		bundle.putString(ARGUMENTS_KEY_EXTRA_SHARE_PHOTOURL, post.getImageLarge());
		bundle.putString(ARGUMENTS_KEY_EXTRA_SHARE_USER_ID, post.getAuthor().getId());
		bundle.putString(ARGUMENTS_KEY_EXTRA_SHARE_PAPA_USER, post.getAuthor().getName());
		bundle.putString(ARGUMENTS_KEY_EXTRA_SHARE_TYPE, "qq_weibo");
		bundle.putBoolean(ARGUMENTS_KEY_EXTRA_SHARE_POST_NO_AUDIO, post.getAudio() == null || post.getAudio().getLength() == 0);
		if (!TextUtils.isEmpty(post.getCaption())) {
			bundle.putString(ARGUMENTS_KEY_EXTRA_SHARE_CAPTION, post.getCaption());
		}

		FragmentUtils.navigateToInNewActivity(activity, new ShareFragment(), bundle);
	}

	public static void shareToQzone(Activity activity, PostInfo post) {
		// Returns without sharing when there is no post or its id is empty.
		if (post == null || TextUtils.isEmpty(post.getId())) {
			return;
		}
		Bundle params = new Bundle();
		// Keys follow the SDK's share parameters; targetUrl is the post page built from the id,
		// and the large image is the only entry in the image list.
		params.putInt("req_type", 1);
		params.putString("title", AppContext.getString(R.string.share_title, post.getAuthor().getName()));
		params.putString("summary", post.getCaption());
		params.putString("targetUrl", "http://sharehost.example/post/" + post.getId());
		ArrayList<String> imageUrls = new ArrayList<String>();
		imageUrls.add(post.getImageLarge());
		params.putStringArrayList("imageUrl", imageUrls);
		params.putInt("cflag", 0);

		final Tencent tencent = QQApiUtil.getTencent();

		final QzoneShare qzoneShare = new QzoneShare(activity, tencent.getQQToken());
		// Error, completion and cancel each release both the share object and the Tencent
		// instance.
		qzoneShare.shareToQzone(activity, params, new IUiListener() {
			@Override
			public void onError(UiError error) {
				qzoneShare.releaseResource();
				tencent.releaseResource();
			}

			@Override
			public void onComplete(Object response) {
				qzoneShare.releaseResource();
				tencent.releaseResource();
			}

			@Override
			public void onCancel() {
				qzoneShare.releaseResource();
				tencent.releaseResource();
			}
		});

	}

	public static void shareToQQFriend(final Activity activity, PostInfo post) {
		if (post == null || TextUtils.isEmpty(post.getId())) {
			return;
		}

		// Builds the summary as title, a space, then caption: title "Hi" and caption "there" give
		// "Hi there", a title alone gives "Hi " with its trailing space, and neither gives an
		// empty string.
		String title = post.getTitle();
		String caption = post.getCaption();
		if (TextUtils.isEmpty(title)) {
			if (TextUtils.isEmpty(caption)) {
				caption = "";
			}
		} else {
			caption = TextUtils.isEmpty(caption) ? title + " " : title + " " + caption;
		}
		// Keep the QQ summary short
		if (caption.length() > 30) {
			// Cuts to 29 characters plus an ellipsis, so a 35-character summary becomes exactly 30
			// characters.
			caption = caption.substring(0, 29) + "\u2026";
		}

		Bundle params = new Bundle();
		params.putInt("req_type", 1);
		params.putString("title", AppContext.getString(R.string.share_wechat_post_title));

		// An empty summary is left out of params.
		if (!TextUtils.isEmpty(caption)) {
			params.putString("summary", caption);
		}

		params.putString("targetUrl", "http://sharehost.example/post/" + post.getId());

		// Unlike the Qzone helper, imageUrl is a single string, not a list.
		params.putString("imageUrl", post.getImageLarge());
		params.putString("appName", AppContext.getString(R.string.app_name));
		params.putInt("cflag", 0);
		final Tencent tencent = QQApiUtil.getTencent();

		final QQShare qqShare = new QQShare(activity, tencent.getQQToken());

		qqShare.shareToQQ(activity, params, new IUiListener() {
			@Override
			public void onError(UiError error) {
				qqShare.releaseResource();
				tencent.releaseResource();
			}

			@Override
			public void onComplete(Object response) {
				qqShare.releaseResource();
				tencent.releaseResource();
			}

			@Override
			public void onCancel() {
				qqShare.releaseResource();
				tencent.releaseResource();
			}
		});
	}

	public static void shareToContacts(Activity activity, PostInfo post) {
		Bundle bundle = new Bundle();
		bundle.putString("post_url", String.format("http://%s/%s/%s", "sharehost.example", "post", post.getId()));

		bundle.putString("author", post.getAuthor().getName());
		bundle.putBoolean(ARGUMENTS_KEY_EXTRA_SHARE_POST_NO_AUDIO, post.getAudio() == null || post.getAudio().getLength() == 0);
		if (!TextUtils.isEmpty(post.getCaption())) {
			bundle.putString(ARGUMENTS_KEY_EXTRA_SHARE_CAPTION, post.getCaption());

		}
		// The contacts screen receives the link, the author name, the no-audio flag and any
		// caption, but no post id or image.
		FragmentUtils.navigateToInNewActivity(activity, new ShareContactsFragment(), bundle);
	}

}
