/*
 * Callback receiving album display data: image flag, text, image strings and extras.
 */
package me.papa.listener;

import android.os.Bundle;

public interface AlbumInfoLinkListener {
	public void onShow(boolean showAlbumImage, String text, String image, String images, Bundle bundle);
}
