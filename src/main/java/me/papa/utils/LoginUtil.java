/*
 * Runs an app-version check and then a config fetch on a background thread, and reports progress
 * to a listener on the main thread. If the installed version name is newer than the one saved in
 * preferences, the server is sent the from and to versions, and only after a successful reply is
 * the installed version saved; the config is fetched either way. The fetched config's push
 * switches and several preference flags are stored locally before onConfigLoaded is posted. A null
 * config or any exception leads to onError. Every listener call is posted to the main looper and
 * skipped when the listener is null.
 */
package me.papa.utils;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;

import ch.boye.httpclientandroidlib.HttpEntity;
import ch.boye.httpclientandroidlib.HttpResponse;
import ch.boye.httpclientandroidlib.util.EntityUtils;

import java.io.IOException;

import me.papa.Preferences;
import me.papa.api.ApiResponseHelper;
import me.papa.api.ApiUrlHelper;
import me.papa.api.RequestParams;
import me.papa.model.ConfigInfo;
import me.papa.push.PushType;
import me.papa.service.CustomObjectMapper;
import me.papa.service.PushService;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.databind.JsonMappingException;

public class LoginUtil {
    Context context = null;
    /**
     * Bound to the main looper, so listener callbacks run on the UI thread while the work runs on
     * the thread started in checkUpdate.
     */
    Handler handler = new Handler(Looper.getMainLooper());
    UpdateAndConfigListener listener = null;

    public LoginUtil(Context context, UpdateAndConfigListener listener) {
        this.context = context;
        this.listener = listener;
    }

    /**
     * Returns null when the request is unsuccessful or the JSON cannot be parsed or mapped; an
     * IOException while reading the body is thrown to the caller.
     */
    final ConfigInfo fetchConfig() throws IOException {
        ConfigInfo configInfo = null;
        HttpResponse fetchResponse = ApiResponseHelper.get(ApiUrlHelper.expandPath("config"),
            null);

        if (ApiResponseHelper.isSuccessful(fetchResponse)) {
            HttpEntity entity = fetchResponse.getEntity();
            String content = EntityUtils.toString(entity);
            // The body is already held in content, so the entity is consumed to release it.
            EntityUtils.consume(entity);
            CustomObjectMapper objMapper = CustomObjectMapper.getInstance(context);

            try {
                JsonNode jsonNode = objMapper.readValue(content, JsonNode.class);
                configInfo = objMapper.treeToValue(jsonNode.get("response"), ConfigInfo.class);
                if (configInfo != null) {
                    // Each push type is set from its config field, with push_follower mapped to
                    // PushTypeFollowing.
                    PushService.getInstance(context).setPushSetting(PushType.PushTypeLike.getValue(),
                        configInfo.getPush_like());
                    PushService.getInstance(context).setPushSetting(PushType.PushTypeAt.getValue(),
                        configInfo.getPush_at());
                    PushService.getInstance(context).setPushSetting(PushType.PushTypeComment.getValue(),
                        configInfo.getPush_comment());
                    PushService.getInstance(context).setPushSetting(PushType.PushTypeFollowing.getValue(),
                        configInfo.getPush_follower());
                    Preferences.getInstance(context).setAutoSyncOnFav(configInfo.getAuto_sync_on_fav());
                    Preferences.getInstance(context).savePrivateMsgFlag(configInfo.getPrivate_message_setting());
                    Preferences.getInstance(context).setNearbyInvisible(configInfo.getNearby_invisible());
                }
            } catch (JsonParseException e) {
                e.printStackTrace();
            } catch (JsonMappingException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }

        }

        return configInfo;
    }

    /**
     * Fetches the config and posts onError when none comes back, else onConfigLoaded.
     */
    private void loadConfig() throws IOException {
        // An IOException from fetchConfig propagates without posting anything here; both callers
        // in checkUpdate catch it and post onError.
        if (fetchConfig() == null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    if (listener != null) {
                        listener.onError();
                    }
                }
            });
            return;
        }
        handler.post(new Runnable() {
            @Override
            public final void run() {
                if (listener != null) {
                    listener.onConfigLoaded();
                }
            }
        });
    }

    /**
     * Returns at once; the check runs on a new thread, and onCheckStarted is posted before any
     * other work.
     */
    public final void checkUpdate() {
        new Thread(new Runnable() {
            @Override
            public final void run() {
                handler.post(new Runnable() {
                    @Override
                    public final void run() {
                        if (listener != null) {
                            listener.onCheckStarted();
                        }
                    }
                });

                PackageInfo packageInfo = null;
                try {
                    // Looks up this app's own package by its fixed name; on NameNotFoundException
                    // the error is only printed.
                    packageInfo = context.getPackageManager().getPackageInfo(
                        "me.papa", 0);
                } catch (PackageManager.NameNotFoundException e) {
                    e.printStackTrace();
                }

                // This is the version saved after the last successful update report.
                String lastVersion = Preferences.getInstance(context).getVersionCode();

                // 版本号逐段按数字比较
                if (Updater.compareVersions(packageInfo.versionName, lastVersion) > 0) {
                    // Reached only when the installed version is newer, e.g. installed "2.1.3"
                    // against stored "2.1.0", or "2.10" against "2.9.1".
                    String from = String.valueOf(lastVersion);
                    String to = String.valueOf(packageInfo.versionName);

                    try {
                        // POSTs the stored and installed version names as "from" and "to" to
                        // "update/app".
                        RequestParams params = new RequestParams();
                        params.put("from",
                            from);
                        params.put("to",
                            to);
                        HttpResponse updateResponse = ApiResponseHelper.post(
                            ApiUrlHelper.expandPath("update/app"),
                            params);

                        if (ApiResponseHelper
                                .isSuccessful(updateResponse)) {
                            // The reply body is discarded; only the success status matters.
                            EntityUtils.consume(updateResponse.getEntity());
                            // 只有接口说更新成功了, 才修改版本号
                            try {
                                // The package is read again and its versionName saved, so the next
                                // check compares equal and goes to the else branch.
                                PackageInfo temp = context
                                        .getPackageManager()
                                        .getPackageInfo(
                                                "me.papa", 0);
                                Preferences.getInstance(context).saveVersionCode(
                                        temp.versionName);
                            } catch (PackageManager.NameNotFoundException e) {
                                e.printStackTrace();
                            }
                        }
                        // The config is loaded whether or not the update report succeeded.
                        loadConfig();
                    } catch (Exception e) {
                        // Any exception from the report or from loadConfig ends in onError.
                        e.printStackTrace();
                        handler.post(new Runnable() {
                            @Override
                            public final void run() {
                                if (listener != null) {
                                    listener.onError();
                                }
                            }
                        });
                    }
                } else {
                    try {
                        // No newer version, so only the config is loaded.
                        loadConfig();
                    } catch (Exception e) {
                        e.printStackTrace();
                        handler.post(new Runnable() {
                            @Override
                            public final void run() {
                                if (listener != null) {
                                    listener.onError();
                                }
                            }
                        });
                    }
                }
            }
        }).start();
    }

    /**
     * Callbacks from checkUpdate, always delivered on the main thread.
     */
    public interface UpdateAndConfigListener {
        void onCheckStarted();

        void onConfigLoaded();

        void onError();
    }
}
