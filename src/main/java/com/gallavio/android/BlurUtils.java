package com.gallavio.android;

import android.graphics.Bitmap;

import com.gallavio.android.activities.view.MenuAccountView;

/**
 * Makes the blurred copies of pictures used as backgrounds (e.g. behind the account picture of the
 * side menu).
 */
public class BlurUtils {

    /** Box blur passes; three of them come close to a gaussian blur. */
    private static final int PASSES = 3;

    /**
     * Returns a blurred copy of the bitmap: it is scaled down by
     * {@link MenuAccountView#BACKGROUND_BITMAP_SCALE}, blurred with a radius of
     * {@link MenuAccountView#BACKGROUND_BLUR_RADIUS} pixels and scaled back to the original size.
     * The given bitmap is left untouched.
     */
    public static Bitmap createBlurredBitmap(Bitmap image) {
        int width = Math.max(1, Math.round(image.getWidth() * MenuAccountView.BACKGROUND_BITMAP_SCALE));
        int height = Math.max(1, Math.round(image.getHeight() * MenuAccountView.BACKGROUND_BITMAP_SCALE));
        Bitmap small = Bitmap.createScaledBitmap(image, width, height, true);

        int[] pixels = new int[width * height];
        small.getPixels(pixels, 0, width, 0, 0, width, height);
        int radius = Math.round(MenuAccountView.BACKGROUND_BLUR_RADIUS);
        int[] buffer = new int[pixels.length];
        for (int i = 0; i < PASSES; i++) {
            boxBlur(pixels, buffer, width, height, radius, true);
            boxBlur(buffer, pixels, width, height, radius, false);
        }
        Bitmap blurred = Bitmap.createBitmap(pixels, width, height, Bitmap.Config.ARGB_8888);
        if (small != image) {
            small.recycle();
        }
        return Bitmap.createScaledBitmap(blurred, image.getWidth(), image.getHeight(), true);
    }

    /**
     * One box blur pass along the rows (horizontal) or the columns, from src into dst. Pixels
     * outside the picture repeat the nearest edge pixel.
     */
    private static void boxBlur(int[] src, int[] dst, int width, int height, int radius, boolean horizontal) {
        int lines = horizontal ? height : width;
        int length = horizontal ? width : height;
        int window = 2 * radius + 1;
        for (int line = 0; line < lines; line++) {
            long a = 0, r = 0, g = 0, b = 0;
            for (int k = -radius; k <= radius; k++) {
                int p = src[index(line, clamp(k, length), width, horizontal)];
                a += p >>> 24; r += (p >> 16) & 0xff; g += (p >> 8) & 0xff; b += p & 0xff;
            }
            for (int pos = 0; pos < length; pos++) {
                dst[index(line, pos, width, horizontal)] = (int) (((a / window) << 24)
                        | ((r / window) << 16) | ((g / window) << 8) | (b / window));
                int out = src[index(line, clamp(pos - radius, length), width, horizontal)];
                int in = src[index(line, clamp(pos + radius + 1, length), width, horizontal)];
                a += (in >>> 24) - (out >>> 24);
                r += ((in >> 16) & 0xff) - ((out >> 16) & 0xff);
                g += ((in >> 8) & 0xff) - ((out >> 8) & 0xff);
                b += (in & 0xff) - (out & 0xff);
            }
        }
    }

    private static int clamp(int pos, int length) {
        return pos < 0 ? 0 : (pos >= length ? length - 1 : pos);
    }

    private static int index(int line, int pos, int width, boolean horizontal) {
        return horizontal ? line * width + pos : pos * width + line;
    }
}
