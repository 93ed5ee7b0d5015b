// Stand-in for com.google.android.gms.maps.model.TileOverlayOptions (Google Maps SDK), which is not
// served here. A plain stand-in: the tile provider of an overlay to add to the map.
package com.google.android.gms.maps.model;

public final class TileOverlayOptions {
    private TileProvider tileProvider;

    public TileOverlayOptions() {
    }

    public TileOverlayOptions tileProvider(TileProvider tileProvider) {
        this.tileProvider = tileProvider;
        return this;
    }

    public TileProvider getTileProvider() {
        return tileProvider;
    }
}
