/*
 * Static helpers that build and immediately show a two-button OK/Cancel dialog through
 * PapaDialogBuilder, with the title and message given either as resource ids or as strings. The
 * showDialog and showConfirmDialog wrappers forward to the showAlertDialog overloads. Every path
 * does nothing when the context is null, and each call builds a new dialog rather than reusing
 * one.
 */
package me.papa.utils;

import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnCancelListener;
import android.content.DialogInterface.OnClickListener;

import me.papa.R;
import me.papa.widget.dialog.PapaDialogBuilder;

public class DialogUtils {

    /**
     * When no cancel listener is passed, the Cancel button gets a listener that only dismisses the
     * dialog, so tapping Cancel closes it without calling back to the caller.
     */
    public static void showAlertDialog(Context context, int titleId, int messageId,
            final OnClickListener onOKClickListener) {

        // A null context skips the dialog with no error, so the caller gets no sign that nothing
        // was shown.
        if (context != null) {
            new PapaDialogBuilder(context).setTitle(titleId).setMessage(messageId)
                    .setPositiveButton(R.string.ok, onOKClickListener)
                    .setNegativeButton(R.string.cancel, new OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int witch) {
                            dialog.dismiss();
                        }
                    }).create().show();
        }

    }

    /**
     * onCancelListener is registered apart from the Cancel button listener, so the caller can also
     * react when the dialog is cancelled other than by a button press.
     */
    public static void showAlertDialog(Context context, int titleId, int messageId,
            final OnClickListener onOKClickListener, final OnClickListener onCancelClickListener,
            final OnCancelListener onCancelListener) {
        if (context != null) {
            new PapaDialogBuilder(context).setTitle(titleId).setMessage(messageId)
                    .setPositiveButton(R.string.ok, onOKClickListener)
                    .setNegativeButton(R.string.cancel, onCancelClickListener)
                    .setOnCancelListener(onCancelListener).create().show();
        }
    }

    /**
     * cancelAble is passed straight to setCancelable; both resource-id wrappers below always pass
     * true.
     */
    public static void showAlertDialog(Context context, int titleId, int messageId,
            final OnClickListener onOKClickListener, final OnClickListener onCancelClickListener,
            boolean cancelAble) {

        if (context != null) {
            new PapaDialogBuilder(context).setTitle(titleId).setMessage(messageId)
                    .setPositiveButton(R.string.ok, onOKClickListener)
                    .setNegativeButton(R.string.cancel, onCancelClickListener)
                    .setCancelable(cancelAble).create().show();
        }
    }

    /**
     * String counterpart of the first overload, with the same built-in Cancel listener that only
     * dismisses.
     */
    public static void showAlertDialog(Context context, String title, String message,
            final OnClickListener onOKClickListener) {
        if (context != null) {
            new PapaDialogBuilder(context).setTitle(title).setMessage(message)
                    .setPositiveButton(R.string.ok, onOKClickListener)
                    .setNegativeButton(R.string.cancel, new OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int witch) {
                            dialog.dismiss();
                        }
                    }).create().show();
        }
    }

    /**
     * Unlike the four-argument string overload, Cancel calls the given listener instead of
     * dismissing by itself, and setCancelable is not called here.
     */
    public static void showAlertDialog(Context context, String title, String message,
            final OnClickListener onOKClickListener, final OnClickListener onCancelClickListener) {
        if (context != null) {
            new PapaDialogBuilder(context).setTitle(title).setMessage(message)
                    .setPositiveButton(R.string.ok, onOKClickListener)
                    .setNegativeButton(R.string.cancel, onCancelClickListener).create().show();
        }
    }

    /**
     * OK and Cancel each go to their listener; back and outside touches close the dialog.
     */
    public static void showDialog(Context context, int titleId, int messageId,
            final OnClickListener onOKClickListener, final OnClickListener onCancelClickListener) {
        // Routes through the overload that takes the cancelAble flag.
        showAlertDialog(context, titleId, messageId, onOKClickListener, onCancelClickListener, true);
    }

    public static void showConfirmDialog(Context context, String title, String message,
            final OnClickListener onOKClickListener) {
        // Cancel therefore only dismisses, since this overload supplies its own Cancel listener.
        showAlertDialog(context, title, message, onOKClickListener);
    }

    /**
     * The confirmation asked before the fast record mode is turned off.
     */
    public static void showConfirmDialog(Context context, final OnClickListener onOKClickListener,
            final OnClickListener onCancelClickListener) {
        // Title and message come from fixed string resources, so only the two button listeners
        // vary between callers.
        showAlertDialog(context, R.string.setting_high_speed_mode_cancel,
                R.string.setting_high_speed_mode_cancel_confirm, onOKClickListener, onCancelClickListener, true);
    }
}
