/*
 * Wraps one CloseableHttpClient with the app's timeouts, pool limits, proxy routing and user
 * agent. Request builders turn a URL and RequestParams into a GET (params in the query string), a
 * POST (form or multipart body) or a DELETE, and every call runs through execute(HttpUriRequest),
 * which adds the bearer token before sending. The static part holds the device fields and the
 * context set by init, which the constructor calls first, plus network and login checks that read
 * system services and AuthHelper.
 */
package me.papa.api;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.provider.Settings;
import android.text.TextUtils;

import ch.boye.httpclientandroidlib.HttpEntity;
import ch.boye.httpclientandroidlib.HttpResponse;
import ch.boye.httpclientandroidlib.NameValuePair;
import ch.boye.httpclientandroidlib.client.config.RequestConfig;
import ch.boye.httpclientandroidlib.client.entity.UrlEncodedFormEntity;
import ch.boye.httpclientandroidlib.client.methods.CloseableHttpResponse;
import ch.boye.httpclientandroidlib.client.methods.HttpDelete;
import ch.boye.httpclientandroidlib.client.methods.HttpGet;
import ch.boye.httpclientandroidlib.client.methods.HttpPost;
import ch.boye.httpclientandroidlib.client.methods.HttpUriRequest;
import ch.boye.httpclientandroidlib.entity.AbstractHttpEntity;
import ch.boye.httpclientandroidlib.entity.BufferedHttpEntity;
import ch.boye.httpclientandroidlib.impl.client.CloseableHttpClient;
import ch.boye.httpclientandroidlib.impl.client.HttpClientBuilder;
import ch.boye.httpclientandroidlib.impl.conn.SystemDefaultRoutePlanner;
import ch.boye.httpclientandroidlib.message.BasicNameValuePair;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ProxySelector;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import me.papa.AppContext;
import me.papa.model.ParamsInfo;
import me.papa.service.AuthHelper;

/**
 * The app's HTTP client for its own API (one per process, registered by PapaApplication). Requests
 * carry the cookies of PersistentCookieStore, among them the session cookie of AuthHelper. Every
 * call returns the response with its body already read into memory, or null when the server could
 * not be reached. The device fields are filled by init/prepare and appended to each URL by
 * ApiUrlHelper.
 */
public class ApiHttpClient {

    /**
     * Name under which getInstance looks the client up through the application context's
     * getSystemService.
     */
    public static final String SERVICE_NAME = "me.papa.api.ApiHttpClient";

    /**
     * Filled by init from the Wi-Fi connection info; null when it cannot be read.
     */
    public static String MAC_ADDRESS;

    /**
     * Set once by init from Settings.Secure.ANDROID_ID.
     */
    public static String DEVICE_ID;

    /**
     * Built once by init; being non-null is also what keeps init from repeating its device
     * lookups.
     */
    public static String USER_AGENT;

    /**
     * Application context kept by init for isNetworkAvailable; null until init has run with a
     * context.
     */
    private static Context context;

    /**
     * Client made by getInstance when none is registered, kept so later calls share its connection
     * pool and cookies.
     */
    private static ApiHttpClient fallback;

    private final CloseableHttpClient httpClient;

    public ApiHttpClient(PersistentCookieStore cookieStore) {
        // Runs first so USER_AGENT is set before it is passed to the builder.
        init(AppContext.getContext());
        // Values are milliseconds: 20 s to connect and 60 s of waiting between data packets.
        RequestConfig config = RequestConfig.custom().setConnectTimeout(20000).setSocketTimeout(60000).build();
        // At most 20 open connections to one route and 40 in all; the route planner consults
        // ProxySelector.getDefault() for each request.
        httpClient = HttpClientBuilder.create().setDefaultCookieStore(cookieStore).setDefaultRequestConfig(config)
                .setRoutePlanner(new SystemDefaultRoutePlanner(ProxySelector.getDefault()))
                .setMaxConnPerRoute(20).setMaxConnTotal(40).setUserAgent(USER_AGENT).build();
    }

    public static ApiHttpClient getInstance() {
        return getInstance(AppContext.getContext());
    }

