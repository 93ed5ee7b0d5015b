/*
 * Lists the courier services of a single Item, one row per ListCourrierService. Each row shows the
 * service name and a price prefixed with the item's currency and grouped for the device locale. A
 * required marker is shown only when the service's required value equals 1. Tapping update starts
 * MyListCourrierServiceUpdateActivity through the hosting fragment, passing the item's view_uid
 * and every field of the service. The result returns under
 * ConstantRequests.REQUEST_MY_LIST_COURRIER_SERVICE_UPDATE.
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
import com.renberel.kiospasjambi.act.admin.product.MyListCourrierServiceUpdateActivity;
import com.renberel.kiospasjambi.helper.utility.ConstantRequests;
import com.renberel.kiospasjambi.helper.utility.ConstantsExtras;
import com.renberel.kiospasjambi.helper.utility.CustomColor;
import com.renberel.kiospasjambi.model.Item;
import com.renberel.kiospasjambi.model.ListCourrierService;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Locale;

public class MyListCourrierServiceAdapter extends RecyclerView.Adapter<MyListCourrierServiceAdapter.ViewHolder> {
    private final Context context;
    private final ArrayList<ListCourrierService> courrierServices;
    /**
     * Shared by all rows: supplies the currency shown before each price and the view_uid sent when
     * updating.
     */
    private final Item item;
    private final Fragment fragment;

    public MyListCourrierServiceAdapter(Context context, final ArrayList<ListCourrierService> courrierServices, final Item item, final Fragment fragment) {
        this.context = context;
        this.courrierServices = courrierServices;
        this.item = item;
        this.fragment = fragment;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.list_my_list_courrier_service_admin, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        final ListCourrierService listCourrierService = courrierServices.get(position);

        String nameCourrierService = listCourrierService.name;

        // Only the value 1 shows the marker; 0 or any other value hides it. Both branches are set
        // because a recycled holder keeps the previous row's visibility.
        if (listCourrierService.required == 1) {
            holder.requiredText.setVisibility(View.VISIBLE);
        } else {
            holder.requiredText.setVisibility(View.GONE);
        }

        holder.descriptionText.setText(nameCourrierService);
        // The currency comes first, then a space, then the grouped number. For example, currency C
        // with price 15000 gives "C 15,000" in a US English locale and "C 15.000" in a locale that
        // groups with dots.
        holder.priceText.setText(String.format(Locale.getDefault(), "%s %s", item.currency, NumberFormat.getNumberInstance(Locale.getDefault()).format(listCourrierService.price)));
        holder.updateButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(context, MyListCourrierServiceUpdateActivity.class);
                // The item's view_uid is stored under the key named SERVICE_ID, while the
                // service's own view_uid goes under SERVICE_VIEW_ID; the update activity must read
                // them under exactly these keys.
                intent.putExtra(ConstantsExtras.EXTRA_SELECTED_LIST_COURRIER_SERVICE_ID, item.view_uid);
                intent.putExtra(ConstantsExtras.EXTRA_SELECTED_LIST_COURRIER_SERVICE_VIEW_ID, listCourrierService.view_uid);
                // All current service values travel in the Intent: name, price, required flag, max
                // quantity and excluded region. The update screen therefore starts from what this
                // row shows.
                intent.putExtra(ConstantsExtras.EXTRA_SELECTED_LIST_COURRIER_SERVICE_NAME, listCourrierService.name);
                intent.putExtra(ConstantsExtras.EXTRA_SELECTED_LIST_COURRIER_SERVICE_PRICE, listCourrierService.price);
                intent.putExtra(ConstantsExtras.EXTRA_SELECTED_LIST_COURRIER_SERVICE_REQUIRED, listCourrierService.required);
                intent.putExtra(ConstantsExtras.EXTRA_SELECTED_LIST_COURRIER_SERVICE_MAX_QTY, listCourrierService.max_qty);
                intent.putExtra(ConstantsExtras.EXTRA_SELECTED_LIST_COURRIER_SERVICE_EXCLUDE_REGION, listCourrierService.exclude_region);
                // Launched from the fragment so its onActivityResult gets the outcome, told apart
                // by this request code.
                fragment.startActivityForResult(intent, ConstantRequests.REQUEST_MY_LIST_COURRIER_SERVICE_UPDATE);
            }
        });

        // Reapplied on every bind so recycled rows keep the custom button color.
        CustomColor.changeTextColor(context, holder.updateButton);
    }

    @Override
    public int getItemCount() {
        return courrierServices.size();
    }

    /**
     * Caches the four row views found once when the row is inflated, so binding does no lookups.
     */
    public static class ViewHolder extends RecyclerView.ViewHolder {
        public final TextView descriptionText;
        public final TextView priceText;
        public final TextView requiredText;
        public final TextView updateButton;

        public ViewHolder(View view) {
            super(view);
            descriptionText = view.findViewById(R.id.description);
            priceText = view.findViewById(R.id.price);
            requiredText = view.findViewById(R.id.required);
            updateButton = view.findViewById(R.id.update_button);
        }
    }
}
