package me.papa.fragment;

import me.papa.Variables;
import me.papa.api.AbstractApiCallbacks;
import me.papa.api.ApiResponse;

/**
 * Mobile-number sign-up. Each base-class hook starts the next numbered step of
 * RegisterCompleteCallbacks: register, then login once the token is saved, then the bind check,
 * then saving prefs.
 */
public class RegisterMobileFragment extends RegisterBaseFragment {

    @Override
    protected final void bindNextButton() {
        nextButton.setOnClickListener(new RegisterMobileFragment$1(this));
    }

    @Override
    protected final void onInputValid() {
        // Runs only after every check in the next-button listener has passed.
        new RegisterMobileFragment$RegisterCompleteCallbacks(this,
                RegisterMobileFragment$RegisterCompleteCallbacks.STEP_REGISTER).execute();
    }

    @Override
    protected final void onTokenSaved() {
        new RegisterMobileFragment$RegisterCompleteCallbacks(this,
                RegisterMobileFragment$RegisterCompleteCallbacks.STEP_LOGIN).execute();
    }

    @Override
    protected final void onLoginDone() {
        new RegisterMobileFragment$RegisterCompleteCallbacks(this,
                RegisterMobileFragment$RegisterCompleteCallbacks.STEP_CHECK_BIND).execute();
    }

    @Override
    protected final void onBindMobileDone() {
        new RegisterMobileFragment$RegisterCompleteCallbacks(this,
                RegisterMobileFragment$RegisterCompleteCallbacks.STEP_SAVE_PREF).execute();
    }

    @Override
    public ActionBarConfigurer getActionBarConfigurer() {
        return null;
    }

    @Override
    public final void followChannelsAndSavePrefs() {
        super.followChannelsAndSavePrefs();
        // Always passes true to the upload task, whereas the Sina and Qzone screens pass
        // bindPending.
        new RegisterMobileFragment$2(this).execute(new Boolean[]{Boolean.valueOf(true)});
    }

    /**
     * The Sina Weibo account the user came with is bound to the new account; whether that works or
     * not, the sign-up goes on with saving the prefs.
     */
    static final class BindSinaCallbacks extends AbstractApiCallbacks<Object> {
        private final RegisterMobileFragment fragment;

        BindSinaCallbacks(RegisterMobileFragment fragment) {
            this.fragment = fragment;
        }

        @Override
        protected void onSuccess(Object result) {
            Variables.setBindSinaStatus("Binded");
            fragment.onBindMobileDone();
        }

        @Override
        protected void onError(ApiResponse<Object> response) {
            fragment.onBindMobileDone();
        }
    }
}
