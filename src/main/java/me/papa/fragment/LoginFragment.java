/*
 * Fragment with no content of its own; returns no action bar configurer.
 */
package me.papa.fragment;

public class LoginFragment extends BaseFragment {

	@Override
	public ActionBarConfigurer getActionBarConfigurer() {
		return null;
	}
}
