/*
 * Base list fragment whose at-click hook does nothing by default.
 */
package me.papa.publisher.fragment;

import me.papa.fragment.BaseListFragment;
import me.papa.model.AtInfo;

public class BaseSelectFragment extends BaseListFragment {
    public void onAtClick(AtInfo atInfo) {

    }
}
