package me.papa.widget;

import android.graphics.Bitmap;

public class AvatarImage extends ClickablePaImageView{
	public Bitmap bitmap;

	/**
	 * Returns the public field, not the drawable being displayed.
	 */
	public Bitmap getImageBitmap(){
		return this.bitmap;
	}

	protected AvatarImage() {
		super(null);
	}
}
