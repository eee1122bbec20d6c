/*
 * Turns a JSON answer holding timeline ads, recommended ads and stags into one object, and can
 * rebuild it from a cached file. loadSerializedList opens the file and calls parseCache, which
 * finds the "response" key and hands it to parse. parse creates the three list holders, then sends
 * "timelineAds" and "recommendAds" through parseTimelineAds and "stags" through parseStags.
 * parseStags writes into the stags field, so it relies on parse having created that holder first;
 * it also puts every stag it reads into the StagStore singleton.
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
import java.io.Serializable;
import java.util.ArrayList;

import me.papa.model.FeedAdItemInfo;
import me.papa.model.StagInfo;
import me.papa.store.StagStore;

public class AdTimelineResponse implements Serializable {

	private static final long serialVersionUID = 1313381369688406996L;
	private LooseListResponse<FeedAdItemInfo> timelineAds;
	private boolean timelineShowClose;
	/**
	 * Stays at 0, or at its earlier value, when "ttl" is missing or null.
	 */
	private int ttl;
	private LooseListResponse<StagInfo> stags;
	private LooseListResponse<FeedAdItemInfo> recommendAds;
	private boolean recommendShowClose;

	/**
	 * Expects the parser on the stags value and returns at once on null. Otherwise it walks that
	 * object's keys up to its closing brace, collecting non-null StagInfo entries from "list" and
	 * writing the paging keys into the stags holder.
	 */
	private void parseStags(JsonParser jp) throws IOException {
		if (jp.getCurrentToken() == JsonToken.VALUE_NULL)
			return;

		ArrayList<StagInfo> stagInfos = new ArrayList<StagInfo>();
		while (jp.nextToken() != JsonToken.END_OBJECT) {
			String name = jp.getCurrentName();
			if (name == null) {
				continue;
			}
			if ("list".equals(name)) {
				jp.nextToken();
				while (jp.nextToken() != JsonToken.END_ARRAY) {
					StagInfo stag = StagInfo.fromJsonParser(jp);
					if (stag != null) {
						StagStore.getInstance().put(stag);
						stagInfos.add(stag);
					}
				}
			}
			// After the "list" branch the parser sits on END_ARRAY, so control reaches the else
			// branch, where skipChildren does nothing.
			if ("nextCursorId".equals(name)) {
				if (jp.nextToken() != JsonToken.VALUE_NULL)
					stags.setNextCursorId(jp.getText());
			} else if ("hasMore".equals(name)) {
				jp.nextToken();
				stags.setHasMore(jp.getBooleanValue());
			} else {
				jp.skipChildren();
			}
		}
		stags.setList(stagInfos);
	}

	/**
	 * Same walk as parseStags, but it fills the holder passed in, so it serves both ad lists; ads
	 * are not put into any store.
	 */
	private void parseTimelineAds(JsonParser jp,
			LooseListResponse<FeedAdItemInfo> timelineAds)
			throws IOException {
		if (jp.getCurrentToken() == JsonToken.VALUE_NULL)
			return;
		ArrayList<FeedAdItemInfo> timelineAdInfos = new ArrayList<FeedAdItemInfo>();
		while (jp.nextToken() != JsonToken.END_OBJECT) {
			String name = jp.getCurrentName();
			if (name == null) {
				continue;
			}
			if ("list".equals(name)) {
				jp.nextToken();
				while (jp.nextToken() != JsonToken.END_ARRAY) {
					FeedAdItemInfo feedAd = FeedAdItemInfo.fromJsonParser(jp);
					if (feedAd != null) {
						timelineAdInfos.add(feedAd);
					}
				}
			}
			if ("nextCursorId".equals(name)) {
				if (jp.nextToken() != JsonToken.VALUE_NULL)
					timelineAds.setNextCursorId(jp.getText());
			} else if ("hasMore".equals(name)) {
				jp.nextToken();
				timelineAds.setHasMore(jp.getBooleanValue());
			} else {
				jp.skipChildren();
			}
		}
		timelineAds.setList(timelineAdInfos);
	}

	/**
	 * Returns null when the file can't be opened or any exception escapes parsing. A file without
	 * a "response" key gives a response whose holders are all null.
	 */
	public static AdTimelineResponse loadSerializedList(final File cacheFile) {
		AdTimelineResponse result = null;
		InputStream inputStream = null;
		BufferedInputStream bis = null;
		try {
			inputStream = new FileInputStream(cacheFile);
			bis = new BufferedInputStream(inputStream, 8192);
			JsonParser parser = new JsonFactory().createJsonParser(bis);
			result = new AdTimelineResponse();
			result.parseCache(parser);
			parser.close();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
			return null;
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		} finally {
			if (bis != null) {
				try {
					bis.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}

			if (inputStream != null) {
				try {
					inputStream.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		return result;
	}

	public LooseListResponse<FeedAdItemInfo> getRecommendAds() {
		return recommendAds;
	}

	public boolean getRecommendShowClose() {
		return recommendShowClose;
	}

	public LooseListResponse<StagInfo> getStags() {
		return stags;
	}

	public LooseListResponse<FeedAdItemInfo> getTimelineAds() {
		return timelineAds;
	}

	public boolean getTimelineShowClose() {
		return timelineShowClose;
	}

	public int getTtl() {
		return ttl;
	}

	/**
	 * Expects the parser on the "response" field name; the first nextToken moves to its value, and
	 * a null value leaves the three new holders untouched.
	 */
	public void parse(JsonParser jp) throws IOException {
		timelineAds = new LooseListResponse<FeedAdItemInfo>();
		stags = new LooseListResponse<StagInfo>();
		recommendAds = new LooseListResponse<FeedAdItemInfo>();

		jp.nextToken();

		if (jp.getCurrentToken() == JsonToken.VALUE_NULL)
			return;

		// An unknown key passes through this loop twice, first on the field name and then on its
		// value, and skipChildren jumps past a nested object or array on the second pass.
		while (jp.nextToken() != JsonToken.END_OBJECT) {
			String name = jp.getCurrentName();
			if (name == null) {
				continue;
			}
			// The null tests on "timelineAds" and "stags" see the FIELD_NAME token, not the value.
			// A null "timelineAds" or "stags" value is caught by the sub-parser's own check instead.
			if ("timelineShowClose".equals(name)) {
				if (jp.nextToken() != JsonToken.VALUE_NULL)
					timelineShowClose = jp.getBooleanValue();
			} else if ("ttl".equals(name)) {
				if (jp.nextToken() != JsonToken.VALUE_NULL)
					ttl = jp.getIntValue();
			} else if ("timelineAds".equals(name)
					&& jp.getCurrentToken() != JsonToken.VALUE_NULL) {
				jp.nextToken();
				parseTimelineAds(jp, timelineAds);
			} else if ("recommendShowClose".equals(name)) {
				jp.nextToken();
				recommendShowClose = jp.getBooleanValue();
			} else if ("recommendAds".equals(name)) {
				jp.nextToken();
				parseTimelineAds(jp, recommendAds);
			} else if ("stags".equals(name)
					&& jp.getCurrentToken() != JsonToken.VALUE_NULL) {
				jp.nextToken();
				parseStags(jp);
			} else {
				jp.skipChildren();
			}
		}

	}

	/**
	 * The unnamed root START_OBJECT is passed over by the null-name test. After parse stops on the
	 * response's closing brace, skipChildren has nothing to skip.
	 */
	public void parseCache(JsonParser jp) throws IOException {
		while (jp.nextToken() != JsonToken.END_OBJECT) {
			String name = jp.getCurrentName();
			if (name == null) {
				continue;
			}
			if ("response".equals(name)) {
				parse(jp);
			}
			jp.skipChildren();
		}
	}

	public void setStags(LooseListResponse<StagInfo> stags) {
		this.stags = stags;
	}

	public void setTimelineAds(LooseListResponse<FeedAdItemInfo> timelineAds) {
		this.timelineAds = timelineAds;
	}

	public void setTimelineShowClose(boolean timelineShowClose) {
		this.timelineShowClose = timelineShowClose;
	}

	public void setTtl(int ttl) {
		this.ttl = ttl;
	}
}
