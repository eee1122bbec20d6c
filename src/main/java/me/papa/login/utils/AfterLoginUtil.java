/*
 * Runs the steps that follow a successful login. init starts a background task and three requests
 * that run on their own, records the location and applies the saved play mode. Only the self-info
 * response starts a chain of callbacks. If the data is valid it caches the user and binding
 * statuses, then checks the version, sends an update request if needed, and finally loads the
 * config. A failure or missing data at any stage calls listener.onFail. Only a non-null config
 * reports success and then either opens the friend list or finishes the activity.
 */
package me.papa.login.utils;

import android.app.Activity;
import android.support.v4.app.LoaderManager;

import me.papa.Preferences;
import me.papa.Variables;
import me.papa.api.ApiResponse;
import me.papa.api.AbstractApiCallbacks;
import me.papa.api.request.ChannelAuthorityRequest;
import me.papa.api.request.ConfigInfoRequest;
import me.papa.api.request.FetchTimelineNeededRequest;
import me.papa.api.request.SelfRequest;
import me.papa.api.request.UpdateAppVersionRequest;
import me.papa.controller.PlayListController;
import me.papa.home.callbacks.ChannelAuthorityCallbacks;
import me.papa.login.callbacks.TimelineNeededCallbacks;
import me.papa.login.fragment.RegisterFriendListFragment;
import me.papa.model.ConfigInfo;
import me.papa.model.Meta;
import me.papa.model.SelfInfo;
import me.papa.service.AuthHelper;
import me.papa.service.LocationResourceFetcher;
import me.papa.service.SplashService;
import me.papa.task.InviteAndRecommendTask;
import me.papa.utils.FragmentUtils;
import me.papa.utils.Updater;
import me.papa.utils.Utils;

public class AfterLoginUtil {
	private Activity activity;
	private LoaderManager loaderManager;
	private AfterLoginListener listener;
	/**
	 * Stays false until the task started in init delivers its result. It is read only in
	 * ConfigInfoCallbacks, to choose between opening the friend list and finishing the activity.
	 */
	private boolean needRegisterFriend;

	/**
	 * listener may be null; every callback checks it before calling.
	 */
	public AfterLoginUtil(Activity activity, LoaderManager loaderManager,
			AfterLoginListener listener) {
		this.activity = activity;
		this.loaderManager = loaderManager;
		this.listener = listener;
	}

	/**
	 * Only selfRequest leads to listener callbacks. The timeline and channel requests use their
	 * own callbacks and are not tied into the chain.
	 */
	public void init() {

		InviteAndRecommendTask task = new InviteAndRecommendTask() {

			@Override
			protected void onPostExecute(Boolean needRegisterFriend) {
				AfterLoginUtil.this.needRegisterFriend = needRegisterFriend;
			}
		};
		// The task's Boolean result reaches needRegisterFriend through onPostExecute.
		task.originalExecute(new String[]{"register_friend"});

		SelfRequest selfRequest = new SelfRequest(activity, loaderManager,
				new SelfInfoCallbacks());
		selfRequest.perform();

		FetchTimelineNeededRequest timelineNeededRequest = new FetchTimelineNeededRequest(
				activity, loaderManager, new TimelineNeededCallbacks());
		timelineNeededRequest.perform();

		ChannelAuthorityRequest authorityRequest = new ChannelAuthorityRequest(activity,
				loaderManager, new ChannelAuthorityCallbacks());
		authorityRequest.perform();

		LocationResourceFetcher.recordMe();

		PlayListController.getInstance().setPlayListMode(
				Preferences.getInstance().getPlayMode());
	}

	/**
	 * First link of the chain. UpdateVersionCallbacks and ConfigInfoCallbacks are only reached
	 * through checkServerVersion, which is called from here.
	 */
	private class SelfInfoCallbacks extends AbstractApiCallbacks<SelfInfo> {

		@Override
		protected void onError(ApiResponse<SelfInfo> response) {
			if (listener != null) {
				listener.onFail();
			}
		}

