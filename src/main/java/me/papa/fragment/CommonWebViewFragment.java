/*
 * Shows a web page inside a fragment and turns special links on it into in-app actions. onCreate
 * reads the page address and display flags from the arguments; onCreateView inflates the layout
 * and configures the WebView, which loads the page with the screen width and access token added as
 * query parameters. Links that use the papamarryme scheme or the marryme path become actions:
 * publishing with tags, inviting contacts, binding a phone or Sina account, or loading an embedded
 * address. When sharing is enabled, the page reports share text, picture and link through a
 * JavaScript interface, and that reveals the share button in the action bar.
 */
package me.papa.fragment;

import android.annotation.SuppressLint;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.DownloadListener;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.ProgressBar;

import java.net.URLDecoder;
import java.util.HashSet;

import me.papa.PapaApplication;
import me.papa.R;
import me.papa.Variables;
import me.papa.actionbar.ActionBarConfigurer;
import me.papa.cache.PaImageCache;
import me.papa.home.activity.HomeActivity;
import me.papa.jsobject.WebShareInfo;
import me.papa.listener.OnFragmentAttachListener;
import me.papa.login.fragment.FillInPhoneNumberFragment;
import me.papa.service.ActionBarService;
import me.papa.service.AuthHelper;
import me.papa.utils.FragmentUtils;
import me.papa.utils.StringUtils;
import me.papa.utils.Toaster;
import me.papa.widget.dialog.PapaDialogBuilder;

public class CommonWebViewFragment extends BaseFragment {

    /**
     * Argument keys; onCreate reads the first four using string literals with these same values,
     * so the two must stay equal.
     */
    public static final String ARGUMENTS_KEY_WEB_URL = "web_url";
    public static final String ARGUMENTS_KEY_TITLE = "title";
    public static final String ARGUMENTS_HIDE_WEB_TITLE = "hide_web_title";
    public static final String ARGUMENTS_SHOW_SHARE_BUTTON = "show_share_button";
    public static final String ARGUMENTS_RESUME_RELOAD = "resume_reload";

    /**
     * Address of the first page; if it is empty, nothing is loaded and onActivityCreated sends the
     * user to the home screen instead.
     */
    private String webUrl;
    WebView webView;
    String title;
    private ProgressBar progressBar;
    private boolean hideWebTitle;
    boolean showShareButton;
    ImageView shareButton;
    /**
     * The three share fields stay null until the page calls the ShareInfo interface; the share
     * button passes their current values on each click.
     */
    String shareText;
    String sharePicUrl;
    String shareLink;
    ImageView composeButton;

    /**
     * False for the first bindsina link in this fragment instance and true for every later one,
     * because the handler sets it after copying it into the arguments.
     */
    private boolean bindSinaPasswordWay;

    /**
     * Looks in the memory cache first and only starts a background load on a miss; the load's
     * callback is empty, so its result is not used here.
     */
    private void preloadBitmap(String url) {
        PaImageCache paImageCache = PaImageCache.getInstance();
        Bitmap bitmap = paImageCache.preLoadBitmapFromMemory(url);
        if (bitmap == null) {
            paImageCache.new LoadBitmapTask(url, false) {
                @Override
                protected void onBitmapLoaded(Bitmap result) {
                }
            }.execute();
        }
    }

