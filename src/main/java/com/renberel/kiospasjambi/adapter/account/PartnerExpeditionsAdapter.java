/*
 * Shows each Expedition as a checkbox labelled with its service name and writes every toggle back
 * into that Expedition's selected flag. The caller's list therefore holds the selection state, and
 * code that keeps the same list can read the choices from it later, without the adapter reporting
 * them.
 */
package com.renberel.kiospasjambi.adapter.account;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;

import androidx.recyclerview.widget.RecyclerView;

import com.renberel.kiospasjambi.R;
import com.renberel.kiospasjambi.fragment.account.AccountPartnerSettingFragment;
import com.renberel.kiospasjambi.model.Expedition;

import java.util.ArrayList;

public class PartnerExpeditionsAdapter extends RecyclerView.Adapter<PartnerExpeditionsAdapter.ViewHolder> {

    private ArrayList<Expedition> expeditions;
    private Context context;
    private AccountPartnerSettingFragment fragment;

    public PartnerExpeditionsAdapter(Context context, ArrayList<Expedition> expeditions, AccountPartnerSettingFragment fragment){
        this.context = context;
        this.expeditions = expeditions;
        this.fragment = fragment;
    }

    @Override
    public PartnerExpeditionsAdapter.ViewHolder onCreateViewHolder (ViewGroup parent, int viewType){
        View view = LayoutInflater.from(context).inflate(R.layout.list_partner_expedition, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder (final PartnerExpeditionsAdapter.ViewHolder viewHolder, int position){
        // Declared final so the listener below can capture this row's Expedition.
        final Expedition itemExpedition = expeditions.get(position);

        viewHolder.expeditionCheck.setText(itemExpedition.service_name);

        // Recycled holders still carry the listener from their previous row. Without detaching it
        // first, setChecked would fire that listener and write this row's state into the previous
        // Expedition.
        viewHolder.expeditionCheck.setOnCheckedChangeListener(null);
        viewHolder.expeditionCheck.setChecked(itemExpedition.selected);
        // Attached only after the checked state is restored, so only user toggles update the
        // model.
        viewHolder.expeditionCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged (CompoundButton buttonView, boolean isChecked){
                itemExpedition.selected = isChecked;
            }
        });

    }

    @Override
    public int getItemCount (){
        return expeditions.size();
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {
        public final CheckBox expeditionCheck;

        public ViewHolder(View view) {
            super(view);
            expeditionCheck = view.findViewById(R.id.expedition_check);
        }
    }
}
