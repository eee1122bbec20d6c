package me.papa.utils;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import ch.boye.httpclientandroidlib.HttpResponse;
import ch.boye.httpclientandroidlib.util.EntityUtils;

import com.fasterxml.jackson.databind.JsonNode;

import java.io.IOException;

import me.papa.Preferences;
import me.papa.api.ApiHttpClient;
import me.papa.api.ApiUrlHelper;
import me.papa.model.ConfigInfo;
import me.papa.push.PushType;
import me.papa.service.CustomObjectMapper;
import me.papa.service.PushService;

/**
 * Runs the version report and config fetch once per start() call. Listener callbacks go through
 * mainHandler to the main thread.
 */
public class UpdateAndConfigUtil {
	Context context;
	
	Handler mainHandler = new Handler(Looper.getMainLooper());
	/**
	 * Starts null, and every posted callback checks for null before calling it.
	 */
	UpdateAndConfigUtil$UpdateAndConfigListener listener;
	public UpdateAndConfigUtil(Context ctx) {
		context = ctx;
		listener = null;
	}

	/**
	 * Returns at once, and all network work happens on the new thread.
	 */
	public final void start() {
		// Reports a version change and fetches the config on a background thread
		new Thread(new UpdateAndConfigUtil$1(this)).start();
	}
	
	/**
	 * Returns null when there is no response, the server reports an error, or the body maps to no
	 * ConfigInfo. Read and parse failures propagate as IOException.
	 */
	final ConfigInfo fetchConfig() throws IOException {		
		ConfigInfo info = null;
        HttpResponse response = ApiHttpClient.getInstance(context).get(ApiUrlHelper.expandPath("config"));
        if(response != null) {
           if (Utils.isErrorResponse(response)) {            	
               EntityUtils.consume(response.getEntity());
           } else {
               // The body is read into a string before consume, so the connection is released only
               // after the content is in memory.
               String jsonText = EntityUtils.toString(response.getEntity());
               EntityUtils.consume(response.getEntity());
               CustomObjectMapper mapper = CustomObjectMapper.getInstance(context);
               JsonNode responseNode = mapper.readValue(jsonText, JsonNode.class).get("response");
               info = mapper.treeToValue(responseNode, ConfigInfo.class);
               // Push and privacy settings are stored locally only when parsing produced a
               // ConfigInfo. Otherwise the previous values stay.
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
	
}
