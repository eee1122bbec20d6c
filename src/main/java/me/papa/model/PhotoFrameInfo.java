/*
 * Describes a photo frame: an id, a background image with its width and height, a list of Sticker
 * objects and a MultiImageInfo button image, all filled by streaming JSON through fromJsonParser.
 * The background size starts at 640 by 640 and keeps that default when the JSON omits it or gives
 * null.
 */
package me.papa.model;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class PhotoFrameInfo {
	private String id;
	private String bgImage;
	private int bgImageW = 640;
	private int bgImageH = 640;
	private List<Sticker> stickers;
	private MultiImageInfo btnImage;
	
	/**
	 * Returns null for a JSON null or an empty object. For each known key it advances to the value
	 * and ignores a JSON null, so the field keeps its default (640 for the sizes, null otherwise).
	 */
	public static PhotoFrameInfo fromJsonParser(JsonParser jp) throws IOException {
		PhotoFrameInfo lInfo = null;
		JsonToken lToken = jp.getCurrentToken();
		if (lToken != JsonToken.VALUE_NULL) {
			while (jp.nextToken() != JsonToken.END_OBJECT) {
				String lKey = jp.getCurrentName();
				if (lKey == null) {
					continue;
				}
				if (lInfo == null) {
					lInfo = new PhotoFrameInfo();
				}
				if ("id".equals(lKey)) {
					JsonToken lValueToken = jp.nextToken();
					if (lValueToken != JsonToken.VALUE_NULL) {
						lInfo.setId(jp.getText());
					}
				} else if ("bgImage".equals(lKey)) {
					JsonToken lValueToken = jp.nextToken();
					if (lValueToken != JsonToken.VALUE_NULL) {
						lInfo.setBgImage(jp.getText());
					}
				} else if ("bgImageW".equals(lKey)) {
					JsonToken lValueToken = jp.nextToken();
					if (lValueToken != JsonToken.VALUE_NULL) {
						lInfo.setBgImageW(jp.getIntValue());
					}
				} else if ("bgImageH".equals(lKey)) {
					JsonToken lValueToken = jp.nextToken();
					if (lValueToken != JsonToken.VALUE_NULL) {
						lInfo.setBgImageH(jp.getIntValue());
					}
				} else if ("stickers".equals(lKey)) {
					// The list is created once and then appended to, so an empty array still
					// yields an empty list and a repeated stickers key adds to the earlier
					// entries. Each loop step advances onto an array element for
					// Sticker.fromJsonParser to read, and null results are dropped.
					JsonToken lValueToken = jp.nextToken();
					if (lValueToken != JsonToken.VALUE_NULL) {
						if(lInfo.getStickers() == null) {
							lInfo.setStickers(new ArrayList<Sticker>());
						}
						while(jp.nextToken() != JsonToken.END_ARRAY) {
							Sticker lSticker = Sticker.fromJsonParser(jp);
							if(lSticker != null) {
								lInfo.getStickers().add(lSticker);
							}
						}
					}
				} else if ("btnImage".equals(lKey)) {
					JsonToken lValueToken = jp.nextToken();
					if (lValueToken != JsonToken.VALUE_NULL) {
						lInfo.setBtnImage(MultiImageInfo.fromJsonParser(jp));
					}
				} else {
					jp.skipChildren();
				}
			}
		}
		return lInfo;
	}

	public String getId() {
		return id;
	}

	public String getBgImage() {
		return bgImage;
	}

	public int getBgImageW() {
		return bgImageW;
	}

	public int getBgImageH() {
		return bgImageH;
	}

	public List<Sticker> getStickers() {
		return stickers;
	}

	public MultiImageInfo getBtnImage() {
		return btnImage;
	}
	
	public void setId(String anId) {
		id = anId;
	}

	public void setBgImage(String aBgImage) {
		bgImage = aBgImage;
	}

	public void setBgImageW(int aBgImageW) {
		bgImageW = aBgImageW;
	}

	public void setBgImageH(int aBgImageH) {
		bgImageH = aBgImageH;
	}

	public void setStickers(List<Sticker> aStickers) {
		stickers = aStickers;
	}
	
	public void setBtnImage(MultiImageInfo aBtnImage) {
		btnImage = aBtnImage;
	}

}
