/*
 * A plain holder with the same fields as PaymentMethod but no JSON parsing.
 */
package com.renberel.kiospasjambi.model;

public class PaymentType {

    public int id;
    public String title;
    public String icon;
    public String info;
    public String detail;
    public int type;

}
