/*
 * Signs a user in with a mobile number and password. onCreate picks the prefilled number from the
 * arguments, the saved default or the SIM line number, and onCreateView binds the views and wires
 * focus, editor and click listeners. attemptLogin checks the fields, hashes the password with MD5
 * and sends a MobileLoginRequest. Its MobileLoginCallbacks either save the OAuth token and run
 * AfterLoginUtil, or turn the server error into a toast or a move to the set-password screen. The
 * clickLock flag is shared by these steps so that a second login cannot start while one is
 * running.
 */
package me.papa.login.fragment;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.TextView.OnEditorActionListener;

import me.papa.AppContext;
import me.papa.Preferences;
import me.papa.R;
import me.papa.actionbar.ActionBarConfigurer;
import me.papa.api.ApiResponse;
import me.papa.api.AbstractApiCallbacks;
import me.papa.fragment.BaseFragment;
import me.papa.fragment.LoadingDialogFragment;
import me.papa.login.request.MobileLoginRequest;
import me.papa.login.utils.AfterLoginUtil;
import me.papa.model.OAuthToken;
import me.papa.service.AuthHelper;
import me.papa.service.PushService;
import me.papa.utils.FragmentUtils;
import me.papa.utils.NetworkUtil;
import me.papa.utils.StringUtils;
import me.papa.utils.Toaster;
import me.papa.utils.Utils;

public class LoginMobileFragment extends BaseFragment {

	private EditText phoneInput;

	private EditText passwordInput;

	private TextView loginButton;

	private ImageView clearButton;

	private TextView resetPasswordButton;

	/**
	 * Number shown in the phone field. onCreate sets it, and bindViews reads it later.
	 */
	private String initialPhone;

	public boolean isClickLock() {
		return clickLock;
	}

	/**
	 * True while a login request is in flight, and attemptLogin returns early while it is set. It
	 * is cleared when there is no network, when the request fails and when AfterLoginUtil fails,
	 * but not on success.
	 */
	private boolean clickLock;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Bundle arguments = getArguments();
		// An explicit "phone_number" argument wins even when its value is null. The fallback chain
		// runs only when the key is absent.
		if (arguments != null && arguments.containsKey("phone_number")) {
			initialPhone = arguments.getString("phone_number");
		} else {
			initialPhone = Preferences.getInstance().getDefaultMobile();
			if (TextUtils.isEmpty(initialPhone)) {
				// Last fallback is the device's own line number from TelephonyManager, which may
				// itself be empty or null.
				initialPhone = ((TelephonyManager) AppContext.getContext()
						.getSystemService(Context.TELEPHONY_SERVICE)).getLine1Number();
			}
			// Strip the country code prefix
			if (!TextUtils.isEmpty(initialPhone)) {
				// "86" is tested before "+86", so "+8613800000000" reaches the second branch and
				// becomes "13800000000". "8613800000000" takes the first branch and gives the same
				// result.
				if (initialPhone.startsWith("86")) {
					initialPhone = initialPhone.substring(2);
				} else if (initialPhone.startsWith("+86"))
					initialPhone = initialPhone.substring(3);
			}
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View fragmentRoot = inflater.inflate(getLayoutResource(), container, false);
		bindViews(fragmentRoot);
		setPhoneFocusListener();
		setEditorActionListeners();
		// The lock is reset for each new view, so a lock left over from an earlier view lifetime
		// does not block login.
		setClickLock(false);
		requestFocusDelayed(phoneInput);
		return fragmentRoot;
	}

	@Override
	public void onPause() {
		super.onPause();
		// Hides the soft keyboard opened by the focus listener or by the delayed focus request.
		hideKeyboard();
	}

	@Override
	public ActionBarConfigurer getActionBarConfigurer() {
		return new StandardActionBar() {
			@Override
			public boolean showBackButton() {
				return true;
			}

			@Override
			public String getTitle() {
				return AppContext.getString(R.string.mobile_login);
			}
		};
	}

