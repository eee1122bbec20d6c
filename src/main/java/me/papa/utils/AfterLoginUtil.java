/*
 * Runs the work that follows login: one profile request, then either an app-version report or a
 * config request, each built on the given context and loader manager. load sends the profile
 * request first and then calls checkAppVersion. checkAppVersion compares the installed version
 * name with the one stored in preferences and sends exactly one of the two follow-up requests.
 * Each request callback is handed this instance, and the listener declares one hook for config and
 * one for profile.
 */
package me.papa.utils;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.support.v4.app.LoaderManager;

import me.papa.AppContext;
import me.papa.Preferences;
import me.papa.api.request.ConfigInfoRequest;
import me.papa.api.request.ProfileRequest;
import me.papa.api.request.UpdateAppVersionRequest;

public class AfterLoginUtil {
    LoaderManager loaderManager;

    Context context;

    AfterLoginListener listener;

    public AfterLoginUtil(Context context, LoaderManager loaderManager,
            AfterLoginListener listener) {
        this.context = context;
        this.loaderManager = loaderManager;
        this.listener = listener;
    }

    // Reports the new version if the installed one is newer than the stored one, otherwise loads the config.
    static void checkAppVersion(AfterLoginUtil util) {
        // If the lookup below throws, this empty PackageInfo stays, so compareVersions receives a
        // null versionName.
        PackageInfo packageInfo = new PackageInfo();
        try {
            packageInfo = AppContext.getContext().getPackageManager().getPackageInfo("me.papa", 0);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        String versionCode = Preferences.getInstance(util.context).getVersionCode();
        // A positive result means the installed name is ahead of the stored one; equal, older or
        // unreadable versions fall through to the config request.
        if (Updater.compareVersions(packageInfo.versionName, versionCode) > 0) {
            // String.valueOf turns a missing stored version into the text "null" instead of
            // failing.
            String oldVersion = String.valueOf(versionCode);
            String newVersion = String.valueOf(packageInfo.versionName);
            new UpdateAppVersionRequest(util.context, util.loaderManager,
                    new UpdateAppVersionCallback(util, (byte) 0)).perform(oldVersion, newVersion);
        } else {
            new ConfigInfoRequest(util.context, util.loaderManager,
                    new ConfigInfoCallback(util, (byte) 0)).perform();
        }
    }

    /**
     * Loads the profile and, after reporting a new app version if there is one, the settings;
     * the listener hears of each.
     */
    public final void load() {
        loadProfile();
        checkAppVersion(this);
    }

    /**
     * Equivalent to load.
     */
    public final void start() {
        load();
    }

    public final void loadProfile() {
        ProfileRequest request = new ProfileRequest(context, loaderManager, new ProfileCallback(this, (byte) 0));
        request.perform();
    }

    public static interface AfterLoginListener {
        public void onConfigLoaded();

        public void onProfileLoaded();
    }
}