		@Override
		protected void onSuccess(SelfInfo data) {
			// The data, its user and its bind block must all be non-null. Otherwise the response
			// is treated like a request error and onFail is called.
			if (data != null && data.getUser() != null && data.getBind() != null) {
				AuthHelper.getInstance().saveSelf(data);
				AuthHelper.getInstance().saveCurrentUser(data.getUser());

				// Each binding status is copied only when that channel is present, so a missing
				// channel leaves its earlier value in Variables unchanged.
				if (data.getBind().getWeibo() != null) {
					Variables.setBindSinaStatus(data.getBind().getWeibo().getStatus());
				}
				if (data.getBind().getQQconnect() != null) {
					Variables.setBindQQStatus(data.getBind().getQQconnect().getStatus());
				}
				if (data.getBind().getWeixin() != null) {
					Variables.setBindWechatStatus(data.getBind().getWeixin().getStatus());
				}
				if (data.getBind().getMobile() != null) {
					Variables.setBindMobileStatus(data.getBind().getMobile().getStatus());
				}

				// Called only after the self data and current user are saved, so the later stages
				// run with the session stored.
				checkServerVersion();

			} else {
				if (listener != null) {
					listener.onFail();
				}
			}
		}
	}

	/**
	 * Compares the server-reported version name with the one stored in preferences. A positive
	 * result sends the update request first; any other result goes straight to the config request.
	 */
	private void checkServerVersion() {
		String serverVersionName = Utils.getServerVersionName();
		String currentVersionName = Preferences.getInstance().getVersionCode();
		// 版本过小，则强制用户更新版本
		if (Updater.compareVersions(serverVersionName, currentVersionName) > 0) {
			// request for update
			String versionCode = String.valueOf(currentVersionName);
			String serverVersion = String.valueOf(serverVersionName);
			UpdateAppVersionRequest updateAppVersionRequest = new UpdateAppVersionRequest(
					activity, loaderManager, new UpdateVersionCallbacks());
			updateAppVersionRequest.perform(versionCode, serverVersion);
		} else {
			ConfigInfoRequest configRequest = new ConfigInfoRequest(activity,
					loaderManager, new ConfigInfoCallbacks());
			configRequest.perform();
		}
	}

	private class UpdateVersionCallbacks extends AbstractApiCallbacks<Meta> {

		@Override
		protected void onError(ApiResponse<Meta> response) {
			if (listener != null) {
				listener.onFail();
			}
		}

		@Override
		protected void onSuccess(Meta data) {
			// Saves the server version name as the current one, so later checks compare against
			// the value just reported. The config request follows.
			Preferences.getInstance().saveVersionCode(Utils.getServerVersionName());

			ConfigInfoRequest configRequest = new ConfigInfoRequest(activity,
					loaderManager, new ConfigInfoCallbacks());
			configRequest.perform();
		}
	}

	/**
	 * Last link of the chain, and the only place listener.onSuccess is called.
	 */
	private class ConfigInfoCallbacks extends AbstractApiCallbacks<ConfigInfo> {

		@Override
		protected void onError(ApiResponse<ConfigInfo> response) {
			if (listener != null) {
				listener.onFail();
			}

		}

		@Override
		protected void onSuccess(ConfigInfo data) {

			if (data != null) {
				SplashService.saveConfig(data);

				// onSuccess runs before the activity is finished or the friend list is opened.
				if (listener != null) {
					listener.onSuccess();
				}

				if (needRegisterFriend) {
					openRegisterFriendList();
				} else {
					activity.finish();
				}
			} else {
				if (listener != null) {
					listener.onFail();
				}
				// Only this failure path also clears the stored login; the other onFail paths
				// leave it in place.
				AuthHelper.getInstance().clearLogin();

			}
		}
	}

	private void openRegisterFriendList() {
		FragmentUtils.navigateToInNewActivity(activity, new RegisterFriendListFragment(),
				null);

	}

	/**
	 * onFail can come from any of the three callback stages; onSuccess comes only after a non-null
	 * config.
	 */
	public interface AfterLoginListener {

		void onSuccess();

		void onFail();
	}

}
