/*
 * Reads and writes the app's events in the Android calendar provider, turning each event row and
 * its first reminder into a Calendar object and back. Every write goes through asSyncAdapter,
 * which marks the call as coming from a sync adapter of the app's account type. The calendars used
 * come from getCalendarIds: the one set with setCalendarId, or else every calendar of the app's
 * account type, the first of which receives new events.
 */
package com.gallavio.android.source.pim.calendar;

import android.accounts.Account;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.CalendarContract;
import android.provider.CalendarContract.Calendars;
import android.provider.CalendarContract.Events;
import android.provider.CalendarContract.Reminders;

import com.gallavio.android.AndroidAccountManager;
import com.gallavio.android.source.AbstractDataManager;

import java.io.IOException;
import java.util.Enumeration;
import java.util.TimeZone;
import java.util.Vector;

/**
 * Keeps the events of the app's calendar in the Android calendar provider. Keys are event ids.
 * Until a calendar id is set, the manager works on every calendar of the app's account type.
 */
public class CalendarManager extends AbstractDataManager<Calendar> {

    /**
     * -1 means no calendar is chosen, which widens reads and deleteAll to every calendar of the
     * app's account type.
     */
    private long calendarId = -1;

    /**
     * A calendar created for the app.
     */
    public static class CalendarDescriptor {
        private final long id;

        public CalendarDescriptor(long id) {
            this.id = id;
        }

        public long getId() {
            return id;
        }
    }

    public CalendarManager(Context context) {
        super(context);
    }

    public void setCalendarId(long calendarId) {
        this.calendarId = calendarId;
    }

    public Uri getEventsContentURI() {
        return Events.CONTENT_URI;
    }

    public Uri getRemindersContentURI() {
        return Reminders.CONTENT_URI;
    }

    /**
     * Returns true when the calendar with the given id exists.
     */
    public boolean exists(String calendarId) {
        // The id is passed as a selection argument, so only a row with exactly that _ID counts; a
        // null cursor reads as not existing.
        Cursor c = resolver.query(Calendars.CONTENT_URI, new String[]{Calendars._ID},
                Calendars._ID + "=?", new String[]{calendarId}, null);
        if (c == null) {
            return false;
        }
        try {
            return c.getCount() > 0;
        } finally {
            c.close();
        }
    }

    /**
     * Creates a calendar owned by the given account; returns null when the provider refuses it.
     */
    public CalendarDescriptor createGallavioCalendar(String accountName, String accountType, int color) {
        ContentValues values = new ContentValues();
        values.put(Calendars.ACCOUNT_NAME, accountName);
        values.put(Calendars.ACCOUNT_TYPE, accountType);
        values.put(Calendars.NAME, accountName);
        values.put(Calendars.CALENDAR_DISPLAY_NAME, accountName);
        values.put(Calendars.CALENDAR_COLOR, color);
        // Owner access lets the app's account add, change and remove events in the calendar.
        values.put(Calendars.CALENDAR_ACCESS_LEVEL, Calendars.CAL_ACCESS_OWNER);
        values.put(Calendars.OWNER_ACCOUNT, accountName);
        values.put(Calendars.VISIBLE, 1);
        values.put(Calendars.SYNC_EVENTS, 1);
        values.put(Calendars.CALENDAR_TIME_ZONE, TimeZone.getDefault().getID());
        // The account name and type go in as sync adapter parameters, because the provider accepts
        // new calendars only from a sync adapter.
        Uri uri = resolver.insert(asSyncAdapter(Calendars.CONTENT_URI, accountName, accountType), values);
        return uri != null ? new CalendarDescriptor(ContentUris.parseId(uri)) : null;
    }

