package me.papa.fragment;

import android.view.View;
import android.widget.PopupWindow;
import android.widget.TextView;

import me.papa.utils.Utils;

final class GlobalSearchFragment$9
    implements android.view.View.OnClickListener
{

    /**
     * Switches to person search. The label takes the tapped option's text, the input gets the
     * follow adapter and hint, and the suggestion panel animates in if it is gone.
     */
    public final void onClick(View view)
    {
        window.dismiss();
        fragment.searchTypeView.setText(optionView.getText());
        fragment.searchType = SearchType.SEARCH_PERSON;
        fragment.searchInput.setAdapter(fragment.getFollowAdapter());
        fragment.searchInput.setHint(Utils.getString(2131558595));
        fragment.showSuggestions();
        fragment.requestSearchFocus();
    }

    private final TextView optionView;
    private final PopupWindow window;
    final GlobalSearchFragment fragment;

    GlobalSearchFragment$9(GlobalSearchFragment globalsearchfragment, PopupWindow popupwindow, TextView textview)
    {
        fragment = globalsearchfragment;
        window = popupwindow;
        optionView = textview;
    }
}
