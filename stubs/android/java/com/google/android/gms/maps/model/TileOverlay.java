// Stand-in for com.google.android.gms.maps.model.TileOverlay (Google Maps SDK), which is not served
// here. A plain stand-in: a tile overlay the stand-in GoogleMap recorded.
package com.google.android.gms.maps.model;

public final class TileOverlay {
    private final TileProvider tileProvider;

    public TileOverlay(TileOverlayOptions options) {
        this.tileProvider = options.getTileProvider();
    }

    public TileProvider getTileProvider() {
        return tileProvider;
    }
}
