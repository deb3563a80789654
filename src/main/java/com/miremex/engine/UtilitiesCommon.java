package com.miremex.engine;

import java.util.Calendar;
import java.util.Date;

/**
 * Calendar helpers shared by the model and the engine. Each method sets the calendar it is given,
 * so callers pass a calendar that no other thread uses.
 */
@MireMexInternalAPI
public final class UtilitiesCommon {

    private UtilitiesCommon() {
    }

    /**
     * Adds the amount of the calendar field to the date. The whole part is added on the calendar;
     * the fraction is that part of the next unit (so half a month from January 31 is half of
     * February).
     */
    public static long addToDate(long dateInMillis, int calendarField, double amount, Calendar calendar) {
        if (calendarField == Calendar.MILLISECOND) {
            return dateInMillis + (long) amount;
        }
        int whole = (int) amount;
        double fraction = amount - whole;
        calendar.setTimeInMillis(dateInMillis);
        calendar.add(calendarField, whole);
        long t1 = calendar.getTimeInMillis();
        if (fraction == 0) {
            return t1;
        }
        calendar.add(calendarField, fraction > 0 ? 1 : -1);
        long t2 = calendar.getTimeInMillis();
        return t1 + Math.round(Math.abs(fraction) * (t2 - t1));
    }

    /**
     * Returns the nearest date not before the given one at which the calendar field has a value
     * from {@code minValue} to {@code maxValue}; the fields below it then start at their minimum.
     * The given date is returned if it already satisfies the range.
     */
    public static long getDateWithTimeNextTo(long dateInMillis, int calendarField, int minValue, int maxValue, Calendar calendar) {
        calendar.setTimeInMillis(dateInMillis);
        int value = calendar.get(calendarField);
        if (value >= minValue && value <= maxValue) {
            return dateInMillis;
        }
        clearBelow(calendarField, calendar);
        // a year has at most 366 days, 53 weeks, 12 months; a day 24 hours; an hour 60 minutes
        for (int i = 0; i < 400; i++) {
            calendar.add(calendarField, 1);
            value = calendar.get(calendarField);
            if (value >= minValue && value <= maxValue && calendar.getTimeInMillis() > dateInMillis) {
                return calendar.getTimeInMillis();
            }
        }
        throw new IllegalArgumentException(minValue + ".." + maxValue);
    }

    private static void clearBelow(int calendarField, Calendar calendar) {
        switch (calendarField) {
            case Calendar.YEAR:
                calendar.set(Calendar.DAY_OF_YEAR, 1);
                // fall through
            case Calendar.MONTH:
                if (calendarField == Calendar.MONTH) {
                    calendar.set(Calendar.DAY_OF_MONTH, 1);
                }
                // fall through
            case Calendar.DAY_OF_MONTH:
            case Calendar.DAY_OF_WEEK:
            case Calendar.DAY_OF_YEAR:
            case Calendar.WEEK_OF_YEAR:
            case Calendar.WEEK_OF_MONTH:
                calendar.set(Calendar.HOUR_OF_DAY, 0);
                // fall through
            case Calendar.HOUR:
            case Calendar.HOUR_OF_DAY:
            case Calendar.AM_PM:
                calendar.set(Calendar.MINUTE, 0);
                // fall through
            case Calendar.MINUTE:
                calendar.set(Calendar.SECOND, 0);
                // fall through
            case Calendar.SECOND:
                calendar.set(Calendar.MILLISECOND, 0);
                break;
            default:
                break;
        }
    }

    /**
     * Returns the date with its time of day set to 0:00:00.000
     */
    public static Date dropTime(Date date, Calendar calendar) {
        calendar.setTime(date);
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar.getTime();
    }
}
