/*
 * Pairs a title resource id with the Fragment for one tab; both are fixed at construction, since
 * there are no setters.
 */
package com.renberel.kiospasjambi.model;

import androidx.fragment.app.Fragment;

public class TabEnum {

    private int titleId;
    private Fragment fragment;

    public TabEnum(int titleId, Fragment fragment){
        this.titleId = titleId;
        this.fragment = fragment;
    }

    public int getTitleId(){
        return titleId;
    }

    public Fragment getFragment(){
        return fragment;
    }

}
