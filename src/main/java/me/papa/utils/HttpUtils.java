/*
 * Attaches an interceptor to an HTTP client so the request line of each outgoing request is
 * written to the debug log.
 */
package me.papa.utils;

import ch.boye.httpclientandroidlib.HttpRequest;
import ch.boye.httpclientandroidlib.HttpRequestInterceptor;
import ch.boye.httpclientandroidlib.client.HttpClient;
import ch.boye.httpclientandroidlib.impl.client.AbstractHttpClient;
import ch.boye.httpclientandroidlib.protocol.HttpContext;

public class HttpUtils {
    private static final String TAG = "HttpUtils";

    /**
     * Logs the request line of every request the client sends, under the tag "HttpUtils".
     */
    @SuppressWarnings("deprecation")
    public static void captureRequest(HttpClient client) {
        // Only AbstractHttpClient takes interceptors here; other clients are left unchanged. Each
        // call adds one more interceptor, so two calls log every request twice.
        if (client instanceof AbstractHttpClient) {
            ((AbstractHttpClient) client).addRequestInterceptor(new HttpRequestInterceptor() {
                @Override
                public void process(HttpRequest request, HttpContext context) {
                    Log.d(TAG, String.valueOf(request.getRequestLine()));
                }
            });
        }
    }
}
