package me.papa.api;

/**
 * Base for request callbacks. Only onSuccess2 must be implemented; the other hooks do nothing
 * unless overridden.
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
    protected abstract void onSuccess2(T data);

    protected void onResponse(ApiResponse<T> response) {
    }

    public void onRequestFinished() {
        // Override me plz
    }

    public void onRequestStart() {
        // Override me plz
    }
}
