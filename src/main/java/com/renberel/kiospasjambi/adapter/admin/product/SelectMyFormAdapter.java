/*
 * Fills the list inside SelectMyFormDialog with form names; tapping a row writes that form's name
 * and view_uid into the given TextView and closes the dialog. The parent ArrayAdapter is built
 * without data, so this class counts and reads rows from its own list.
 */
package com.renberel.kiospasjambi.adapter.admin.product;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.renberel.kiospasjambi.R;
import com.renberel.kiospasjambi.model.Form;
import com.renberel.kiospasjambi.widget.dialog.SelectMyFormDialog;

import java.util.ArrayList;

public class SelectMyFormAdapter extends ArrayAdapter<Form> {
    private static final String TAG = SelectMyFormAdapter.class.getSimpleName();

    private final Context context;
    private final int resource;
    private final ArrayList<Form> items;
    private final TextView valueText;
    private final SelectMyFormDialog selectMyFormDialog;

    public SelectMyFormAdapter(Context context, int resource, ArrayList<Form> items, TextView valueText, SelectMyFormDialog selectMyFormDialog) {
        // The list is not handed to ArrayAdapter, so getCount and getView below must use items
        // directly; ArrayAdapter's own getItem would find nothing.
        super(context, resource);
        this.context = context;
        this.resource = resource;
        this.items = items;
        this.valueText = valueText;
        this.selectMyFormDialog = selectMyFormDialog;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        final Form item = items.get(position);

        if (convertView == null) {
            convertView = LayoutInflater.from(this.context).inflate(this.resource, parent, false);
        }

        // A new holder is built on every call, even for a reused view; the tag is set but never
        // read here.
        ViewHolder viewHolder = new ViewHolder(convertView);
        convertView.setTag(viewHolder);

        viewHolder.nameText.setText(item.name);

        convertView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Name and view_uid are joined with "~", so a form "Menu" with view_uid "a1"
                // writes "Menu~a1".
                valueText.setText(item.name + "~" + item.view_uid);
                selectMyFormDialog.dismiss();
            }
        });

        return convertView;
    }

    @Override
    public int getCount() {
        // The list must not be null here; SelectMyListAdapter returns 0 in that case instead.
        return this.items.size();
    }

    public static class ViewHolder {
        public final TextView nameText;

        public ViewHolder(View itemView) {
            this.nameText = itemView.findViewById(R.id.name);
        }
    }
}
