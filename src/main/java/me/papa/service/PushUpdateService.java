/*
 * Binds a push client id to the signed-in account on the IntentService worker thread. The pushCid
 * and accessToken extras of each intent become the token and access_token fields of a POST to
 * extra/push/bind/getui, sent through the shared ApiHttpClient.
 */
package me.papa.service;

import android.app.IntentService;
import android.content.Intent;

import ch.boye.httpclientandroidlib.HttpResponse;

import me.papa.AppContext;
import me.papa.api.ApiHttpClient;
import me.papa.api.ApiUrlHelper;
import me.papa.api.RequestParams;

public class PushUpdateService extends IntentService {

	public PushUpdateService() {
		// The name given here labels the worker thread that runs onHandleIntent.
		super("PushUpdateService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {

		RequestParams p = new RequestParams();
		p.put("token", intent.getStringExtra("pushCid"));
		p.put("access_token", intent.getStringExtra("accessToken"));

		ApiHttpClient httpClient = ApiHttpClient.getInstance(AppContext.getContext());

		final String url = ApiUrlHelper.expandPath("extra/push/bind/getui");

		HttpResponse resp = httpClient.post(url, p);

		if (resp != null && resp.getStatusLine() != null) {
			String code = "" + resp.getStatusLine().getStatusCode();

		}
	}
}
