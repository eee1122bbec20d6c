/*
 * Holds one record with an id, a long papaMoney, a double realMoney and a description, filled by
 * streaming its JSON object through fromJsonParser.
 */
package me.papa.model;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;

import java.io.IOException;

public class PaBiInfo {
	private long id;
	private long papaMoney;
	private double realMoney;
	private String description;
	
	/**
	 * Expects the parser on the object's start token and returns null for a JSON null or an object
	 * with no fields. Unknown keys are skipped whole. Numbers are read with getLongValue and
	 * getDoubleValue.
	 */
	public static PaBiInfo fromJsonParser(JsonParser jp) throws IOException {
		PaBiInfo lInfo = null;
		JsonToken lToken = jp.getCurrentToken();
		if(lToken != JsonToken.VALUE_NULL) {
			while(jp.nextToken() != JsonToken.END_OBJECT) {
				String lKey = jp.getCurrentName();
				if(lKey == null) {
					continue;
				}
				if(lInfo == null) {
					lInfo = new PaBiInfo();
				}
				if("id".equals(lKey)) {
					jp.nextToken();
					lInfo.setId(jp.getLongValue());
				} else if("papaMoney".equals(lKey)) {
					jp.nextToken();
					lInfo.setPapaMoney(jp.getLongValue());
				} else if("realMoney".equals(lKey)) {
					jp.nextToken();
					lInfo.setRealMoney(jp.getDoubleValue());
				} else if("description".equals(lKey)) {
					jp.nextToken();
					// Only description checks its value token, storing a real null instead of the
					// parser's text for a JSON null.
					lInfo.setDescription(jp.getCurrentToken() == JsonToken.VALUE_NULL ? null : jp.getText());
				} else {
					jp.skipChildren();
				}
			}
		}
		return lInfo;
	}

	public String getDescription() {
		return description;
	}

	public long getId() {
		return id;
	}

	public long getPapaMoney() {
		return papaMoney;
	}

	public double getRealMoney() {
		return realMoney;
	}

	public void setDescription(String aDescription) {
		description = aDescription;
	}

	public void setId(long anId) {
		id = anId;
	}

	public void setPapaMoney(long aPapaMoney) {
		papaMoney = aPapaMoney;
	}

	public void setRealMoney(double aRealMoney) {
		realMoney = aRealMoney;
	}

}
