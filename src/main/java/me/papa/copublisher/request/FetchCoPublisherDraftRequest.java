/*
 * Builds a GET request for one page of photo-template drafts and parses the reply into a
 * BaseListResponse. The path is "photo/draft" followed by a count query and, for load-more, a
 * cursor query, both read from the owning BaseListFragment. perform adds a photoTemplate parameter
 * before sending. The parsed list comes from the "drafts" field.
 */
package me.papa.copublisher.request;

import android.text.TextUtils;

import ch.boye.httpclientandroidlib.client.methods.HttpUriRequest;

import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.core.JsonParser;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import me.papa.R;
import me.papa.api.AbstractApiCallbacks;
import me.papa.api.AbstractStreamingRequest;
import me.papa.api.ApiHttpClient;
import me.papa.api.ApiUrlHelper;
import me.papa.api.RequestParams;
import me.papa.api.StreamingApiResponse;
import me.papa.fragment.BaseListFragment;
import me.papa.model.response.BaseListResponse;
import me.papa.model.CoPublishDraftInfo;

public class FetchCoPublisherDraftRequest extends
        AbstractStreamingRequest<BaseListResponse<CoPublishDraftInfo>> {

    private BaseListFragment fragment;

    public FetchCoPublisherDraftRequest(BaseListFragment fragment,
                                        AbstractApiCallbacks<BaseListResponse<CoPublishDraftInfo>> callback) {
        super(fragment.getActivity(), fragment.getLoaderManager(),
                R.id.request_id_co_publish_drafts, callback);
        this.fragment = fragment;
    }

    @Override
    protected HttpUriRequest buildRequest(ApiHttpClient client, String url,
                                              RequestParams params) {
        return client.getRequest(url, params);
    }

    /**
     * Example: 25 items per page and cursor "abc" give "photo/draft?count=25&cursor=abc"; on a
     * refresh it is "photo/draft?count=25".
     */
    @Override
    protected String getPath() {
        return String.format("%s%s%s", getDraftPath(), getCountString(),
                getNextCursorIdString());
    }

    protected String getDraftPath() {
        return "photo" + "/" + "draft";
    }

    /**
     * A page size of zero or less falls back to 20, so the query always carries a positive count.
     */
    public String getCountString() {
        int count = fragment.getItemCountPerPage();
        if (count <= 0) {
            count = 20;
        }
        return String.format("?%s=%s", "count", count);
    }

    /**
     * Empty when clearOnAdd is set or no cursor is saved, so the first page is asked for.
     * Otherwise the cursor is URL-encoded as UTF-8, e.g. "a b" becomes "&cursor=a+b".
     */
    public String getNextCursorIdString() {
        String nextCursorIdString = null;
        if (getClearOnAdd()) {
            nextCursorIdString = "";
        } else {
            String cursorId = null;
            if (fragment == null) {
                cursorId = null;
            } else {
                cursorId = fragment.getNextCursorId();
            }
            try {
                nextCursorIdString = TextUtils.isEmpty(cursorId) ? ""
                        : String.format("&%s=%s", "cursor",
                        URLEncoder.encode(cursorId, "UTF-8"));
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
        }
        return nextCursorIdString;
    }

    /**
     * Built on the first call with the host, scheme and "/api/v2/" prefix, and the same request is
     * returned afterwards.
     */
    @Override
    public HttpUriRequest getRequest() {
        if (httpRequest == null) {
            httpRequest = buildRequest(ApiHttpClient.getInstance(context),
                    ApiUrlHelper.expandPath(getPath(), getHost(), getScheme(), "/api/v2/"), getParams());
        }

        return httpRequest;
    }

    /**
     * photoTemplate must be in the params before super.perform builds and sends the request.
     */
    public void perform(String photoTemplate) {
        getParams().put("photoTemplate", photoTemplate);
        super.perform();
    }

    /**
     * A success object already on the response is reused and a new one is made only when none
     * exists. getModelInfo returns null for an item that fails to parse.
     */
    @Override
    public void processResponseField(String fieldName, JsonParser jp,
                                     StreamingApiResponse<BaseListResponse<CoPublishDraftInfo>> reponse) throws IOException {
        BaseListResponse<CoPublishDraftInfo> response = reponse.getSuccessObject();
        if (response == null) {
            response = new BaseListResponse<CoPublishDraftInfo>() {
                @Override
                public CoPublishDraftInfo getModelInfo(JsonParser parser) {
                    try {
                        return CoPublishDraftInfo.fromJsonParser(parser);
                    } catch (JsonParseException e) {
                        e.printStackTrace();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    return null;
                }

                @Override
                public void initModelInfo(CoPublishDraftInfo info) {
                }
            };
        }
        response.parse(jp, "drafts");
        reponse.setSuccessObject(response);
    }

}
