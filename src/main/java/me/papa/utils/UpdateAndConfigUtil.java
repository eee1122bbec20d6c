/*
 * Runs a one-shot startup check off the main thread. If the installed version name compares newer
 * than the version stored in Preferences, it posts the old and new versions to the update
 * endpoint. In either case it then fetches the server config and copies its push and privacy flags
 * into PushService and Preferences. UpdateAndConfigTask does the work, and each listener callback
 * is wrapped in a small Runnable posted to mainHandler. The listener sees onCheckStart first, then
 * onCheckFinished, or onCheckFailed, or onCheckFailed followed by onCheckFinished when the config
 * comes back null.
 */
package me.papa.utils;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;

import ch.boye.httpclientandroidlib.HttpResponse;
import ch.boye.httpclientandroidlib.util.EntityUtils;

import com.fasterxml.jackson.databind.JsonNode;

import java.io.IOException;

import me.papa.Preferences;
import me.papa.api.ApiHttpClient;
import me.papa.api.ApiUrlHelper;
import me.papa.api.RequestParams;
import me.papa.model.ConfigInfo;
import me.papa.push.PushType;
import me.papa.service.CustomObjectMapper;
import me.papa.service.PushService;

public class UpdateAndConfigUtil {
	Context context;
	
	/**
	 * Bound to the main looper so every notifier posted from the worker thread reaches the
	 * listener on the UI thread, in the order it was posted.
	 */
	Handler mainHandler = new Handler(Looper.getMainLooper());
	/**
	 * Starts null; each notifier checks it only when it runs, so a listener assigned after start()
	 * still receives the callbacks that run after that.
	 */
	UpdateAndConfigListener listener;
	public UpdateAndConfigUtil(Context ctx) {
		context = ctx;
		listener = null;
	}

	/**
	 * Each call starts its own thread, so calling twice runs two checks at the same time against
	 * the same Preferences and PushService.
	 */
	public final void start() {
		// Reports a version change and fetches the config on a background thread
		new Thread(new UpdateAndConfigTask(this)).start();
	}
	
	/**
	 * Returns null both when there is no response and when the server answers with an error;
	 * network and JSON failures surface as IOException, which the caller turns into onCheckFailed.
	 */
	final ConfigInfo fetchConfig() throws IOException {		
		ConfigInfo info = null;
        HttpResponse response = ApiHttpClient.getInstance(context).get(ApiUrlHelper.expandPath("config"));
        if(response != null) {
           if (Utils.isErrorResponse(response)) {            	
               // The error body is drained so the connection is released even though nothing is
               // read from it.
               EntityUtils.consume(response.getEntity());
           } else {
               String jsonText = EntityUtils.toString(response.getEntity());
               EntityUtils.consume(response.getEntity());
               CustomObjectMapper mapper = CustomObjectMapper.getInstance(context);
               // The payload sits under the top-level "response" field of the JSON reply.
               JsonNode responseNode = mapper.readValue(jsonText, JsonNode.class).get("response");
               info = mapper.treeToValue(responseNode, ConfigInfo.class);
               // Settings are written only for a parsed config; a null result leaves every stored
               // setting unchanged.
               if(info != null) {
                   PushService.getInstance(context).setPushSetting(PushType.Like.getValue(), info.getPush_like());
                   PushService.getInstance(context).setPushSetting(PushType.At.getValue(), info.getPush_at());
                   PushService.getInstance(context).setPushSetting(PushType.Comment.getValue(), info.getPush_comment());
                   PushService.getInstance(context).setPushSetting(PushType.Following.getValue(), info.getPush_follower());
                   Preferences.getInstance(context).setAutoSyncOnFav(info.getAuto_sync_on_fav());
                   Preferences.getInstance(context).savePrivateMsgFlag(info.getPrivate_message_setting());
                   Preferences.getInstance(context).setNearbyInvisible(info.getNearby_invisible());
                   Preferences.getInstance(context).saveDenyFriendPost(info.getDeny_friend_post_push());
               }
           }
        }
        
        return info;
	}

    static final class UpdateAndConfigTask implements Runnable {
        final UpdateAndConfigUtil uacu;

        UpdateAndConfigTask(UpdateAndConfigUtil util) {
            this.uacu = util;
        }

