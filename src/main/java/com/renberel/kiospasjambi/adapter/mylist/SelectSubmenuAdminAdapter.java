/*
 * Shows candidate parent entries in a RecyclerView and lets the user pick one as the parent of the
 * item being edited. Tapping a row copies that entry's view_uid and title into the shared item and
 * sets change_parent. It then asks the owning MyListFormFragment to reload its list and dismisses
 * the dialog that hosts the list. No value is returned: the choice travels back through the item
 * object that the caller passed in.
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
import com.renberel.kiospasjambi.fragment.admin.product.MyListFormFragment;
import com.renberel.kiospasjambi.model.Item;

import java.util.ArrayList;

public class SelectSubmenuAdminAdapter extends RecyclerView.Adapter<SelectSubmenuAdminAdapter.ViewHolder> {

    private static final String TAG = SelectSubmenuAdminAdapter.class.getSimpleName();

    private final Context context;
    private final ArrayList<Item> items;
    /**
     * The item being edited. It is changed in place when a row is tapped, so whoever passed it in
     * sees the new parent without any callback.
     */
    private final Item item;
    private final MyListFormFragment fragment;
    private final DialogFragment dialogFragment;

    public SelectSubmenuAdminAdapter(Context context, ArrayList<Item> items, Item item,
                                     MyListFormFragment fragment, DialogFragment dialogFragment) {
        this.context = context;
        this.items = items;
        this.item = item;
        this.fragment = fragment;
        this.dialogFragment = dialogFragment;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.list_select_submenu, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        Item itemSubmenu = items.get(position);

        holder.nameText.setText(itemSubmenu.title);
        holder.nameText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                //return to my list form fragment
                item.parent_view_uid = itemSubmenu.view_uid;
                item.parent_name = itemSubmenu.title;
                item.change_parent = true;

                fragment.loadList();
                // The dialog is closed last, only after the fragment has been told to reload.
                dialogFragment.dismiss();
            }
        });
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {

        public final TextView nameText;

        public ViewHolder(View view) {
            super(view);

            nameText = view.findViewById(R.id.name);
        }

    }
}
