/*
 * Sends a POST to the "photo/template" API path carrying a photo template's image, audio, frame
 * and sticker ids plus two boolean flags, and returns the template id the server sends back.
 * perform(PhotoTemplate) fills the request params and then calls the inherited perform().
 * processInBackground reads the id from the "response" root value. Failed responses show no alert,
 * and the background error handler does nothing.
 */
package me.papa.copublisher.request;

import android.content.Context;
import android.net.Uri;
import android.support.v4.app.LoaderManager;
import android.text.TextUtils;

import ch.boye.httpclientandroidlib.client.methods.HttpUriRequest;

import me.papa.R;
import me.papa.api.AbstractApiCallbacks;
import me.papa.api.ApiHttpClient;
import me.papa.api.ApiResponse;
import me.papa.api.RequestParams;
import me.papa.api.request.AbstractRequest;
import me.papa.model.PhotoTemplate;

public class UploadPhotoTemplateRequest extends AbstractRequest<String> {

	/**
	 * Held only for callers through the getters and setters; building the request never reads it.
	 */
	private String filePath;
	private Uri uri;

	public UploadPhotoTemplateRequest(Context context, LoaderManager loaderManager, AbstractApiCallbacks<String> callbacks) {
		super(context, loaderManager, R.id.request_id_upload_template, callbacks);
	}

	@Override
	protected HttpUriRequest buildRequest(ApiHttpClient apiHttpClient, String url, RequestParams requestParams) {
		return apiHttpClient.postRequest(url, requestParams);
	}

	@Override
	protected String getApiPath() {
		return "photo/template";
	}

	@Override
	public boolean shouldShowAlertForRequest(ApiResponse<String> response) {
		return false;
	}

	@Override
	public void handleErrorInBackground(ApiResponse<String> response) {
	}

	public void perform(PhotoTemplate photoTemplate) {
		RequestParams params = getParams();
		params.put("image", photoTemplate.getImageId());
		params.put("audio", photoTemplate.getAudioId());
		params.put("photoFrame", photoTemplate.getPhotoTemplateId());
		params.put("sticker", photoTemplate.getStickerId());
		// Both flags are sent as the text "true" or "false" by way of String.valueOf.
		params.put("publish", String.valueOf(photoTemplate.isAllowCoPublish()));
		params.put("recommend", String.valueOf(photoTemplate.isAllowRecommend()));
		perform();
	}

	@Override
	public String processInBackground(ApiResponse<String> response) {
		if (response != null) {
			String photoTemplateId = response.readRootValue("response", String.class);
			// A missing or empty id gives null, the same result as a null response.
			if (!TextUtils.isEmpty(photoTemplateId)) {
				return photoTemplateId;
			}
		}
		return null;
	}

	public String getFilePath() {
		return filePath;
	}

	public void setFilePath(String filePath) {
		this.filePath = filePath;
	}

	public Uri getUri() {
		return uri;
	}

	public void setUri(Uri uri) {
		this.uri = uri;
	}
}
