/*
 * Lists credit top-up products as cards, each with its standard price and a formatted price, and
 * lets the user pick one. The adapter keeps a single selectedPosition. A click stores it, rebinds
 * every row so only the chosen card shows the highlight, and passes the product's code to the
 * owning ComponentPPOBCreditFragment.
 */
package com.renberel.kiospasjambi.adapter.component;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.cardview.widget.CardView;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.renberel.kiospasjambi.R;
import com.renberel.kiospasjambi.fragment.component.ComponentPPOBCreditFragment;
import com.renberel.kiospasjambi.helper.utility.CustomColor;
import com.renberel.kiospasjambi.model.ComponentPPOB;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Locale;

public class ComponentPPOBCreditAdapter extends RecyclerView.Adapter<ComponentPPOBCreditAdapter.ViewHolder> {
    private final Context context;
    private final ArrayList<ComponentPPOB> list;
    /**
     * Index of the highlighted row; -1 matches no position, so nothing is highlighted until the
     * first click.
     */
    int selectedPosition = -1;
    private final ComponentPPOBCreditFragment fragment;

    public ComponentPPOBCreditAdapter(Context context, ArrayList<ComponentPPOB> list, ComponentPPOBCreditFragment fragment) {
        this.context = context;
        this.list = list;
        this.fragment = fragment;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.list_ppob_credit, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, final int position) {
        final ComponentPPOB componentPPOB = list.get(position);

        holder.standardPrice.setText(componentPPOB.standard_price);

        // Grouping follows the device locale, so a price of 25000 shows as "Rp 25,000" under an
        // English locale; only the separators change, and the Rp prefix is fixed.
        NumberFormat numberFormat = NumberFormat.getNumberInstance(Locale.getDefault());
        holder.priceText.setText(String.format(Locale.getDefault(), "Rp %s", numberFormat.format(componentPPOB.price)));

        // Both branches set the card colour and both text colours, because holders are recycled
        // and a row left unset would keep the look of whatever it showed before.
        if (selectedPosition == position) {
            holder.listLayout.setCardBackgroundColor(CustomColor.darkenColor(CustomColor.getColorByPref(context)));

            CustomColor.changeTextColorFont(context, holder.priceText);
            CustomColor.changeTextColorFont(context, holder.standardPrice);
        } else {
            holder.listLayout.setCardBackgroundColor(Color.WHITE);

            CustomColor.changeTextColor(context, holder.priceText);
            holder.standardPrice.setTextColor(ContextCompat.getColor(context, R.color.colorGrey));
        }

        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The position captured at bind time is stored, and notifyDataSetChanged then
                // rebinds all rows so the previously chosen card falls back to white.
                selectedPosition = position;
                notifyDataSetChanged();

                fragment.productCode(componentPPOB.product_code);
            }
        });
    }

    @Override
    public int getItemCount() {
        return list.size();
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {
        public final TextView standardPrice;
        public final TextView priceText;
        public final CardView listLayout;


        public ViewHolder(View view) {
            super(view);

            standardPrice = view.findViewById(R.id.standard_price);
            priceText = view.findViewById(R.id.price_credit);
            listLayout = view.findViewById(R.id.list_layout);
        }
    }
}
