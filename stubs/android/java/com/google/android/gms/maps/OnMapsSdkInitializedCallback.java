// Stand-in for com.google.android.gms.maps.OnMapsSdkInitializedCallback (Google Maps SDK), which
// is not served here. A plain stand-in: told which renderer MapsInitializer chose.
package com.google.android.gms.maps;

public interface OnMapsSdkInitializedCallback {
    void onMapsSdkInitialized(MapsInitializer.Renderer renderer);
}