    /**
     * Splits the query on '&' and each pair on '='; keys are compared ignoring case and any other
     * key is skipped. For example "tag=a%20b&at=xyz" adds "a b" to tags and "xyz" to accessTokens.
     * Repeated values collapse because both are sets.
     */
    private void parseShareParams(String params, HashSet<String> tags, HashSet<String> accessTokens) {
        String[] pairs = params.split("&");

        for(int i = 0; i < pairs.length; i++) {
            // A pair without '=' gives a one-element array; the kv[1] read then throws inside the
            // try, and that pair is only logged. A value that itself contains '=' is cut at that
            // character.
            String[] kv = pairs[i].split("=");

            if(StringUtils.equalsIgnoreCase(kv[0], "tag")) {
                try {
                    tags.add(URLDecoder.decode(kv[1], "UTF-8"));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else if (StringUtils.equalsIgnoreCase(kv[0], "at")) {

                try {
                    accessTokens.add(URLDecoder.decode(kv[1], "UTF-8"));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    private String appendWidthAndToken(String url) {
        StringBuilder newUrl = new StringBuilder(url);
        if(newUrl.toString().indexOf("?") == -1) {
            newUrl.append("?");
        } else {
            newUrl.append("&");
        }

        newUrl.append("width").append("=").append(PapaApplication.getScreenWidth());
        newUrl.append("&p").append("=").append(AuthHelper.getInstance().getAccessToken());
        return newUrl.toString();
    }

    /**
     * Protected hook that only delegates, so a subclass can override it to change setup;
     * onCreateView calls it once the views are found.
     */
    protected void initWebView() {
        configureWebView();
    }

    @SuppressLint("SetJavaScriptEnabled")
    protected void configureWebView() {
        WebSettings webSettings = this.webView.getSettings();
        webSettings.setDatabaseEnabled(false);
        webSettings.setJavaScriptEnabled(true);
        webSettings.setJavaScriptCanOpenWindowsAutomatically(true);

        // The interface is registered only when sharing is on, and page scripts reach it under the
        // name ShareInfo.
        if(showShareButton) {
            WebShareInfo shareInfo = new WebShareInfo(new WebShareInfo.WebShareInfoListener() {
                @Override
                public void onFinished(String shareText, String sharePicUrl, String shareLink) {
                    CommonWebViewFragment.this.shareText = shareText;
                    CommonWebViewFragment.this.sharePicUrl = sharePicUrl;
                    CommonWebViewFragment.this.shareLink = shareLink;
                    preloadBitmap(sharePicUrl);
                    // The visibility change is posted rather than done in place because JavaScript
                    // interface methods run on a WebView background thread, not the UI thread.
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            shareButton.setVisibility(View.VISIBLE);
                        }
                    });
                }
            });

            this.webView.addJavascriptInterface(shareInfo, "ShareInfo");
        }

        // Only the first load gets the width and token here; later in-page navigation goes through
        // shouldOverrideUrlLoading.
        if (!TextUtils.isEmpty(webUrl)) {
            webView.loadUrl(appendWidthAndToken(webUrl));
        }

        this.webView.setWebChromeClient(new WebChromeClient() {

            @Override
            public boolean onJsAlert(WebView view, String url, String message, final JsResult result) {
                new PapaDialogBuilder(getActivity())
                        .setTitle(R.string.js_alert_title)
                        .setMessage((CharSequence) message)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                result.confirm();
                            }
                        }).setCancelable(false).create().show();
                return true;
            }

            @Override
            public boolean onJsConfirm(WebView view, String url, String message, final JsResult result) {
                new PapaDialogBuilder(getActivity())
                        .setTitle(R.string.js_alert_title)
                        .setMessage((CharSequence) message)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                result.confirm();
                            }
                        })
                        .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                result.cancel();
                            }
                        }).setCancelable(false).create().show();
                return true;
            }

            @Override
            public void onProgressChanged(WebView view, int progress) {
                super.onProgressChanged(view, progress);
                // WebView reports progress from 0 to 100, which is the bar's default range.
                CommonWebViewFragment.this.progressBar.setProgress(progress);
            }
        });
        this.webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                CommonWebViewFragment.this.webView.requestFocus();
                progressBar.setVisibility(View.GONE);
                // The title comes from the loaded page and is pushed only when the caller has not
                // asked to hide it and the fragment is resumed, since the action bar belongs to
                // the visible fragment.
                if (!CommonWebViewFragment.this.hideWebTitle && CommonWebViewFragment.this.isResumed()) {
                    ActionBarService.getInstance().updateTitle(view.getTitle());
                }
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                progressBar.setVisibility(View.VISIBLE);
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                String cmd;
                if(url.startsWith("papamarryme://")) {
                    cmd = url.substring("papamarryme://".length());
                } else if(url.startsWith("http://papa.me/marryme/")) {
                    cmd = url.substring("http://papa.me/marryme/".length());
                } else {
                    return super.shouldOverrideUrlLoading(view, CommonWebViewFragment.this.appendWidthAndToken(url));
                }

                boolean handled = false;

                if(cmd.startsWith("publish")) {
                        // With no '?', indexOf gives -1 and the substring starts at 0, so the
                        // whole command is parsed and yields no tags.
                        String params = cmd.substring(cmd.indexOf("?") + 1);
                        HashSet<String> tags = new HashSet<String>();
                        HashSet<String> aTs = new HashSet<String>();

                        parseShareParams(params, tags, aTs);

                        // Only the tags are passed on to the publisher before its menu opens.
                        getPublisherHelper().setTags(tags);
                        getPublisherHelper().showMenu(CommonWebViewFragment.this);
                        handled = true;
                } else if(cmd.startsWith("invite")) {
                    FragmentUtils.navigateToInNewActivity(CommonWebViewFragment.this.getActivity(), new InviteContactsFragment(), null);
                    handled = true;
                } else if(cmd.startsWith("bindmobile")) {
                    // Binding is treated as done only when the stored status equals "Binded",
                    // ignoring case; any other value, null included, opens the phone entry screen.
                    if(StringUtils.equalsIgnoreCase(Variables.getBindMobileStatus(), "Binded")) {
                        Toaster.toastShort(R.string.already_bound_mobile);
                        handled = true;
                    } else {
                        Bundle args = new Bundle();
                        // Value 1 is passed to FillInPhoneNumberFragment under "bind_source".
                        args.putInt("bind_source", 1);
                        FragmentUtils.navigateToInNewActivity(CommonWebViewFragment.this.getActivity(), new FillInPhoneNumberFragment(), args);
                        handled = true;
                    }
                } else if(cmd.startsWith("embedurl")) {
                    CommonWebViewFragment.this.webView.loadUrl(cmd.substring(cmd.indexOf("=") + 1));
                    handled = true;
                } else if(cmd.startsWith("bindsina")) {
                    if(StringUtils.equalsIgnoreCase(Variables.getBindSinaStatus(), "Binded")) {
                        Toaster.toastShort(R.string.already_bound_sina);
                        handled = true;
                    } else {
                        Bundle args = new Bundle();
                        args.putBoolean("bindSina", true);
                        args.putBoolean("bindSinaPasswordWay", bindSinaPasswordWay);
                        // This is set only after the current value has been put in args, which is
                        // why the first bind gets false.
                        bindSinaPasswordWay = true;
                        FragmentUtils.navigateToInNewTranslucentActivity(CommonWebViewFragment.this.getActivity(), new BindTranslucentFragment(), args);
                        handled = true;
                    }
                } else {
                    // An unknown command is handed to the system with the full original URL, not
                    // just cmd. If no activity accepts it, the exception is logged, handled stays
                    // false, and the WebView tries to load the URL itself.
                    Uri uri = Uri.parse(url);
                    try {
                        Intent intent = new Intent("android.intent.action.VIEW", uri);
                        CommonWebViewFragment.this.startActivity(intent);
                        handled = true;
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }

                return handled;
            }
        });
        this.webView.setDownloadListener(new DownloadListener() {
            @Override
            public void onDownloadStart(String url, String userAgent, String contentDisposition, String
                    mimetype, long contentLength) {
                // Downloads go to an outside app through a VIEW intent and only while the fragment
                // is resumed, so a download started in the background is dropped.
                if (CommonWebViewFragment.this.isResumed()) {
                    Uri uri = Uri.parse(url);
                    try {
                        Intent intent = new Intent("android.intent.action.VIEW", uri);
                        CommonWebViewFragment.this.startActivity(intent);
                    } catch (Exception ex) {
                        ex.printStackTrace();
                        Toaster.toastLong(R.string.download_failure);
                    }
                }
            }
        });
        this.webView.requestFocus();
    }

    @Override
    public ActionBarConfigurer getActionBarConfigurer() {
        return new StandardActionBar(){
            // The right-side buttons exist only when sharing is enabled, and otherwise null is
            // returned. The share button starts hidden and appears only after the page reports its
            // share data.
            @Override
            public View customViewRight(LayoutInflater inflater, ViewGroup parent) {

                View customView = null;

                if(showShareButton) {
                    customView = inflater.inflate(R.layout.actionbar_button_webview, parent);
                    composeButton = (ImageView) customView.findViewById(R.id.actionbar_compose);
                    shareButton = (ImageView) customView.findViewById(R.id.actionbar_share);
                    shareButton.setVisibility(View.GONE);
                    shareButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Bundle args = new Bundle();
                            args.putBoolean("web_share", true);
                            args.putString("web_share_text", shareText);
                            args.putString("web_share_pic", sharePicUrl);
                            args.putString("web_share_link", shareLink);
                            FragmentUtils.navigateToInNewTranslucentActivity(getActivity(), new ShareTranslucentFragment(), args);
                        }
                    });

                    composeButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // This button reloads the current page rather than composing anything.
                            webView.reload();
                        }
                    });
                }
                return customView;
            }

            @Override
            public String getTitle(){
                // Shows a loading placeholder until a title arrives from the arguments.
                return TextUtils.isEmpty(title) ? getString(R.string.web_view_loading) : title;
            }

            @Override
            public boolean showBackButton() {
                return true;
            }
        };
    }

    @Override
    protected boolean needPublisher() {
        return true;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // An empty address means there is nothing to show, so the user is sent home and this
        // activity closes; otherwise a listening activity is told the fragment is attached.
        if(TextUtils.isEmpty(this.webUrl) && this.getActivity() != null) {
            HomeActivity.show(this.getActivity());
            this.getActivity().finish();
        } else {
            if (this.getActivity() instanceof OnFragmentAttachListener) {
                ((OnFragmentAttachListener)this.getActivity()).onFragmentAttached(this);
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Each value is read only if its key is present, so missing keys keep the field defaults:
        // null strings and false flags.
        Bundle args = this.getArguments();
        if(args != null) {
            if(args.containsKey("web_url")) {
                this.webUrl = args.getString("web_url");
            }

            if(args.containsKey("title")) {
                this.title = args.getString("title");
            }

            if(args.containsKey("hide_web_title")) {
                this.hideWebTitle = args.getBoolean("hide_web_title");
            }

            if(args.containsKey("show_share_button")) {
                this.showShareButton = args.getBoolean("show_share_button");
            }

        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        // The layout must contain the webview_recommend_app and progress views, because
        // configureWebView uses both fields without null checks.
        View contentView = inflater.inflate(R.layout.fragment_recommend_app, container, false);
        this.webView = (WebView)contentView.findViewById(R.id.webview_recommend_app);
        this.progressBar = (ProgressBar)contentView.findViewById(R.id.progress);
        this.initWebView();
        return contentView;
    }

    @Override
    public void onPause() {
        super.onPause();
        // The keyboard is hidden before the WebView is paused; onResume resumes the WebView to
        // match.
        this.hideKeyboard();
        this.webView.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        this.webView.onResume();
    }
}
