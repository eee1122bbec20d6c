package me.papa.fragment;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;

import me.papa.model.DailySpankInfo;
import me.papa.model.FollowInfo;
import me.papa.model.TagInfo;
import me.papa.store.UserStore;
import me.papa.utils.FragmentUtils;
import me.papa.utils.GatherUtil;

final class GlobalSearchFragment$4
    implements android.widget.AdapterView.OnItemClickListener
{

    /**
     * Position 0 with a non-empty key is the keyword row and opens the full search for that
     * keyword. Other rows open the picked user or topic.
     */
    public final void onItemClick(AdapterView adapterview, View view, int i, long l)
    {
        switch(fragment.searchType)
        {
        case SEARCH_PERSON:
        {
            FollowInfo followinfo = (FollowInfo)fragment.getFollowAdapter().getItem(i);
            // Keyword row: the key becomes the input text and is passed on as the search word,
            // with the animation turned off.
            if(i == 0 && followinfo != null && !TextUtils.isEmpty(followinfo.getKey()))
            {
                fragment.searchInput.setText(followinfo.getKey());
                Bundle bundle1 = new Bundle();
                bundle1.putString("me.papa.fragment.ARGUMENTS_KEY_EXTRA_KEY_WORD", fragment.searchInput.getText().toString());
                bundle1.putBoolean("noAnimation", true);
                FragmentUtils.showFragment(fragment.getActivity(), new FriendSearchFragment(), bundle1);
            } else
            if(followinfo != null && followinfo.getUser() != null)
            {
                fragment.searchInput.setText(followinfo.getUser().getName());
                GatherUtil.saveStatisticLog(followinfo.getUser().getStatistics());
                UserStore.getInstance(fragment.getActivity()).put(followinfo.getUser().getId(), followinfo.getUser());
                Bundle bundle = new Bundle();
                bundle.putString("me.papa.fragment.ProfileFragment.EXTRA_USER_ID", followinfo.getUser().getId());
                FragmentUtils.showFragment(fragment.getActivity(), new ProfileFragment(), bundle);
            }
            break;
        }

        case SEARCH_TOPIC:
        {
            TagInfo taginfo = (TagInfo)fragment.getTagAdapter().getItem(i);
            // Any row other than a keyword row at position 0 is handled as a tag.
            if(i != 0 || taginfo == null || TextUtils.isEmpty(taginfo.getKey()))
            {
                fragment.searchInput.setText(taginfo.getTag());
                if(taginfo != null && taginfo.getTag() != null)
                {
                    GatherUtil.saveStatisticLog(taginfo.getStatistics());
                    // A tag found in dailySpankByTag opens the detail screen with its big image.
                    // Any other tag opens the topic screen.
                    DailySpankInfo dailyspankinfo = (DailySpankInfo)fragment.dailySpankByTag.get(taginfo.getTag());
                    if(dailyspankinfo != null)
                    {
                        Bundle bundle2 = new Bundle();
                        bundle2.putString("big_image_url", dailyspankinfo.getBigImageUrl());
                        bundle2.putString("tag", dailyspankinfo.getTag());
                        FragmentUtils.showFragment(fragment.getActivity(), new DailySpankDetailFragment(), bundle2);
                    } else
                    {
                        Bundle bundle3 = new Bundle();
                        bundle3.putString("me.papa.activity.ARGUMENTS_KEY_TOPIC_TAG", taginfo.getTag());
                        FragmentUtils.showFragment(fragment.getActivity(), new TopicFragment(), bundle3);
                    }
                }
            } else
            {
                // Keyword row in topic search: the key is passed to the topic search screen.
                fragment.searchInput.setText(taginfo.getKey());
                Bundle bundle = new Bundle();
                bundle.putString("me.papa.fragment.ARGUMENTS_KEY_EXTRA_TYPE", fragment.searchInput.getText().toString());
                FragmentUtils.showFragment(fragment.getActivity(), new TopicSearchFragnment(), bundle);
            }
            break;
        }

        default:
            break;
        }
    }

    final GlobalSearchFragment fragment;

    GlobalSearchFragment$4(GlobalSearchFragment globalsearchfragment)
    {
        fragment = globalsearchfragment;
    }
}
