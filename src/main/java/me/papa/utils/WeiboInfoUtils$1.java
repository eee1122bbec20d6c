package me.papa.utils;

import android.text.TextUtils;

import java.io.IOException;

import me.papa.model.WeiboRegisterInfo;
import me.papa.service.CustomObjectMapper;
import me.papa.thirdparty.HttpManager;

/**
 * Result handler. Every failure posts an error toast and sends a report that includes the access
 * token.
 */
final class WeiboInfoUtils$1 implements HttpManager.ThirdPartyListener {
    final WeiboInfoUtils thisUtils;

    WeiboInfoUtils$1(WeiboInfoUtils utils) {
        this.thisUtils = utils;
    }

    @Override
    public final void onFailure(Exception e) {
        SendReport.loginErrReport(e, this.thisUtils.accessToken,
                this.thisUtils.context.getResources().getString(2131558757));
        this.thisUtils.handler.post(new WeiboInfoUtils$2(this.thisUtils, 2131558738));
    }

    @Override
    public final void onSuccess(String response) {
        // An empty body counts as failure and uses the same message resource as a network failure.
        if (TextUtils.isEmpty(response)) {
            this.thisUtils.handler.post(new WeiboInfoUtils$2(this.thisUtils, 2131558738));
            SendReport.loginErrReport(this.thisUtils.accessToken,
                    this.thisUtils.context.getResources().getString(2131558758));
        } else {
            CustomObjectMapper mapper = CustomObjectMapper.getInstance(this.thisUtils.context);
            try {
                WeiboRegisterInfo info = mapper.readValue(response, WeiboRegisterInfo.class);
                // Returning here keeps the generic error below from also being posted.
                if (info != null) {
                    String name = info.getName();
                    String description = info.getDescription();
                    String image = info.getAvatar_large();
                    this.thisUtils.handler.post(new WeiboInfoUtils$1$1(this, name, description, image));
                    return;
                }
            } catch (IOException e) {
                SendReport.loginErrReport(this.thisUtils.accessToken,
                        this.thisUtils.context.getResources().getString(2131558759) + response);
            }

            // Reached when parsing threw or produced null.
            this.thisUtils.handler.post(new WeiboInfoUtils$2(this.thisUtils, 2131558739));
        }
    }
}
