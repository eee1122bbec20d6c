/*
 * Stand-in for the Getui push SDK class unnamed.ec (obscured name): the listener of button 1 of a
 * popup push message (GexinSdkActivity's setPositiveButton). It broadcasts that button's action for the
 * message and closes the popup.
 */
package unnamed;

import android.content.DialogInterface;

import com.igexin.sdk.GexinSdkActivity;

public class ec implements DialogInterface.OnClickListener {

    private GexinSdkActivity activity;

    private il bean;

    public ec(GexinSdkActivity activity, il bean) {
        this.activity = activity;
        this.bean = bean;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        id button = bean.c().get(0);
        activity.sendBroadcast(GexinSdkActivity.a(activity, GexinSdkActivity.a(activity),
                GexinSdkActivity.b(activity), button.b()));
        // The button's action replaces the default one that onPause would send.
        GexinSdkActivity.c(activity);
        activity.finish();
    }
}
