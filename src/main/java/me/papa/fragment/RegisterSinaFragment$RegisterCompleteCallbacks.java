package me.papa.fragment;

import android.text.TextUtils;

import me.papa.api.request.BindMobileRequest;
import me.papa.api.request.RegisterSinaRequest;
import me.papa.api.request.SinaLoginRequest;
import me.papa.login.utils.SinaWeiboAccount;

/**
 * One sign-up step per instance, as in the mobile flow, but the account is identified by a Sina
 * Weibo token.
 */
public class RegisterSinaFragment$RegisterCompleteCallbacks {

    static final int STEP_REGISTER = 0;
    static final int STEP_LOGIN = 1;
    static final int STEP_CHECK_BIND = 2;
    static final int STEP_SAVE_PREF = 3;
    static final int STEP_FETCH_PROFILE = 4;

    final RegisterSinaFragment fragment;
    private final int step;

    public RegisterSinaFragment$RegisterCompleteCallbacks(RegisterSinaFragment registersinafragment, int step) {
        this.fragment = registersinafragment;
        this.step = step;
    }

    public final void execute() {
        switch (step) {
            case STEP_REGISTER:
                // If no Weibo account is stored, any earlier registerValueOne is kept.
                SinaWeiboAccount account = SinaWeiboAccount.load(fragment.getActivity());
                if (account != null) {
                    fragment.registerValueOne = account.getAccessToken();
                }
                // With no token, no request or callback fires, so the flow halts at this step.
                if (!TextUtils.isEmpty(fragment.registerValueOne)) {
                    fragment.registerRequest = new RegisterSinaRequest(fragment.getActivity(), fragment.getLoaderManager(),
                        new RegisterBaseFragment$RegisterCallback(fragment, 0));
                    // avatarMissing selects the request without an avatar upload.
                    if (fragment.avatarMissing) {
                        fragment.registerRequest.registerSina(fragment.accessToken, fragment.registerValueOne, fragment.username,
                            fragment.description);
                    } else {
                        fragment.registerRequest.registerSinaWithAvatar(fragment.accessToken, fragment.registerValueOne,
                            fragment.username, fragment.description, fragment.avatarPath);
                    }

                }
                break;
            // Login reuses the registration token. An empty token stops the flow silently.
            case STEP_LOGIN:
                // 登陆
                if (!TextUtils.isEmpty(fragment.registerValueOne)) {
                    new SinaLoginRequest(fragment.getActivity(), fragment.getLoaderManager(),
                        new RegisterBaseFragment$RegisterLoginCallbacks(fragment)).loginWithToken(fragment.registerValueOne);
                }
                break;
            case STEP_CHECK_BIND:
                // Phone binding runs only when both phone and code are present. Otherwise the flow
                // goes straight to saving prefs.
                if (!TextUtils.isEmpty(fragment.phone) && !TextUtils.isEmpty(fragment.verifyCode)) {
                    // 绑定手机
                    new BindMobileRequest(fragment.getActivity(), fragment.getLoaderManager(),
                        new RegisterBaseFragment$BindMobileCallback(fragment)).submitMobileCode(fragment.phone,
                        fragment.verifyCode);
                } else {
                    fragment.onBindMobileDone();
                }
                break;

            case STEP_SAVE_PREF:
                fragment.loadProfile();
                break;
            case STEP_FETCH_PROFILE:
                fragment.requestBindInfo();
                break;
            // An unknown step value sends nothing, so the flow stops silently.
            default:
                break;
        }
    }

}
