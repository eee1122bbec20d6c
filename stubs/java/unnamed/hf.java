/*
 * Stand-in for the Getui push SDK class unnamed.hf (obscured name): the key listener of a popup push
 * message. Back closes the popup, whose onPause then sends the message's default action.
 */
package unnamed;

import android.content.DialogInterface;
import android.view.KeyEvent;

import com.igexin.sdk.GexinSdkActivity;

public class hf implements DialogInterface.OnKeyListener {

    private GexinSdkActivity activity;

    public hf(GexinSdkActivity activity) {
        this.activity = activity;
    }

    @Override
    public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP) {
            activity.finish();
            return true;
        }
        return false;
    }
}
