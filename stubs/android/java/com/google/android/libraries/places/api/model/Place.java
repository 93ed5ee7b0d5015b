// Stand-in for com.google.android.libraries.places.api.model.Place (Google Places SDK), which is
// not served here. A plain stand-in: the type gives the getters the project's listeners read; the
// stand-in autocomplete makes one for the known place the user picks.
package com.google.android.libraries.places.api.model;

import com.google.android.gms.maps.model.LatLng;

public abstract class Place {

    /** The place data a caller asks the autocomplete for. */
    public enum Field {
        NAME,
        LAT_LNG
    }

    public abstract String getName();

    public abstract LatLng getLatLng();
}
