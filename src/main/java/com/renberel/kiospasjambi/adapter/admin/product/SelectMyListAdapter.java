/*
 * Fills the list inside SelectMyListDialog with item titles; tapping a row writes that item's
 * title and view_uid into the given TextView and closes the dialog. The parent ArrayAdapter gets
 * no data, so counting and row lookup use this class's own list.
 */
package com.renberel.kiospasjambi.adapter.admin.product;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.renberel.kiospasjambi.R;
import com.renberel.kiospasjambi.model.Item;
import com.renberel.kiospasjambi.widget.dialog.SelectMyListDialog;

import java.util.ArrayList;

public class SelectMyListAdapter extends ArrayAdapter<Item> {
    private static final String TAG = SelectMyListAdapter.class.getSimpleName();

    private final Context context;
    private final int resource;
    private final ArrayList<Item> items;
    private final TextView valueText;
    private final SelectMyListDialog selectMyListDialog;

    public SelectMyListAdapter(Context context, int resource, ArrayList<Item> items, TextView valueText, SelectMyListDialog selectMyListDialog) {
        // No list reaches ArrayAdapter, so getCount and getView rely on items, not the parent's
        // getItem.
        super(context, resource);
        this.context = context;
        this.resource = resource;
        this.items = items;
        this.valueText = valueText;
        this.selectMyListDialog = selectMyListDialog;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        final Item item = items.get(position);

        if (convertView == null) {
            convertView = LayoutInflater.from(this.context).inflate(this.resource, parent, false);
        }

        // A fresh holder is made on every call, even when the view is reused; the tag is not read
        // in this class.
        ViewHolder viewHolder = new ViewHolder(convertView);
        convertView.setTag(viewHolder);

        viewHolder.nameText.setText(item.title);

        convertView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Title and view_uid are joined with "~", so an item "Shoes" with view_uid "b7"
                // writes "Shoes~b7".
                valueText.setText(item.title + "~" + item.view_uid);
                selectMyListDialog.dismiss();
            }
        });

        return convertView;
    }

    @Override
    public int getCount() {
        // A null list shows as an empty dialog rather than throwing.
        if (this.items != null) {
            return this.items.size();
        }

        return 0;
    }

    public static class ViewHolder {
        public final TextView nameText;

        public ViewHolder(View itemView) {
            this.nameText = itemView.findViewById(R.id.name);
        }
    }
}
