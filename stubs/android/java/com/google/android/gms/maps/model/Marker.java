// Stand-in for com.google.android.gms.maps.model.Marker (Google Maps SDK), which is not served
// here. A plain stand-in: a marker the stand-in GoogleMap recorded, with its position and title.
package com.google.android.gms.maps.model;

public final class Marker {
    private LatLng position;
    private final String title;

    public Marker(MarkerOptions options) {
        this.position = options.getPosition();
        this.title = options.getTitle();
    }

    public LatLng getPosition() {
        return position;
    }

    public void setPosition(LatLng position) {
        this.position = position;
    }

    public String getTitle() {
        return title;
    }
}
