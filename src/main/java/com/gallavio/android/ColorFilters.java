/*
 * Lazily created singleton that keeps the application context so it can build, once, a filter
 * painting icons in the accent color from resources. Static helpers build plain color filters and
 * tint drawables or menu icons without needing the instance.
 */
package com.gallavio.android;

import android.content.Context;
import android.graphics.ColorFilter;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.Drawable;
import android.support.annotation.NonNull;
import android.support.v4.content.res.ResourcesCompat;
import android.support.v4.graphics.drawable.DrawableCompat;
import android.view.MenuItem;

import com.gallavio.androidsync.R;

/**
 * ColorFilters.java:
 *
 * Provides singleton-acess to different color filters for menu/action/tab icons.
 */
public class ColorFilters {

    private ColorFilter accentColorFilter;

    private Context context;
    private static ColorFilters instance;

    /**
     * A saturation of 0 gives a grey-scale matrix. Static initializers run in textual order, so
     * this block runs before desaturateFilter is built from the matrix.
     */
    private static final ColorMatrix desaturateMatrix = new ColorMatrix();
    static {
        desaturateMatrix.setSaturation(0f);
    }
    private static final ColorMatrixColorFilter desaturateFilter = new ColorMatrixColorFilter(desaturateMatrix);

    private ColorFilters() {
    }

    /**
     * Only the first caller's context is used. The application context is stored rather than the
     * passed one, so the singleton does not keep an activity alive.
     */
    public static ColorFilters getInstance(Context context) {
        if (instance == null) {
            instance = new ColorFilters();
            instance.setContext(context.getApplicationContext());
        }
        return instance;

    }

    private void setContext(Context context) {
        this.context = context;
    }

    /**
     * SRC_ATOP keeps the drawable's alpha and paints its opaque pixels in the given color. A new
     * filter is created on every call.
     */
    public static ColorFilter getColorFilter(int color) {
        return new PorterDuffColorFilter(color, PorterDuff.Mode.SRC_ATOP);
    }

    public ColorFilter getAccentColorFilter() {
        // The filter is built on the first call and cached, so later calls return the same object.
        if (accentColorFilter == null) {
            int accentColor = ResourcesCompat.getColor(context.getResources(), R.color.accent, null);
            accentColorFilter = new PorterDuffColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        return accentColorFilter;
    }

    public static void tintMenuIcon(MenuItem menuItem, int color) {
        if (menuItem!=null) {
            Drawable drawable = menuItem.getIcon();
            if(drawable != null) {
                // If we don't do mutate() all the items will be colored
                Drawable mutated = drawable.mutate();
                // The mutated copy is tinted, so drawables sharing the same resource state keep
                // their color.
                Drawable tinted = tintDrawable(mutated, color);
                menuItem.setIcon(tinted);
                DrawableCompat.unwrap(drawable);
            }
        }
    }

    @NonNull
    public static Drawable tintDrawable(Drawable drawable, int color) {
        // Callers must use the returned drawable: wrap may return a different object that supports
        // tinting.
        drawable = DrawableCompat.wrap(drawable);
        DrawableCompat.setTint(drawable, color);
        DrawableCompat.setTintMode(drawable, PorterDuff.Mode.SRC_IN);
        return drawable;
    }
}
