/*
 * Runs playlist persistence and a one-time migration of external-storage data on an IntentService
 * worker thread, one intent at a time. Each static helper starts the service with an int "type"
 * extra, and onHandleIntent chooses the action from it: replace the stored playlist with the
 * controller's, reload the controller from the database, or move old sdcard data and rewrite draft
 * post paths. An intent without the extra reads 0 and does nothing.
 */
package me.papa.service;

import android.app.IntentService;
import android.content.Intent;
import android.text.TextUtils;

import java.util.List;

import me.papa.AppContext;
import me.papa.Preferences;
import me.papa.controller.PlayListController;
import me.papa.database.MySqlLiteDataBase;
import me.papa.pendingpost.PendingPost;
import me.papa.utils.CollectionUtils;
import me.papa.utils.FileUtils;

public class PreloadService extends IntentService {
    public static final int ACTION_PLAYLIST_SAVE = 1;

    public static final int ACTION_PLAYLIST_OPEN = 2;

    public static final int ACTION_PERLOAD = 3;

    public static final String ACTION_PLAYLIST_TYPE = "type";

    public PreloadService() {
        super("PreloadService");
    }

    public static void savePlayListService() {
        Intent intent = new Intent(AppContext.getContext(), PreloadService.class);
        intent.putExtra(ACTION_PLAYLIST_TYPE, ACTION_PLAYLIST_SAVE);
        AppContext.getContext().startService(intent);
    }

    public static void getPlayListService() {
        Intent intent = new Intent(AppContext.getContext(), PreloadService.class);
        intent.putExtra(ACTION_PLAYLIST_TYPE, ACTION_PLAYLIST_OPEN);
        AppContext.getContext().startService(intent);
    }

    public static void preloadService() {
        Intent intent = new Intent(AppContext.getContext(), PreloadService.class);
        intent.putExtra(ACTION_PLAYLIST_TYPE, ACTION_PERLOAD);
        AppContext.getContext().startService(intent);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        int type = intent.getIntExtra(ACTION_PLAYLIST_TYPE, 0);
        switch (type) {
            case ACTION_PLAYLIST_SAVE:
                // Deleting first makes the stored rows mirror the current controller list instead
                // of accumulating old entries.
                MySqlLiteDataBase.getInstance().deletePlayList();
                PlayListController.getInstance().savePlayList();
                break;
            case ACTION_PLAYLIST_OPEN:
                // Resetting before addList keeps the database rows from being appended to whatever
                // the controller already held.
                PlayListController.getInstance().reset();
                PlayListController.getInstance().addList(
                        MySqlLiteDataBase.getInstance().queryAllPlayList());
                break;
            case ACTION_PERLOAD:
                migrateSdcardData();
                break;
        }
    }

    /**
     * Skips entirely once the "move_sdcard_data" preference is true; otherwise it moves the old
     * cache and rewrites paths of draft and failed posts.
     */
    private void migrateSdcardData() {
        Preferences prefs = Preferences.getInstance();
        if (prefs == null) {
            prefs = Preferences.getInstance();
        }
        if (prefs != null) {
            boolean migraed = prefs.getBoolean("move_sdcard_data", false);
            if (migraed) {
                return;
            }
            FileUtils.movePapaBelowVer4SdcardCache(getApplication());

            // Each draft or failed post gets its three paths rewritten, then is stored through
            // both putPendingPost and saveDraft. Signed out there are none (none are loaded).
            List<PendingPost> posts = AuthHelper.getInstance().isLogined()
                    ? PendingPostService.getDraftAndFailedPendingPostList() : null;
            if (!CollectionUtils.isEmpty(posts)) {
                System.currentTimeMillis();
                for (PendingPost pendingPost : posts) {
                    String filepath = toNewSdcardPath(pendingPost.getAudioFilePath());
                    pendingPost.setAudioFilePath(filepath);
                    filepath = toNewSdcardPath(pendingPost.getRawAudioFilePath());
                    pendingPost.setRawAudioFilePath(filepath);
                    filepath = toNewSdcardPath(pendingPost.getImageFilePath());
                    pendingPost.setImageFilePath(filepath);
                    PendingPostService.putPendingPost(pendingPost);
                    PendingPostService.saveDraft(pendingPost);

                }
            }
        }
    }

    /**
     * Rewrites paths under the old external app dir to the new one: with old dir /a and new dir
     * /b, /a/x.m4a becomes /b/x.m4a. String.replace swaps every occurrence, not only the prefix.
     * Null, empty and other paths return unchanged.
     */
    private String toNewSdcardPath(String oldPath) {
        String oldBelowVer4 = FileUtils.getExternalOldAppDir(getApplication()).getPath();
        String newSdcardAppDir = FileUtils.getExternalAppDir(getApplication()).getPath();
        if (!TextUtils.isEmpty(oldPath) && oldPath.startsWith(oldBelowVer4)) {
            return oldPath.replace(oldBelowVer4, newSdcardAppDir);
        } else {
            return oldPath;
        }
    }
}
