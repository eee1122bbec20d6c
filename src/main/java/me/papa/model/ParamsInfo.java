/*
 * Holds one mutable string key-value pair; both parts are set by the constructor and can be
 * changed later through setters.
 */
package me.papa.model;

public class ParamsInfo {
	private String key;
	private String value;
	
	public ParamsInfo(String aKey,String aValue) {
		key = aKey;
		value = aValue;
	}

	public String getKey() {
		return key;
	}
	
	public String getValue() {
		return value;
	}
	
	public void setKey(String aKey) {
		key = aKey;
	}
	
	public void setValue(String aValue) {
		value = aValue;
	}
}
