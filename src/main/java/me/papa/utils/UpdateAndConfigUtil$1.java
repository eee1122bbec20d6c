package me.papa.utils;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import ch.boye.httpclientandroidlib.HttpResponse;
import ch.boye.httpclientandroidlib.util.EntityUtils;

import me.papa.Preferences;
import me.papa.api.ApiHttpClient;
import me.papa.api.ApiUrlHelper;
import me.papa.api.RequestParams;

/**
 * Worker body: posts onCheckStart, reports a version upgrade if one is detected, then fetches the
 * config in either case.
 */
final class UpdateAndConfigUtil$1 implements Runnable {
    final UpdateAndConfigUtil uacu;

    UpdateAndConfigUtil$1(UpdateAndConfigUtil util) {
        this.uacu = util;
    }

    @Override
    public final void run() {
        this.uacu.mainHandler.post(new UpdateAndConfigUtil$1$1(this));
        PackageInfo info = null;
        try {
            // Reads this app's own installed version.
            info = this.uacu.context.getPackageManager().getPackageInfo("me.papa", 0);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        String versionOldNum = Preferences.getInstance(this.uacu.context).getVersionCode();
        // The versions are compared part by part, as Updater does: "1.10" is newer than "1.9.0".
        if (Updater.compareVersions(info.versionName, versionOldNum) > 0) {
            try {
                String versionNewNum = String.valueOf(info.versionName);
                RequestParams params = new RequestParams();
                // The server receives the stored old version and the installed version name
                // unchanged.
                params.put("from", versionOldNum);
                params.put("to", versionNewNum);
                HttpResponse response = ApiHttpClient.getInstance(this.uacu.context)
                        .post(ApiUrlHelper.expandPath("update/app"), params);
                if (response != null) {
                    if (Utils.isErrorResponse(response)) {
                        EntityUtils.consume(response.getEntity());
                    } else {
                        EntityUtils.consume(response.getEntity());
                        // The stored version is updated only after a non-error reply, so a failed
                        // report is sent again on the next start.
                        PackageInfo packInfo = this.uacu.context
                                .getPackageManager().getPackageInfo("me.papa", 0);
                        Preferences.getInstance(this.uacu.context).saveVersionCode(packInfo.versionName);
                    }
                }

                // A null config posts onCheckFailed, and onCheckFinished is still posted after it,
                // in that order.
                if (this.uacu.fetchConfig() == null) {
                    this.uacu.mainHandler.post(new UpdateAndConfigUtil$2(this.uacu));
                }

                this.uacu.mainHandler.post(new UpdateAndConfigUtil$1$2(this));
            } catch (Exception e) {
                e.printStackTrace();
                this.uacu.mainHandler.post(new UpdateAndConfigUtil$1$3(this));
            }
        } else {
            // No upgrade detected, so only the config is fetched.
            try {
                if (this.uacu.fetchConfig() == null) {
                    this.uacu.mainHandler.post(new UpdateAndConfigUtil$1$4(this));
                }

                this.uacu.mainHandler.post(new UpdateAndConfigUtil$1$2(this));
            } catch (Exception e) {
                e.printStackTrace();
                this.uacu.mainHandler.post(new UpdateAndConfigUtil$1$5(this));
            }
        }
    }
}
