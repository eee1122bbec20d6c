package me.papa.utils;

/**
 * Told which button of the Sina sync dialog was pressed.
 */
public abstract interface ThirdPartyShareUtil$OnSyncDialogClickListener {

	public abstract void onSyncCancelled();

	/**
	 * Called after follow and upload have been started.
	 */
	public abstract void onSyncConfirmed();
}
