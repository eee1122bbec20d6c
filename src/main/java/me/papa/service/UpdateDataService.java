package me.papa.service;

import android.app.IntentService;
import android.content.Intent;

import me.papa.Preferences;
import me.papa.task.UploadContactTask;

/**
 * Keeps the server's copy of the user's address book fresh: uploads it at most once a day, or at
 * once when "force_update" is set (after the phone number is bound). Needs a login.
 */
public class UpdateDataService extends IntentService {
    private static final long UPDATE_INTERVAL = 24 * 60 * 60 * 1000L;

    public UpdateDataService() {
        super("UpdateDataService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (!AuthHelper.getInstance().isLogined()) {
            return;
        }
        boolean force = intent != null && intent.getBooleanExtra("force_update", false);
        Preferences preferences = Preferences.getInstance();
        long now = System.currentTimeMillis();
        if (!force && now - preferences.getUpdateDataLastTime() < UPDATE_INTERVAL) {
            return;
        }
        if (UploadContactTask.uploadContacts()) {
            preferences.saveUpdateDataLastTime(now);
        }
    }
}
