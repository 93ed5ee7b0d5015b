// Stand-in for com.google.android.gms.maps.CameraUpdate (Google Maps SDK), which is not served
// here. A plain stand-in: the camera position a move or animation goes to.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;

public final class CameraUpdate {
    final CameraPosition position;

    CameraUpdate(CameraPosition position) {
        this.position = position;
    }
}
