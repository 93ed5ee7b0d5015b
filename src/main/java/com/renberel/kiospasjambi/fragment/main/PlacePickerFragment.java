/*
 * Lets the user pick a location and returns it to the hosting activity as a RESULT_OK intent
 * carrying a name, latitude and longitude. There are two ways to pick: choose a place from the
 * Places autocomplete widget, or move the map under the marker button and tap it twice. The first
 * tap snapshots the camera centre in saveLocation and starts a background address lookup. The
 * second tap finishes with that address, or sets finishOnAddress so the lookup's UI-thread
 * callback finishes once the address arrives. When the camera stops moving, the selection resets,
 * so the marker must be tapped twice again after the map moves.
 */
package com.renberel.kiospasjambi.fragment.main;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.Bundle;
import android.view.InflateException;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;
import androidx.fragment.app.Fragment;

import com.google.android.gms.common.api.Status;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.OnMapsSdkInitializedCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.libraries.places.api.Places;
import com.google.android.libraries.places.api.model.Place;
import com.google.android.libraries.places.widget.AutocompleteSupportFragment;
import com.google.android.libraries.places.widget.listener.PlaceSelectionListener;
import com.renberel.kiospasjambi.R;
import com.renberel.kiospasjambi.helper.Log;
import com.renberel.kiospasjambi.helper.PrefManager;
import com.renberel.kiospasjambi.helper.utility.ConstantRequests;
import com.renberel.kiospasjambi.helper.utility.ConstantsTag;
import com.renberel.kiospasjambi.helper.utility.FunctionsGlobal;

import java.util.Arrays;

/**
 * Receives two callbacks: the renderer report from the MapsInitializer call in onCreate, and the
 * GoogleMap from the getMapAsync call in init.
 */
public class PlacePickerFragment extends Fragment implements OnMapReadyCallback, OnMapsSdkInitializedCallback {

    private static final String TAG = PlacePickerFragment.class.getSimpleName();

