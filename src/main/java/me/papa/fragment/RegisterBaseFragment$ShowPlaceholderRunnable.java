package me.papa.fragment;

final class RegisterBaseFragment$ShowPlaceholderRunnable implements Runnable
{
	@Override
	public final void run()
	{
		// 8 is View.GONE and 0 is View.VISIBLE: hide the spinner, show the placeholder.
		owner.progressBar.setVisibility(8);
		owner.avatarPlaceholder.setVisibility(0);
	}
	
	final RegisterBaseFragment owner;
	
	RegisterBaseFragment$ShowPlaceholderRunnable(RegisterBaseFragment owner)
	{
		super();
		this.owner = owner;
	}
}
