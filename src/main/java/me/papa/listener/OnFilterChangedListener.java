package me.papa.listener;

import me.papa.model.AudioFilterInfo;
import me.papa.model.MagicAudioInfo;

/**
 * Separate callbacks for normal, magic and ad audio filters and image filters. The older filter
 * lists (widget.AudioFilterListLayout, widget.ImageFilterListLayout) report only the filter's name
 * through onFilterChanged; a listener implements the callbacks of the list it listens to.
 */
public interface OnFilterChangedListener {
	public default void onFilterChanged(String name) {
	}

	public default boolean onNormalAudioFilterChanged(String title, boolean needTough) {
		return false;
	}
	
	public default void onImageFilterChanged(String title) {
	}

	public default boolean onMagicAudioFilterSelected(String title, AudioFilterInfo audioFilterInfo, boolean low, MagicAudioInfo magicAudioInfo) {
		return false;
	}

	public default boolean onAdAudioFilterSelected(String title, AudioFilterInfo audioFilterInfo, boolean ad) {
		return false;
	}

	/**
	 * Returns whether resetting to the original took effect.
	 */
	public default boolean resetOriginal() {
		return false;
	}
}
