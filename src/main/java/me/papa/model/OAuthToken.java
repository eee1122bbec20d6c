/*
 * Holds an OAuth token's fields and converts them to and from a JSON string. It does this through
 * a lazily built ObjectMapper that registers the Serializer and Deserializer nested in
 * OAuthTokenJson. getOAuthTokenSerialized writes snake_case keys and
 * getOAuthTokenFromSerializedData reads the same keys back; both return null after printing any
 * error. The Deserializer loads the whole object as a tree and looks keys up by name, so key order
 * in the input does not matter.
 */
package me.papa.model;

import com.fasterxml.jackson.core.JsonGenerationException;
import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.Version;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.JsonDeserializer;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.JsonSerializer;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializerProvider;
import com.fasterxml.jackson.databind.module.SimpleModule;

import java.io.IOException;

import me.papa.utils.JsonUtil;

public class OAuthToken {
	private String accessToken;
	private String tokenType;

	private String refreshToken;
	private Integer remindIn;
	private Integer expiresIn;
	private String scope;
	private String id;

	/**
	 * Per-instance mapper, built on first use by getObjectMapper. The custom Serializer writes
	 * only the named token fields, so the mapper itself never appears in the JSON.
	 */
	private ObjectMapper mapper;

	/**
	 * Builds the mapper once per instance and caches it. The module binds OAuthToken.class to both
	 * custom classes, so readValue and writeValueAsString use them instead of the getters and
	 * setters.
	 */
	private ObjectMapper getObjectMapper() {
		if (mapper == null) {
			ObjectMapper objectMapper = new ObjectMapper();
			SimpleModule module = new SimpleModule("OAuthTokenModule",
					new Version(1, 0, 0, null));
			module.addSerializer(OAuthToken.class,
					new OAuthTokenJson.Serializer());
			module.addDeserializer(OAuthToken.class,
					new OAuthTokenJson.Deserializer());
			objectMapper.registerModule(module);
			mapper = objectMapper;
		}
		return mapper;
	}

	public static OAuthToken getOAuthTokenFromSerializedData(String serialized) {
		try {
			// The temporary instance exists only to reach a configured mapper; the token returned
			// is a separate object built by the Deserializer.
			return (new OAuthToken()).getObjectMapper().readValue(serialized,
					OAuthToken.class);
		} catch (JsonParseException e) {
			e.printStackTrace();
		} catch (JsonMappingException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	public String getAccess_token() {
		return accessToken;
	}

	public Integer getExpires_in() {
		return expiresIn;
	}

	public String getId() {
		return id;
	}

	/**
	 * Produces an object with keys in this order: access_token, token_type, refresh_token,
	 * remind_in, expires_in, scope, id. Returns null if writing fails.
	 */
	public String getOAuthTokenSerialized() {
		try {
			return getObjectMapper().writeValueAsString(this);
		} catch (JsonGenerationException e) {
			e.printStackTrace();
		} catch (JsonMappingException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	public String getRefresh_token() {
		return refreshToken;
	}

	public Integer getRemind_in() {
		return remindIn;
	}

	public String getScope() {
		return scope;
	}

	public String getToken_type() {
		return tokenType;
	}

	public void setAccess_token(String anAccess_token) {
		accessToken = anAccess_token;
	}

	public void setExpires_in(Integer anExpires_in) {
		expiresIn = anExpires_in;
	}

	public void setId(String anId) {
		id = anId;
	}

	public void setRefresh_token(String aRefresh_token) {
		refreshToken = aRefresh_token;
	}

	public void setRemind_in(Integer aRemind_in) {
		remindIn = aRemind_in;
	}

	public void setScope(String aScope) {
		scope = aScope;
	}

	public void setToken_type(String aToken_type) {
		tokenType = aToken_type;
	}

	@Override
	public String toString() {
		// Comma-joined in a fixed order; a null field appears as the text null.
		return accessToken + "," + refreshToken + "," + tokenType + ","
				+ scope + "," + expiresIn + "," + remindIn + "," + id;
	}

	public static class OAuthTokenJson {

		public static class Deserializer extends JsonDeserializer<OAuthToken> {
			@Override
			public OAuthToken deserialize(JsonParser jp,
					DeserializationContext ctxt) throws IOException {
				// The codec is cast to ObjectMapper, which holds when this runs through the mapper
				// from getObjectMapper.
				ObjectMapper mapper = (ObjectMapper) jp.getCodec();
				// Reads the entire object as a tree, so the fields below are fetched by key
				// regardless of their order in the input.
				JsonNode tree = jp.readValueAs(JsonNode.class);
				OAuthToken token = new OAuthToken();
				token.setAccess_token(JsonUtil.asText(tree, "access_token"));
				// The two integer fields go through the mapper's treeToValue rather than
				// JsonUtil.asText so they come back as Integer values.
				token.setRemind_in(mapper
						.treeToValue(tree.get("remind_in"), Integer.class));
				token.setExpires_in(mapper.treeToValue(tree.get("expires_in"),
						Integer.class));
				token.setRefresh_token(JsonUtil.asText(tree, "refresh_token"));
				token.setScope(JsonUtil.asText(tree, "scope"));
				token.setToken_type(JsonUtil.asText(tree, "token_type"));
				token.setId(JsonUtil.asText(tree, "id"));
				return token;
			}
		}

		public static class Serializer extends JsonSerializer<OAuthToken> {
			@Override
			public void serialize(OAuthToken value, JsonGenerator gen,
					SerializerProvider serializers) throws IOException {
				gen.writeStartObject();
				gen.writeStringField("access_token", value.getAccess_token());
				gen.writeStringField("token_type", value.getToken_type());
				gen.writeStringField("refresh_token", value.getRefresh_token());
				// writeObjectField is used for the Integer fields so a number is written as a JSON
				// number and a null as JSON null.
				gen.writeObjectField("remind_in", value.getRemind_in());
				gen.writeObjectField("expires_in", value.getExpires_in());
				gen.writeStringField("scope", value.getScope());
				gen.writeStringField("id", value.getId());
				gen.writeEndObject();
			}
		}
	}
}
