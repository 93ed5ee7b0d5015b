// Stand-in for com.google.android.gms.maps.MapsInitializer (Google Maps SDK), which is not served
// here. A plain stand-in: nothing needs initializing, so it reports the requested renderer to the
// callback at once (LATEST when none was asked for) and returns ConnectionResult.SUCCESS.
package com.google.android.gms.maps;

import android.content.Context;

import com.google.android.gms.common.ConnectionResult;

public final class MapsInitializer {

    public enum Renderer {
        LEGACY,
        LATEST
    }

    private MapsInitializer() {
    }

    public static synchronized int initialize(Context context, Renderer preferredRenderer,
                                              OnMapsSdkInitializedCallback callback) {
        if (callback != null) {
            callback.onMapsSdkInitialized(preferredRenderer != null ? preferredRenderer : Renderer.LATEST);
        }
        return ConnectionResult.SUCCESS;
    }
}
