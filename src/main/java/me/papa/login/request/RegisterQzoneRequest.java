/*
 * Registers an account through a QQ Connect login by sending a POST to "register/qqconnect" with
 * token, identity and profile fields. The public perform fills the shared parameters from
 * getParams() and then starts the inherited request, and processInBackground turns the reply into
 * the string under the root "response" key.
 */
package me.papa.login.request;

import android.content.Context;
import android.support.v4.app.LoaderManager;
import android.text.TextUtils;

import ch.boye.httpclientandroidlib.client.methods.HttpUriRequest;

import me.papa.R;
import me.papa.api.ApiHttpClient;
import me.papa.api.ApiResponse;
import me.papa.api.RequestParams;
import me.papa.api.AbstractApiCallbacks;
import me.papa.api.request.AbstractRequest;

public class RegisterQzoneRequest extends AbstractRequest<String> {

    public RegisterQzoneRequest(Context context, LoaderManager loaderManager,
            AbstractApiCallbacks<String> callbacks) {
        super(context, loaderManager, R.id.request_qzone_register_id, callbacks);
    }

    /**
     * Does nothing unless at least one argument is non-empty. Parameters must be added to
     * getParams() before super.perform() runs, so the request is sent with them.
     */
    private void submitRegistration(String token, String qToken, String openId, String nickName,
            String description, String avatarId, String backdropId) {
        if(!TextUtils.isEmpty(token) || !TextUtils.isEmpty(qToken) || !TextUtils.isEmpty(openId) ||
                !TextUtils.isEmpty(nickName) || !TextUtils.isEmpty(description) 
                || !TextUtils.isEmpty(avatarId) || !TextUtils.isEmpty(backdropId)){
            RequestParams params = getParams();
            if(!TextUtils.isEmpty(token)){
                params.put("access_token", token);
            }
            if(!TextUtils.isEmpty(openId)){
                params.put("openid", openId);
            }
            if(!TextUtils.isEmpty(qToken)){
                params.put("accesstoken", qToken);
            }
            if(!TextUtils.isEmpty(nickName)){
                params.put("name", nickName);
            }
            // Unlike the other fields, signature is added without a check, so it is sent even when
            // the description is empty or null.
            params.put("signature", description);
            if(!TextUtils.isEmpty(avatarId)){
                params.put("avatar", avatarId);
            }
            if(!TextUtils.isEmpty(backdropId)){
                params.put("background", backdropId);
            }
            
            super.perform();    
        }
        
    }

    @Override
    protected HttpUriRequest buildRequest(ApiHttpClient apiClient, String url,
            RequestParams params) {
        return apiClient.postRequest(url, params);
    }

    @Override
    protected String getPath() {
        return "register/qqconnect";
    }

    /**
     * Passes null for the backdrop, so the "background" parameter is never set through this
     * method.
     */
    public void perform(String token, String qToken, String openId, String nickName, String description, String avatarId) {
        
        submitRegistration(token, qToken, openId, nickName, description, avatarId, null);
    }

    @Override
    public String processInBackground(ApiResponse<String> response) {
        if (null != response) {
            String s = response.readRootValue("response", String.class);
            if(!TextUtils.isEmpty(s)){
                return s;
            }
        }
        return null;
    }

    @Override
    public boolean shouldShowAlertForRequest(ApiResponse<String> response) {

        // Returns false for every response, so this request never asks for an alert.
        return Boolean.FALSE;
    }
}
