package me.papa.fragment;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

public class MessageBoxFragment$MessageBoxAdapter extends FragmentPagerAdapter {
    final MessageBoxFragment fragment;

    public MessageBoxFragment$MessageBoxAdapter(MessageBoxFragment fragment, FragmentManager fragmentmanager) {
        super(fragmentmanager);
        this.fragment = fragment;
    }

    @Override
    public int getCount() {
        return 2;
    }

    @Override
    public Fragment getItem(int i) {
        if (i == 0)
            return MessageFragment.newInstance();
        else
            return SessionsListFragment.newInstance();
    }
}
