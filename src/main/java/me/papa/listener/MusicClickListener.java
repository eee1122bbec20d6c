package me.papa.listener;

import me.papa.model.MusicInfo;

public interface MusicClickListener {
	/**
	 * local and hasChanged describe the selected track's source and change state.
	 */
	public void onItemClick(boolean local, boolean hasChanged, MusicInfo musicInfo);
	
	public void onCutClick();

	/**
	 * A track whose file is gone was clicked at position; lists that drop such rows override it.
	 */
	public default void onItemRemoved(int position, MusicInfo musicInfo) {
	}
}
