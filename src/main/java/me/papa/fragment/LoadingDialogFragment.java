/*
 * Shows a modal loading dialog with a message and lets callers show or dismiss it by tag. The
 * factory methods store the message and a cancelable flag in the arguments bundle, and
 * onCreateDialog reads them back to build the dialog. Both show methods prefix the tag and add
 * nothing if a fragment with that tag already exists. dismissLoading finds the fragment by the
 * same prefixed tag; if it is not yet resumed, it sets a flag that onResume consumes to dismiss it
 * then.
 */
package me.papa.fragment;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import me.papa.AppContext;
import me.papa.R;
import me.papa.widget.dialog.BaseDialog;

public class LoadingDialogFragment extends DialogFragment {

	public static LoadingDialogFragment newInstance(String message) {
		return newInstance(message, false);
	}

	/**
	 * The resource is resolved through the application context, so this works before the fragment
	 * is attached.
	 */
	public static LoadingDialogFragment newInstance(int messageResId) {
		return newInstance(AppContext.getContext().getString(messageResId));
	}

	public static LoadingDialogFragment newInstance(String message, boolean cancelable) {
		LoadingDialogFragment fragment = new LoadingDialogFragment();

		Bundle args = new Bundle();
		args.putString(ARGUMENTS_KEY_EXTRA_TITLE, message);
		args.putBoolean(ARGUMENTS_KEY_EXTRA_CANCELABLE, cancelable);
		fragment.setArguments(args);

		return fragment;
	}

	public static LoadingDialogFragment newInstance(int messageResId, boolean cancelable) {
		return newInstance(AppContext.getContext().getString(messageResId), cancelable);
	}

	/**
	 * Callers pass the same unprefixed tag here as to showLoading. The cast assumes that whatever
	 * fragment holds that tag is a LoadingDialogFragment.
	 */
	public static void dismissLoading(FragmentManager fragmentManager, String tag) {
		if (fragmentManager != null) {
			Fragment fragment = fragmentManager.findFragmentByTag("LoadingDialogFragment" + tag);
			if (fragment != null) {
				if (fragment.isResumed()) {
					((LoadingDialogFragment) fragment).dismissAllowingStateLoss();
				} else {
					// Not resumed yet: dismiss as soon as it resumes
					((LoadingDialogFragment) fragment).setNeedDismiss(true);
				}
			}
		}
	}

	public static final String ARGUMENTS_KEY_EXTRA_TITLE = "me.papa.LoadingDialogFragment.title";

	public static final String ARGUMENTS_KEY_EXTRA_CANCELABLE = "me.papa.LoadingDialogFragment.cancelable";

	private LoadingBackListener loadingBackListener;

	private boolean needDismiss;

	/**
	 * Defaults to true, so the back key closes the dialog unless setNeedDismissOnBack(false) is
	 * called.
	 */
	private boolean dismissOnBack = true;

	@Override
	public Dialog onCreateDialog(Bundle bundle) {
		String title = getArguments().getString(ARGUMENTS_KEY_EXTRA_TITLE);
		boolean cancelable = getArguments().getBoolean(ARGUMENTS_KEY_EXTRA_CANCELABLE);
		BaseDialog loadingDialog = new DialogBuilder(getActivity()).setMessage(title).setCancelable(cancelable).create();
		// The fragment's own cancelable flag is set as well as the dialog's, because
		// DialogFragment applies its own setting to the dialog.
		setCancelable(cancelable);
		// The key listener is installed only if a back listener was set before the dialog is
		// created. Setting one later does not change back-key handling.
		if (loadingBackListener != null) {
			loadingDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
				@Override
				public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
					boolean handled = false;
					// The back key is consumed on both down and up, so the dialog's default cancel
					// never runs. The work happens only on ACTION_UP, so one press acts once. With
					// dismissOnBack false, the listener still fires but the dialog stays open.
					if (keyCode == KeyEvent.KEYCODE_BACK) {
						if (event.getAction() == KeyEvent.ACTION_UP) {
							if (dismissOnBack) {
								dismissAllowingStateLoss();
							}
							if (loadingBackListener != null) {
								loadingBackListener.onClick();
							}
						}
						handled = true;
					}
					return handled;
				}
			});
		}
		return loadingDialog;
	}

	private class DialogBuilder {
		private final BaseDialog dialog;

		public DialogBuilder(Context context) {
			dialog = new BaseDialog(context, R.style.loading_dialog);
			dialog.setContentView(R.layout.loading);
		}

		public BaseDialog create() {
			return dialog;
		}

		public DialogBuilder setCancelable(boolean cancelable) {
			dialog.setCancelable(cancelable);
			return this;
		}

		/**
		 * The loading layout must contain a TextView with id message; it is made visible here
		 * whatever the layout's default.
		 */
		public DialogBuilder setMessage(String message) {
			View view = dialog.findViewById(R.id.message);
			((TextView) view).setText(message);
			view.setVisibility(View.VISIBLE);
			return this;
		}
	}

	public void showLoading(FragmentManager fragmentManager, String tag) {
		if (fragmentManager != null) {
			tag = "LoadingDialogFragment" + tag;
			if (fragmentManager.findFragmentByTag(tag) == null) {
				show(fragmentManager, tag);
			}
		}
	}

	/**
	 * Unlike show(), commitAllowingStateLoss does not throw if the activity has already saved its
	 * state.
	 */
	public void showLoadingAllowingStateLoss(FragmentManager fragmentManager, String tag) {
		if (fragmentManager != null) {
			tag = "LoadingDialogFragment" + tag;
			if (fragmentManager.findFragmentByTag(tag) == null) {
				FragmentTransaction transaction = fragmentManager.beginTransaction();
				transaction.add(this, tag);
				transaction.commitAllowingStateLoss();
			}
		}
	}

	public boolean isNeedDismiss() {
		return needDismiss;
	}

	public void setNeedDismiss(boolean needDismiss) {
		this.needDismiss = needDismiss;
	}

	@Override
	public void onResume() {
		super.onResume();
		// The flag is cleared before dismissing, so a later resume does not dismiss again.
		if (isNeedDismiss()) {
			setNeedDismiss(false);
			dismissAllowingStateLoss();
		}
	}

	public LoadingBackListener getLoadingBackListener() {
		return loadingBackListener;
	}

	public LoadingDialogFragment setLoadingBackListener(LoadingBackListener loadingBackListener) {
		this.loadingBackListener = loadingBackListener;
		return this;
	}
	
	public LoadingDialogFragment setNeedDismissOnBack(boolean dismissOnBack) {
		this.dismissOnBack = dismissOnBack;
		return this;
	}

	public static interface LoadingBackListener {
		public void onClick();
	}
}
