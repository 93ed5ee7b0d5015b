/*
 * Lists the courier service entries for an item, each row showing its name, a price prefixed with
 * the item's currency, and a required marker. Rows are bound from the list passed in, not from
 * ArrayAdapter's own storage, which is why getCount is overridden to return that list's size. The
 * update button opens MyListCourrierServiceUpdateActivity through the hosting fragment, passing
 * the entry's fields as extras. The result therefore comes back to that fragment under
 * REQUEST_MY_LIST_COURRIER_SERVICE_UPDATE.
 */
package com.renberel.kiospasjambi.adapter.mylistcourrier;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;

import com.renberel.kiospasjambi.R;
import com.renberel.kiospasjambi.act.mylistcourrierservice.MyListCourrierServiceUpdateActivity;
import com.renberel.kiospasjambi.helper.utility.ConstantRequests;
import com.renberel.kiospasjambi.helper.utility.ConstantsExtras;
import com.renberel.kiospasjambi.model.Item;
import com.renberel.kiospasjambi.model.ListCourrierService;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Locale;

public class MyListCourrierServiceAdapter extends ArrayAdapter<ListCourrierService> {

    private Context context;
    private int resource;
    /**
     * The list is held by reference and read directly by getView and getCount, so changes to it
     * appear the next time the list view asks the adapter for rows.
     */
    private ArrayList<ListCourrierService> listCourrierServices;
    private Item item;
    private Fragment fragment;

    public MyListCourrierServiceAdapter(Context context, int resource,
                                        ArrayList<ListCourrierService> listCourrierServices,
                                        Item item, Fragment fragment) {
        // No objects are passed to the superclass, so its internal list stays empty. The inherited
        // getItem cannot return these rows, which is why getView reads listCourrierServices
        // instead.
        super(context, resource);

        this.context = context;
        this.resource = resource;
        this.listCourrierServices = listCourrierServices;
        this.item = item;
        this.fragment = fragment;
    }

    @NonNull
    @Override
    public View getView(final int position, View convertView, @NonNull ViewGroup parent) {
        View view = convertView;

        if (view == null) {
            view = LayoutInflater.from(getContext()).inflate(resource, parent, false);
        }
        // A fresh holder on every bind keeps the looked-up views tied to the view being returned,
        // even when that view is recycled.
        final ViewHolder viewHolder = new ViewHolder(view);
        view.setTag(viewHolder);

        final ListCourrierService listCourrierService = listCourrierServices.get(position);
        String name = listCourrierService.name;

        // Only a required value of exactly 1 shows the marker. Any other value removes it from the
        // layout with GONE.
        if (listCourrierService.required == 1) {
            viewHolder.requiredText.setVisibility(View.VISIBLE);
        } else {
            viewHolder.requiredText.setVisibility(View.GONE);
        }

        viewHolder.descriptionText.setText(name);

        // Grouping follows the device locale. For example, currency text C and price 15000 under
        // US English give "C 15,000".
        NumberFormat priceFormat = NumberFormat.getNumberInstance(Locale.getDefault());
        String price = String.format(Locale.getDefault(), "%s %s",
                item.currency, priceFormat.format(listCourrierService.price));
        viewHolder.priceText.setText(price);

        viewHolder.updateButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Each extra mirrors one field of the tapped entry, so the update screen can be
                // filled in without looking the entry up again.
                Intent intent = new Intent(context, MyListCourrierServiceUpdateActivity.class);
                intent.putExtra(ConstantsExtras.EXTRA_SELECTED_LIST_COURRIER_SERVICE_ID,
                        listCourrierService.unique_id);
                intent.putExtra(ConstantsExtras.EXTRA_SELECTED_LIST_COURRIER_SERVICE_NAME,
                        listCourrierService.name);
                intent.putExtra(ConstantsExtras.EXTRA_SELECTED_LIST_COURRIER_SERVICE_PRICE,
                        listCourrierService.price);
                intent.putExtra(ConstantsExtras.EXTRA_SELECTED_LIST_COURRIER_SERVICE_REQUIRED,
                        listCourrierService.required);
                intent.putExtra(ConstantsExtras.EXTRA_SELECTED_LIST_COURRIER_SERVICE_MAX_QTY,
                        listCourrierService.max_qty);
                // The activity is started through the fragment rather than the context, so the
                // result is delivered to that fragment's onActivityResult with this request code.
                fragment.startActivityForResult(intent,
                        ConstantRequests.REQUEST_MY_LIST_COURRIER_SERVICE_UPDATE);
            }
        });

        return view;
    }

    @Override
    public int getCount() {
        return listCourrierServices.size();
    }

    public static class ViewHolder {

        public final TextView descriptionText;
        public final TextView priceText;
        public final TextView requiredText;
        public final TextView updateButton;

        public ViewHolder(View view) {
            descriptionText = view.findViewById(R.id.description);
            priceText = view.findViewById(R.id.price);
            requiredText = view.findViewById(R.id.required);
            updateButton = view.findViewById(R.id.update_button);
        }
    }
}
