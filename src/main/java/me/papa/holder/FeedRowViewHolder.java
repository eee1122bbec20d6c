package me.papa.holder;

import android.view.View;
import android.widget.TextView;

import me.papa.widget.image.PaImageView;

public class FeedRowViewHolder {
    public static final int NUM_IMAGES_PER_ROW = 2;
    public static final int DISCOVER_IMAGES_PER_ROW = 3;
    /**
     * Every array has NUM_IMAGES_PER_ROW (2) slots, so only indexes 0 and 1 are valid.
     */
    public View [] views = new View[NUM_IMAGES_PER_ROW];
    public PaImageView [] imageViews = new PaImageView[NUM_IMAGES_PER_ROW];
    public TextView [] titleViews = new TextView[NUM_IMAGES_PER_ROW];
    public TextView [] subtitleViews = new TextView[NUM_IMAGES_PER_ROW];
    public TextView[] countViews = new TextView[NUM_IMAGES_PER_ROW];
}
