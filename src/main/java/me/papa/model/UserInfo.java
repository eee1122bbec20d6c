/*
 * Holds a user's profile, counters and relationship flags, and converts it to and from JSON in
 * several ways. fromJsonNode reads a parsed tree and hands the nested config, avatar, background
 * and extra objects to the mapper. fromJsonParser reads the same keys from a streaming parser that
 * is positioned at the object's start. userFromSerializedData and userSerialized go through the
 * shared CustomObjectMapper instance. UserJson.Serializer writes the twenty keys that
 * fromJsonParser reads, so its output can be parsed back. The avatar and background URL methods
 * build a URL from the image object on their first successful call and cache it in a field that no
 * reader or writer touches.
 */
package me.papa.model;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.core.JsonGenerationException;
import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.JsonSerializer;
import com.fasterxml.jackson.databind.SerializerProvider;

import java.io.IOException;
import java.io.Serializable;

import me.papa.service.CustomObjectMapper;
import me.papa.utils.JsonUtil;
import me.papa.utils.NumberUtils;

public class UserInfo implements Serializable {
	private static final long serialVersionUID = -3886208363902250784L;

	/**
	 * Maps each account kind to a string label. WebTemplateInfo uses the UserTypeHelios label when
	 * it turns parsed users into AtInfo entries.
	 */
	public enum UserType {
		UserTypeHelios("Helios"), UserTypeWeibo("Weibo"), UserTypeQQConnect("QQConnect"), UserTypeRenren("Renren");
		private String value;
		UserType(String value){
			this.value = value;
		}
		public String getValue(){
			return this.value;}
	}

	private boolean followed;
	private int followerCount;
	private int followingCount;
	private String id;
	private String name;
	private String signature;
	private boolean verified;
	private String verifyInfo;
	private long registerTime;
	private String registerSource;
	private long totalPlayedCount;
	private boolean blocking;
	private boolean blocked;
	private boolean followedMe;

	/**
	 * Filled from the nested "config" object. It stays null when the key is missing or its
	 * conversion fails.
	 */
	private UserConfigInfo config;
	/**
	 * Kept as the raw text of the "statistics" key, with no parsing.
	 */
	private String statistics;

	/**
	 * Holds linked-account data. getQQInfo and getSinaWeiboInfo read through it and return null
	 * when it is absent.
	 */
	private ExtraInfo extra;

	// 用户头像(原始的头像对象)
	private MultiImageInfo avatar;
	// 用户背景(原始的背景对象)
	private MultiImageInfo background;

	// 头像和背景自动生成的url
	private String avatarHugeUrl;
	private String avatarLargeUrl;
	private String avatarMidUrl;
	private String avatarSmallUrl;
	private String normalBackgroundUrl;
	private boolean resourceUser;
	
	public MultiImageInfo getAvatar() {
		return avatar;
	}

	public MultiImageInfo getBackground() {
		return background;
	}

	public boolean getBlocked() {
		return blocked;
	}

	public boolean getBlocking() {
		return blocking;
	}

	public UserConfigInfo getConfig() {
		return config;
	}

	public ExtraInfo getExtra() {
		return extra;
	}

	public boolean getFollowed() {
		return followed;
	}

	public boolean getFollowedMe() {
		return followedMe;
	}

	public int getFollowerCount() {
		return followerCount;
	}

	public int getFollowingCount() {
		return followingCount;
	}

	public String getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	/**
	 * Returns null when either extra or its qqweibo entry is missing, so callers need one null
	 * check instead of two.
	 */
	public QQInfo getQQInfo() {
		if (getExtra() != null && getExtra().getQqweibo() != null) {
			return getExtra().getQqweibo();
		}
		return null;
	}

	public String getRegisterSource() {
		return registerSource;
	}

	public long getRegisterTime() {
		return registerTime;
	}

	public String getSignature() {
		return signature;
	}

	/**
	 * Same null-safe shortcut as getQQInfo, for the weibo entry of extra.
	 */
	public WeiboInfo getSinaWeiboInfo() {
		if (getExtra() != null && getExtra().getWeibo() != null) {
			return getExtra().getWeibo();
		}
		return null;
	}

	public String getStatistics() {
		return statistics;
	}

	public long getTotalPlayedCount() {
		return totalPlayedCount;
	}

	public boolean getVerified() {
		return verified;
	}

	public String getVerifyInfo() {
		return verifyInfo;
	}

	/**
	 * Raises the following count, not the follower count, by one with no upper bound.
	 * decreaseFollowCount is the matching method that stops at zero.
	 */
	public void increateFollowCount() {
		this.followingCount++;
	}

	public boolean isResourceUser() {
		return resourceUser;
	}

