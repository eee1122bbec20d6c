/*
 * Registers a new account from stored WeChat credentials as a chain of numbered steps: each
 * overridden hook builds a RegisterStep and runs it at once through register(). Step 0 reads the
 * WeChat account into this fragment's fields, and step 1 reads those same fields, so step 1 sends
 * nothing unless step 0 ran first and found a token and open id. Steps 0 to 2 hand their results
 * to callback objects built from RegisterBaseFragment, while step 3 calls selfRequest() directly.
 * Once followChannelsAndSavePrefs() runs, it opens the home screen, after a contact upload when
 * bindPending is set.
 */
package me.papa.login.fragment;

import android.os.Bundle;
import android.text.TextUtils;

import me.papa.Preferences;
import me.papa.Variables;
import me.papa.fragment.LoadingDialogFragment;
import me.papa.fragment.RegisterBaseFragment;
import me.papa.fragment.RegisterBaseFragment$BindMobileCallback;
import me.papa.fragment.RegisterBaseFragment$RegisterCallback;
import me.papa.fragment.RegisterBaseFragment$RegisterLoginCallbacks;
import me.papa.home.activity.HomeActivity;
import me.papa.login.request.BindMobileRequest;
import me.papa.login.request.RegisterWechatRequest;
import me.papa.login.request.WechatLoginRequest;
import me.papa.login.utils.WechatAccount;
import me.papa.task.UploadContactTask;
import me.papa.utils.FragmentUtils;

/**
 * Each hook runs its step at once through register(). Steps 2 and 3 can chain, because step 2
 * calls onBindMobileDone() when it has no mobile data.
 */
public class RegisterWechatFragment extends RegisterBaseFragment {

	/**
	 * Holds the register request built by step 0; it is replaced each time step 0 finds both a
	 * token and an open id.
	 */
	public RegisterWechatRequest wechatRegisterRequest;

	/**
	 * Set only by step 0 from WechatAccount and read by steps 0 and 1; with no stored account they
	 * keep their earlier values, null at first.
	 */
	private String wechatAccessToken, openId, refreshToken;

	/**
	 * Starts the chain with step 0, the WeChat registration.
	 */
	@Override
	protected void onInputValid()
	{
		register(new RegisterStep(0));
	}

	@Override
	protected void onTokenSaved()
	{
		register(new RegisterStep(1));
	}

	@Override
	protected void onLoginDone()
	{
		register(new RegisterStep(2));
	}

	/**
	 * Reached from the binding callback or directly from step 2 when there is nothing to bind, so
	 * step 3 runs either way.
	 */
	@Override
	protected void onBindMobileDone()
	{
		register(new RegisterStep(3));
	}
	
	// One registration step: 0 registers via WeChat, 1 logs in via WeChat,
	// 2 binds the mobile number (or falls back to step 3), 3 runs the own request.
	private class RegisterStep
    {
	    public RegisterStep(int step)
        {
	        super();
	        this.step = step;
        }
        /**
         * Chooses the branch in finished(); any value other than 0 to 3 falls to the default
         * branch and does nothing.
         */
        private final int step;
	    
	    public void finished()
	    {
	        switch (step)
            {
                case 0 :
                {
                	WechatAccount account = WechatAccount.get();
        			if (account != null) {
        				wechatAccessToken = account.getAccessToken();
        				openId = account.getOpenId();
        				refreshToken = account.getRefreshToken();
        			}
                    
                    // Both the token and the open id are needed; an empty refresh token is still
                    // sent, and a missing pair stops the chain without a request.
                    if (!TextUtils.isEmpty(wechatAccessToken) && !TextUtils.isEmpty(openId)) {
            			wechatRegisterRequest = new RegisterWechatRequest(getActivity(), getLoaderManager(), new RegisterBaseFragment$RegisterCallback(RegisterWechatFragment.this, 2));
            			// accessToken is the base class's field, separate from wechatAccessToken;
            			// username, description and avatarPath also come from the base class.
            			wechatRegisterRequest.perform(accessToken, wechatAccessToken, refreshToken, openId, username, description, avatarPath);
            		}
                }
                    break;
                case 1 :
                {
                    // Empty fields here skip the login with no callback, so later steps are never
                    // reached.
                    if (!TextUtils.isEmpty(wechatAccessToken) && !TextUtils.isEmpty(openId)) {
                        WechatLoginRequest request = new WechatLoginRequest(getActivity(), getLoaderManager(),
                        		new RegisterBaseFragment$RegisterLoginCallbacks(RegisterWechatFragment.this));
                    	request.perform(wechatAccessToken, openId, refreshToken);
                    }
                }
                    break;
                case 2 :
                {
                    // Needs both phone and code; if either is empty, step 3 runs at once, nested
                    // inside this call.
                    if (!TextUtils.isEmpty(phone) && !TextUtils.isEmpty(verifyCode)) {
                        BindMobileRequest request = new BindMobileRequest(RegisterWechatFragment.this,
                                new RegisterBaseFragment$BindMobileCallback(RegisterWechatFragment.this));
                        request.perform(phone, verifyCode);
                    }
                    else {
                        onBindMobileDone();
                    }
                }
                    break;
                case 3 :
                {
                    selfRequest();
                }
                    break;

                default :
                    break;
            }
	    }
	    
	    
    }
	
	/**
	 * Runs the step synchronously; a step started from within another step finishes before the
	 * outer call returns.
	 */
	public void register(
		    RegisterStep step)
		{
		    step.finished();
		}

	/**
	 * Navigates only while resumed and attached: it marks the register flag, resets the saved
	 * pager position to 0, then opens HomeActivity on the default tab, finishes this activity and
	 * animates.
	 */
	protected void openHome() {
		if (isResumed() && getActivity() != null) {
			Variables.setRegister(true);
			Preferences.getInstance().saveLastHomePagerPosition(0);
			
			Bundle args = new Bundle();
			args.putInt("me.papa.activity.ARGUMENTS_KEY_EXTRA_MENU_ID", Variables.getNaviDefaultTab());
			HomeActivity.show(getActivity(), args);
			getActivity().finish();
			FragmentUtils.activityAnimate(getActivity(), null);	
		}
		// Runs even when navigation was skipped, so the loading dialog under this tag is closed in
		// both cases.
		LoadingDialogFragment.dismissLoading(getFragmentManager(),
				"RegisterWechatFragment");
	}

	@Override
	public void followChannelsAndSavePrefs() {
		super.followChannelsAndSavePrefs();
		// With bindPending set, the home screen opens only after the contact upload ends, in
		// onPostExecute; if the fragment is no longer resumed by then, openHome only closes the
		// dialog.
		if (bindPending) {
			new UploadContactTask() {
				@Override
				protected void onPostExecute(Void result) {
					openHome();
				}
			}.execute();
		} else {
			openHome();
		}
	}

}
