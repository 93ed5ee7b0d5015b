/*
 * Bottom sheet that shows one product's variants with their summed quantity and price, plus
 * optional buy and cart buttons. The caller must call init with the item, the two button listeners
 * and the cart and buy flags before the view is created, and may call setCallerObject after that.
 * onAttach stores the context, onCreateView inflates the layout and _init fills it and builds the
 * variant list, then countData computes the totals. When the sheet is cancelled, the caller is
 * told to refresh its cart summary if it is one of three list adapter types.
 */
package com.renberel.kiospasjambi.widget.dialog;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.google.android.material.bottomsheet.BottomSheetDialogFragment;
import com.renberel.kiospasjambi.R;
import com.renberel.kiospasjambi.adapter.app.AppListGridSpaceAdapter;
import com.renberel.kiospasjambi.adapter.app.AppListListAdapter;
import com.renberel.kiospasjambi.adapter.app.AppListListDetailAdapter;
import com.renberel.kiospasjambi.adapter.item.ItemProductVariantAdapter;
import com.renberel.kiospasjambi.helper.utility.ConstantsUrl;
import com.renberel.kiospasjambi.helper.utility.CustomColor;
import com.renberel.kiospasjambi.helper.utility.FunctionsGlobal;
import com.renberel.kiospasjambi.model.Item;
import com.renberel.kiospasjambi.model.ListProductVariant;

import java.text.NumberFormat;
import java.util.Locale;

public class ProductVariantDialog extends BottomSheetDialogFragment {

    private static final String TAG = "ProductVariantDialog";

    private ViewHolder viewHolder;

    private Context mContext;

    private Item item;

    private View.OnClickListener buyListener;

    private View.OnClickListener cartListener;

    /**
     * 1 shows the cart button; any other value hides it.
     */
    private int cart;

    /**
     * 1 shows the buy button; any other value hides it.
     */
    private int buy;

    /**
     * Adapter that opened the sheet; onCancel checks its type to refresh the cart summary. init
     * clears it, so setCallerObject has to be called after init.
     */
    private Object callerObject;

