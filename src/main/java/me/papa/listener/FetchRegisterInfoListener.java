package me.papa.listener;

/**
 * Answer of fetching a third-party account's profile for registration: its name and avatar, or
 * failure.
 */
public interface FetchRegisterInfoListener {
    void onSuccess(String username, String avatar);

    void onFail();
}
