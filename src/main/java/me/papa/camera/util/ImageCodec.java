/*
 * Transforms camera frames held as row-major ARGB int arrays: NV21 bytes are decoded into pixels,
 * which can then be cropped, mirrored, rotated or scaled. Each method takes explicit widths and
 * heights, so the arrays passed must be at least as long as those sizes imply. crop and resize
 * write to a separate destination, while flip and rotate change the given array in place.
 */
package me.papa.camera.util;

/**
 * Pixel work on camera frames held as ARGB int arrays: NV21 decoding, centre crop, mirror,
 * rotation of square frames and nearest-neighbour scaling.
 */
public class ImageCodec {

    /**
     * NV21 (YUV420SP) preview data to opaque ARGB pixels.
     */
    public static void decodeYUV420SP(byte[] yuv, int[] rgb, int width, int height) {
        int frameSize = width * height;
        for (int j = 0, yp = 0; j < height; j++) {
            // The interleaved V,U plane follows the width*height luma bytes, and each chroma row
            // serves two luma rows; for example, rows 4 and 5 both start reading at frameSize +
            // 2*width.
            int uvp = frameSize + (j >> 1) * width;
            int u = 0;
            int v = 0;
            for (int i = 0; i < width; i++, yp++) {
                int y = (0xff & yuv[yp]) - 16;
                if (y < 0) {
                    y = 0;
                }
                // One V,U pair covers two neighbouring pixels, so it is read on even columns and
                // reused on the odd one.
                if ((i & 1) == 0) {
                    v = (0xff & yuv[uvp++]) - 128;
                    u = (0xff & yuv[uvp++]) - 128;
                }
                int y1192 = 1192 * y;
                int r = y1192 + 1634 * v;
                int g = y1192 - 833 * v - 400 * u;
                int b = y1192 + 2066 * u;
                // Sums are clamped to 0..262143 (18 bits); the shifts then keep bits 10 to 17 of
                // each, e.g. r << 6 masked by 0xff0000 lands them in the red byte.
                r = Math.max(0, Math.min(r, 262143));
                g = Math.max(0, Math.min(g, 262143));
                b = Math.max(0, Math.min(b, 262143));
                rgb[yp] = 0xff000000 | ((r << 6) & 0xff0000) | ((g >> 2) & 0xff00) | ((b >> 10) & 0xff);
            }
        }
    }

    /**
     * The centre dstWidth x dstHeight part of the source.
     */
    public static void crop(int[] src, int[] dst, int srcWidth, int srcHeight, int dstWidth, int dstHeight) {
        // The window is centred; for example, 640x480 cropped to 480x480 gives left 80 and top 0.
        // The destination must not be larger than the source.
        int left = Math.max(0, (srcWidth - dstWidth) / 2);
        int top = Math.max(0, (srcHeight - dstHeight) / 2);
        for (int row = 0; row < dstHeight; row++) {
            System.arraycopy(src, (top + row) * srcWidth + left, dst, row * dstWidth, dstWidth);
        }
    }

    /**
     * Mirrors each row in place.
     */
    public static void flip(int[] pixels, int width, int height) {
        for (int row = 0; row < height; row++) {
            int start = row * width;
            for (int i = 0, j = width - 1; i < j; i++, j--) {
                int t = pixels[start + i];
                pixels[start + i] = pixels[start + j];
                pixels[start + j] = t;
            }
        }
    }

    /**
     * Turns a square frame clockwise by 90, 180 or 270 degrees in place.
     */
    public static void rotate(int[] pixels, int degrees, int width, int height) {
        // The double modulo also maps negative angles: -90 gives 3 turns and 450 gives 1.
        int turns = ((degrees / 90) % 4 + 4) % 4;
        if (turns == 0 || width != height) {
            return;
        }
        int n = width;
        // Reads come from a copy, so writes into pixels never overwrite values not yet moved.
        int[] copy = pixels.clone();
        for (int y = 0; y < n; y++) {
            for (int x = 0; x < n; x++) {
                int value = copy[y * n + x];
                int nx;
                int ny;
                // With n = 4 and one turn, the pixel at x=0, y=0 moves to x=3, y=0, the top-right
                // corner.
                if (turns == 1) {
                    nx = n - 1 - y;
                    ny = x;
                } else if (turns == 2) {
                    nx = n - 1 - x;
                    ny = n - 1 - y;
                } else {
                    nx = y;
                    ny = n - 1 - x;
                }
                pixels[ny * n + nx] = value;
            }
        }
    }

    public static void resize(int[] src, int[] dst, int srcWidth, int srcHeight, int dstWidth, int dstHeight) {
        for (int y = 0; y < dstHeight; y++) {
            // Integer division picks the nearest lower source pixel; for example, 480 to 240 takes
            // every second row and column.
            int sy = y * srcHeight / dstHeight;
            for (int x = 0; x < dstWidth; x++) {
                dst[y * dstWidth + x] = src[sy * srcWidth + x * srcWidth / dstWidth];
            }
        }
    }
}
