package com.gallavio.platform.font;

import android.app.Activity;
import android.content.Context;
import android.graphics.Typeface;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.TextView;

import com.gallavio.androidsync.R;

import java.util.Hashtable;

/**
 * The app's custom font (an asset file), used where the theme cannot set it.
 */
public class FontUtils {

    private static final String CUSTOM_FONT = "customFont.ttf";

    private static final Hashtable<String, Typeface> typefaces = new Hashtable<String, Typeface>();

    /**
     * @return the typeface of the font asset, loaded once
     */
    public static synchronized Typeface getTypeface(String fontAsset, Context context) {
        Typeface typeface = typefaces.get(fontAsset);
        if (typeface == null) {
            typeface = Typeface.createFromAsset(context.getAssets(), fontAsset);
            typefaces.put(fontAsset, typeface);
        }
        return typeface;
    }

    /**
     * Sets the custom font on the title and subtitle of the toolbar, when the app uses one.
     */
    public static void setToolbarCustomFont(Toolbar toolbar, Activity activity) {
        if (toolbar == null || !activity.getResources().getBoolean(R.bool.use_custom_font)) {
            return;
        }
        Typeface typeface = getTypeface(CUSTOM_FONT, activity);
        for (int i = 0; i < toolbar.getChildCount(); i++) {
            View child = toolbar.getChildAt(i);
            if (child instanceof TextView) {
                ((TextView) child).setTypeface(typeface);
            }
        }
    }
}
