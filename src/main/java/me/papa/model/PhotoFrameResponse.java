/*
 * Reads a cached JSON document of photo frames from a file into a frame list and a ttl value.
 * loadSerializedList opens the file, builds a Jackson parser and calls parseCache, which walks the
 * top object and hands the response field to parse. parse then fills frames from the frames array
 * and ttl from its number.
 */
package me.papa.model;

import com.fasterxml.jackson.core.JsonFactory;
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

public class PhotoFrameResponse {

	private LooseListResponse<PhotoFrameInfo> frames;

	private int ttl;
	
	/**
	 * Returns null if the file is missing, unreadable or fails to parse; errors are only printed,
	 * and the finally block closes whichever streams were opened.
	 */
	public static PhotoFrameResponse loadSerializedList(File file) {
		InputStream is = null;
		BufferedInputStream bis = null;
		try {
			is = new FileInputStream(file);
			// 8 * 1024 gives an 8192-byte read buffer.
			bis = new BufferedInputStream(is, 8 * 1024);
			JsonParser jp;
			PhotoFrameResponse ret;
			jp = new JsonFactory().createJsonParser(bis);
			ret = new PhotoFrameResponse();
			ret.parseCache(jp);
			jp.close();
			return ret;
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

	public LooseListResponse<PhotoFrameInfo> getFrames() {
		return frames;
	}

	public int getTtl() {
		return ttl;
	}

	/**
	 * Expects the parser to sit just before the response value, since the first nextToken moves
	 * onto it; a JSON null there leaves frames as an empty holder with no list and ttl unchanged.
	 * Items that PhotoFrameInfo.fromJsonParser returns as null are dropped.
	 */
	public void parse(JsonParser jp) throws IOException {
		PhotoFrameInfo item;
		List<PhotoFrameInfo> list;
		String field_name;
		frames = new LooseListResponse<PhotoFrameInfo>();
		jp.nextToken();
		if (jp.getCurrentToken() == JsonToken.VALUE_NULL) {
			return;
		}
		while (jp.nextToken() != JsonToken.END_OBJECT) {
			field_name = jp.getCurrentName();
			if (field_name == null) {
				continue;
			}
			if ("ttl".equals(field_name)
					&& jp.nextToken() != JsonToken.VALUE_NULL) {
				ttl = jp.getIntValue();
				continue;
			}
			if ("frames".equals(field_name)
					// move to '['
					&& jp.nextToken() != JsonToken.VALUE_NULL) {
				// frames gets a list only when this field holds an array, and an empty array gives an
				// empty list.
				list = new ArrayList<PhotoFrameInfo>();
				while (jp.nextToken() != JsonToken.END_ARRAY) {
					item = PhotoFrameInfo.fromJsonParser(jp);
					if (item != null) {
						list.add(item);
					}
				}
				frames.setList(list);
			}
			jp.skipChildren();
		}
	}

	/**
	 * Starts on a fresh parser, so the first token is the outer START_OBJECT, whose name is null
	 * and is passed over; nested values of any other field are skipped whole.
	 */
	public void parseCache(JsonParser jp) throws IOException {
		String field_name;
		while (jp.nextToken() != JsonToken.END_OBJECT) {
			field_name = jp.getCurrentName();
			if (field_name == null) {
				continue;
			}
			if ("response".equals(field_name)) {
				parse(jp);
			}
			jp.skipChildren();
		}
	}

	public void setFrames(LooseListResponse<PhotoFrameInfo> frames) {
		this.frames = frames;
	}

	public void setTtl(int ttl) {
		this.ttl = ttl;
	}
	
}
