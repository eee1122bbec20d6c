/*
 * Abstract fragment that shows a WebView loading the URL passed in its arguments under
 * ARGUMENT_URL. onCreate reads the URL. onCreateView inflates the layout and finds the WebView and
 * progress bar. Only when the URL is non-empty does it configure settings, let the subclass add
 * its own setup through setupWebViewExtras, and start loading. A chrome client copies page load
 * progress into the progress bar. The WebView is destroyed in onDestroy, and the keyboard is
 * hidden on pause.
 */
package me.papa.login.fragment;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.ProgressBar;

import me.papa.R;
import me.papa.actionbar.ActionBarConfigurer;
import me.papa.fragment.BaseFragment;

/**
 * 基于 WebView 实现授权流程的基类
 */
public abstract class BaseAuthorizeWebViewFragment extends BaseFragment {

    public static final String TAG = "BaseAuthorizeWebViewFragment";
    public static final String ERROR_CODE = "error_code";
    public static final String ERROR_DES = "error_description";
    public static final String ERROR_RET = "error";

    public static final String ARGUMENT_URL = "BaseAuthorizeWebViewFragment.ARGUMENT_URL";

    private String url;

    protected WebView webView;

    protected ProgressBar progressBar;

    /**
     * Called from initWebView after the base settings and before the chrome client is set, so a
     * subclass can add its own clients or settings. It runs only when a URL was supplied.
     */
    protected abstract void setupWebViewExtras();

    @SuppressLint("SetJavaScriptEnabled")
    private void initWebView() {

        WebSettings settings = webView.getSettings();
        settings.setCacheMode(WebSettings.LOAD_DEFAULT);
        settings.setSavePassword(false);
        settings.setBuiltInZoomControls(true);

        settings.setDatabaseEnabled(false);

        settings.setJavaScriptEnabled(true);
        webView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
        webView.setOnCreateContextMenuListener(this);

        setupWebViewExtras();

        webView.setWebChromeClient(new WebChromeClient() {
                    @Override
                    public void onProgressChanged(WebView view, int progress) {
                        // The WebView reports progress from 0 to 100, and it goes straight into
                        // the bar. Focus on the WebView is requested again on every update.
                        progressBar.setProgress(progress);
                        view.requestFocus();
                        super.onProgressChanged(view, progress);
                    }

                }
        );

    }

    @Override
    public ActionBarConfigurer getActionBarConfigurer() {
        return new StandardActionBar();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle bundle = getArguments();
        if (bundle == null) {
            // Without arguments url stays null, so onCreateView skips setup and loading and shows
            // an empty WebView.
            return;
        }

        url = bundle.getString(ARGUMENT_URL);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.fragment_web_view, container, false);

        webView = (WebView)view.findViewById(R.id.webview);
        progressBar = (ProgressBar)view.findViewById(R.id.progress);

        if (!TextUtils.isEmpty(url)) {
            initWebView();
            webView.loadUrl(url);
        }

        webView.requestFocus();
        return view;
    }

    @Override
    public void onDestroy() {
        if (webView != null) {
            webView.destroy();
            webView = null;
        }
        super.onDestroy();
    }

    @Override
    public void onPause() {
        hideKeyboard();
        super.onPause();
    }
}
