/*
 * Posted by showAvatarPlaceholder to swap the avatar spinner for the placeholder image.
 */
package me.papa.fragment;

import android.view.View;

final class RegisterBaseFragment$ShowPlaceholderRunnable implements Runnable
{
	/**
	 * It changes only views; the caller has already set avatarChanged and avatarMissing.
	 */
	@Override
	public final void run()
	{
		// Hide the spinner, show the placeholder.
		owner.progressBar.setVisibility(View.GONE);
		owner.avatarPlaceholder.setVisibility(View.VISIBLE);
	}
	
	final RegisterBaseFragment owner;
	
	RegisterBaseFragment$ShowPlaceholderRunnable(RegisterBaseFragment owner)
	{
		super();
		this.owner = owner;
	}
}
