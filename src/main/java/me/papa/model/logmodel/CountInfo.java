/*
 * Holds thirteen int counters for one session (share, invite, audio picture, push and offline
 * counts) plus a Jackson serializer for them. The nested CountInfoJson.Serializer writes one JSON
 * object holding only the counters that are not zero, using the getter names as keys, so a reader
 * must treat a missing key as 0. Every counter starts at 0 and changes only through its setter.
 */
package me.papa.model.logmodel;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.databind.JsonSerializer;
import com.fasterxml.jackson.databind.SerializerProvider;

import java.io.IOException;

/**
 * Counters are plain ints with no bounds. A negative value is kept as given and is still written
 * by the serializer, because it is not zero.
 */
public class CountInfo {
	private int shareSMSBeginCount;

	private int shareWechatFriendsBeginCount;

	private int shareWechatMomentsBeginCount;

	private int inviteSMSBeginCount;

	private int inviteSMSUserCount;

	private int inviteWechatFriendsBeginCount;

	private int audioPicCountSelect;

	private int audioPicCountPublish;

	private int pushBaidu;

	private int pushGetui;

	private int pushShown;

	private int pushClick;

	private int offlineCount;

	/**
	 * The serializer reads these getters, and its keys match the getter names with the get prefix
	 * dropped and the first letter lowered. Default bean mapping would produce the same names, but
	 * only the serializer drops zeros.
	 */
	public int getAudioPicCountPublish() {
		return audioPicCountPublish;
	}

	public int getAudioPicCountSelect() {
		return audioPicCountSelect;
	}

	public int getInviteSMSBeginCount() {
		return inviteSMSBeginCount;
	}

	public int getInviteSMSUserCount() {
		return inviteSMSUserCount;
	}

	public int getInviteWechatFriendsBeginCount() {
		return inviteWechatFriendsBeginCount;
	}

	public int getOfflineCount() {
		return offlineCount;
	}

	public int getPushBaidu() {
		return pushBaidu;
	}

	public int getPushClick() {
		return pushClick;
	}

	public int getPushGetui() {
		return pushGetui;
	}

	public int getPushShown() {
		return pushShown;
	}

	public int getShareSMSBeginCount() {
		return shareSMSBeginCount;
	}

	public int getShareWechatFriendsBeginCount() {
		return shareWechatFriendsBeginCount;
	}

	public int getShareWechatMomentsBeginCount() {
		return shareWechatMomentsBeginCount;
	}

	public void setAudioPicCountPublish(int audioPicCountPublish) {
		this.audioPicCountPublish = audioPicCountPublish;
	}

	public void setAudioPicCountSelect(int audioPicCountSelect) {
		this.audioPicCountSelect = audioPicCountSelect;
	}

	public void setInviteSMSBeginCount(int inviteSMSBeginCount) {
		this.inviteSMSBeginCount = inviteSMSBeginCount;
	}

	public void setInviteSMSUserCount(int inviteSMSUserCount) {
		this.inviteSMSUserCount = inviteSMSUserCount;
	}

	public void setInviteWechatFriendsBeginCount(
			int inviteWechatFriendsBeginCount) {
		this.inviteWechatFriendsBeginCount = inviteWechatFriendsBeginCount;
	}

	public void setOfflineCount(int offlineCount) {
		this.offlineCount = offlineCount;
	}

	public void setPushBaidu(int pushBaidu) {
		this.pushBaidu = pushBaidu;
	}

	public void setPushClick(int pushClick) {
		this.pushClick = pushClick;
	}

	public void setPushGetui(int pushGetui) {
		this.pushGetui = pushGetui;
	}

	public void setPushShown(int pushShown) {
		this.pushShown = pushShown;
	}

	public void setShareSMSBeginCount(int shareSMSBeginCount) {
		this.shareSMSBeginCount = shareSMSBeginCount;
	}

	public void setShareWechatFriendsBeginCount(
			int shareWechatFriendsBeginCount) {
		this.shareWechatFriendsBeginCount = shareWechatFriendsBeginCount;
	}

	public void setShareWechatMomentsBeginCount(
			int shareWechatMomentsBeginCount) {
		this.shareWechatMomentsBeginCount = shareWechatMomentsBeginCount;
	}

	/**
	 * Only a holder for Serializer; it has no members of its own.
	 */
	public static class CountInfoJson {
		public static class Serializer extends JsonSerializer<CountInfo> {

			/**
			 * Writes the start, then each counter in declaration order if it is not zero, then the
			 * end. Example: pushShown 3, pushClick 1 and the rest 0 give
			 * {"pushShown":3,"pushClick":1}; all zero gives {}.
			 */
			@Override
			public void serialize(CountInfo value, JsonGenerator jgen,
					SerializerProvider provider) throws IOException {
				// Every field write must stay between this call and writeEndObject. A new counter
				// needs both a field and its own guarded write here, or it will not reach the
				// output.
				jgen.writeStartObject();
				if (value.getShareSMSBeginCount() != 0) {
					jgen.writeNumberField("shareSMSBeginCount",
							value.getShareSMSBeginCount());
				}
				if (value.getShareWechatFriendsBeginCount() != 0) {
					jgen.writeNumberField("shareWechatFriendsBeginCount",
							value.getShareWechatFriendsBeginCount());
				}
				if (value.getShareWechatMomentsBeginCount() != 0) {
					jgen.writeNumberField("shareWechatMomentsBeginCount",
							value.getShareWechatMomentsBeginCount());
				}
				if (value.getInviteSMSBeginCount() != 0) {
					jgen.writeNumberField("inviteSMSBeginCount",
							value.getInviteSMSBeginCount());
				}
				if (value.getInviteSMSUserCount() != 0) {
					jgen.writeNumberField("inviteSMSUserCount",
							value.getInviteSMSUserCount());
				}
				if (value.getInviteWechatFriendsBeginCount() != 0) {
					jgen.writeNumberField("inviteWechatFriendsBeginCount",
							value.getInviteWechatFriendsBeginCount());
				}
				if (value.getAudioPicCountSelect() != 0) {
					jgen.writeNumberField("audioPicCountSelect",
							value.getAudioPicCountSelect());
				}
				if (value.getAudioPicCountPublish() != 0) {
					jgen.writeNumberField("audioPicCountPublish",
							value.getAudioPicCountPublish());
				}
				if (value.getPushBaidu() != 0) {
					jgen.writeNumberField("pushBaidu", value.getPushBaidu());
				}
				if (value.getPushGetui() != 0) {
					jgen.writeNumberField("pushGetui", value.getPushGetui());
				}
				if (value.getPushShown() != 0) {
					jgen.writeNumberField("pushShown", value.getPushShown());
				}
				if (value.getPushClick() != 0) {
					jgen.writeNumberField("pushClick", value.getPushClick());
				}
				if (value.getOfflineCount() != 0) {
					jgen.writeNumberField("offlineCount",
							value.getOfflineCount());
				}
				// Closes the object even when no counter was written, so the output is still a
				// valid empty object.
				jgen.writeEndObject();
			}
		}
	}
}
