package me.papa.utils;

/**
 * Callbacks from LoginUtil.checkUpdate: check started, config loaded, and failure.
 */
public interface LoginUtil$UpdateAndConfigListener {
    void onCheckStarted();

    void onConfigLoaded();

    void onError();
}
