/*
 * Broadcast receiver that makes the owning registration fragment reload a changed avatar from the
 * user store whenever one of its intents arrives.
 */
package me.papa.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

final class RegisterBaseFragment$AvatarChangeReceiver extends BroadcastReceiver {
	@Override
	public final void onReceive(Context context, Intent intent) {
		owner.restoreChangeAvatar();
	}					
	
	final RegisterBaseFragment owner;
	
	RegisterBaseFragment$AvatarChangeReceiver(RegisterBaseFragment owner)
	{
		super();
		this.owner = owner;
	}
}
