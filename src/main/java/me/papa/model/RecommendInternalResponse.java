/*
 * Parses a response holding four recommendation lists, keyed mobile, weibo, renren and qqconnect,
 * into four LooseListResponse holders. parse resets all four to empty holders. For each known key
 * it steps onto the value and calls parseList, which fills that holder's items, next cursor and
 * hasMore flag. Unknown keys are skipped.
 */
package me.papa.model;

import java.io.IOException;
import android.annotation.SuppressLint;

import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;

import java.util.ArrayList;
import java.util.List;

public class RecommendInternalResponse {

	private LooseListResponse<RecommendInternalInfo> mobile;

	private LooseListResponse<RecommendInternalInfo> weibo;

	private LooseListResponse<RecommendInternalInfo> renren;

	private LooseListResponse<RecommendInternalInfo> qqconnect;

	/**
	 * Four column names, paired with sortOrder, which orders rows by sort_key and then by
	 * contact_id under localized collation.
	 */
	@SuppressLint("InlinedApi")
	protected String[] projection = new String[] { "data1",
			"display_name", "contact_id", "sort_key" };

	protected String sortOrder = "sort_key COLLATE LOCALIZED asc, "
			+ "contact_id COLLATE LOCALIZED";

	public LooseListResponse<RecommendInternalInfo> getMobile() {
		return mobile;
	}

	public LooseListResponse<RecommendInternalInfo> getQqconnect() {
		return qqconnect;
	}

	public LooseListResponse<RecommendInternalInfo> getRenren() {
		return renren;
	}

	public LooseListResponse<RecommendInternalInfo> getWeibo() {
		return weibo;
	}

	/**
	 * Expects the parser to sit just before the response value. If that value is a JSON null, all
	 * four holders stay empty, with null lists rather than null holders.
	 */
	public void parse(JsonParser jp) throws IOException {
		String field_name;
		mobile = new LooseListResponse<RecommendInternalInfo>();
		weibo = new LooseListResponse<RecommendInternalInfo>();
		renren = new LooseListResponse<RecommendInternalInfo>();
		qqconnect = new LooseListResponse<RecommendInternalInfo>();
		jp.nextToken();
		if (jp.getCurrentToken() == JsonToken.VALUE_NULL) {
			return;
		}
		while (jp.nextToken() != JsonToken.END_OBJECT) {
			field_name = jp.getCurrentName();
			if (field_name == null) {
				continue;
			}
			if ("mobile".equals(field_name)
					&& jp.getCurrentToken() != JsonToken.VALUE_NULL) {
				// Steps from the field name onto the nested object so parseList starts on its
				// START_OBJECT.
				jp.nextToken();
				parseList(jp, mobile);
				continue;
			}
			if ("weibo".equals(field_name)
					&& jp.getCurrentToken() != JsonToken.VALUE_NULL) {
				jp.nextToken();
				parseList(jp, weibo);
				continue;
			}
			if ("renren".equals(field_name)
					&& jp.getCurrentToken() != JsonToken.VALUE_NULL) {
				jp.nextToken();
				parseList(jp, renren);
				continue;
			}
			if ("qqconnect".equals(field_name)
					&& jp.getCurrentToken() != JsonToken.VALUE_NULL) {
				jp.nextToken();
				parseList(jp, qqconnect);
				continue;
			}
			jp.skipChildren();
		}
	}

	public void setMobile(LooseListResponse<RecommendInternalInfo> mobile) {
		this.mobile = mobile;
	}

	public void setQqconnect(LooseListResponse<RecommendInternalInfo> qqconnect) {
		this.qqconnect = qqconnect;
	}

	public void setRenren(LooseListResponse<RecommendInternalInfo> renren) {
		this.renren = renren;
	}

	public void setWeibo(LooseListResponse<RecommendInternalInfo> weibo) {
		this.weibo = weibo;
	}

	/**
	 * Reads one nested object with list, nextCursorId and hasMore fields into o. The item list is
	 * stored only when the object ends, so an object without a list key still yields an empty
	 * list. A null value returns early and leaves o's list null. Items that
	 * RecommendInternalInfo.fromJsonParser returns as null are dropped.
	 */
	private void parseList(JsonParser jp, LooseListResponse<RecommendInternalInfo> o) throws IOException {
		String field_name;
		List<RecommendInternalInfo> list;
		RecommendInternalInfo item;
		if (jp.getCurrentToken() == JsonToken.VALUE_NULL) {
			return;
		}
		list = new ArrayList<RecommendInternalInfo>();
		while (jp.nextToken() != JsonToken.END_OBJECT) {
			field_name = jp.getCurrentName();
			if (field_name == null) {
				continue;
			}
			if ("list".equals(field_name)) {
				// move to start of array
				jp.nextToken();
				while (jp.nextToken() != JsonToken.END_ARRAY) {
					item = RecommendInternalInfo.fromJsonParser(jp);
					if (item != null) {
						list.add(item);
					}
				}
			}
			if ("nextCursorId".equals(field_name)) {
				// A null cursor leaves the previous cursor in place.
				if (jp.nextToken() != JsonToken.VALUE_NULL) {
					o.setNextCursorId(jp.getText());
				}
				continue;
			}
			if ("hasMore".equals(field_name)) {
				jp.nextToken();
				o.setHasMore(jp.getBooleanValue());
				continue;
			}
			jp.skipChildren();
		}
		o.setList(list);
	}

}
