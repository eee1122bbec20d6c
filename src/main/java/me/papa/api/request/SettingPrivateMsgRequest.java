/*
 * Saves the private-message setting by POSTing a key/value pair to the "config" endpoint. The
 * integer setting is sent as its decimal string, and the reply's "meta" root value is returned as
 * a Meta object. perform(int) is only another name for savePrivateMessageSetting.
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
import me.papa.model.Meta;

public class SettingPrivateMsgRequest extends AbstractRequest
{
    public SettingPrivateMsgRequest(Context context, LoaderManager loaderManager,
            AbstractApiCallbacks apiCallbacks)
    {
        super(context, loaderManager, R.id.request_id_private_msg_stting, apiCallbacks);
    }

    @Override
    protected final HttpUriRequest createHttpRequest(String domainAndPath, RequestParams params)
    {
        return ApiHttpClient.createPostRequest(domainAndPath, params);
    }

    @Override
    public final Object parseResponse(ApiResponse apiResponse)
    {
        return apiResponse.readRootValue("meta", Meta.class);
    }

    @Override
    protected final String getPath()
    {
        return "config";
    }

    public final void savePrivateMessageSetting(int messageSetting)
    {
        RequestParams params = getParams();
        params.put("key", "private_message_setting");
        // Example: a setting of 2 is sent as key "private_message_setting" with value "2".
        params.put("value", String.valueOf(messageSetting));
        super.perform();
    }

    public final void perform(int messageSetting)
    {
        savePrivateMessageSetting(messageSetting);
    }
}
