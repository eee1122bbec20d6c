/*
 * Callbacks before, during (p of count) and after an offline audio download.
 */
package me.papa.listener;

import me.papa.model.AudioOfflineInfo;

public interface DownLoadCallBacks {
	public void onPreExecute(AudioOfflineInfo info);

	public void progress(AudioOfflineInfo info, int p, int count);

	public void done(AudioOfflineInfo info);

}
