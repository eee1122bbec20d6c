/*
 * Reads a JSON response object into a BaseListResponse of CoPublishTemplateInfo items plus a list
 * of DailyBannerInfo banners. In one pass, the field named by listKey goes to the inherited
 * parseList and the stags field goes to parseStags. Banners are built here, and timestamp and
 * blockAuth are stored in inherited fields. Every field name is also passed to extraJsonParser, so
 * subclasses can read more values.
 */
package me.papa.model.response;

import java.io.IOException;
import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;

import java.util.ArrayList;
import java.util.List;

import me.papa.model.CoPublishTemplateInfo;
import me.papa.model.DailyBannerInfo;

public abstract class CoPublishTemplateResponse extends
		BaseListResponse<CoPublishTemplateInfo> {
	private List<DailyBannerInfo> banners;

	public List<DailyBannerInfo> getBanners() {
		return banners;
	}

	@Override
	public void parse(JsonParser jp, String listKey)
			throws IOException {
		// A null response leaves every field unset. Otherwise the next token is the response
		// object, and a literal null there also ends parsing with nothing read.
		if (jp.getCurrentToken() == JsonToken.VALUE_NULL) {
			return;
		}

		jp.nextToken();
		if (jp.getCurrentToken() == JsonToken.VALUE_NULL) {
			return;
		}
		while (jp.nextToken() != JsonToken.END_OBJECT) {
			String fieldname = jp.getCurrentName();
			if (fieldname != null) {
				if (listKey.equals(fieldname)
						&& jp.getCurrentToken() != JsonToken.VALUE_NULL) {
					jp.nextToken();
					parseList(jp);
					continue;
				}
				if ("banners".equals(fieldname)
						&& jp.getCurrentToken() != JsonToken.VALUE_NULL) {
					// Banners are collected in a fresh list and replace the field only after the
					// whole array has been read, so a null value keeps the previous banners.
					List<DailyBannerInfo> bannerList = new ArrayList<DailyBannerInfo>();
					jp.nextToken(); // START_ARRAY
					if (jp.getCurrentToken() == JsonToken.VALUE_NULL) {
						continue;
					}
					while (jp.nextToken() != JsonToken.END_ARRAY) {
						DailyBannerInfo bannerInfo = DailyBannerInfo
								.fromJsonParser(jp);
						if (bannerInfo != null) {
							bannerList.add(bannerInfo);
						}
					}
					this.banners = bannerList;
					continue;
				}
				if ("stags".equals(fieldname)
						&& jp.getCurrentToken() != JsonToken.VALUE_NULL) {
					jp.nextToken();
					parseStags(jp);
					continue;
				}
				if ("timestamp".equals(fieldname)) {
					jp.nextToken();
					timestamp = jp.getLongValue();
				} else if ("blockAuth".equals(fieldname)) {
					jp.nextToken();
					hasBlockAuth = jp.getBooleanValue();
				}
				// Every named token, timestamp and blockAuth included, reaches the subclass hook.
				// skipChildren then skips an unread object or array value and does nothing on a
				// scalar.
				extraJsonParser(jp, fieldname);
				jp.skipChildren();
			}
		}
	}

	public void setBanner(List<DailyBannerInfo> banners) {
		this.banners = banners;
	}
}
