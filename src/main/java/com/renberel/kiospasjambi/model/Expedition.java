/*
 * Holds one shipping option: its courier, service, estimated delivery time and cost, plus a type
 * code and a selection flag. It also builds a localized label for that option.
 */
package com.renberel.kiospasjambi.model;

import android.content.Context;

import com.renberel.kiospasjambi.R;

import java.text.NumberFormat;
import java.util.Locale;

public class Expedition {

    public String view_uid;
    public Courrier courrier;
    public String service;
    public String service_name;
    public String etd;
    public int cost;
    public int type = TYPE_EXPEDITION; //TYPE_EXPEDITION,TYPE_COURRIER,TYPE_COD
    public boolean selected = false;

    public static final int TYPE_EXPEDITION = 0;
    public static final int TYPE_COURRIER = 1;
    public static final int TYPE_COD = 2;

    /**
     * The template depends on whether etd is empty. Without it, the arguments are service name,
     * courier and cost; with it, etd goes between the name and the courier. The courier text comes
     * from the parameter, not the courrier field. Cost is grouped by the default locale, so 15000
     * may print as 15,000 or 15.000. etd must not be null, since its length is read.
     */
    public String getTypeName(Context context, String courrier) {
        if(etd.length() == 0) {
            return String.format(Locale.getDefault(),
                    context.getString(R.string.cart_expedition_type_full_name),
                    service_name,
                    courrier,
                    NumberFormat.getNumberInstance(Locale.getDefault()).format(cost));
        }else {
            return String.format(Locale.getDefault(),
                    context.getString(R.string.cart_expedition_type_full_name_with_etd),
                    service_name,
                    etd,
                    courrier,
                    NumberFormat.getNumberInstance(Locale.getDefault()).format(cost));
        }
    }

}
