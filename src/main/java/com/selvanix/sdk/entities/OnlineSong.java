package com.selvanix.sdk.entities;

import com.selvanix.sdk.utils.Encryptor;
import com.selvanix.sdk.utils.ImageUtil;

public class OnlineSong extends BaseSong {
	/**
	 * 音质
	 * 
	 */
	public enum Quality {
		L, M
	}

	@Override
	public long getAlbumId() {
		return super.getAlbumId();
	}

	@Override
	public String getAlbumName() {
		return super.getAlbumName();
	}

	@Override
	public long getArtistId() {
		return super.getArtistId();
	}

	@Override
	public String getArtistName() {
		return super.getArtistName();
	}

	@Override
	public int getCdSerial() {
		return super.getCdSerial();
	}

	/**
	 * Builds the sized URL from the inherited image URL on every call. Nothing is cached.
	 */
	public String getImageUrl(int size) {
		return ImageUtil.transferImgUrl(getImageUrl(), size);
	}

	/**
	 * Only the read is overridden. The inherited setter keeps the raw value, and each call decodes
	 * it again, so the getter returns something different from what was set.
	 */
	@Override
	public String getListenFile() {
		return Encryptor.decryptUrl(super.getListenFile());// 将收到的长地址转换成正确听的地址

	}

	@Override
	public String getLogo() {
		return super.getLogo();
	}

	@Override
	public String getLyricFile() {

		return super.getLyricFile();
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
	public int getTrack() {
		return super.getTrack();
	}

	@Override
	public void setAlbumId(Long albumId) {
		super.setAlbumId(albumId);
	}

	@Override
	public void setAlbumName(String albumName) {
		super.setAlbumName(albumName);
	}

	@Override
	public void setArtistId(Long artistId) {
		super.setArtistId(artistId);
	}

	@Override
	public void setArtistName(String artistName) {
		super.setArtistName(artistName);
	}

	@Override
	public void setLogo(String logo) {
		super.setLogo(logo);
	}

	@Override
	public void setSingers(String singers) {
		super.setSingers(singers);
	}

	@Override
	public void setSongId(Long songId) {
		super.setSongId(songId);
	}

	@Override
	public void setSongName(String songName) {
		super.setSongName(songName);
	}

}
