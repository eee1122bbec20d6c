package me.papa.utils;

import me.papa.thirdparty.HttpManager;

/**
 * Upload result handler for uploadPhoto; both outcomes are ignored.
 */
final class RenrenApiUtils$3 implements HttpManager.ThirdPartyListener {
	final RenrenApiUtils outer;

	RenrenApiUtils$3(RenrenApiUtils renrenApiUtils) {
		outer = renrenApiUtils;
	}

	@Override
	public final void onError(Exception exception) {
	}

	@Override
	public final void onSuccess(String s) {
	}
}
