/*
 * Three switch modes whose numeric values differ from their ordinals: ON is 2, OFF is 1.
 */
package me.papa.model;

public enum SwitchMode {

	AUTO(0), ON(2), OFF(1);
	
	private int value = 0;
	
	private SwitchMode(int value) {
		this.value = value;
	}

	public int getValue() {
		return value;
	}
	
}
