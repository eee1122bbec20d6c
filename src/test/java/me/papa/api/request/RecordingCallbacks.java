package me.papa.api.request;

import java.util.concurrent.Callable;

import me.papa.api.AbstractApiCallbacks;
import me.papa.api.ApiResponse;
import me.papa.api.LocalApiServer;

/**
 * Test helper: keeps what a request hands its callbacks, and waits for the end of the request.
 */
class RecordingCallbacks<T> extends AbstractApiCallbacks<T> {

    T result;

    ApiResponse<T> failure;

    boolean finished;

    @Override
    protected void onSuccess(T data) {
        result = data;
    }

    @Override
    protected void onRequestFail(ApiResponse<T> response) {
        failure = response;
    }

    @Override
    public void onRequestFinished() {
        finished = true;
    }

    RecordingCallbacks<T> await() throws Exception {
        LocalApiServer.idleUntil(new Callable<Boolean>() {
            public Boolean call() {
                return finished;
            }
        });
        return this;
    }
}
