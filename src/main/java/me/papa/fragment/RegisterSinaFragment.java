package me.papa.fragment;

import me.papa.api.request.RegisterSinaRequest;

/**
 * Sina Weibo sign-up. The hooks run RegisterCompleteCallbacks steps in order: register, login,
 * bind check, save prefs.
 */
public class RegisterSinaFragment extends RegisterBaseFragment {

    public RegisterSinaRequest registerRequest;

    @Override
    protected final void onInputValid() {
        new RegisterSinaFragment$RegisterCompleteCallbacks(this,
                RegisterSinaFragment$RegisterCompleteCallbacks.STEP_REGISTER).execute();
    }

    @Override
    protected final void onTokenSaved() {
        new RegisterSinaFragment$RegisterCompleteCallbacks(this,
                RegisterSinaFragment$RegisterCompleteCallbacks.STEP_LOGIN).execute();
    }

    @Override
    protected final void onLoginDone() {
        new RegisterSinaFragment$RegisterCompleteCallbacks(this,
                RegisterSinaFragment$RegisterCompleteCallbacks.STEP_CHECK_BIND).execute();
    }

    @Override
    protected final void onBindMobileDone() {
        new RegisterSinaFragment$RegisterCompleteCallbacks(this,
                RegisterSinaFragment$RegisterCompleteCallbacks.STEP_SAVE_PREF).execute();
    }

    @Override
    public ActionBarConfigurer getActionBarConfigurer() {
        return null;
    }

    @Override
    public final void followChannelsAndSavePrefs() {
        super.followChannelsAndSavePrefs();
        // The upload task receives bindPending and then opens the recommendation screen with the
        // Weibo token.
        new RegisterSinaFragment$1(this).execute(new Boolean[]{Boolean.valueOf(bindPending)});
    }

}
