/*
 * Two steps set up the sign-in. onCreate takes the page address from the arguments and the
 * redirect address from its query, and onCreateView builds the WebView whose client passes each
 * address it is about to load through handleRedirect. The first match stores the result on the
 * host activity and finishes it. The progress bar shows from the start of each page load to its
 * end, and the WebView is paused and resumed with the fragment.
 */
package me.papa.fragment;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import me.papa.R;
import me.papa.actionbar.ActionBarConfigurer;

/**
 * Web sign-in of a connected account (the QQ authorisation page of QzoneApiUtils.startQzoneAuth).
 * It loads ARGUMENT_URL and waits for the page to send the browser to the redirect address of that
 * URL. The redirect carries the token in its fragment (#access_token=...), which goes back to the
 * caller as ARGUMENTS_KEY_EXTRA_ACCESS_TOKEN with RESULT_OK; a redirect with an error instead
 * ends with RESULT_CANCELED.
 */
public class ConnectWebViewFragment extends BaseFragment {

    public static final String ARGUMENT_URL = "ConnectWebViewFragment.ARGUMENT_URL";
    public static final String ARGUMENTS_KEY_EXTRA_ACCESS_TOKEN = "me.papa.ARGUMENTS_KEY_EXTRA_ACCESS_TOKEN";

    private WebView webView;
    private ProgressBar progressBar;
    private String url;
    private String redirectUri;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            url = getArguments().getString(ARGUMENT_URL);
        }
        if (!TextUtils.isEmpty(url)) {
            // With no redirect_uri in the query, redirectUri stays null and handleRedirect never
            // matches, so the page can be browsed but the sign-in never ends here.
            redirectUri = Uri.parse(url).getQueryParameter("redirect_uri");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View contentView = inflater.inflate(R.layout.fragment_recommend_app, container, false);
        webView = (WebView) contentView.findViewById(R.id.webview_recommend_app);
        progressBar = (ProgressBar) contentView.findViewById(R.id.progress);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Returning true on a match keeps the WebView from loading the redirect address;
                // any other address goes to the default handling.
                return handleRedirect(url) || super.shouldOverrideUrlLoading(view, url);
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                // The same check runs at page start, so a redirect load that reaches this point
                // still ends the sign-in; stopLoading keeps the redirect page from being fetched.
                if (handleRedirect(url)) {
                    view.stopLoading();
                    return;
                }
                super.onPageStarted(view, url, favicon);
                progressBar.setVisibility(View.VISIBLE);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                progressBar.setVisibility(View.GONE);
            }
        });
        if (!TextUtils.isEmpty(url)) {
            webView.loadUrl(url);
        }
        return contentView;
    }

    /**
     * A load of the redirect address ends the sign-in: true when it was one.
     */
    private boolean handleRedirect(String loadUrl) {
        // The match is by prefix, so the redirect address with any query or fragment added still
        // counts. Without an activity there is nowhere to send the result, so the load goes on.
        if (TextUtils.isEmpty(redirectUri) || TextUtils.isEmpty(loadUrl) || !loadUrl.startsWith(redirectUri)
                || getActivity() == null) {
            return false;
        }
        Uri result = Uri.parse(loadUrl);
        String accessToken = null;
        String fragment = result.getFragment();
        if (!TextUtils.isEmpty(fragment)) {
            // The fragment is parsed as a query by putting "?" in front:
            // "access_token=abc&expires_in=60" becomes "?access_token=abc&expires_in=60", giving
            // "abc".
            accessToken = Uri.parse("?" + fragment).getQueryParameter("access_token");
        }
        if (TextUtils.isEmpty(accessToken)) {
            // A token in the query string is taken when the fragment holds none.
            accessToken = result.getQueryParameter("access_token");
        }
        if (TextUtils.isEmpty(accessToken)) {
            getActivity().setResult(Activity.RESULT_CANCELED);
        } else {
            Intent data = new Intent();
            data.putExtra(ARGUMENTS_KEY_EXTRA_ACCESS_TOKEN, accessToken);
            getActivity().setResult(Activity.RESULT_OK, data);
        }
        // The activity finishes whether a token was found or not, so the caller always gets a
        // result.
        getActivity().finish();
        return true;
    }

    @Override
    public ActionBarConfigurer getActionBarConfigurer() {
        return new StandardActionBar();
    }

    @Override
    public void onPause() {
        super.onPause();
        // The WebView is paused and resumed along with the fragment.
        webView.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        webView.onResume();
    }
}