	@Override
	protected int getLayoutResource() {
		return R.layout.fragment_login_mobile;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.login_button:
				attemptLogin();
				break;
			case R.id.reset_password:
				Bundle bundle = new Bundle();
				// The mobile_binded_but_not_registered failure path uses the same bind_source
				// value, 9, and also passes the typed number.
				bundle.putInt("bind_source", 9);
				FragmentUtils.navigateToWithAnimations(getFragmentManager(), new FillInPhoneNumberFragment(), bundle);
				break;
			case R.id.clear:
				phoneInput.setText("");
				break;
		}
	}

	private void bindViews(View fragmentRoot) {
		phoneInput = (EditText) fragmentRoot.findViewById(R.id.phone_number);
		clearButton = (ImageView) fragmentRoot.findViewById(R.id.clear);
		passwordInput = (EditText) fragmentRoot.findViewById(R.id.password);
		loginButton = (TextView) fragmentRoot.findViewById(R.id.login_button);
		resetPasswordButton = (TextView) fragmentRoot.findViewById(R.id.reset_password);
		// Relies on onCreate having set initialPhone first. If initialPhone is null, the field
		// stays empty.
		phoneInput.setText(initialPhone);
		clearButton.setOnClickListener(this);
		loginButton.setOnClickListener(this);
		resetPasswordButton.setOnClickListener(this);
	}

	private void setPhoneFocusListener() {
		phoneInput.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (hasFocus) {
					// The clear button is visible only while the phone field has focus.
					clearButton.setVisibility(View.VISIBLE);
					showKeyboard();
				} else {
					clearButton.setVisibility(View.INVISIBLE);
				}
			}
		});
	}

	private void setEditorActionListeners() {
		phoneInput.setOnEditorActionListener(new OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				// IME_NULL covers the Enter key. Returning false still lets the default editor
				// handling run.
				if (actionId == EditorInfo.IME_NULL || actionId == EditorInfo.IME_ACTION_NEXT) {
					passwordInput.setFocusable(true);
					passwordInput.requestFocus();
					passwordInput.setFocusableInTouchMode(true);
				}
				return false;
			}
		});

		passwordInput.setOnEditorActionListener(new OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				// Enter or the keyboard's Go action submits the form the same way the login button
				// does.
				if (actionId == EditorInfo.IME_NULL || actionId == EditorInfo.IME_ACTION_GO) {
					attemptLogin();
				}
				return false;
			}
		});
	}

	private String getPhoneNumber() {
		return phoneInput.getText().toString();
	}

	private String getPassword() {
		return passwordInput.getText().toString();
	}

	private void attemptLogin() {
		if (TextUtils.isEmpty(getPhoneNumber())) {
			Toaster.toastShort(R.string.login_phone_null);
		} else if (TextUtils.isEmpty(getPassword())) {
			Toaster.toastShort(R.string.login_password_null);
		} else {
			// Only the MD5 digest of the password is sent. An empty digest skips login with no
			// toast.
			String md5 = Utils.stringToMD5(getPassword());
			if (!TextUtils.isEmpty(md5)) {
				// The lock is checked after the field checks, so the empty-field toasts still
				// appear while a request is running.
				if (isClickLock()) {
					return;
				}
				setClickLock(true);
				// The number is saved before the request, so it is prefilled next time even if the
				// login fails.
				Preferences.getInstance().saveDefaultMobile(getPhoneNumber());
				if (NetworkUtil.hasConnection()) {
					new MobileLoginRequest(getActivity(), getLoaderManager(), new MobileLoginCallbacks()).perform(
							getPhoneNumber(), md5);
				} else {
					// No request was sent, so the lock is released at once.
					setClickLock(false);
					Toaster.toastShort(R.string.error_network_unknown);
				}
			}
		}
	}

	private class MobileLoginCallbacks extends AbstractApiCallbacks<OAuthToken> {

		@Override
		public void onRequestStart() {
			// Shows the loading dialog tagged with getSimpleName(). Every dismissLoading call uses
			// the same tag to find it.
			handler.post(new Runnable() {
				@Override
				public void run() {
					LoadingDialogFragment.newInstance(R.string.login_dialog_message).showLoading(getFragmentManager(),
							getSimpleName());
				}
			});
		}

		@Override
		protected void onRequestFail(final ApiResponse<OAuthToken> response) {
			// The lock is released before the isResumed check, so the user can retry even when the
			// failure arrived while the fragment was paused.
			setClickLock(false);
			if (isResumed()) {
				handler.post(new Runnable() {
					@Override
					public void run() {
						LoadingDialogFragment.dismissLoading(getFragmentManager(), getSimpleName());
						// A null response counts as a generic failure. Otherwise the error
						// description picks the message, compared without regard to case.
						if (response == null) {
							showErrorToast(R.string.login_failed);
						} else if (StringUtils.equalsIgnoreCase(response.getErrorDescription(), "user_not_exist")) {
							showErrorToast(R.string.mobile_not_exist);
						} else if (StringUtils.equalsIgnoreCase(response.getErrorDescription(), "invalid_password")) {
							showErrorToast(R.string.account_valid_err);
						} else if (StringUtils.equalsIgnoreCase(response.getErrorDescription(),
								"mobile_binded_but_not_registered")) {
							// The number is bound but has no password, so the user is sent to set
							// one with the typed number prefilled.
							Toaster.toastShort(R.string.mobile_bound_set_password);
							Bundle args = new Bundle();
							args.putInt("bind_source", 9);
							args.putString("phone_number", getPhoneNumber());
							FragmentUtils.navigateToWithAnimations(getFragmentManager(),
									new FillInPhoneNumberFragment(), args);
						} else {
							showErrorToast(R.string.login_failed);
						}
					}
				});
			}
		}

		@Override
		protected void onRequestSuccess(OAuthToken token) {
			// Earlier login state is cleared before the new token is serialized, saved and set as
			// a cookie. Push registration then runs, and AfterLoginUtil finishes setup while the
			// loading dialog stays up.
			AuthHelper.getInstance().clearLogin();
			String json = token.getOAuthTokenSerialized();
			Preferences.getInstance().saveOAuthToken(json);
			AuthHelper.getInstance().saveTokenCookie(token);
			PushService.getInstance().registPush();
			startAfterLogin();
		}
	}

	private void showErrorToast(final int resId){
		handler.post(new Runnable() {
			@Override
			public void run(){
				LoadingDialogFragment.dismissLoading(getFragmentManager(),getSimpleName());
				Toaster.toastLong(resId);
			}
		});
	}

	private void startAfterLogin() {
		// If the fragment has no activity, AfterLoginUtil is not started.
		if (getActivity() != null) {
			new AfterLoginUtil(getActivity(), getLoaderManager(), new AfterLoginUtil.AfterLoginListener() {
				@Override
				public void onSuccess() {
					LoadingDialogFragment.dismissLoading(getFragmentManager(), getSimpleName());
					// sendBroadcastSync delivers the finish action to local receivers before it
					// returns.
					LocalBroadcastManager.getInstance(AppContext.getContext()).sendBroadcastSync(
							new Intent("me.papa.LoginRegisterActivity.ACTION_FINISH_LOGIN"));
				}

				@Override
				public void onFail() {
					setClickLock(false);
					// When the fragment is paused, only the dialog is dismissed and no toast is
					// shown.
					if (isResumed()) {
						showErrorToast(R.string.login_failed);
					} else {
						LoadingDialogFragment.dismissLoading(getFragmentManager(), getSimpleName());
					}
				}
			}).init();
		}
	}

	public void setClickLock(boolean isClickLock) {
		this.clickLock = isClickLock;
	}

	private void requestFocusDelayed(final EditText field) {
		// Runs 400 ms later, then moves the caret to the end of any prefilled text. An 11-digit
		// number gets selection 11.
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				field.setFocusable(true);
				field.setFocusableInTouchMode(true);
				field.requestFocus();
				showKeyboard();
				int length = field.getText().toString().length();
				if (length > 0) {
					field.setSelection(length);
				}
			}
		}, 400);
	}
}
