package me.papa.utils;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import me.papa.thirdparty.HttpManager;
import me.papa.thirdparty.ThirdParams;

/**
 * Looks up one Weibo user profile with the given access token and hands the result to the listener
 * on the main thread.
 */
public class WeiboInfoUtils
{
    String accessToken = null;
    protected Handler handler = new Handler(Looper.getMainLooper());

    /**
     * Must be non-null, because the success path calls it without a check.
     */
    WeiboInfoUtils.FetchWeiboInfoListener listener;
    Context context;

    public WeiboInfoUtils(Context ctx, String accessToken, WeiboInfoUtils.FetchWeiboInfoListener listener)
    {
        this.context = ctx;
        this.listener = listener;
        this.accessToken = accessToken;
    }

    /**
     * Asynchronous, so it returns before the request completes.
     */
    public final void fetchInfo(String uid)
    {
        ThirdParams params = new ThirdParams();
        params.put("access_token", this.accessToken);
        params.put("uid", uid);
        HttpManager.request(this.context, "https://api.weibo.com/2/users/show.json", params, null, "GET", new WeiboInfoUtils$1(this));
    }

    /**
     * Called on the main thread once a profile has been parsed.
     */
    public interface FetchWeiboInfoListener {
        void onInfoFetched(String name, String desc, String image);
    }
}
