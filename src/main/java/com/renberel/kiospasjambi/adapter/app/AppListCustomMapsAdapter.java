/*
 * Lists map locations by name and address, and moves a GoogleMap supplied from outside to a
 * location when its card is tapped. The map is handed in later through setGoogleMap, so taps
 * before that call do nothing. After it, a card tap animates the camera to that entry's lat/lng at
 * zoom 14.
 */
package com.renberel.kiospasjambi.adapter.app;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.renberel.kiospasjambi.R;
import com.renberel.kiospasjambi.model.ComponentMaps;

import java.util.ArrayList;

public class AppListCustomMapsAdapter extends RecyclerView.Adapter<AppListCustomMapsAdapter.ViewHolder> {

    private final Context context;
    private final ArrayList<ComponentMaps> listMaps;
    /**
     * Not final and null until setGoogleMap is called. All row listeners read it when the tap
     * happens, not at bind time, so a map set after binding still takes effect.
     */
    private GoogleMap googleMap;

    public AppListCustomMapsAdapter(Context context, ArrayList<ComponentMaps> listMaps) {
        this.context = context;
        this.listMaps = listMaps;
    }

    @NonNull
    @Override
    public AppListCustomMapsAdapter.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(context).inflate(R.layout.list_app_custom_maps, parent, false);
        return new ViewHolder(v);
    }

    @Override
    public void onBindViewHolder(@NonNull AppListCustomMapsAdapter.ViewHolder holder, final int position) {

        final ComponentMaps componentMaps = listMaps.get(position);

        holder.nameMaps.setText(componentMaps.name);
        holder.addressMaps.setText(componentMaps.address);

        holder.mapsLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Makes taps made before the map is ready do nothing rather than use a null map.
                if (googleMap != null) {
                    LatLng landmark = new LatLng(componentMaps.lat, componentMaps.lng);
                    // Zoom 14.0 is fixed; only the target changes per entry, built from the
                    // ComponentMaps lat and lng.
                    CameraPosition cameraPosition = new CameraPosition.Builder()
                            .target(landmark)
                            .zoom(14.0f)
                            .build();
                    googleMap.animateCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));
                }
            }
        });
    }

    @Override
    public int getItemCount() {
        // A null list counts as zero rows.
        if (listMaps != null) {
            return listMaps.size();
        } else {
            return 0;
        }
    }

    public void setGoogleMap(GoogleMap googleMap) {
        this.googleMap = googleMap;
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {

        public final TextView nameMaps;

        public final TextView addressMaps;

        public final CardView mapsLayout;

        public ViewHolder(View v) {
            super(v);
            nameMaps = v.findViewById(R.id.name_maps);
            addressMaps = v.findViewById(R.id.address_maps);
            mapsLayout = v.findViewById(R.id.maps_layout);
        }

    }
}
