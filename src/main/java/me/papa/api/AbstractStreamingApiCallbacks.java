package me.papa.api;

/**
 * Streaming variant. The start and finish hooks are left empty.
 */
public abstract class AbstractStreamingApiCallbacks<T> extends AbstractApiCallbacks<T> {

    @Override
    public void onRequestFinished() {
    }

    @Override
    public void onRequestStart() {
    }
}
