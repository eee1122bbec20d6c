/*
 * Fetches a profile by GET and reads the response root field into a SinaWeiboName.
 */
package me.papa.api.request;

import ch.boye.httpclientandroidlib.client.methods.HttpUriRequest;

import me.papa.api.ApiHttpClient;
import me.papa.api.ApiResponse;
import me.papa.api.RequestParams;
import me.papa.model.SinaWeiboName;

public class ProfileWeiboRequest extends AbstractRequest {

	@Override
	protected final HttpUriRequest createHttpRequest(String url,
			RequestParams params) {
		return ApiHttpClient.createGetRequest(url);
	}

	@Override
	public final void perform() {
		super.perform();
	}

	@Override
	public final Object parseResponse(ApiResponse response) {
		return (SinaWeiboName) response.readRootValue("response",
				SinaWeiboName.class);
	}

	@Override
	protected final String buildUrl() {
		// Produces profile?user= with an empty value unless a subclass overrides getUserIdString.
		return String.format("%s%s", "profile",
				getUserIdString());
	}

	public String getUserIdString() {
		return String.format("?%s=%s", "user", "");
	}

	protected ProfileWeiboRequest() {
		// Passes null for every object argument of the base constructor and 0 for the number.
		super(null, null, 0, null);
	}
}
