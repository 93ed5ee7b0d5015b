/*
 * Lists the variants of one item, each as a description line with an update button, and sends the
 * admin to the variant's edit form. The type of the fragment passed in picks the path: for
 * MyListServiceUpdateFragment the text uses the service string and the button opens
 * MyListServiceVariantUpdateDialog in the fragment's child fragment manager; for any other
 * fragment it uses the product string and starts MyListProductVariantUpdateActivity for a result
 * through the fragment. The parent item's app_use_quantity decides whether stock quantity appears
 * in the text and is passed to the edit form.
 */
package com.renberel.kiospasjambi.adapter.admin.product;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.renberel.kiospasjambi.R;
import com.renberel.kiospasjambi.act.admin.product.MyListProductVariantUpdateActivity;
import com.renberel.kiospasjambi.fragment.admin.product.MyListServiceUpdateFragment;
import com.renberel.kiospasjambi.helper.utility.ConstantRequests;
import com.renberel.kiospasjambi.helper.utility.ConstantsExtras;
import com.renberel.kiospasjambi.helper.utility.CustomColor;
import com.renberel.kiospasjambi.model.Item;
import com.renberel.kiospasjambi.model.ListProductVariant;
import com.renberel.kiospasjambi.widget.dialog.admin.MyListServiceVariantUpdateDialog;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Locale;

public class MyListProductVariantAdapter extends RecyclerView.Adapter<MyListProductVariantAdapter.ViewHolder> {
    private final Context context;
    private final ArrayList<ListProductVariant> productVariants;

    /**
     * Parent item whose view_uid and app_use_quantity apply to every variant row.
     */
    private final Item item;

    /**
     * Only its runtime type is checked, so any Fragment that is not MyListServiceUpdateFragment
     * takes the product path.
     */
    private final Fragment fragment;

    public MyListProductVariantAdapter(Context context, ArrayList<ListProductVariant> productVariants, Item item, Fragment fragment) {
        this.context = context;
        this.productVariants = productVariants;
        this.item = item;
        this.fragment = fragment;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        View view = LayoutInflater.from(this.context).inflate(R.layout.list_my_list_product_variant_admin, viewGroup, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final ViewHolder viewHolder, int i) {
        final ListProductVariant listProductVariant = productVariants.get(i);

        // With app_use_quantity equal to 1 the format gets name, grouped price and quantity; any
        // other value uses the no-stock format with name and price only, so a variant priced 25000
        // shows "25,000" in an English locale and no quantity.
        if (this.item.app_use_quantity == Item.APP_USE_QUANTITY_YES) {
            if (this.fragment instanceof MyListServiceUpdateFragment) {
                viewHolder.descriptionText.setText(String.format(Locale.getDefault(), this.context.getString(R.string.my_list_service_variant_description), listProductVariant.name, NumberFormat.getNumberInstance(Locale.getDefault()).format(listProductVariant.price), listProductVariant.quantity));
            } else {
                viewHolder.descriptionText.setText(String.format(Locale.getDefault(), this.context.getString(R.string.my_list_product_variant_description), listProductVariant.name, NumberFormat.getNumberInstance(Locale.getDefault()).format(listProductVariant.price), listProductVariant.quantity));
            }
        } else {
            viewHolder.descriptionText.setText(String.format(Locale.getDefault(), this.context.getString(R.string.my_list_product_variant_description_no_stock), listProductVariant.name, NumberFormat.getNumberInstance(Locale.getDefault()).format(listProductVariant.price)));
        }

        viewHolder.updateButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The dialog gets the item and variant ids, name, price, quantity,
                // app_use_quantity and the fragment to report to; the request code, as a string,
                // is the dialog's tag.
                if (fragment instanceof MyListServiceUpdateFragment) {
                    MyListServiceVariantUpdateDialog myListServiceVariantUpdateDialog = new MyListServiceVariantUpdateDialog();
                    myListServiceVariantUpdateDialog.init(item.view_uid, listProductVariant.view_uid, listProductVariant.name, listProductVariant.price, listProductVariant.quantity, 1, item.app_use_quantity, 1, (MyListServiceUpdateFragment) fragment);
                    myListServiceVariantUpdateDialog.show(fragment.getChildFragmentManager(), String.valueOf(ConstantRequests.REQUEST_MY_LIST_PRODUCT_VARIANT_UPDATE));
                    myListServiceVariantUpdateDialog.setStyle(DialogFragment.STYLE_NO_TITLE, R.style.DialogSlideAnim);
                } else {
                    // Every current value of the variant goes into the extras so the edit screen
                    // opens filled in; the result returns to the fragment under
                    // REQUEST_MY_LIST_PRODUCT_VARIANT_UPDATE.
                    Intent intent = new Intent(context, MyListProductVariantUpdateActivity.class);
                    intent.putExtra(ConstantsExtras.EXTRA_SELECTED_LIST_VIEW_ID, item.view_uid);
                    intent.putExtra(ConstantsExtras.EXTRA_SELECTED_LIST_PRODUCT_VARIANT_ID, listProductVariant.view_uid);
                    intent.putExtra(ConstantsExtras.EXTRA_SELECTED_LIST_PRODUCT_VARIANT_NAME, listProductVariant.name);
                    intent.putExtra(ConstantsExtras.EXTRA_SELECTED_LIST_PRODUCT_VARIANT_PRICE, listProductVariant.price);
                    intent.putExtra(ConstantsExtras.EXTRA_SELECTED_LIST_PRODUCT_VARIANT_QUANTITY, listProductVariant.quantity);
                    intent.putExtra(ConstantsExtras.EXTRA_SELECTED_APP_USE_QUANTITY, item.app_use_quantity);
                    fragment.startActivityForResult(intent, ConstantRequests.REQUEST_MY_LIST_PRODUCT_VARIANT_UPDATE);
                }
            }
        });

        // The button's text color is set on each bind through CustomColor.
        CustomColor.changeTextColor(this.context, viewHolder.updateButton);
    }

    @Override
    public int getItemCount() {
        // A null variant list counts as empty instead of throwing.
        if (this.productVariants != null) {
            return this.productVariants.size();
        } else {
            return 0;
        }
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {
        public final TextView descriptionText;
        public final TextView updateButton;

        public ViewHolder(View view) {
            super(view);

            this.descriptionText = view.findViewById(R.id.description);
            this.updateButton = view.findViewById(R.id.update_button);
        }
    }
}
