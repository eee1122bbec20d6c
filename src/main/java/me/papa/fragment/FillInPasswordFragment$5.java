package me.papa.fragment;

import me.papa.utils.LoadingDialog;
import me.papa.utils.Toaster;

/**
 * Closes the loading dialog and shows the given message. dismissLoadingWithToast posts this to the
 * handler.
 */
final class FillInPasswordFragment$5 implements Runnable {

	@Override
	public final void run() {
        LoadingDialog.dismissLoading();
        Toaster.showLong(outerFragment.getActivity(), messageResId);

	}

	private final int messageResId;
	final FillInPasswordFragment outerFragment;
	FillInPasswordFragment$5(FillInPasswordFragment p1, int p2) {
		super();
		this.outerFragment = p1;
		this.messageResId = p2;
	}
}