    /**
     * Camera target captured by the last saveLocation call.
     */
    private LatLng mCenterLatLong;
    /**
     * Address found for mLocation; it is null until the background lookup for that exact location
     * finishes, and it can stay null if the lookup returns null.
     */
    private String mAddress;
    private ViewHolder viewHolder;
    private View rootView;
    private GoogleMap mMap;
    /**
     * Null until onMapReady or the locate button sets it; once set, a later onMapReady skips the
     * initial camera positioning.
     */
    private LatLng lastLocation;
    private PrefManager prefManager;
    /**
     * True from the first marker tap until the camera next goes idle.
     */
    private boolean markerSelected;
    /**
     * True once the lookup result for the current mLocation has been applied, even when that
     * result is null.
     */
    private boolean addressReady;
    /**
     * Set when the marker is tapped a second time before the address is ready; the lookup callback
     * then finishes on its own.
     */
    private boolean finishOnAddress;
    FusedLocationProviderClient mFusedLocationClient;
    /**
     * Compared by identity in the lookup callback, so results for an older saveLocation call are
     * discarded.
     */
    private Location mLocation;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Passing this as the callback makes the SDK report which renderer it actually chose
        // through onMapsSdkInitialized.
        MapsInitializer.initialize(getContext(), MapsInitializer.Renderer.LATEST, this);
    }

    @Override
    public void onMapsSdkInitialized(@NonNull MapsInitializer.Renderer renderer) {
        // Only logs the renderer; nothing else depends on it.
        switch (renderer) {
            case LATEST:
                Log.d("MapsDemo", "The latest version of the renderer is used.");
                break;
            case LEGACY:
                Log.d("MapsDemo", "The legacy version of the renderer is used.");
                break;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container, Bundle savedInstanceState) {

        // Detaches any root view from an earlier call from its old parent before a new root is
        // inflated and assigned.
        if (rootView != null) {
            ViewGroup parent = (ViewGroup) rootView.getParent();
            if (parent != null)
                parent.removeView(rootView);
        }
        try {
            rootView = inflater.inflate(
                    R.layout.fragment_place_picker, container, false);
        } catch (InflateException ignored) {
        }
        // ViewHolder looks up the nested map and places fragments, so it must run after inflation;
        // init then relies on those fragments.
        viewHolder = new ViewHolder(rootView, this);
        rootView.setTag(viewHolder);
        init();
        return rootView;
    }

    private void init(){
        markerSelected = false;
        prefManager = new PrefManager(getContext());
        // The Places SDK must be initialized before the autocomplete fragment is used; the guard
        // avoids initializing it again when the view is recreated.
        if (!Places.isInitialized()) {
            Places.initialize(getActivity().getApplicationContext(), getString(R.string.map_key));
        }
        if (getActivity() != null) {
            mFusedLocationClient = LocationServices.getFusedLocationProviderClient(getActivity());
        }
        // Asynchronous: onMapReady runs later, so mMap is unset until then.
        viewHolder.mapFragment.getMapAsync(this);
        viewHolder.placesButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // If neither fine nor coarse permission is granted, this tap only requests
                // permission and does not move the camera; the user has to tap again.
                if (ActivityCompat.checkSelfPermission(getActivity(),
                        Manifest.permission.ACCESS_FINE_LOCATION)
                        != PackageManager.PERMISSION_GRANTED
                        && ActivityCompat.checkSelfPermission(getActivity(),
                        Manifest.permission.ACCESS_COARSE_LOCATION)
                        != PackageManager.PERMISSION_GRANTED) {
                    ActivityCompat.requestPermissions(getActivity(), new String[]{
                                    Manifest.permission.ACCESS_FINE_LOCATION,
                                    Manifest.permission.ACCESS_COARSE_LOCATION},
                            ConstantRequests.REQUEST_PERMISSION_LOCATION);
                } else {
                    // The last known location can be null, for example when none is cached; in
                    // that case a toast is shown and the camera stays where it is.
                    mFusedLocationClient.getLastLocation()
                            .addOnSuccessListener(getActivity(), new OnSuccessListener<Location>() {
                                @Override
                                public void onSuccess(Location location) {
                                    if (location != null) {
                                        lastLocation = new LatLng(location.getLatitude(), location.getLongitude());
                                        CameraUpdate yourLocation = CameraUpdateFactory.newLatLngZoom(lastLocation, getResources().getInteger(R.integer.list_courrier_default_zoom_map));
                                        mMap.moveCamera(yourLocation);
                                    } else {
                                        Toast.makeText(getContext(), getString(R.string.permission_location_error), Toast.LENGTH_LONG).show();
                                    }
                                }
                            });
                }
            }
        });
        // Restricts autocomplete suggestions to the country stored in preferences.
        viewHolder.placesFragment.setCountry(prefManager.getCountry());
        // Only the name and coordinates are requested, so these are the only Place fields filled
        // in the selection callback.
        viewHolder.placesFragment.setPlaceFields(Arrays.asList(Place.Field.NAME, Place.Field.LAT_LNG));
        viewHolder.placesFragment.setOnPlaceSelectedListener(new PlaceSelectionListener() {
            @Override
            public void onPlaceSelected(@NonNull Place place) {
                // Choosing a suggestion finishes at once with the place name and skips the marker
                // steps; a place without coordinates is ignored.
                if(place.getLatLng() != null)
                    finishResult(place.getName(), place.getLatLng().latitude, place.getLatLng().longitude);
            }

            // Autocomplete errors are silently ignored.
            @Override
            public void onError(@NonNull Status status) {

            }
        });
        viewHolder.markerView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Two-tap flow: the first tap (not selected) captures the centre and changes the
                // label to save. The second tap finishes right away if the address is ready;
                // otherwise it sets finishOnAddress and lets the lookup callback finish.
                if (markerSelected) {
                    if (addressReady)
                        finishResult(mAddress, mLocation.getLatitude(), mLocation.getLongitude());
                    else
                        finishOnAddress = true;
                } else {
                    // saveLocation clears addressReady and finishOnAddress before markerSelected
                    // becomes true, so a second tap never sees stale readiness.
                    saveLocation();
                    markerSelected = true;
                    viewHolder.markerView.setText(getString(R.string.place_picker_marker_save));
                }
            }
        });
    }

    /**
     * Does nothing when the fragment is detached; otherwise it sets the three extras as the
     * activity result and closes the activity.
     */
    public void finishResult(String name, double lat, double lng) {
        if (getActivity() != null) {
            Intent returnIntent = new Intent();
            returnIntent.putExtra(ConstantsTag.TAG_PLACE_NAME, name);
            returnIntent.putExtra(ConstantsTag.TAG_PLACE_LAT, lat);
            returnIntent.putExtra(ConstantsTag.TAG_PLACE_LNG, lng);
            getActivity().setResult(Activity.RESULT_OK, returnIntent);
            getActivity().finish();
        }
    }

    /*
     *By this particular time map will be ready and we are ready to use all functionalities of it.
     * WE can manipulate map in many ways.*/
    @Override
    public void onMapReady(GoogleMap googleMap) {
        mMap = googleMap;

        // Initial positioning happens only when no location has been set yet.
        if (lastLocation == null) {
            if (ActivityCompat.checkSelfPermission(getActivity(),
                    Manifest.permission.ACCESS_FINE_LOCATION)
                    != PackageManager.PERMISSION_GRANTED
                    && ActivityCompat.checkSelfPermission(getActivity(),
                    Manifest.permission.ACCESS_COARSE_LOCATION)
                    != PackageManager.PERMISSION_GRANTED) {
                // The camera moves to fixed fallback coordinates right after the request, without
                // waiting for the user's answer.
                ActivityCompat.requestPermissions(getActivity(), new String[]{
                                Manifest.permission.ACCESS_FINE_LOCATION,
                                Manifest.permission.ACCESS_COARSE_LOCATION},
                        ConstantRequests.REQUEST_PERMISSION_LOCATION_ONMAPREADY);
                lastLocation = new LatLng(-6.178403817595555, 106.83267849999993);
                CameraUpdate yourLocation = CameraUpdateFactory.newLatLngZoom(lastLocation, getResources().getInteger(R.integer.list_courrier_default_zoom_map));
                mMap.moveCamera(yourLocation);
            } else {
                // The my-location layer is enabled only in this branch, where location permission
                // is already granted.
                mMap.setMyLocationEnabled(true);
                mFusedLocationClient.getLastLocation()
                        .addOnSuccessListener(getActivity(), new OnSuccessListener<Location>() {
                            @Override
                            public void onSuccess(Location location) {
                                if (location != null) {
                                    lastLocation = new LatLng(location.getLatitude(), location.getLongitude());
                                    // Autocomplete results are biased toward the user's real
                                    // location only; the fallback coordinates below do not set a
                                    // bias.
                                    FunctionsGlobal.setLocationBias(viewHolder.placesFragment, lastLocation);
                                } else {
                                    lastLocation = new LatLng(-6.178403817595555, 106.83267849999993);
                                    Toast.makeText(getContext(), getString(R.string.permission_location_error), Toast.LENGTH_LONG).show();
                                }
                                CameraUpdate yourLocation = CameraUpdateFactory.newLatLngZoom(lastLocation, getResources().getInteger(R.integer.list_courrier_default_zoom_map));
                                mMap.moveCamera(yourLocation);
                            }
                        });
            }
        }
        // This fires after any camera movement ends, including moveCamera calls, and returns the
        // marker to its unselected first-tap state.
        mMap.setOnCameraIdleListener(new GoogleMap.OnCameraIdleListener() {
            @Override
            public void onCameraIdle() {
                markerSelected = false;
                // Change marker text
                viewHolder.markerView.setText(getString(R.string.place_picker_marker));
            }
        });
    }

    public void saveLocation() {
        // The camera target is the map point at the centre of the map view.
        mCenterLatLong = mMap.getCameraPosition().target;
        try {
            mLocation = new Location("");
            //you should valid these coordinates
            mLocation.setLatitude(mCenterLatLong.latitude);
            mLocation.setLongitude(mCenterLatLong.longitude);
            // Clearing these fields stops an earlier lookup's address or pending finish from being
            // applied to this new location.
            mAddress = null;
            addressReady = false;
            finishOnAddress = false;
            // A local copy is captured so the UI callback can check whether it still belongs to
            // the latest saveLocation call.
            final Location location = mLocation;
            Thread thread = new Thread(new Runnable() {
                @Override
                public void run() {
                    // Runs on the worker thread, off the UI thread; the result is passed back
                    // through runOnUiThread.
                    final String address = FunctionsGlobal.getAddress(getActivity(), location.getLatitude(), location.getLongitude());
                    final Activity activity = getActivity();
                    // If the fragment has detached by then, getActivity is null and the result is
                    // dropped.
                    if(activity != null)
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // Example: tap at A, move and tap at B; mLocation now refers to
                                // B's object, so A's late result returns here without touching the
                                // state.
                                if (location != mLocation)
                                    return;
                                mAddress = address;
                                addressReady = true;
                                // A null address leaves the text field unchanged, but it still
                                // marks the address ready, so a later finish passes a null name.
                                if (address != null)
                                    viewHolder.placesText.setText(address);
                                // Checking markerSelected means that if the camera moved after the
                                // second tap, the result is shown but the picker stays open.
                                if (finishOnAddress && markerSelected)
                                    finishResult(address, location.getLatitude(), location.getLongitude());
                            }
                        });
                }
            });
            thread.start();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Finds the widget's internal search field by resource name. It returns null when the fragment
     * or its view is missing, or when getIdentifier finds no id and returns 0.
     */
    private static EditText findSearchInput(AutocompleteSupportFragment fragment) {
        if (fragment == null || fragment.getView() == null) {
            return null;
        }
        Context context = fragment.requireContext();
        int editTextId = context.getResources().getIdentifier(
                "places_autocomplete_search_input", "id", context.getPackageName());
        if (editTextId != 0) {
            View v = fragment.getView().findViewById(editTextId);
            if (v != null) {
                return (EditText) v;
            }
        }
        return null;
    }

    /**
     * Same lookup as findSearchInput, but for the widget's search button.
     */
    private static ImageButton findSearchButton(AutocompleteSupportFragment fragment) {
        if (fragment == null || fragment.getView() == null) {
            return null;
        }
        Context context = fragment.requireContext();
        int editTextId = context.getResources().getIdentifier(
                "places_autocomplete_search_button", "id", context.getPackageName());
        if (editTextId != 0) {
            View v = fragment.getView().findViewById(editTextId);
            if (v != null) {
                return (ImageButton) v;
            }
        }
        return null;
    }

    /**
     * Caches view references once per inflation; placesText and placesSearchButton can be null
     * when the internal ids are not found.
     */
    public static class ViewHolder {
        public final SupportMapFragment mapFragment;
        public final Button markerView;
        public final LinearLayout locationMarkerLayout;
        public final AutocompleteSupportFragment placesFragment;
        public final EditText placesText;
        public final ImageButton placesSearchButton;
        public final ImageButton placesButton;

        public ViewHolder(@NonNull View rootView, @NonNull Fragment fragment) {
            // The map and places fragments are nested in this fragment's layout, so they are found
            // through the child fragment manager rather than rootView.
            mapFragment = (SupportMapFragment) fragment.getChildFragmentManager().findFragmentById(R.id.map);
            markerView = rootView.findViewById(R.id.locationMarkertext);
            locationMarkerLayout = rootView.findViewById(R.id.locationMarker);
            placesFragment = (AutocompleteSupportFragment) fragment.getChildFragmentManager().findFragmentById(R.id.places);
            placesText = findSearchInput(placesFragment);
            placesSearchButton = findSearchButton(placesFragment);
            placesButton = rootView.findViewById(R.id.places_button);
        }
    }
}
