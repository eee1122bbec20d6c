/*
 * Immutable width and height pair; the rotation constructor swaps the sides for rotations that are
 * not a multiple of 180, and both scale methods return new instances.
 */
package me.papa.model;

/**
 * Utility class to hold image dimensions.
 */
public class LocalImageSize {
    private final int width;
    private final int height;

    public LocalImageSize(int width, int height) {
        this.width = width;
        this.height = height;
    }
    
    /**
     * 对于横向的图片,导致是的图片的width和height跟实际显示的不同,
     * 需要加上这种考虑,得到真正显示在屏幕上的图片的width和height
     * @param width
     * @param height
     * @param rotation
     */
    public LocalImageSize(int width, int height, int rotation) {
    	// E.g. 4000x3000 with rotation 90 or 270 gives width 3000, height 4000; 0 or 180 keeps
    	// them as given.
    	if (rotation % 180 == 0) {
    		this.width = width;
    		this.height = height;
    	} else {
    		this.width = height;
    		this.height = width;
    	}
    }

    public int getHeight() {
        return height;
    }

    public int getWidth() {
        return width;
    }

    /**
     * The int cast truncates, so 101 at scale 0.5 gives 50.
     */
    public LocalImageSize scale(float scale) {
        return new LocalImageSize((int) (width * scale), (int) (height * scale));
    } 
    
    /**
     * Integer division floors: 1001 with sampleSize 4 gives 250; sampleSize 0 throws
     * ArithmeticException.
     */
    public LocalImageSize scaleDown(int sampleSize) {
        return new LocalImageSize(width / sampleSize, height / sampleSize);
    } 
}
