/*
 * Keeps one static Context, stored by setContext, and sends each resource and cache-directory
 * lookup through it. setContext must run before any getter, because every lookup dereferences the
 * stored Context and throws NullPointerException while it is null.
 */
package me.papa;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;

import java.io.File;

public class AppContext {
    private static Context context;

    public static void setContext(Context context) {
        AppContext.context = context;
    }

    public static Context getContext() {
        return context;
    }

    public static Resources getResources() {
        return getContext().getResources();
    }

    public static File getCacheDir() {
        return getContext().getCacheDir();
    }

    public static int getInteger(int id) {
        return getResources().getInteger(id);
    }

    public static String getString(int id) {
        return getResources().getString(id);
    }

    /**
     * Quantity chooses the plural form from the resource, then formatArgs are substituted into
     * that form, so the count is usually passed in both places.
     */
    public static String getQuantityString(int id, int quantity, Object... formatArgs) {
        return getResources().getQuantityString(id, quantity, formatArgs);
    }

    public static int getColor(int id) {
        return getResources().getColor(id);
    }

    public static Drawable getDrawable(int id) {
        return getResources().getDrawable(id);
    }

    public static String[] getStringArray(int resId) {
        return getResources().getStringArray(resId);
    }

    public static String getString(int id, Object... formatArgs) {
        return getResources().getString(id, formatArgs);
    }

}
