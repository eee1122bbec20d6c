/*
 * A ClickablePaImageView carrying a public bitmap field; getImageBitmap returns whatever callers
 * last assigned to it, or null if none.
 */
package me.papa.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;

public class AvatarImage extends ClickablePaImageView{
	public Bitmap bitmap;

	public Bitmap getImageBitmap(){
		return this.bitmap;
	}

	protected AvatarImage() {
		super(null);
	}

	public AvatarImage(Context context) {
		super(context);
	}

	public AvatarImage(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
