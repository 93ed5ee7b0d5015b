/*
 * Lists the purchasable items of one game with their name and formatted price, and lets the user
 * pick one. Selection is kept in selectedPosition. A click stores the row, rebinds the whole list
 * so only that card is highlighted, and sends the item's product_code to
 * ComponentPPOBGamesDetailFragment through its codeGames method.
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
import com.renberel.kiospasjambi.fragment.component.ComponentPPOBGamesDetailFragment;
import com.renberel.kiospasjambi.helper.utility.CustomColor;
import com.renberel.kiospasjambi.model.ComponentPPOB;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Locale;

public class ComponentPPOBGamesDetailAdapter extends RecyclerView.Adapter<ComponentPPOBGamesDetailAdapter.ViewHolder> {
    private final Context context;
    private final ArrayList<ComponentPPOB> list;
    /**
     * -1 until the first click, so no card starts highlighted.
     */
    int selectedPosition = -1;
    private final ComponentPPOBGamesDetailFragment fragment;

    public ComponentPPOBGamesDetailAdapter(Context context, ArrayList<ComponentPPOB> list, ComponentPPOBGamesDetailFragment fragment) {
        this.context = context;
        this.list = list;
        this.fragment = fragment;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.list_ppob_games_detail, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, final int position) {
        final ComponentPPOB componentPPOB = list.get(position);

        holder.nameGames.setText(componentPPOB.name);

        NumberFormat numberFormat = NumberFormat.getNumberInstance(Locale.getDefault());
        // Grouping follows the device locale, so a price of 15000 becomes "Rp 15,000" under an
        // English locale.
        holder.priceGames.setText(String.format(Locale.getDefault(), "Rp %s", numberFormat.format(componentPPOB.price)));

        // Card colour and both text colours are set on either branch because holders are recycled;
        // unselected names return to black rather than the grey the credit list uses.
        if (selectedPosition == position) {
            holder.listLayout.setCardBackgroundColor(CustomColor.darkenColor(CustomColor.getColorByPref(context)));

            CustomColor.changeTextColorFont(context, holder.priceGames);
            CustomColor.changeTextColorFont(context, holder.nameGames);
        } else {
            holder.listLayout.setCardBackgroundColor(Color.WHITE);

            CustomColor.changeTextColor(context, holder.priceGames);
            holder.nameGames.setTextColor(ContextCompat.getColor(context, R.color.colorBlack));
        }

        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The bind-time position is stored, and notifyDataSetChanged repaints the former
                // choice as a white card.
                selectedPosition = position;
                notifyDataSetChanged();

                // The product_code field, not code, is what this list hands to codeGames.
                fragment.codeGames(componentPPOB.product_code);
            }
        });
    }

    @Override
    public int getItemCount() {
        return list.size();
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {
        public final TextView nameGames;
        public final TextView priceGames;
        public final CardView listLayout;


        public ViewHolder(View view) {
            super(view);

            nameGames = view.findViewById(R.id.name_games);
            priceGames = view.findViewById(R.id.price_games);
            listLayout = view.findViewById(R.id.list_layout);
        }
    }
}
