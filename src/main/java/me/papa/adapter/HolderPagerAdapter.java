/*
 * Abstract fragment pager base that only passes the FragmentManager through to
 * FragmentPagerAdapter, leaving the pages to subclasses.
 */
package me.papa.adapter;

import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

public abstract class HolderPagerAdapter extends FragmentPagerAdapter {
    public HolderPagerAdapter(FragmentManager fragmentManager) {
        super(fragmentManager);
    }

}
