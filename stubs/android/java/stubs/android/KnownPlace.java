// Stand-in for the place data behind Google's place search and Android's geocoder (both need
// Google's service): the named places of stubs/android/places.json (the places, districts and
// streets of the stub backend's seed) with their addresses and coordinates. The Places stand-in
// (AutocompleteSupportFragment) searches them by name; the geocoder stand-in of the test runs
// (stubs/robolectric) answers a point with the nearest one.
package stubs.android;

import android.location.Location;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

public final class KnownPlace {
    private static List<KnownPlace> all;

    public final String name;
    public final String address;
    public final String city;
    public final String province;
    public final double lat;
    public final double lng;

    private KnownPlace(JSONObject place) {
        name = place.optString("name");
        address = place.optString("address");
        city = place.optString("city");
        province = place.optString("province");
        lat = place.optDouble("lat");
        lng = place.optDouble("lng");
    }

    /** The places whose names hold this text (case ignored); none for an empty text. */
    public static List<KnownPlace> named(String text) {
        List<KnownPlace> found = new ArrayList<>();
        String query = text.trim().toLowerCase(Locale.ROOT);
        for (KnownPlace place : all()) {
            if (!query.isEmpty() && place.name.toLowerCase(Locale.ROOT).contains(query)) {
                found.add(place);
            }
        }
        return found;
    }

    /** The place nearest to this point. */
    public static KnownPlace nearest(double lat, double lng) {
        KnownPlace nearest = null;
        float best = Float.MAX_VALUE;
        float[] distance = new float[1];
        for (KnownPlace place : all()) {
            Location.distanceBetween(lat, lng, place.lat, place.lng, distance);
            if (distance[0] < best) {
                best = distance[0];
                nearest = place;
            }
        }
        return nearest;
    }

    private static synchronized List<KnownPlace> all() {
        if (all == null) {
            try (InputStream in = KnownPlace.class.getResourceAsStream("/stubs/android/places.json")) {
                JSONArray places = new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8)).getJSONArray("places");
                List<KnownPlace> list = new ArrayList<>();
                for (int i = 0; i < places.length(); i++) {
                    list.add(new KnownPlace(places.getJSONObject(i)));
                }
                all = Collections.unmodifiableList(list);
            } catch (Exception e) {
                throw new IllegalStateException("stubs/android/places.json", e);
            }
        }
        return all;
    }
}
