// Stand-in for com.google.maps.android.heatmaps.HeatmapTileProvider (android-maps-utils), which is
// not served here. A plain stand-in: it holds the points and radius it is built with; the stand-in
// map draws no tiles.
package com.google.maps.android.heatmaps;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.TileProvider;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

public class HeatmapTileProvider implements TileProvider {
    private final List<LatLng> data;
    private final int radius;

    private HeatmapTileProvider(Builder builder) {
        this.data = Collections.unmodifiableList(new ArrayList<>(builder.data));
        this.radius = builder.radius;
    }

    public static class Builder {
        private Collection<LatLng> data = Collections.emptyList();
        private int radius;

        public Builder() {
        }

        public Builder data(Collection<LatLng> latLngs) {
            this.data = latLngs;
            return this;
        }

        public Builder radius(int radius) {
            this.radius = radius;
            return this;
        }

        public HeatmapTileProvider build() {
            return new HeatmapTileProvider(this);
        }
    }
}
