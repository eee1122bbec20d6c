/*
 * Click listener, set on the avatar image, that opens the fragment's dialog for choosing where the
 * avatar comes from.
 */
package me.papa.fragment;

import android.view.View;

final class RegisterBaseFragment$AvatarClickListener implements View.OnClickListener
{
	@Override
	public final void onClick(View v)
	{
		owner.showAvatarChoiceDialog();
	}
	
	final RegisterBaseFragment owner;
	
	RegisterBaseFragment$AvatarClickListener(RegisterBaseFragment owner)
	{
		super();
		this.owner = owner;

	}
}
