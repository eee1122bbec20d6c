package me.papa.utils;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class WeiboErrorUtil
{
    /**
     * Can be called from any thread, because the dialog and toast work is posted to the main
     * looper.
     */
    public static void showError(Context context, int errorCode)
    {
        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(new WeiboErrorUtil$1(context, errorCode));
    }

    public static void showToaster(Context context, int errorCode)
    {
        showError(context, errorCode);
    }
}
