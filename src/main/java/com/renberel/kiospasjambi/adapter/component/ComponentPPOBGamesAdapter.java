/*
 * Shows game products as image tiles with a name, and lets the user choose one game. Each image
 * URL is ConstantsUrl.URL_ITEM_IMAGE joined with the product's image name, and Glide loads it. A
 * click records the row in selectedPosition and rebinds every row. It then feeds the game's code,
 * input, category, column and type_id to the owning ComponentPPOBGamesFragment. showButton is
 * called only after that, so the fragment has every value set by the time it runs.
 */
package com.renberel.kiospasjambi.adapter.component;

import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.cardview.widget.CardView;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.renberel.kiospasjambi.R;
import com.renberel.kiospasjambi.fragment.component.ComponentPPOBGamesFragment;
import com.renberel.kiospasjambi.helper.utility.ConstantsUrl;
import com.renberel.kiospasjambi.helper.utility.CustomColor;
import com.renberel.kiospasjambi.model.ComponentPPOB;

import java.util.ArrayList;

public class ComponentPPOBGamesAdapter extends RecyclerView.Adapter<ComponentPPOBGamesAdapter.ViewHolder> {
    private final Context context;
    private final ArrayList<ComponentPPOB> list;
    /**
     * Index of the tile currently chosen, or -1 before any click.
     */
    int selectedPosition = -1;
    private final ComponentPPOBGamesFragment fragment;

    public ComponentPPOBGamesAdapter(Context context, ArrayList<ComponentPPOB> list, ComponentPPOBGamesFragment fragment) {
        this.context = context;
        this.list = list;
        this.fragment = fragment;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.list_ppob_games, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, final int position) {
        final ComponentPPOB componentPPOB = list.get(position);

        String productImageUrl = ConstantsUrl.URL_ITEM_IMAGE + componentPPOB.image;
        // Glide is asked for a 600 by 200 image scaled with fitCenter, which keeps the picture's
        // aspect ratio inside that box.
        Glide.with(context)
                .load(productImageUrl)
                .override(600, 200)
                .fitCenter()
                .into(holder.iconGames);

        // The highlight is a background colour behind the icon plus bold text in the preferred
        // colour; the else branch restores background, colour and weight so recycled tiles lose
        // it.
        if (selectedPosition == position) {
            holder.iconGames.setBackgroundColor(CustomColor.darkenColor(CustomColor.getColorByPref(context)));
            holder.nameGames.setTextColor(CustomColor.getColorByPref(context));
            holder.nameGames.setTypeface(null, Typeface.BOLD);
        } else {
            holder.iconGames.setBackgroundResource(R.drawable.background_input);
            holder.nameGames.setTextColor(ContextCompat.getColor(context, R.color.colorBlack));
            holder.nameGames.setTypeface(null, Typeface.NORMAL);
        }

        holder.nameGames.setText(componentPPOB.name);

        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectedPosition = position;
                // Rebinding the whole list clears the bold, coloured state from the tile chosen
                // before.
                notifyDataSetChanged();
                // Every value sent to the fragment comes from the product captured when this row
                // was bound.
                fragment.codeGames(componentPPOB.code);
                fragment.inputGames(componentPPOB.input);
                fragment.categoryGames(componentPPOB.category);
                fragment.columnGames(componentPPOB.column);
                fragment.typeId(componentPPOB.type_id);
                fragment.showButton();
            }
        });
    }

    @Override
    public int getItemCount() {
        return list.size();
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {
        public final ImageView iconGames;
        public final TextView nameGames;
        public final CardView listLayout;


        public ViewHolder(View view) {
            super(view);

            iconGames = view.findViewById(R.id.icon_games);
            nameGames = view.findViewById(R.id.name_games);
            listLayout = view.findViewById(R.id.list_layout);
        }
    }
}
