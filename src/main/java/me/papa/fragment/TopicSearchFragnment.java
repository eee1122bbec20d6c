package me.papa.fragment;

import android.os.Bundle;

import me.papa.actionbar.ActionBarConfigurer;

/**
 * The topics matching a keyword, opened from the global search with the keyword under
 * "me.papa.fragment.ARGUMENTS_KEY_EXTRA_TYPE". It is the topic result list of the search screen,
 * on its own page with the keyword as its title.
 */
public class TopicSearchFragnment extends SearchResultTopicFragment {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            keyWord = getArguments().getString("me.papa.fragment.ARGUMENTS_KEY_EXTRA_TYPE");
        }
    }

    @Override
    public boolean isInViewPager() {
        return false;
    }

    @Override
    public ActionBarConfigurer getActionBarConfigurer() {
        return new StandardActionBar() {
            @Override
            public String getTitle() {
                return keyWord;
            }
        };
    }
}
