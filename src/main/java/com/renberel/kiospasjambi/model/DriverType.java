/*
 * Holds a driver type's numeric code and name, with selected and active flags that both start
 * false.
 */
package com.renberel.kiospasjambi.model;

public class DriverType {

    public int type;
    public String name;
    public boolean selected;
    public boolean active;

    public DriverType(int type, String name) {
        this.type = type;
        this.name = name;

        selected = false;
        active = false;
    }

}
