/*
 * Fragment that supplies no action bar configurer; it adds nothing else.
 */
package me.papa.fragment;

public class AudioPlayFragment extends BaseFragment
{
    @Override
    public ActionBarConfigurer getActionBarConfigurer() {
        return null;
    }
}
