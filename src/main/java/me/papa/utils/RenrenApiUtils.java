/*
 * Signs and sends Renren API v2 requests with MAC token authentication, and runs the Renren login.
 * login sets up the shared RennClient and forwards its outcome to a RenrenLoginListener.
 * fetchUserName and uploadPhoto each fetch the client from the activity, build their parameters
 * and a MAC Authorization header, then pass the request to HttpManager with a listener. The header
 * signs a timestamp, a random nonce, the method, the path (plus the encoded query for GET), the
 * host, the port and the body with HMAC-SHA1 keyed by the access token's MAC key. The rennClient
 * field is read later by the callbacks, so it must be set before they run.
 */
package me.papa.utils;

import android.app.Activity;
import android.text.TextUtils;

import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.renn.rennsdk.RennClient;
import com.renn.rennsdk.RennClient.LoginListener;
import com.renn.rennsdk.codec.Base64;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.Random;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import me.papa.AppContext;
import me.papa.R;
import me.papa.service.CustomObjectMapper;
import me.papa.thirdparty.HttpManager;
import me.papa.thirdparty.ThirdParams;

public class RenrenApiUtils {

	private static final String HTTPS = "https";
	/**
	 * Nonce alphabet of 62 entries; randomNonce draws each character by a uniform index into it.
	 */
	private static final char[] SYMBOLS = "abcdefghigklmnopkrstuvwxyzABCDEFGHIGKLMNOPQRSTUVWXYZ0123456789"
			.toCharArray();
	private static final String API_HOST = "api.renren.com";
	private static final String HMAC_SHA1 = "HmacSHA1";
	/**
	 * Assigned by each public method when its activity is non-null, and read afterwards by
	 * buildAuthHeader, signHmacSha1 and the listener classes.
	 */
	RennClient rennClient;

	/**
	 * Builds an 8-character nonce, using a new Random on each call, with indices in
	 * 0..SYMBOLS.length-1.
	 */
	private static String randomNonce() {
		Random rnd = new Random();
		StringBuffer buf = new StringBuffer();
		for (int i = 0; i < 8; ++i) {
			buf.append(SYMBOLS[rnd.nextInt(SYMBOLS.length)]);
		}

		return buf.toString();
	}

	private static String buildApiUrl(String apiMethodPath) {
		StringBuffer builder = new StringBuffer();
		builder.append(HTTPS);
		builder.append("://");
		builder.append(API_HOST);
		builder.append(apiMethodPath);
		return builder.toString();
	}

	// Lines of the MAC signature base string, each ending in a newline
	private static String buildSignatureBase(String ts, String nonce,
			String httpMethod, String path, String host, int port,
			String entityBody, ThirdParams params) {
		// For GET the signed URI carries the same encoded query that is sent, so the parameters
		// signed and sent must match; POST signs the bare path.
		String uri = path;
		if (httpMethod.equals("GET")) {
			uri = path + "?" + HttpManager.encodeParams(params);
		}
		StringBuilder val = new StringBuilder();
		String[] values = new String[] { ts, nonce, httpMethod, uri, host,
				String.valueOf(port), entityBody };
		// A null entry becomes empty but still gets its newline, so the base always has seven
		// lines; with an empty body it ends "443\n\n".
		for (String value : values) {
			if (value == null) {
				value = "";
			}
			val.append(value).append("\n");
		}
		return val.toString();
	}

