// Stand-in for com.roughike.bottombar.BottomBar (BottomBar library, not served): a bar of tabs at the
// bottom of a screen. The tabs come from an XML resource (res/xml) given to setItems:
//   <tabs><tab id="@+id/..." icon="@drawable/..." title="@string/... or text"/>...</tabs>
// Tapping a tab selects it (drawn in the theme's colorPrimary, the others grey) and calls the
// OnTabSelectListener; tapping the selected tab calls the OnTabReselectListener.
package com.roughike.bottombar;

import android.content.Context;
import android.content.res.XmlResourceParser;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.widget.LinearLayout;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * A bottom navigation bar of tabs, one of which is selected.
 */
public class BottomBar extends LinearLayout {

    private static final int INACTIVE_COLOR = Color.parseColor("#757575");

    private final LinearLayout tabContainer;
    private final List<BottomBarTab> tabs = new ArrayList<BottomBarTab>();
    private final int activeColor;
    private int currentPosition = -1;
    private OnTabSelectListener onTabSelectListener;
    private OnTabReselectListener onTabReselectListener;

    public BottomBar(Context context) {
        this(context, null);
    }

    public BottomBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        TypedValue primary = new TypedValue();
        activeColor = context.getTheme().resolveAttribute(
                android.support.v7.appcompat.R.attr.colorPrimary, primary, true)
                && primary.type >= TypedValue.TYPE_FIRST_COLOR_INT && primary.type <= TypedValue.TYPE_LAST_COLOR_INT
                ? primary.data : Color.BLACK;

        tabContainer = new LinearLayout(context);
        tabContainer.setId(R.id.bb_bottom_bar_outer_container);
        tabContainer.setOrientation(HORIZONTAL);
        tabContainer.setBackgroundColor(Color.WHITE);
        int height = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 56,
                context.getResources().getDisplayMetrics());
        addView(tabContainer, new LayoutParams(LayoutParams.MATCH_PARENT, height));
    }

    /**
     * Replaces the tabs with those of the XML resource and selects the first one.
     */
    public void setItems(int xmlRes) {
        tabs.clear();
        tabContainer.removeAllViews();
        currentPosition = -1;
        XmlResourceParser parser = getResources().getXml(xmlRes);
        try {
            for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
                if (event == XmlPullParser.START_TAG && "tab".equals(parser.getName())) {
                    addTab(parser);
                }
            }
        } catch (XmlPullParserException | IOException e) {
            throw new IllegalArgumentException("Cannot read the tabs of resource " + xmlRes, e);
        } finally {
            parser.close();
        }
        if (!tabs.isEmpty()) {
            selectTabAtPosition(0);
        }
    }

    private void addTab(XmlResourceParser parser) {
        int id = View.NO_ID;
        Drawable icon = null;
        CharSequence title = null;
        for (int i = 0; i < parser.getAttributeCount(); i++) {
            String name = parser.getAttributeName(i);
            int resource = parser.getAttributeResourceValue(i, 0);
            if ("id".equals(name)) {
                id = resource;
            } else if ("icon".equals(name)) {
                icon = resource != 0 ? ContextCompat.getDrawable(getContext(), resource) : null;
            } else if ("title".equals(name)) {
                title = resource != 0 ? getContext().getText(resource) : parser.getAttributeValue(i);
            }
        }
        final BottomBarTab tab = new BottomBarTab(getContext(), id, icon, title);
        tab.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                selectTabAtPosition(tabs.indexOf(tab));
            }
        });
        tabs.add(tab);
        tab.setActive(false, INACTIVE_COLOR);
        tabContainer.addView(tab, new LayoutParams(0, LayoutParams.MATCH_PARENT, 1));
    }

    /**
     * Sets the listener told when a tab gets selected; it is told at once of the current tab.
     */
    public void setOnTabSelectListener(OnTabSelectListener listener) {
        onTabSelectListener = listener;
        if (listener != null && currentPosition >= 0) {
            listener.onTabSelected(getCurrentTabId());
        }
    }

    /** Sets the listener told when the selected tab is tapped again. */
    public void setOnTabReselectListener(OnTabReselectListener listener) {
        onTabReselectListener = listener;
    }

    /**
     * Selects the tab at the position, telling the select listener (or, if it already is the
     * selected tab, the reselect listener).
     */
    public void selectTabAtPosition(int position) {
        if (position < 0 || position >= tabs.size()) {
            throw new IndexOutOfBoundsException("Can't select tab at position " + position
                    + ": there are " + tabs.size() + " tabs");
        }
        if (position == currentPosition) {
            if (onTabReselectListener != null) {
                onTabReselectListener.onTabReSelected(getCurrentTabId());
            }
            return;
        }
        if (currentPosition >= 0) {
            tabs.get(currentPosition).setActive(false, INACTIVE_COLOR);
        }
        currentPosition = position;
        tabs.get(position).setActive(true, activeColor);
        if (onTabSelectListener != null) {
            onTabSelectListener.onTabSelected(getCurrentTabId());
        }
    }

    /** Selects the tab with the id (see {@link #selectTabAtPosition}). */
    public void selectTabWithId(int tabId) {
        selectTabAtPosition(tabs.indexOf(getTabWithId(tabId)));
    }

    /** Returns the tab with the id, or null. */
    public BottomBarTab getTabWithId(int tabId) {
        for (BottomBarTab tab : tabs) {
            if (tab.getId() == tabId) {
                return tab;
            }
        }
        return null;
    }

    /** Returns the position of the selected tab, or -1 when there are no tabs. */
    public int getCurrentTabPosition() {
        return currentPosition;
    }

    /** Returns the id of the selected tab, or View.NO_ID when there are no tabs. */
    public int getCurrentTabId() {
        return currentPosition >= 0 ? tabs.get(currentPosition).getId() : View.NO_ID;
    }
}