	public void setAvatar(MultiImageInfo avatar) {
		this.avatar = avatar;
	}

	public void setBackground(MultiImageInfo background) {
		this.background = background;
	}

	public void setBlocked(boolean blocked) {
		this.blocked = blocked;
	}

	public void setBlocking(boolean blocking) {
		this.blocking = blocking;
	}

	public void setConfig(UserConfigInfo config) {
		this.config = config;
	}

	public void setExtra(ExtraInfo extra) {
		this.extra = extra;
	}

	public void setFollowed(boolean followed) {
		this.followed = followed;
	}

	public void setFollowedMe(boolean followedMe) {
		this.followedMe = followedMe;
	}

	public void setFollowerCount(int followerCount) {
		this.followerCount = followerCount;
	}

	public void setFollowingCount(int followingCount) {
		this.followingCount = followingCount;
	}

	public void setId(String id) {
		this.id = id;
	}

	public void setName(String name) {
		this.name = name;
	}

	public void setRegisterSource(String registerSource) {
		this.registerSource = registerSource;
	}

	public void setRegisterTime(long registerTime) {
		this.registerTime = registerTime;
	}

	public void setResourceUser(boolean resourceUser) {
		this.resourceUser = resourceUser;
	}

	public void setSignature(String signature) {
		this.signature = signature;
	}

	public void setStatistics(String statistics) {
		this.statistics = statistics;
	}

	public void setTotalPlayedCount(long totalPlayedCount) {
		this.totalPlayedCount = totalPlayedCount;
	}

	public void setVerified(boolean verified) {
		this.verified = verified;
	}

	public void setVerifyInfo(String verifyInfo) {
		this.verifyInfo = verifyInfo;
	}

	/**
	 * Builds the 640-size avatar URL once and caches it. While avatar is null it returns null and
	 * tries again on the next call. Once a URL is cached it is returned even if setAvatar later
	 * replaces the image, because nothing clears the cache field.
	 */
	public String avatarHuge() {

		if (avatarHugeUrl != null) {
			return avatarHugeUrl;
		}

		if (avatar != null) {
			avatarHugeUrl = avatar.createImageUrlSize(ImageSize.Image_640);
		}
		return avatarHugeUrl;
	}

	/**
	 * Same lazy caching as avatarHuge, at the 290 size.
	 */
	public String avatarLarge() {
		if (avatarLargeUrl != null) {
			return avatarLargeUrl;
		}
		if (avatar != null) {
			avatarLargeUrl = avatar.createImageUrlSize(ImageSize.Image_290);
		}
		return avatarLargeUrl;
	}

	/**
	 * Same lazy caching as avatarHuge, at the 120 size. WebTemplateInfo uses this URL for
	 * mentioned users.
	 */
	public String avatarMid() {
		if (avatarMidUrl != null) {
			return avatarMidUrl;
		}
		if (avatar != null) {
			avatarMidUrl = avatar.createImageUrlSize(ImageSize.Image_120);
		}
		return avatarMidUrl;
	}

	/**
	 * Same lazy caching as avatarHuge, at the 66 size.
	 */
	public String avatarSmall() {
		if (avatarSmallUrl != null) {
			return avatarSmallUrl;
		}
		if (avatar != null) {
			avatarSmallUrl = avatar.createImageUrlSize(ImageSize.Image_66);
		}
		return avatarSmallUrl;
	}

	/**
	 * Adds a signed delta with no floor, so a large negative value can push the count below zero:
	 * 3 with changeVal -5 gives -2.
	 */
	public void changeFollowingCount(int changeVal) {
		followingCount += changeVal;
	}

	/**
	 * At zero the call does nothing, so the count never goes negative through this path.
	 */
	public void decreaseFollowCount() {
		if (this.followingCount > 0) {
			this.followingCount--;
		}
	}

	/**
	 * Same caching pattern as the avatar methods, but it asks for the PNG variant of the
	 * background at the 640 size.
	 */
	public String normalBackground() {

		if (normalBackgroundUrl != null) {
			return normalBackgroundUrl;
		}

		if (background != null) {
			normalBackgroundUrl = background.createImageUrlSize(MultiImageInfo.MultImageType.PNG, ImageSize.Image_640);
		}
		return normalBackgroundUrl;
	}

