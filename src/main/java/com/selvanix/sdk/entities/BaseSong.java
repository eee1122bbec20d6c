/*
 * Plain data holder for song metadata, with a getter for every field and setters for most.
 * cdSerial, imageUrl, lyricFile and track have getters only, and no setter here writes them, so
 * they read as 0 or null.
 */
package com.selvanix.sdk.entities;

/**
 * Fields shared by online and local songs. Ids are set as boxed Longs; a null id reads back as 0.
 */
public class BaseSong {

	/**
	 * Stored as a primitive long, so 0 is what a missing album id reads back as.
	 */
	private long albumId;

	private String albumName;

	private long artistId;

	private String artistName;

	private int cdSerial;

	private String imageUrl;

	private String listenFile;

	private String logo;

	private String lyricFile;

	private String singers;

	private long songId;

	private String songName;

	private int track;

	public long getAlbumId() {
		return albumId;
	}

	/**
	 * Unboxing a null Long would throw NullPointerException. The check maps null to 0 first, so
	 * passing null here makes getAlbumId return 0 rather than fail.
	 */
	public void setAlbumId(Long albumId) {
		this.albumId = albumId == null ? 0 : albumId;
	}

	public String getAlbumName() {
		return albumName;
	}

	public void setAlbumName(String albumName) {
		this.albumName = albumName;
	}

	public long getArtistId() {
		return artistId;
	}

	public void setArtistId(Long artistId) {
		this.artistId = artistId == null ? 0 : artistId;
	}

	public String getArtistName() {
		return artistName;
	}

	public void setArtistName(String artistName) {
		this.artistName = artistName;
	}

	public int getCdSerial() {
		return cdSerial;
	}

	public String getImageUrl() {
		return imageUrl;
	}

	public String getListenFile() {
		return listenFile;
	}

	public void setListenFile(String listenFile) {
		this.listenFile = listenFile;
	}

	public String getLogo() {
		return logo;
	}

	public void setLogo(String logo) {
		this.logo = logo;
	}

	public String getLyricFile() {
		return lyricFile;
	}

	public String getSingers() {
		return singers;
	}

	public void setSingers(String singers) {
		this.singers = singers;
	}

	public long getSongId() {
		return songId;
	}

	public void setSongId(Long songId) {
		this.songId = songId == null ? 0 : songId;
	}

	public String getSongName() {
		return songName;
	}

	public void setSongName(String songName) {
		this.songName = songName;
	}

	public int getTrack() {
		return track;
	}
}
