/*
 * Sets a password, or checks a mobile code, using an SMS code sent to the phone number given in
 * the arguments. bind_source picks the path: 9, 10 and 12 use the password code and reset
 * requests, and other values use the mobile verify requests. Sources 10, 11 and 12 also ask for a
 * code as soon as the Activity is created. A CodeCountDownTimer started in onCreateView blocks
 * resending for mobileVerifyCodeLimit seconds, and canResend is the guard shared by resendCode,
 * the timer and the failure handler. submit validates the inputs and sends one request, whose
 * ResetCallbacks finish the Activity with RESULT_OK when it is accepted.
 */
package me.papa.fragment;

import android.app.Activity;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import me.papa.AppContext;
import me.papa.Preferences;
import me.papa.R;
import me.papa.api.AbstractApiCallbacks;
import me.papa.api.ApiResponse;
import me.papa.api.request.PasswordMobileCodeRequest;
import me.papa.api.request.PasswordMobileResetRequest;
import me.papa.api.request.VerifyMobileCodeRequest;
import me.papa.api.request.VerifyMobileRequest;
import me.papa.http.ResponseMessage;
import me.papa.model.ApiConstants;
import me.papa.utils.LoadingDialog;
import me.papa.utils.Toaster;
import me.papa.utils.Utils;
import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;

public class FillInPasswordFragment extends BaseFragment {

	/**
	 * Read from the bind_source argument. It is 0 when absent, which takes the verify-code path,
	 * sends no code on start and shows the set-password title.
	 */
	int bindSource;
	String phoneNumber;
	String verifyCode;
	String encryptedPassword;
	EditText phoneInput;
	EditText codeInput;
	private TextView submitButton;
	TextView resendButton;
	/**
	 * Seconds to wait between code requests: 60 unless the constants saved in Preferences give
	 * another value.
	 */
	private int mobileVerifyCodeLimit = 60;
	CodeCountDownTimer countDownTimer;
	/**
	 * While true, resendCode returns at once. It starts true, becomes false when the countdown
	 * ends or a send fails, and becomes true again when a resend goes out.
	 */
	boolean canResend = true;
	public final String stringTrue = "true";
	public final String stringFalse = "false";

	static void resetResendFlag(FillInPasswordFragment fragment) {
		fragment.canResend = false;
	}

	static void dismissLoadingWithToast(FillInPasswordFragment fragment, int messageResId) {
		// The dialog dismissal and toast run later from the fragment's handler rather than inside
		// the callback.
		fragment.handler.post(new DismissLoadingToastTask(fragment, messageResId));
	}

	static void submit(FillInPasswordFragment fragment) {
		// The code is used as typed, while the other field's text is trimmed.
		fragment.verifyCode = fragment.codeInput.getText().toString();
		// The trimmed text of phoneInput is what is checked as a password and then hashed.
		final String phone = fragment.phoneInput.getText().toString().trim();
		// Checks run in order: empty, then invalid format, then empty code; the first failure
		// shows its toast and stops.
		if (TextUtils.isEmpty(phone)) {
			Toaster.showShort(AppContext.getContext(),
					R.string.login_password_null);
			return;
		}
		if (!Utils.isPasswordValid(phone)) {
			Toaster.showShort(AppContext.getContext(),
					R.string.password_valid);
			return;
		}
		if (TextUtils.isEmpty(fragment.verifyCode)) {
			Toaster.showShort(AppContext.getContext(),
					R.string.code_number_null);
			return;
		}
		// Only the MD5 hash is sent; an empty hash ends submit without a message.
		fragment.encryptedPassword = Utils
				.stringToMD5(phone);
		if (TextUtils.isEmpty(fragment.encryptedPassword)) {
			return;
		}

		// The reset path sends the argument phone number, the code and the hash; otherwise only
		// the number and the code are sent and the hash is not used.
		if (fragment.bindSource == 9
				|| fragment.bindSource == 10
				|| fragment.bindSource == 12) {
			new PasswordMobileResetRequest(fragment.getActivity(),
					fragment.getLoaderManager(), new ResetCallbacks(fragment)).perform(
					fragment.phoneNumber, fragment.verifyCode, fragment.encryptedPassword);
		} else {
			new VerifyMobileCodeRequest(fragment.getActivity(),
					fragment.getLoaderManager(), new ResetCallbacks(fragment)).perform(
					fragment.phoneNumber, fragment.verifyCode);
		}
	}

	static void resendCode(FillInPasswordFragment fragment) {
		// Setting the flag before the request stops a second tap from sending twice.
		if (fragment.canResend) {
			return;
		}
		fragment.canResend = true;
		if (fragment.bindSource == 9
				|| fragment.bindSource == 10
				|| fragment.bindSource == 12) {

			new PasswordMobileCodeRequest(fragment.getActivity(),
					fragment.getLoaderManager(), new SendCodeCallbacks(fragment))
					.perform(fragment.phoneNumber);
		} else {
			new VerifyMobileRequest(fragment.getActivity(),
					fragment.getLoaderManager(), new VerifyMobileCallbacks(fragment))
					.perform(fragment.phoneNumber);
		}
	}

