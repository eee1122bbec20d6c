/*
 * Carries a user together with rank, score, track count, an allow count, a continue count and
 * medal data, built from JSON in one of two ways. fromJsonNode reads an already-parsed Jackson
 * tree: nested user and medal objects go through the shared CustomObjectMapper and numbers through
 * JsonUtil.asInt. fromJsonParser streams tokens itself and hands nested objects to the UserInfo
 * and MedalInfo parsers. Both map the JSON key "continue" onto continueCount.
 */
package me.papa.model;

import java.io.IOException;
import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.JsonToken;
import com.fasterxml.jackson.databind.JsonNode;

import java.util.ArrayList;
import java.util.List;

import me.papa.service.CustomObjectMapper;
import me.papa.utils.JsonUtil;

public class ChannelScoreInfo {
	private UserInfo user;
	private List<MedalInfo> medals;
	private int rank;
	private int tracks;
	/**
	 * Stored as continueCount but read from the "continue" key and exposed through getContinue and
	 * setContinue, since continue is a reserved word in Java and cannot be a field name.
	 */
	private int continueCount;
	private int score;
	private int allow;
	private MedalInfo medal;

	/**
	 * Returns null for a null node; otherwise each field is filled on its own. A
	 * JsonProcessingException for user or medal is printed and leaves that field null, and the
	 * remaining fields are still read.
	 */
	public static ChannelScoreInfo fromJsonNode(JsonNode node) {
		if (node == null) {
			return null;
		}
		ChannelScoreInfo r = new ChannelScoreInfo();
		r.medals = CustomObjectMapper.getInstance().readArrayList(node.get("medals"), MedalInfo.class);
		try {
			r.user = CustomObjectMapper.getInstance().treeToValue(node.get("user"), UserInfo.class);
		} catch (JsonProcessingException e) {
			e.printStackTrace();
		}
		try {
			r.medal = CustomObjectMapper.getInstance().treeToValue(node.get("medal"), MedalInfo.class);
		} catch (JsonProcessingException e) {
			e.printStackTrace();
		}
		r.rank = JsonUtil.asInt(node, "rank");
		r.score = JsonUtil.asInt(node, "score");
		r.continueCount = JsonUtil.asInt(node, "continue");
		r.allow = JsonUtil.asInt(node, "allow");
		r.tracks = JsonUtil.asInt(node, "tracks");
		return r;
	}

	/**
	 * The parser must sit on the object's START_OBJECT token or on a null value, which yields
	 * null. The instance is created only once a field name is seen, so an empty object {} also
	 * returns null. Each known branch advances to its value before reading it.
	 */
	public static ChannelScoreInfo fromJsonParser(JsonParser jp) throws IOException {
		ChannelScoreInfo r = null;
		if (jp.getCurrentToken() == JsonToken.VALUE_NULL){
			return r;
		}
		while (jp.nextToken() != JsonToken.END_OBJECT) {
			String fieldname = jp.getCurrentName();
			if (fieldname != null) {
				if (r == null) {
					r = new ChannelScoreInfo();
				}
				if ("user".equals(fieldname)) {
					jp.nextToken();
					r.user = UserInfo.fromJsonParser(jp);
				} else if ("rank".equals(fieldname)) {
					jp.nextToken();
					r.rank = jp.getIntValue();
				} else if ("tracks".equals(fieldname)) {
					jp.nextToken();
					r.tracks = jp.getIntValue();
				} else if ("continue".equals(fieldname)) {
					jp.nextToken();
					r.continueCount = jp.getIntValue();
				} else if ("score".equals(fieldname)) {
					jp.nextToken();
					r.score = jp.getIntValue();
				} else if ("allow".equals(fieldname)) {
					jp.nextToken();
					r.allow = jp.getIntValue();
				} else if ("medal".equals(fieldname)) {
					jp.nextToken();
					r.medal = MedalInfo.fromJsonParser(jp);
				} else if ("medals".equals(fieldname)) {
					// A null medals value leaves the list untouched. Otherwise each array element
					// is given to MedalInfo.fromJsonParser while the parser sits on it, and null
					// results are dropped. A repeated "medals" key appends to the same list.
					JsonToken t = jp.nextToken();
					if (t != JsonToken.VALUE_NULL) {
						if (r.medals == null) {
							r.medals = new ArrayList<MedalInfo>();
						}
						while (jp.nextToken() != JsonToken.END_ARRAY) {
							MedalInfo m = MedalInfo.fromJsonParser(jp);
							if (m != null) {
								r.medals.add(m);
							}
						}
					}
				} else {
					jp.skipChildren();
				}
			}

		}
		return r;
	}

	public int getAllow() {
		return allow;
	}

	public int getContinue() {
		return continueCount;
	}

	public MedalInfo getMedal() {
		return medal;
	}

	public List<MedalInfo> getMedals() {
		return medals;
	}

	public int getRank() {
		return rank;
	}

	public int getScore() {
		return score;
	}

	public int getTracks() {
		return tracks;
	}

	public UserInfo getUser() {
		return user;
	}

	public void setAllow(int allow) {
		this.allow = allow;
	}

	public void setContinue(int continueCount) {
		this.continueCount = continueCount;
	}

	public void setMedal(MedalInfo medal) {
		this.medal = medal;
	}

	public void setMedals(List<MedalInfo> medals) {
		this.medals = medals;
	}

	public void setRank(int rank) {
		this.rank = rank;
	}

	public void setScore(int score) {
		this.score = score;
	}

	public void setTracks(int tracks) {
		this.tracks = tracks;
	}

	public void setUser(UserInfo user) {
		this.user = user;
	}

}
