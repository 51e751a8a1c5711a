/*
 * Fills in the generic PIM settings screen of AndroidPimScreen with the calendar parts: a
 * CalendarView, the calendar title string and the calendar screen id.
 */
package com.gallavio.android.activities;

import com.gallavio.android.source.pim.PimView;
import com.gallavio.android.source.pim.calendar.CalendarView;
import com.gallavio.androidsync.R;
import com.gallavio.client.controller.Controller;

/**
 * The calendar sync settings.
 */
public class AndroidCalendarsScreen extends AndroidPimScreen {

    @Override
    protected PimView createPimView() {
        // Each call builds a new CalendarView; this class keeps no instance of its own.
        return new CalendarView();
    }

    @Override
    protected int getTitleId() {
        return R.string.type__calendar;
    }

    @Override
    public Controller.ScreenID getScreenId() {
        return Controller.ScreenID.CALENDARS_SCREEN_ID;
    }
}
