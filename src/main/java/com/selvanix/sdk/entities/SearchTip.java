package com.selvanix.sdk.entities;

import java.io.Serializable;

public class SearchTip implements Serializable {

	private String url;

	private String tip;

	public String getTip() {
		return tip;
	}

	/**
	 * Protected, so only this package and subclasses can read the link. Callers outside get only
	 * the tip text.
	 */
	protected String getUrl() {
		return url;
	}

}
