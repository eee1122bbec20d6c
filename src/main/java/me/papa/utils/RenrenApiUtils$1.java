package me.papa.utils;

import com.renn.rennsdk.RennClient$LoginListener;

/**
 * Forwards the Renren login outcome to the app's listener.
 */
final class RenrenApiUtils$1 implements RennClient$LoginListener {
	final RenrenApiUtils outer;
	private final RenrenApiUtils.RenrenLoginListener listener;

	RenrenApiUtils$1(RenrenApiUtils renrenApiUtils, RenrenApiUtils.RenrenLoginListener renrenloginlistener) {
		outer = renrenApiUtils;
		listener = renrenloginlistener;
	}

	@Override
	public final void onLoginCanceled() {
		listener.onCanceled();
	}

	@Override
	public final void onLoginSuccess() {
		// Hands over the client stored by login().
		listener.onSuccess(outer.rennClient);
	}
}
