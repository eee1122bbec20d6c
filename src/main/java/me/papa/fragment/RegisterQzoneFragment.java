package me.papa.fragment;

import me.papa.api.request.RegisterQzoneRequest;

/**
 * Qzone sign-up follows the same hook-to-step chain as the Sina and mobile screens.
 */
public class RegisterQzoneFragment extends RegisterBaseFragment {

    public RegisterQzoneRequest registerRequest;

    @Override
    protected final void onInputValid() {
        // The hooks pass literal step numbers 0 to 3, in register, login, bind check, save-prefs
        // order, so they must match RegisterQzoneCompleteCallbacks.
        new RegisterQzoneCompleteCallbacks(this, 0).execute();
    }

    @Override
    protected final void onTokenSaved() {
        new RegisterQzoneCompleteCallbacks(this, 1).execute();
    }

    @Override
    protected final void onLoginDone() {
        new RegisterQzoneCompleteCallbacks(this, 2).execute();
    }

    @Override
    protected final void onBindMobileDone() {
        new RegisterQzoneCompleteCallbacks(this, 3).execute();
    }

    @Override
    public ActionBarConfigurer getActionBarConfigurer() {
        return null;
    }

    @Override
    public final void followChannelsAndSavePrefs() {
        super.followChannelsAndSavePrefs();
        // bindPending sets the upload task's flag here. The mobile screen always passes true.
        new RegisterQzoneFragment$1(this).execute(new Boolean[]{Boolean.valueOf(bindPending)});
    }
    
}
