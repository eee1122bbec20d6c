package me.papa.fragment;

import android.os.Bundle;
import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.widget.TextView;

import me.papa.utils.FragmentUtils;

final class GlobalSearchFragment$5
    implements android.widget.TextView.OnEditorActionListener
{

    public final boolean onEditorAction(TextView textview, int i, KeyEvent keyevent)
    {
        // Actions that arrive with a key event or an editor action id are handled. Calls with
        // neither return false at once.
        if(keyevent == null && i == EditorInfo.IME_NULL)
            return false;
        // Empty input does nothing. Otherwise the text opens the friend search or the topic
        // search, depending on the current type.
        if(fragment.searchInput.getText().toString().length() > 0)
            switch(fragment.searchType)
            {
            default:
                break;

            case SEARCH_PERSON:
                Bundle bundle = new Bundle();
                bundle.putString("me.papa.fragment.ARGUMENTS_KEY_EXTRA_KEY_WORD", fragment.searchInput.getText().toString());
                bundle.putBoolean("noAnimation", true);
                FragmentUtils.showFragment(fragment.getActivity(), new FriendSearchFragment(), bundle);
                break;

            case SEARCH_TOPIC:
                Bundle bundle1 = new Bundle();
                bundle1.putString("me.papa.fragment.ARGUMENTS_KEY_EXTRA_TYPE", fragment.searchInput.getText().toString());
                FragmentUtils.showFragment(fragment.getActivity(), new TopicSearchFragnment(), bundle1);
                break;
            }
        // Always returns false, so the editor's default handling of the action still runs.
        return false;
    }

    final GlobalSearchFragment fragment;

    GlobalSearchFragment$5(GlobalSearchFragment globalsearchfragment)
    {
        fragment = globalsearchfragment;
    }
}
