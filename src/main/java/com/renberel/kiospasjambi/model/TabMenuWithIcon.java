/*
 * Holds a tab's title id, icon id and Fragment, set once in the constructor and read back only
 * through getters; the Fragment is kept as passed in.
 */
package com.renberel.kiospasjambi.model;

import androidx.fragment.app.Fragment;

public class TabMenuWithIcon {

    private int titleId;
    private int iconId;
    private Fragment fragment;

    public TabMenuWithIcon(int titleId, int iconId, Fragment fragment){
        this.titleId = titleId;
        this.iconId = iconId;
        this.fragment = fragment;
    }

    public int getIconId(){
        return iconId;
    }

    public int getTitleId(){
        return titleId;
    }

    public Fragment getFragment() {
        return fragment;
    }
}
