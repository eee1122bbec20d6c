/*
 * Runs a QQ-based sign-up as a chain. Each completion hook from the base fragment runs the next
 * RegisterStep. Each step's request reports back through a base-fragment callback, which fires the
 * following hook. The QQ token and open id read in the first step stay in fields for the login
 * step. After preferences are saved, contacts may be uploaded before the user is sent to the home
 * screen.
 */
package me.papa.login.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;

import me.papa.AppContext;
import me.papa.Preferences;
import me.papa.Variables;
import me.papa.fragment.LoadingDialogFragment;
import me.papa.fragment.RegisterBaseFragment;
import me.papa.fragment.RegisterBaseFragment$BindMobileCallback;
import me.papa.fragment.RegisterBaseFragment$RegisterCallback;
import me.papa.fragment.RegisterBaseFragment$RegisterLoginCallbacks;
import me.papa.home.activity.HomeActivity;
import me.papa.login.request.BindMobileRequest;
import me.papa.login.request.QQLoginRequest;
import me.papa.login.request.RegisterQzoneRequest;
import me.papa.login.utils.QQAccount;
import me.papa.task.UploadContactTask;
import me.papa.utils.FragmentUtils;

/**
 * Register steps: 0 registers through QQ, 1 logs in through QQ, 2 binds a mobile number, 3
 * loads the profile.
 */
public class RegisterQzoneFragment extends RegisterBaseFragment {

	public RegisterQzoneRequest qzoneRequest;

	/**
	 * Filled only in step 0; if either stays empty, steps 0 and 1 send no request and the chain
	 * stops there.
	 */
	private String qqAccessToken, qqOpenId;

	@Override
	protected void onInputValid() {
		register(new RegisterStep(0));
	}

	@Override
	protected void onTokenSaved() {
		register(new RegisterStep(1));
	}

	@Override
	protected void onLoginDone() {
		register(new RegisterStep(2));
	}

	@Override
	protected void onBindMobileDone() {
		register(new RegisterStep(3));
	}

	/**
	 * Navigation happens only while the fragment is resumed and attached, but the loading dialog
	 * is dismissed in every case.
	 */
	protected void finishRegistration() {
		if (isResumed() && getActivity() != null) {
			Variables.setRegister(true);
			// sendBroadcastSync hands the intent to local receivers before returning, so other
			// screens are told to finish before the home screen opens.
			LocalBroadcastManager.getInstance(AppContext.getContext()).sendBroadcastSync(new Intent("me.papa.HomeActivityUtils.finish.others"));
			Preferences.getInstance().saveLastHomePagerPosition(0);
			Bundle args = new Bundle();
			args.putInt("me.papa.activity.ARGUMENTS_KEY_EXTRA_MENU_ID", Variables.getNaviDefaultTab());
			HomeActivity.show(getActivity(), args);
			getActivity().finish();
			FragmentUtils.activityAnimate(getActivity(), null);
		}
		LoadingDialogFragment.dismissLoading(getFragmentManager(), "RegisterQzoneFragment");
	}

	@Override
	public void followChannelsAndSavePrefs() {
		super.followChannelsAndSavePrefs();
		//注册成功后上传通讯录
		if (bindPending) {
			new UploadContactTask() {
				@Override
				protected void onPostExecute(Void result) {
					finishRegistration();
				}
			}.execute();
		} else {
			finishRegistration();
		}
	}

	/**
	 * Runs the given step right away; nothing records which step ran last, so calling a hook twice
	 * repeats its request.
	 */
	public void register(RegisterStep step) {
		step.finished();
	}

	private class RegisterStep {
		private final int step;

		public RegisterStep(int step) {
			this.step = step;
		}

		public void finished() {
			switch (step) {
				case 0: {
					QQAccount qqAccount = QQAccount.get(getActivity());
					if (qqAccount != null) {
						qqAccessToken = qqAccount.getAccessToken();
						qqOpenId = qqAccount.getOpenId();
					}
					if (!TextUtils.isEmpty(qqAccessToken)
							&& !TextUtils.isEmpty(qqOpenId)) {
						qzoneRequest = new RegisterQzoneRequest(getActivity(),
								getLoaderManager(), new RegisterBaseFragment$RegisterCallback(RegisterQzoneFragment.this, 1));
						// Without an avatar a null avatar id is passed, so none is sent.
						if (avatarMissing) {
							qzoneRequest.perform(accessToken, qqAccessToken, qqOpenId, username, description, null);
						} else {
							qzoneRequest.perform(accessToken, qqAccessToken, qqOpenId, username, description, avatarPath);
						}
					}
					break;
				}
				case 1: {
					if (!TextUtils.isEmpty(qqAccessToken)
							&& !TextUtils.isEmpty(qqOpenId)) {
						QQLoginRequest qqLoginRequest = new QQLoginRequest(getActivity(),
								getLoaderManager(), new RegisterBaseFragment$RegisterLoginCallbacks(RegisterQzoneFragment.this));
						qqLoginRequest.perform(qqAccessToken, qqOpenId);
					}
					break;
				}
				// Without both a phone and a verify code the bind is skipped, and step 3 runs
				// directly through onBindMobileDone.
				case 2: {
					if (!TextUtils.isEmpty(phone)
							&& !TextUtils.isEmpty(verifyCode)) {
						BindMobileRequest bindMobileRequest = new BindMobileRequest(RegisterQzoneFragment.this,
								new RegisterBaseFragment$BindMobileCallback(RegisterQzoneFragment.this));
						bindMobileRequest.perform(phone, verifyCode);
					} else {
						onBindMobileDone();
					}
					break;
				}
				case 3: {
					selfRequest();
					break;
				}
			}
		}
	}
}
