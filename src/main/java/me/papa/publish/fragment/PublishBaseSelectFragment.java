/*
 * List fragment base whose onAtClick(AtInfo) does nothing unless overridden.
 */
package me.papa.publish.fragment;

import me.papa.fragment.BaseListFragment;
import me.papa.model.AtInfo;

public class PublishBaseSelectFragment extends BaseListFragment {

    public void onAtClick(AtInfo at) {
    }
}
