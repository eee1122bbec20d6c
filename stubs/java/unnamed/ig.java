/*
 * Stand-in for the Getui push SDK class unnamed.ig (obscured name): the WebViewClient of a web push
 * message, which keeps the page's links inside GexinSdkActivity's WebView.
 */
package unnamed;

import android.webkit.WebViewClient;

import com.igexin.sdk.GexinSdkActivity;

public class ig extends WebViewClient {

    public ig(GexinSdkActivity activity) {
    }
}
