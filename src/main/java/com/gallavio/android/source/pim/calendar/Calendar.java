/*
 * Converts an event between its fields and vCalendar 1.0 text. toVCalendar writes only the
 * non-empty fields, escaped, with CRLF line ends and UTC times. fromVCalendar unfolds the lines,
 * reads the known properties of the first event and turns an absolute alarm time back into minutes
 * before the start. format and parse are the two time halves of this exchange, and appendLine and
 * unescape are the two text halves.
 */
package com.gallavio.android.source.pim.calendar;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * An event of the calendar, as exchanged with the server in vCalendar 1.0 form. Times are in
 * milliseconds (UTC); an all-day event starts and ends at midnight UTC. reminderMinutes is -1
 * when the event has no reminder.
 */
public class Calendar {

    public String summary;
    public String description;
    public String location;
    public long dtStart;
    public long dtEnd;
    public boolean allDay;
    public String rrule;
    public int reminderMinutes = -1;

    /**
     * Returns the event as a vCalendar 1.0 text.
     */
    public String toVCalendar() {
        StringBuilder sb = new StringBuilder("BEGIN:VCALENDAR\r\nVERSION:1.0\r\nBEGIN:VEVENT\r\n");
        appendLine(sb, "SUMMARY", summary);
        appendLine(sb, "DESCRIPTION", description);
        appendLine(sb, "LOCATION", location);
        sb.append("DTSTART:").append(format(dtStart, allDay)).append("\r\n");
        sb.append("DTEND:").append(format(dtEnd, allDay)).append("\r\n");
        if (rrule != null && rrule.length() > 0) {
            sb.append("RRULE:").append(rrule).append("\r\n");
        }
        if (reminderMinutes >= 0) {
            // The reminder is sent as an absolute UTC time: a 15-minute reminder on an event
            // starting at 10:00:00 UTC gives an AALARM of 09:45:00 UTC; the L suffix keeps the
            // product in long arithmetic.
            sb.append("AALARM:").append(format(dtStart - reminderMinutes * 60000L, false)).append("\r\n");
        }
        return sb.append("END:VEVENT\r\nEND:VCALENDAR\r\n").toString();
    }

    /**
     * Parses the first VEVENT of a vCalendar text. A date without time makes an all-day event.
     */
    public static Calendar fromVCalendar(String text) throws ParseException {
        Calendar event = new Calendar();
        // Lines folded with a leading space or tab are joined back before splitting, so a long
        // SUMMARY spread over two lines reads as one value.
        String unfolded = text.replace("\r\n", "\n").replace("\n ", "").replace("\n\t", "");
        long alarm = -1;
        for (String line : unfolded.split("\n")) {
            int colon = line.indexOf(':');
            if (colon <= 0) {
                continue;
            }
            // Parameters after a semicolon are dropped, so a property such as SUMMARY;CHARSET=...
            // still matches by name.
            String name = line.substring(0, colon).toUpperCase(Locale.US).split(";")[0];
            String value = line.substring(colon + 1).trim();
            if ("SUMMARY".equals(name)) {
                event.summary = unescape(value);
            } else if ("DESCRIPTION".equals(name)) {
                event.description = unescape(value);
            } else if ("LOCATION".equals(name)) {
                event.location = unescape(value);
            } else if ("DTSTART".equals(name)) {
                event.dtStart = parse(value);
                event.allDay = value.length() == 8;
            } else if ("DTEND".equals(name)) {
                event.dtEnd = parse(value);
            } else if ("RRULE".equals(name)) {
                event.rrule = value;
            } else if ("AALARM".equals(name) || "DALARM".equals(name)) {
                // Only the time before the first semicolon is read, and the other alarm fields are
                // ignored.
                alarm = parse(value.split(";")[0]);
            } else if ("END".equals(name) && "VEVENT".equalsIgnoreCase(value)) {
                break;
            }
        }
        // A missing or earlier end is raised to the start, so the event has zero length rather
        // than a negative one.
        if (event.dtEnd < event.dtStart) {
            event.dtEnd = event.dtStart;
        }
        // An alarm becomes minutes only when it is at or before the start: an alarm 30 minutes
        // early gives reminderMinutes 30, while a later alarm leaves -1.
        if (alarm != -1 && alarm <= event.dtStart) {
            event.reminderMinutes = (int) ((event.dtStart - alarm) / 60000L);
        }
        return event;
    }

    private static String format(long time, boolean dateOnly) {
        SimpleDateFormat f = new SimpleDateFormat(dateOnly ? "yyyyMMdd" : "yyyyMMdd'T'HHmmss'Z'", Locale.US);
        f.setTimeZone(TimeZone.getTimeZone("UTC"));
        return f.format(new Date(time));
    }

    /**
     * Reads yyyyMMdd (midnight UTC), yyyyMMddTHHmmssZ (UTC) or yyyyMMddTHHmmss (local time).
     */
    private static long parse(String value) throws ParseException {
        SimpleDateFormat f;
        if (value.length() == 8) {
            f = new SimpleDateFormat("yyyyMMdd", Locale.US);
            f.setTimeZone(TimeZone.getTimeZone("UTC"));
        } else if (value.endsWith("Z")) {
            f = new SimpleDateFormat("yyyyMMdd'T'HHmmss'Z'", Locale.US);
            f.setTimeZone(TimeZone.getTimeZone("UTC"));
        } else {
            // Without the trailing Z, the time is read in the device's default time zone.
            f = new SimpleDateFormat("yyyyMMdd'T'HHmmss", Locale.US);
        }
        return f.parse(value).getTime();
    }

    private static void appendLine(StringBuilder sb, String property, String value) {
        if (value != null && value.length() > 0) {
            // The backslash is escaped first so that the backslashes added for ';' and ',' are not
            // doubled, and line breaks become the two characters \n, which unescape turns back
            // into a newline.
            sb.append(property).append(':').append(value.replace("\\", "\\\\").replace(";", "\\;")
                    .replace(",", "\\,").replace("\r\n", "\\n").replace("\n", "\\n")).append("\r\n");
        }
    }

    private static String unescape(String value) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            // A lone backslash at the end is kept as is; any other escaped character is copied
            // without its backslash.
            if (c == '\\' && i + 1 < value.length()) {
                char next = value.charAt(++i);
                sb.append(next == 'n' || next == 'N' ? '\n' : next);
            } else {
                sb.append(c);
            }
        }
        return sb.toString();
    }
}
