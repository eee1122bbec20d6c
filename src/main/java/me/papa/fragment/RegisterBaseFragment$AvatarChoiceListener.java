/*
 * Dialog click listener for the avatar-source choice: item 0 opens the avatar helper with 27, item
 * 1 opens it with 28, and any other index is ignored.
 */
package me.papa.fragment;

import android.content.DialogInterface;

final class RegisterBaseFragment$AvatarChoiceListener implements DialogInterface.OnClickListener
{
	@Override
	public final void onClick(DialogInterface dialog, int which)
	{
		switch (which)
		{
		case 0:
			owner.avatarHelper.open(27);
			break;

		case 1:
			owner.avatarHelper.open(28);
			break;
			
		}
	}
	
	final RegisterBaseFragment owner;
	
	RegisterBaseFragment$AvatarChoiceListener(RegisterBaseFragment owner)
	{
		super();
		this.owner = owner;

	}
}
