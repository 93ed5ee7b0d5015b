package com.renberel.kiospasjambi.model;

/**
 * One side of a conversation: the name, picture and type (user or app) shown for it.
 */
public class Contact {

    public String name;
    public String image;
    public int type;

    public Contact(String name, String image, int type) {
        this.name = name;
        this.image = image;
        this.type = type;
    }
}
