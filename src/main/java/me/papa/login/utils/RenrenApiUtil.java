package me.papa.login.utils;

import android.app.Activity;

import me.papa.utils.RenrenApiUtils;

/**
 * The Renren client under the names the bind screens use: authorization logs in and fetchInfo
 * fetches the user's name. RenrenLoginListener is the one of RenrenApiUtils.
 */
public class RenrenApiUtil extends RenrenApiUtils {

	public void authorization(Activity activity, RenrenLoginListener listener) {
		login(activity, listener);
	}

	public void fetchInfo(Activity activity, final RenrenInfoListener listener) {
		fetchUserName(activity, new RenrenApiUtils.RenrenInfoListener() {
			@Override
			public void onNameLoaded(String name) {
				listener.onSuccess(name);
			}
		});
	}

	public interface RenrenInfoListener {
		void onSuccess(String name);
	}
}
