// Stand-in for com.google.android.gms.location.FusedLocationProviderApi (play-services-location),
// which is not served here. A plain stand-in: the GoogleApiClient form of location updates,
// answered from Android's LocationManager like FusedLocationProviderClient.
package com.google.android.gms.location;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;

public interface FusedLocationProviderApi {
    PendingResult<Status> requestLocationUpdates(GoogleApiClient client, LocationRequest request, LocationListener listener);

    PendingResult<Status> removeLocationUpdates(GoogleApiClient client, LocationListener listener);
}
