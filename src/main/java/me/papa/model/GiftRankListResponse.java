/*
 * Reads a gift ranking response with Jackson's streaming parser: a paged list of gift index
 * entries, the visitor's and the user's own rank entries, and totals for gifts, givers and price.
 * parse walks the response fields and hands the "giftIndexes" object to parseGiftIndices, which
 * drops entries without a user when filterUser is set. loadSerializedList reads the same data from
 * a file whose root object wraps it under "response", reaching it through parseCache.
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

public class GiftRankListResponse {
	private LooseListResponse<GiftIndexInfo> giftIndices;
	/**
	 * Read by parseGiftIndices, so it must be set before parse to have any effect.
	 */
	private boolean filterUser;
	private GiftIndexInfo rankVisiterInfo;
	private GiftIndexInfo userRank;
	/**
	 * parse does not reset these totals; each keeps its old value, 0 on a new object, when its
	 * field is absent or null.
	 */
	private long giftCount;
	/**
	 * Filled from the JSON field "userCount".
	 */
	private long giftGiverCount;
	private long giftPrice;

	private void parseGiftIndices(JsonParser jp)
			throws IOException {
		if (jp.getCurrentToken() == JsonToken.VALUE_NULL) {
			return;
		}
		List<GiftIndexInfo> giftIndexList = new ArrayList<GiftIndexInfo>();
		while (jp.nextToken() != JsonToken.END_OBJECT) {
			String fieldname = jp.getCurrentName();
			if (fieldname == null)
				continue;
			if ("list".equals(fieldname)) {
				jp.nextToken();
				while (jp.nextToken() != JsonToken.END_ARRAY) {
					GiftIndexInfo giftIndex = GiftIndexInfo.fromJsonParser(
							jp);
					// Reduces to: keep non-null entries and, when filterUser is true, only those
					// whose getUser() is non-null; e.g. with filterUser true an entry without a
					// user is skipped.
					if (giftIndex != null
							&& (!this.filterUser || (this.filterUser
									&& giftIndex != null && giftIndex
										.getUser() != null))) {
						giftIndexList.add(giftIndex);
					}
				}
			}
			// Not chained to the "list" branch, so after the list the last else calls skipChildren
			// on END_ARRAY, a no-op.
			if ("nextCursorId".equals(fieldname)) {
				if (jp.nextToken() != JsonToken.VALUE_NULL) {
					this.giftIndices.setNextCursorId(jp.getText());
				}
			} else {
				if ("hasMore".equals(fieldname)) {
					jp.nextToken();
					this.giftIndices.setHasMore(jp.getBooleanValue());
				} else {
					jp.skipChildren();
				}
			}
		}
		this.giftIndices.setList(giftIndexList);
	}

	/**
	 * The object built here keeps filterUser false, so cached entries are not filtered; any
	 * exception prints its stack trace and yields null, and finally closes both streams.
	 */
	public static GiftRankListResponse loadSerializedList(File file) {
		InputStream is = null;
		BufferedInputStream bis = null;
		try {
			is = new FileInputStream(file);
			bis = new BufferedInputStream(is, 8192);
			JsonFactory jf = new JsonFactory();
			JsonParser jp = jf.createJsonParser(bis);
			GiftRankListResponse response = new GiftRankListResponse();
			response.parseCache(jp);
			jp.close();
			return response;
		} catch (FileNotFoundException fex) {
			fex.printStackTrace();
			return null;
		} catch (IOException ioex) {
			ioex.printStackTrace();
			return null;
		} catch (Exception ex) {
			ex.printStackTrace();
			return null;
		} finally {
			if (bis != null) {
				try {
					bis.close();
				} catch (IOException ioex) {
					ioex.printStackTrace();
				}
			}
			if (is != null) {
				try {
					is.close();
				} catch (IOException ioex) {
					ioex.printStackTrace();
				}
			}
		}
	}

	public long getGiftCount() {
		return this.giftCount;
	}

	public long getGiftGiverCount() {
		return this.giftGiverCount;
	}

	public LooseListResponse<GiftIndexInfo> getGiftIndices() {
		return this.giftIndices;
	}

	public long getGiftPrice() {
		return this.giftPrice;
	}

	public GiftIndexInfo getRankVisiterInfo() {
		return this.rankVisiterInfo;
	}

	public GiftIndexInfo getUserRank() {
		return this.userRank;
	}

	public void parse(JsonParser jp) throws IOException {
		// Only giftIndices is replaced per call; rank entries and totals carry over when their
		// fields are absent.
		this.giftIndices = new LooseListResponse<GiftIndexInfo>();
		jp.nextToken();
		if (jp.getCurrentToken() != JsonToken.VALUE_NULL) {
			while (jp.nextToken() != JsonToken.END_OBJECT) {
				String fieldname = jp.getCurrentName();
				if (fieldname == null) {
					continue;
				}
				if (("giftIndexes".equals(fieldname))
						&& (jp.getCurrentToken() != JsonToken.VALUE_NULL)) {
					jp.nextToken();
					parseGiftIndices(jp);
				} else if (("visiterRank".equals(fieldname))
						&& (jp.getCurrentToken() != JsonToken.VALUE_NULL)) {
					jp.nextToken();
					// A parsed rank entry is marked visited; a null result leaves the field null.
					// userRank below follows the same rule.
					this.rankVisiterInfo = GiftIndexInfo.fromJsonParser(jp);
					if (this.rankVisiterInfo != null)
						this.rankVisiterInfo.setVisited(true);
				} else if (("userRank".equals(fieldname))
						&& (jp.getCurrentToken() != JsonToken.VALUE_NULL)) {
					jp.nextToken();
					this.userRank = GiftIndexInfo.fromJsonParser(jp);
					if (this.userRank != null)
						this.userRank.setVisited(true);
				} else if ("giftCount".equals(fieldname)) {
					if (jp.nextToken() != JsonToken.VALUE_NULL)
						this.giftCount = jp.getLongValue();
				} else if ("userCount".equals(fieldname)) {
					if (jp.nextToken() != JsonToken.VALUE_NULL)
						this.giftGiverCount = jp.getLongValue();
				} else if ("giftPrice".equals(fieldname)) {
					if (jp.nextToken() != JsonToken.VALUE_NULL)
						this.giftPrice = jp.getLongValue();
				} else {
					jp.skipChildren();
				}
			}
		}
	}

	/**
	 * Expects {"response":{...}}; the nameless root START_OBJECT is skipped, and skipChildren
	 * after parse sits on the response's END_OBJECT and does nothing.
	 */
	public void parseCache(JsonParser jp) throws IOException {
		while (jp.nextToken() != JsonToken.END_OBJECT) {
			String fieldname = jp.getCurrentName();
			if (fieldname == null) {
				continue;
			}
			if ("response".equals(fieldname)) {
				parse(jp);
			}
			jp.skipChildren();
		}
	}

	public void setFilterUser(boolean filterUser) {
		this.filterUser = filterUser;
	}

	public void setGiftCount(long giftCount) {
		this.giftCount = giftCount;
	}

	public void setGiftGiverCount(long giftGiverCount) {
		this.giftGiverCount = giftGiverCount;
	}

	public void setGiftIndices(
			LooseListResponse<GiftIndexInfo> giftIndices) {
		this.giftIndices = giftIndices;
	}

	public void setGiftPrice(long giftPrice) {
		this.giftPrice = giftPrice;
	}
}
