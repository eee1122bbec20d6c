/*
 * Posted by the mobile-binding failure path to toast the server's error message through the
 * application context; with a null response or an empty message it does nothing.
 */
package me.papa.fragment;

import android.text.TextUtils;

import me.papa.AppContext;
import me.papa.api.ApiResponse;
import me.papa.utils.Toaster;

final class RegisterBaseFragment$BindMobileResultRunnable implements Runnable
{
	@Override
	public final void run()
	{
		if (response!=null && !TextUtils.isEmpty(response.getErrorMessage())) {
			Toaster.showMessage(AppContext.getContext(),response.getErrorMessage());
			
		}
	}
	
	final RegisterBaseFragment$BindMobileCallback callback;
	final ApiResponse response;
	
	RegisterBaseFragment$BindMobileResultRunnable(RegisterBaseFragment$BindMobileCallback bindCallback, ApiResponse apiResponse)
	{
		super();
		callback = bindCallback;
		response = apiResponse;

	}
}
