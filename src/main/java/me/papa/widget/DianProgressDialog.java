/*
 * Modal progress dialog with its own style and layout that the user cannot cancel, so code must
 * close it. setMessage shows and fills the message line.
 */
package me.papa.widget;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.widget.TextView;

import me.papa.R;

public class DianProgressDialog extends Dialog {

	public DianProgressDialog(Context context) {
		super(context, R.style.DianProgresssDialog);
		setContentView(R.layout.dian_progress_dialog_layout);
		setCancelable(false);
	}

	public void setMessage(String message) {
		TextView messageTv = (TextView) findViewById(R.id.progress_dialog_message_view);
		messageTv.setVisibility(View.VISIBLE);
		messageTv.setText(message);
	}
}
