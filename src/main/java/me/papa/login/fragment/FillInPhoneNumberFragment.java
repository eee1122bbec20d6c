/*
 * Collects a phone number and, depending on the bind source passed in the arguments, runs one of
 * three server checks before moving on to a password screen or a verification-code screen.
 * onCreate reads the arguments and the device's own line number, and onCreateView builds the
 * input, title, description and skip button from bindSource. submitPhoneNumber validates the
 * input, then sends PasswordMobileCodeRequest for a login password reset, MobileStatusRequest for
 * a new registration, or VerifyMobileRequest for every other source. The three callback classes
 * show and dismiss a loading dialog keyed by pageName and navigate forward through
 * navigateToNextStep or straight to FillInPasswordFragment. A shared timestamp in Variables, set
 * when a code is sent, stops a new code request until countDownSeconds have passed.
 */
package me.papa.login.fragment;

import android.content.Context;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import me.papa.AppContext;
import me.papa.Preferences;
import me.papa.R;
import me.papa.Variables;
import me.papa.actionbar.ActionBarConfigurer;
import me.papa.api.ApiResponse;
import me.papa.api.HttpResponseCode;
import me.papa.api.AbstractApiCallbacks;
import me.papa.api.request.MobileStatusRequest;
import me.papa.api.request.PasswordMobileCodeRequest;
import me.papa.api.request.VerifyMobileRequest;
import me.papa.fragment.BaseFragment;
import me.papa.fragment.BindContactCodeFragment;
import me.papa.fragment.LoadingDialogFragment;
import me.papa.model.ApiConstants;
import me.papa.utils.FragmentUtils;
import me.papa.utils.NetworkUtil;
import me.papa.utils.StringUtils;
import me.papa.utils.Toaster;
import me.papa.utils.Utils;

public class FillInPhoneNumberFragment extends BaseFragment {
	/**
	 * Argument keys read in onCreate and written again into the bundles handed to the next
	 * fragment, so following screens see the same source and number.
	 */
	public static final String ARGUMENT_EXTRA_BIND_SOURCE = "bind_source";
	public static final String ARGUMENT_EXTRA_PHONE_NUMBER = "phone_number";
	/**
	 * SOURCE_SETTING_BIND is 1 and each following constant adds one, so SOURCE_LOGIN_NEW_REGISTER
	 * is 7; the reset-password group starts at 9 and runs to 12.
	 */
	public static final int SOURCE_SETTING_BIND = 1;
	public static final int SOURCE_QQ_REGISTER_BIND = SOURCE_SETTING_BIND + 1;
	public static final int SOURCE_SINA_REGISTER_BIND = SOURCE_QQ_REGISTER_BIND + 1;
	public static final int SOURCE_POST_SHARE_BIND = SOURCE_SINA_REGISTER_BIND + 1;
	public static final int SOURCE_INVITE_BIND = SOURCE_POST_SHARE_BIND + 1;
	public static final int SOURCE_TIMELINE_BIND = SOURCE_INVITE_BIND + 1;
	public static final int SOURCE_LOGIN_NEW_REGISTER = SOURCE_TIMELINE_BIND + 1;
	public static final int SOURCE_LOGIN_RESET_PASSWORD = 9;
	public static final int SOURCE_REGISTER_RESET_PASSWORD = SOURCE_LOGIN_RESET_PASSWORD + 1;
	public static final int SOURCE_LOGIN_RESET_PASSWORD_REGISTER = SOURCE_REGISTER_RESET_PASSWORD + 1;
	public static final int SOURCE_SETTING_RESET_PASSWORD = SOURCE_LOGIN_RESET_PASSWORD_REGISTER + 1;

	private TextView descriptionView;
	private EditText phoneNumberInput;
	private TextView countryCodeView;
	private TextView nextButton;
	private TextView skipButton;
	/**
	 * Starts as the device line number, is replaced by the phone-number argument when one is
	 * given, and has its country prefix stripped in onCreateView before it prefills the input.
	 */
	private String defaultPhoneNumber;
	/**
	 * Captured when the user submits and read later by the asynchronous callbacks and navigation
	 * runnables; it stays null until the first submit.
	 */
	private String inputPhoneNumber;

	/**
	 * Minimum gap between code requests, in seconds; compared against elapsed milliseconds, so it
	 * is multiplied by 1000 at each check.
	 */
	private int countDownSeconds = 60;

