/*
 * Callbacks for a registration step whose string result is stored in one of two fragment fields
 * chosen by type. Start shows the loading dialog, success stores the value and calls onTokenSaved,
 * and failure dismisses the dialog and toasts the server message or a generic one.
 */
package me.papa.fragment;

import android.text.TextUtils;

import me.papa.R;
import me.papa.api.AbstractApiCallbacks;
import me.papa.api.ApiResponse;
import me.papa.utils.LoadingDialog;
import me.papa.utils.Toaster;

public class RegisterBaseFragment$RegisterCallback extends AbstractApiCallbacks {

	@Override
	public final void onRequestStart() {
		super.onRequestStart();
		LoadingDialog.showLoadingResId(owner.getActivity(),
				R.string.pre_login_process);
	}

	private int type;

	public RegisterBaseFragment$RegisterCallback(RegisterBaseFragment owner, int type) {
		super();
		this.owner = owner;
		this.type = type;
	}

	@Override
	protected final void onRequestSuccess(Object result) {
		String value = (String) result;
		// A null result skips both the store and onTokenSaved; type 0 fills registerValueOne, type
		// 1 fills registerValueTwo, and any other type stores nothing but still calls the hook.
		if (value != null) {
			switch (type) {
			case 0:
				owner.registerValueOne = value;
				break;

			case 1:
				owner.registerValueTwo = value;
				break;

			default:
				break;
			}
			owner.onTokenSaved();
		}
	}

	@Override
	protected final void onRequestFail(ApiResponse response) {
		LoadingDialog.dismissLoading();
		if (response != null
				&& !TextUtils.isEmpty(response.getErrorMessage())) {
			Toaster.show(owner.getActivity(),
					response.getErrorMessage());
		} else {
			Toaster.show(owner.getActivity(), owner.getResources().getString(R.string.send_request_failed));
		}
		super.onRequestFail(response);
	}

	final RegisterBaseFragment owner;

}
