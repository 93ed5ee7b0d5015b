/*
 * Shows a list of map places, each row with a remote icon, name and address, and ties each row to
 * a map and a detail sheet. The RecyclerView calls onCreateViewHolder to inflate rows and
 * onBindViewHolder to fill them from the list passed to the constructor. Tapping a row's button
 * opens a detail dialog with that place's data, and tapping the row itself moves a GoogleMap
 * camera to the place. The map is shared state handed in through setGoogleMap, and row taps do
 * nothing until it has been set.
 */
package com.renberel.kiospasjambi.adapter.app;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.renberel.kiospasjambi.R;
import com.renberel.kiospasjambi.helper.utility.ConstantsUrl;
import com.renberel.kiospasjambi.helper.utility.CustomColor;
import com.renberel.kiospasjambi.model.ComponentMaps;
import com.renberel.kiospasjambi.widget.dialog.DetailLIstMapsDialog;

import java.util.ArrayList;

public class AppListMapsAdapter extends RecyclerView.Adapter<AppListMapsAdapter.ViewHolder> {

    /**
     * Fragment tag under which every detail dialog is shown in the activity's fragment manager.
     */
    private static final String TAG_DETAIL_MAPS_DIALOG = "detail_maps_dialog";

    /**
     * Looks up the row's child views once per inflated layout, so binding a recycled row does not
     * repeat the findViewById calls.
     */
    public static class ViewHolder extends RecyclerView.ViewHolder {
        public final ImageView iconMaps;
        public final TextView nameMaps;
        public final TextView addressMaps;
        public final Button seeStore;
        public final LinearLayout mapsLayout;

        public ViewHolder(View itemView) {
            super(itemView);
            iconMaps = itemView.findViewById(R.id.icon_maps);
            nameMaps = itemView.findViewById(R.id.name_maps);
            addressMaps = itemView.findViewById(R.id.address_maps);
            seeStore = itemView.findViewById(R.id.see_store);
            mapsLayout = itemView.findViewById(R.id.maps_layout);
        }
    }

    // Store a member variable for the maps
    private final ArrayList<ComponentMaps> listMaps;

    // Store the context for easy access
    private final Context context;

    /**
     * Null until setGoogleMap is called. It is read when a row is tapped, not when it is bound, so
     * a map set after rows are bound still works for them.
     */
    private GoogleMap googleMap;

    // Pass in the maps list into the constructor
    public AppListMapsAdapter(Context context, ArrayList<ComponentMaps> listMaps) {
        this.context = context;
        this.listMaps = listMaps;
    }

    @NonNull
    @Override
    public AppListMapsAdapter.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // Inflate the custom layout
        View contactView = LayoutInflater.from(context)
                .inflate(R.layout.list_app_maps, parent, false);

        // Return a new holder instance
        return new ViewHolder(contactView);
    }

    @Override
    public void onBindViewHolder(@NonNull AppListMapsAdapter.ViewHolder holder, int position) {
        // Get the data model based on position
        ComponentMaps componentMaps = listMaps.get(position);

        // Set item views based on your views and data model
        holder.nameMaps.setText(componentMaps.name);
        holder.addressMaps.setText(componentMaps.address);

        // The icon URL is the fixed base plus the stored icon name, while the dialog below gets
        // only the bare icon name.
        String fullPathIcon = ConstantsUrl.URL_COMP_ICON_MAPS + componentMaps.icon;

        Glide.with(context)
                .load(fullPathIcon)
                .into(holder.iconMaps);

        // A new listener is set on every bind, so a recycled row opens the dialog for the place it
        // shows now, not the one it showed before.
        holder.seeStore.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DetailLIstMapsDialog detailLIstMapsDialog = new DetailLIstMapsDialog();
                detailLIstMapsDialog.init(
                        componentMaps.icon,
                        componentMaps.name,
                        componentMaps.address,
                        componentMaps.description,
                        componentMaps.lat,
                        componentMaps.lng,
                        componentMaps.list_view_uid
                );
                // The context must be an AppCompatActivity; any other Context makes this cast
                // throw when the button is tapped.
                detailLIstMapsDialog.show(
                        ((AppCompatActivity) context).getSupportFragmentManager(),
                        TAG_DETAIL_MAPS_DIALOG);
                // show commits its fragment transaction asynchronously, so the style and
                // cancelable flag set right after it still apply before the dialog is built.
                detailLIstMapsDialog.setStyle(
                        DialogFragment.STYLE_NO_TITLE, R.style.BottomSheetDialogTheme);
                detailLIstMapsDialog.setCancelable(true);
            }
        });

        holder.mapsLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // A tap before a map is attached is ignored. Otherwise the camera animates to
                // centre on the place's coordinates at zoom 17.
                if(googleMap != null) {
                    LatLng currentLatLng = new LatLng(componentMaps.lat, componentMaps.lng);
                    CameraPosition cameraPosition = new CameraPosition.Builder().target(currentLatLng).zoom(17).build();
                    googleMap.animateCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));
                }
            }
        });

        CustomColor.changeBackgroundColorCustomCircle(context, holder.seeStore, 5);
    }

    @Override
    public int getItemCount() {
        // The size is read live from the list given to the constructor, so the caller must notify
        // the adapter after changing that list.
        return listMaps.size();
    }

    public void setGoogleMap(GoogleMap googleMap) {
        this.googleMap = googleMap;
    }
}
