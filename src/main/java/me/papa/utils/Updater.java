package me.papa.utils;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.text.TextUtils;

import me.papa.Preferences;
import me.papa.R;
import me.papa.Variables;
import me.papa.model.ApiConstants;
import me.papa.service.UpdateService;

/**
 * Offers the update to the newest app version that the server's constants name
 * (latest_version, update_content, update_url). Accepting downloads it with UpdateService;
 * declining keeps quiet for a day, unless the installed version is below least_version.
 */
public class Updater {
    private static final long IGNORE_PERIOD = 24 * 60 * 60 * 1000L;

    private final Context context;
    private final ApiConstants constants;

    public Updater(Context context) {
        this.context = context;
        this.constants = ApiConstants.getApiConstants();
    }

    /**
     * Compares dotted versions part by part: "3.10" is newer than "3.9"; missing parts count as 0.
     */
    public static int compareVersions(String a, String b) {
        String[] x = a == null ? new String[0] : a.split("\\.");
        String[] y = b == null ? new String[0] : b.split("\\.");
        for (int i = 0; i < Math.max(x.length, y.length); i++) {
            int p = i < x.length ? NumberUtils.toInt(x[i].replaceAll("[^0-9]", "")) : 0;
            int q = i < y.length ? NumberUtils.toInt(y[i].replaceAll("[^0-9]", "")) : 0;
            if (p != q) {
                return p < q ? -1 : 1;
            }
        }
        return 0;
    }

    /**
     * True when the server names a newer version than the installed one, with a place to get it.
     * The settings page then marks the version row (Variables msg update 1).
     */
    public boolean isShowUpdateDialog() {
        boolean newer = constants != null && !TextUtils.isEmpty(constants.getUpdate_url())
                && compareVersions(constants.getLatest_version(), Utils.getServerVersionName()) > 0;
        if (newer && Variables.getMsgUpdate() != 2) {
            Variables.setMsgUpdate(1);
        }
        return newer;
    }

    private boolean isForced() {
        return constants != null && compareVersions(Utils.getServerVersionName(), constants.getLeast_version()) < 0;
    }

    /**
     * The offer is not repeated within a day of being declined.
     */
    public boolean shouldCheckUpdate() {
        return isForced() || System.currentTimeMillis() - Preferences.getInstance().getLastIgnoreUpdateDate() > IGNORE_PERIOD;
    }

    public boolean shouldShowUpdateDialog() {
        return isShowUpdateDialog() && shouldCheckUpdate();
    }

    public void checkUpdate() {
        if (isShowUpdateDialog()) {
            showUpdateDialog();
        }
    }

    public void showUpdateDialog() {
        if (constants == null) {
            return;
        }
        String title = context.getString(R.string.latest_version) + " " + constants.getLatest_version();
        DialogUtils.showAlertDialog(context, title, constants.getUpdate_content(), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                Intent intent = new Intent(context, UpdateService.class);
                intent.putExtra(UpdateService.UPDATE_URL, constants.getUpdate_url());
                context.startService(intent);
            }
        }, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                Preferences.getInstance().saveLastIgnoreUpdateDate();
                dialog.dismiss();
            }
        });
    }
}
