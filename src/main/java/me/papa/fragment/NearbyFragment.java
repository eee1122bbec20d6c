package me.papa.fragment;

/**
 * The nearby page: the users near the current location, as the feed holder's fourth tab, the
 * settings screen and the push jumps open it.
 */
public class NearbyFragment extends NearbyPeopleFragment {

    public static NearbyFragment newInstance() {
        return new NearbyFragment();
    }

    /**
     * Called when its tab becomes the current one: an empty list looks for the location again.
     */
    public void onSelected() {
        if (getActivity() != null && getAdapter().isEmpty()) {
            loadLocation(true);
        }
    }
}
