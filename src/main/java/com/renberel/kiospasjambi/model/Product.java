/*
 * Holds a name and a type, with a selected flag that starts false.
 */
package com.renberel.kiospasjambi.model;

public class Product {
    public String name;
    public int type;
    public boolean selected = false;
    public Product(String name, int type){
        this.name = name;
        this.type = type;
    }
}
