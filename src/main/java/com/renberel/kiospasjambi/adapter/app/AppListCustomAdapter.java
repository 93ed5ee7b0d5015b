/*
 * Renders an App page as a vertical list of Segment blocks. Each block's category turns on one
 * section of a shared row layout: the description (0), the item list (1), the map (2), the link
 * card (3) or the CTA list (4). Every bind first hides all sections, then applies the segment's
 * hex colors, title visibility and chosen section. It also nests child adapters for the CTAs,
 * items or map locations carried by segment.component. The StringRequest and App passed to the
 * constructor are only handed down to the CTA and product child adapters. Taps on the link or
 * see-all buttons open the URL in attr1 or ask the hosting AppViewActivity to select the
 * component's view.
 */
package com.renberel.kiospasjambi.adapter.app;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.cardview.widget.CardView;
import androidx.core.app.ActivityCompat;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.StaggeredGridLayoutManager;

import com.android.volley.toolbox.StringRequest;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.renberel.kiospasjambi.R;
import com.renberel.kiospasjambi.act.app.AppViewActivity;
import com.renberel.kiospasjambi.helper.utility.CustomColor;
import com.renberel.kiospasjambi.helper.utility.FunctionsGlobal;
import com.renberel.kiospasjambi.model.App;
import com.renberel.kiospasjambi.model.Segment;
import com.renberel.kiospasjambi.widget.SpeedyLinearLayoutManager;

import java.util.ArrayList;

public class AppListCustomAdapter extends RecyclerView.Adapter<AppListCustomAdapter.ViewHolder>
{
    private final Context context;
    /**
     * Segments in display order. A null list is tolerated by getItemCount, which then reports 0.
     */
    private final ArrayList<Segment> segments;
    /**
     * Not used directly here; it is handed to the CTA and product child adapters.
     */
    private final StringRequest strReq;
    private final App app;

    /**
     * Holds the views of three blocks in list_app_custom: the general block (name, description,
     * CTA list, link card), the item list block with its see-all buttons, and the map block with
     * its location strip.
     */
    public static class ViewHolder extends RecyclerView.ViewHolder
    {
        public final LinearLayout customLayout;
        public final TextView customName;
        public final TextView customDesc;
        public final RecyclerView customCta;
        public final Button customLink;
        public final CardView customLinkLayout;

        public final LinearLayout customListLayout;
        public final TextView customListName;
        public final RecyclerView customList;
        public final Button customListSeeAll;
        public final Button customListSeeAllButton;

        public final LinearLayout customMapLayout;
        public final MapView customMapView;
        public final RecyclerView customMapList;

        public ViewHolder(View itemView)
        {
            super(itemView);
            customLayout = itemView.findViewById(R.id.custom_layout);
            customName = itemView.findViewById(R.id.custom_name);
            customDesc = itemView.findViewById(R.id.custom_desc);
            customCta = itemView.findViewById(R.id.custom_cta);
            customLink = itemView.findViewById(R.id.custom_link);
            customLinkLayout = itemView.findViewById(R.id.custom_link_layout);

            customListLayout = itemView.findViewById(R.id.custom_list_layout);
            customListName = itemView.findViewById(R.id.custom_list_name);
            customList = itemView.findViewById(R.id.custom_list);
            customListSeeAll = itemView.findViewById(R.id.custom_list_see_all);
            customListSeeAllButton = itemView.findViewById(R.id.custom_list_see_all_button);

            customMapLayout = itemView.findViewById(R.id.custom_map_layout);
            customMapView = itemView.findViewById(R.id.custom_map_view);
            customMapList = itemView.findViewById(R.id.custom_map_list);
        }
    }

    public AppListCustomAdapter(Context context, ArrayList<Segment> segments, StringRequest strReq, App app) {
        this.context = context;
        this.segments = segments;
        this.strReq = strReq;
        this.app = app;
    }

    @Override
    public AppListCustomAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(context);