	@Override
	public ActionBarConfigurer getActionBarConfigurer() {
		return new PasswordActionBar(this, this);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Source 9 and unlisted sources send no code here, so the user must wait for the timer
		// before resending.
		if (bindSource == 10
				|| bindSource == 12) {
			new PasswordMobileCodeRequest(getActivity(), getLoaderManager(),
					new SendCodeCallbacks(this)).perform(phoneNumber);
		} else if (bindSource == 11) {
			new VerifyMobileRequest(getActivity(), getLoaderManager(),
					new VerifyMobileCallbacks(this)).perform(phoneNumber);
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Bundle args = getArguments();
		if (args != null) {
			if (args.containsKey("phone_number")) {
				this.phoneNumber = args.getString("phone_number");
			}
			if (args.containsKey("bind_source")) {
				this.bindSource = args.getInt("bind_source");
			}
		}
		
		// Read here because onCreateView builds the timer from this limit.
		final String constantString = Preferences
				.getInstance(AppContext.getContext()).getConstants();
		if (!TextUtils.isEmpty(constantString)) {
			// When parse returns null the 60-second default stays.
			ApiConstants constants = ApiConstants.parse(constantString);
			if (constants != null) {
				mobileVerifyCodeLimit = constants.getMobile_verify_code_limit();
			}
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.fragment_fill_in_password,
				container, false);
		phoneInput = (EditText) rootView.findViewById(R.id.phone_number_input);
		codeInput = (EditText) rootView.findViewById(R.id.verify_code_input);
		submitButton = (TextView) rootView
				.findViewById(R.id.change_password_submit);
		resendButton = (TextView) rootView
				.findViewById(R.id.verify_code_resend);

		phoneInput.setOnEditorActionListener(new PasswordEditorActionListener(this));
		codeInput
				.setOnEditorActionListener(new CodeEditorActionListener(this));
		submitButton.setOnClickListener(new SubmitClickListener(this));

		// The view can be built more than once; the old timer is cancelled so two countdowns don't
		// write to the button.
		if (countDownTimer != null) {
			countDownTimer.cancel();
		}
		// The timer runs limit × 1000 ms; a limit of 60 gives 60000 ms.
		countDownTimer = new CodeCountDownTimer(this,
				mobileVerifyCodeLimit * 1000);
		// The countdown starts when the view is built, whether or not a code has been sent yet.
		countDownTimer.start();

		resendButton.setOnClickListener(new ResendClickListener(this));

		super.onCreateView(inflater, container, savedInstanceState);
		return rootView;
	}

	public void onPause() {
		super.onPause();
		hideKeyboard();
	}

	public void onDestroy() {
		// Stops ticks from writing to the resend button after the fragment is destroyed.
		countDownTimer.cancel();
		super.onDestroy();
	}

	/**
	 * Counts down the wait before a new code may be asked for, on the resend button; at the end the
	 * button and resendCode work again.
	 */
	static final class CodeCountDownTimer extends CountDownTimer {
		final FillInPasswordFragment fragment;

		CodeCountDownTimer(FillInPasswordFragment fragment, long millisInFuture) {
			// One tick every 1000 ms.
			super(millisInFuture, 1000);
			this.fragment = fragment;
		}

		@Override
		public void onTick(long millisUntilFinished) {
			fragment.resendButton.setEnabled(false);
			// Shows whole seconds left, truncated: 42500 ms shows 42.
			fragment.resendButton.setText(String.format(AppContext.getContext().getString(
					R.string.resend_code_number_with_time), millisUntilFinished / 1000));
		}

		@Override
		public void onFinish() {
			fragment.resendButton.setEnabled(true);
			fragment.resendButton.setText(R.string.resend_code_number);
			// Clears the guard so resendCode will send again.
			resetResendFlag(fragment);
		}
	}

	/**
	 * A code was sent again: the wait starts over. On failure the message shows and resend works
	 * at once.
	 */
	static final class SendCodeCallbacks extends AbstractApiCallbacks<Boolean> {
		final FillInPasswordFragment fragment;

		SendCodeCallbacks(FillInPasswordFragment fragment) {
			this.fragment = fragment;
		}

		@Override
		protected void onSuccess(Boolean sent) {
			// cancel followed by start runs the countdown from the full limit again.
			fragment.countDownTimer.cancel();
			fragment.countDownTimer.start();
		}

		@Override
		protected void onFail(ApiResponse<Boolean> response) {
			showFailure(fragment, response);
		}
	}

	/**
	 * Like SendCodeCallbacks, for the code that verifies a mobile number.
	 */
	static final class VerifyMobileCallbacks extends AbstractApiCallbacks<String> {
		final FillInPasswordFragment fragment;

		VerifyMobileCallbacks(FillInPasswordFragment fragment) {
			this.fragment = fragment;
		}

		@Override
		protected void onSuccess(String response) {
			fragment.countDownTimer.cancel();
			fragment.countDownTimer.start();
		}

		@Override
		protected void onFail(ApiResponse<String> response) {
			showFailure(fragment, response);
		}
	}

	/**
	 * Result of the reset (or of checking the code): accepted closes the screen with RESULT_OK,
	 * refused shows the server's message.
	 */
	static final class ResetCallbacks extends AbstractApiCallbacks<Boolean> {
		final FillInPasswordFragment fragment;

		ResetCallbacks(FillInPasswordFragment fragment) {
			this.fragment = fragment;
		}

		@Override
		public void onRequestStart() {
			// Shows a loading dialog with the waiting text while the request runs.
			LoadingDialog.showLoadingResId(fragment.getActivity(), R.string.waiting);
		}

		@Override
		public void onRequestFinished() {
			LoadingDialog.dismissLoading();
		}

		@Override
		protected void onSuccess(Boolean accepted) {
			// Null, false or a detached fragment all count as refused.
			if (accepted != null && accepted && fragment.getActivity() != null) {
				fragment.getActivity().setResult(Activity.RESULT_OK);
				fragment.getActivity().finish();
			} else {
				// Posted to the handler, which dismisses the dialog and shows the generic error.
				dismissLoadingWithToast(fragment, R.string.request_action_error);
			}
		}

		@Override
		protected void onFail(ApiResponse<Boolean> response) {
			// Dismissed here before the message shows, as well as in onRequestFinished.
			LoadingDialog.dismissLoading();
			ResponseMessage.show(response, R.string.request_action_error);
		}
	}

	private static void showFailure(FillInPasswordFragment fragment, ApiResponse<?> response) {
		// Reopens resending at once: guard cleared, countdown stopped, button enabled with its
		// normal text, then the server's message or the generic error.
		resetResendFlag(fragment);
		fragment.countDownTimer.cancel();
		fragment.resendButton.setEnabled(true);
		fragment.resendButton.setText(R.string.resend_code_number);
		ResponseMessage.show(response, R.string.request_action_error);
	}

	static final class SubmitClickListener implements View.OnClickListener {

		@Override
		public final void onClick(View v) {
			FillInPasswordFragment.submit(outerFragment);
		}

		final FillInPasswordFragment outerFragment;

		SubmitClickListener(FillInPasswordFragment outerFragment) {
			super();
			this.outerFragment = outerFragment;
		}

	}

	static final class ResendClickListener implements View.OnClickListener {

		@Override
		public final void onClick(View v) {
			FillInPasswordFragment.resendCode(outerFragment);
		}

		final FillInPasswordFragment outerFragment;

		ResendClickListener(FillInPasswordFragment outerFragment) {
			super();
			this.outerFragment = outerFragment;
		}

	}

	static final class PasswordEditorActionListener implements TextView.OnEditorActionListener {


		@Override
		public final boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
			if (actionId == EditorInfo.IME_ACTION_NEXT) {
				// IME "next" moves focus from the first field to the code field; returning false
				// leaves the default handling in place.
				outerFragment.codeInput.setFocusable(true);
				outerFragment.codeInput.requestFocus();
				outerFragment.codeInput.setFocusableInTouchMode(true);
			}
			return false;
		}

		final FillInPasswordFragment outerFragment;

		PasswordEditorActionListener(FillInPasswordFragment outerFragment) {
			super();
			this.outerFragment = outerFragment;
		}

	}

