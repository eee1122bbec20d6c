package me.papa.fragment;

import android.os.Bundle;

/**
 * The user search ("search/helios") as the finder opens it: the keyword comes under
 * "me.papa.fragment.ARGUMENTS_KEY_EXTRA_SEARCH_KEYWORD" and is handed to the friend search under
 * the key it reads.
 */
public class SearchHeliosFragment extends FriendSearchFragment {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        Bundle arguments = getArguments();
        if (arguments != null && arguments.containsKey("me.papa.fragment.ARGUMENTS_KEY_EXTRA_SEARCH_KEYWORD")) {
            arguments.putString("me.papa.fragment.ARGUMENTS_KEY_EXTRA_KEY_WORD",
                    arguments.getString("me.papa.fragment.ARGUMENTS_KEY_EXTRA_SEARCH_KEYWORD"));
        }
        super.onCreate(savedInstanceState);
    }
}
