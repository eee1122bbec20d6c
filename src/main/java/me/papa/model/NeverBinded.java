/*
 * Wraps a single boolean flag, false until setNeverBinded sets it.
 */
package me.papa.model;

public class NeverBinded {

	private boolean neverBinded;

	public boolean getNeverBinded() {
		return neverBinded;
	}

	public void setNeverBinded(boolean neverBinded) {
		this.neverBinded = neverBinded;
	}
	
}
