package com.gallavio.android;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.LightingColorFilter;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;

import com.gallavio.platform.FileAdapter;
import com.gallavio.util.Log;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

/**
 * Class for holding useful functions that are used in different place throughout 
 * Android application
 */
public class AndroidUtils {

    private static final String TAG_LOG = AndroidUtils.class.getSimpleName();

    public static LightingColorFilter iconColorFilter = null;

    /**
     * Helper method to convert dip to pix
     * @param dip the dip value to convert
     * @param context the context of the activity
     * @return the pixels value
     */
    public static int dipToPx(int dip, Context context) {
        return dipToPx(dip, context.getResources());
    }

    /**
     * Helper method to convert px to dip
     * @param px the px value to convert
     * @param context the context of the activity
     * @return the dip value
     */
    public static int pxToDip(int px, Context context) {
        return pxToDip(px, context.getResources());
    }

    /**
     * Converts a dip value into the equivalent pixel value, based on the screen
     * density.
     * 
     * @param dip a value in dip
     * @param res an application's resources
     * @return the value in pixels equivalent to dip.
     */
    public static int dipToPx(int dip, Resources res) {
        // The cast truncates toward zero and never rounds. At density 1.5, 3 dip gives 4.5, which
        // becomes 4 px.
        return (int) (dip * res.getDisplayMetrics().density);
    }

    /**
     * Converts a dip value into the equivalent pixel value, based on the screen
     * density.
     * 
     * @param dip a value in dip
     * @param res an application's resources
     * @return the value in pixels equivalent to dip.
     */
    public static float dipToPx(float dip, Resources res) {
        return dip * res.getDisplayMetrics().density;
    }

    /**
     * Converts a pixel value into the equivalent dip value, based on the screen
     * density.
     * 
     * @param px a value in pixels
     * @param res an application's resources
     * @return the value in dip that fits in px pixels.
     */
    public static int pxToDip(int px, Resources res) {
        // The result truncates too. At density 1.5, 5 px gives 3.33, which becomes 3 dip, so a
        // px/dip round trip may not return the starting value.
        return (int) (px / res.getDisplayMetrics().density);
    }

    /**
     * Converts a pixel value into the equivalent dip value, based on the screen
     * density.
     * 
     * @param px a value in pixels
     * @param res an application's resources
     * @return the value in dip that fits in px pixels.
     */
    public static float pxToDip(float px, Resources res) {
        return px / res.getDisplayMetrics().density;
    }

    /**
     * Get private application data directory
     * @return the path for the "application private" data directory. The path returned is on the 
     * sdcard, using the pattern:
     * 
     * "mnt/sdcard/Android/data/{application_package_name}"
     * 
     * The returned path does not end with a "/" character
     */
    public static String getPrivateDataDirectory() {
        // The path starts from the external storage root and uses a fixed package name, not the
        // running app's package. No trailing separator is ever appended.
        StringBuffer res = new StringBuffer(Environment.getExternalStorageDirectory().toString());
        res.append(FileAdapter.getFileSeparator())
        .append("Android")
        .append(FileAdapter.getFileSeparator())
        .append("data")
        .append(FileAdapter.getFileSeparator())
        .append("com.gallavio.androidsync");
        return res.toString();
    }

    /**
     * Convert an Long array to a long array
     * @param in the input array
     * @param valueForNull the value to uses for nulls
     * @return the long[] converted array
     */
    public static long[] toPrimitive(Long[] in, long valueForNull) {

        long[] out;
        // A null input gives null, not an empty array. An empty input gives an empty array.
        if (in == null) {
            out = null;
        } else {
            out = new long[in.length];
            for (int i = 0; i < in.length; i++) {
                Long b = in[i];
                // Null elements become valueForNull, so unboxing never throws here.
                out[i] = (b != null ? b : valueForNull);
            }
        }
        return out;
    }

    /**
     * Convert an long array to a Long array
     * @param in the input array
     * @return the Long[] converted array
     */
    public static Long[] toObject(long[] in) {

        Long[] out;
        if (in == null) {
            out = null;
        } else {
            out = new Long[in.length];
            for (int i = 0; i < in.length; i++) {
                long b = in[i];
                // Autoboxing wraps each primitive value. A null input gives null, as in
                // toPrimitive.
                out[i] = b;
            }
        }
        return out;
    }

    /**
     * Applies UI color scheme to icon drawable
     * @param drawableIcon
     */
    public static void setIconColorFilter(Drawable drawableIcon) {
        // This does nothing until iconColorFilter has been assigned, so icons keep their own
        // colors until a scheme is set.
        if (drawableIcon != null && iconColorFilter != null) {
            drawableIcon.setColorFilter(iconColorFilter);
        }
    }

    /**
     * Clears applied UI color scheme for icon drawable
     * @param drawableIcon
     */
    public static void clearIconColorFilter(Drawable drawableIcon) {
        // Clearing also needs iconColorFilter to be non-null. While no scheme is set, any filter
        // put on the drawable elsewhere is left in place.
        if (drawableIcon != null && iconColorFilter != null) {
            drawableIcon.clearColorFilter();
        }
    }

