package me.papa.widget;

/**
 * A PaImageView subclass that adds no behavior of its own.
 */
public class MaskImageView extends PaImageView{
	protected MaskImageView() {
		super(null);
	}
}
