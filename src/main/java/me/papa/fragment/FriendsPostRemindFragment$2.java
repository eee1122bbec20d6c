package me.papa.fragment;

import java.util.List;

import me.papa.AppContext;
import me.papa.R;
import me.papa.api.AbstractApiCallbacks;
import me.papa.model.response.BaseListResponse;
import me.papa.model.response.LooseListResponse;
import me.papa.model.ProfileInfo;
import me.papa.utils.CollectionUtils;

/**
 * Result of the friends request, the first of two loads.
 */
final class FriendsPostRemindFragment$2 extends AbstractApiCallbacks
{
    final FriendsPostRemindFragment fragment;

    FriendsPostRemindFragment$2(FriendsPostRemindFragment fragment)
    {
        this.fragment = fragment;
    }

    @Override
    @SuppressWarnings("unchecked")
    protected final void onSuccess(final Object data)
    {
        BaseListResponse response = (BaseListResponse) data;
        if (response != null)
        {
            final LooseListResponse looseListResponse = response.getLooseListResponse();
            if (looseListResponse != null)
            {
                final List<ProfileInfo> list = looseListResponse.getList();
                if (!CollectionUtils.isEmpty(list))
                {
                    // The first item starts a section and carries the recent-post header text. A
                    // null response or an empty list adds nothing and no header.
                    list.get(0).setSeperator(true);
                    list.get(0).setSeperatorText(fragment.getString(R.string.followme_title_recent_post));
                }
                fragment.getPostRemindAdapter().addItem(list);
            }
        }
        // The footer stays visible while the second load runs. The second load starts even when
        // this response was null.
        fragment.getPostRemindAdapter().notifyDataSetChanged();
        fragment.listView.setFooterVisible(true);
        // Once the friends are loaded, fetch the watched followings
        new FriendsPostRemindFragment$5(fragment, AppContext.getContext(),
                fragment.getLoaderManager(), new FriendsPostRemindFragment$4(fragment)).perform();
    }
}
