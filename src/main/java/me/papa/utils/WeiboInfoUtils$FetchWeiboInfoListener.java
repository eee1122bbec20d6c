package me.papa.utils;

/**
 * Called on the main thread once a profile has been parsed.
 */
public interface WeiboInfoUtils$FetchWeiboInfoListener {
    void onInfoFetched(String name, String desc, String image);
}
