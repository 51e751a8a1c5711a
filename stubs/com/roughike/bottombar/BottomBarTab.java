// Stand-in for com.roughike.bottombar.BottomBarTab (BottomBar library, not served): one tab, an
// icon over a title.
package com.roughike.bottombar;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * A tab of a {@link BottomBar}.
 */
public class BottomBarTab extends LinearLayout {

    private final ImageView iconView;
    private final TextView titleView;

    BottomBarTab(Context context, int id, Drawable icon, CharSequence title) {
        super(context);
        setId(id);
        setOrientation(VERTICAL);
        setGravity(Gravity.CENTER);
        setClickable(true);
        iconView = new ImageView(context);
        iconView.setImageDrawable(icon);
        int iconSize = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 24,
                context.getResources().getDisplayMetrics());
        addView(iconView, new LayoutParams(iconSize, iconSize));
        titleView = new TextView(context);
        titleView.setText(title);
        titleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
        titleView.setSingleLine(true);
        addView(titleView, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        setContentDescription(title);
    }

    /** Shows the tab as selected (in the active color) or not. */
    void setActive(boolean active, int color) {
        setSelected(active);
        iconView.setColorFilter(color);
        titleView.setTextColor(color);
    }
}
