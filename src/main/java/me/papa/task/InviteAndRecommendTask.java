package me.papa.task;

import java.util.List;

import me.papa.service.AuthHelper;
import me.papa.utils.InviteAndInternalUtil;

/**
 * Asks whether the user has people to invite or follow (the invite and recommend list). The
 * result is true when that list is not empty.
 */
public class InviteAndRecommendTask extends BaseAsyncTask<String, Void, Object> {

    @Override
    protected Object doInBackground(String... params) {
        try {
            List list = InviteAndInternalUtil.getInviteAndRecommendList(AuthHelper.getInstance().getUserId(), true);
            return list != null && !list.isEmpty();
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
