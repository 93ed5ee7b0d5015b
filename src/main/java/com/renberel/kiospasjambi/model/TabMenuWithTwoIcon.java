/*
 * Holds a tab's title id, two icon ids and its Fragment, all fixed by the constructor and read
 * back through getters.
 */
package com.renberel.kiospasjambi.model;

import androidx.fragment.app.Fragment;

public class TabMenuWithTwoIcon {

    private int titleId;
    private int iconId;
    private int iconActiveId;
    private Fragment fragment;

    /**
     * iconId and iconActiveId are stored separately; nothing here checks that they differ or that
     * any id is valid.
     */
    public TabMenuWithTwoIcon(int titleId, int iconId, int iconActiveId, Fragment fragment){
        this.titleId = titleId;
        this.iconId = iconId;
        this.iconActiveId = iconActiveId;
        this.fragment = fragment;
    }

    public int getIconId(){
        return iconId;
    }

    public int getTitleId(){
        return titleId;
    }

    public int getIconActiveId(){
        return iconActiveId;
    }

    public Fragment getFragment() {
        return fragment;
    }
}
