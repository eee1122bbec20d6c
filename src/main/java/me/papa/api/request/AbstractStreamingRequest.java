package me.papa.api.request;

import android.content.Context;
import android.support.v4.app.LoaderManager;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import me.papa.api.AbstractApiCallbacks;
import me.papa.api.ApiResponse;
import me.papa.api.HttpResponseCode;
import me.papa.api.StreamingApiResponse;
import me.papa.service.CustomObjectMapper;

/**
 * A request whose "response" value is parsed as a stream by the subclass: whichever of
 * processResponseField, parseStream and parseResponse it overrides gets the parser standing on the
 * "response" field name; the fields beside it are the StreamingApiResponse's tree. With
 * setNeedCache the body of a good answer is also written to cacheResponseFile.
 */
public abstract class AbstractStreamingRequest<T> extends AbstractRequest<T> {

    /**
     * Whether the answer being parsed is the first page of a list (a clearing load).
     */
    protected boolean isFirstPage;

    public AbstractStreamingRequest(Context context, LoaderManager loaderManager, int loaderId, AbstractApiCallbacks<T> callbacks) {
        super(context, loaderManager, loaderId, callbacks);
    }

    public void processResponseField(String fieldName, JsonParser jp, StreamingApiResponse<T> response) throws IOException {
        parseStream(jp, response);
    }

    public void parseStream(JsonParser jp, StreamingApiResponse<T> response) throws IOException {
        parseResponse(jp, response);
    }

    public void parseResponse(JsonParser jp, StreamingApiResponse<T> response) throws IOException {
        jp.nextToken();
        jp.skipChildren();
    }

    /**
     * Where the body is kept when the request needs caching; none by default.
     */
    public File cacheResponseFile() {
        return getCacheFile();
    }

    public File getCacheFile() {
        return null;
    }

    @Override
    protected ApiResponse<T> newResponse() {
        return new StreamingApiResponse<T>();
    }

    @Override
    public T processInBackground(ApiResponse<T> response) {
        return response.getSuccessObject();
    }

    @Override
    protected void readBody(byte[] body, ApiResponse<T> apiResponse) throws IOException {
        StreamingApiResponse<T> response = (StreamingApiResponse<T>) apiResponse;
        boolean httpOk = response.getStatusCode() == HttpResponseCode.OK;
        isFirstPage = getClearOnAdd();
        CustomObjectMapper mapper = CustomObjectMapper.getInstance(getContext());
        JsonParser jp = mapper.getFactory().createParser(body);
        if (jp.nextToken() != JsonToken.START_OBJECT) {
            return;
        }
        ObjectNode envelope = mapper.createObjectNode();
        JsonToken token;
        while ((token = jp.nextToken()) != null && token != JsonToken.END_OBJECT) {
            if (token != JsonToken.FIELD_NAME) {
                jp.skipChildren();
            } else if ("response".equals(jp.getCurrentName()) && httpOk) {
                processResponseField(jp.getCurrentName(), jp, response);
            } else {
                String name = jp.getCurrentName();
                jp.nextToken();
                envelope.set(name, jp.readValueAsTree());
            }
        }
        response.setRoot(envelope);
        File cacheFile = isNeedCache() && response.isOk() ? cacheResponseFile() : null;
        if (cacheFile != null) {
            FileOutputStream out = new FileOutputStream(cacheFile);
            try {
                out.write(body);
            } finally {
                out.close();
            }
        }
    }
}