	/**
	 * Defaults to 0 when no argument is given, which matches no constant, so every branch below
	 * falls to its default case (generic title, fill-in layout, VerifyMobileRequest path).
	 */
	int bindSource;
	private String username;
	private String avatar;
	private String description;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The line number may be null or empty; later code guards with TextUtils.isEmpty. It is
		// read before the arguments so that a passed-in number wins.
		TelephonyManager mTelephonyMgr = (TelephonyManager) AppContext.getContext().getSystemService(Context.TELEPHONY_SERVICE);
		defaultPhoneNumber = mTelephonyMgr.getLine1Number();

		Bundle bundle = getArguments();
		if (bundle != null) {
			if (bundle.containsKey(ARGUMENT_EXTRA_BIND_SOURCE)) {
				bindSource = bundle.getInt(ARGUMENT_EXTRA_BIND_SOURCE);
			}
			if (bundle.containsKey("me.papa.fragment.ARGUMENT_EXTRA_USERNAME")) {
				username = bundle.getString("me.papa.fragment.ARGUMENT_EXTRA_USERNAME");
			}
			if (bundle.containsKey("me.papa.fragment.ARGUMENT_EXTRA_AVATAR")) {
				avatar = bundle.getString("me.papa.fragment.ARGUMENT_EXTRA_AVATAR");
			}
			if (bundle.containsKey("me.papa.fragment.ARGUMENT_EXTRA_DESCRIPTION")) {
				description = bundle.getString("me.papa.fragment.ARGUMENT_EXTRA_DESCRIPTION");
			}
			if (bundle.containsKey(ARGUMENT_EXTRA_PHONE_NUMBER)) {
				defaultPhoneNumber = bundle.getString(ARGUMENT_EXTRA_PHONE_NUMBER);
			}
		}
		// Without server constants the 60-second default stays in force.
		ApiConstants apiConstants = ApiConstants.getApiConstants();
		if (apiConstants != null) {
			countDownSeconds = apiConstants.getMobile_verify_code_limit();
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// The layout depends on bindSource, which onCreate has already set by the time this runs.
		View v = inflater.inflate(getLayoutResource(), container, false);

		countryCodeView = (TextView) v.findViewById(R.id.country_code);
		phoneNumberInput = (EditText) v.findViewById(R.id.phone_number);
		descriptionView = (TextView) v.findViewById(R.id.bind_phone_description);

		nextButton = (TextView) v.findViewById(R.id.do_next);
		skipButton = (TextView) v.findViewById(R.id.do_skip);

		countryCodeView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Toaster.toastShort(R.string.country_code_toast);
			}
		});

		// Strip the China country code prefix
		if (!TextUtils.isEmpty(defaultPhoneNumber)) {
			// For example "+86" followed by eleven digits becomes just the eleven digits; "86"
			// without the plus loses two characters, and any other number is kept unchanged.
			if (defaultPhoneNumber.startsWith("+86")) {
				defaultPhoneNumber = defaultPhoneNumber.substring(3);
			} else if (defaultPhoneNumber.startsWith("86")) {
				defaultPhoneNumber = defaultPhoneNumber.substring(2);
			}
		}

		if (!TextUtils.isEmpty(defaultPhoneNumber)) {
			phoneNumberInput.setText(defaultPhoneNumber);
		}
		nextButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				submitPhoneNumber();
			}
		});

		// These run after all views are looked up because they write to skipButton,
		// descriptionView and phoneNumberInput.
		setupEditorActionListener();
		setupSkipButton();
		updateDescription();
		super.onCreateView(inflater, container, savedInstanceState);
		focusInputDelayed(phoneNumberInput);
		return v;
	}

	@Override
	public ActionBarConfigurer getActionBarConfigurer() {
		return new StandardActionBar() {

			@Override
			public String getTitle() {
				// QQ and Sina register bindings share the bind title with the default case; only
				// new registration and login reset get their own titles.
				if (bindSource == SOURCE_QQ_REGISTER_BIND || bindSource == SOURCE_SINA_REGISTER_BIND) {
					return AppContext.getString(R.string.bind_contact_phone_title);
				} else if (bindSource == SOURCE_LOGIN_NEW_REGISTER) {
					return AppContext.getString(R.string.new_register);
				} else if (bindSource == SOURCE_LOGIN_RESET_PASSWORD) {
					return AppContext.getString(R.string.set_the_password);
				} else {
					return AppContext.getString(R.string.bind_contact_phone_title);
				}
			}

			@Override
			public boolean showBackButton() {
				// QQ and Sina register flows hide the back button, so the user leaves only by
				// submitting or skipping.
				if (bindSource == SOURCE_QQ_REGISTER_BIND || bindSource == SOURCE_SINA_REGISTER_BIND) {
					return false;
				} else {
					return true;
				}
			}
		};
	}

	@Override
	protected int getLayoutResource() {
		// Registration-style sources and settings binding use the step-one layout; all others use
		// the generic phone-number layout.
		if (bindSource == SOURCE_LOGIN_NEW_REGISTER || bindSource == SOURCE_QQ_REGISTER_BIND || bindSource == SOURCE_SINA_REGISTER_BIND || bindSource == SOURCE_SETTING_BIND) {
			return R.layout.fragment_bind_mobile_register_step1;
		} else {
			return R.layout.fragment_fill_in_phone_number;
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		hideKeyboard();
	}

	private void focusInputDelayed(final EditText editText) {
		// Waits 400 ms so the view is laid out before focusing and opening the keyboard, then puts
		// the cursor after any prefilled number so it can be edited at once.
		uiHandler.postDelayed(new Runnable() {
			@Override
			public void run() {
				editText.setFocusable(true);
				editText.setFocusableInTouchMode(true);
				editText.requestFocus();
				showKeyboard();
				int length = phoneNumberInput.getText().toString().length();
				if (length > 0) {
					phoneNumberInput.setSelection(length);
				}
			}
		}, 400);

	}

	private void setupEditorActionListener() {
		phoneNumberInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				// IME_NULL is what a hardware Enter key reports, so both the soft Go key and Enter
				// submit; returning false leaves default handling in place.
				if (actionId == EditorInfo.IME_ACTION_GO || actionId == EditorInfo.IME_NULL) {
					submitPhoneNumber();
				}
				return false;
			}
		});
	}

	private void submitPhoneNumber() {
		// Checks run in order (empty, number format, network) and only the first failing one shows
		// a toast, without any request.
		inputPhoneNumber = phoneNumberInput.getText().toString();
		if (TextUtils.isEmpty(inputPhoneNumber)) {
			Toaster.toastShort(R.string.phone_number_null);
		} else if (!Utils.isMobileNumber(inputPhoneNumber)) {
			Toaster.toastShort(R.string.mobile_no_valid);
		} else if (!NetworkUtil.hasConnection()) {
			Toaster.toastShort(R.string.error_network_unknown);
		} else {
			if (bindSource == SOURCE_LOGIN_RESET_PASSWORD) {
				new PasswordMobileCodeRequest(getActivity(), getLoaderManager(), new PasswordMobileCallback()).perform(inputPhoneNumber);

			} else if (bindSource == SOURCE_LOGIN_NEW_REGISTER) {
				new MobileStatusRequest(getActivity(), getLoaderManager(), new MobileStatusCallback()).perform(inputPhoneNumber);
			} else {
				// Throttle: if the last code was sent less than countDownSeconds ago, skip the
				// request and go straight to code entry. With 60 seconds and a send 20 s ago,
				// 20000 < 60000, so no request is made.
				if (System.currentTimeMillis() - Variables.getCountDownTimeStamp() >= countDownSeconds * 1000) {
					new VerifyMobileRequest(getActivity(), getLoaderManager(), new VerifyMobileCallback()).perform(inputPhoneNumber);
				} else {
					navigateToNextStep();
				}
			}
		}
	}

	private class PasswordMobileCallback extends AbstractApiCallbacks<Boolean> {

		@Override
		public void onRequestFinished() {
			super.onRequestFinished();
			LoadingDialogFragment.dismissLoading(getFragmentManager(), pageName);
		}

		@Override
		protected void onSuccess2(Boolean result) {
			// A false result only leaves the dialog to be dismissed in onRequestFinished; a true
			// one opens the password screen for the same source.
			if (result) {
				// Skips navigation when the fragment is not resumed, since a fragment transaction
				// then could not be carried out normally.
				if (!isResumed()) {
					return;
				}
				uiHandler.post(new Runnable() {
					@Override
					public void run() {
						Bundle bundle = new Bundle();
						bundle.putInt(ARGUMENT_EXTRA_BIND_SOURCE, bindSource);
						bundle.putString(ARGUMENT_EXTRA_PHONE_NUMBER, inputPhoneNumber);
						FragmentUtils.navigateToWithAnimations(getActivity().getSupportFragmentManager(), new FillInPasswordFragment(), bundle);
					}
				});
			}
		}

		@Override
		protected void onResponse(ApiResponse<Boolean> response) {
			super.onResponse(response);
			// A "mobile not bound" status still moves to the password screen, but as
			// SOURCE_LOGIN_RESET_PASSWORD_REGISTER; any other failure only toasts the server's
			// error text when present.
			if (response != null && response.getStatus() == HttpResponseCode.STATUS_CODE_MOBILE_NOT_BINDED) {
				uiHandler.post(new Runnable() {
					@Override
					public void run() {
						Bundle bundle = new Bundle();
						bundle.putInt(ARGUMENT_EXTRA_BIND_SOURCE, SOURCE_LOGIN_RESET_PASSWORD_REGISTER);
						bundle.putString(ARGUMENT_EXTRA_PHONE_NUMBER, inputPhoneNumber);
						FragmentUtils.navigateToWithAnimations(getActivity().getSupportFragmentManager(), new FillInPasswordFragment(), bundle);
					}
				});
			} else {
				if (response != null && !TextUtils.isEmpty(response.getErrorDescription())) {
					Toaster.toastShort(response.getErrorDescription());
				}
			}
		}

		@Override
		public void onRequestStart() {
			super.onRequestStart();
			LoadingDialogFragment.newInstance(R.string.waiting).showLoading(getFragmentManager(), pageName);
		}
	}

	private class MobileStatusCallback extends AbstractApiCallbacks<String> {

		@Override
		public void onRequestStart() {
			super.onRequestStart();
			LoadingDialogFragment.newInstance(R.string.waiting).showLoading(getFragmentManager(), pageName);
		}

		@Override
		protected void onSuccess2(String result) {
			// The result string decides the route: "Binded", "NotBinded" and "Registered" each
			// have a branch, and any other value just closes the dialog.
			if (StringUtils.equals(result, "Binded")) {
				// For new registration a bound number only shows a toast; for any other source it
				// opens the password screen as SOURCE_REGISTER_RESET_PASSWORD.
				if (bindSource == SOURCE_LOGIN_NEW_REGISTER) {
					LoadingDialogFragment.dismissLoading(getFragmentManager(), pageName);
					Toaster.toastShort(R.string.mobile_bound);
				} else {
					uiHandler.post(new Runnable() {
						@Override
						public void run() {
							if (!isResumed()) {
								return;
							}
							LoadingDialogFragment.dismissLoading(getFragmentManager(), pageName);
							Bundle bundle = new Bundle();
							bundle.putInt(ARGUMENT_EXTRA_BIND_SOURCE, SOURCE_REGISTER_RESET_PASSWORD);
							bundle.putString(ARGUMENT_EXTRA_PHONE_NUMBER, inputPhoneNumber);
							FragmentUtils.navigateToWithAnimations(getActivity().getSupportFragmentManager(), new FillInPasswordFragment(), bundle);
						}
					});
				}
			} else if (StringUtils.equals(result, "NotBinded")) {
				// Same throttle as submitPhoneNumber; when a request is sent the current dialog
				// stays up, and VerifyMobileCallback shows and dismisses its own.
				if (System.currentTimeMillis() - Variables.getCountDownTimeStamp() >= countDownSeconds * 1000) {
					new VerifyMobileRequest(getActivity(), getLoaderManager(), new VerifyMobileCallback()).perform(inputPhoneNumber);
				} else {
					LoadingDialogFragment.dismissLoading(getFragmentManager(), pageName);
					navigateToNextStep();
				}
			} else if (StringUtils.equals(result, "Registered")) {
				uiHandler.post(new Runnable() {
					@Override
					public void run() {
						if (!isResumed()) {
							return;
						}
						// A registered number is saved as the default mobile before the activity
						// closes, so later screens can prefill it.
						Preferences.getInstance().saveDefaultMobile(inputPhoneNumber);
						LoadingDialogFragment.dismissLoading(getFragmentManager(), pageName);
						Toaster.toastShort(R.string.mobile_registered);
						getActivity().finish();
					}
				});
			} else {
				LoadingDialogFragment.dismissLoading(getFragmentManager(), pageName);
			}
		}

		@Override
		protected void onResponse(ApiResponse<String> response) {
			super.onResponse(response);
			// Failures always close the dialog and show the server's message only when it is
			// non-empty.
			LoadingDialogFragment.dismissLoading(getFragmentManager(), pageName);
			if (response != null && !TextUtils.isEmpty(response.getErrorDescription())) {
				Toaster.toastShort(response.getErrorDescription());
			}
		}
	}

	private class VerifyMobileCallback extends AbstractApiCallbacks<String> {

		@Override
		public void onRequestStart() {
			LoadingDialogFragment.newInstance(R.string.waiting).showLoading(getFragmentManager(), pageName);
		}

		@Override
		public void onRequestFinished() {
			LoadingDialogFragment.dismissLoading(getFragmentManager(), pageName);
		}

		@Override
		protected void onSuccess2(String result) {
			// The timestamp is set only on success, so a failed send does not start the countdown
			// that both throttle checks read.
			Variables.setCountDownTimeStamp(System.currentTimeMillis());
			navigateToNextStep();
		}

		@Override
		protected void onResponse(ApiResponse<String> response) {
			super.onResponse(response);
			// During new registration an "already bound" status redirects to the password screen
			// as a reset instead of continuing to register.
			if (bindSource == SOURCE_LOGIN_NEW_REGISTER && response != null && response.getStatus() == HttpResponseCode.STATUS_CODE_MOBILE_ALREADY_BINDED) {
				uiHandler.post(new Runnable() {
					@Override
					public void run() {
						LoadingDialogFragment.dismissLoading(getFragmentManager(), pageName);
						Bundle bundle = new Bundle();
						bundle.putInt(ARGUMENT_EXTRA_BIND_SOURCE, SOURCE_REGISTER_RESET_PASSWORD);
						bundle.putString(ARGUMENT_EXTRA_PHONE_NUMBER, inputPhoneNumber);
						FragmentUtils.navigateToWithAnimations(getActivity().getSupportFragmentManager(), new FillInPasswordFragment(), bundle);
					}
				});
			} else {
				if (response != null && !TextUtils.isEmpty(response.getErrorDescription())) {
					Toaster.toastShort(response.getErrorDescription());
				}
				// When the server says codes are limited, the user is still taken to code entry
				// after the toast, presumably to use a code already sent.
				if (response != null && response.getStatus() == HttpResponseCode.STATUS_CODE_VERIFY_CODE_LIMITED) {
					navigateToNextStep();
				}
			}
		}
	}

	/**
	 * Sources not listed here, such as timeline binding or 0, keep whatever text the layout
	 * defines.
	 */
	private void updateDescription() {
		if (bindSource == SOURCE_POST_SHARE_BIND) {
			descriptionView.setText(AppContext.getString(R.string.bind_phone_desc_share));
		} else if (bindSource == SOURCE_INVITE_BIND) {
			descriptionView.setText(AppContext.getString(R.string.bind_phone_desc_invite));
		} else if (bindSource == SOURCE_SETTING_BIND || bindSource == SOURCE_QQ_REGISTER_BIND || bindSource == SOURCE_SINA_REGISTER_BIND) {
			descriptionView.setText(AppContext.getString(R.string.bind_phone_desc_setting));
		} else if (bindSource == SOURCE_LOGIN_NEW_REGISTER) {
			descriptionView.setText(AppContext.getString(R.string.register_mobile_desc));
		} else if (bindSource == SOURCE_LOGIN_RESET_PASSWORD) {
			descriptionView.setVisibility(View.GONE);
		}
	}

	/**
	 * The resumed check happens before posting; the posted runnable does not repeat it.
	 */
	private void navigateToNextStep() {
		if (!isResumed()) {
			return;
		}
		uiHandler.post(new Runnable() {
			@Override
			public void run() {
				LoadingDialogFragment.dismissLoading(getFragmentManager(), pageName);
				Bundle bundle = new Bundle();
				bundle.putInt(ARGUMENT_EXTRA_BIND_SOURCE, bindSource);
				bundle.putString(ARGUMENT_EXTRA_PHONE_NUMBER, inputPhoneNumber);
				// New registration and login reset continue to the password screen; every other
				// source goes to BindContactCodeFragment with username, avatar and description
				// forwarded only when non-empty.
				if (bindSource == SOURCE_LOGIN_NEW_REGISTER || bindSource == SOURCE_LOGIN_RESET_PASSWORD) {
					FragmentUtils.navigateToWithAnimations(getActivity().getSupportFragmentManager(), new FillInPasswordFragment(), bundle);
				} else {
					if (!TextUtils.isEmpty(username)) {
						bundle.putString("me.papa.fragment.ARGUMENT_EXTRA_USERNAME", username);
					}
					if (!TextUtils.isEmpty(avatar)) {
						bundle.putString("me.papa.fragment.ARGUMENT_EXTRA_AVATAR", avatar);
					}
					if (!TextUtils.isEmpty(description)) {
						bundle.putString("me.papa.fragment.ARGUMENT_EXTRA_DESCRIPTION", description);
					}
					if (bindSource == SOURCE_QQ_REGISTER_BIND || bindSource == SOURCE_SINA_REGISTER_BIND) {
						FragmentUtils.navigateToWithAnimations(getActivity().getSupportFragmentManager(), new BindContactCodeFragment(), bundle);
					} else {
						FragmentUtils.navigateToWithAnimations(getActivity().getSupportFragmentManager(), new BindContactCodeFragment(), bundle);
					}
				}

			}
		});
	}

	private void setupSkipButton() {
		// Hidden outright for these sources; for QQ and Sina it shows only when the matching
		// server flag is true, and a missing config hides it. Other sources keep the layout's
		// visibility.
		if (bindSource == SOURCE_LOGIN_NEW_REGISTER || bindSource == SOURCE_SETTING_BIND || bindSource == SOURCE_POST_SHARE_BIND || bindSource == SOURCE_INVITE_BIND || bindSource == SOURCE_TIMELINE_BIND) {
			skipButton.setVisibility(View.GONE);
		}
		if (bindSource == SOURCE_QQ_REGISTER_BIND || bindSource == SOURCE_SINA_REGISTER_BIND) {
			ApiConstants apiConstants = ApiConstants.getApiConstants();
			if (bindSource == SOURCE_QQ_REGISTER_BIND) {
				if (apiConstants != null && apiConstants.getSkip_qq_bind_on_register()) {
					skipButton.setVisibility(View.VISIBLE);
				} else {
					skipButton.setVisibility(View.GONE);
				}
			} else if (bindSource == SOURCE_SINA_REGISTER_BIND) {
				if (apiConstants != null && apiConstants.getSkip_sina_bind_on_register()) {
					skipButton.setVisibility(View.VISIBLE);
				} else {
					skipButton.setVisibility(View.GONE);
				}
			}
		}
		// Only QQ and Sina sources act on a click; inputPhoneNumber is null here if nothing was
		// submitted yet.
		skipButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (!isResumed()) {
					return;
				}
				Bundle bundle = new Bundle();
				bundle.putInt(ARGUMENT_EXTRA_BIND_SOURCE, bindSource);
				bundle.putString(ARGUMENT_EXTRA_PHONE_NUMBER, inputPhoneNumber);
				if (!TextUtils.isEmpty(username)) {
					bundle.putString("me.papa.fragment.ARGUMENT_EXTRA_USERNAME", username);
				}
				if (!TextUtils.isEmpty(avatar)) {
					bundle.putString("me.papa.fragment.ARGUMENT_EXTRA_AVATAR", avatar);
				}
				if (!TextUtils.isEmpty(description)) {
					bundle.putString("me.papa.fragment.ARGUMENT_EXTRA_DESCRIPTION", description);
				}
				if (bindSource == SOURCE_QQ_REGISTER_BIND) {
					// Registration continues in a new activity and the current one finishes, so
					// back does not return to this screen.
					FragmentUtils.navigateToInNewActivity(getActivity(), new RegisterQQFragment(), bundle);
					getActivity().finish();
				} else if (bindSource == SOURCE_SINA_REGISTER_BIND) {
					FragmentUtils.navigateToInNewActivity(getActivity(), new RegisterSinaFragment(), bundle);
					getActivity().finish();
					// Only the Sina path applies the activity transition animation after
					// finishing.
					FragmentUtils.activityAnimate(getActivity(), null);
				}
			}
		});
	}
}
