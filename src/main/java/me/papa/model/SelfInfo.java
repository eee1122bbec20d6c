/*
 * Holds the signed-in account's counters, balance, frozen flag, bind info and user. It converts to
 * and from a JSON string through CustomObjectMapper's shared instance. The nested Serializer
 * writes all twelve fields in a fixed order.
 */
package me.papa.model;

import com.fasterxml.jackson.core.JsonGenerationException;
import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.fasterxml.jackson.databind.JsonSerializer;
import com.fasterxml.jackson.databind.SerializerProvider;

import java.io.IOException;

import lombok.Getter;
import lombok.Setter;
import me.papa.service.CustomObjectMapper;

/**
 * 个人信息.
 */
public class SelfInfo {
	@Setter
	@Getter
	private int favCount;
	@Setter
	@Getter
	private int followerCount;
	@Setter
	@Getter
	private int receivedGiftCount;
	@Getter
	@Setter
	private int followingCount;
	@Getter
	@Setter
	private int followerMessageCount;
	@Getter
	@Setter
	private int postCount;
	@Getter
	@Setter
	private BindInfo bind;
	@Setter
	@Getter
	private UserInfo user;
	/** 余额 */
	@Getter
	@Setter
	private long balance;
	/** 推荐修改数 */
	@Setter
	@Getter
	private int suggestMessageCount;
	/** 是否冻结 */
	@Getter
	@Setter
	private boolean frozen;
	/** 模板数量 */
	@Getter
	@Setter
	private int templateCount;

	public SelfInfo() {
	}

	/**
	 * Returns null when data cannot be read as a SelfInfo; the error is only printed.
	 */
	public static SelfInfo selfFromSerializedData(String data) {
		try {
			return CustomObjectMapper.getInstance().readValue(data,
					SelfInfo.class);
		} catch (JsonParseException e) {
			e.printStackTrace();
		} catch (JsonMappingException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * decreaseFollowCount:(关注减1).<br/>
	 */
	public void decreaseFollowCount() {
		// Never lets the following count go below zero, so an extra decrease at 0 is ignored.
		if (followingCount > 0) {
			followingCount -= 1;
		}
	}

	/**
	 * increateFollowCount:(关注加1).<br/>
	 */
	public void increateFollowCount() {
		// Has no upper bound check, unlike decreaseFollowCount.
		followingCount += 1;
	}

	/**
	 * Returns null when serialization fails, so callers must not store the result unchecked.
	 */
	public String selfSerialized() {
		try {
			return CustomObjectMapper.getInstance().writeValueAsString(this);
		} catch (JsonGenerationException e) {
			e.printStackTrace();
		} catch (JsonMappingException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return null;
	}

	public static class SelfJson {

		/**
		 * Writes every SelfInfo field by name; a field added to SelfInfo must be added here too,
		 * or this serializer leaves it out.
		 */
		public static class Serializer extends JsonSerializer<SelfInfo> {
			@Override
			public void serialize(SelfInfo value, JsonGenerator jgen,
					SerializerProvider provider) throws IOException {
				jgen.writeStartObject();

				jgen.writeNumberField("favCount", value.getFavCount());
				jgen.writeNumberField("followingCount",
						value.getFollowingCount());
				jgen.writeNumberField("followerMessageCount",
						value.getFollowerMessageCount());
				jgen.writeNumberField("followerCount",
						value.getFollowerCount());
				jgen.writeNumberField("receivedGiftCount",
						value.getReceivedGiftCount());
				jgen.writeNumberField("postCount", value.getPostCount());
				jgen.writeNumberField("suggestMessageCount",
						value.getSuggestMessageCount());
				// Nested objects go through the provider's serializers, and a null bind or user is
				// written as JSON null.
				jgen.writeObjectField("bind", value.getBind());
				jgen.writeObjectField("user", value.getUser());
				jgen.writeNumberField("balance", value.getBalance());
				jgen.writeBooleanField("frozen", value.isFrozen());
				jgen.writeNumberField("templateCount",
						value.getTemplateCount());
				jgen.writeEndObject();
			}
		}
	}
}
