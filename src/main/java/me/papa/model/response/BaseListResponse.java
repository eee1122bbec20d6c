/*
 * Shared parser for paged list answers: a subclass names the key holding the list and turns each
 * element into a model through getModelInfo. parse walks the response object, sending the list key
 * to parseList and "stags" to parseStags, reading "timestamp" and "blockAuth", and offering every
 * other key to extraJsonParser. parseCache and parseCacheFile first find the "response" key in a
 * cached answer. Both list holders are created lazily, so each stays null when the answer lacks
 * its key.
 */
package me.papa.model.response;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;

import java.util.ArrayList;

import me.papa.model.StagInfo;
import me.papa.store.StagStore;

public abstract class BaseListResponse<T> {

	/**
	 * Holds the main list, its cursor and its hasMore flag; null until parseList meets a non-null
	 * value.
	 */
	protected LooseListResponse<T> looseListResponse;
	protected long timestamp;
	protected LooseListResponse<StagInfo> stags;
	protected boolean hasBlockAuth;

	/**
	 * Expects the parser on the list key's value. A null "list" value is passed over and the list
	 * is then set to an empty ArrayList; each kept model goes through initModelInfo before it is
	 * added.
	 */
	protected void parseList(JsonParser jp) throws IOException {
		if (jp.getCurrentToken() == JsonToken.VALUE_NULL)
			return;

		if (looseListResponse == null)
			looseListResponse = new LooseListResponse<T>();

		ArrayList<T> newArrayList = new ArrayList<T>();
		while (jp.nextToken() != JsonToken.END_OBJECT) {
			String name = jp.getCurrentName();
			if (name == null) {
				continue;
			}

			if ("list".equals(name)) {
				if (jp.nextToken() != JsonToken.VALUE_NULL)
				while (jp.nextToken() != JsonToken.END_ARRAY) {
					T model = getModelInfo(jp);
					if (model != null) {
						initModelInfo(model);
						newArrayList.add(model);
					}
				}
			}
			if ("nextCursorId".equals(name)) {
				if (jp.nextToken() != JsonToken.VALUE_NULL)
					looseListResponse.setNextCursorId(jp.getText());
			} else if ("hasMore".equals(name)) {
				jp.nextToken();
				looseListResponse.setHasMore(jp.getBooleanValue());
			} else {
				jp.skipChildren();
			}
		}
		looseListResponse.setList(newArrayList);
	}

	/**
	 * Besides the local list, every parsed stag is put into the StagStore singleton.
	 */
	protected void parseStags(JsonParser jp) throws IOException {
		if (jp.getCurrentToken() == JsonToken.VALUE_NULL)
			return;

		if (stags == null)
			stags = new LooseListResponse<StagInfo>();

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
						stagInfos.add(stag);
						StagStore.getInstance().put(stag);
					}
				}
			}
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
	 * Hook for extra keys, called with the current token on the field name or, after a value was
	 * read above, on that value. An override that doesn't move past an unknown key's value is
	 * called again on the value token with the same name.
	 */
	public void extraJsonParser(JsonParser jp, String name) throws IOException {

	}

	public LooseListResponse<T> getLooseListResponse() {
		return looseListResponse;
	}

	public abstract T getModelInfo(JsonParser jp);

	public LooseListResponse<StagInfo> getStags() {
		return stags;
	}

	public long getTimestamp() {
		return timestamp;
	}

	/**
	 * Hook run on each non-null model before it joins the list; it does nothing here.
	 */
	public void initModelInfo(T instance) {
	};

	public boolean isHasBlockAuth() {
		return hasBlockAuth;
	}

	/**
	 * resultKey must not be null, since every key is compared against it.
	 */
	public void parse(JsonParser jp, String resultKey)
			throws IOException {
		if (jp.nextToken() == JsonToken.VALUE_NULL)
			return;

		while (jp.nextToken() != JsonToken.END_OBJECT) {
			String name = jp.getCurrentName();
			if (name == null) {
				continue;
			}

			if (resultKey.equals(name)
					&& jp.getCurrentToken() != JsonToken.VALUE_NULL) {
				jp.nextToken();
				parseList(jp);
			} else {
				if ("timestamp".equals(name)) {
					jp.nextToken();
					timestamp = jp.getLongValue();
				}
				if ("stags".equals(name)
						&& jp.getCurrentToken() != JsonToken.VALUE_NULL) {
					jp.nextToken();
					parseStags(jp);
					// parseStags ends on the stags object's closing brace, so the hook and
					// skipChildren are skipped for that key.
					continue;
				}
				if ("blockAuth".equals(name)) {
					jp.nextToken();
					hasBlockAuth = jp.getBooleanValue();
				}
				extraJsonParser(jp, name);

				jp.skipChildren();
			}
		}

	}

	public void parseCache(JsonParser jp, String resultKey)
			throws IOException {

		while (jp.nextToken() != JsonToken.END_OBJECT) {
			String name = jp.getCurrentName();
			if (name == null) {
				continue;
			}
			if ("response".equals(name)) {
				parse(jp, resultKey);
			}
			jp.skipChildren();
		}
	}

	/**
	 * Fills this response from a cached answer in the file, its entries under resultKey, as
	 * parseCache does. Returns false on any failure, such as a missing file or bad JSON.
	 */
	public boolean parseCacheFile(File file, String resultKey) {
		try (InputStream in = new BufferedInputStream(new FileInputStream(file), 8192)) {
			JsonParser jp = new JsonFactory().createJsonParser(in);
			parseCache(jp, resultKey);
			jp.close();
			return true;
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}

	public void setHasBlockAuth(boolean hasBlockAuth) {
		this.hasBlockAuth = hasBlockAuth;
	}

	public void setLooseListResponse(LooseListResponse<T> looseListResponse) {
		this.looseListResponse = looseListResponse;
	}

	public void setStags(LooseListResponse<StagInfo> stags) {
		this.stags = stags;
	}

	public void setTimestamp(long timestamp) {
		this.timestamp = timestamp;
	}
}
