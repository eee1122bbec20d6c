/*
 * Callbacks for a mobile-binding request: success goes to the fragment's onBindMobileDone hook,
 * while failure dismisses the loading dialog, queues the error toast and, if the fragment is
 * resumed, returns to the login-connect screen.
 */
package me.papa.fragment;

import me.papa.activity.LoginConnectActivity;
import me.papa.api.AbstractApiCallbacks;
import me.papa.api.ApiResponse;
import me.papa.utils.LoadingDialog;

public class RegisterBaseFragment$BindMobileCallback extends AbstractApiCallbacks
{
	@Override
	protected final void onRequestSuccess(Object result)
	{

		owner.onBindMobileDone();
	}

	@Override
	protected final void onRequestFail(ApiResponse response)
	{
		super.onRequestFail(response);
		LoadingDialog.dismissLoading();
		owner.handler
				.post(new RegisterBaseFragment$BindMobileResultRunnable(this,
						response));
		if (owner.isResumed())
		{
			LoginConnectActivity.start(owner.getActivity());
			owner.getActivity().finish();
		}
	}

	final RegisterBaseFragment owner;
	
	public RegisterBaseFragment$BindMobileCallback(RegisterBaseFragment owner)
	{
		super();
		this.owner = owner;

	}
}
