/*
 * Posted when loading the profile fails: dismisses the loading dialog and toasts the login-failed
 * message in the fragment's activity.
 */
package me.papa.fragment;

import me.papa.R;
import me.papa.utils.LoadingDialog;
import me.papa.utils.Toaster;

final class RegisterBaseFragment$DismissLoadingRunnable implements Runnable
{
	@Override
	public final void run()
	{
		LoadingDialog.dismissLoading();
		Toaster.show(owner.getActivity(), R.string.login_failed);
	}
	
	final RegisterBaseFragment owner;
	
	RegisterBaseFragment$DismissLoadingRunnable(RegisterBaseFragment owner)
	{
		super();
		this.owner = owner;
	}
}
