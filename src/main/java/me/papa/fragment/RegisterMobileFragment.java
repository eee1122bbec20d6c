package me.papa.fragment;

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
}
