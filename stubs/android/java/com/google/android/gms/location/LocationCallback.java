// Stand-in for com.google.android.gms.location.LocationCallback (play-services-location), which is
// not served here. A plain stand-in: FusedLocationProviderClient passes each location update to
// onLocationResult, which callers override.
package com.google.android.gms.location;

public abstract class LocationCallback {
    public void onLocationResult(LocationResult locationResult) {
    }
}
