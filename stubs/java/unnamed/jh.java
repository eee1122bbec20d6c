/*
 * Stand-in for the Getui push SDK class unnamed.jh (obscured name): the key listener of a web push
 * message. Back goes back in the page's history, or closes the page when there is none.
 */
package unnamed;

import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;

import com.igexin.sdk.GexinSdkActivity;

public class jh implements View.OnKeyListener {

    private GexinSdkActivity activity;

    public jh(GexinSdkActivity activity) {
        this.activity = activity;
    }

    @Override
    public boolean onKey(View v, int keyCode, KeyEvent event) {
        if (keyCode != KeyEvent.KEYCODE_BACK || event.getAction() != KeyEvent.ACTION_UP) {
            return false;
        }
        WebView webView = GexinSdkActivity.e(activity);
        if (webView != null && webView.canGoBack()) {
            webView.goBack();
        } else {
            activity.finish();
        }
        return true;
    }
}
