/*
 * Sends GET and POST requests through the shared ApiHttpClient and turns an unauthorized reply
 * into a logout. executeRequest picks the client call by method name and attaches a file stream to
 * posts that carry a file_path parameter. executeWithRelogin wraps it, starts a LogoutTask on the
 * UNAUTHORIZED status code and returns null instead. isSuccessful treats only a non-null reply
 * with the OK status as success.
 */
package me.papa.api;

import android.text.TextUtils;

import ch.boye.httpclientandroidlib.HttpResponse;

import java.io.FileInputStream;
import java.io.IOException;

import me.papa.AppContext;
import me.papa.task.LogoutTask;
import me.papa.utils.StringUtils;

public class ApiResponseHelper {

    /**
     * Any method other than GET, POST or DELETE returns null; DELETE sends no params.
     */
    private static HttpResponse executeRequest(String method, String relativeUrl, RequestParams params) {

        HttpResponse response = null;
        if (StringUtils.equals(method, "GET")) {
            response = ApiHttpClient.getInstance(AppContext.getContext()).get(relativeUrl, params);
        } else if (StringUtils.equals(method, "POST")) {

            String filePath = params.get("file_path");
            if (!TextUtils.isEmpty(filePath)) {
                FileInputStream inputStream = null;

                try {
                    inputStream = new FileInputStream(filePath);
                    // The form field is "image" when the URL starts with the expanded upload/image
                    // path, else "audio"; the file name is the text after the last slash, so
                    // /sdcard/rec/a.amr gives a.amr.
                    boolean isImage = relativeUrl.startsWith(ApiUrlHelper.expandPath("upload/image"));
                    String fileName = TextUtils.substring(filePath, filePath.lastIndexOf("/") + 1, filePath.length());
                    params.put(isImage ? "image" : "audio", inputStream, fileName);
                    response = ApiHttpClient.getInstance(AppContext.getContext()).post(relativeUrl, params);
                } catch (Exception e) {
                    // Any failure opening the file or posting leaves response null, and the stream
                    // is closed in finally either way.
                    e.printStackTrace();
                } finally {
                    if (inputStream != null) {
                        try {
                            inputStream.close();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                }
            } else {
                response = ApiHttpClient.getInstance(AppContext.getContext()).post(relativeUrl, params);
            }

        } else if (StringUtils.equals(method, "DELETE")) {

            response = ApiHttpClient.getInstance(AppContext.getContext()).delete(relativeUrl);
        }

        return response;
    }

    private static HttpResponse executeWithRelogin(String method, String relativeUrl, RequestParams params) {

        HttpResponse response = executeRequest(method, relativeUrl, params);
        // A null response yields code 0, so it is passed through as null without triggering a
        // logout.
        int errorCode = response != null ? response.getStatusLine().getStatusCode() : 0;
        if (HttpResponseCode.UNAUTHORIZED == errorCode) {
            new LogoutTask("me.papa.intent.action.RELOGIN").execute();
            response = null;
        }

        return response;
    }

    public static boolean isSuccessful(HttpResponse response) {

        return (response != null && response.getStatusLine() != null && response.getStatusLine().getStatusCode() == HttpResponseCode.OK);
    }

    public static HttpResponse get(String relativeUrl, RequestParams params) {

        return executeWithRelogin("GET", relativeUrl, params);
    }

    public static HttpResponse post(String relativeUrl, RequestParams params) {

        return executeWithRelogin("POST", relativeUrl, params);
    }
}
