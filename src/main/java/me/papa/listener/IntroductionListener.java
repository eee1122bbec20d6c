/*
 * Callback holding a single startPapa action, which takes no arguments.
 */
package me.papa.listener;

public interface IntroductionListener {
	public void startPapa();
}
