package me.papa.api.request;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.AsyncTaskLoader;
import android.support.v4.content.Loader;

import ch.boye.httpclientandroidlib.HttpResponse;
import ch.boye.httpclientandroidlib.client.methods.HttpUriRequest;
import ch.boye.httpclientandroidlib.util.EntityUtils;

import java.io.IOException;

import me.papa.AppContext;
import me.papa.api.AbstractApiCallbacks;
import me.papa.api.ApiHttpClient;
import me.papa.api.ApiResponse;
import me.papa.api.ApiUrlHelper;
import me.papa.api.HttpResponseCode;
import me.papa.api.RequestParams;
import me.papa.http.ResponseMessage;
import me.papa.service.AuthHelper;
import me.papa.service.CustomObjectMapper;
import me.papa.task.LogoutTask;

/**
 * Base of the API requests. A request runs as a support-library Loader under its loader id on the
 * LoaderManager it is given (on a plain background thread when it has none): the HTTP call and
 * the parsing run in the background, then the callbacks hear of the start, the end and the
 * success (processInBackground's result) or failure (the response) on the main thread.
 * <p>
 * The subclasses come in two styles, and each names its hooks in its own way; every name is a
 * hook here. The path is the first of getPath, getEndpoint, getApiPath, getUrlPath, buildUrl,
 * buildPath and buildRequestPath that gives one. The HTTP request is made by whichever of
 * buildRequest, buildHttpRequest, createHttpRequest and createRequest the subclass overrides (a
 * GET with the params in the query otherwise). The URL's two switches of ApiUrlHelper.expandPath
 * (https, API host) are filled by isSigned and isSecure; an auth request (isAuthRequest) goes to
 * the OAuth host instead. The other pairs of switch accessors keep the place they have in the
 * subclasses' own getRequest: first https (false), second API host (true).
 */
public abstract class AbstractRequest<T> implements LoaderManager.LoaderCallbacks<ApiResponse<T>> {

    private static final Handler MAIN_HANDLER = new Handler(Looper.getMainLooper());

    protected Context context;

    private final LoaderManager loaderManager;

    private final int loaderId;

    private final AbstractApiCallbacks<T> callbacks;

    private final RequestParams params = new RequestParams();

    protected HttpUriRequest request;

    protected HttpUriRequest cachedRequest;

    protected HttpUriRequest httpRequest;

    private boolean clearOnAdd;

    private boolean needCache;

    private boolean delivered;

    private int generation;

    public AbstractRequest(Context context, LoaderManager loaderManager, int loaderId, AbstractApiCallbacks<T> callbacks) {
        this.context = context;
        this.loaderManager = loaderManager;
        this.loaderId = loaderId;
        this.callbacks = callbacks;
    }

    public Context getContext() {
        return context != null ? context : AppContext.getContext();
    }

    public RequestParams getParams() {
        return params;
    }

    public boolean getClearOnAdd() {
        return clearOnAdd;
    }

    public void setClearOnAdd(boolean clearOnAdd) {
        this.clearOnAdd = clearOnAdd;
    }

    /**
     * Whether the body of a good answer is kept in cacheResponseFile (streaming requests).
     */
    public void setNeedCache(boolean needCache) {
        this.needCache = needCache;
    }

    public boolean isNeedCache() {
        return needCache;
    }

    protected String getPath() {
        return null;
    }

    protected String getEndpoint() {
        return null;
    }

    protected String getApiPath() {
        return null;
    }

    protected String getUrlPath() {
        return null;
    }

    protected String buildUrl() {
        return null;
    }

    protected String buildPath() {
        return null;
    }

    protected String buildRequestPath() {
        return null;
    }

    private String resolvePath() {
        String path = getPath();
        path = path != null ? path : getEndpoint();
        path = path != null ? path : getApiPath();
        path = path != null ? path : getUrlPath();
        path = path != null ? path : buildUrl();
        path = path != null ? path : buildPath();
        return path != null ? path : buildRequestPath();
    }

    protected HttpUriRequest buildRequest(ApiHttpClient client, String url, RequestParams params) {
        return createHttpRequest(url, params);
    }

    protected HttpUriRequest createHttpRequest(String url, RequestParams params) {
        return ApiHttpClient.getInstance(getContext()).getRequest(url, params);
    }

    /**
     * Built once per run; a subclass may build it its own way.
     */
    public HttpUriRequest getRequest() {
        if (request == null) {
            ApiHttpClient.init(getContext());
            String url = ApiUrlHelper.expandPath(resolvePath(), isSigned(), isSecure() && !isAuthRequest(), ApiUrlHelper.API_VERSION_PATH);
            request = buildRequest(ApiHttpClient.getInstance(getContext()), url, getParams());
        }
        return request;
    }

    /**
     * https.
     */
    protected boolean isSigned() {
        return false;
    }

    /**
     * The API host with its version path (true), or the OAuth host's root.
     */
    protected boolean isSecure() {
        return true;
    }

    /**
     * An OAuth token request, sent to the OAuth host's root.
     */
    protected boolean isAuthRequest() {
        return false;
    }

    /**
     * The https switch where a subclass's getRequest passes it.
     */
    protected boolean requiresAuth() {
        return false;
    }

    /**
     * The API host switch where a subclass's getRequest passes it; false also stops the retry.
     */
    protected boolean supportsRetry() {
        return true;
    }

    /**
     * Whether a request that got no answer at all is sent once more.
     */
    protected boolean allowsRetry() {
        return true;
    }

    protected boolean getHost() {
        return false;
    }

    protected boolean getScheme() {
        return true;
    }

    protected boolean getSchemeOption() {
        return false;
    }

    protected boolean getHostOption() {
        return true;
    }

