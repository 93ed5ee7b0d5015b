/*
 * Shows details of one map place in a bottom sheet. It loads an icon with Glide and shows the
 * name, address and description. Tapping the address opens a view intent built from the place's
 * coordinates. A "see" button opens ItemViewActivity and is shown only when a list view uid was
 * supplied. init sets every field. They are saved and restored, so a recreated sheet shows the
 * same place.
 */
package com.renberel.kiospasjambi.widget.dialog;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.bumptech.glide.Glide;
import com.google.android.material.bottomsheet.BottomSheetDialogFragment;
import com.renberel.kiospasjambi.R;
import com.renberel.kiospasjambi.act.item.ItemViewActivity;
import com.renberel.kiospasjambi.helper.utility.ConstantsExtras;
import com.renberel.kiospasjambi.helper.utility.ConstantsUrl;
import com.renberel.kiospasjambi.helper.utility.CustomColor;

public class DetailLIstMapsDialog extends BottomSheetDialogFragment {

    private String icon_maps;
    private String name_maps;
    private String address_maps;
    private String description;
    private double lat;
    private double lng;
    private String list_view_uid;

    private ViewHolder viewHolder;

    @NonNull
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.dialog_list_maps, container, false);
        view.setTag(viewHolder = new ViewHolder(view));

        // Restored after inflation but before _init, which reads every field.
        if (savedInstanceState != null) {
            this.icon_maps = savedInstanceState.getString("icon_maps");
            this.name_maps = savedInstanceState.getString("name_maps");
            this.address_maps = savedInstanceState.getString("address_maps");
            this.description = savedInstanceState.getString("description");
            this.lat = savedInstanceState.getDouble("lat");
            this.lng = savedInstanceState.getDouble("lng");
            this.list_view_uid = savedInstanceState.getString("list_view_uid");
        }

        _init();

        return view;
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("icon_maps", this.icon_maps);
        outState.putString("name_maps", this.name_maps);
        outState.putString("address_maps", this.address_maps);
        outState.putString("description", this.description);
        outState.putDouble("lat", this.lat);
        outState.putDouble("lng", this.lng);
        outState.putString("list_view_uid", this.list_view_uid);
    }

    private void _init() {
        // A null uid hides the button, so ItemViewActivity is only started with an id.
        if (this.list_view_uid != null) {
            viewHolder.seeButton.setVisibility(View.VISIBLE);
            viewHolder.seeButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent starter = new Intent(getContext(), ItemViewActivity.class);
                    starter.putExtra(ConstantsExtras.EXTRA_SELECTED_LIST_VIEW_ID, DetailLIstMapsDialog.this.list_view_uid);
                    DetailLIstMapsDialog.this.getContext().startActivity(starter);
                }
            });
        } else {
            viewHolder.seeButton.setVisibility(View.GONE);
        }

        // The icon name is appended directly to the base URL.
        String imageUrl = ConstantsUrl.URL_COMP_ICON_MAPS + this.icon_maps;

        Glide.with(getContext())
                .load(imageUrl)
                .fitCenter()
                .into(viewHolder.iconMaps);

        viewHolder.nameMaps.setText(this.name_maps);
        viewHolder.addressMaps.setText(this.address_maps);
        viewHolder.descriptionMaps.setText(this.description);
        viewHolder.addressMaps.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The google_navigation string is filled with latitude then longitude as plain
                // decimal strings. For example, lat -1.61 and lng 103.61 give "-1.61" and
                // "103.61".
                Uri gmmIntentUri = Uri.parse(String.format(getString(R.string.google_navigation), String.valueOf(lat), String.valueOf(lng)));
                Intent mapIntent = new Intent(Intent.ACTION_VIEW, gmmIntentUri);
                startActivity(mapIntent);
            }
        });

        CustomColor.changeTextColor(getContext(), viewHolder.addressMaps);
        CustomColor.changeBackgroundColorCustomCircle(getContext(), viewHolder.seeButton, 15);
    }

    /**
     * Must be called before showing. A null list_view_uid hides the see button.
     */
    public void init(String iconMaps, String nameMaps, String addressMaps, String description, double lat, double lng, String list_view_uid) {
        this.icon_maps = iconMaps;
        this.name_maps = nameMaps;
        this.address_maps = addressMaps;
        this.description = description;
        this.lat = lat;
        this.lng = lng;
        this.list_view_uid = list_view_uid;
    }

    /**
     * Looks up the five views once and is stored as the root view's tag.
     */
    public static class ViewHolder {
        public final ImageView iconMaps;
        public final TextView nameMaps;
        public final TextView addressMaps;
        public final TextView descriptionMaps;
        public final Button seeButton;

        public ViewHolder(View v) {
            iconMaps = v.findViewById(R.id.icon_maps);
            nameMaps = v.findViewById(R.id.name_maps);
            addressMaps = v.findViewById(R.id.address_maps);
            descriptionMaps = v.findViewById(R.id.description);
            seeButton = v.findViewById(R.id.see_button);
        }
    }

}
