package me.papa.utils;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.app.Fragment;

import me.papa.activity.GotoPageFragmentActivity;
import me.papa.model.GotoPageInfo;
import me.papa.model.PushInfo;
import me.papa.model.PushParam;
import me.papa.push.PushType;

/**
 * Opens the page a server entry points to ("goto page"), the way a tapped push does: the entry
 * becomes a PushInfo of type GotoPage, which GotoPageFragmentActivity opens as a smart jump.
 */
public class GotoPageUtil {

    /**
     * The page number goes in the param's title and the page's argument in its message.
     */
    public static PushInfo createPushInfo(GotoPageInfo gotoPage, String pushId) {
        PushInfo pushInfo = new PushInfo();
        pushInfo.setId(pushId);
        pushInfo.setType(PushType.GotoPage.getValue());
        PushParam param = new PushParam();
        param.setApptitle(String.valueOf(gotoPage.getGotoPageName()));
        param.setAppmsg(gotoPage.getParam());
        pushInfo.setParam(param);
        return pushInfo;
    }

    public static void gotoPage(Fragment fragment, Activity activity, PushInfo pushInfo) {
        if (activity == null || pushInfo == null) {
            return;
        }
        Intent intent = new Intent(activity, GotoPageFragmentActivity.class);
        intent.setAction("action_smart_jump");
        intent.putExtra("push_info", pushInfo);
        if (fragment != null && fragment.isAdded()) {
            fragment.startActivity(intent);
        } else {
            activity.startActivity(intent);
        }
    }
}
