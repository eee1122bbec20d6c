package com.selvanix.sdk.entities;

/**
 * Every override only forwards to BaseSong. The listen file comes back as stored, unlike
 * OnlineSong, which decodes it on read.
 */
public class LocalSong extends BaseSong {
	@Override
	public String getAlbumName() {
		return super.getAlbumName();
	}

	@Override
	public String getArtistName() {
		return super.getArtistName();
	}

	@Override
	public String getListenFile() {
		return super.getListenFile();
	}

	@Override
	public String getLogo() {
		return super.getLogo();
	}

	@Override
	public String getSingers() {
		return super.getSingers();
	}

	@Override
	public long getSongId() {
		return super.getSongId();
	}

	@Override
	public String getSongName() {
		return super.getSongName();
	}

	@Override
	public void setAlbumName(String albumName) {
		super.setAlbumName(albumName);
	}

	@Override
	public void setArtistName(String artistName) {
		super.setArtistName(artistName);
	}

	@Override
	public void setListenFile(String listenFile) {
		super.setListenFile(listenFile);
	}

	@Override
	public void setLogo(String logo) {
		super.setLogo(logo);
	}

	@Override
	public void setSingers(String singers) {
		super.setSingers(singers);
	}

	/**
	 * Takes a boxed Long and hands it to BaseSong unchanged.
	 */
	@Override
	public void setSongId(Long songId) {
		super.setSongId(songId);
	}

	@Override
	public void setSongName(String songName) {
		super.setSongName(songName);
	}
}
