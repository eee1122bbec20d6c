/*
 * Builds a URL for third-party statistics from a pattern with {name} placeholders and a map of
 * rules. fromJsonParser fills urlPattern and patternRules from JSON. getStatsUrl then replaces
 * each placeholder whose name is a rule key with a URL-encoded device or user value chosen by
 * resolveValue.
 */
package me.papa.model;

import android.text.TextUtils;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;

import java.io.IOException;
import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;

import me.papa.service.AuthHelper;
import me.papa.utils.CollectionUtils;
import me.papa.utils.StringUtils;

public class ThirdStats implements Serializable {

	private static final long serialVersionUID = -8277783913893508799L;
	private String urlPattern;
	private HashMap<String, String> patternRules;

	/**
	 * Case-insensitive: "deviceId", "deviceMac" and "userId" pick the Android ID, the MAC address
	 * or the logged-in user ID. Any other name, or a missing value, becomes "". The result is
	 * UTF-8 URL-encoded, so a user ID of "a b" becomes "a+b".
	 */
	private String resolveValue(String value) {
		String ret = null;
		if (!TextUtils.isEmpty(value)) {
			if (StringUtils.equalsIgnoreCase(value, "deviceId")) {
				ret = DeviceInfo.getAndroidId();
			} else if (StringUtils.equalsIgnoreCase(value, "deviceMac")) {
				ret = DeviceInfo.getLocalMacAddress();
			} else if (StringUtils.equalsIgnoreCase(value, "userId")) {
				ret = AuthHelper.getInstance().getUserId();
			}
		}
		if (ret == null) {
			ret = "";
		}
		try {
			ret = URLEncoder.encode(ret, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		return ret;
	}

	/**
	 * Maps each field name to its string value; Jackson's nextTextValue returns null for a value
	 * that is not a string.
	 */
	private static HashMap<String, String> parsePatternRules(JsonParser jp)
			throws IOException {
		HashMap<String, String> ret = new HashMap<String, String>(4);
		if (jp.getCurrentToken() != JsonToken.VALUE_NULL) {
			while (jp.nextToken() != JsonToken.END_OBJECT) {
				String fieldName = jp.getCurrentName();
				if (fieldName != null) {
					ret.put(fieldName, jp.nextTextValue());
				}
			}
		}
		return ret;
	}

	/**
	 * Unlike TagInfo, any non-null token creates the instance, so {} yields an empty ThirdStats.
	 */
	public static ThirdStats fromJsonParser(JsonParser jp) throws IOException {
		ThirdStats entity = null;
		if (jp.getCurrentToken() != JsonToken.VALUE_NULL) {
			if (entity == null) {
				entity = new ThirdStats();
			}
			while (jp.nextToken() != JsonToken.END_OBJECT) {
				String fieldName = jp.getCurrentName();
				if (fieldName != null) {
					if ("urlPattern".equals(fieldName)) {
						jp.nextToken();
						entity.urlPattern = jp.getText();
					} else if ("patternRules".equals(fieldName)) {
						// A null patternRules leaves the map null, and getStatsUrl then returns
						// the pattern unchanged.
						if(jp.nextToken() != JsonToken.VALUE_NULL) {
							entity.patternRules = parsePatternRules(jp);
						}
					} else {
						jp.skipChildren();
					}
				}
			}
		}
		return entity;
	}

	/**
	 * Returns null for an empty pattern, and the pattern as is when there are no rules. For
	 * "h?d={dev}&x=1" with dev mapped to deviceId, the split gives "h?d=" and "dev}&x=1". The
	 * first piece is copied, key "dev" becomes the encoded ID, and "&x=1" follows.
	 */
	public String getStatsUrl() {
		String ret = null;
		if (!TextUtils.isEmpty(urlPattern)) {
			if (CollectionUtils.isEmpty(patternRules)) {
				ret = urlPattern;
			} else {
				// replace each {key} placeholder with its resolved rule value
				String[] ps = urlPattern.split("[{]");
				if (ps.length >= 1) {
					StringBuffer sb = new StringBuffer();
					for (String s : ps) {
						int j = s.indexOf('}');
						if (j < 0) {
							sb.append(s);
						} else {
							String key = s.substring(0, j);
							// A placeholder whose name is not a rule key is dropped from the URL
							// entirely.
							if (patternRules.containsKey(key)) {
								sb.append(resolveValue(patternRules.get(key)));
							}
							if (s.length() > j) {
								sb.append(s.substring(j + 1));
							}
						}
					}
					ret = sb.toString();
				}
			}
		}
		return ret;
	}
}
