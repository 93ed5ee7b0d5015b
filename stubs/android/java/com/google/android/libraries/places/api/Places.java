// Stand-in for com.google.android.libraries.places.api.Places (Google Places SDK), which is not
// served here and needs Google's servers. A plain stand-in: initialize only records that it was
// called, so isInitialized() answers true afterwards.
package com.google.android.libraries.places.api;

import android.content.Context;

public final class Places {
    private static volatile boolean initialized;

    private Places() {
    }

    public static void initialize(Context context, String apiKey) {
        initialized = true;
    }

    public static boolean isInitialized() {
        return initialized;
    }
}
