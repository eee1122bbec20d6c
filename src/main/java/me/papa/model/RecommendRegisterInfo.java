/*
 * Parses the registration-page recommendation from a Jackson token stream into users, tags, a
 * title and a default image, skipping any other key. loadSerializedList opens a cached file and
 * hands an anonymous BaseListResponse to parseCache, which reads the list stored under
 * "recommends" and calls fromJsonParser for each entry. getImageString builds the default image's
 * PNG address on first use and keeps it in imageString.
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
import java.util.ArrayList;
import java.util.List;

import lombok.Getter;
import lombok.Setter;
import me.papa.model.response.BaseListResponse;

/**
 * 注册页推荐.
 */
public class RecommendRegisterInfo {
	/** 列表 */
	@Getter
	@Setter
	private List<InternalInfo> users;
	/** 标签列表 */
	@Setter
	@Getter
	private List<String> tags;
	/** 标签标题 */
	@Setter
	@Getter
	private String title;
	/** 默认图 */
	@Getter
	@Setter
	private MultiImageInfo defaultImage;

	/**
	 * Cache for getImageString; it stays null until defaultImage is non-null at call time, and
	 * later changes to defaultImage do not refresh it.
	 */
	private String imageString;

	/**
	 * Expects the parser on the object's START_OBJECT or on VALUE_NULL, and stops on the matching
	 * END_OBJECT. It returns null both for JSON null and for an empty object {}, because the
	 * result is only created once a named field is seen.
	 */
	static public RecommendRegisterInfo fromJsonParser(JsonParser jp)
			throws JsonParseException, IOException {
		RecommendRegisterInfo result = null;

		if (jp.getCurrentToken() != JsonToken.VALUE_NULL) {
			while (jp.nextToken() != JsonToken.END_OBJECT) {
				String currentName = jp.getCurrentName();

				if (currentName != null) {
					if (result == null) {
						result = new RecommendRegisterInfo();
					}

					// The first nextToken moves onto START_ARRAY, and each loop step lands on an
					// element's start, which InternalInfo.fromJsonParser consumes. Null elements
					// are dropped, and a repeated "users" key appends to the same list.
					if ("users".equals(currentName)) {
						jp.nextToken();
						InternalInfo internalInfo = null;
						if (result.users == null) {
							result.users = new ArrayList<InternalInfo>();
						}

						while (jp.nextToken() != JsonToken.END_ARRAY) {
							internalInfo = InternalInfo.fromJsonParser(jp);
							if (internalInfo != null) {
								result.users.add(internalInfo);
							}
						}
					} else if ("tags".equals(currentName)) {
						jp.nextToken();
						if (result.tags == null) {
							result.tags = new ArrayList<String>();
						}
						// Each array element is stored by its text; null text is skipped.
						String value = null;
						while (jp.nextToken() != JsonToken.END_ARRAY) {
							value = jp.getText();
							if (value != null) {
								result.tags.add(value);
							}
						}
					} else if ("title".equals(currentName)) {
						jp.nextToken();
						result.title = jp.getText();
					} else if ("defaultImage".equals(currentName)) {
						jp.nextToken();
						result.defaultImage = MultiImageInfo.fromJsonParser(jp);
					} else {
						// On the FIELD_NAME token this call does nothing. The next pass lands on
						// the value, getCurrentName still reports the same key, so this branch
						// runs again and then skips a nested object or array whole.
						jp.skipChildren();
					}
				}
			}
		}
		return result;
	}

	/**
	 * Returns null on any failure, including a missing file, after printing the stack trace, so
	 * callers must check for null.
	 */
	public static BaseListResponse<RecommendRegisterInfo> loadSerializedList(
			File dataFile) {
		InputStream in = null;
		BufferedInputStream buf = null;
		try {
			in = new FileInputStream(dataFile);
			buf = new BufferedInputStream(in, 8192);
			JsonParser jp = new JsonFactory().createJsonParser(buf);
			BaseListResponse<RecommendRegisterInfo> response = new BaseListResponse<RecommendRegisterInfo>() {

				// A parse failure inside one entry yields null for that entry instead of aborting
				// the whole list.
				@Override
				public RecommendRegisterInfo getModelInfo(JsonParser jp) {
					try {
						return RecommendRegisterInfo.fromJsonParser(jp);
					} catch (JsonParseException e) {
						e.printStackTrace();
					} catch (IOException e) {
						e.printStackTrace();
					}
					return null;
				}

				@Override
				public void initModelInfo(RecommendRegisterInfo modelInfo) {
				}

			};
			// The parser is closed only on success, but the finally block closes both streams on
			// every path, even after the return.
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
			if (buf != null) {
				try {
					buf.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			if (in != null) {
				try {
					in.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		return null;
	}

	/**
	 * 默认图的PNG地址（Image_290尺寸），首次调用后缓存.
	 */
	public String getImageString() {
		// A cached address is returned without rebuilding it.
		if (imageString != null) {
			return imageString;
		}
		// With no default image the method returns null and tries again on the next call.
		if (defaultImage != null) {
			imageString = defaultImage.createImageUrlSize(
					MultiImageInfo.MultImageType.PNG, ImageSize.Image_290);
		}
		return imageString;
	}

}
