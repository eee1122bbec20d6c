package me.papa.utils;

/**
 * Receives the Renren user name once fetchUserInfo has parsed it.
 */
public interface RenrenApiUtils$RenrenInfoListener {

	/**
	 * Called only after a non-empty response has parsed.
	 */
	void onNameLoaded(String name);
}
