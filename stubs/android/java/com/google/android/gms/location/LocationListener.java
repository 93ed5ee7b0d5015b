// Stand-in for com.google.android.gms.location.LocationListener (play-services-location), which is
// not served here. A plain stand-in: told each new location by LocationServices.FusedLocationApi.
package com.google.android.gms.location;

import android.location.Location;

public interface LocationListener {
    void onLocationChanged(Location location);
}