    private Object callerViewHolder;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // recreated by the system: the item that init gave is gone, so the dialog closes
        if (savedInstanceState != null) dismiss();
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, Bundle savedInstanceState)
    {
        View itemView = inflater.inflate(R.layout.dialog_product_variant, container, false);
        viewHolder = new ViewHolder(itemView);
        itemView.setTag(viewHolder);

        _init();
        return itemView;
    }

    private void _init() {
        CustomColor
                .changeBackgroundColorCustomCircle(mContext, viewHolder.buyButton, 10);

        CustomColor
                .changeBackgroundColorCustomOutlineCircle(mContext, viewHolder.cartButton, 10);

        CustomColor
                .changeTextColor(mContext, viewHolder.cartButton);

        viewHolder.productName.setText(item.title);
        viewHolder.productDescription.setText(item.content);

        // Only the first image is shown, appended to the item image base URL, so images must hold
        // at least one entry.
        String urlImage = ConstantsUrl.URL_ITEM_IMAGE + item.images[0];
        Glide.with(mContext)
                .load(urlImage)
                .apply(FunctionsGlobal.defaultRequestOptions())
                .into(viewHolder.productIcon);

        viewHolder.closeDialog.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Uses cancel rather than dismiss so that onCancel runs and the caller's cart
                // summary is refreshed.
                getDialog().cancel();
            }
        });

        ItemProductVariantAdapter adapter = new ItemProductVariantAdapter(getContext(), item);

        viewHolder.variantList.setLayoutManager(new LinearLayoutManager(this.getContext(), LinearLayoutManager.VERTICAL, false));

        DividerItemDecoration dividerItemDecoration = new DividerItemDecoration(viewHolder.variantList.getContext(), DividerItemDecoration.VERTICAL);
        viewHolder.variantList.addItemDecoration(dividerItemDecoration);

        adapter.setDialog(this);
        viewHolder.variantList.setAdapter(adapter);

        // The header with the variant count appears only when there are variants; the string
        // resource is formatted with that count.
        if (item.listProductVariants != null && item.listProductVariants.size() > 0) {
            viewHolder.titleNum.setVisibility(View.VISIBLE);
            viewHolder.titleNum.setText(String.format(Locale.getDefault(), getString(R.string.item_view_product_variant_label), item.listProductVariants.size()));
        } else {
            viewHolder.titleNum.setVisibility(View.GONE);
        }

        // The layout's button text stays unless the item supplies its own.
        if (item.text_buy != null) {
            viewHolder.buyButton.setText(item.text_buy);
        }

        if (buy == 1){
            viewHolder.buyButton.setVisibility(View.VISIBLE);
        } else {
            viewHolder.buyButton.setVisibility(View.GONE);
        }

        if (cart == 1) {
            viewHolder.cartButton.setVisibility(View.VISIBLE);
        } else {
            viewHolder.cartButton.setVisibility(View.GONE);
        }

        viewHolder.buyButton.setOnClickListener(buyListener);
        viewHolder.cartButton.setOnClickListener(cartListener);

        // Stops the list from taking part in nested scrolling with the bottom sheet.
        viewHolder.variantList.setNestedScrollingEnabled(false);

        // Fills the count and total labels from the variants' current quantities.
        countData();
    }

    @Override
    public void onCancel(DialogInterface dialogInterface) {
        super.onCancel(dialogInterface);
        // Only these three adapter types are recognised; any other caller, or none, gets no
        // callback.
        if (callerObject != null) {
            if (callerObject instanceof AppListListDetailAdapter)
                ((AppListListDetailAdapter) callerObject).setCartSummary();
            else if (callerObject instanceof AppListListAdapter)
                ((AppListListAdapter) callerObject).setCartSummary();
            else if (callerObject instanceof AppListGridSpaceAdapter)
                ((AppListGridSpaceAdapter) callerObject).setCartSummary();
        }
    }


    /**
     * Sums quantity, and quantity times price, over all variants and writes both to the labels. It
     * is public so it can be rerun after quantities change. For example, variants (qty 2, price
     * 5000) and (qty 1, price 3000) give count 3 and total 13000, shown as "3 item" and the
     * currency followed by 13000 grouped per the default locale.
     */
    public void countData() {
        int count = 0;
        int total = 0;
        if (item.listProductVariants != null) {
            for (ListProductVariant listProductVariant: item.listProductVariants) {
                count += listProductVariant.qty;
                total += listProductVariant.qty * listProductVariant.price;
            }
        }

        // The labels become visible once any quantity is picked; this method never hides them
        // again.
        if (count != 0) {
            viewHolder.countTotal.setVisibility(View.VISIBLE);
            viewHolder.countLabel.setVisibility(View.VISIBLE);
        }
        viewHolder.countLabel.setText(String.format(Locale.getDefault(), "%d item", count));
        viewHolder.countTotal.setText(String.format(Locale.getDefault(), item.currency + " %s", NumberFormat.getNumberInstance(Locale.getDefault()).format(total)));
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        this.mContext = context;
    }

    /**
     * Must run before the sheet is shown, since _init reads these fields; it also clears any
     * earlier caller.
     */
    public void init(Item item, View.OnClickListener buyListener, View.OnClickListener cartListener, int cart, int buy) {
        this.item = item;
        this.buyListener = buyListener;
        this.cartListener = cartListener;
        this.cart = cart;
        this.buy = buy;
        this.callerObject = null;
        this.callerViewHolder = null;
    }

    public void setCallerObject(Object callerObject, Object  callerViewHolder) {
        this.callerObject = callerObject;
        this.callerViewHolder = callerViewHolder;
    }

    /**
     * Holds the views of dialog_product_variant, each looked up once by id.
     */
    public static class ViewHolder {
        public final RecyclerView variantList;
        public final Button buyButton;
        public final Button cartButton;
        public final ImageView productIcon;
        public final TextView productName;
        public final TextView titleNum;
        public final ImageView closeDialog;
        public final TextView countLabel;
        public final TextView countTotal;
        public final TextView productDescription;

        public ViewHolder(View view) {
            variantList = view.findViewById(R.id.variant_list);
            buyButton = view.findViewById(R.id.buy_button);
            cartButton = view.findViewById(R.id.cart_button);
            productIcon = view.findViewById(R.id.product_icon);
            productName = view.findViewById(R.id.product_name);
            titleNum = view.findViewById(R.id.title_num);
            closeDialog = view.findViewById(R.id.close_dialog);
            countLabel = view.findViewById(R.id.count_label);
            countTotal = view.findViewById(R.id.count_total);
            productDescription = view.findViewById(R.id.product_description);
        }
    }
}
