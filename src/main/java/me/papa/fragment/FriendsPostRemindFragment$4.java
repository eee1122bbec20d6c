package me.papa.fragment;

import java.util.List;

import me.papa.R;
import me.papa.api.AbstractApiCallbacks;
import me.papa.model.response.BaseListResponse;
import me.papa.model.response.LooseListResponse;
import me.papa.model.ProfileInfo;
import me.papa.utils.CollectionUtils;

/**
 * Result of the watched-followings request, the second and last load.
 */
final class FriendsPostRemindFragment$4 extends AbstractApiCallbacks
{
    final FriendsPostRemindFragment fragment;

    FriendsPostRemindFragment$4(FriendsPostRemindFragment fragment)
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
            final LooseListResponse looseListResponse = response
                    .getLooseListResponse();
            if (looseListResponse != null)
            {
                final List<ProfileInfo> list = looseListResponse.getList();
                if (!CollectionUtils.isEmpty(list))
                {
                    // The first watched item starts its own section under the following header
                    // text.
                    list.get(0).setSeperator(true);
                    list.get(0).setSeperatorText(
                            fragment.getString(R.string.followme_title_following));
                }
                fragment.getPostRemindAdapter().addItem(list);
            }
        }
        fragment.getPostRemindAdapter().notifyDataSetChanged();
        // The empty prompt is decided only here, once both sections have been added. The footer is
        // hidden because loading is done.
        fragment.updateEmptyView();
        fragment.listView.setFooterVisible(false);
    }
}
