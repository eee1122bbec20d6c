package me.papa.model;

/**
 * Edge lengths, in pixels, of the image sizes the server hands out for an image. The constants
 * run from the smallest to the largest, as the text-template grid expects when it scans
 * values() for a size that covers one cell.
 */
public enum ImageSize {
    Image_66(66),
    Image_100(100),
    Image_120(120),
    Image_200(200),
    Image_290(290),
    Image_480(480),
    Image_640(640);

    private int value;

    private ImageSize(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
