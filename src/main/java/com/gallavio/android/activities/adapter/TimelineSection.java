/*
 * Sorts a timestamp into one timeline range: today, yesterday, an earlier day this week, last
 * week, an earlier week this month, last month, an earlier month, or unavailable. For that range
 * it computes the inclusive start and end in milliseconds and a lowercase localized label. The
 * constructor must run computeStartEndDate before computeLabel, because the label reads bucketType
 * and start. equals and hashCode use only start and end, so sections built from different times in
 * the same range compare equal.
 */
package com.gallavio.android.activities.adapter;

import com.gallavio.client.localization.Localization;

import java.util.Calendar;

/**
 * Class that represents a time section of the timeline
 * 
 */
public class TimelineSection implements SectionItem.Section {

    /**
     * Bucket codes are set by computeStartEndDate and read by computeLabel; MONTHLY has no case of
     * its own and takes the label switch's default branch.
     */
    private static final int BUCKET_TYPE_TODAY = 0;
    private static final int BUCKET_TYPE_YESTERDAY = 1;
    private static final int BUCKET_TYPE_DAILY = 2;
    private static final int BUCKET_TYPE_LAST_WEEK = 3;
    private static final int BUCKET_TYPE_WEEKLY = 4;
    private static final int BUCKET_TYPE_LAST_MONTH = 5;
    private static final int BUCKET_TYPE_MONTHLY = 6;
    private static final int BUCKET_TYPE_UNAVAILABLE = 7;

    private static final long DAY_MILLIS = 1000 * 60 * 60 * 24;
    private static final long WEEK_MILLIS = 1000 * 60 * 60 * 24 * 7;

    /**
     * All dates which are less than this limit are considered invalid and
     * land on the "unavailable" section.
     */
    private final int INVALID_CREATION_DATE_LIMIT = 5000;

    /**
     * Inclusive bounds in milliseconds; end is always the start of the following range minus one.
     */
    private long start;
    private long end;
    private String label;
    private int bucketType;

    public TimelineSection(Localization loc, long time){
        computeStartEndDate(time);
        computeLabel(loc);
    }

    public long getStart() {
        return start;
    }

    public long getEnd() {
        return end;
    }

    @Override
    public boolean equals(Object o) {
        // The label and bucketType are ignored, so equality means the same time range.
        return o instanceof TimelineSection ? ((TimelineSection)o).getStart() == this.getStart() &&
                ((TimelineSection)o).getEnd() == this.getEnd() : false;
    }

    @Override
    public int hashCode() {
        // Each long is folded into an int by XORing its high and low halves, which matches equals
        // since only start and end take part.
        final int prime=37;
        int res=111;
        res=((int) (start^(start >>>32)))+res;
        res=((int) (end^(end >>>32)))+res*prime;
        return res;
    }

    @Override
    public String toString() {
        return label;
    }

