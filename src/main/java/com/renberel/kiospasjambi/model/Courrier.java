/*
 * Mutable holder for a courier request's addresses, string coordinates, services, schedule fields
 * and type. additional_fee starts at 0.
 */
package com.renberel.kiospasjambi.model;

public class Courrier {

    public String formData;
    public String originAddress, destinationAddress, destinationLat, destinationLng;
    public String originLat, originLng;
    public String services;
    public String scheduleFlag, date, hour, timezone, minute;
    public int courrier_type, mockLocation;
    public String customerLat, customerLng;
    public int additional_fee = 0;
}
