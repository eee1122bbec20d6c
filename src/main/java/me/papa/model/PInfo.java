/*
 * Wraps a single string behind the getP and setP accessors.
 */
package me.papa.model;

public class PInfo {
	private String text;

	public String getP() {
		return text;
	}

	public void setP(String aP) {
		text = aP;
	}

}
