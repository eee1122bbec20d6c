package me.papa.fragment;

import android.view.ContextMenu;
import android.view.View;

final class MainFeedFragment$10 implements android.view.View.OnCreateContextMenuListener {
    final MainFeedFragment fragment;

    MainFeedFragment$10(MainFeedFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final void onCreateContextMenu(ContextMenu contextmenu, View view, android.view.ContextMenu.ContextMenuInfo contextmenuinfo) {
        String items[] = fragment.getActivity().getResources().getStringArray(me.papa.R.array.guide_publish_menu);
        contextmenu.add(0, 11, 0, items[0]);
        contextmenu.add(0, 12, 0, items[1]);
    }
}
