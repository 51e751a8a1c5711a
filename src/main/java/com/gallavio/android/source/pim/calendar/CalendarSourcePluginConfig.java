package com.gallavio.android.source.pim.calendar;

import com.gallavio.client.configuration.Configuration;
import com.gallavio.client.customization.Customization;
import com.gallavio.client.refreshable.RefreshablePluginConfig;
import com.gallavio.client.source.SourcePlugin;
import com.gallavio.sync.SourceConfig;

/**
 * Contain the configuration parameter needed by the calendar source
 */
public class CalendarSourcePluginConfig extends RefreshablePluginConfig {

    private static final String TAG = CalendarSourcePluginConfig.class.getSimpleName();

    /**
     * The configuration key to get the id of the account calendar
     */
    private static final String CONF_KEY_CALENDAR_ID = "CONF_KEY_CALENDAR_ID";

    /**
     * The id of the account calendar used by this source
     */
    private long calendarId = -1;

    /**
     * Full constructor
     * @param sourcePlugin the source plugin associated with this configuration
     * @param customization
     * @param configuration
     */
    public CalendarSourcePluginConfig(SourcePlugin sourcePlugin,
                                      Customization customization, Configuration configuration) {
        super(sourcePlugin, customization, configuration);
    }

    /**
     * Saves the source plugin configuration
     */
    @Override
    public void save() {
        // The calendar id is written under its own key before the parent saves the rest of the
        // configuration.
        configuration.saveLongKey(CONF_KEY_CALENDAR_ID, calendarId);
        super.save();
    }

    /**
     * Loads the source plugin configuration
     * @param sc
     */
    @Override
    public void load(SourceConfig sc) {
        // When the key is missing the id becomes -1, the value that setupSourcePluginConfig and
        // isWorking treat as no calendar.
        calendarId = configuration.loadLongKey(CONF_KEY_CALENDAR_ID, -1);
        super.load(sc);
    }

    /**
     * Set the calendarId value for this item and mark this item as dirty
     * @param calendarId
     */
    public void setCalendarId(long calendarId) {
        this.calendarId = calendarId;
        dirty = true;
    }

    /**
     * The configured value for the calendar id
     */
    public long getCalendarId() {
        return calendarId;
    }
}
