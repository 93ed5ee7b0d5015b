/*
 * Lists cities in a RecyclerView, each row showing the province and city name. Tapping a row's
 * name tells MyAppBroadcastFragment to close its dialog and then hands it the chosen city's name
 * and id.
 */
package com.renberel.kiospasjambi.adapter.myapp;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.renberel.kiospasjambi.R;
import com.renberel.kiospasjambi.fragment.myapp.MyAppBroadcastFragment;
import com.renberel.kiospasjambi.model.City;

import java.util.ArrayList;
import java.util.Locale;

public class MyAppCityAdapter extends RecyclerView.Adapter<MyAppCityAdapter.ViewHolder> {
    private final Context context;
    private final ArrayList<City> cities;
    private final MyAppBroadcastFragment fragment;

    public static class ViewHolder extends RecyclerView.ViewHolder {
        public final TextView cityName;

        public ViewHolder(View view) {
            super(view);
            cityName = view.findViewById(R.id.city_name);
        }
    }

    public MyAppCityAdapter(Context context, ArrayList<City> cities, MyAppBroadcastFragment fragment) {
        this.context = context;
        this.cities = cities;
        this.fragment = fragment;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(this.context).inflate(R.layout.list_courier_city, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        final City city = cities.get(position);
        // The format resource is filled with the province first and the city second, in argument
        // order.
        holder.cityName.setText(String.format(Locale.getDefault(), context.getString(R.string.list_courier_city_name_city), city.province_name, city.city_name));
        // The listener sits on the name view only and is replaced on each bind, so a recycled
        // holder reports the city now at its position; city is final so the anonymous class can
        // capture it.
        holder.cityName.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The dialog is closed first, then the selection is passed on.
                fragment.setCloseDialog();
                fragment.setNameCity(city.city_name, city.city_id);
            }
        });
    }

    @Override
    public int getItemCount() {
        return cities.size();
    }
}
