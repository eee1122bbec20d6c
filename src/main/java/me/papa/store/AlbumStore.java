/*
 * Holds album records by id in a concurrent map fetched as a named system service, with
 * null-tolerant lookups and inserts and a merge that replaces known albums but adds new ones only
 * on request.
 */
package me.papa.store;

import java.util.concurrent.ConcurrentHashMap;

import me.papa.AppContext;
import me.papa.model.AlbumInfo;

public class AlbumStore extends ConcurrentHashMap<String, AlbumInfo> {

	private static final long serialVersionUID = 1709995422644483856L;
	public static final String ALBUMSTORE_SERVICE = "me.papa.service.albumStore";

	public static AlbumStore getInstance() {
		AlbumStore store = (AlbumStore) AppContext.getContext()
				.getSystemService(ALBUMSTORE_SERVICE);
		if (store == null)
			throw new IllegalStateException("AlbumStore not available");
		return store;
	}

	public AlbumInfo get(final String key) {
		// ConcurrentHashMap rejects null keys, so a null key returns null instead of throwing.
		return key == null ? null : super.get(key);
	}

	public AlbumInfo getLocal(final AlbumInfo album) {
		AlbumInfo ret = album;
		if (album == null) {
			ret = null;
		} else {
			AlbumInfo status = get(album.getId());
			if (status != null) {
				ret = status;
			}
		}
		return ret;
	}

	public AlbumInfo put(final AlbumInfo album) {
		return null == album ? null : put(album.getId(), album);
	}

	public void update(AlbumInfo album, boolean overWrite) {
		if (album == null)
			return;
		AlbumInfo old = get(album.getId());
		if (old != null) {
			put(album);
		} else {
			if (overWrite) {
				put(album);
			}
		}
	}

}
