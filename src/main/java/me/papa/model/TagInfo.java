/*
 * Holds one tag record and reads tags from JSON with Jackson's streaming parser. fromJsonParser
 * turns one JSON object into a TagInfo. The two loaders open a cached JSON file and build an
 * anonymous BaseListResponse whose getModelInfo hands each element to fromJsonParser. They then
 * call parseCache with the key of the list to read: "tags" in one loader and "recommends" in the
 * other.
 */
package me.papa.model;

import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;

import me.papa.model.response.BaseListResponse;

public class TagInfo implements Serializable {

	private static final long serialVersionUID = -5760687502417127559L;
	/**
	 * fromJsonParser never reads key, seperator or hot, so they keep their defaults until their
	 * setters are called.
	 */
	private String key;
	private boolean seperator;
	private String tag;
	private String id;
	private String userId;
	private boolean hot;
	private String statistics;
	/**
	 * Stays 0 when the JSON has no count or has a null count.
	 */
	private int count;

	public TagInfo() {
	}

	public TagInfo(final String tag) {
		this.tag = tag;
	}

	/**
	 * The parser must sit on START_OBJECT or VALUE_NULL. The result is null for a JSON null, and
	 * also for an empty object, because the instance is only made once a field name is seen.
	 */
	public static TagInfo fromJsonParser(JsonParser jp)
			throws JsonParseException, IOException {
		TagInfo entity = null;
		if (jp.getCurrentToken() != JsonToken.VALUE_NULL) {
			// Each pass starts on a FIELD_NAME token; known fields then step onto their value so
			// that the next nextToken reaches the following field.
			while (jp.nextToken() != JsonToken.END_OBJECT) {
				String fieldName = jp.getCurrentName();
				if (fieldName != null) {
					// Creating the instance lazily is why {} gives null rather than an empty
					// TagInfo.
					if (entity == null) {
						entity = new TagInfo();
					}
					if ("tag".equals(fieldName)) {
						jp.nextToken();
						// A JSON null gives a null string instead of the text "null" that getText
						// would return.
						entity.tag = jp.getCurrentToken() == JsonToken.VALUE_NULL ? null : jp.getText();
					} else if ("count".equals(fieldName)) {
						// The value token is only read as an int when it is not null, so
						// {"count":null} leaves count at 0.
						if(jp.nextToken() != JsonToken.VALUE_NULL) {
							entity.count = jp.getIntValue();
						}
					} else if ("id".equals(fieldName)) {
						jp.nextToken();
						entity.id = jp.getCurrentToken() == JsonToken.VALUE_NULL ? null : jp.getText();
					} else if ("userId".equals(fieldName)) {
						jp.nextToken();
						entity.userId = jp.getCurrentToken() == JsonToken.VALUE_NULL ? null : jp.getText();
					} else if ("statistics".equals(fieldName)) {
						jp.nextToken();
						entity.statistics = jp.getCurrentToken() == JsonToken.VALUE_NULL ? null : jp.getText();
					} else {
						// Fields not listed above are passed to skipChildren.
						jp.skipChildren();
					}
				}
			}
		}
		return entity;
	}

	/**
	 * Returns null when the file is missing or any exception occurs; the exception is only
	 * printed, so callers must check for null.
	 */
	public static BaseListResponse<TagInfo> loadSerializedList(File file) {
		InputStream is = null;
		BufferedInputStream bis = null;
		try {
			is = new FileInputStream(file);
			bis = new BufferedInputStream(is, 8192);
			JsonFactory jc = new JsonFactory();
			JsonParser jp = jc.createJsonParser(bis);
			BaseListResponse<TagInfo> response = new BaseListResponse<TagInfo>(
					) {

				// Element parse errors are printed and become a null return instead of being
				// thrown out of parseCache.
				@Override
				public TagInfo getModelInfo(JsonParser jp) {
					try {
						return TagInfo.fromJsonParser(jp);
					} catch (JsonParseException e) {
						e.printStackTrace();
					} catch (IOException e) {
						e.printStackTrace();
					}
					return null;
				}

				@Override
				public void initModelInfo(TagInfo modelInfo) {
				}
			};
			// "tags" names the list inside the cached JSON that is read into the response.
			response.parseCache(jp, "tags");
			// The parser is closed here only on success; the finally block closes the streams in
			// every case.
			jp.close();
			return response;
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			// Both streams are closed in finally, so the file handle is released even when parsing
			// throws.
			if (bis != null) {
				try {
					bis.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			if (is != null) {
				try {
					is.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		return null;
	}

	/**
	 * Same as loadSerializedList except that it reads the list stored under "recommends".
	 */
	public static BaseListResponse<TagInfo> loadSerializedListByRecommends(
			File file) {
		InputStream is = null;
		BufferedInputStream bis = null;
		try {
			is = new FileInputStream(file);
			bis = new BufferedInputStream(is, 8192);
			JsonFactory jc = new JsonFactory();
			JsonParser jp = jc.createJsonParser(bis);
			BaseListResponse<TagInfo> response = new BaseListResponse<TagInfo>(
					) {

				@Override
				public TagInfo getModelInfo(JsonParser jp) {
					try {
						return TagInfo.fromJsonParser(jp);
					} catch (JsonParseException e) {
						e.printStackTrace();
					} catch (IOException e) {
						e.printStackTrace();
					}
					return null;
				}

				@Override
				public void initModelInfo(TagInfo modelInfo) {
				}
			};
			response.parseCache(jp, "recommends");
			jp.close();
			return response;
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (bis != null) {
				try {
					bis.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			if (is != null) {
				try {
					is.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		return null;
	}

	public int getCount() {
		return count;
	}

	public boolean getHot() {
		return hot;
	}

	public String getId() {
		return id;
	}

	public String getKey() {
		return key;
	}

	public String getStatistics() {
		return statistics;
	}

	public String getTag() {
		return tag;
	}

	public String getUserId() {
		return userId;
	}

	public boolean isSeperator() {
		return seperator;
	}

	public void setCount(int count) {
		this.count = count;
	}

	public void setHot(boolean hot) {
		this.hot = hot;
	}

	public void setId(String id) {
		this.id = id;
	}

	public void setKey(String key) {
		this.key = key;
	}

	public void setSeperator(boolean seperator) {
		this.seperator = seperator;
	}

	public void setStatistics(String statistics) {
		this.statistics = statistics;
	}

	public void setTag(String tag) {
		this.tag = tag;
	}

	public void setUserId(String userId) {
		this.userId = userId;
	}
}
