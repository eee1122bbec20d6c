/*
 * Sends a follow, unfollow or unblock request for one user and copies the server's answer into
 * local state. relationRequest stores the target and the listener in fields that the request path
 * and both callbacks read, so each instance serves one request at a time; a second call made
 * before the answer arrives replaces both fields. A blocked target gets an unblock request, and
 * any other target gets a follow request. On success the callbacks flip the stored flags, save the
 * user to UserStore and notify the listener; on failure they show a toast and notify the listener.
 */
package me.papa.utils;

import android.content.Context;
import android.support.v4.app.LoaderManager;
import android.text.TextUtils;

import me.papa.R;
import me.papa.Variables;
import me.papa.api.ApiResponse;
import me.papa.api.AbstractApiCallbacks;
import me.papa.api.request.BlackListRequest;
import me.papa.api.request.FollowRequest;
import me.papa.model.Meta;
import me.papa.model.UserInfo;
import me.papa.service.AuthHelper;
import me.papa.store.UserStore;

public class RelationRequestHelper {

	public interface RelationListener {

		void onRequestFail();

		void onSuccess();
	}

	private UserInfo targetUser;

	private RelationListener listener;

	/**
	 * A target that is already followed maps to "relation/delete" and any other to "relation", so
	 * the same FollowRequest both follows and unfollows.
	 */
	private String getRelationPath() {
		String path = "relation";
		if (targetUser != null && targetUser.getFollowed()) {
			path = "relation/delete";
		}
		return path;
	}

	private void followUser(UserInfo user, Context context,
			LoaderManager loaderManager) {
		new FollowRequest(context, loaderManager, new FollowCallback()) {

			@Override
			protected final String getPath() {
				return RelationRequestHelper.this.getRelationPath();
			}
		}.perform(user.getId());
		//Set needRefresh flag after follow or unfollow
		Variables.setTimelineNeedRefresh(true);
	}

	private void removeFromBlackList(UserInfo user, Context context,
			LoaderManager loaderManager) {
		new BlackListRequest(context, loaderManager, new BlackListCallback())
				.perform(user.getId(), false);
	}

	public boolean hasUserId(UserInfo user) {
		return user != null && !TextUtils.isEmpty(user.getId());
	}

	public void relationRequest(UserInfo user, Context context,
			LoaderManager loaderManager, RelationListener listener) {
		// A null user or an empty id sends nothing and leaves the stored target and listener
		// unchanged.
		if (hasUserId(user)) {
			this.listener = listener;
			this.targetUser = user;
			if (user.getBlocking()) {
				removeFromBlackList(user, context, loaderManager);
			} else {
				followUser(user, context, loaderManager);
			}
		}
	}

	/**
	 * 关注或取消关注请求成功之后更新关注数字
	 */
	public void updateRelationCount(String jsonStr) {
		// An empty response body counts as an unfollow and lowers the count; any other body raises
		// it. The current-user record and the self record are each updated only when present.
		if (AuthHelper.getInstance().getCurrentUser() != null) {
			if (TextUtils.isEmpty(jsonStr)) {
				AuthHelper.getInstance().getCurrentUser()
						.decreaseFollowCount();
			} else {
				AuthHelper.getInstance().getCurrentUser().increateFollowCount();
			}
		}
		
		if (AuthHelper.getInstance().getSelf() != null) {
			if (TextUtils.isEmpty(jsonStr)) {
				AuthHelper.getInstance().getSelf()
						.decreaseFollowCount();
			} else {
				AuthHelper.getInstance().getSelf().increateFollowCount();
			}
		}
	}

	private class BlackListCallback extends AbstractApiCallbacks<Meta> {

		@Override
		protected void onRequestFail(ApiResponse<Meta> response) {
			super.onRequestFail(response);
			if (response != null
					&& !TextUtils.isEmpty(response.getErrorDescription())) {
				Toaster.toastShort(response.getErrorDescription());
			} else {
				Toaster.toastShort(R.string.remove_from_black_list_fail);
			}
			if (listener != null) {
				listener.onRequestFail();
			}
		}

		@Override
		protected void onSuccess(Meta t) {
			if (targetUser != null) {
				// Blocking is toggled rather than set, so it turns off only because
				// relationRequest sends this request just for blocked users; followed is cleared
				// in either case.
				targetUser.setBlocking(!targetUser.getBlocking());
				targetUser.setFollowed(false);
				UserStore.getInstance().put(targetUser.getId(), targetUser);
			}
			targetUser = null;

			if (listener != null) {
				listener.onSuccess();
			}

		}
	}

	private class FollowCallback extends AbstractApiCallbacks<String> {

		@Override
		protected void onSuccess(String t) {
			if (targetUser != null) {
				//请求成功之后更新自己的关注数
				updateRelationCount(t);
				targetUser.setFollowed(!targetUser.getFollowed());
				UserStore.getInstance().put(targetUser.getId(), targetUser);
			}
			// The target is cleared only on success; after a failure it keeps the last user until
			// the next relationRequest.
			targetUser = null;

			if (listener != null) {
				listener.onSuccess();
			}

		}

		@Override
		protected void onRequestFail(ApiResponse<String> response) {
			super.onRequestFail(response);
			// The server's error text is shown when there is one; a missing response or an empty
			// description falls back to a generic message.
			if (response != null
					&& !TextUtils.isEmpty(response.getErrorDescription())) {
				Toaster.toastShort(response.getErrorDescription());
			} else {
				Toaster.toastShort(R.string.request_action_error);
			}
			if (listener != null) {
				listener.onRequestFail();
			}
		}
	}

}
