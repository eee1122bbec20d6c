package me.papa.utils;

/**
 * Results of WeiboApiUtils.fetchUid, posted to the main thread.
 */
public interface WeiboApiUtils$FetchWeiboUidListener {
    void onSuccess(String uid);

    void onError();
}
