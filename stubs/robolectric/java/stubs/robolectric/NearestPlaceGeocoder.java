// Stand-in for Android's Geocoder (android.location.Geocoder) under Robolectric, the host here: the
// real one asks Google's service, which answers nothing here, and Robolectric's own ShadowGeocoder
// answers only what a test sets. This shadow, registered for every run in
// src/test/resources/robolectric.properties (shadows=, which wins over Robolectric's own),
// answers getFromLocation with the nearest known place of stubs/android/places.json
// (stubs.android.KnownPlace): its address line, feature name, locality, admin area and position.
package stubs.robolectric;

import android.location.Address;
import android.location.Geocoder;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.Collections;
import java.util.List;
import java.util.Locale;

import stubs.android.KnownPlace;

@Implements(Geocoder.class)
public class NearestPlaceGeocoder {

    @Implementation
    protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) {
        KnownPlace place = KnownPlace.nearest(latitude, longitude);
        Address address = new Address(Locale.getDefault());
        address.setAddressLine(0, place.address);
        address.setFeatureName(place.name);
        address.setLocality(place.city);
        address.setAdminArea(place.province);
        address.setLatitude(place.lat);
        address.setLongitude(place.lng);
        return Collections.singletonList(address);
    }
}
