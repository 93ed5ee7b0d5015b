/*
 * Pairs a label name with an integer status set at construction.
 */
package com.renberel.kiospasjambi.model;

public class Label {

    public String name;
    public int status;

    public Label(String name, int status) {
        this.name = name;
        this.status = status;
    }

}
