/*
 * Answers connectivity questions from the active NetworkInfo of the system ConnectivityManager.
 * getNetworkType sorts it into the NetworkType constants; a WAP result also needs a proxy host
 * from getHostIp. getHostPort reads the proxy port with its own fallback, and isResponseError
 * checks an HTTP status.
 */
package me.papa.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.text.TextUtils;

import java.util.Locale;

import ch.boye.httpclientandroidlib.HttpResponse;
import me.papa.AppContext;

public class NetworkUtil {

    /**
     * Kinds of connection. A WAP access point reaches the net only through the carrier's proxy
     * (getHostIp/getHostPort).
     */
    public interface NetworkType {
        int NETWORK_NONE = 0;
        int NETWORK_WAP = 1;
        int NETWORK_NET = 2;
        int NETWORK_WIFI = 3;
    }

    private static NetworkInfo getActiveNetworkInfo(Context context) {
        // A null context falls back to the app context. If both are missing there is no info, and
        // callers see no connection.
        Context ctx = context != null ? context : AppContext.getContext();
        if (ctx == null) {
            return null;
        }
        ConnectivityManager cm = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
        return cm == null ? null : cm.getActiveNetworkInfo();
    }

    public static boolean hasConnection() {
        NetworkInfo info = getActiveNetworkInfo(null);
        return info != null && info.isConnected();
    }

    public static boolean isWiFi() {
        return getNetworkType(null) == NetworkType.NETWORK_WIFI;
    }

    /**
     * One of the NetworkType values for the active connection.
     */
    public static int getNetworkType(Context context) {
        NetworkInfo info = getActiveNetworkInfo(context);
        // A network that is present but not yet connected counts as NETWORK_NONE.
        if (info == null || !info.isConnected()) {
            return NetworkType.NETWORK_NONE;
        }
        if (info.getType() == ConnectivityManager.TYPE_WIFI) {
            return NetworkType.NETWORK_WIFI;
        }
        String apn = info.getExtraInfo();
        // The APN is lowercased first, so "CMWAP" matches. An APN ending in "wap" with no proxy
        // host is still reported as NETWORK_NET.
        if (!TextUtils.isEmpty(apn) && apn.toLowerCase(Locale.US).endsWith("wap") && !TextUtils.isEmpty(getHostIp())) {
            return NetworkType.NETWORK_WAP;
        }
        return NetworkType.NETWORK_NET;
    }

    public static String getNetworkName(int type) {
        switch (type) {
            case NetworkType.NETWORK_WIFI:
                return "wifi";
            case NetworkType.NETWORK_WAP:
                return "wap";
            case NetworkType.NETWORK_NET:
                return "net";
            default:
                return "none";
        }
    }

    @SuppressWarnings("deprecation")
    public static String getHostIp() {
        String host = android.net.Proxy.getDefaultHost();
        // Falls back to the JVM property when the platform gives no host; the result can still be
        // null.
        return host != null ? host : System.getProperty("http.proxyHost");
    }

    @SuppressWarnings("deprecation")
    public static int getHostPort() {
        int port = android.net.Proxy.getDefaultPort();
        // The platform gives -1 when no proxy is set. The port then comes from the JVM property,
        // and defaults to 80 if that is missing or not a number.
        if (port <= 0) {
            port = NumberUtils.toInt(System.getProperty("http.proxyPort"), 80);
        }
        return port;
    }

    /**
     * True for a missing response or one whose status is not 2xx.
     */
    public static boolean isResponseError(HttpResponse response) {
        if (response == null || response.getStatusLine() == null) {
            return true;
        }
        int code = response.getStatusLine().getStatusCode();
        // For example, 204 is not an error, while 304 and 500 are.
        return code < 200 || code >= 300;
    }
}
