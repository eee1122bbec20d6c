/*
 * Runs background work started from the splash screen and from push setup, one intent at a time on
 * the IntentService worker thread. A fetch intent reloads the start ad, saves its JSON (or an
 * empty string) to the preferences and warms the image cache. Only when the user is logged in does
 * it then reload the config and pass it to saveConfig. A register intent posts the stored Getui
 * client id to the no-login bind path. Both readers go through readResponse, which turns any
 * failed or empty answer into null.
 */
package me.papa.service;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import ch.boye.httpclientandroidlib.HttpResponse;
import ch.boye.httpclientandroidlib.util.EntityUtils;

import me.papa.AppContext;
import me.papa.Preferences;
import me.papa.api.ApiHttpClient;
import me.papa.api.ApiResponseHelper;
import me.papa.api.ApiUrlHelper;
import me.papa.api.RequestParams;
import me.papa.cache.PaImageCache;
import me.papa.model.AdStartInfo;
import me.papa.model.ConfigInfo;

/**
 * Work the start screen hands off: the start ad ("ad/start", kept in the preferences for the next
 * start, its image fetched ahead) and, for a logged-in user, the server config ("config"), whose
 * switches are saved. It also registers the Getui client id of a device with no login.
 */
public class SplashService extends IntentService {
    /**
     * Private action names: the static start methods are the way in, and onHandleIntent ignores
     * any other action.
     */
    private static final String ACTION_FETCH_SPLASH = "me.papa.SplashService.ACTION_FETCH_SPLASH";
    private static final String ACTION_REGISTER_PUSH = "me.papa.SplashService.ACTION_REGISTER_PUSH";

    public SplashService() {
        super("SplashService");
    }

    public static void startSplashFetcher(Context context) {
        Intent intent = new Intent(context, SplashService.class);
        intent.setAction(ACTION_FETCH_SPLASH);
        context.startService(intent);
    }

    public static void startRegisterPush() {
        // Uses the application context, so callers need no context of their own, but AppContext
        // must already hold one.
        Context context = AppContext.getContext();
        Intent intent = new Intent(context, SplashService.class);
        intent.setAction(ACTION_REGISTER_PUSH);
        context.startService(intent);
    }

    /**
     * The push switches go to PushService, the other settings to the preferences.
     */
    public static void saveConfig(ConfigInfo config) {
        if (config == null) {
            return;
        }
        // Each call stores one config field under a fixed switch id.
        PushService pushService = PushService.getInstance();
        pushService.savePushSwitcher(2, config.getPush_at());
        pushService.savePushSwitcher(3, config.getPush_like());
        pushService.savePushSwitcher(4, config.getPush_comment());
        pushService.savePushSwitcher(5, config.getPush_follower());
        pushService.savePushSwitcher(6, config.getPush_private_message());
        pushService.savePushSwitcher(7, config.getPush_gift());
        pushService.savePushSwitcher(8, config.getPush_event());
        pushService.savePushSwitcher(9, config.getPush_photo_draft());
        Preferences preferences = Preferences.getInstance();
        preferences.setAutoSyncOnFav(config.getAuto_sync_on_fav());
        preferences.setNearbyInvisible(config.getNearby_invisible());
        preferences.saveDenyFriendPost(config.getDeny_friend_post_push());
        preferences.savePrivateMsgFlag(config.getPrivate_message_setting());
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        if (ACTION_FETCH_SPLASH.equals(intent.getAction())) {
            fetchAdStart();
            // The ad is fetched for everyone; the config needs a logged-in account.
            if (AuthHelper.getInstance().isLogined()) {
                fetchConfig();
            }
        } else if (ACTION_REGISTER_PUSH.equals(intent.getAction())) {
            registerPush();
        }
    }

    /**
     * The "response" object of a successful answer, or null.
     */
    private static JsonNode readResponse(HttpResponse response) {
        // Status and entity are checked first, so callers get null for an HTTP error, an empty
        // body, JSON that fails to parse, or a missing or JSON-null "response" field.
        if (!ApiResponseHelper.isSuccessful(response) || response.getEntity() == null) {
            return null;
        }
        try {
            JsonNode root = new ObjectMapper().readTree(EntityUtils.toString(response.getEntity(), "UTF-8"));
            JsonNode node = root.get("response");
            return node == null || node.isNull() ? null : node;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * An answer with no ad clears the stored one.
     */
    private void fetchAdStart() {
        HttpResponse response = ApiHttpClient.getInstance(AppContext.getContext())
                .get(ApiUrlHelper.expandPath("ad/start"), null);
        // A failed request returns before the save, so the ad stored from the last start stays in
        // place.
        if (!ApiResponseHelper.isSuccessful(response)) {
            return;
        }
        JsonNode ad = readResponse(response);
        // Answers that are not objects become an empty string, which is still handed to
        // serializedData.
        String adJson = ad != null && ad.isObject() ? ad.toString() : "";
        AdStartInfo adStartInfo = AdStartInfo.serializedData(adJson);
        // Example: an ad object without an image is saved as an empty string rather than as its
        // JSON, so the next start has no ad to show.
        if (adStartInfo == null || TextUtils.isEmpty(adStartInfo.getImage())) {
            adJson = "";
        } else {
            // Starts the image download now so the picture is already in PaImageCache when the
            // next start reads the saved ad.
            PaImageCache.getInstance(AppContext.getContext()).downLoadBitmapInBakground(adStartInfo.getImage());
        }
        Preferences.getInstance().saveAdStart(adJson);
    }

    private void fetchConfig() {
        // Reads through ApiResponseHelper.get, unlike fetchAdStart, which uses ApiHttpClient
        // directly.
        JsonNode config = readResponse(ApiResponseHelper.get(ApiUrlHelper.expandPath("config"), null));
        if (config == null || !config.isObject()) {
            return;
        }
        try {
            // The tree is written back to text so ConfigInfo can read it with a streaming parser;
            // nextToken moves the parser onto the opening brace that is checked next.
            JsonParser parser = new JsonFactory().createParser(config.toString());
            if (parser.nextToken() == JsonToken.START_OBJECT) {
                saveConfig(ConfigInfo.fromJsonParser(AppContext.getContext(), parser));
            }
        } catch (Exception e) {
            // Parse errors are only printed, and saveConfig is not reached, so the saved settings
            // stay unchanged.
            e.printStackTrace();
        }
    }

    private void registerPush() {
        String pushCid = PushService.getInstance().getGetuiPushCid();
        // Without a client id from Getui there is nothing to bind, so no request is sent.
        if (TextUtils.isEmpty(pushCid)) {
            return;
        }
        RequestParams params = new RequestParams();
        params.put("token", pushCid);
        // The answer is not checked, and a failed bind is not retried here.
        ApiHttpClient.getInstance(AppContext.getContext()).post(ApiUrlHelper.expandPath("push/getui/unlogin/bind"), params);
    }
}
