package me.papa.model;

import java.util.List;

/**
 * Plain bean with raw List fields, so element types are unchecked. loadFinished starts false until
 * set explicitly.
 */
public class WeatherPlaceInfo {
	private List atUsers;
	private String html;
	private String id;
	private boolean loadFinished;
	private List tags;

	public WeatherPlaceInfo() {
		this.loadFinished = false;
	}

	public List getAtUsers() {
		return this.atUsers;
	}

	public String getHtml() {
		return this.html;
	}

	public String getId() {
		return this.id;
	}

	public List getTags() {
		return this.tags;
	}

	public boolean isLoadFinished() {
		return this.loadFinished;
	}

	public void setAtUsers(List paramList) {
		this.atUsers = paramList;
	}

	public void setHtml(String paramString) {
		this.html = paramString;
	}

	public void setId(String paramString) {
		this.id = paramString;
	}

	public void setLoadFinished(boolean paramBoolean) {
		this.loadFinished = paramBoolean;
	}

	public void setTags(List paramList) {
		this.tags = paramList;
	}
}
