/*
 * Mutable holder that pairs a tab title resource id with the Fragment the tab shows. Both fields
 * are public, so the getters and direct access return the same values.
 */
package com.renberel.kiospasjambi.model;

import androidx.fragment.app.Fragment;

/**
 * Represent Tab Menu,
 * including :
 * - Tab Title ID,
 * - Tab Fragment
 */

public class MyAppFormTabEnum {
    public int titleId;
    public Fragment fragment;

    public MyAppFormTabEnum(int titleId, Fragment fragment) {
        this.titleId = titleId;
        this.fragment = fragment;
    }

    public Fragment getFragment() {
        return fragment;
    }

    public int getTitleId() {
        return titleId;
    }
}
