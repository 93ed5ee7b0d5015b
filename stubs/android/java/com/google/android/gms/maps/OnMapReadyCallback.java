// Stand-in for com.google.android.gms.maps.OnMapReadyCallback (Google Maps SDK), which is not
// served here. A plain stand-in: called with the map once it is ready.
package com.google.android.gms.maps;

public interface OnMapReadyCallback {
    void onMapReady(GoogleMap googleMap);
}
