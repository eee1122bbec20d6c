package me.papa.utils;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import me.papa.R;
import me.papa.widget.CloneableRelativeLayout;

/**
 * Builds the tiles of the audio filter strip: icon and name as ImageFilterViewHelper lays them
 * out, plus a hidden marker (the view stub guide_3_image) that the strip shows on filters the
 * user has not tried yet.
 */
public class AudioFilterViewHelper {

    public static CloneableRelativeLayout createView(Context context, boolean small, String name, Drawable icon) {
        return build(context, small, name, ImageFilterViewHelper.createIcon(context, icon, null));
    }

    /**
     * As the other, with the icon loaded from imageUrl.
     */
    public static CloneableRelativeLayout createView(Context context, boolean small, String name, String imageUrl) {
        return build(context, small, name, ImageFilterViewHelper.createIcon(context, null, imageUrl));
    }

    private static CloneableRelativeLayout build(final Context context, boolean small, String name, ImageView icon) {
        CloneableRelativeLayout tile = new CloneableRelativeLayout(context);
        ImageFilterViewHelper.fillTile(context, tile, small, name, icon);

        // The marker is made in code: the stub's inflater hands back a "tip" badge for whatever
        // layout id it is asked for.
        ViewStub guide = new ViewStub(context);
        guide.setId(R.id.guide_3_image);
        guide.setLayoutResource(R.drawable.tip_small);
        guide.setLayoutInflater(new LayoutInflater(context) {
            @Override
            public LayoutInflater cloneInContext(Context newContext) {
                return this;
            }

            @Override
            public View inflate(int resource, ViewGroup root, boolean attachToRoot) {
                ImageView badge = new ImageView(context);
                badge.setImageResource(R.drawable.tip_small);
                return badge;
            }
        });
        RelativeLayout.LayoutParams guideParams = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        guideParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        guideParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        tile.addView(guide, guideParams);
        return tile;
    }
}
