package me.papa.widget.emojicon;

import me.papa.model.MultiImageInfo;

/**
 * One cell of the emoji keyboard: a unicode emoji (text), a drawable (e.g. the delete key) or a
 * downloaded picture with its thumbnail.
 */
public class Emojicon {

	private String emoji;
	private int icon;
	private int value;
	private String id;
	private MultiImageInfo image;
	private MultiImageInfo thumb;
	private boolean backKey;

	private Emojicon() {
	}

	public static Emojicon fromCodePoint(int codePoint) {
		Emojicon emojicon = new Emojicon();
		emojicon.emoji = new String(Character.toChars(codePoint));
		return emojicon;
	}

	public static Emojicon fromChar(char ch) {
		Emojicon emojicon = new Emojicon();
		emojicon.emoji = Character.toString(ch);
		return emojicon;
	}

	public static Emojicon fromResource(int icon, int value) {
		Emojicon emojicon = new Emojicon();
		emojicon.icon = icon;
		emojicon.value = value;
		return emojicon;
	}

	public static Emojicon fromNetWork(String id, MultiImageInfo image, MultiImageInfo thumb) {
		Emojicon emojicon = new Emojicon();
		emojicon.id = id;
		emojicon.image = image;
		emojicon.thumb = thumb;
		return emojicon;
	}

	public String getEmoji() {
		return emoji;
	}

	/**
	 * Drawable resource of a drawable cell, else 0.
	 */
	public int getIcon() {
		return icon;
	}

	public int getValue() {
		return value;
	}

	public String getId() {
		return id;
	}

	public MultiImageInfo getImage() {
		return image;
	}

	public MultiImageInfo getThumb() {
		return thumb;
	}

	public boolean isBackKey() {
		return backKey;
	}

	public void setBackKey(boolean backKey) {
		this.backKey = backKey;
	}
}
