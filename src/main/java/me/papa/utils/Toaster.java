/*
 * Shows toast messages from any thread. Every public overload ends in toast(Context, CharSequence,
 * int). The resource-id forms first resolve the string through toast(Context, int, int), and the
 * forms without a context pass null, which falls back to AppContext. Calls made off the main
 * thread are posted to a handler on the main looper.
 */
package me.papa.utils;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.widget.Toast;

import me.papa.AppContext;

/**
 * Shows toasts on the main thread. A null context falls back to the application context, and an
 * empty text shows nothing.
 */
public class Toaster {
    /**
     * Bound to the main looper when the class loads, so posts from any thread run on the UI
     * thread.
     */
    private static final Handler handler = new Handler(Looper.getMainLooper());

    public static void toast(final Context context, final CharSequence text, final int duration) {
        if (TextUtils.isEmpty(text)) {
            return;
        }
        // A given context is swapped for its application context when it has one, so the posted
        // runnable holds that instead. A null context falls back to AppContext, and if that is
        // null too, nothing is shown.
        final Context ctx = context != null ? context.getApplicationContext() != null ? context.getApplicationContext() : context : AppContext.getContext();
        if (ctx == null) {
            return;
        }
        // Toast needs a looper thread, so calls from other threads are posted and show once the
        // main thread runs them.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            Toast.makeText(ctx, text, duration).show();
        } else {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(ctx, text, duration).show();
                }
            });
        }
    }

    public static void toast(Context context, int resId, int duration) {
        // Unlike the text overload, this keeps the given context to resolve the string; the switch
        // to the application context happens in the call below.
        Context ctx = context != null ? context : AppContext.getContext();
        // Resource id 0 is never a valid id, so it is skipped instead of resolved.
        if (ctx != null && resId != 0) {
            toast(ctx, ctx.getString(resId), duration);
        }
    }

    public static void toast(CharSequence text, int duration) {
        // A null context means the text is shown with AppContext.
        toast((Context) null, text, duration);
    }

    public static void toast(Context context, int resId) {
        toast(context, resId, Toast.LENGTH_SHORT);
    }

    public static void toastShort(int resId) {
        toast((Context) null, resId, Toast.LENGTH_SHORT);
    }

    public static void toastShort(CharSequence text) {
        toast((Context) null, text, Toast.LENGTH_SHORT);
    }

    public static void toastLong(int resId) {
        toast((Context) null, resId, Toast.LENGTH_LONG);
    }

    public static void toastLong(CharSequence text) {
        toast((Context) null, text, Toast.LENGTH_LONG);
    }

    public static void show(Context context, int resId) {
        toast(context, resId, Toast.LENGTH_SHORT);
    }

    public static void show(Context context, CharSequence text) {
        toast(context, text, Toast.LENGTH_SHORT);
    }

    public static void showShort(Context context, int resId) {
        toast(context, resId, Toast.LENGTH_SHORT);
    }

    public static void showShort(Context context, CharSequence text) {
        toast(context, text, Toast.LENGTH_SHORT);
    }

    public static void showLong(Context context, int resId) {
        toast(context, resId, Toast.LENGTH_LONG);
    }

    public static void showToast(Context context, int resId) {
        toast(context, resId, Toast.LENGTH_SHORT);
    }

    public static void showToast(Context context, CharSequence text) {
        toast(context, text, Toast.LENGTH_SHORT);
    }

    public static void showMessage(Context context, int resId) {
        toast(context, resId, Toast.LENGTH_SHORT);
    }

    public static void showMessage(Context context, CharSequence text) {
        toast(context, text, Toast.LENGTH_SHORT);
    }

    public static void showWarning(Context context, int resId) {
        toast(context, resId, Toast.LENGTH_SHORT);
    }

    public static void showError(Context context, int resId) {
        toast(context, resId, Toast.LENGTH_SHORT);
    }

    public static void showRes(Context context, int resId) {
        toast(context, resId, Toast.LENGTH_SHORT);
    }

    public static void showResource(Context context, int resId) {
        toast(context, resId, Toast.LENGTH_SHORT);
    }

    public static void showTextRes(Context context, int resId) {
        toast(context, resId, Toast.LENGTH_SHORT);
    }

    public static void showText(Context context, CharSequence text) {
        toast(context, text, Toast.LENGTH_SHORT);
    }
}
