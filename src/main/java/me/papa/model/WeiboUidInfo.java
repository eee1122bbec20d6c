/*
 * Holds one uid string behind a plain getter and setter.
 */
package me.papa.model;

public class WeiboUidInfo {
	private String uid;

	public String getUid() {
		return this.uid;
	}

	public void setUid(String uid) {
		this.uid = uid;
	}
}