	private String buildAuthHeader(String httpMethod, String path,
			ThirdParams params, String entityBody) {
		int port;
		String url = buildApiUrl(path);
		if (httpMethod.equals("GET")) {
			url = url + "?" + HttpManager.encodeParams(params);
		}
		// buildApiUrl always prepends https, so every URL built here gets port 443.
		if (url.startsWith(HTTPS)) {
			port = 443;
		} else {
			port = 80;
		}
		// Whole seconds, e.g. 12345678 ms gives ts 12345.
		long ts = System.currentTimeMillis() / 1000;
		String nonce = randomNonce();

		String base = buildSignatureBase(String.valueOf(ts), nonce, httpMethod,
				path, API_HOST, port, entityBody, params);

		String signature = signHmacSha1(base);
		// Gives e.g. MAC id="<access token>",ts="12345",nonce="aB3xY9kq",mac="<Base64 HMAC>"; ts
		// and nonce must be the values that went into the signature base.
		String result = String.format(
				"MAC id=\"%s\",ts=\"%s\",nonce=\"%s\",mac=\"%s\"",
				rennClient.getAccessToken().accessToken, ts, nonce, signature);
		return result;
	}

	/**
	 * The key is the access token's MAC key after URL encoding. HMAC-SHA1 yields 20 bytes, which
	 * Base64 turns into 28 characters. Algorithm and key errors become IllegalStateException and
	 * encoding errors become RuntimeException. Any other exception leaves signature null, and
	 * String.format then writes it as the text null.
	 */
	private String signHmacSha1(String baseString) {
		String signature = null;
		try {
			// URL-encoded text is pure ASCII, so the US-ASCII round trip leaves the bytes of the
			// encoded key unchanged.
			byte[] key = new String(URLEncoder.encode(rennClient.getAccessToken().macKey, "UTF-8").getBytes(),"US-ASCII").getBytes("UTF-8");
			SecretKeySpec secret = new SecretKeySpec(key, HMAC_SHA1);
			Mac mac = Mac.getInstance(HMAC_SHA1);
			mac.init(secret);
			byte[] rawHmac = mac.doFinal(baseString.getBytes("UTF-8"));
			byte[] base64Encoded = Base64.encodeBase64(rawHmac);
			signature = new String(base64Encoded,"UTF-8");
		} catch (NoSuchAlgorithmException t) {
			throw new IllegalStateException(t);
		} catch (InvalidKeyException t) {
			throw new IllegalStateException(t);
		}catch (UnsupportedEncodingException t) {
			throw new RuntimeException(t);
		}catch (Exception e) {
		}
		return signature;
	}

	/**
	 * Does nothing for a null activity. The name arrives later through UserNameRequestListener,
	 * which calls listener.onNameLoaded only when parsing succeeds.
	 */
	public final void fetchUserName(Activity activity,
			final RenrenApiUtils.RenrenInfoListener listener) {
		if (activity != null) {
			rennClient = RennClient.getInstance(activity);
			final ThirdParams params = new ThirdParams();
			// The user id comes from the client, so a login must have completed first.
			params.add("userId", rennClient.getUid().toString());

			final String url = buildApiUrl("/v2/user/get");
			String authHeader = buildAuthHeader("GET", "/v2/user/get", params,
					"");
			HttpManager.requestWithAuth(activity, url, params, null, "GET", authHeader,
					new UserNameRequestListener(this, listener));
		}
	}

