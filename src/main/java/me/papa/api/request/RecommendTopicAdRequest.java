/*
 * Fetches the ad items for the recommended-topic feed with an uncached GET to "tag/ad". It maps
 * the "response" root value into a FeedAdItemInfo array. The protected constructor gives the base
 * class no context, loader manager, callbacks or request id, so only the package or a subclass can
 * create one.
 */
package me.papa.api.request;

import ch.boye.httpclientandroidlib.client.methods.HttpUriRequest;

import me.papa.api.ApiHttpClient;
import me.papa.api.ApiResponse;
import me.papa.api.RequestParams;
import me.papa.model.FeedAdItemInfo;

public class RecommendTopicAdRequest extends AbstractRequest
{
    /**
     * Returns null instead of throwing when reading or mapping fails; the exception is only
     * printed.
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
        return "tag/ad";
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

    protected RecommendTopicAdRequest()
    {
        super(null, null, 0, null);
    }
}
