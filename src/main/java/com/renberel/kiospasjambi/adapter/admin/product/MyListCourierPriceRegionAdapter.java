/*
 * Lists City records with their price adjustment in a RecyclerView, one row per city, each with an
 * update control. Tapping the control builds an Intent for MyListCourierPriceRegionUpdateActivity
 * carrying the city's id. It then starts that activity through the hosting fragment, so the result
 * returns to that fragment under ConstantRequests.REQUEST_MY_LIST_COURIER_PRICE_REGION_UPDATE. The
 * update control's text color is reapplied by CustomColor on every bind.
 */
package com.renberel.kiospasjambi.adapter.admin.product;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.renberel.kiospasjambi.R;
import com.renberel.kiospasjambi.act.admin.product.MyListCourierPriceRegionUpdateActivity;
import com.renberel.kiospasjambi.helper.utility.ConstantRequests;
import com.renberel.kiospasjambi.helper.utility.ConstantsExtras;
import com.renberel.kiospasjambi.helper.utility.CustomColor;
import com.renberel.kiospasjambi.model.City;

import java.util.ArrayList;
import java.util.Locale;

public class MyListCourierPriceRegionAdapter extends RecyclerView.Adapter<MyListCourierPriceRegionAdapter.ViewHolder> {
    private final Context context;
    private final ArrayList<City> cities;
    /**
     * The generic Fragment is enough here because the only call made on it is
     * startActivityForResult.
     */
    private final Fragment fragment;

    public MyListCourierPriceRegionAdapter(Context context, final ArrayList<City> cities, final Fragment fragment) {
        this.context = context;
        this.cities = cities;
        this.fragment = fragment;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.list_my_list_courier_price_region, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        final City city = cities.get(position);

        holder.descriptionText.setText(city.city_name);
        // The percent sign is supplied as a %s argument rather than written into the format
        // resource, where a literal percent would have to be escaped as %%.
        holder.adjustmentText.setText(String.format(Locale.getDefault(), context.getString(R.string.list_my_list_courier_price_region_adjustment), city.adjustment, "%"));
        holder.updateButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(context, MyListCourierPriceRegionUpdateActivity.class);
                intent.putExtra(ConstantsExtras.EXTRA_SELECTED_LIST_COURIER_PRICE_REGION_ID, city.id);
                // Launching from the fragment rather than the context routes the result to the
                // fragment's onActivityResult, and the request code lets it tell this update
                // apart.
                fragment.startActivityForResult(intent, ConstantRequests.REQUEST_MY_LIST_COURIER_PRICE_REGION_UPDATE);
            }
        });

        // Reapplied on every bind so recycled rows keep the custom color.
        CustomColor.changeTextColor(context, holder.updateButton);
    }

    @Override
    public int getItemCount() {
        return cities.size();
    }

    /**
     * Caches the row's description, adjustment and update views found once when the row is
     * inflated.
     */
    public static class ViewHolder extends RecyclerView.ViewHolder {
        public final TextView descriptionText;
        public final TextView updateButton;
        public final TextView adjustmentText;

        public ViewHolder(View view) {
            super(view);
            descriptionText = view.findViewById(R.id.description);
            updateButton = view.findViewById(R.id.update_button);
            adjustmentText = view.findViewById(R.id.adjustment);
        }
    }
}
