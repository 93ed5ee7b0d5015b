/*
 * Immutable holder that pairs a tab's title, icon and icon color resource ids with the Fragment
 * the tab shows. The constructor fixes all four values, and they are exposed only through getters.
 */
package com.renberel.kiospasjambi.model;

import androidx.fragment.app.Fragment;

/**
 * Represent Tab Menu,
 * including :
 * - Tab Icon ID,
 * - Tab Title ID,
 * - Tab Fragment
 */

public class MainTabMenu {
    private final int titleId;
    private final int iconId;
    private final int iconColorId;
    private final Fragment fragment;

    /**
     * No argument is checked, so a null fragment is stored as given.
     */
    public MainTabMenu(int titleId, int iconId, int iconColorId, Fragment fragment) {
        this.titleId = titleId;
        this.iconId =iconId;
        this.iconColorId = iconColorId;
        this.fragment = fragment;
    }

    public Fragment getFragment() {
        return fragment;
    }

    public int getIconColorId() {
        return iconColorId;
    }

    public int getIconId() {
        return iconId;
    }

    public int getTitleId() {
        return titleId;
    }
}
