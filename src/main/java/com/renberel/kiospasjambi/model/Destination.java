/*
 * Plain holder for an address, its Location, distance figures and direction text.
 */
package com.renberel.kiospasjambi.model;

import android.location.Location;

public class Destination {
    public String address;
    public int distance_price, distance_value;

    public Location location;
    public String direction;

}
