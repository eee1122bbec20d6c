package me.papa.task;

import java.util.List;

import me.papa.AppContext;
import me.papa.Preferences;
import me.papa.model.response.LooseListResponse;
import me.papa.service.AuthHelper;
import me.papa.utils.CacheObjectUtil;
import me.papa.utils.InternalUtil;
import me.papa.utils.StringUtils;

/**
 * Asks whether the user has people to invite or follow (the invite and recommend list) and writes
 * that list to the cache file named by the argument ("register_friend", read back by
 * RegisterFriendListFragment). The result is true when that list is not empty.
 */
public class InviteAndRecommendTask extends BaseAsyncTask<String, Void, Object> {

    @Override
    protected Object doInBackground(String... params) {
        try {
            boolean bindMobile = StringUtils.equals(Preferences.getInstance(AppContext.getContext()).getBindMobile(), "Binded");
            List list = new InternalUtil().buildList(AuthHelper.getInstance().getUserId(), bindMobile, false);
            LooseListResponse response = new LooseListResponse();
            response.setList(list);
            CacheObjectUtil.writeObject(AppContext.getContext().getCacheDir() + "/" + params[0], response);
            return !list.isEmpty();
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    @Override
    protected void onPostExecute(Object result) {
        onPostExecute((Boolean) result);
    }

    protected void onPostExecute(Boolean hasFriends) {
    }
}
