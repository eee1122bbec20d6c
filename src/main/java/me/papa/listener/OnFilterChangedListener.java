package me.papa.listener;

import me.papa.model.AudioFilterInfo;
import me.papa.model.MagicAudioInfo;

/**
 * Separate callbacks for normal, magic and ad audio filters and image filters.
 */
public interface OnFilterChangedListener {
	public boolean onNormalAudioFilterChanged(String title, boolean needTough);
	
	public void onImageFilterChanged(String title);

	public boolean onMagicAudioFilterSelected(String title, AudioFilterInfo audioFilterInfo, boolean low, MagicAudioInfo magicAudioInfo);

	public boolean onAdAudioFilterSelected(String title, AudioFilterInfo audioFilterInfo, boolean ad);

	/**
	 * Returns whether resetting to the original took effect.
	 */
	public boolean resetOriginal();
}
