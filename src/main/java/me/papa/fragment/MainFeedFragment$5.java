package me.papa.fragment;

import android.content.DialogInterface;

final class MainFeedFragment$5 implements android.content.DialogInterface.OnClickListener {
    final MainFeedFragment fragment;

    MainFeedFragment$5(MainFeedFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final void onClick(DialogInterface dialoginterface, int i) {
        dialoginterface.dismiss();
    }
}
