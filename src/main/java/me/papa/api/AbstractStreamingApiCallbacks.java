package me.papa.api;

/**
 * Streaming variant. onSuccess2 stays abstract and the start and finish hooks are left empty.
 */
public abstract class AbstractStreamingApiCallbacks<T> extends AbstractApiCallbacks<T> {

    @Override
    protected abstract void onSuccess2(T data);

    @Override
    public void onRequestFinished() {
    }

    @Override
    public void onRequestStart() {
    }
}