        @Override
        public final void run() {
            // Posted before any network call, so onCheckStart reaches the main thread ahead of any
            // result callback.
            this.uacu.mainHandler.post(new CheckStartNotifier(this));
            PackageInfo info = null;
            try {
                info = this.uacu.context.getPackageManager().getPackageInfo("me.papa", 0);
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }

            // Compared against the manifest version name; saving the new name below is what stops
            // the report from repeating on the next start.
            String versionOldNum = Preferences.getInstance(this.uacu.context).getVersionCode();
            // The versions are compared part by part, as Updater does: "1.10" is newer than "1.9.0".
            if (Updater.compareVersions(info.versionName, versionOldNum) > 0) {
                try {
                    String versionNewNum = String.valueOf(info.versionName);
                    RequestParams params = new RequestParams();
                    params.put("from", versionOldNum);
                    params.put("to", versionNewNum);
                    HttpResponse response = ApiHttpClient.getInstance(this.uacu.context)
                            .post(ApiUrlHelper.expandPath("update/app"), params);
                    if (response != null) {
                        // On an error reply the stored version is not updated, so the comparison
                        // stays positive and the upgrade is reported again on the next start.
                        if (Utils.isErrorResponse(response)) {
                            EntityUtils.consume(response.getEntity());
                        } else {
                            EntityUtils.consume(response.getEntity());
                            PackageInfo packInfo = this.uacu.context
                                    .getPackageManager().getPackageInfo("me.papa", 0);
                            Preferences.getInstance(this.uacu.context).saveVersionCode(packInfo.versionName);
                        }
                    }

                    // The config is fetched whether or not the report succeeded; a null config
                    // posts onCheckFailed and then still falls through to onCheckFinished.
                    if (this.uacu.fetchConfig() == null) {
                        this.uacu.mainHandler.post(new UpgradeNullConfigNotifier(this.uacu));
                    }

                    this.uacu.mainHandler.post(new CheckFinishedNotifier(this));
                } catch (Exception e) {
                    e.printStackTrace();
                    this.uacu.mainHandler.post(new UpgradeReportFailedNotifier(this));
                }
            } else {
                // Same or older version: the report is skipped and only the config is refreshed,
                // with the same null and failure handling as the upgrade branch.
                try {
                    if (this.uacu.fetchConfig() == null) {
                        this.uacu.mainHandler.post(new NullConfigNotifier(this));
                    }

                    this.uacu.mainHandler.post(new CheckFinishedNotifier(this));
                } catch (Exception e) {
                    e.printStackTrace();
                    this.uacu.mainHandler.post(new ConfigFetchFailedNotifier(this));
                }
            }
        }
    }

    /**
     * Holds the task only to reach the util's listener; the null check happens on the main thread
     * when the post runs.
     */
    static final class CheckStartNotifier implements Runnable {
        final UpdateAndConfigTask owner;

        CheckStartNotifier(UpdateAndConfigTask owner) {
            this.owner = owner;
        }

        @Override
        public final void run() {
            if (this.owner.uacu.listener != null) {
                this.owner.uacu.listener.onCheckStart();
            }
        }
    }

    static final class CheckFinishedNotifier implements Runnable {
        final UpdateAndConfigTask owner;

        CheckFinishedNotifier(UpdateAndConfigTask owner) {
            this.owner = owner;
        }

        @Override
        public final void run() {
            if (this.owner.uacu.listener != null) {
                this.owner.uacu.listener.onCheckFinished();
            }
        }
    }

    /**
     * This notifier and the next three all call onCheckFailed, so the listener cannot tell a
     * failed upgrade report, a null config and a failed fetch apart.
     */
    static final class UpgradeReportFailedNotifier implements Runnable {
        final UpdateAndConfigTask owner;

        UpgradeReportFailedNotifier(UpdateAndConfigTask owner) {
            this.owner = owner;
        }

        @Override
        public final void run() {
            if (this.owner.uacu.listener != null) {
                this.owner.uacu.listener.onCheckFailed();
            }
        }
    }

    static final class NullConfigNotifier implements Runnable {
        final UpdateAndConfigTask owner;

        NullConfigNotifier(UpdateAndConfigTask owner) {
            this.owner = owner;
        }

        @Override
        public final void run() {
            if (this.owner.uacu.listener != null) {
                this.owner.uacu.listener.onCheckFailed();
            }
        }
    }

    static final class ConfigFetchFailedNotifier implements Runnable {
        final UpdateAndConfigTask owner;

        ConfigFetchFailedNotifier(UpdateAndConfigTask owner) {
            this.owner = owner;
        }

        @Override
        public final void run() {
            if (this.owner.uacu.listener != null) {
                this.owner.uacu.listener.onCheckFailed();
            }
        }
    }

    /**
     * Unlike the other notifiers, it holds the util directly rather than the task.
     */
    static final class UpgradeNullConfigNotifier implements Runnable {
        final UpdateAndConfigUtil util;

        UpgradeNullConfigNotifier(UpdateAndConfigUtil util) {
            this.util = util;
        }

        @Override
        public final void run() {
            if (this.util.listener != null) {
                this.util.listener.onCheckFailed();
            }
        }
    }

    /**
     * Every method is invoked on the main thread through mainHandler.
     */
    public interface UpdateAndConfigListener {
        void onCheckFailed();

        void onCheckFinished();

        void onCheckStart();
    }
}
