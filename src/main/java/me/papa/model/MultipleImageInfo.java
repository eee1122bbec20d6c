/*
 * Serializable record of one image entry with a path, a media path and selected and take-photo
 * flags; the boolean constructor builds an entry marked only as take-photo.
 */
package me.papa.model;

import java.io.Serializable;

public class MultipleImageInfo implements Serializable {

	private static final long serialVersionUID = 7811710792933000740L;

	public MultipleImageInfo() {
		
	}
	
	public MultipleImageInfo(boolean takePhoto) {
		setTakePhoto(takePhoto);
	}
	
	private String path;
	
	private String mediaPath;
	
	public String getMediaPath() {
		return mediaPath;
	}

	private boolean selected;
	
	private boolean takePhoto;
	
	public String getPath() {
		return path;
	}

	public boolean isSelected() {
		return selected;
	}
	
	public boolean isTakePhoto() {
		return takePhoto;
	}
	
	public void setMediaPath(String mediaPath) {
		this.mediaPath = mediaPath;
	}
	
	public void setPath(String path) {
		this.path = path;
	}
	
	public void setSelected(boolean selected) {
		this.selected = selected;
	}
	
	public void setTakePhoto(boolean takePhoto) {
		this.takePhoto = takePhoto;
	}
	
	@Override
	public boolean equals(Object o) {
		// A String argument is compared with path, so info.equals("/a.jpg") is true when path is
		// "/a.jpg"; the reverse call on the String stays false, and other objects fall back to
		// identity.
		if (o != null && o instanceof String) {
			String path = (String) o;
			return path.equals(this.path);
		} else {
			return super.equals(o);
		}
	}
}
