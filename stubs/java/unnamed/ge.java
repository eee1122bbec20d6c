/*
 * Stand-in for the Getui push SDK class unnamed.ge (obscured name): the listener of button 3 of a
 * popup push message (GexinSdkActivity's setNegativeButton). It broadcasts that button's action for the
 * message and closes the popup.
 */
package unnamed;

import android.content.DialogInterface;

import com.igexin.sdk.GexinSdkActivity;

public class ge implements DialogInterface.OnClickListener {

    private GexinSdkActivity activity;

    private il bean;

    public ge(GexinSdkActivity activity, il bean) {
        this.activity = activity;
        this.bean = bean;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        id button = bean.c().get(2);
        activity.sendBroadcast(GexinSdkActivity.a(activity, GexinSdkActivity.a(activity),
                GexinSdkActivity.b(activity), button.b()));
        // The button's action replaces the default one that onPause would send.
        GexinSdkActivity.c(activity);
        activity.finish();
    }
}
