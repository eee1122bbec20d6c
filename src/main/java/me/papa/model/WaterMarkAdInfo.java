/*
 * Holds a button label, a button image and a list of web templates. A streaming parser fills it
 * and passes each template to WebTemplateInfo.fromJsonParser.
 */
package me.papa.model;

import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;

import java.util.ArrayList;

public class WaterMarkAdInfo {
	private String btnImage;

	private String btnText;

	/**
	 * Exposed through getTpls and setTpls, matching the JSON key "tpls" rather than the field
	 * name.
	 */
	private ArrayList<WebTemplateInfo> webTemplates;

	public String getBtnImage() {
		return btnImage;
	}

	public String getBtnText() {
		return btnText;
	}

	public ArrayList<WebTemplateInfo> getTpls() {
		return webTemplates;
	}

	public void setBtnImage(String btnImage) {
		this.btnImage = btnImage;
	}

	public void setBtnText(String btnText) {
		this.btnText = btnText;
	}

	public void setTpls(ArrayList<WebTemplateInfo> tpls) {
		this.webTemplates = tpls;
	}

	/**
	 * Expects the parser on START_OBJECT. A JSON null or an empty object gives a null result, and
	 * on an exception the error is printed and the partial result returned.
	 */
	public static WaterMarkAdInfo fromJsonParser(JsonParser jp) throws JsonParseException {
		WaterMarkAdInfo adInfo = null;
		try {
			if (jp.getCurrentToken() != JsonToken.VALUE_NULL) {

				while (jp.nextToken() != JsonToken.END_OBJECT) {
					String fieldName = jp.getCurrentName();
					if (fieldName == null)
						continue;

					if (adInfo == null)
						adInfo = new WaterMarkAdInfo();

					if ("btnText".equals(fieldName)) {
						if (jp.nextToken() != JsonToken.VALUE_NULL) {
							adInfo.btnText = jp.getText();
						}
					} else if ("btnImage".equals(fieldName)) {
						if (jp.nextToken() != JsonToken.VALUE_NULL) {
							adInfo.btnImage = jp.getText();
						}
					} else if ("tpls".equals(fieldName)) {
						if (jp.nextToken() != JsonToken.VALUE_NULL) {
							if (adInfo.webTemplates == null) {
								adInfo.webTemplates = new ArrayList<WebTemplateInfo>();
							}
							// Each element is parsed from its START_OBJECT to its END_OBJECT.
							// Templates that parse to null are skipped, and a repeated tpls key
							// appends to the existing list.
							while (jp.nextToken() != JsonToken.END_ARRAY) {
								WebTemplateInfo tmpWebTemplate = WebTemplateInfo.fromJsonParser(jp);
								if (tmpWebTemplate != null)
									adInfo.webTemplates.add(tmpWebTemplate);
							}
						}
					} else {
						jp.skipChildren();
					}
				}
			}

		} catch (Exception e) {
			e.printStackTrace();
		}

		return adInfo;
	}
}
