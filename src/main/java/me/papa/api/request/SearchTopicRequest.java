/*
 * Searches topics one page at a time. The path joins "search/tag" with a count and an optional
 * cursor, both read from the owning list fragment. getRequest expands that path under "/api/v2/"
 * and builds a single GET. Streamed JSON is parsed into a TagListResponse that is stored on the
 * StreamingApiResponse as its success object.
 */
package me.papa.api.request;

import java.io.IOException;
import android.text.TextUtils;

import ch.boye.httpclientandroidlib.client.methods.HttpUriRequest;

import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.core.JsonParser;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import me.papa.api.AbstractStreamingApiCallbacks;
import me.papa.api.AbstractStreamingRequest;
import me.papa.api.ApiHttpClient;
import me.papa.api.ApiUrlHelper;
import me.papa.api.RequestParams;
import me.papa.api.StreamingApiResponse;
import me.papa.fragment.BaseListFragment;
import me.papa.model.TagListResponse;

public class SearchTopicRequest extends AbstractStreamingRequest
{
    private BaseListFragment fragment;

    public SearchTopicRequest(BaseListFragment fragment,
            AbstractStreamingApiCallbacks streamApiCallbacks)
    {
        super(fragment.getActivity(), fragment.getLoaderManager(), 0, streamApiCallbacks);

        this.fragment = fragment;
    }

    protected static String getBasePath()
    {
        return "search/tag";
    }

    @Override
    protected final HttpUriRequest createHttpRequest(String domainAndPath, RequestParams params)
    {
        return ApiHttpClient.createGetRequest(domainAndPath);
    }

    @Override
    public final void parseStream(JsonParser jsonParser, StreamingApiResponse streamingApiResponse)
            throws IOException
    {
        // Reuses a success object already stored on the response, so repeated calls parse into the
        // same TagListResponse; only when none exists is an empty anonymous subclass created.
        TagListResponse response = (TagListResponse) streamingApiResponse.getSuccessObject();
        if (response == null)
        {
            response = new TagListResponse()
            {
            };
        }

        response.parseTagList(jsonParser);
        streamingApiResponse.setSuccessObject(response);
    }

    @Override
    protected String getPath()
    {
        // Example: a fragment reporting 0 items per page with cursor "a b" gives
        // "search/tag?count=20&cursor=a+b"; with no cursor the path is just "search/tag?count=20".
        return String.format("%s%s%s", getBasePath(), getCountString(), getNextCursorIdString());
    }

    public String getCountString()
    {
        int countFromConfig = fragment.getItemCountPerPage();
        // Zero or negative page sizes fall back to 20.
        int count = countFromConfig > 0 ? countFromConfig : 20;
        return String.format("?%s=%s", "count", count);
    }

    public String getNextCursorIdString()
    {
        String nextCursorId = fragment == null ? null : fragment.getNextCursorId();
        String param = null;
        try
        {
            // The cursor is URL-encoded as UTF-8 and joined with "&" because getCountString has
            // already opened the query with "?".
            param = TextUtils.isEmpty(nextCursorId) ? ""
                    : String.format("&%s=%s", "cursor", URLEncoder.encode(nextCursorId, "UTF-8"));
        }
        catch (UnsupportedEncodingException e)
        {
            e.printStackTrace();
        }
        return param;
    }

    @Override
    public HttpUriRequest getRequest()
    {
        // The request is built on the first call and then reused, so the count and cursor are read
        // only at that moment; ApiHttpClient is initialised with the context before the request is
        // created.
        if (this.request == null)
        {
            ApiHttpClient.init(this.context);
            this.request = createHttpRequest(
                    ApiUrlHelper.expandPath(getPath(), requiresAuth(), supportsRetry(), "/api/v2/"),
                    getParams());
        }
        return request;
    }
    
    @Override
    public final boolean isCacheable()
    {
        return Boolean.FALSE;
    }
}
