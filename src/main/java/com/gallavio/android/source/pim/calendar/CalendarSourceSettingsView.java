/*
 * Settings view for the calendar source that shows a description only while the source is enabled.
 * On each enabled-status update it fills the portal URL into the localized two-way calendar text
 * and shows it, and it hides the text entirely otherwise.
 */
package com.gallavio.android.source.pim.calendar;

import android.content.Context;
import android.view.View;

import com.gallavio.android.activities.settings.AndroidSourceSettingsView;
import com.gallavio.client.source.SourcePlugin;
import com.gallavio.util.StringUtil;

public class CalendarSourceSettingsView extends AndroidSourceSettingsView {

    private static final String TAG = CalendarSourceSettingsView.class.getSimpleName();

    public CalendarSourceSettingsView(Context context, SourcePlugin source) {
        super(context, source);
    }

    // Constructor for programmatically instantiating the view
    public CalendarSourceSettingsView(Context context) {
        super(context, 2);
    }

    @Override
    protected void onUpdateEnabledStatus(boolean isEnabled) {
        super.onUpdateEnabledStatus(isEnabled);
        // Branches on getEnabled() after the base update has run, not on the isEnabled argument.
        if(getEnabled()) {
            // Every occurrence of the ${PORTAL_URL} placeholder in the localized text is replaced
            // with portalUrl.
            String text = StringUtil.replaceAll(loc.getLanguage("description_two_way_calendar"), "${PORTAL_URL}", portalUrl);
            descTextView.setText(text);
            descTextView.setVisibility(View.VISIBLE);
        } else {
            // GONE also frees the description's layout space while the source is disabled.
            descTextView.setVisibility(View.GONE);
        }
    }
}
