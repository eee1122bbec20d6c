/*
 * Parses a gift ranking response: a cursor-paged list of GiftIndexInfo entries, the visitor's and
 * user's own rank entries, and totals for gift count, giver count and price. loadSerializedList
 * reads a saved file through parseCache, which passes the top-level response field to parse. parse
 * dispatches each field and hands giftIndexes to parseGiftIndexList. The filterUser flag is read
 * while the list is parsed, so setFilterUser must be called before parse to drop entries.
 */
package me.papa.model.response;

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

import me.papa.model.GiftIndexInfo;

public class GiftRankListResponse {
	private LooseListResponse<GiftIndexInfo> giftIndices;
	private GiftIndexInfo rankVisiterInfo;
	private GiftIndexInfo userRank;
	private long giftCount;
	private long giftGiverCount;
	private long giftPrice;
	/**
	 * False by default, which keeps entries without a user; loadSerializedList does not set it.
	 */
	private boolean filterUser;

	private void parseGiftIndexList(JsonParser jp) throws IOException {
		if (jp.getCurrentToken() == JsonToken.VALUE_NULL) {
			return;
		}

		List<GiftIndexInfo> list = new ArrayList<GiftIndexInfo>();
		while (jp.nextToken() != JsonToken.END_OBJECT) {
			String fieldname = jp.getCurrentName();
			if (fieldname != null) {
				if ("list".equals(fieldname)) {
					jp.nextToken(); // START_ARRAY
					while (jp.nextToken() != JsonToken.END_ARRAY) {
						GiftIndexInfo info = GiftIndexInfo.fromJsonParser(jp);
						// An entry is dropped when parsing yields null or, with filterUser on,
						// when it has no user. For example, three entries with one lacking a user
						// leave two.
						if (info == null
								|| (filterUser && info.getUser() == null)) {
							continue;
						}
						list.add(info);
					}
				}
				if ("nextCursorId".equals(fieldname)) {
					if (jp.nextToken() != JsonToken.VALUE_NULL) {
						this.giftIndices.setNextCursorId(jp.getText());
					}
				} else if ("hasMore".equals(fieldname)) {
					jp.nextToken();
					this.giftIndices.setHasMore(jp.getBooleanValue());
				} else {
					jp.skipChildren();
				}
			}
		}
		this.giftIndices.setList(list);
	}

	/**
	 * Returns null if the file is missing or any parse error occurs, printing the exception.
	 * Streams are closed in finally, the parser only on success.
	 */
	public static GiftRankListResponse loadSerializedList(final File file) {
		InputStream bin = null;
		BufferedInputStream bis = null;
		JsonParser jp = null;
		GiftRankListResponse response = null;

		try {
			bin = new FileInputStream(file);
			bis = new BufferedInputStream(bin, 8192);
			JsonFactory jf = new JsonFactory();
			jp = jf.createJsonParser(bis);
			response = new GiftRankListResponse();
			response.parseCache(jp);
			jp.close();

		} catch (final FileNotFoundException fe) {
			fe.printStackTrace();
			response = null;
		} catch (final IOException ie) {
			ie.printStackTrace();
			response = null;
		} catch (final Exception e) {
			e.printStackTrace();
			response = null;
		} finally {
			if (bis != null) {
				try {
					bis.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			if (bin != null) {
				try {
					bin.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		return response;
	}

	public long getGiftCount() {
		return giftCount;
	}

	public long getGiftGiverCount() {
		return giftGiverCount;
	}

	public LooseListResponse<GiftIndexInfo> getGiftIndices() {
		return giftIndices;
	}

	public long getGiftPrice() {
		return giftPrice;
	}

	public GiftIndexInfo getRankVisiterInfo() {
		return rankVisiterInfo;
	}

	public GiftIndexInfo getUserRank() {
		return userRank;
	}

	public void parse(JsonParser jp) throws IOException {
		// Only the list holder is reset; ranks and totals keep earlier values when a response
		// omits them or is null.
		giftIndices = new LooseListResponse<GiftIndexInfo>();

		jp.nextToken();
		if (jp.getCurrentToken() == JsonToken.VALUE_NULL) {
			return;
		}

		while (jp.nextToken() != JsonToken.END_OBJECT) {
			String fieldname = jp.getCurrentName();
			if (fieldname != null) {
				if ("giftIndexes".equals(fieldname)
						&& jp.getCurrentToken() != JsonToken.VALUE_NULL) {
					jp.nextToken();
					parseGiftIndexList(jp);
				} else if ("visiterRank".equals(fieldname)
						&& jp.getCurrentToken() != JsonToken.VALUE_NULL) {
					jp.nextToken();
					// Both single rank entries are marked visited through setVisited(true); a null
					// parse result leaves the field null.
					rankVisiterInfo = GiftIndexInfo.fromJsonParser(jp);
					if (rankVisiterInfo != null) {
						rankVisiterInfo.setVisited(true);
					}
				} else if ("userRank".equals(fieldname)
						&& jp.getCurrentToken() != JsonToken.VALUE_NULL) {
					jp.nextToken();
					userRank = GiftIndexInfo.fromJsonParser(jp);
					if (userRank != null) {
						userRank.setVisited(true);
					}
				} else if ("giftCount".equals(fieldname)
						&& jp.getCurrentToken() != JsonToken.VALUE_NULL) {
					jp.nextToken();
					giftCount = jp.getLongValue();
				} else if ("userCount".equals(fieldname)
						&& jp.getCurrentToken() != JsonToken.VALUE_NULL) {
					jp.nextToken();
					giftGiverCount = jp.getLongValue();
				} else if ("giftPrice".equals(fieldname)
						&& jp.getCurrentToken() != JsonToken.VALUE_NULL) {
					jp.nextToken();
					giftPrice = jp.getLongValue();
				} else {
					jp.skipChildren();
				}
			}
		}
	}

	public void parseCache(JsonParser jp) throws IOException {
		// Stops at the end of the top-level object or of input. Only response is parsed, and
		// skipChildren skips the object or array values of other fields.
		while (jp.nextToken() != JsonToken.END_OBJECT && jp.hasCurrentToken()) {
			String fieldname = jp.getCurrentName();
			if (fieldname != null) {
				if ("response".equals(fieldname)) {
					parse(jp);
				}
				jp.skipChildren();
			}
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

	public void setGiftIndices(LooseListResponse<GiftIndexInfo> giftIndices) {
		this.giftIndices = giftIndices;
	}

	public void setGiftPrice(long giftPrice) {
		this.giftPrice = giftPrice;
	}
}
