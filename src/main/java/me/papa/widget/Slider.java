package me.papa.widget;

/**
 * Whether the horizontal slider (the side bar page layout) is moving. Pull-to-refresh lists ask
 * it so that a vertical pull does not start while the page slides sideways.
 */
public final class Slider {

	private static volatile boolean scrolling;

	private Slider() {
	}

	public static void setSliderScrolling(boolean isScrolling) {
		scrolling = isScrolling;
	}

	public static boolean isSliderScrolling() {
		return scrolling;
	}

	public static boolean isSliderSettled() {
		return !scrolling;
	}
}
