package me.papa.api.request;

import android.content.Context;
import android.support.v4.app.LoaderManager;

import ch.boye.httpclientandroidlib.client.methods.HttpUriRequest;

import me.papa.api.AbstractApiCallbacks;
import me.papa.api.ApiHttpClient;
import me.papa.api.ApiResponse;
import me.papa.api.RequestParams;
import me.papa.model.Meta;
import me.papa.utils.LoaderUtil;

/**
 * Saves one on/off setting to "config" as a key and a value ("true" or "false"). The type picks
 * the key: 1 sharing of likes, 2 to 9 the pushes of at, like, comment, follower, private message,
 * gift, event and co-publish draft.
 */
public class SettingSyncRequest extends AbstractRequest<Meta> {

	private static final String[] KEYS = {null, "auto_sync_on_fav", "push_at", "push_like", "push_comment",
			"push_follower", "push_private_message", "push_gift", "push_event", "push_photo_draft"};

	public SettingSyncRequest(Context context, LoaderManager loaderManager, AbstractApiCallbacks<Meta> callbacks) {
		this(context, loaderManager, LoaderUtil.getUniqueId(), callbacks);
	}

	public SettingSyncRequest(Context context, LoaderManager loaderManager, int loaderId, AbstractApiCallbacks<Meta> callbacks) {
		super(context, loaderManager, loaderId, callbacks);
	}

	@Override
	protected HttpUriRequest buildRequest(ApiHttpClient client, String path, RequestParams params) {
		return client.postRequest(path, params);
	}

	@Override
	protected String getPath() {
		return "config";
	}

	public void perform(boolean value, int type) {
		RequestParams params = getParams();
		params.put("key", KEYS[type]);
		params.put("value", String.valueOf(value));
		super.perform();
	}

	public void submitSetting(Boolean value, int type) {
		perform(value.booleanValue(), type);
	}

	@Override
	public Meta processInBackground(ApiResponse<Meta> response) {
		return response.readRootValue("meta", Meta.class);
	}
}
