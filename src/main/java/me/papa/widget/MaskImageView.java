package me.papa.widget;

import me.papa.widget.image.PaImageView;

/**
 * A PaImageView subclass that adds no behavior of its own.
 */
public class MaskImageView extends PaImageView{
	protected MaskImageView() {
		super(null);
	}
}
