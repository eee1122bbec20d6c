package me.papa.api.request;

import android.os.AsyncTask;

import ch.boye.httpclientandroidlib.HttpResponse;
import ch.boye.httpclientandroidlib.util.EntityUtils;

import me.papa.api.ApiHttpClient;
import me.papa.api.ApiUrlHelper;
import me.papa.api.RequestParams;

/**
 * Fire-and-forget POST to one API path: the caller fills the params in constructParams, the answer
 * is read and dropped, and onRequestFinished runs on the main thread once it is over, whatever the
 * outcome. It needs no loader.
 */
public class NoResultRequest {

	private final String path;

	public NoResultRequest(String path) {
		this.path = path;
	}

	public void constructParams(RequestParams params) {
	}

	/**
	 * The path sits under "/api/v2/" instead of "/api/v1/".
	 */
	public boolean isV2() {
		return false;
	}

	public void onRequestFinished() {
	}

	public void performPost() {
		final RequestParams params = new RequestParams();
		constructParams(params);
		final String url = ApiUrlHelper.expandPath(path, false, true,
				isV2() ? ApiUrlHelper.API_VERSION_V2_PATH : ApiUrlHelper.API_VERSION_PATH);
		new AsyncTask<Void, Void, Void>() {
			@Override
			protected Void doInBackground(Void... voids) {
				HttpResponse response = ApiHttpClient.getInstance().post(url, params);
				if (response != null) {
					try {
						EntityUtils.consume(response.getEntity());
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				return null;
			}

			@Override
			protected void onPostExecute(Void result) {
				onRequestFinished();
			}
		}.execute();
	}
}
