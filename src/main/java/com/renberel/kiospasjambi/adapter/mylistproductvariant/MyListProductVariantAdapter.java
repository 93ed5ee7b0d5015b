/*
 * Binds each product variant of one item to a row that shows its name and its price formatted for
 * the locale, and adds the quantity only when the item uses quantity. Each row's update button
 * opens the variant update activity through the fragment, so the result returns to that fragment
 * under a fixed request code. Rows come from the list passed in, not from ArrayAdapter's own
 * storage.
 */
package com.renberel.kiospasjambi.adapter.mylistproductvariant;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.renberel.kiospasjambi.R;
import com.renberel.kiospasjambi.act.mylistproductvariant.MyListProductVariantUpdateActivity;
import com.renberel.kiospasjambi.helper.utility.ConstantRequests;
import com.renberel.kiospasjambi.helper.utility.ConstantsExtras;
import com.renberel.kiospasjambi.helper.utility.CustomColor;
import com.renberel.kiospasjambi.model.Item;
import com.renberel.kiospasjambi.model.ListProductVariant;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Locale;

public class MyListProductVariantAdapter extends ArrayAdapter<ListProductVariant> {

    private final Context context;
    private final ArrayList<ListProductVariant> listProductVariants;
    private final int resource;
    private final Item item;
    private final Fragment fragment;

    /**
     * The base adapter gets no objects, so its storage stays empty. The list is kept by reference,
     * and edits to it show after notifyDataSetChanged.
     */
    public MyListProductVariantAdapter(Context context, int resource, ArrayList<ListProductVariant> listProductVariants, Item item, Fragment fragment){
        super(context, resource);
        this.context=context;
        this.resource = resource;
        this.listProductVariants = listProductVariants;
        this.item = item;
        this.fragment = fragment;
    }

    @NonNull
    @Override
    public View getView(int position, @Nullable View convertView, @NonNull ViewGroup parent) {

        if (convertView == null){
            convertView = LayoutInflater.from(getContext()).inflate(resource, parent, false);
        }

        // A holder is built on every call, even for a recycled row, so both view lookups run each
        // time.
        ViewHolder viewHolder = new ViewHolder(convertView);
        convertView.setTag(viewHolder);

        final ListProductVariant listProductVariant = listProductVariants.get(position);

        // With quantity the format gets three values: name, price and quantity. Otherwise it gets
        // only name and price. Under an English default locale a price of 15000 reaches the string
        // as "15,000".
        if (item.app_use_quantity == Item.APP_USE_QUANTITY_YES) {
            viewHolder.descriptionText.setText(String.format(Locale.getDefault(), context.getString(R.string.my_list_product_variant_description),
                    listProductVariant.name,
                    NumberFormat.getNumberInstance(Locale.getDefault()).format(listProductVariant.price),
                    listProductVariant.quantity));
        } else {
            viewHolder.descriptionText.setText(String.format(Locale.getDefault(), context.getString(R.string.my_list_product_variant_description_no_stock),
                    listProductVariant.name,
                    NumberFormat.getNumberInstance(Locale.getDefault()).format(listProductVariant.price)));
        }

        // The listener is set on each bind so it captures this row's variant and replaces the one
        // left on a recycled row.
        viewHolder.updateButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(context, MyListProductVariantUpdateActivity.class);
                intent.putExtra(ConstantsExtras.EXTRA_SELECTED_LIST_ID, item.view_uid);
                intent.putExtra(ConstantsExtras.EXTRA_SELECTED_LIST_PRODUCT_VARIANT_ID, listProductVariant.view_uid);
                intent.putExtra(ConstantsExtras.EXTRA_SELECTED_LIST_PRODUCT_VARIANT_NAME, listProductVariant.name);
                intent.putExtra(ConstantsExtras.EXTRA_SELECTED_LIST_PRODUCT_VARIANT_PRICE, listProductVariant.price);
                intent.putExtra(ConstantsExtras.EXTRA_SELECTED_LIST_PRODUCT_VARIANT_QUANTITY, listProductVariant.quantity);
                intent.putExtra(ConstantsExtras.EXTRA_SELECTED_APP_USE_QUANTITY, item.app_use_quantity);
                // Starting through the fragment rather than the context sends the result to the
                // fragment's onActivityResult under this request code.
                fragment.startActivityForResult(intent, ConstantRequests.REQUEST_MY_LIST_PRODUCT_VARIANT_UPDATE);
            }
        });

        CustomColor.changeTextColor(getContext(), viewHolder.updateButton);

        return convertView;
    }

    @Override
    public int getCount() {
        return listProductVariants.size();
    }

    public static class ViewHolder {
        public final TextView descriptionText;
        public final TextView updateButton;

        public ViewHolder(View view) {

            descriptionText = view.findViewById(R.id.description);
            updateButton = view.findViewById(R.id.update_button);

        }
    }
}
