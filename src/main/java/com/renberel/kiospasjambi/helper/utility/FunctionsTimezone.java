/*
 * Parses date strings in fixed patterns, shifts most of them through plusTimeZone, and reformats
 * them for display. Every parser reads in the device's default zone, so the shift makes the
 * input's wall-clock text act as a UTC+7 time shown in the device zone. getDateString and
 * getDateSlash skip that shift. Each method builds its own SimpleDateFormat per call and, when
 * parsing fails, logs and returns null, so callers must handle null.
 */
package com.renberel.kiospasjambi.helper.utility;

import android.content.Context;
import android.text.format.DateUtils;

import com.renberel.kiospasjambi.helper.Log;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

public class FunctionsTimezone {

    /**
     * Returns relative text measured against the current clock, with minutes as the finest unit,
     * after the UTC+7 shift. The context argument plays no part in the result.
     */
    public static String getFriendlyDayString(String time, Context context) {
        Date date;
        SimpleDateFormat plainFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        try {
            date = plainFormat.parse(time);
        } catch (Exception e) {
            Log.e("DateTime", "Parsing ISO8601 datetime failed", e);
            return null;
        }
        date = plusTimeZone(date);
        long timeInMillis = date.getTime();

        String friendlyDayTime =
                DateUtils.getRelativeTimeSpanString(
                        timeInMillis,
                        System.currentTimeMillis(), DateUtils.MINUTE_IN_MILLIS).toString();
        return friendlyDayTime;
    }

    /**
     * Shows HH:mm when the shifted date falls on today's calendar day in the device zone,
     * otherwise MM/dd with no year. The day test compares yyyyMMdd strings, so 23:59 yesterday
     * gives MM/dd even though it is one minute old.
     */
    public static String getFriendlyTimeString(String time) {
        Date date;
        SimpleDateFormat plainFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        try {
            date = plainFormat.parse(time);
        } catch (Exception e) {
            Log.e("DateTime", "Parsing ISO8601 datetime failed", e);
            return null;
        }
        date = plusTimeZone(date);
        long timeInMillis = date.getTime();

        Date currentDate = new Date(System.currentTimeMillis());
        SimpleDateFormat dateFormatterTodayCompare = new SimpleDateFormat("yyyyMMdd", Locale.getDefault());
        SimpleDateFormat dateFormatterTime = new SimpleDateFormat("HH:mm", Locale.getDefault());
        SimpleDateFormat dateFormatterDay = new SimpleDateFormat("MM/dd", Locale.getDefault());

        String current = dateFormatterTodayCompare.format(currentDate);
        String compare = dateFormatterTodayCompare.format(date);

        String result;
        if (current.equals(compare)) {
            result = dateFormatterTime.format(timeInMillis);
        } else result = dateFormatterDay.format(timeInMillis);

        return result;
    }

    /**
     * Reformats a yyyy-MM-dd date as day, full month name and year in the device locale, with no
     * zone shift. parse reads only the leading date, so any trailing time text is ignored.
     */
    public static String getDateString(String time) {
        Date date;
        SimpleDateFormat dateFormatterTodayCompare = new SimpleDateFormat("yyyy-MM-dd");
        try {
            date = dateFormatterTodayCompare.parse(time);
        } catch (Exception e) {
            Log.e("DateTime", "Parsing ISO8601 datetime failed", e);
            return null;
        }

        dateFormatterTodayCompare = new SimpleDateFormat("d MMMM yyyy", Locale.getDefault());

        return dateFormatterTodayCompare.format(date);
    }

    /**
     * Seconds are parsed and then dropped from the output.
     */
    public static String getDateInTimezoneString(String date) {
        Date d;
        SimpleDateFormat plainFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        try {
            d = plainFormat.parse(date);
        } catch (Exception e) {
            Log.e("DateTime", "Parsing ISO8601 datetime failed", e);
            return null;
        }
        d = plusTimeZone(d);
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm");
        return formatter.format(d);
    }

    /**
     * Input is day-month-two-digit-year. SimpleDateFormat places a two-digit year within 80 years
     * before and 20 years after the moment the formatter is created, and the output puts the year
     * first.
     */
    public static String getDateInTimezoneStringNewFormat(String date) {
        Date d;
        SimpleDateFormat plainFormat = new SimpleDateFormat("dd-MM-yy HH:mm");
        try {
            d = plainFormat.parse(date);
        } catch (Exception e) {
            Log.e("DateTime", "Parsing ISO8601 datetime failed", e);
            return null;
        }
        d = plusTimeZone(d);
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm");
        return formatter.format(d);
    }

    /**
     * Same parse, shift and output pattern as getDateInTimezoneString.
     */
    public static String getDateInTimezoneStringV4Format(String date) {
        Date d;
        SimpleDateFormat plainFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        try {
            d = plainFormat.parse(date);
        } catch (Exception e) {
            Log.e("DateTime", "Parsing ISO8601 datetime failed", e);
            return null;
        }
        d = plusTimeZone(d);
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm");
        return formatter.format(d);
    }

    /**
     * Adds the device offset at that instant minus seven hours. On a UTC+7 device the shift is 0.
     * On UTC+8 it is +1 h, so text parsed as 10:00 displays as 11:00. On UTC it is -7 h.
     */
    public static Date plusTimeZone(Date date) {
        TimeZone tz = TimeZone.getDefault();
        // getOffset at the date's own instant includes any daylight-saving adjustment in force
        // then.
        int offset = tz.getOffset(date.getTime());

        Calendar cal = Calendar.getInstance();
        cal.setTime(date);
        cal.add(Calendar.MILLISECOND, offset - (int) TimeUnit.HOURS.toMillis(7));

        return cal.getTime();
    }

    /**
     * No zone shift; MMM gives a default-locale month abbreviation between slashes.
     */
    public static String getDateSlash(String time) {
        Date utilDate;
        DateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");

        try {
            utilDate = sdf.parse(time);
        } catch (Exception e) {
            Log.e("DateTime", "Parsing ISO8601 datetime failed", e);
            return null;
        }
        SimpleDateFormat formatter = new SimpleDateFormat("dd/MMM/yyyy");
        return formatter.format(utilDate);
    }

    /**
     * The shift can change the calendar day: on a UTC device, input 00:30 moves back seven hours
     * into the previous day.
     */
    public static String getDateFormat(String date) {
        Date d;
        SimpleDateFormat plainFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        try {
            d = plainFormat.parse(date);
        } catch (Exception e) {
            Log.e("DateTime", "Parsing ISO8601 datetime failed", e);
            return null;
        }
        d = plusTimeZone(d);
        SimpleDateFormat formatter = new SimpleDateFormat("dd-MM-yyyy");
        return formatter.format(d);
    }

    /**
     * Same steps as getDateFormat, but keeps hours and minutes.
     */
    public static String getDateTimeFormat(String date) {
        Date d;
        SimpleDateFormat plainFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        try {
            d = plainFormat.parse(date);
        } catch (Exception e) {
            Log.e("DateTime", "Parsing ISO8601 datetime failed", e);
            return null;
        }
        d = plusTimeZone(d);
        SimpleDateFormat formatter = new SimpleDateFormat("dd-MM-yyyy HH:mm");
        return formatter.format(d);
    }
}
