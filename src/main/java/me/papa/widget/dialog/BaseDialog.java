/*
 * Base for the app's dialogs: it keeps the constructing context, refuses to show twice or over a
 * finishing activity, and hides the soft keyboard before dismissing. While the audio play service
 * exists, it routes the volume keys to the stream chosen by SensorController. The builders and
 * dialogs in this package create it directly or subclass it, so these rules apply to them too.
 */
package me.papa.widget.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.media.AudioManager;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import me.papa.AppContext;
import me.papa.R;
import me.papa.controller.MediaController;
import me.papa.service.SensorController;

public class BaseDialog extends Dialog {

    /**
     * Checked in show(); only an Activity context enables the finishing check.
     */
    protected Context context;

    public BaseDialog(Context context) {
        super(context, R.style.papaDialog);

        setContext(context);
    }

    public BaseDialog(Context context, int theme) {
        super(context, theme);

        setContext(context);
    }

    /**
     * Uses the default papaDialog theme; the cancel flag and listener go straight to Dialog.
     */
    public BaseDialog(Context context, boolean cancelable, DialogInterface.OnCancelListener cancelListener) {
        super(context, R.style.papaDialog);
        setCancelable(cancelable);
        setOnCancelListener(cancelListener);

        setContext(context);
    }

    protected void setContext(Context context) {
        this.context = context;
    }

    @Override
    public void dismiss() {
        // Done before super.dismiss() while getCurrentFocus() can still find the focused view in
        // this window.
        hideKeyboard();

        super.dismiss();
    }

    public void hideKeyboard() {
        View view = getCurrentFocus();
        if (view != null) {
            InputMethodManager imm = (InputMethodManager) AppContext.getContext().getSystemService(
                    Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Without an audio play service the keys fall through to Dialog's default handling.
        if (MediaController.getInstance().getAudioPlayService() == null) {
            return super.onKeyDown(keyCode, event);
        }

        final AudioManager audioManager = (AudioManager) AppContext.getContext().getSystemService(
                Context.AUDIO_SERVICE);

        // The volume keys adjust this stream rather than the one the system would pick, and
        // returning true consumes the key so it does not also reach the default handler.
        final int streamType = SensorController.getInstance().getStream();

        if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {
            audioManager.adjustStreamVolume(streamType, AudioManager.ADJUST_LOWER,
                    AudioManager.FLAG_SHOW_UI);
            return true;
        } else if (keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
            audioManager.adjustStreamVolume(streamType, AudioManager.ADJUST_RAISE,
                    AudioManager.FLAG_SHOW_UI);
            return true;
        } else {
            return super.onKeyDown(keyCode, event);
        }
    }

    @Override
    public void show() {

        // Repeated show() calls are ignored while the dialog is visible.
        if (isShowing()) {
            return;
        }

        if (context != null && context instanceof Activity) {
            if (!((Activity) context).isFinishing()) {
                super.show();
            }
        } else {
            super.show();
        }
    }

    /**
     * toggleSoftInput flips the keyboard state, so calling this while the keyboard is up hides it.
     */
    public void showKeyboard() {
        ((InputMethodManager) AppContext.getContext().getSystemService(Context.INPUT_METHOD_SERVICE))
                .toggleSoftInput(0, InputMethodManager.SHOW_IMPLICIT);
    }
}
