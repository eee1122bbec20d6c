/*
 * Callback for an audio click, with its post and a play flag.
 */
package me.papa.listener;

import me.papa.model.AudioInfo;
import me.papa.model.PostInfo;

public interface AudioPlayClickListener {
	public void onClick(AudioInfo audioInfo, PostInfo postInfo, boolean play);
}
