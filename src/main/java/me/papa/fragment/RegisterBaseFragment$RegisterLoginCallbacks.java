/*
 * Callbacks for the login done during registration. On success the token is kept on the fragment
 * and saved in serialized form to the preferences, its access token is sent with the push client
 * id to the push service, and onLoginDone follows. On failure the login-failed toast is queued and
 * a resumed fragment returns to the login-connect screen.
 */
package me.papa.fragment;

import me.papa.Preferences;
import me.papa.activity.LoginConnectActivity;
import me.papa.api.AbstractApiCallbacks;
import me.papa.api.ApiResponse;
import me.papa.model.OAuthToken;
import me.papa.service.PushService;

public class RegisterBaseFragment$RegisterLoginCallbacks extends
		AbstractApiCallbacks {
	@Override
	protected final void onRequestSuccess(Object result) {
		OAuthToken token = (OAuthToken) result;
		owner.oAuthToken = token;
		String serializedToken = token.getOAuthTokenSerialized();
		Preferences.getInstance(owner.getActivity())
				.saveOAuthToken(serializedToken);
		String pushCid = PushService.getInstance(owner.getActivity()).getPushCid();
		PushService.getInstance(owner.getActivity());
		PushService.sendUserToken(owner.getActivity(), token.getAccess_token(), pushCid);
		owner.onLoginDone();
	}

	@Override
	protected final void onRequestFail(ApiResponse response) {
		// 登录失败
		super.onRequestFail(response);
		owner.handler
				.post(new RegisterBaseFragment$LoginDismissRunnable(this));
		if (owner.isResumed()) {
			LoginConnectActivity.start(owner.getActivity());
			owner.getActivity().finish();
		}
	}

	final RegisterBaseFragment owner;

	public RegisterBaseFragment$RegisterLoginCallbacks(
			RegisterBaseFragment owner) {
		super();
		this.owner = owner;
	}
}
