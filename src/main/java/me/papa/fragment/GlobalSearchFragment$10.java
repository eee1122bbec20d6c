package me.papa.fragment;

import android.view.View;
import android.widget.PopupWindow;
import android.widget.TextView;

import me.papa.utils.Utils;

final class GlobalSearchFragment$10
    implements android.view.View.OnClickListener
{

    /**
     * Switches to topic search. The label text is copied from the tapped popup option.
     */
    public final void onClick(View view)
    {
        window.dismiss();
        fragment.searchTypeView.setText(optionView.getText());
        fragment.searchType = SearchType.SEARCH_TOPIC;
        fragment.searchInput.setAdapter(fragment.getTagAdapter());
        fragment.searchInput.setHint(Utils.getString(2131558594));
        fragment.requestSearchFocus();
        // Resetting text that is already empty still runs the text watcher, which hides the clear
        // icon and requests focus again.
        if(fragment.searchInput.getText().length() == 0)
            fragment.clearSearchText();
    }

    private final TextView optionView;
    private final PopupWindow window;
    final GlobalSearchFragment fragment;

    GlobalSearchFragment$10(GlobalSearchFragment globalsearchfragment, PopupWindow popupwindow, TextView textview)
    {
        fragment = globalsearchfragment;
        window = popupwindow;
        optionView = textview;
    }
}
