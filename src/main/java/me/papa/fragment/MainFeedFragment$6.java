package me.papa.fragment;

import android.content.DialogInterface;
import android.os.Bundle;

import me.papa.listener.OnNavSelectedListener;

final class MainFeedFragment$6 implements android.content.DialogInterface.OnClickListener {
    final MainFeedFragment fragment;

    MainFeedFragment$6(MainFeedFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final void onClick(DialogInterface dialoginterface, int i) {
        if (fragment.getActivity() instanceof OnNavSelectedListener) {
            Bundle bundle = new Bundle();
            bundle.putInt("me.papa.activity.ARGUMENTS_KEY_EXTRA_MENU_ID", me.papa.R.id.menu_setting);
            bundle.putBoolean("me.papa.activity.ARGUMENTS_KEY_EXTRA_RELOAD_FRAGMENT", Boolean.valueOf(true));
            ((OnNavSelectedListener) fragment.getActivity()).onNavSelected(bundle);
        }
    }
}
