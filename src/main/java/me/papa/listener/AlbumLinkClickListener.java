/*
 * Callback for a click on an album, with its list position.
 */
package me.papa.listener;

import me.papa.model.AlbumInfo;

public interface AlbumLinkClickListener {
	public void onClick(AlbumInfo albumInfo, int position);
}
