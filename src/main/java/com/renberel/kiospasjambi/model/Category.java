/*
 * Holds a category name together with whether it is currently selected.
 */
package com.renberel.kiospasjambi.model;

public class Category {
    public String name;
    public boolean selected;

    public Category(String name, boolean selected){
        this.name = name;
        this.selected = selected;
    }
}
