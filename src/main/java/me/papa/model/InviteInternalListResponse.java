/*
 * Turns a JSON response listing users into a paged list of InviteInfo rows for one platform, using
 * Jackson's streaming parser. parse finds the "users" object and parseUsers builds a row from each
 * InternalInfo entry, choosing the nickname by platform. While reading, users already held in
 * UserStore are replaced with the fresh data. Rows whose user's getFollowed() is true are moved to
 * the end of the list.
 */
package me.papa.model;

import java.io.IOException;
import android.text.TextUtils;

import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import me.papa.AppContext;
import me.papa.adapter.row.BaseRowAdapter;
import me.papa.store.UserStore;
import me.papa.utils.StringUtils;

public class InviteInternalListResponse implements Serializable {
	private static final long serialVersionUID = -4648878751043334153L;
	private LooseListResponse<InviteInfo> users;

	/**
	 * platform picks the nickname source. "sina_weibo", "qq_weibo" and "renren" use that account's
	 * name, falling back to the user's own name when it is absent or empty. Any other value uses
	 * the user's name.
	 */
	private void parseUsers(JsonParser jp, String platform) throws IOException {
		// The parser must be on the users value; null returns before the list or cursor is
		// touched.
		if (jp.getCurrentToken() == JsonToken.VALUE_NULL) {
			return;
		}
		List<InviteInfo> userlist = new ArrayList<InviteInfo>();
		List<InviteInfo> followedList = new ArrayList<InviteInfo>();
		while (jp.nextToken() != JsonToken.END_OBJECT) {
			String key = jp.getCurrentName();
			if (key == null)
				continue;
			if ("list".equals(key)) {
				jp.nextToken();
				while (jp.nextToken() != JsonToken.END_ARRAY) {
					InternalInfo internalInfo = InternalInfo.fromJsonParser(jp);
					// Entries that are null or carry no user are dropped.
					if (internalInfo != null && internalInfo.getUser() != null) {
						UserInfo user = internalInfo.getUser();
						InviteInfo inviteInfo = new InviteInfo();
						inviteInfo.setUnread(internalInfo.getUnread());
						inviteInfo.setAvatar(user.avatarSmall());
						inviteInfo.setName(user.getName());
						if (StringUtils.equals(platform, "sina_weibo")) {
							WeiboInfo weiboInfo = BaseRowAdapter.getSinaWeiboInfo(
										user);
							if (weiboInfo != null
										&& !TextUtils.isEmpty(weiboInfo.getName())) {
								inviteInfo.setNickname(weiboInfo.getName());
							} else {
								inviteInfo.setNickname(user.getName());
							}
						} else if (StringUtils.equals(platform, "qq_weibo")) {
							QQInfo urzoneInfo = BaseRowAdapter.getQzoneInfo(
										user);
							if (urzoneInfo != null
										&& !TextUtils.isEmpty(urzoneInfo.getNickname())) {
								inviteInfo.setNickname(urzoneInfo.getNickname());
							} else {
								inviteInfo.setNickname(user.getName());
							}
						} else if (StringUtils.equals(platform, "renren")) {
							RenrenInfo renrenInfo = BaseRowAdapter.getRenrenInfo(
										user);
							if (renrenInfo != null
										&& !TextUtils.isEmpty(renrenInfo.getName())) {
								inviteInfo.setNickname(renrenInfo.getName());
							} else {
								inviteInfo.setNickname(user.getName());
							}
						} else {
							inviteInfo.setNickname(user.getName());
						}
						inviteInfo.setUser(user);

						// Refresh the cached user only when one is already stored
						UserInfo cachedUser = UserStore
								.getInstance(AppContext.getContext())
								.get(user.getId());
						if (cachedUser != null) {
							UserStore.getInstance(AppContext.getContext())
										.put(user.getId(), user);
						}
						// Followed users collect in a second list appended at the end, keeping
						// server order within each group; e.g. A(followed), B, C(followed), D
						// becomes B, D, A, C.
						if (user.getFollowed())
							followedList.add(inviteInfo);
						else
							userlist.add(inviteInfo);
					}
				}
			}
			// Not chained to the "list" branch; after the list the else calls skipChildren on
			// END_ARRAY, which does nothing.
			if ("nextCursorId".equals(key)) {
				if (jp.nextToken() != JsonToken.VALUE_NULL)
					this.users.setNextCursorId(jp.getText());
			} else if ("hasMore".equals(key)) {
				jp.nextToken();
				this.users.setHasMore(jp.getBooleanValue());
			} else {
				jp.skipChildren();
			}
		}
		userlist.addAll(followedList);
		this.users.setList(userlist);
	}

	public LooseListResponse<InviteInfo> getUsers() {
		return this.users;
	}

	public void parse(JsonParser jp, String platform)
			throws IOException {
		// Replaced per call; the parser must sit just before the response value, which the next
		// line advances onto.
		this.users = new LooseListResponse<InviteInfo>();
		jp.nextToken();
		if (jp.getCurrentToken() != JsonToken.VALUE_NULL) {
			while (jp.nextToken() != JsonToken.END_OBJECT) {
				String fieldname = jp.getCurrentName();
				if (fieldname == null) {
					continue;
				}
				if ("users".equals(fieldname)
						&& (jp.getCurrentToken() != JsonToken.VALUE_NULL)) {
					jp.nextToken();
					parseUsers(jp, platform);
				} else {
					jp.skipChildren();
				}
			}
		}
	}

	public void setUsers(
			LooseListResponse<InviteInfo> users) {
		this.users = users;
	}
}
