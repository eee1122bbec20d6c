package me.papa.fragment;

import ch.boye.httpclientandroidlib.HttpResponse;
import ch.boye.httpclientandroidlib.util.EntityUtils;

import me.papa.AppContext;
import me.papa.api.ApiHttpClient;
import me.papa.api.ApiUrlHelper;
import me.papa.api.RequestParams;
import me.papa.utils.Utils;

final class RegisterRecommendFragment$4 implements Runnable {

    final RegisterRecommendFragment fragment;
    final boolean inviteFriends;

    RegisterRecommendFragment$4(RegisterRecommendFragment registerrecommendfragment, boolean inviteFriends) {
        this.fragment = registerrecommendfragment;
        this.inviteFriends = inviteFriends;
    }

    @Override
    public final void run() {
        // 更新服务器，设置新浪微博的邀请状态
        RequestParams params = new RequestParams();
        // The server receives the flag as the string "true" or "false".
        params.put("isInviteFriends", inviteFriends ? "true" : "false");
        HttpResponse response = ApiHttpClient.getInstance(AppContext.getContext()).post(ApiUrlHelper.expandPath("proxy/sina/reg-invite"), params);
        // The body is consumed whether or not the call succeeded, so the connection is released.
        // The result is otherwise ignored, and errors are only printed.
        try {
            if (response != null)
                if (Utils.isSuccess(response))
                    EntityUtils.consume(response.getEntity());
                else
                    EntityUtils.consume(response.getEntity());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
