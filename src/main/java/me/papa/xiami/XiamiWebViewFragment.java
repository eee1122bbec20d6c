/*
 * Shows a confirmation dialog in place of setting up the web view at once, so the page loads only
 * after the user agrees. Confirming dismisses the dialog and calls configureWebView. Cancelling
 * triggers the activity's back press and leaves the screen. The builder is made once and reused,
 * with a new dialog created on each call. Outside taps are disabled to force a choice, and without
 * an attached activity nothing is shown and the web view stays unconfigured.
 */
package me.papa.xiami;

import android.content.DialogInterface;
import android.view.Gravity;

import me.papa.R;
import me.papa.fragment.CommonWebViewFragment;
import me.papa.widget.dialog.PapaDialogBuilder;

public class XiamiWebViewFragment extends CommonWebViewFragment {

    private PapaDialogBuilder dialogBuilder;

    @Override
    protected void initWebView() {
        showConfirmDialog();
    }

    private void showConfirmDialog() {
        if (getActivity() != null) {
            if (dialogBuilder == null) {
                dialogBuilder = new PapaDialogBuilder(getActivity());
                dialogBuilder.setCanceledOnTouchOutside(false);
                dialogBuilder.setTitle(R.string.confirm_title);
                dialogBuilder.setMessage(R.string.xiami_dialog_message);
                dialogBuilder.setMessageGravity(Gravity.CENTER);
                dialogBuilder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        getActivity().onBackPressed();
                    }
                });
                dialogBuilder.setPositiveButton(R.string.sure, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialogBuilder.dismiss();
                        configureWebView();
                    }
                });
            }
            dialogBuilder.create().show();
        }
    }
}
