/*
 * Loads recommended topics with an uncached GET to "tag/recommends", under its own request id so
 * the loader manager can track it. It maps the "response" root value into FeedAdItemInfo items,
 * the same model the ad request uses. Calling perform sends the request with no extra parameters,
 * because createHttpRequest ignores the params argument.
 */
package me.papa.api.request;

import android.content.Context;
import android.support.v4.app.LoaderManager;

import ch.boye.httpclientandroidlib.client.methods.HttpUriRequest;

import me.papa.R;
import me.papa.api.AbstractApiCallbacks;
import me.papa.api.ApiHttpClient;
import me.papa.api.ApiResponse;
import me.papa.api.RequestParams;
import me.papa.model.FeedAdItemInfo;

public class RecommendTopicRequest extends AbstractRequest
{
    public RecommendTopicRequest(Context context, LoaderManager loaderManager, AbstractApiCallbacks apiCallbacks)
    {
        super(context, loaderManager, R.id.request_id_recommend_topic, apiCallbacks);
    }

    /**
     * Any exception while reading the "response" value is printed and swallowed, so callers get
     * null on a malformed body rather than an error.
     */
    private static FeedAdItemInfo[] parseAdItems(ApiResponse apiResponse)
    {
        FeedAdItemInfo[] adItemInfos = null;
        try
        {
            adItemInfos = apiResponse.readRootValue("response", FeedAdItemInfo[].class);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

        return adItemInfos;
    }

    @Override
    protected final HttpUriRequest createHttpRequest(String domainAndPath, RequestParams params)
    {
        return ApiHttpClient.createGetRequest(domainAndPath);
    }

    @Override
    public final Object parseResponse(ApiResponse apiResponse)
    {
        return parseAdItems(apiResponse);
    }


    @Override
    protected final String getPath()
    {
        return "tag/recommends";
    }

    @Override
    public final boolean isCacheable()
    {
        return Boolean.FALSE;
    }

    @Override
    public final void onCancel() { }

    @Override
    public final void perform()
    {
        super.perform();
    }
}