	/**
	 * Fills a new instance from a tree node. Scalar fields are read through JsonUtil helpers. The
	 * counts and registerTime are read as text and converted by NumberUtils. Each nested object is
	 * converted on its own, and a failure only prints its stack trace and leaves that one field
	 * null, so the rest of the user is still filled.
	 */
	public static UserInfo fromJsonNode(CustomObjectMapper mapper, JsonNode node) {
		UserInfo info = new UserInfo();
		info.followed = JsonUtil.asBoolean(node, "followed");
		info.followerCount = NumberUtils.toInt(JsonUtil.asText(node, "followerCount"));
		info.followingCount = NumberUtils.toInt(JsonUtil.asText(node, "followingCount"));
		info.id = JsonUtil.asText(node, "id");
		info.name = JsonUtil.asText(node, "name");
		info.signature = JsonUtil.asText(node, "signature");
		info.verified = JsonUtil.asBoolean(node, "verified");
		info.verifyInfo = JsonUtil.asText(node, "verifyInfo");
		info.registerSource = JsonUtil.asText(node, "registerSource");
		info.blocked = JsonUtil.asBoolean(node, "blocked");
		info.blocking = JsonUtil.asBoolean(node, "blocking");

		// Converted only when the key is present; otherwise config keeps its default of null.
		if (JsonUtil.exists(node, "config")) {
			try {
				info.config = mapper.treeToValue(node.get("config"), UserConfigInfo.class);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		info.followedMe = JsonUtil.asBoolean(node, "followedMe");
		info.totalPlayedCount = JsonUtil.asLong(node, "totalPlayedCount");
		info.statistics = JsonUtil.asText(node, "statistics");

		if (JsonUtil.exists(node, "avatar")) {
			try {
				info.avatar = mapper.treeToValue(node.get("avatar"), MultiImageInfo.class);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		if (JsonUtil.exists(node, "background")) {
			try {
				info.background = mapper.treeToValue(node.get("background"), MultiImageInfo.class);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		info.resourceUser = JsonUtil.asBoolean(node, "resourceUser");
		info.registerTime = NumberUtils.toLong(JsonUtil.asText(node, "registerTime"));

		if (JsonUtil.exists(node, "extra")) {
			try {
				info.extra = mapper.treeToValue(node.get("extra"), ExtraInfo.class);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return info;
	}

	/**
	 * Expects the parser's current token to be the object's START_OBJECT; a VALUE_NULL token
	 * yields null. It reads field by field up to the matching END_OBJECT and leaves the parser on
	 * that token, so the caller can move on to the next sibling. The instance is created on the
	 * first named field, so an empty object {} also returns null. Any exception is printed, and
	 * whatever was filled so far is returned.
	 */
	public static UserInfo fromJsonParser(JsonParser jp) throws JsonParseException {
		UserInfo userInfo = null;
		try {
			if (jp.getCurrentToken() != JsonToken.VALUE_NULL) {

				// Each branch first calls nextToken to move from the field name onto its value,
				// then reads that value.
				while (jp.nextToken() != JsonToken.END_OBJECT) {
					String fieldName = jp.getCurrentName();
					if (fieldName == null)
						continue;

					if (userInfo == null)
						userInfo = new UserInfo();

					if ("id".equals(fieldName)) {
						// For the text fields id, name, signature, verifyInfo and statistics, a
						// JSON null leaves the field unset and its token text is not read.
						if (jp.nextToken() != JsonToken.VALUE_NULL) {
							userInfo.id = jp.getText();
						}
					} else if ("avatar".equals(fieldName)) {
						// The nested parser starts on the value's START_OBJECT and consumes up to
						// the matching END_OBJECT, so this loop resumes at the next field.
						jp.nextToken();
						userInfo.avatar = MultiImageInfo.fromJsonParser(jp);
					} else if ("background".equals(fieldName)) {
						jp.nextToken();
						userInfo.background = MultiImageInfo.fromJsonParser(jp);
					} else if ("resourceUser".equals(fieldName)) {
						jp.nextToken();
						userInfo.resourceUser = jp.getBooleanValue();
					} else if ("followed".equals(fieldName)) {
						jp.nextToken();
						userInfo.followed = jp.getBooleanValue();
					} else if ("blocked".equals(fieldName)) {
						jp.nextToken();
						userInfo.blocked = jp.getBooleanValue();
					} else if ("blocking".equals(fieldName)) {
						jp.nextToken();
						userInfo.blocking = jp.getBooleanValue();
					} else if ("followerCount".equals(fieldName)) {
						jp.nextToken();
						// The count is read as token text and converted by NumberUtils.toInt, not
						// read as a numeric value.
						userInfo.followerCount = NumberUtils.toInt(jp.getText());
					} else if ("followingCount".equals(fieldName)) {
						jp.nextToken();
						userInfo.followingCount = NumberUtils.toInt(jp.getText());
					} else if ("name".equals(fieldName)) {
						if (jp.nextToken() != JsonToken.VALUE_NULL) {
							userInfo.name = jp.getText();
						}
					} else if ("signature".equals(fieldName)) {
						if (jp.nextToken() != JsonToken.VALUE_NULL) {
							userInfo.signature = jp.getText();
						}
					} else if ("verified".equals(fieldName)) {
						jp.nextToken();
						userInfo.verified = jp.getBooleanValue();
					} else if ("verifyInfo".equals(fieldName)) {
						if (jp.nextToken() != JsonToken.VALUE_NULL) {
							userInfo.verifyInfo = jp.getText();
						}
					} else if ("registerSource".equals(fieldName)) {
						jp.nextToken();
						userInfo.registerSource = jp.getText();
					} else if ("registerTime".equals(fieldName)) {
						jp.nextToken();
						userInfo.registerTime = NumberUtils.toLong(jp.getText());
					} else if ("extra".equals(fieldName)) {
						jp.nextToken();
						userInfo.extra = ExtraInfo.fromJsonParser(jp);
					} else if ("config".equals(fieldName)) {
						jp.nextToken();
						userInfo.config = UserConfigInfo.fromJsonParser(jp);
					} else if ("followedMe".equals(fieldName)) {
						jp.nextToken();
						userInfo.followedMe = jp.getBooleanValue();
					} else if ("totalPlayedCount".equals(fieldName)) {
						jp.nextToken();
						// Unlike the other counters, this one is read directly with getLongValue.
						userInfo.totalPlayedCount = jp.getLongValue();
					} else if ("statistics".equals(fieldName)) {
						if (jp.nextToken() != JsonToken.VALUE_NULL) {
							userInfo.statistics = jp.getText();
						}
					} else {
						jp.skipChildren();
					}
				}
			}

		} catch (Exception e) {
			e.printStackTrace();
		}

		return userInfo;
	}

	/**
	 * Parses a JSON string with the shared mapper, the reverse of userSerialized. Any Throwable,
	 * including errors, is printed and turned into a null result, so callers must check for null.
	 */
	public static UserInfo userFromSerializedData(String content) {
		try {
			CustomObjectMapper mapper = CustomObjectMapper.getInstance();
			UserInfo userInfo = mapper.readValue(content, UserInfo.class);
			return userInfo;
		} catch (Throwable e) {
			e.printStackTrace();
		}

		return null;
	}

	public static class UserJson {

		/**
		 * Writes a user as a flat JSON object with the same keys that fromJsonParser reads. Nested
		 * objects go through writeObjectField. The cached URL fields are not written.
		 */
		public static class Serializer extends JsonSerializer<UserInfo> {

			@Override
			public void serialize(UserInfo value, JsonGenerator jgen, SerializerProvider provider)
					{
				// serialize declares no checked exceptions here, so generator failures are
				// rethrown wrapped in a RuntimeException.
				try {
					jgen.writeStartObject();

					// Null strings and objects are written as JSON null values, which the guarded
					// text branches of fromJsonParser then skip.
					jgen.writeStringField("id", value.getId());
					jgen.writeObjectField("avatar", value.getAvatar());
					jgen.writeObjectField("background", value.getBackground());

					jgen.writeBooleanField("followed", value.getFollowed());
					jgen.writeBooleanField("blocked", value.getBlocked());
					jgen.writeBooleanField("blocking", value.getBlocking());
					jgen.writeNumberField("followerCount", value.getFollowerCount());
					jgen.writeNumberField("followingCount", value.getFollowingCount());
					jgen.writeStringField("name", value.getName());
					jgen.writeStringField("signature", value.getSignature());
					jgen.writeBooleanField("verified", value.getVerified());
					jgen.writeStringField("verifyInfo", value.getVerifyInfo());
					jgen.writeStringField("registerSource", value.getRegisterSource());
					jgen.writeNumberField("registerTime", value.getRegisterTime());
					jgen.writeObjectField("extra", value.getExtra());
					jgen.writeObjectField("config", value.getConfig());
					jgen.writeBooleanField("followedMe", value.getFollowedMe());
					jgen.writeNumberField("totalPlayedCount", value.getTotalPlayedCount());
					jgen.writeStringField("statistics", value.getStatistics());
					jgen.writeBooleanField("resourceUser", value.isResourceUser());

					jgen.writeEndObject();
				} catch (Exception e) {
					throw new RuntimeException(e);
				}
			}

		}
	}

	/**
	 * Serializes this user with the shared mapper. On a generation, mapping or I/O failure it
	 * prints the stack trace and returns null.
	 */
	public String userSerialized() {
		try {
			CustomObjectMapper mapper = CustomObjectMapper.getInstance();
			return mapper.writeValueAsString(this);
		} catch (JsonGenerationException e) {
			e.printStackTrace();
		} catch (JsonMappingException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return null;
	}
}
