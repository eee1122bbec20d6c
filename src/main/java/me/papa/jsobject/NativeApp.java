package me.papa.jsobject;

import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import me.papa.listener.WeatherTemplateLoadListener;
import me.papa.model.WebTemplateInfo;

/**
 * The "nativeApp" object a weather or place template page calls once it has drawn itself; the
 * listener then learns which template, in which view, is ready.
 */
public class NativeApp {
    private final WeatherTemplateLoadListener listener;
    private final WebTemplateInfo template;
    private final WebView webView;
    private final boolean needUpdateTemplate;

    public NativeApp(WeatherTemplateLoadListener listener, WebTemplateInfo template, WebView webView,
            boolean needUpdateTemplate) {
        this.listener = listener;
        this.template = template;
        this.webView = webView;
        this.needUpdateTemplate = needUpdateTemplate;
    }

    // Called by name from the page's JavaScript
    @JavascriptInterface
    public void loadFinished() {
        if (listener != null) {
            listener.onLoadFinished(template, webView, needUpdateTemplate);
        }
    }
}
