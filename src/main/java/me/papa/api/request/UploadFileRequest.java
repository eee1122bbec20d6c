/*
 * Compresses a bitmap in memory to JPEG, attaches the bytes as the "image" parameter of a POST,
 * and reads the answer's "response" root value as a string.
 */
package me.papa.api.request;

import android.content.Context;
import android.graphics.Bitmap;
import android.support.v4.app.LoaderManager;

import ch.boye.httpclientandroidlib.client.methods.HttpUriRequest;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

import me.papa.api.AbstractApiCallbacks;
import me.papa.api.ApiHttpClient;
import me.papa.api.ApiResponse;
import me.papa.api.RequestParams;
import me.papa.utils.LoaderUtil;

/**
 * Uploads an image ("upload/image", part "image") and gets back the id under which the server
 * keeps it.
 */
public class UploadFileRequest extends AbstractRequest<String> {

	public UploadFileRequest(Context context, LoaderManager loaderManager, AbstractApiCallbacks<String> callbacks) {
		super(context, loaderManager, LoaderUtil.getUniqueId(), callbacks);
	}

	@Override
	protected HttpUriRequest buildRequest(ApiHttpClient client, String path, RequestParams params) {
		return client.postRequest(path, params);
	}

	@Override
	protected String getPath() {
		return "upload/image";
	}

	/**
	 * The bitmap is sent as a JPEG.
	 */
	public void upload(Bitmap bitmap) {
		// The whole compressed image lives in memory, first in this buffer and then in the copy
		// toByteArray returns, before it is wrapped in a stream for the params.
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// Quality 90 of 100; the part's file name is always avatar.jpg, whatever the image is used
		// for.
		bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
		getParams().put("image", new ByteArrayInputStream(out.toByteArray()), "avatar.jpg");
		super.perform();
	}

	@Override
	public String processInBackground(ApiResponse<String> response) {
		return response.readRootValue("response", String.class);
	}
}
