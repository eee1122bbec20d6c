/*
 * Reuses the paged relation list for followers, with its own endpoint, title, empty text and cache
 * file. After the first page of one's own list loads, it resets the follower message counters.
 */
package me.papa.fragment;

import me.papa.AppContext;
import me.papa.R;
import me.papa.Variables;
import me.papa.actionbar.ActionBarConfigurer;
import me.papa.model.SelfInfo;
import me.papa.service.AuthHelper;

public class FollowerFragment extends FollowFragment {

    @Override
    protected int getEmptyMessageResId() {
        return R.string.no_follower_result;
    }

    @Override
    public ActionBarConfigurer getActionBarConfigurer() {
        return new BaseFragment.StandardActionBar() {
            @Override
            public String getTitle() {
                return AppContext.getString(R.string.follower);
            }
        };
    }

    @Override
    public String getCacheFilename() {
        return "follower_v2.json";
    }

    @Override
    protected void onFirstPageLoaded() {
        // Runs after the first page of every reload; both the stored self info, when present, and
        // the global follower counter are set to zero.
        if (isOwnProfile()) {
            SelfInfo self = AuthHelper.getInstance().getSelf();
            if (self != null) {
                self.setFollowerMessageCount(0);
            }
            Variables.setMsgCountFollower(0);
        }

    }

    @Override
    protected String getRelationPath() {
        return "relation/follower";
    }
}
