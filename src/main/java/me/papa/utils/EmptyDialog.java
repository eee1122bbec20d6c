/*
 * Keeps one shared mask dialog in static state: showDialog creates or re-shows it, dismissDialog
 * closes it and clears the reference, and isShow reports whether it is visible. The window attach
 * and detach callbacks keep the static attached flag in step, and dismissDialog acts only while
 * that flag is set, so a dialog that is not attached is left in place.
 */
package me.papa.utils;

import android.content.Context;

import me.papa.R;
import me.papa.widget.dialog.BaseDialog;

public class EmptyDialog extends BaseDialog {

    public interface LoadingBackListener {
        void onClick();
    }

    private static EmptyDialog currentDialog;
    /**
     * Set by onAttachedToWindow and cleared by onDetachedFromWindow; since it is static, it tracks
     * whichever instance was attached or detached last.
     */
    private static boolean attached = false;

    private EmptyDialog(Context context, int theme) {
        super(context, theme);
    }

    public static void dismissDialog() {
        if (currentDialog != null && currentDialog.isShowing() && attached) {
            // Called directly so that attached is reset to false before the dialog is dismissed
            // and the shared reference is cleared.
            currentDialog.onDetachedFromWindow();
            currentDialog.dismiss();
            currentDialog = null;
        }
    }

    public static boolean isShow() {
        return currentDialog != null && currentDialog.isShowing();
    }

    /**
     * Reuses the existing instance only if it was created with the same context; one made with
     * another context, such as a finished activity's, is replaced by a new one.
     */
    public static EmptyDialog showDialog(Context context) {
        if (currentDialog == null || currentDialog.context != context) {
            currentDialog = new EmptyDialog(context, R.style.mask_dialog);
            currentDialog.setCancelable(false);
            currentDialog.setCanceledOnTouchOutside(true);
            currentDialog.show();
        } else {
            if (!currentDialog.isShowing()) {
                currentDialog.show();
                currentDialog.setCancelable(false);
            }
        }

        return currentDialog;
    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        attached = true;
    }

    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        attached = false;
    }

}