    @Override
    public Calendar load(String key) throws IOException {
        Cursor c = resolver.query(Events.CONTENT_URI,
                new String[]{Events.TITLE, Events.DESCRIPTION, Events.EVENT_LOCATION, Events.DTSTART,
                        Events.DTEND, Events.ALL_DAY, Events.RRULE, Events.DURATION},
                Events._ID + "=?", new String[]{key}, null);
        // The cursor is closed before throwing, so a missing event leaves no open cursor behind.
        if (c == null || !c.moveToFirst()) {
            if (c != null) {
                c.close();
            }
            throw new IOException("Event not found: " + key);
        }
        Calendar event = new Calendar();
        try {
            event.summary = c.getString(0);
            event.description = c.getString(1);
            event.location = c.getString(2);
            event.dtStart = c.getLong(3);
            event.allDay = c.getInt(5) == 1;
            event.rrule = c.getString(6);
            // A repeating event is stored with a duration instead of an end, so the end is rebuilt
            // from it: a start of 1000 ms with a duration of P3600S gives an end of 3601000 ms.
            event.dtEnd = c.isNull(4) ? event.dtStart + parseDuration(c.getString(7)) : c.getLong(4);
        } finally {
            c.close();
        }
        // Only the first reminder row is read; when there is none, reminderMinutes stays -1.
        Cursor r = resolver.query(Reminders.CONTENT_URI, new String[]{Reminders.MINUTES},
                Reminders.EVENT_ID + "=?", new String[]{key}, null);
        if (r != null) {
            try {
                if (r.moveToFirst()) {
                    event.reminderMinutes = r.getInt(0);
                }
            } finally {
                r.close();
            }
        }
        return event;
    }

    @Override
    public String add(Calendar event) throws IOException {
        // The target calendar is resolved before the insert, so with no calendar of the app's
        // account the add throws an IOException and writes nothing.
        long id = getTargetCalendarId();
        ContentValues values = toValues(event);
        values.put(Events.CALENDAR_ID, id);
        Uri uri = resolver.insert(asSyncAdapter(Events.CONTENT_URI), values);
        if (uri == null) {
            throw new IOException("Cannot add event");
        }
        String key = String.valueOf(ContentUris.parseId(uri));
        writeReminder(key, event);
        return key;
    }

    @Override
    public void update(String key, Calendar event) throws IOException {
        resolver.update(asSyncAdapter(ContentUris.withAppendedId(Events.CONTENT_URI, Long.parseLong(key))),
                toValues(event), null, null);
        // Reminders are replaced wholesale: the event's old reminder rows are deleted and at most
        // one is written back from the event.
        resolver.delete(asSyncAdapter(Reminders.CONTENT_URI), Reminders.EVENT_ID + "=?", new String[]{key});
        writeReminder(key, event);
    }

    @Override
    public void delete(String key) throws IOException {
        // Called as a sync adapter, the delete removes the row rather than only marking it
        // deleted.
        resolver.delete(asSyncAdapter(ContentUris.withAppendedId(Events.CONTENT_URI, Long.parseLong(key))), null, null);
    }

    @Override
    public void deleteAll() throws IOException {
        for (String id : getCalendarIds()) {
            resolver.delete(asSyncAdapter(Events.CONTENT_URI), Events.CALENDAR_ID + "=?", new String[]{id});
        }
    }

    @Override
    public Enumeration<String> getAllKeys() throws IOException {
        Vector<String> keys = new Vector<String>();
        for (String id : getCalendarIds()) {
            Cursor c = resolver.query(Events.CONTENT_URI, new String[]{Events._ID},
                    Events.CALENDAR_ID + "=? AND " + Events.DELETED + "=0", new String[]{id}, Events._ID + " ASC");
            if (c == null) {
                throw new IOException("Cannot query the calendar provider");
            }
            try {
                while (c.moveToNext()) {
                    keys.add(c.getString(0));
                }
            } finally {
                c.close();
            }
        }
        return keys.elements();
    }

    @Override
    public int getAllCount() throws IOException {
        // Counts by walking the full key list, so it costs the same provider queries as
        // getAllKeys.
        int count = 0;
        Enumeration<String> keys = getAllKeys();
        while (keys.hasMoreElements()) {
            keys.nextElement();
            count++;
        }
        return count;
    }

    /**
     * The set calendar, or every calendar of the app's account type when none is set.
     */
    private Vector<String> getCalendarIds() throws IOException {
        Vector<String> ids = new Vector<String>();
        if (calendarId != -1) {
            ids.add(String.valueOf(calendarId));
            return ids;
        }
        Cursor c = resolver.query(Calendars.CONTENT_URI, new String[]{Calendars._ID},
                Calendars.ACCOUNT_TYPE + "=?", new String[]{appContext.getPackageName()}, null);
        if (c == null) {
            throw new IOException("Cannot query the calendar provider");
        }
        try {
            while (c.moveToNext()) {
                ids.add(c.getString(0));
            }
        } finally {
            c.close();
        }
        return ids;
    }

