/*
 * Callback fired with the BaseFragment that has just been attached.
 */
package me.papa.listener;

import me.papa.fragment.BaseFragment;

public interface OnFragmentAttachListener {
	public void onFragmentAttached(BaseFragment fragment);
}
