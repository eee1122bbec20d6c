/*
 * Handles push broadcasts, where the bundle's "action" value selects the branch. One branch parses
 * the payload into a PushInfo and passes it to PushService only when the app version matches one
 * of its version patterns and the info has a type. The other branch stores a changed client id and
 * uploads it together with the access token.
 */
package me.papa.push;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import me.papa.model.DeviceInfo;
import me.papa.model.PushInfo;
import me.papa.service.AuthHelper;
import me.papa.service.PushService;
import me.papa.utils.StringUtils;

/**
 * 接收push消息
 *
 */
public class PapaPushMsgReceiver extends BroadcastReceiver {
    
    private Context context;

    @Override
    public void onReceive(Context context, Intent intent) {
        this.context = context;
        Bundle bundle = intent.getExtras();

        switch (bundle.getInt("action")) {
            case 10001:
                // 获取透传数据
                byte[] payload = bundle.getByteArray("payload");

                if (payload != null) {
                    String data = new String(payload);
                    PushInfo pushInfo = PushService.getInstance(this.context).parsePushInfo(data);
                    if (pushInfo != null) {
                        ArrayList<String> runnableVersions = pushInfo.getVersion();
                        boolean runnable = false;
                        
                        // Drops the last dot-separated part, so "2.3.1" becomes "2.3"; the version
                        // name must contain a dot for this substring call to succeed.
                        String version = DeviceInfo.getInstance(this.context).versionName.trim();
                        version = version.substring(0, version.lastIndexOf("."));
                        
                        // Each entry is a regular expression tested with find, so a match anywhere
                        // in the version counts. For example, 2\.3 matches "2.3" and also "12.3".
                        // The first match ends the loop.
                        for (int index = 0; index < runnableVersions.size(); index++) {
                            Pattern pattern = Pattern.compile(runnableVersions.get(index));
                            Matcher matcher = pattern.matcher(version);
                            if (matcher.find()) {
                                runnable = true;
                                break;
                            }
                        }
                        
                        // An info without a type is never handled, even when the version matches.
                        if (runnable && !TextUtils.isEmpty(pushInfo.getType())) {
                            PushService.getInstance(this.context).handlePushInfo(pushInfo);
                        }
                    }
                }

                break;

            case 10002:
                String cid = bundle.getString("clientid");
                // The new id is stored whenever it differs from the saved one, even if it is
                // empty. It is uploaded only when both the id and the login token are non-empty.
                if (!StringUtils.equals(PushService.getInstance(this.context).getPushCid(), cid)) {
                    PushService.getInstance(this.context).setPushCid(cid);
                    
                    String sid = AuthHelper.getInstance().getAccessToken();
                    
                    if (!TextUtils.isEmpty(cid) && !TextUtils.isEmpty(sid)) {
                        PushService.getInstance(this.context);
                        PushService.uploadPushCid(this.context, sid, cid);
                    }
                }
                break;
            default:
                break;
        }
    }
}