    private long getTargetCalendarId() throws IOException {
        Vector<String> ids = getCalendarIds();
        if (ids.isEmpty()) {
            throw new IOException("No calendar to store events in");
        }
        // With no calendar set, new events go to the first calendar the provider returned for the
        // account type.
        return Long.parseLong(ids.firstElement());
    }

    private ContentValues toValues(Calendar event) {
        ContentValues values = new ContentValues();
        values.put(Events.TITLE, event.summary);
        values.put(Events.DESCRIPTION, event.description);
        values.put(Events.EVENT_LOCATION, event.location);
        values.put(Events.DTSTART, event.dtStart);
        values.put(Events.ALL_DAY, event.allDay ? 1 : 0);
        // All-day events are stored in UTC to match the midnight-UTC times Calendar uses; other
        // events carry the device's zone.
        values.put(Events.EVENT_TIMEZONE, event.allDay ? "UTC" : TimeZone.getDefault().getID());
        values.put(Events.HAS_ALARM, event.reminderMinutes >= 0 ? 1 : 0);
        if (event.rrule != null) {
            // A repeating event has a duration instead of an end
            values.put(Events.RRULE, event.rrule);
            // The length is written in whole seconds, so a 90-minute event gives P5400S. Both
            // branches set or clear DTEND, RRULE and DURATION together, so turning an event from
            // repeating to single or back leaves no stale column.
            values.put(Events.DURATION, "P" + ((event.dtEnd - event.dtStart) / 1000) + "S");
            values.putNull(Events.DTEND);
        } else {
            values.put(Events.DTEND, event.dtEnd);
            values.putNull(Events.RRULE);
            values.putNull(Events.DURATION);
        }
        return values;
    }

    private void writeReminder(String key, Calendar event) {
        if (event.reminderMinutes >= 0) {
            ContentValues values = new ContentValues();
            values.put(Reminders.EVENT_ID, Long.parseLong(key));
            values.put(Reminders.MINUTES, event.reminderMinutes);
            values.put(Reminders.METHOD, Reminders.METHOD_ALERT);
            resolver.insert(asSyncAdapter(Reminders.CONTENT_URI), values);
        }
    }

    /**
     * Reads an RFC 2445 duration such as P3600S, PT1H or P1D; returns 0 when it cannot.
     */
    private static long parseDuration(String duration) {
        if (duration == null) {
            return 0;
        }
        long total = 0;
        long number = 0;
        // Digits build up a number that the next letter scales: PT1H30M gives 1*3600 + 30*60 =
        // 5400 s. P and T have unit 0 and only reset the number, M always counts as minutes, and
        // digits after the last letter are dropped.
        for (char ch : duration.toUpperCase().toCharArray()) {
            if (Character.isDigit(ch)) {
                number = number * 10 + (ch - '0');
            } else {
                long unit = ch == 'W' ? 604800 : ch == 'D' ? 86400 : ch == 'H' ? 3600 : ch == 'M' ? 60 : ch == 'S' ? 1 : 0;
                total += number * unit;
                number = 0;
            }
        }
        // The total is in seconds and is converted to the milliseconds used by the event times.
        return total * 1000;
    }

    private Uri asSyncAdapter(Uri uri) {
        Account account = AndroidAccountManager.getNativeAccount(appContext);
        // With no native account, the URI carries only the account type.
        return asSyncAdapter(uri, account != null ? account.name : null, appContext.getPackageName());
    }

    private static Uri asSyncAdapter(Uri uri, String accountName, String accountType) {
        // CALLER_IS_SYNCADAPTER together with the account parameters lets the provider treat these
        // writes as the account's own sync.
        Uri.Builder b = uri.buildUpon().appendQueryParameter(CalendarContract.CALLER_IS_SYNCADAPTER, "true")
                .appendQueryParameter(Calendars.ACCOUNT_TYPE, accountType);
        if (accountName != null) {
            b.appendQueryParameter(Calendars.ACCOUNT_NAME, accountName);
        }
        return b.build();
    }
}
