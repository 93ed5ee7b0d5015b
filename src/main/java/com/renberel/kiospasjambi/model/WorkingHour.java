/*
 * Mutable holder whose hour and minute fields start at -1, with dayCheck false and activeCheck and
 * position at 0.
 */
package com.renberel.kiospasjambi.model;

public class WorkingHour {
    public int startTimeHour = -1, endTimeHour = -1,
            startTimeMinute = -1, endTimeMinute = -1,
            activeCheck, position;
    public boolean dayCheck = false;
}