    private void computeStartEndDate(long date){

        // Timestamps under 5000 ms fall in the unavailable range, which runs from Long.MIN_VALUE
        // to 5000.
        if (date < INVALID_CREATION_DATE_LIMIT){
            bucketType = BUCKET_TYPE_UNAVAILABLE;
            start = Long.MIN_VALUE;
            end = INVALID_CREATION_DATE_LIMIT;
        } else {
            Calendar dateCal = Calendar.getInstance();
            dateCal.setTimeInMillis(date);
            // Truncating both calendars to midnight makes the day, week and month comparisons
            // below ignore the time of day.
            dateCal.set(Calendar.HOUR_OF_DAY, 0);
            dateCal.set(Calendar.MINUTE, 0);
            dateCal.set(Calendar.SECOND, 0);
            dateCal.set(Calendar.MILLISECOND, 0);

            Calendar nowCal = Calendar.getInstance();
            nowCal.set(Calendar.HOUR_OF_DAY, 0);
            nowCal.set(Calendar.MINUTE, 0);
            nowCal.set(Calendar.SECOND, 0);
            nowCal.set(Calendar.MILLISECOND, 0);

            // Months are counted across years, e.g. now March 2024 (month 2) and date November
            // 2023 (month 10) give 2-10+12 = 4, so monthly; now January and date the previous
            // December give 0-11+12 = 1, so last month.
            int deltaMonths = nowCal.get(Calendar.MONTH) - dateCal.get(Calendar.MONTH);
            int deltaYears = nowCal.get(Calendar.YEAR) - dateCal.get(Calendar.YEAR);
            if (deltaYears > 0) {
                deltaMonths += 12*deltaYears;
            }
            if (deltaMonths > 0){
                int month = dateCal.get(Calendar.MONTH);
                int year = dateCal.get(Calendar.YEAR);
                if (deltaMonths > 1) {
                    bucketType = BUCKET_TYPE_MONTHLY;
                } else {
                    bucketType = BUCKET_TYPE_LAST_MONTH;
                }
                // The range runs from midnight on the first of the date's month to one millisecond
                // before the first of the next month; December rolls over to January of the next
                // year.
                dateCal.set(Calendar.DATE,1);
                start = dateCal.getTime().getTime();

                if (month < 11){
                    dateCal.set(Calendar.MONTH, month+1);
                } else {
                    dateCal.set(Calendar.MONTH, 0);
                    dateCal.set(Calendar.YEAR, year+1);
                }
                end = dateCal.getTime().getTime()-1;
                return;
            }

            // Reached only when the date is in the current month, so week-of-month numbers are
            // compared within that month.
            int deltaWeeks = nowCal.get(Calendar.WEEK_OF_MONTH)-dateCal.get(Calendar.WEEK_OF_MONTH);            

            if (deltaWeeks > 0) {
                if (deltaWeeks > 1) {
                    bucketType = BUCKET_TYPE_WEEKLY;
                } else {
                    bucketType = BUCKET_TYPE_LAST_WEEK;
                }

                Calendar startCal = Calendar.getInstance();
                startCal.setTime(dateCal.getTime());

                // The start moves back to the locale's first day of the week; if that lands in the
                // previous month, it is clamped to the first of the date's month, while end is
                // still start plus seven days.
                startCal.set(Calendar.DAY_OF_WEEK, startCal.getFirstDayOfWeek());

                //
                // Check the month of the week start. If it is different from the month of the selected day,
                // then use the first day of the month
                //
                if (startCal.get(Calendar.MONTH) != dateCal.get(Calendar.MONTH)) {
                    startCal.setTime(dateCal.getTime());
                    startCal.set(Calendar.DAY_OF_MONTH, 1);
                }
                start = startCal.getTime().getTime();
                end = start + WEEK_MILLIS - 1;
                return;
            }
            
            // Same week: a day difference of 1 means yesterday, more than 1 means daily, and zero
            // or less means today.
            int deltaDays = nowCal.get(Calendar.DATE) -dateCal.get(Calendar.DATE);

            if (deltaDays > 0) {
                if (deltaDays > 1) {
                    bucketType = BUCKET_TYPE_DAILY;
                } else {
                    bucketType = BUCKET_TYPE_YESTERDAY;
                }
            } else {
                bucketType = BUCKET_TYPE_TODAY;
            }
            
            // The day range is a fixed 24 hours counted from midnight.
            start = dateCal.getTime().getTime();
            end = start+DAY_MILLIS-1;
        }
    }

    private void computeLabel(Localization loc){
        // The label is chosen per bucket: daily labels use the weekday name of start, weekly
        // labels recompute the week difference from now, and monthly labels use the month and year
        // of start.
        switch(bucketType) {
            case BUCKET_TYPE_TODAY:
                label = loc.getLanguage("timeframe_bucket_today");
                break;

            case BUCKET_TYPE_YESTERDAY:
                label = loc.getLanguage("timeframe_bucket_yesterday");
                break;

            case BUCKET_TYPE_DAILY:
                label = loc.getWeekDay(start);
                break;

            case BUCKET_TYPE_LAST_WEEK:
                label = loc.getLanguage("timeframe_bucket_last_week");
                break;

            case BUCKET_TYPE_WEEKLY:
                Calendar dateNow = Calendar.getInstance();
                Calendar dateStart = Calendar.getInstance();
                dateStart.setTimeInMillis(start);
                int weeks = dateNow.get(Calendar.WEEK_OF_MONTH)-dateStart.get(Calendar.WEEK_OF_MONTH);
                label = loc.getLanguageWithNumber("timeframe_bucket_weekly",weeks);
                break;

            case BUCKET_TYPE_LAST_MONTH:
                label = loc.getLanguage("timeframe_bucket_last_month");
                break;

            case BUCKET_TYPE_UNAVAILABLE:
                label = loc.getLanguage("timeframe_bucket_unavailable");
                break;

            default:
                label = loc.getMonthYear(start);
                break;
        }

        // A null label from the localization is left as null.
        if (label != null) {
            label = label.toLowerCase();
        }
    }
}
