package me.papa.fragment;

import android.text.TextUtils;

import me.papa.api.request.BindSinaRequest;
import me.papa.api.request.MobileLoginRequest;
import me.papa.api.request.RegisterMobileRequest;

/**
 * Runs one sign-up step per instance. Each request's callback reaches the next step through the
 * fragment's hooks. None of RegisterMobileFragment's hooks starts STEP_FETCH_PROFILE.
 */
public class RegisterMobileFragment$RegisterCompleteCallbacks {

    static final int STEP_REGISTER = 0;
    static final int STEP_LOGIN = 1;
    static final int STEP_CHECK_BIND = 2;
    static final int STEP_SAVE_PREF = 3;
    static final int STEP_FETCH_PROFILE = 4;

    final RegisterMobileFragment fragment;
    private final int step;

    public RegisterMobileFragment$RegisterCompleteCallbacks(RegisterMobileFragment registermobilefragment, int step) {
        this.fragment = registermobilefragment;
        this.step = step;
    }

    public final void execute() {
        switch (step) {
            case STEP_REGISTER:
                // 注册
                new RegisterMobileRequest(fragment.getActivity(), fragment.getLoaderManager(),
                    new RegisterBaseFragment$RegisterCallback(fragment, 0)).registerMobile(fragment.accessToken, fragment.phone,
                    fragment.verifyCode, fragment.password, fragment.username, fragment.description, fragment.avatarPath);
                break;
            case STEP_LOGIN:
                // 登陆
                new MobileLoginRequest(fragment.getActivity(), fragment.getLoaderManager(),
                    new RegisterBaseFragment$RegisterLoginCallbacks(fragment)).submitCredentials(fragment.phone, fragment.password);
                break;
            case STEP_CHECK_BIND:
                // A non-empty needBindSina token binds Sina Weibo first. Without one,
                // onBindMobileDone jumps straight to the save-prefs step.
                if (!TextUtils.isEmpty(fragment.needBindSina)) {
                    // 绑定新浪微博
                    new BindSinaRequest(fragment.getActivity(), fragment.getLoaderManager(),
                        new RegisterMobileFragment.BindSinaCallbacks(fragment)).submitAccessToken(fragment.needBindSina);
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
