/*
 * Lists the courier price tiers of a single Item, one row per ListCourrierPrice, showing the
 * tier's greater_than threshold and price. Every row shares the same Item; only the tier differs.
 * Tapping a row's update control starts MyListCourrierPriceUpdateActivity through the hosting
 * fragment. The Intent carries the item's view_uid, the tier's view_uid and the tier's current
 * threshold and price. The result comes back to that fragment under
 * ConstantRequests.REQUEST_MY_LIST_COURRIER_PRICE_UPDATE.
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
import com.renberel.kiospasjambi.act.admin.product.MyListCourrierPriceUpdateActivity;
import com.renberel.kiospasjambi.helper.utility.ConstantRequests;
import com.renberel.kiospasjambi.helper.utility.ConstantsExtras;
import com.renberel.kiospasjambi.helper.utility.CustomColor;
import com.renberel.kiospasjambi.model.Item;
import com.renberel.kiospasjambi.model.ListCourrierPrice;

import java.util.ArrayList;
import java.util.Locale;

public class MyListCourrierPriceAdapter extends RecyclerView.Adapter<MyListCourrierPriceAdapter.ViewHolder> {
    private final Context context;
    private final ArrayList<ListCourrierPrice> listCourrierPrices;
    /**
     * The parent item, fixed for all rows; only its view_uid is used, to tell the update screen
     * which item the tier belongs to.
     */
    private final Item item;
    private final Fragment fragment;

    public MyListCourrierPriceAdapter(Context context, final ArrayList<ListCourrierPrice> listCourrierPrices, final Item item, final Fragment fragment) {
        this.context = context;
        this.listCourrierPrices = listCourrierPrices;
        this.item = item;
        this.fragment = fragment;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.list_my_list_courrier_price, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        // Captured as final so the click listener below sends this row's tier and not one bound
        // later.
        final ListCourrierPrice listCourrierPrice = listCourrierPrices.get(position);

        // Threshold is passed before price, matching the order of the resource's two placeholders.
        holder.descriptionText.setText(String.format(Locale.getDefault(), context.getString(R.string.my_list_courrier_price_description), listCourrierPrice.greater_than, listCourrierPrice.price));
        holder.updateButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(context, MyListCourrierPriceUpdateActivity.class);
                // The item id goes under EXTRA_SELECTED_LIST_VIEW_ID and the tier id under its own
                // key; the receiving activity must read them under these exact keys.
                intent.putExtra(ConstantsExtras.EXTRA_SELECTED_LIST_VIEW_ID, item.view_uid);
                intent.putExtra(ConstantsExtras.EXTRA_SELECTED_LIST_COURRIER_PRICE_ID, listCourrierPrice.view_uid);
                // The tier's current threshold and price travel with the Intent so the update
                // screen receives the values shown in this row.
                intent.putExtra(ConstantsExtras.EXTRA_SELECTED_LIST_COURRIER_PRICE_GREATER_THAN, listCourrierPrice.greater_than);
                intent.putExtra(ConstantsExtras.EXTRA_SELECTED_LIST_COURRIER_PRICE_PRICE, listCourrierPrice.price);
                // Started from the fragment so its onActivityResult receives the outcome,
                // identified by this request code.
                fragment.startActivityForResult(intent, ConstantRequests.REQUEST_MY_LIST_COURRIER_PRICE_UPDATE);
            }
        });

        // Reapplied on each bind because recycled rows would otherwise show whatever color they
        // last had.
        CustomColor.changeTextColor(context, holder.updateButton);
    }

    @Override
    public int getItemCount() {
        return listCourrierPrices.size();
    }

    /**
     * Caches the description and update views found once per inflated row.
     */
    public static class ViewHolder extends RecyclerView.ViewHolder {
        public final TextView descriptionText;
        public final TextView updateButton;

        public ViewHolder(View view) {
            super(view);
            descriptionText = view.findViewById(R.id.description);
            updateButton = view.findViewById(R.id.update_button);
        }
    }
}
