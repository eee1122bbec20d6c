/*
 * Shows one shared, non-cancelable loading dialog with an optional message, held in a static
 * instance. Repeated show calls reuse that instance, and dismissLoading tears it down. The
 * isShowing flag is set and cleared by the window attach and detach callbacks, and dismissLoading
 * acts only when both that flag and Dialog.isShowing agree. showLoadingWithBackListener lets the
 * back key close the dialog and notify a listener.
 */
package me.papa.utils;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import me.papa.AppContext;
import me.papa.R;

public class LoadingDialog extends Dialog {
    private static LoadingDialog instance;
    private static boolean isShowing;

    private LoadingDialog(Context context, String str) {
        super(context, R.style.dialog2);
        View inflate = getLayoutInflater().inflate(R.layout.dialog_loading, null);
        TextView textView = (TextView) inflate.findViewById(R.id.tvMessage);
        // With an empty message the text view keeps the visibility given by the layout.
        if (!TextUtils.isEmpty(str)) {
            textView.setVisibility(View.VISIBLE);
            textView.setText(str);
        }
        // -2 by -2 is WRAP_CONTENT in both directions, so the dialog sizes to its layout.
        addContentView(inflate, new WindowManager.LayoutParams(-2, -2));
        setCancelable(false);
    }

    public static LoadingDialog showLoading(Context context, String str) {
        // The message is applied only when the instance is built; a call while an instance exists
        // keeps the old text.
        if (instance == null) {
            instance = new LoadingDialog(context, str);
            instance.show();
            instance.setCancelable(false);
        } else if (!instance.isShowing()) {
            instance.show();
            instance.setCancelable(false);
        }
        return instance;
    }

    public static void dismissLoading() {
        if (instance != null && instance.isShowing() && isShowing) {
            instance.onDetachedFromWindow();
            instance.dismiss();
            // Clearing instance makes the next show build a fresh dialog with the new context and
            // message.
            instance = null;
        }
    }

    public static void showLoadingResId(Context context, int resId) {
        showLoading(context, AppContext.getContext().getString(resId));
        // Relies on showLoading leaving a non-null instance, which it does on every path.
        instance.setCancelable(false);
    }

    public static void showLoadingWithBackListener(Context context, int resId, final LoadingBackListener loadingBackListener) {
        showLoadingResId(context, resId);
        // Replaces any key listener set earlier on the same instance.
        instance.setOnKeyListener(new OnKeyListener() {
            @Override
            public final boolean onKey(DialogInterface dialogInterface, int keyCode, KeyEvent keyEvent) {
                boolean rst = false;
                // Only back is consumed; other keys pass through.
                if (keyCode == KeyEvent.KEYCODE_BACK) {
                    LoadingDialog.dismissLoading();
                    dialogInterface.dismiss();
                    if (loadingBackListener != null) {
                        loadingBackListener.onClick();
                    }
                    rst =  true;
                }
                return rst;
            }
        });
    }

    public static boolean isShow() {
        return instance != null && instance.isShowing();
    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        isShowing = true;
    }

    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        isShowing = false;
    }

    public interface LoadingBackListener {
        void onClick();
    }
}
