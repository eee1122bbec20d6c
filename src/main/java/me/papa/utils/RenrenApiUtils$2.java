package me.papa.utils;

import android.text.TextUtils;

import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.fasterxml.jackson.databind.JsonNode;

import me.papa.AppContext;
import me.papa.service.CustomObjectMapper;
import me.papa.thirdparty.HttpManager;

/**
 * Reads the user's name from the /v2/user/get response.
 */
final class RenrenApiUtils$2 implements HttpManager.ThirdPartyListener {
	final RenrenApiUtils outer;
	private final RenrenApiUtils.RenrenInfoListener listener;

	RenrenApiUtils$2(RenrenApiUtils renrenApiUtils, RenrenApiUtils.RenrenInfoListener renrenInfoListener) {
		outer = renrenApiUtils;
		listener = renrenInfoListener;
	}

	@Override
	public final void onError(Exception exception) {
		// Reports the failure together with the current access token.
		SendReport
				.loginErrReport(exception,
						outer.rennClient.getAccessToken().accessToken,
						AppContext
								.getContext()
								.getResources()
								.getString(
										2131558769));
	}

	@Override
	public final void onSuccess(String s) {
		// An empty body is reported; the listener is not called.
		if (TextUtils.isEmpty(s)) {
			SendReport
					.loginErrReport(outer.rennClient.getAccessToken().accessToken,
							AppContext
									.getContext()
									.getResources()
									.getString(
											2131558769));
		} else {
			CustomObjectMapper objmapper = CustomObjectMapper
					.getInstance(AppContext.getContext());
			try {
				JsonNode respNode = objmapper.readValue(s,
						JsonNode.class);
				if (respNode != null) {
					// A response without "response" throws NullPointerException, caught below, so
					// the listener is called only when the name is present.
					String name = respNode
							.get("response").get("name")
							.asText();
					listener.onNameLoaded(name);
				}
			} catch (JsonParseException e) {
				e.printStackTrace();
			} catch (JsonMappingException e) {
				e.printStackTrace();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
}
