/*
 * Lists cities in a RecyclerView for MyListCourierPriceRegionCreateFragment, which the adapter
 * holds as that concrete type so it can call back into it. Each row shows the province and city
 * names through a string resource. Tapping the name first asks that fragment to close its dialog
 * and then hands it the chosen city's name and id.
 */
package com.renberel.kiospasjambi.adapter.admin.product;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.renberel.kiospasjambi.R;
import com.renberel.kiospasjambi.fragment.admin.product.MyListCourierPriceRegionCreateFragment;
import com.renberel.kiospasjambi.model.City;

import java.util.ArrayList;
import java.util.Locale;

public class MyListCourierCityAdapter extends RecyclerView.Adapter<MyListCourierCityAdapter.ViewHolder> {
    private final Context context;
    private final ArrayList<City> cities;
    private final MyListCourierPriceRegionCreateFragment fragment;

    public MyListCourierCityAdapter(Context context, final ArrayList<City> cities, MyListCourierPriceRegionCreateFragment fragment) {
        this.context = context;
        this.cities = cities;
        this.fragment = fragment;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.list_courier_city, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        final City city = cities.get(position);

        // Province is passed before city, so the resource's first placeholder receives the
        // province name and the second the city name.
        holder.cityName.setText(String.format(Locale.getDefault(), context.getString(R.string.list_courier_city_name_city), city.province_name, city.city_name));
        // The listener captures the final City bound for this position, so a tap always reports
        // the city the row is currently showing, even after recycling replaces the listener.
        holder.cityName.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // On each tap, the dialog is closed before the city name and id are passed to the
                // fragment.
                fragment.setCloseDialog();
                fragment.setNameCity(city.city_name, city.city_id);
            }
        });
    }

    @Override
    public int getItemCount() {
        return cities.size();
    }

    /**
     * Holds the row's city_name TextView so each bind skips a findViewById lookup.
     */
    public static class ViewHolder extends RecyclerView.ViewHolder {
        public final TextView cityName;

        public ViewHolder(View view) {
            super(view);
            cityName = view.findViewById(R.id.city_name);
        }
    }
}
