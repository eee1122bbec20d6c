/*
 * Fetches a single co-publish template from "photo/template", sending the code given to perform as
 * the "code" parameter, and parses it into a CoPublishTemplateInfo.
 */
package me.papa.copublisher.request;

import java.io.IOException;
import ch.boye.httpclientandroidlib.client.methods.HttpUriRequest;

import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.core.JsonParser;

import me.papa.R;
import me.papa.api.AbstractApiCallbacks;
import me.papa.api.AbstractStreamingRequest;
import me.papa.api.ApiHttpClient;
import me.papa.api.ApiUrlHelper;
import me.papa.api.RequestParams;
import me.papa.api.StreamingApiResponse;
import me.papa.fragment.BaseFragment;
import me.papa.model.CoPublishTemplateInfo;

public class FetchInviteeTemplateRequest extends
        AbstractStreamingRequest<CoPublishTemplateInfo> {

    public FetchInviteeTemplateRequest(BaseFragment fragment,
                                       AbstractApiCallbacks<CoPublishTemplateInfo> callback) {
        super(fragment.getActivity(), fragment.getLoaderManager(),
                R.id.request_id_co_publish_template, callback);
    }

    @Override
    protected HttpUriRequest buildRequest(ApiHttpClient client, String url,
                                              RequestParams params) {
        return client.getRequest(url, params);
    }

    @Override
    protected String getPath() {
        return "photo" + "/" + "template";
    }

    /**
     * Built on the first call and returned unchanged afterwards.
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
     * The code has to be in the params before perform builds the request.
     */
    public void perform(String code) {
        getParams().put("code", code);
        perform();
    }

    /**
     * The test is true when fieldName is a prefix of "response", including "response" itself. The
     * parser then steps onto the object, reads the template and skips what remains of it. For any
     * other field, the stored success object is written back as it was.
     */
    @Override
    public void processResponseField(String fieldName, JsonParser jp,
                                     StreamingApiResponse<CoPublishTemplateInfo> reponse) throws IOException {
        CoPublishTemplateInfo response = reponse.getSuccessObject();
        if ("response".startsWith(fieldName)) {
            jp.nextToken();
            response = CoPublishTemplateInfo.fromJsonParser(jp);
            jp.skipChildren();
        }
        reponse.setSuccessObject(response);
    }

}
