/*
 * Lists the courier services of an Item, showing each one's name, its price in the item's
 * currency, and a quantity that minus and plus buttons change. The adapter works on
 * item.listCourrierServices directly, so each press stores the new qty on the ListCourrierService
 * object itself. After every press, whether or not the quantity changed, it notifies the host
 * fragment it was built with: the item courier view recalculates its service total, and the cart
 * variant screen recomputes its total price. Each constructor sets one fragment field and leaves
 * the other null.
 */
package com.renberel.kiospasjambi.adapter.item;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.renberel.kiospasjambi.R;
import com.renberel.kiospasjambi.fragment.cart.CartServiceVariantFragment;
import com.renberel.kiospasjambi.fragment.item.ItemViewCourrierFragment;
import com.renberel.kiospasjambi.helper.utility.CustomColor;
import com.renberel.kiospasjambi.model.Item;
import com.renberel.kiospasjambi.model.ListCourrierService;

import java.text.NumberFormat;
import java.util.List;
import java.util.Locale;

public class ItemCourrierServiceAdapter extends RecyclerView.Adapter<ItemCourrierServiceAdapter.MyViewHolder> {

    /**
     * This is the same list object as item.listCourrierServices, not a copy, so quantity changes
     * are visible through the Item.
     */
    private final List<ListCourrierService> servicesList;
    private final Item item;
    private final ItemViewCourrierFragment itemViewCourrierFragment;
    private final CartServiceVariantFragment cartServiceVariantFragment;

    public ItemCourrierServiceAdapter(Item item, ItemViewCourrierFragment fragment) {
        this.servicesList = item.listCourrierServices;
        this.item = item;
        this.itemViewCourrierFragment = fragment;
        this.cartServiceVariantFragment = null;
    }

    public ItemCourrierServiceAdapter(Item item, CartServiceVariantFragment fragment) {
        this.servicesList = item.listCourrierServices;
        this.item = item;
        this.itemViewCourrierFragment = null;
        this.cartServiceVariantFragment = fragment;
    }

    @NonNull
    @Override
    public ItemCourrierServiceAdapter.MyViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.list_item_courrier_service, parent, false);
        return new MyViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(@NonNull final ItemCourrierServiceAdapter.MyViewHolder holder, int position) {
        final ListCourrierService service = servicesList.get(position);
        holder.nameView.setText(service.name);
        // The price is grouped by the device locale: for example, currency IDR and price 15000
        // show as "IDR 15,000" in an English locale.
        holder.priceView.setText(String.format(Locale.getDefault(), "%s %s", this.item.currency, NumberFormat.getNumberInstance(Locale.getDefault()).format(service.price)));
        // The TextView holds the working quantity; the click handlers parse it back from the text
        // rather than reading service.qty.
        holder.qtyText.setText(String.valueOf(service.qty));

        CustomColor.changeBackgroundColorCustomCircle(holder.nameView.getContext(), holder.minusButton, 5);
        CustomColor.changeBackgroundColorCustomCircle(holder.nameView.getContext(), holder.plusButton, 5);

        holder.minusButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    int qty = Integer.parseInt(holder.qtyText.getText().toString());
                    // A required service cannot go below 1 and an optional one cannot go below 0.
                    // With required == 1 and qty 1, the test 1 > 1 fails and a toast says the
                    // service is required; with required == 0 and qty 0, nothing happens.
                    if (qty > ((service.required == 1) ? 1 : 0)) {
                        qty = qty - 1;
                        holder.qtyText.setText(String.valueOf(qty));
                    } else if (service.required == 1) {
                        Toast.makeText(v.getContext(), v.getContext().getString(R.string.item_view_courrier_service_required), Toast.LENGTH_SHORT).show();
                    }
                    // Reads the text again so that service.qty matches what is shown, whether or
                    // not it changed.
                    service.qty = Integer.parseInt(holder.qtyText.getText().toString());
                } catch (NumberFormatException e) {
                    // Text that is not a whole number resets the display to 0, and service.qty
                    // keeps its previous value.
                    holder.qtyText.setText("0");
                }
                // The host is told even when the quantity did not change, so totals are recomputed
                // on every press.
                if (itemViewCourrierFragment != null) {
                    itemViewCourrierFragment.calculateTotalService();
                } else if (cartServiceVariantFragment != null) {
                    cartServiceVariantFragment.setTotalPrice();
                }
            }
        });


        holder.plusButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    int qty = Integer.parseInt(holder.qtyText.getText().toString());
                    // The upper bound max_qty is inclusive: with max_qty 3 and qty 3, the press
                    // shows the max-reached toast instead of incrementing.
                    if (qty < service.max_qty) {
                        qty = qty + 1;
                        holder.qtyText.setText(String.valueOf(qty));
                    } else {
                        Toast.makeText(v.getContext(), v.getContext().getString(R.string.item_view_courrier_service_reached_max), Toast.LENGTH_SHORT).show();
                    }
                    // As with minus, service.qty is synced from the displayed text after the
                    // bounds check.
                    service.qty = Integer.parseInt(holder.qtyText.getText().toString());
                } catch (NumberFormatException e) {
                    holder.qtyText.setText("0");
                }
                // The same host dispatch as the minus button, so either button leaves the host's
                // total in step with the new quantity.
                if (itemViewCourrierFragment != null) {
                    itemViewCourrierFragment.calculateTotalService();
                } else if (cartServiceVariantFragment != null) {
                    cartServiceVariantFragment.setTotalPrice();
                }
            }
        });
    }

    @Override
    public int getItemCount() {
        return servicesList.size();
    }

    public static class MyViewHolder extends RecyclerView.ViewHolder {
        public TextView nameView;
        public TextView priceView;
        public final TextView qtyText;
        public final Button minusButton;
        public final Button plusButton;

        public MyViewHolder(View view) {
            super(view);
            nameView = view.findViewById(R.id.name);
            priceView = view.findViewById(R.id.price);
            qtyText = view.findViewById(R.id.quantity);
            minusButton = view.findViewById(R.id.minus);
            plusButton = view.findViewById(R.id.plus);
        }
    }
}
