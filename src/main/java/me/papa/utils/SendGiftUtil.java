/*
 * Sends a gift to a post or to a user on a background task and reports the outcome through an
 * optional callback. A frozen account fails at once with a toast and onFailure(null). Otherwise
 * the task posts the target, the gift id and the count, parses the reply into a Result, and back
 * on the main thread either stores the new balance on the self record or reports failure.
 */
package me.papa.utils;

import ch.boye.httpclientandroidlib.HttpResponse;
import ch.boye.httpclientandroidlib.util.EntityUtils;

import com.fasterxml.jackson.databind.JsonNode;

import java.io.IOException;
import java.io.InputStream;

import me.papa.R;
import me.papa.api.ApiHttpClient;
import me.papa.api.ApiUrlHelper;
import me.papa.api.RequestParams;
import me.papa.model.GiftInfo;
import me.papa.model.Meta;
import me.papa.model.SelfInfo;
import me.papa.service.AuthHelper;
import me.papa.service.CustomObjectMapper;
import me.papa.task.BaseAsyncTask;

public class SendGiftUtil {

	/**送礼余额不足**/
	public static final int BALANCE_INSUFFICIENT = 400007;

	private SendGiftCallBack callback;

	public SendGiftUtil() {

	}

	public SendGiftUtil(SendGiftCallBack callback) {
		this.callback = callback;
	}

	public void sendGift(final boolean post, final String target,
			GiftInfo gift, int count) {
		SelfInfo mySelf = AuthHelper.getInstance().getSelf();
		// 检查用户是否处于封锁状态
		if (mySelf != null && mySelf.isFrozen()) {
			Toaster.toastLong(R.string.account_forzen);
			if (callback != null) {
				callback.onFailure(null);
			}
		} else {
			new BaseAsyncTask<String, Void, Result>() {
				@Override
				protected Result doInBackground(String... params) {
					return requestGift(params);
				}

				@Override
				protected void onPostExecute(Result result) {
					handleResult(result);
				}

				protected Result requestGift(String[] params) {
					
					HttpResponse response = null;
					InputStream in = null;
					Result result = null;
					String url = ApiUrlHelper.expandPath("gift/send", false, true, "/api/v2/");
					RequestParams requestParams = new RequestParams();
					
					// post chooses whether the target goes under the "post" key or the "user" key;
					// params arrive in the order target, gift id, count, as passed to
					// originalExecute.
					requestParams.put(post ? "post" : "user", params[0]);
					requestParams.put("gift", params[1]);
					requestParams.put("count", params[2]);
					
					response = ApiHttpClient.getInstance().post(url, requestParams);
					if (response == null) {
						return null;
					}
					try {
						// An error response is drained and leaves result null, as does any
						// exception while parsing, so both reach handleResult as the generic
						// failure.
						if (NetworkUtil.isResponseError(response)) {
							EntityUtils.consume(response.getEntity());
						} else {
						in = response.getEntity().getContent();
						CustomObjectMapper objectMapper = CustomObjectMapper
								.getInstance();
						JsonNode jsonNode = objectMapper.readValue(in, JsonNode.class);
						JsonNode metaNode = jsonNode.get("meta");
						Meta meta = objectMapper.treeToValue(metaNode, Meta.class);
						result = new Result();
						result.meta = meta;
						// The balance is read only for status 200; for any other status it stays
						// 0.
						if (meta.getStatus() == 200) {
							result.balance = JsonUtil.asLong(jsonNode.get("response"), "balance");
						}
						}
					} catch (Exception e) {
						e.printStackTrace();
					} finally {
						if (in != null) {
							try {
								in.close();
							} catch (IOException e) {
								// do nothing
							}
						}
					}
					return result;
				}
				
				protected void handleResult(Result result) {
					// Null means no response, an error response or a failed parse, and gives a
					// toast plus onFailure(null). A parsed non-200 meta goes to onFailure with no
					// toast, leaving the message to the caller.
					if (result == null) {
						Toaster.toastLong(R.string.opear_err);
						if (callback != null) {
							callback.onFailure(null);
						}
					} else if (result != null && result.meta.getStatus() == 200) {
						SelfInfo mySelf = AuthHelper.getInstance().getSelf();
						if (mySelf != null) {
							mySelf.setBalance(result.balance);
						}
						AuthHelper.getInstance().saveSelf(mySelf);
						Toaster.toastShort(R.string.send_gift_success);
						if (callback != null) {
							callback.onSuccess();
						}
					} else if (callback != null) {
						callback.onFailure(result.meta);
					}
				}

			}.originalExecute(target, gift.getId(), count + "");
		}
	}
	
	public class Result {
		public Meta meta;
		public long balance;
	}

	public interface SendGiftCallBack {

		void onSuccess();

		void onFailure(Meta meta);
	}
}
