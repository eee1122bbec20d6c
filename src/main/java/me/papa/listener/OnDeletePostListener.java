/*
 * Declares one no-argument callback, onDelete, for implementers to run.
 */
package me.papa.listener;

public interface OnDeletePostListener
{
	void onDelete();
}
