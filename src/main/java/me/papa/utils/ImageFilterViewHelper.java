package me.papa.utils;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import me.papa.widget.image.PaImageView;

/**
 * Builds the tiles of the filter and template strips in code: a square icon with its name below.
 * The icon takes the tile's selected state, so a selected tile shows its icon selected.
 */
public class ImageFilterViewHelper {
    private static final float SMALL_TEXT_SP = 10f;
    private static final float LARGE_TEXT_SP = 12f;

    public static View createFilterView(Context context, boolean small, String name, Drawable icon) {
        RelativeLayout tile = new RelativeLayout(context);
        fillTile(context, tile, small, name, createIcon(context, icon, null));
        return tile;
    }

    public static View createTemplateView(Context context, boolean small, String name, Drawable icon) {
        return createFilterView(context, small, name, icon);
    }

    /**
     * As the other, with the icon loaded from imageUrl.
     */
    public static View createTemplateView(Context context, boolean small, String name, String imageUrl) {
        RelativeLayout tile = new RelativeLayout(context);
        fillTile(context, tile, small, name, createIcon(context, null, imageUrl));
        return tile;
    }

    static ImageView createIcon(Context context, Drawable icon, String imageUrl) {
        ImageView imageView;
        if (!TextUtils.isEmpty(imageUrl)) {
            PaImageView paImageView = new PaImageView(context);
            paImageView.setUrl(imageUrl);
            imageView = paImageView;
        } else {
            imageView = new ImageView(context);
            imageView.setImageDrawable(icon);
        }
        imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        imageView.setDuplicateParentStateEnabled(true);
        return imageView;
    }

    /**
     * Lays the icon out square at the top of the tile, as wide as the tile's width allows, with
     * the name centred below it.
     */
    static void fillTile(Context context, RelativeLayout tile, boolean small, String name, ImageView icon) {
        int padding = ViewUtils.dipToPx(context, 4);
        tile.setPadding(padding, padding, padding, padding);
        tile.setClickable(true);

        int side = ViewUtils.dipToPx(context, small ? 44 : 56);
        RelativeLayout.LayoutParams iconParams = new RelativeLayout.LayoutParams(side, side);
        iconParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
        iconParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        int iconId = ViewUtils.generateViewId();
        icon.setId(iconId);
        tile.addView(icon, iconParams);

        TextView text = new TextView(context);
        text.setText(name);
        text.setSingleLine(true);
        text.setEllipsize(TextUtils.TruncateAt.END);
        text.setGravity(Gravity.CENTER);
        text.setTextSize(TypedValue.COMPLEX_UNIT_SP, small ? SMALL_TEXT_SP : LARGE_TEXT_SP);
        text.setDuplicateParentStateEnabled(true);
        RelativeLayout.LayoutParams textParams = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        textParams.addRule(RelativeLayout.BELOW, iconId);
        tile.addView(text, textParams);
    }
}
