package me.papa.thirdparty;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

import ch.boye.httpclientandroidlib.HttpHost;
import ch.boye.httpclientandroidlib.HttpResponse;
import ch.boye.httpclientandroidlib.client.config.RequestConfig;
import ch.boye.httpclientandroidlib.client.methods.HttpGet;
import ch.boye.httpclientandroidlib.client.methods.HttpUriRequest;
import ch.boye.httpclientandroidlib.impl.client.CloseableHttpClient;
import ch.boye.httpclientandroidlib.impl.client.HttpClientBuilder;
import me.papa.AppContext;
import me.papa.utils.NetworkUtil;

/**
 * The HTTP client for everything outside the app's API: downloads of updates and the open APIs
 * of third-party services. It follows redirects, and on a WAP access point it goes through the
 * carrier's proxy (initProxySetting, run again on every reconnect).
 */
public class CommonHttpClient {
    private static CommonHttpClient instance;

    private volatile CloseableHttpClient httpClient;

    private CommonHttpClient() {
        initProxySetting();
    }

    public static synchronized CommonHttpClient getInstance() {
        if (instance == null) {
            instance = new CommonHttpClient();
        }
        return instance;
    }

    /**
     * Rebuilds the client for the current network: through the carrier's proxy on a WAP access
     * point, direct otherwise.
     */
    public void initProxySetting() {
        RequestConfig.Builder config = RequestConfig.custom().setConnectTimeout(20000).setSocketTimeout(60000);
        if (AppContext.getContext() != null
                && NetworkUtil.getNetworkType(AppContext.getContext()) == NetworkUtil.NetworkType.NETWORK_WAP) {
            config.setProxy(new HttpHost(NetworkUtil.getHostIp(), NetworkUtil.getHostPort()));
        }
        CloseableHttpClient previous = httpClient;
        httpClient = HttpClientBuilder.create().setDefaultRequestConfig(config.build()).build();
        if (previous != null) {
            // Requests still running on the previous client finish; its idle connections close now.
            previous.getConnectionManager().closeIdleConnections(0, TimeUnit.MILLISECONDS);
        }
    }

    /**
     * A GET of the address; redirects are followed when it is sent.
     */
    public HttpUriRequest getRedirects(String url) {
        return new HttpGet(url);
    }

    HttpResponse execute(HttpUriRequest request) throws IOException {
        return httpClient.execute(request);
    }

    /**
     * The response, its body still to be read; an IOException when the server could not be reached.
     */
    public HttpResponse sendRequest(HttpUriRequest request) throws IOException {
        return execute(request);
    }
}
