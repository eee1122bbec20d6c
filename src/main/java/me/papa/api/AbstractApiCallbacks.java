package me.papa.api;

/**
 * Base for request callbacks. Every hook does nothing unless overridden. The callers name the
 * success hook (data parsed from a good response) and the failure hook (the failed response) in
 * several ways; each of those names is a hook here, and a request calls all of them through the
 * dispatch methods, so a subclass overrides the one name it uses.
 */
public abstract class AbstractApiCallbacks<T> {

    /**
     * Called before the async request is running
     */
    protected void onPreRequest() {
        // Override me plz
    }

    /**
     * Called with the parsed data when the request succeeds.
     */
    protected void onSuccess2(T data) {
    }

    /**
     * Called with the response when the request fails.
     */
    protected void onResponse(ApiResponse<T> response) {
    }

    public void onRequestFinished() {
        // Override me plz
    }

    public void onRequestStart() {
        // Override me plz
    }

    public void onRequestStarted() {
    }

    public void onStart() {
    }

    public void onComplete() {
    }

    public void onFinish() {
    }

    protected void onSuccess(T data) {
    }

    protected void onRequestSuccess(T data) {
    }

    protected void onResponseSuccess(T data) {
    }

    protected void handleSuccess(T data) {
    }

    protected void handleResponse(T data) {
    }

    protected void a(T data) {
    }

    protected void onResponse(T data) {
    }

    protected void handleListResponse(T data) {
    }

    protected void onResponseLoaded(T data) {
    }

    protected void onLoadSuccess(T data) {
    }

    protected void handleProfile(T data) {
    }

    protected void saveSelfInfo(T data) {
    }

    protected void onSuccessResponse(T data) {
    }

    protected void onBindSuccess(T data) {
    }

    protected void onResponseReceived(T data) {
    }

    protected void onRequestFail(ApiResponse<T> response) {
    }

    protected void a(ApiResponse<T> response) {
    }

    protected void onError(ApiResponse<T> response) {
    }

    protected void handleError(ApiResponse<T> response) {
    }

    protected void onFailure(ApiResponse<T> response) {
    }

    protected void onResponseError(ApiResponse<T> response) {
    }

    protected void onFailed(ApiResponse<T> response) {
    }

    protected void onFail(ApiResponse<T> response) {
    }

    protected void onRequestError(ApiResponse<T> response) {
    }

    protected void onRequestFailed(ApiResponse<T> response) {
    }

    protected void onLoadFailed(ApiResponse<T> response) {
    }

    protected void onErrorResponse(ApiResponse<T> response) {
    }

    protected void showError(ApiResponse<T> response) {
    }

    protected void handleApiResponse(ApiResponse<T> response) {
    }

    /**
     * Called on the background thread with every response.
     */
    protected void handleResponse(ApiResponse<T> response) {
    }

    public void dispatchStart() {
        onPreRequest();
        onRequestStart();
        onRequestStarted();
        onStart();
    }

    public void dispatchFinished() {
        onRequestFinished();
        onComplete();
        onFinish();
    }

    public void dispatchSuccess(T data) {
        onSuccess(data);
        onSuccess2(data);
        onRequestSuccess(data);
        onResponseSuccess(data);
        handleSuccess(data);
        handleResponse(data);
        a(data);
        onResponse(data);
        handleListResponse(data);
        onResponseLoaded(data);
        onLoadSuccess(data);
        handleProfile(data);
        saveSelfInfo(data);
        onSuccessResponse(data);
        onBindSuccess(data);
        onResponseReceived(data);
    }

    public void dispatchFailure(ApiResponse<T> response) {
        onResponse(response);
        onRequestFail(response);
        a(response);
        onError(response);
        handleError(response);
        onFailure(response);
        onResponseError(response);
        onFailed(response);
        onFail(response);
        onRequestError(response);
        onRequestFailed(response);
        onLoadFailed(response);
        onErrorResponse(response);
        showError(response);
        handleApiResponse(response);
    }

    /**
     * Runs on the request's background thread with every response, before the other hooks.
     */
    public void dispatchInBackground(ApiResponse<T> response) {
        handleResponse(response);
    }
}
