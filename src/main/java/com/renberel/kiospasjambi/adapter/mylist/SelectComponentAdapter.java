/*
 * Lists selectable components in a dialog and writes the tapped one into the item being edited.
 * Each row shows a component name. A tap copies the component's view_uid and name into the item,
 * sets change_menu, asks the form fragment to reload its submenu list, and then dismisses the
 * dialog. The item is changed in place rather than returned.
 */
package com.renberel.kiospasjambi.adapter.mylist;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.RecyclerView;

import com.renberel.kiospasjambi.R;
import com.renberel.kiospasjambi.fragment.mylist.MyListFormFragment;
import com.renberel.kiospasjambi.model.Component;
import com.renberel.kiospasjambi.model.Item;

import java.util.ArrayList;

public class SelectComponentAdapter extends RecyclerView.Adapter<SelectComponentAdapter.ViewHolder> {

    private static final String TAG = "SelectComponentAdapter";

    private final Context context;

    /**
     * position indexes this list directly, and getItemCount reports its size, so the two stay in
     * step.
     */
    private final ArrayList<Component> components;

    private final Item item;

    private final MyListFormFragment fragment;

    private final DialogFragment dialogFragment;

    public static class ViewHolder extends RecyclerView.ViewHolder {

        public final TextView nameText;

        public ViewHolder(View view) {
            super(view);

            nameText = view.findViewById(R.id.name);
        }
    }

    public SelectComponentAdapter(Context context, ArrayList<Component> components, Item item, MyListFormFragment fragment, DialogFragment dialogFragment) {
        this.context = context;

        this.components = components;

        this.item = item;

        this.fragment = fragment;

        this.dialogFragment = dialogFragment;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View viewItem = LayoutInflater
                .from(context)
                .inflate(R.layout.list_select_component, parent, false);

        return new ViewHolder(viewItem);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        Component component = components.get(position);

        holder.nameText.setText(component.name);

        // Set on every bind, replacing the listener left from the row's previous component when
        // the holder is reused.
        holder.nameText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The item is updated before loadListSubmenu runs so the reload sees the new
                // component; the dialog is dismissed last.
                item.component_view_uid = component.view_uid;
                item.component_name = component.name;

                // Records that the component was changed.
                item.change_menu = true;

                fragment.loadListSubmenu();

                dialogFragment.dismiss();
            }
        });
    }

    @Override
    public int getItemCount() {
        return components.size();
    }
}