        View view = inflater.inflate(R.layout.list_app_custom, parent, false);

        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final ViewHolder viewHolder, int i) {
        final Segment segment = this.segments.get(i);

        // Every section starts hidden so that a recycled holder does not keep the previous
        // segment's visible parts. The branches below show only what this segment needs.
        viewHolder.customName.setVisibility(View.GONE);
        viewHolder.customDesc.setVisibility(View.GONE);
        viewHolder.customCta.setVisibility(View.GONE);
        viewHolder.customLinkLayout.setVisibility(View.GONE);

        viewHolder.customListLayout.setVisibility(View.GONE);
        viewHolder.customMapLayout.setVisibility(View.GONE);

        // Colors arrive as hex digits without a '#'. Color.parseColor throws
        // IllegalArgumentException on anything it cannot parse, including the "#null" produced by
        // a null field, so both fields must be filled.
        String colorBackground = "#" + segment.color_background;
        String colorText = "#" + segment.color_text;

        // Without color_button, the card keeps whatever background it already had from the layout
        // or an earlier bind.
        if(segment.color_button != null) {
            String color_button = "#" + segment.color_button;
            viewHolder.customLinkLayout.setCardBackgroundColor(Color.parseColor(color_button));
        }

        // List segments use the list block's own title. Other segments use customName, which is
        // also hidden for link segments (category 3), since their name is shown as the button text
        // instead.
        if(segment.category == 1) {
            if(segment.hide_title != 0)
                viewHolder.customListName.setVisibility(View.GONE);
            else
                viewHolder.customListName.setVisibility(View.VISIBLE);
        } else {
            if(segment.hide_title != 0)                                 viewHolder.customName.setVisibility(View.GONE);
            else if(segment.category == 3)                              viewHolder.customName.setVisibility(View.GONE);
            else                                                        viewHolder.customName.setVisibility(View.VISIBLE);
        }

        viewHolder.customLayout.setBackgroundColor(Color.parseColor(colorBackground));

        viewHolder.customName.setTextColor(Color.parseColor(colorText));
        viewHolder.customDesc.setTextColor(Color.parseColor(colorText));
        viewHolder.customLink.setTextColor(Color.parseColor(colorText));
        viewHolder.customListName.setTextColor(Color.parseColor(colorText));

        if(segment.category == 0)
            viewHolder.customDesc.setVisibility(View.VISIBLE);
        else if(segment.category == 4)
            viewHolder.customCta.setVisibility(View.VISIBLE);
        else if(segment.category == 3)
            viewHolder.customLinkLayout.setVisibility(View.VISIBLE);
        else if(segment.category == 1) {
            viewHolder.customListLayout.setVisibility(View.VISIBLE);

            if(segment.style != null) {
                // The style is parsed as an integer and throws NumberFormatException if it is not
                // numeric. A nonzero style gives a single horizontal row and hides the see-all
                // button; zero gives a two-column grid. A null style sets no layout manager on the
                // list here.
                if(Integer.parseInt(segment.style) != 0)
                {
                    StaggeredGridLayoutManager layoutManager = new StaggeredGridLayoutManager(1, StaggeredGridLayoutManager.HORIZONTAL);
                    viewHolder.customList.setLayoutManager(layoutManager);
                    viewHolder.customListSeeAllButton.setVisibility(View.GONE);
                }
                else
                {
                    GridLayoutManager gridLayoutManager = new GridLayoutManager(context, 2);
                    viewHolder.customList.setLayoutManager(gridLayoutManager);
                    viewHolder.customListSeeAllButton.setVisibility(View.VISIBLE);
                }
            }
        }
        else if(segment.category == 2)
            viewHolder.customMapLayout.setVisibility(View.VISIBLE);

        // The CTA list gets a new vertical LinearLayoutManager on every bind, whatever the
        // category.
        LinearLayoutManager layoutManagerCTA = new LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false);
        viewHolder.customCta.setLayoutManager(layoutManagerCTA);

        // All four texts are filled from the component whatever the category, since only the
        // visible section shows them.
        if(segment.component != null) {
            viewHolder.customName.setText(segment.component.name);
            viewHolder.customDesc.setText(segment.component.attr1);
            viewHolder.customLink.setText(segment.component.name);
            viewHolder.customListName.setText(segment.component.name);

            if(segment.component != null) {
                if(segment.component.ctas != null) {
                    // A new child adapter is built on each bind and given the same StringRequest
                    // and App.
                    AppListCustomCTAAdapter adapterCTA = new AppListCustomCTAAdapter(context, segment.component.ctas, strReq, this.app);
                    viewHolder.customCta.setAdapter(adapterCTA);
                }
            }

            if(segment.component != null) {
                if(segment.component.Items != null) {
                    // The product adapter is attached only when both style and color_text_button
                    // are present. It receives the parsed style, the same value that chose the
                    // layout manager above.
                    viewHolder.customList.setAdapter(null);
                    int style = 0;
                    if(segment.style != null) {
                        if(segment.color_text_button != null) {
                            style = Integer.parseInt(segment.style);

                            AppListCustomProductAdapter adapter = new AppListCustomProductAdapter(context, segment.component.Items, style, segment.color_text_button, strReq, this.app);
                            viewHolder.customList.setAdapter(adapter);
                        }
                    }
                }
            }

            if(segment.component != null) {
                if(segment.component.maps != null) {
                    // The map block is wired only when maps is non-null. The adapter is final so
                    // that the map callback and the marker listener can reach it.
                    final AppListCustomMapsAdapter adapter = new AppListCustomMapsAdapter(context, segment.component.maps);
                    viewHolder.customMapList.setAdapter(adapter);

                    LinearLayoutManager layoutManager = new SpeedyLinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false);
                    viewHolder.customMapList.setLayoutManager(layoutManager);

                    // MapView needs its host's lifecycle forwarded to it. Calling onCreate with an
                    // empty Bundle and then onResume at once starts it at bind time, and
                    // getMapAsync then delivers the GoogleMap through the callback.
                    Bundle state = new Bundle();
                    viewHolder.customMapView.onCreate(state);
                    viewHolder.customMapView.onResume();
                    viewHolder.customMapView.getMapAsync(new OnMapReadyCallback() {
                        @Override
                        public void onMapReady(GoogleMap googleMap) {
                            // The location adapter receives the map before any markers are added.
                            adapter.setGoogleMap(googleMap);
                            googleMap.clear();

                            if(segment.component.maps != null && segment.component.maps.size() > 0) {
                                // One marker is added per location, titled with that location's
                                // name.
                                for(int i = 0; i < segment.component.maps.size(); i++) {
                                    double lat = Double.parseDouble(String.valueOf(segment.component.maps.get(i).lat));
                                    double lng = Double.parseDouble(String.valueOf(segment.component.maps.get(i).lng));
                                    LatLng location = new LatLng(lat, lng);
                                    googleMap.addMarker(new MarkerOptions()
                                                    .position(location)
                                                    .title(segment.component.maps.get(i).name)
                                    );

                                    // The camera jumps to every entry flagged main_address == 1,
                                    // so when several are flagged the last one wins. When none is
                                    // flagged, this branch does not move the camera.
                                    if(segment.component.maps.get(i).main_address == 1) {
                                        googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(location, context.getResources().getInteger(R.integer.my_component_default_zoom_map)));
                                    }
                                }

                                // Without fine or coarse location permission the my-location layer
                                // stays off; the marker click listener below is still set.
                                if (ActivityCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED || ActivityCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED)
                                {
                                    googleMap.setMyLocationEnabled(true);
                                }
                            } else {
                                // This branch runs only when maps is non-null but empty, because
                                // the whole map block needs a non-null list. Here attr1 and attr2
                                // are parsed as latitude and longitude for a single marker named
                                // after the component, and the camera is centred on it.
                                if(segment.component.attr1 != null && segment.component.attr2 != null) {
                                    double lat = Double.parseDouble(segment.component.attr1);
                                    double lng = Double.parseDouble(segment.component.attr2);
                                    LatLng location = new LatLng(lat, lng);
                                    googleMap.addMarker(new MarkerOptions()
                                            .position(location)
                                            .title(segment.component.name));
                                    googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(location, context.getResources().getInteger(R.integer.my_component_default_zoom_map)));

                                    if (ActivityCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED)
                                    {
                                        return;
                                    }
                                    googleMap.setMyLocationEnabled(true);
                                }
                            }

                            // Tapping a marker zooms to it and scrolls the location list to the matching entry
                            googleMap.setOnMarkerClickListener(new GoogleMap.OnMarkerClickListener() {
                                @Override
                                public boolean onMarkerClick(Marker marker) {
                                    LatLng target = marker.getPosition();
                                    // The marker's entry is found by exact double equality of lat
                                    // and lng. The last match wins, and with no match the position
                                    // stays -1. For example, with three locations, tapping the
                                    // second one's marker sets position to 1 and the strip scrolls
                                    // to index 1.
                                    int position = -1;

                                    for(int i = 0; i < segment.component.maps.size(); i++) {
                                        if(target.latitude == segment.component.maps.get(i).lat && target.longitude == segment.component.maps.get(i).lng) {
                                            position =  i;
                                        }
                                    }

                                    // The zoom is fixed at 13 here, unlike the resource zoom used
                                    // for the first camera move.
                                    CameraPosition cameraPosition = new CameraPosition.Builder().target(target).zoom(13).build();
                                    googleMap.animateCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));

                                    // All location rows are rebound before the strip scrolls to
                                    // the matched entry.
                                    adapter.notifyDataSetChanged();
                                    if(position != -1)
                                        viewHolder.customMapList.smoothScrollToPosition(position);

                                    // Returning false keeps the map's default marker behaviour,
                                    // which opens the info window and centres the camera, on top
                                    // of the animation above.
                                    return false;
                                }
                            });
                        }
                    });
                }
            }
        } else {
            // Without a component all texts are cleared, so a recycled holder does not show stale
            // text.
            viewHolder.customName.setText("");
            viewHolder.customDesc.setText("");
            viewHolder.customLink.setText("");
            viewHolder.customListName.setText("");
        }

        viewHolder.customLink.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The URL comes from component.attr1 and is null when the component or attr1 is
                // missing.
                String url;

                if(segment.component != null) {
                    if(segment.component.attr1 != null) {
                        url = segment.component.attr1;
                    } else {
                        url = null;
                    }
                } else {
                    url = null;
                }

                // isValidUrl gates the ACTION_VIEW intent. Any exception from starting the
                // activity, such as no app able to open the URL, shows the same wrong-format toast
                // as an invalid URL.
                if(FunctionsGlobal.isValidUrl(url)) {
                    try {
                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                        context.startActivity(intent);
                    } catch (Exception e) {
                        Toast.makeText(context, context.getString(R.string.wrong_url_format), Toast.LENGTH_SHORT).show();
                    }
                } else {
                    Toast.makeText(context, context.getString(R.string.wrong_url_format), Toast.LENGTH_SHORT).show();
                }
            }
        });

        // Both see-all buttons get the theme text color on every bind.
        CustomColor.changeTextColor(context, viewHolder.customListSeeAll);
        CustomColor.changeTextColor(context, viewHolder.customListSeeAllButton);

        viewHolder.customListSeeAll.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Selection happens only when the context is an AppViewActivity and a component
                // exists; otherwise the tap does nothing. The second see-all button below behaves
                // the same way.
                if(context instanceof AppViewActivity) {
                    if(segment.component != null) {
                        ((AppViewActivity) context).selectComponent(segment.component.view_uid);
                    }
                }
            }
        });

        viewHolder.customListSeeAllButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(context instanceof AppViewActivity) {
                    if(segment.component != null) {
                        ((AppViewActivity) context).selectComponent(segment.component.view_uid);
                    }
                }
            }
        });
    }

    @Override
    public int getItemCount() {
        // A null segment list yields 0 instead of throwing.
        if(this.segments != null) {
            return this.segments.size();
        }

        return 0;
    }
}
