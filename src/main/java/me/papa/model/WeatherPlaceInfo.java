/*
 * Carries an id, an HTML string, two raw lists named atUsers and tags, and a loadFinished flag.
 * All of them are read and written through plain accessors with no checks.
 */
package me.papa.model;

import java.util.List;

public class WeatherPlaceInfo {
	private List atUsers;
	private String html;
	private String id;
	private boolean loadFinished;
	private List tags;

	public WeatherPlaceInfo() {
		// loadFinished starts false and changes only through setLoadFinished.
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

	public void setAtUsers(List atUsers) {
		this.atUsers = atUsers;
	}

	public void setHtml(String html) {
		this.html = html;
	}

	public void setId(String id) {
		this.id = id;
	}

	public void setLoadFinished(boolean loadFinished) {
		this.loadFinished = loadFinished;
	}

	public void setTags(List tags) {
		this.tags = tags;
	}
}