	/**
	 * Posts a bundled image asset with the given description. If the asset cannot be opened, no
	 * request is sent, and PhotoUploadListener ignores the result.
	 */
	public final void uploadPhoto(Activity activity, String content) {
		if (activity != null) {
			rennClient = RennClient.getInstance(activity);
			final ThirdParams params = new ThirdParams();
			params.add("description", content);
			String url = "/v2/photo/upload";
			// Only the path and an empty body are signed for POST; the description and image are
			// not part of the signature base.
			String authHeader = buildAuthHeader("POST", "/v2/photo/upload",
					params, "");
			try {
				HttpManager.requestWithAuth(activity, buildApiUrl(url), params, AppContext
						.getContext().getAssets().open("register_sina.jpg"),
						"POST", authHeader, new PhotoUploadListener(this));
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Sets up the client with the app credentials, the permission scope and the MAC token type
	 * before starting the login. The outcome reaches listener through LoginResultForwarder.
	 */
	public final void login(Activity activity,
			final RenrenApiUtils.RenrenLoginListener listener) {
		if (activity != null) {
			rennClient = RennClient.getInstance(activity);
			rennClient
					.init("YOUR_RENREN_APP_ID", "YOUR_RENREN_API_KEY",
							"YOUR_RENREN_SECRET_KEY");

			rennClient
					.setScope("read_user_blog read_user_photo read_user_status read_user_album read_user_comment "
							+ "read_user_share publish_blog publish_share send_notification photo_upload "
							+ "status_update create_album publish_comment publish_feed");
			// The MAC key of this token type is what signHmacSha1 uses to sign each request.
			rennClient.setTokenType("mac");
			rennClient.setLoginListener(new LoginResultForwarder(this, listener));
			rennClient.login(activity);
		}
	}

	/**
	 * onSuccess receives the shared client, so callers can read its token and uid.
	 */
	public abstract interface RenrenLoginListener {

		public abstract void onCanceled();

		public abstract void onSuccess(RennClient client);
	}

	/**
	 * Receives the Renren user name once fetchUserName has parsed it.
	 */
	public interface RenrenInfoListener {

		void onNameLoaded(String name);
	}

	/**
	 * Adapts the SDK login callbacks. outer.rennClient is read when login succeeds, not when this
	 * object is built.
	 */
	static final class LoginResultForwarder implements LoginListener {
		final RenrenApiUtils outer;
		private final RenrenApiUtils.RenrenLoginListener listener;

		LoginResultForwarder(RenrenApiUtils renrenApiUtils, RenrenApiUtils.RenrenLoginListener loginListener) {
			outer = renrenApiUtils;
			listener = loginListener;
		}

		@Override
		public final void onLoginCanceled() {
			listener.onCanceled();
		}

		@Override
		public final void onLoginSuccess() {
			listener.onSuccess(outer.rennClient);
		}
	}

	/**
	 * Turns the user/get response into a name. Each failure is reported or printed, and in that
	 * case the info listener is not called.
	 */
	static final class UserNameRequestListener implements HttpManager.ThirdPartyListener {
		final RenrenApiUtils outer;
		private final RenrenApiUtils.RenrenInfoListener listener;

		UserNameRequestListener(RenrenApiUtils renrenApiUtils, RenrenApiUtils.RenrenInfoListener renrenInfoListener) {
			outer = renrenApiUtils;
			listener = renrenInfoListener;
		}

		@Override
		public final void onError(Exception exception) {
			// Reports the failure with the current access token and a localized message.
			SendReport
					.loginErrReport(exception,
							outer.rennClient.getAccessToken().accessToken,
							AppContext
									.getContext()
									.getResources()
									.getString(
											R.string.renren_info_report_error));
		}

		@Override
		public final void onSuccess(String response) {
			// An empty body is reported without an exception.
			if (TextUtils.isEmpty(response)) {
				SendReport
						.loginErrReport(outer.rennClient.getAccessToken().accessToken,
								AppContext
										.getContext()
										.getResources()
										.getString(
												R.string.renren_info_report_error));
			} else {
				CustomObjectMapper objmapper = CustomObjectMapper
						.getInstance(AppContext.getContext());
				try {
					JsonNode respNode = objmapper.readValue(response,
							JsonNode.class);
					if (respNode != null) {
						// Expects {"response":{"name":...}}. A missing key makes get return null,
						// and the resulting NullPointerException is caught and printed below, so
						// no name is delivered.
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

	/**
	 * Both callbacks do nothing, so upload results are neither reported nor passed on.
	 */
	static final class PhotoUploadListener implements HttpManager.ThirdPartyListener {
		final RenrenApiUtils outer;

		PhotoUploadListener(RenrenApiUtils renrenApiUtils) {
			outer = renrenApiUtils;
		}

		@Override
		public final void onError(Exception exception) {
		}

		@Override
		public final void onSuccess(String response) {
		}
	}
}
