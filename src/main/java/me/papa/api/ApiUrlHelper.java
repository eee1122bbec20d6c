/*
 * Builds absolute API URLs. expandPath joins the scheme, the host, an optional version prefix and
 * the caller's path, then appendExtraToPath adds device and client details as query parameters.
 * The shorter overloads default to plain http, the API host and the /api/v1/ prefix. The hosts are
 * fixed when the class loads, while the extra parameters are read from ApiHttpClient's static
 * values at each call.
 */
package me.papa.api;

import android.text.TextUtils;

import java.net.URLEncoder;

import me.papa.service.AuthHelper;

public class ApiUrlHelper {
    public static final String API_V2_VERSION = "/v2/";

    public static final String API_VERSION = "/v1/";

    public static final String API_VERSION_V2_PATH = "/api" + API_V2_VERSION;
    
    public static final String API_VERSION_PATH = "/api" + API_VERSION;

    /**
     * The Java system property "papa.api.host" (for example "127.0.0.1:8080") points the app at
     * another server; it is read once, when the class loads.
     */
    public static final String API_HOST = System.getProperty("papa.api.host", String.format("api.%s", "audioshare.example"));

    /**
     * Reads the same property with the same fallback as API_HOST, so the two final hosts always
     * hold the same string.
     */
    public static final String API_OAUTH_HOST = System.getProperty("papa.api.host", String.format("api.%s", "audioshare.example"));

    /**
     * URL-encodes the current authorization, or returns null when there is none.
     * If encoding fails, the raw authorization is returned.
     * 
     * @return
     */
    private static String encodeAuthorization() {
        String auth = AuthHelper.getInstance().getAuthorization();

        if (!TextUtils.isEmpty(auth)) {
            try {
                auth = URLEncoder.encode(auth, "UTF-8");
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            auth = null;
        }

        return auth;
    }

    public static String appendExtraToPath(String path) {
        StringBuilder sb = new StringBuilder(path);
        encodeAuthorization();
        String userAgent = encodeUserAgent();
        String acceptLanguage = encodeAcceptLanguage();

        if (!TextUtils.isEmpty(ApiHttpClient.MAC_ADDRESS)) {
            sb.append(path.indexOf("?") == -1 ? "?" : "&");
            // MAC and device ID go in as stored, without URL encoding, unlike the user agent and
            // language values.
            sb.append("Device-MAC").append("=")
                    .append(ApiHttpClient.MAC_ADDRESS);
        }
        
        if (!TextUtils.isEmpty(ApiHttpClient.DEVICE_ID)) {
            sb.append(sb.toString().indexOf("?") == -1 ? "?" : "&");
            sb.append("Device-Id").append("=")
                    .append(ApiHttpClient.DEVICE_ID);
        }
        if (!TextUtils.isEmpty(userAgent)) {
            sb.append(sb.toString().indexOf("?") == -1 ? "?" : "&");
            sb.append("User-Agent").append("=").append(userAgent);
        }
        if (!TextUtils.isEmpty(acceptLanguage)) {
            sb.append(sb.toString().indexOf("?") == -1 ? "?" : "&");
            sb.append("Accept-Language").append("=")
                    .append(acceptLanguage);
        }

        return sb.toString();
    }

    private static String encodeUserAgent() {
        String userAgent = null;

        try {
            // Any exception, such as one from a null USER_AGENT, is printed and yields null, which
            // appendExtraToPath treats as absent and skips.
            userAgent = URLEncoder.encode(ApiHttpClient.USER_AGENT, "UTF-8")
                    .toString();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return userAgent;
    }
    
    private static String encodeAcceptLanguage() {
        String acceptLanguage = null;

        try {
            acceptLanguage = URLEncoder.encode(ApiHttpClient.getCurrentAcceptLanguage(), "UTF-8")
                    .toString();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return acceptLanguage;
    }

    public static String buildUrl(String path) {
        return expandPath(path);
    }

    public static String expandPath(String path) {
        return expandPath(path, false, true);
    }

    public static String expandPath(String path, boolean useSsl, boolean useApiHost) {
        return expandPath(path, useSsl, useApiHost, API_VERSION_PATH);
    }

    public static String expandPath(String path, boolean useSsl, boolean useApiHost, String versionPath) {
        String urlTemplate = null;

        // With a null versionPath the path comes straight after the host, so it must start with
        // "/" itself.
        if (versionPath == null) {
            urlTemplate = "%s://%s%s";
            urlTemplate = String.format(urlTemplate, useSsl ? "https" : "http", useApiHost ? API_HOST
                    : API_OAUTH_HOST, path);
        } else {
            urlTemplate = "%s://%s%s%s";
            urlTemplate = String.format(urlTemplate, useSsl ? "https" : "http", useApiHost ? API_HOST
                    : API_OAUTH_HOST, useApiHost ? versionPath : "/", path);
        }

        return appendExtraToPath(urlTemplate);
    }

}
