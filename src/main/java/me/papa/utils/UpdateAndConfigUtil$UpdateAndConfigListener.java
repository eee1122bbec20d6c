package me.papa.utils;

/**
 * Callbacks for start(). On a single run, onCheckFailed can be followed by onCheckFinished.
 */
public interface UpdateAndConfigUtil$UpdateAndConfigListener {
    void onCheckFailed();

    void onCheckFinished();

    void onCheckStart();
}
