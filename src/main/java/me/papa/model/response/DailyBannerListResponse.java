/*
 * Parses a daily-banner JSON payload into a ttl and two cursor-paged lists: banner templates
 * (tpls) and stags. loadSerializedList opens a saved file, and parseCache finds the top-level
 * response field and passes it to parse. parse creates fresh list holders and sends the tpls and
 * stags objects to their own readers. Each reader fills a local list, copies nextCursorId and
 * hasMore onto its holder, and sets the list at the end. Parsed stags are also put into the shared
 * StagStore.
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

import me.papa.model.DailyBannerInfo;
import me.papa.model.StagInfo;
import me.papa.store.StagStore;

public class DailyBannerListResponse {
	private int ttl;
	private LooseListResponse<DailyBannerInfo> tpls;
	private LooseListResponse<StagInfo> stags;

	/**
	 * Reads one paged object whose list array holds banners, dropping null entries from
	 * fromJsonParser. The tpls holder must already exist, which parse guarantees. After the list
	 * branch the parser sits on END_ARRAY, so the else branch's skipChildren leaves it in place.
	 */
	private void parseTplList(JsonParser jp) throws IOException {
		if (jp.getCurrentToken() == JsonToken.VALUE_NULL) {
			return;
		}

		List<DailyBannerInfo> list = new ArrayList<DailyBannerInfo>();
		while (jp.nextToken() != JsonToken.END_OBJECT) {
			String fieldname = jp.getCurrentName();
			if (fieldname != null) {
				if ("list".equals(fieldname)) {
					jp.nextToken(); // START_ARRAY
					while (jp.nextToken() != JsonToken.END_ARRAY) {
						DailyBannerInfo info = DailyBannerInfo.fromJsonParser(jp);
						if (info != null) {
							list.add(info);
						}
					}
				}
				if ("nextCursorId".equals(fieldname)) {
					// A null cursor leaves the holder's nextCursorId as it was.
					if (jp.nextToken() != JsonToken.VALUE_NULL) {
						this.tpls.setNextCursorId(jp.getText());
					}
				} else if ("hasMore".equals(fieldname)) {
					jp.nextToken();
					this.tpls.setHasMore(jp.getBooleanValue());
				} else {
					jp.skipChildren();
				}
			}
		}
		this.tpls.setList(list);
	}

	private void parseStagList(JsonParser jp) throws IOException {
		if (jp.getCurrentToken() == JsonToken.VALUE_NULL) {
			return;
		}

		List<StagInfo> list = new ArrayList<StagInfo>();
		StagInfo info;
		while (jp.nextToken() != JsonToken.END_OBJECT) {
			String fieldname = jp.getCurrentName();
			if (fieldname != null) {
				if ("list".equals(fieldname)) {
					jp.nextToken(); // START_ARRAY
					while (jp.nextToken() != JsonToken.END_ARRAY) {
						info = StagInfo.fromJsonParser(jp);
						if (info != null) {
							// Each stag is registered in the shared StagStore as it is read,
							// before it is added to this response's list.
							StagStore.getInstance().put(info);
							list.add(info);
						}
					}
				}
				if ("nextCursorId".equals(fieldname)) {
					if (jp.nextToken() != JsonToken.VALUE_NULL) {
						this.stags.setNextCursorId(jp.getText());
					}
				} else if ("hasMore".equals(fieldname)) {
					jp.nextToken();
					this.stags.setHasMore(jp.getBooleanValue());
				} else {
					jp.skipChildren();
				}
			}
		}
		this.stags.setList(list);
	}

	/**
	 * Returns null when the file is missing, unreadable or malformed; any exception is printed and
	 * swallowed. Both streams are closed in finally, while the parser is closed only after a
	 * successful parse.
	 */
	public static DailyBannerListResponse loadSerializedList(final File file) {
		InputStream bin = null;
		BufferedInputStream bis = null;
		JsonParser jp = null;
		DailyBannerListResponse response = null;

		try {
			bin = new FileInputStream(file);
			bis = new BufferedInputStream(bin, 8192);
			JsonFactory jf = new JsonFactory();
			jp = jf.createJsonParser(bis);
			response = new DailyBannerListResponse();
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

	public LooseListResponse<StagInfo> getStags() {
		return stags;
	}

	public LooseListResponse<DailyBannerInfo> getTpls() {
		return tpls;
	}

	public int getTtl() {
		return ttl;
	}

	public void parse(JsonParser jp) throws IOException {
		// Fresh holders are made before the null check, so after any call both getters return
		// non-null objects, even when the response is null.
		tpls = new LooseListResponse<DailyBannerInfo>();
		stags = new LooseListResponse<StagInfo>();

		jp.nextToken();
		if (jp.getCurrentToken() == JsonToken.VALUE_NULL) {
			return;
		}

		while (jp.nextToken() != JsonToken.END_OBJECT) {
			String fieldname = jp.getCurrentName();
			if (fieldname != null) {
				if ("ttl".equals(fieldname)
						&& jp.getCurrentToken() != JsonToken.VALUE_NULL) {
					jp.nextToken();
					ttl = jp.getIntValue();
				} else if ("tpls".equals(fieldname)
						&& jp.getCurrentToken() != JsonToken.VALUE_NULL) {
					jp.nextToken();
					parseTplList(jp);
				} else if ("stags".equals(fieldname)
						&& jp.getCurrentToken() != JsonToken.VALUE_NULL) {
					jp.nextToken();
					parseStagList(jp);
				} else {
					jp.skipChildren();
				}
			}
		}
	}

	public void parseCache(JsonParser jp) throws IOException {
		// Walks the top-level object of a cached file, and hasCurrentToken stops the loop if input
		// ends early. Only the response field is parsed; skipChildren skips object or array values
		// of other fields.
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

	public void setStags(LooseListResponse<StagInfo> stags) {
		this.stags = stags;
	}

	public void setTpls(LooseListResponse<DailyBannerInfo> tpls) {
		this.tpls = tpls;
	}

	public void setTtl(int ttl) {
		this.ttl = ttl;
	}
}