    protected boolean getExpandOption() {
        return false;
    }

    protected boolean getExpandExtraOption() {
        return true;
    }

    protected boolean getPathPrefix() {
        return false;
    }

    protected boolean getPathSuffix() {
        return true;
    }

    protected boolean getUrlHost() {
        return false;
    }

    protected boolean getUrlScheme() {
        return true;
    }

    public boolean isCacheable() {
        return true;
    }

    /**
     * Whether a failure is shown to the user (ResponseMessage) besides going to the callbacks.
     */
    public boolean shouldShowAlertForRequest(ApiResponse<T> response) {
        return true;
    }

    /**
     * Turns a good response into the result for the callbacks, on the background thread.
     */
    @SuppressWarnings("unchecked")
    public T processInBackground(ApiResponse<T> response) {
        return (T) parseResponse(response);
    }

    public Object parseResponse(ApiResponse<T> response) {
        return null;
    }

    /**
     * Runs on the background thread when the request failed.
     */
    public void handleErrorInBackground(ApiResponse<T> response) {
    }

    /**
     * Runs on the main thread when the request failed, before the callbacks; LikeRequest sets
     * back the favored flag that its path was taken from.
     */
    public void toggleFavored() {
    }

    /**
     * Runs when a started request is dropped before its result came.
     */
    public void onCancel() {
    }

    public void perform() {
        start();
    }

    private void start() {
        request = null;
        cachedRequest = null;
        httpRequest = null;
        delivered = false;
        final int run = ++generation;
        if (callbacks != null) {
            callbacks.dispatchStart();
        }
        if (loaderManager != null) {
            loaderManager.restartLoader(loaderId, null, this);
        } else {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    final ApiResponse<T> response = loadInBackground();
                    MAIN_HANDLER.post(new Runnable() {
                        @Override
                        public void run() {
                            if (run == generation) {
                                deliver(response);
                            }
                        }
                    });
                }
            }).start();
        }
    }

    protected ApiResponse<T> newResponse() {
        return new ApiResponse<T>();
    }

    /**
     * The HTTP call and the parsing, on the background thread.
     */
    protected ApiResponse<T> loadInBackground() {
        ApiResponse<T> response = newResponse();
        try {
            HttpResponse httpResponse = null;
            int attempts = allowsRetry() && supportsRetry() ? 2 : 1;
            for (int i = 0; i < attempts && httpResponse == null; i++) {
                httpResponse = ApiHttpClient.getInstance(getContext()).execute(getRequest());
            }
            if (httpResponse != null) {
                response.setStatusCode(httpResponse.getStatusLine().getStatusCode());
                response.setIsNetworkResponse(true);
                byte[] body = httpResponse.getEntity() == null ? new byte[0] : EntityUtils.toByteArray(httpResponse.getEntity());
                readBody(body, response);
            }
            if (response.isOk()) {
                response.setSuccessObject(processInBackground(response));
            }
        } catch (Exception e) {
            e.printStackTrace();
            response.setStatusCode(0);
        }
        if (!response.isOk()) {
            handleErrorInBackground(response);
        }
        // As ApiResponseHelper does: a token the server no longer takes sends the signed-in user
        // to the login screen.
        if (response.getStatusCode() == HttpResponseCode.UNAUTHORIZED && AuthHelper.getInstance().isLogined()) {
            new LogoutTask("me.papa.intent.action.RELOGIN").execute();
        }
        if (callbacks != null) {
            callbacks.dispatchInBackground(response);
        }
        return response;
    }

    /**
     * Reads the body into the response: here as a JSON tree for the read methods.
     */
    protected void readBody(byte[] body, ApiResponse<T> response) throws IOException {
        if (body.length > 0) {
            try {
                response.setRoot(CustomObjectMapper.getInstance(getContext()).readTree(body));
            } catch (IOException e) {
                // not JSON: the response keeps its HTTP status only
                e.printStackTrace();
            }
        }
    }

    private void deliver(ApiResponse<T> response) {
        if (delivered) {
            return;
        }
        delivered = true;
        if (callbacks != null) {
            callbacks.dispatchFinished();
        }
        if (response.isOk()) {
            if (callbacks != null) {
                callbacks.dispatchSuccess(response.getSuccessObject());
            }
        } else {
            toggleFavored();
            if (shouldShowAlertForRequest(response)) {
                ResponseMessage.show(getContext(), response);
            }
            if (callbacks != null) {
                callbacks.dispatchFailure(response);
            }
        }
    }

    @Override
    public Loader<ApiResponse<T>> onCreateLoader(int id, Bundle args) {
        return new RequestLoader<T>(getContext(), this);
    }

    @Override
    public void onLoadFinished(Loader<ApiResponse<T>> loader, ApiResponse<T> response) {
        deliver(response);
    }

    @Override
    public void onLoaderReset(Loader<ApiResponse<T>> loader) {
        if (!delivered) {
            onCancel();
        }
    }

    /**
     * Runs the request once and keeps its result, so a restarted screen gets the same result
     * again instead of a second call.
     */
    private static class RequestLoader<T> extends AsyncTaskLoader<ApiResponse<T>> {

        private final AbstractRequest<T> owner;

        private ApiResponse<T> result;

        RequestLoader(Context context, AbstractRequest<T> owner) {
            super(context);
            this.owner = owner;
        }

        @Override
        public ApiResponse<T> loadInBackground() {
            return owner.loadInBackground();
        }

        @Override
        public void deliverResult(ApiResponse<T> data) {
            result = data;
            super.deliverResult(data);
        }

        @Override
        protected void onStartLoading() {
            if (result != null) {
                deliverResult(result);
            } else {
                forceLoad();
            }
        }
    }
}
