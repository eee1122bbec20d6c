/*
 * Posted by the login callbacks on failure; it dismisses the loading dialog and toasts the
 * login-failed string, reaching the fragment through the callbacks' owner field.
 */
package me.papa.fragment;

import me.papa.R;
import me.papa.utils.LoadingDialog;
import me.papa.utils.Toaster;

final class RegisterBaseFragment$LoginDismissRunnable implements Runnable {
	@Override
	public final void run() {
		LoadingDialog.dismissLoading();
		Toaster.show(callbacks.owner.getActivity(), R.string.login_failed);
	}

	final RegisterBaseFragment$RegisterLoginCallbacks callbacks;

	RegisterBaseFragment$LoginDismissRunnable(
			RegisterBaseFragment$RegisterLoginCallbacks loginCallbacks) {
		super();
		callbacks = loginCallbacks;
	}
}
