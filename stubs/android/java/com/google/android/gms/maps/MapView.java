// Stand-in for com.google.android.gms.maps.MapView (Google Maps SDK), which is not served here and
// needs Google's map servers. A plain stand-in: an empty FrameLayout that owns one stand-in
// GoogleMap; the lifecycle calls its host forwards are accepted, and getMapAsync hands the map to
// the callback at once (posted to the main thread when called from another thread).
package com.google.android.gms.maps;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class MapView extends FrameLayout {
    private final GoogleMap map = new GoogleMap();

    public MapView(Context context) {
        super(context);
    }

    public MapView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MapView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void onCreate(Bundle savedInstanceState) {
    }

    public void onResume() {
    }

    public void onPause() {
    }

    public void onDestroy() {
    }

    public void onLowMemory() {
    }

    public void getMapAsync(final OnMapReadyCallback callback) {
        deliver(map, callback);
    }

    static void deliver(final GoogleMap map, final OnMapReadyCallback callback) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            callback.onMapReady(map);
        } else {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    callback.onMapReady(map);
                }
            });
        }
    }
}
