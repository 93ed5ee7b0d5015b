/*
 * Holds a title id, an icon id and a Fragment, set once in the constructor and exposed only
 * through getters. Alongside them sit four public static int values numbered 0 to 3.
 */
package com.renberel.kiospasjambi.model;

import androidx.fragment.app.Fragment;

public class DriverInfoTabEnum {

    private int titleId;
    private int iconId;
    private Fragment fragment;

    public static int DRIVER_DASHBOARD = 0,
            DRIVER_ACTIVITIES = 1,
            DRIVER_BALANCE = 2,
            DRIVER_ACCOUNT = 3;

    public DriverInfoTabEnum(int titleId, int iconId, Fragment fragment) {
        this.titleId = titleId;
        this.iconId = iconId;
        this.fragment = fragment;
    }

    public int getTitleId() {
        return titleId;
    }

    public int getIconId() {
        return iconId;
    }

    public Fragment getFragment() {
        return fragment;
    }

}
