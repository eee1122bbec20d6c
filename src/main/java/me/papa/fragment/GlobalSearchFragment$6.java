package me.papa.fragment;

import android.text.Editable;
import android.text.TextUtils;

final class GlobalSearchFragment$6
    implements android.text.TextWatcher
{

    public final void afterTextChanged(Editable editable)
    {
        // Empty text hides the clear icon (INVISIBLE), shows suggestions in person search and
        // requests focus again. Any text shows the icon and hides the suggestions. In topic search
        // only the icon changes.
        if(TextUtils.isEmpty(editable.toString()))
        {
            fragment.clearIcon.setVisibility(4);
            switch(fragment.searchType)
            {
            default:
                break;

            case SEARCH_PERSON:
                fragment.showSuggestions();
                break;
            }
            fragment.requestSearchFocus();
        } else
        {
            fragment.clearIcon.setVisibility(0);
            switch(fragment.searchType)
            {
            default:
                break;

            case SEARCH_PERSON:
                fragment.hideSuggestions();
                break;
            }
        }
    }

    public final void beforeTextChanged(CharSequence charsequence, int i, int j, int k)
    {
    }

    public final void onTextChanged(CharSequence charsequence, int i, int j, int k)
    {
    }

    final GlobalSearchFragment fragment;

    GlobalSearchFragment$6(GlobalSearchFragment globalsearchfragment)
    {
        fragment = globalsearchfragment;
    }
}
