/*
 * Stand-in for GPUImage's jp.co.cyberagent.android.gpuimage.GPUImageView with the members the app
 * calls (setImage, getOriginalImage, a). There is no GPU rendering here: the view keeps and shows
 * the image it is given, and a filter set on it changes nothing, so a() (the image shown) is the
 * original image.
 */
package jp.co.cyberagent.android.gpuimage;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.widget.FrameLayout;
import android.widget.ImageView;

public class GPUImageView extends FrameLayout {

    private final ImageView imageView;

    private Bitmap image;

    private GPUImageFilter filter;

    public GPUImageView(Context context) {
        this(context, null);
    }

    public GPUImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        imageView = new ImageView(context);
        imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        addView(imageView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    public void setImage(Bitmap bitmap) {
        image = bitmap;
        imageView.setImageBitmap(bitmap);
    }

    public Bitmap getOriginalImage() {
        return image;
    }

    public Bitmap a() {
        return image;
    }

    public void setFilter(GPUImageFilter filter) {
        this.filter = filter;
    }
}
