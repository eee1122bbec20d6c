package me.papa.listener;

import me.papa.model.MusicInfo;

public interface MusicClickListener {
	/**
	 * local and hasChanged describe the selected track's source and change state.
	 */
	public void onItemClick(boolean local, boolean hasChanged, MusicInfo musicInfo);
	
	public void onCutClick();
}
