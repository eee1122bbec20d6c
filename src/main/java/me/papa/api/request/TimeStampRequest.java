/*
 * Calls the server's "timestamp" endpoint with a GET and returns the "response" root value as a
 * raw Map rather than a typed model. The protected constructor gives the base class no context,
 * loader manager, request id or callbacks.
 */
package me.papa.api.request;

import ch.boye.httpclientandroidlib.client.methods.HttpUriRequest;

import java.util.Map;

import me.papa.api.ApiHttpClient;
import me.papa.api.ApiResponse;
import me.papa.api.RequestParams;

public class TimeStampRequest extends AbstractRequest
{
    @Override
    protected final HttpUriRequest createHttpRequest(String domainAndPath, RequestParams params)
    {
        return ApiHttpClient.createGetRequest(domainAndPath);
    }

    @Override
    public final Object parseResponse(ApiResponse apiResponse)
    {
        return apiResponse.readRootValue("response", Map.class);
    }

    @Override
    protected final String getPath()
    {
        return "timestamp";
    }

    protected TimeStampRequest()
    {
        super(null, null, 0, null);
    }
}