    /**
     * Reduces the passed color's brightness
     * 
     * @param color The color to be darkenned
     * @return The passed color, but darker
     */
    public static int darkenColor(int color) {
        float[] hsv = new float[3];
        Color.colorToHSV(color, hsv);
        // Only the HSV value is scaled, so hue and saturation are kept. A value of 1.0 becomes
        // 0.8. HSVToColor(float[]) returns a fully opaque color, so the input alpha is dropped.
        hsv[2] *= 0.8f; // decrease the brightness value
        color = Color.HSVToColor(hsv);

        return color;
    }

    /**
     * Returns a color with the alpha of the passed color multiplied by <code>alphaFactor</code>.
     * 
     * @param color the color we want to add alpha to
     * @param alphaFactor must be a real value between 0 and 1.
     * @return The passed color, but with its alpha multiplied by <code>alphaFactor</code>
     */
    public static int getColorWithAlpha(int color, float alphaFactor) {
        // Only alpha is scaled and it is rounded. Alpha 255 with factor 0.5 gives 127.5, which
        // becomes 128. RGB channels pass through unchanged.
        int alpha = Math.round(Color.alpha(color) * alphaFactor);
        int r = Color.red(color);
        int g = Color.green(color);
        int b = Color.blue(color);
        return Color.argb(alpha, r, g, b);
    }

    /**
     * Generate a mobile user agent from the given default one.
     * @param userAgent the default web view user agent
     * @return a mobile variant of the user agent.
     */
    public static String createMobileUserAgent(String userAgent) {

        // userAgent must not be null. The search starts one character past the token name,
        // skipping the "/", and finds the space that ends the version. "Chrome/30.0 Safari/537"
        // becomes "Chrome/30.0 Mobile Safari/537".
        int insertIndex = -1;
        if (userAgent.contains("Chrome")) {
            // Chrome browser user agent
            insertIndex = userAgent.indexOf(" ", userAgent.indexOf("Chrome") + "Chrome".length() + 1);
        } else if (userAgent.contains("Version")) {
            // Default user agent
            insertIndex = userAgent.indexOf(" ", userAgent.indexOf("Version") + "Version".length() + 1);
        }

        // The string stays unchanged when neither token is found, when no space follows the
        // version, or when "Mobile" already appears after the insertion point. This keeps repeated
        // calls from adding it twice.
        if (insertIndex != -1 && !userAgent.substring(insertIndex).contains("Mobile")) {
            // This is not a mobile user agent, add "Mobile"!
            userAgent = userAgent.substring(0, insertIndex) +" Mobile"+userAgent.substring(insertIndex);
        }
        return userAgent;
    }

    /**
     * Convert a HashMap to an Android Bundle instance
     * @param params the original dictionary
     * @return the equivalent Bundle
     */
    public static Bundle convertStringHashmapToBundle(HashMap<String, String> params) {

        Bundle res;
        if (params == null) {
            // A null map gives the shared immutable Bundle.EMPTY. Callers must not put values into
            // the result in that case.
            res = Bundle.EMPTY;
        } else {
            res = new Bundle();
            Set<Map.Entry<String, String>> entrySet = params.entrySet();
            for (Map.Entry<String, String> entry : entrySet) {
                String key = entry.getKey();
                String value = entry.getValue();
                res.putString(key, value);
            }
        }
        return res;
    }

    /**
     * Convert an simple array of java Long to a Vector of java.Long
     * @param inputArray the Long array to convert
     * @return the equivalent Vector
     */
    public static Vector<Long> convertLongArray(long[] inputArray){
        // inputArray must not be null. The Vector is presized to the array length.
        Vector<Long> result = new Vector<Long>(inputArray.length);
        for(int i = 0; i < inputArray.length; i++){
            result.add(inputArray[i]);
        }
        return result;
    }

    /**
     * Reads the platform "status_bar_height" dimension by name. It returns 0 when the identifier
     * is 0 (not found) or the lookup throws.
     */
    public static int getStatusBarHeight(Resources resources) {
        int statusBarHeight = 0;
        try {
            int resourcesStatusBarHeightId = resources.getIdentifier("status_bar_height", "dimen", "android");
            if (resourcesStatusBarHeightId > 0) {
                statusBarHeight = resources.getDimensionPixelSize(resourcesStatusBarHeightId);
            }
        } catch (Exception e) {
            Log.error(TAG_LOG,"unable to find status bar height, returning 0");
        }
        return statusBarHeight;
    }

    /**
     * Delegates to the corresponding setBackgroundDrawable or setBackground methods
     * depending on the Android SDK version.
     * @param view
     * @param drawable
     */
    @SuppressWarnings("deprecation")
    public static void setBackgroundDrawable(View view, Drawable drawable) {
        // View.setBackground exists only from API 16 (JELLY_BEAN). Older devices fall back to the
        // deprecated setter.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            view.setBackground(drawable);
        } else {
            view.setBackgroundDrawable(drawable);
        }
    }

}