    /**
     * The instance PapaApplication registers; without one, a client of its own is made once.
     */
    public static synchronized ApiHttpClient getInstance(Context context) {
        // Any other object from getSystemService, or null, falls through to the fallback.
        Object service = context.getApplicationContext().getSystemService(SERVICE_NAME);
        if (service instanceof ApiHttpClient) {
            return (ApiHttpClient) service;
        }
        // The method is synchronized on the class, so two threads cannot each create a fallback.
        if (fallback == null) {
            fallback = new ApiHttpClient(PersistentCookieStore.getInstance());
        }
        return fallback;
    }

    /**
     * Keeps the context for the network checks and fills the device fields once.
     */
    public static synchronized void init(Context ctx) {
        if (ctx == null) {
            return;
        }
        // The context is replaced on each call, but the lookups below run only until USER_AGENT
        // has been set once.
        context = ctx.getApplicationContext();
        if (USER_AGENT != null) {
            return;
        }
        DEVICE_ID = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        try {
            WifiManager wifi = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
            WifiInfo info = wifi == null ? null : wifi.getConnectionInfo();
            MAC_ADDRESS = info == null ? null : info.getMacAddress();
        } catch (SecurityException e) {
            MAC_ADDRESS = null;
        }
        String version = "";
        try {
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            version = packageInfo.versionName;
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Locale.US keeps the formatting independent of the device language.
        USER_AGENT = String.format(Locale.US, "Papa/%s (Android %s; %s; %s)", version, Build.VERSION.RELEASE,
                Build.MANUFACTURER, Build.MODEL);
    }

    public static String getUserAgent() {
        init(AppContext.getContext());
        return USER_AGENT;
    }

    /**
     * The device language as "zh-CN".
     */
    public static String getCurrentAcceptLanguage() {
        Locale locale = Locale.getDefault();
        // A locale without a country gives the bare language, e.g. en.
        return TextUtils.isEmpty(locale.getCountry()) ? locale.getLanguage()
                : locale.getLanguage() + "-" + locale.getCountry();
    }

    public static boolean isNetworkAvailable() {
        // Falls back to AppContext when init has not yet stored a context.
        Context ctx = context != null ? context : AppContext.getContext();
        ConnectivityManager cm = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
        // True only for an active network that is connected.
        return info != null && info.isConnected();
    }

    public static boolean isLoggedIn() {
        return AuthHelper.getInstance().isLogined();
    }

    public static boolean isUserInfoLoaded() {
        return AuthHelper.getInstance().getCurrentUser() != null;
    }

    /**
     * Proxies are taken from the system's ProxySelector at each request, so a network change needs
     * nothing more here.
     */
    public void initProxySetting() {
    }

    public static HttpUriRequest createGetRequest(String url) {
        return new HttpGet(url);
    }

    public static HttpUriRequest createPostRequest(String url, RequestParams params) {
        HttpPost post = new HttpPost(url);
        post.setEntity(createEntity(params));
        return post;
    }

    public HttpUriRequest getRequest(String url) {
        return createGetRequest(url);
    }

    public HttpUriRequest getRequest(String url, RequestParams params) {
        // The params go into the query string, see appendParams.
        return createGetRequest(appendParams(url, params));
    }

    public HttpUriRequest postRequest(String url, RequestParams params) {
        return createPostRequest(url, params);
    }

    public HttpResponse get(String url) {
        return execute(createGetRequest(url));
    }

    public HttpResponse get(String url, RequestParams params) {
        return execute(createGetRequest(appendParams(url, params)));
    }

    /**
     * Same as get(url): a plain GET.
     */
    public HttpResponse execute(String url) {
        return get(url);
    }

    public HttpResponse post(String url, RequestParams params) {
        return execute(createPostRequest(url, params));
    }

    public HttpResponse delete(String url) {
        return execute(new HttpDelete(url));
    }

    /**
     * A multipart POST of the params and of each file in filePaths (part name to file path); the
     * files are streamed from disk.
     */
    public HttpResponse uploadBigFile(String url, RequestParams params, Map<String, String> filePaths) {
        RequestParams all = params != null ? params : new RequestParams();
        // When params is given, the files are added to that caller's object itself, so it still
        // holds them after the call.
        for (Map.Entry<String, String> entry : filePaths.entrySet()) {
            all.put(entry.getKey(), new File(entry.getValue()));
        }
        return post(url, all);
    }

    /**
     * Runs the request and reads the whole body, so the connection is free again when this
     * returns. Null when the request could not be sent or the answer not read.
     */
    public HttpResponse execute(HttpUriRequest request) {
        // The signed-in user's token goes with every call, also where no session cookie was set.
        String authorization = AuthHelper.getInstance().getAuthorization();
        // A header the caller already set is left as it is.
        if (!TextUtils.isEmpty(authorization) && !request.containsHeader("Authorization")) {
            request.setHeader("Authorization", "Bearer " + authorization);
        }
        try {
            CloseableHttpResponse response = httpClient.execute(request);
            try {
                HttpEntity entity = response.getEntity();
                if (entity != null) {
                    // Wrapping copies the content into memory before close, which is why the body
                    // can still be read from the returned response.
                    response.setEntity(new BufferedHttpEntity(entity));
                }
            } finally {
                response.close();
            }
            return response;
        } catch (IOException e) {
            // Only IOException becomes null; runtime exceptions reach the caller.
            e.printStackTrace();
            return null;
        }
    }

    private static String appendParams(String url, RequestParams params) {
        // Null or empty params leave the URL unchanged.
        if (params == null || params.getParams().isEmpty()) {
            return url;
        }
        // A URL that already has a query gets & before the param string, so one ending in ?page=2
        // keeps that and adds the params after &.
        return url + (url.indexOf('?') == -1 ? "?" : "&") + params.getParamString();
    }

    private static HttpEntity createEntity(RequestParams params) {
        // No params means a POST without a body.
        if (params == null) {
            return null;
        }
        if (params.hasFiles()) {
            return new MultipartEntity(params);
        }
        List<NameValuePair> pairs = new ArrayList<NameValuePair>();
        for (ParamsInfo info : params.getParams()) {
            pairs.add(new BasicNameValuePair(info.getKey(), info.getValue()));
        }
        // Without files, the params go as a URL-encoded form body in UTF-8.
        return new UrlEncodedFormEntity(pairs, StandardCharsets.UTF_8);
    }

    /**
     * multipart/form-data body: the text params, then each stream or file part, written as the
     * request is sent.
     */
    private static class MultipartEntity extends AbstractHttpEntity {

        private final RequestParams params;

        /**
         * A random boundary is made for each body, so it is not expected to appear inside the part
         * data.
         */
        private final String boundary = "----papa" + UUID.randomUUID().toString().replace("-", "");

        MultipartEntity(RequestParams params) {
            this.params = params;
            setContentType("multipart/form-data; boundary=" + boundary);
        }

        @Override
        public boolean isRepeatable() {
            // Stream parts are read once, so the body cannot be written a second time.
            return false;
        }

        @Override
        public long getContentLength() {
            // -1 tells the client that the length is not known in advance.
            return -1;
        }

        @Override
        public InputStream getContent() {
            // The body is only produced through writeTo.
            throw new UnsupportedOperationException();
        }

        @Override
        public boolean isStreaming() {
            return false;
        }

        @Override
        public void writeTo(OutputStream out) throws IOException {
            // Text params come first, each as its own part, with the value written as it is.
            for (ParamsInfo info : params.getParams()) {
                write(out, "--" + boundary + "\r\nContent-Disposition: form-data; name=\"" + info.getKey()
                        + "\"\r\nContent-Type: text/plain; charset=UTF-8\r\n\r\n" + info.getValue() + "\r\n");
            }
            for (Map.Entry<String, Object> part : params.getFiles().entrySet()) {
                write(out, "--" + boundary + "\r\nContent-Disposition: form-data; name=\"" + part.getKey()
                        + "\"; filename=\"" + params.getFileName(part.getKey())
                        + "\"\r\nContent-Type: application/octet-stream\r\n\r\n");
                boolean isFile = part.getValue() instanceof File;
                // A File is opened here and closed after copying; a stream part is read to its end
                // but left open for whoever passed it in.
                InputStream in = isFile ? new FileInputStream((File) part.getValue()) : (InputStream) part.getValue();
                try {
                    byte[] buffer = new byte[8192];
                    int n;
                    while ((n = in.read(buffer)) != -1) {
                        out.write(buffer, 0, n);
                    }
                } finally {
                    if (isFile) {
                        in.close();
                    }
                }
                write(out, "\r\n");
            }
            // The boundary with a trailing -- closes the body.
            write(out, "--" + boundary + "--\r\n");
            out.flush();
        }

        private static void write(OutputStream out, String text) throws IOException {
            out.write(text.getBytes(StandardCharsets.UTF_8));
        }
    }
}
