// Stand-in for com.google.android.gms.maps.model.TileProvider (Google Maps SDK), which is not
// served here. A plain stand-in: the type of what a tile overlay draws from; the stand-in map
// draws no tiles, so it has no members.
package com.google.android.gms.maps.model;

public interface TileProvider {
}