	static final class CodeEditorActionListener implements TextView.OnEditorActionListener {

		@Override
		public final boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
			// IME "go" on the code field submits just as the button does.
			if (actionId == EditorInfo.IME_ACTION_GO) {
				FillInPasswordFragment.submit(outerFragment);
			}
			return false;
		}

		final FillInPasswordFragment outerFragment;

		CodeEditorActionListener(FillInPasswordFragment outerFragment) {
			super();
			this.outerFragment = outerFragment;
		}

	}

	static final class DismissLoadingToastTask implements Runnable {

		@Override
		public final void run() {
	        LoadingDialog.dismissLoading();
	        Toaster.showLong(outerFragment.getActivity(), messageResId);

		}

		private final int messageResId;
		final FillInPasswordFragment outerFragment;
		DismissLoadingToastTask(FillInPasswordFragment outerFragment, int messageResId) {
			super();
			this.outerFragment = outerFragment;
			this.messageResId = messageResId;
		}
	}

	static final class PasswordActionBar extends BaseFragment.StandardActionBar {


		@Override
		public final boolean isHomeEnabled() {
			return true;
		}

		@Override
	    public final boolean hasBackButton() {
			return false;
		}

		@Override
		public final String getTitle() {
			// Sources 7 and 11 show the new-registration title; all others show the set-password
			// title.
			switch (outerFragment.bindSource) {
			case 7:
			case 11:
				return outerFragment.getString(R.string.new_register);
			default:
				return outerFragment.getString(R.string.set_the_password);
			}
		}

		final FillInPasswordFragment outerFragment;

		PasswordActionBar(FillInPasswordFragment outerFragment, BaseFragment baseFragment) {
			// StandardActionBar is an inner class of BaseFragment, so the fragment is passed as
			// its enclosing instance.
			baseFragment.super();
			this.outerFragment = outerFragment;
		}
	}
}
