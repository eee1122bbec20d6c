/*
 * Shows one non-cancelable ProgressDialog over a given Activity, then updates or removes it. Show
 * and dismiss are posted through runOnUiThread, so callers may be on any thread. The
 * progressDialog field links them, and a showing dialog gets the new message instead of a second
 * dialog.
 */
package com.alipay.android.app.dialog;

import android.app.Activity;
import android.app.ProgressDialog;

import com.alipay.android.app.lib.ResourceMap;

/**
 * 显示{@link ProgressDialog}在指定的界面上
 * 
 */
public class ProgressDialogHelper {
	private Activity activity;
	private ProgressDialog progressDialog;

	public ProgressDialogHelper(Activity activity) {
		this.activity = activity;
	}

	private void showMessage(final CharSequence message) {
		Runnable showTask = new Runnable() {

			@Override
			public void run() {
				if (progressDialog != null && progressDialog.isShowing()) {
					progressDialog.setMessage(message);
				} else {
					// dismiss() runs inline here, because runOnUiThread executes immediately on
					// the UI thread.
					dismiss();
					progressDialog = new ProgressDialog(activity);
					progressDialog.setCancelable(false);
					progressDialog.setMessage(message);
					progressDialog.show();
				}
			}
		};
		activity.runOnUiThread(showTask);
			
	}

	/**
	 * 隐藏对话框
	 */
	public void dismiss() {

		Runnable dismissTask = new Runnable() {

			@Override
			public void run() {
				// Errors while dismissing are ignored; the field is cleared only after a
				// successful dismiss.
				try {
					if (isShowing()) {
						progressDialog.dismiss();
						progressDialog = null;
					}
				} catch (Exception e) {
				}
			}
		};
		activity.runOnUiThread(dismissTask);
	}

	/**
	 * 是否正在显示
	 */
	public boolean isShowing() {
		return progressDialog != null && progressDialog.isShowing();
	}

	/**
	 * 显示该对话框
	 */
	public void show() {
		show(ResourceMap.getString_processing());
	}

	public void show(int resId) {
		showMessage(activity.getText(resId));
	}

}
