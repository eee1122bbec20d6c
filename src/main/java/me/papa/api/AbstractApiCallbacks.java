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

    protected void onSuccess(T data) {
    }

    protected void onRequestSuccess(T data) {
    }

    protected void onResponse(T data) {
    }

    protected void onRequestFail(ApiResponse<T> response) {
    }

    protected void onError(ApiResponse<T> response) {
    }

    protected void onResponseError(ApiResponse<T> response) {
    }

    protected void onFail(ApiResponse<T> response) {
    }

    /**
     * Called on the background thread with every response.
     */
    protected void handleResponse(ApiResponse<T> response) {
    }

    public void dispatchStart() {
        onPreRequest();
        onRequestStart();
    }

    public void dispatchFinished() {
        onRequestFinished();
    }

    public void dispatchSuccess(T data) {
        onSuccess(data);
        onSuccess2(data);
        onRequestSuccess(data);
        onResponse(data);
    }

    public void dispatchFailure(ApiResponse<T> response) {
        onResponse(response);
        onRequestFail(response);
        onError(response);
        onResponseError(response);
        onFail(response);
    }

    /**
     * Runs on the request's background thread with every response, before the other hooks.
     */
    public void dispatchInBackground(ApiResponse<T> response) {
        handleResponse(response);
    }
}
