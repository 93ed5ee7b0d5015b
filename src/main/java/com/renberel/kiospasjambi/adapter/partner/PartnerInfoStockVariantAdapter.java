/*
 * Shows one row per product variant with its name and an editable quantity that the minus and plus
 * buttons or typing can change. Every change is written back into the variant object held in the
 * caller's list, so the caller reads edited quantities from the same list it passed in. The
 * quantity controls appear only when the stored preference returns 1. Each holder keeps the text
 * watcher it was last given, so a recycled row can detach the previous variant's watcher before
 * new text is set.
 */
package com.renberel.kiospasjambi.adapter.partner;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.renberel.kiospasjambi.R;
import com.renberel.kiospasjambi.helper.PrefManager;
import com.renberel.kiospasjambi.helper.utility.CustomColor;
import com.renberel.kiospasjambi.model.ListProductVariant;

import java.util.ArrayList;

public class PartnerInfoStockVariantAdapter extends RecyclerView.Adapter<PartnerInfoStockVariantAdapter.ViewHolder> {

    /**
     * Held by reference, not copied; quantities are changed in place on these objects.
     */
    private final ArrayList<ListProductVariant> listProductVariants;
    private final Context context;

    /**
     * Created once per adapter, but the preference is read again on every bind.
     */
    private final PrefManager prefManager;

    public PartnerInfoStockVariantAdapter(Context context, ArrayList<ListProductVariant> listProductVariants) {
        this.context = context;
        this.listProductVariants = listProductVariants;

        prefManager = new PrefManager(context);
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int viewType) {
        LayoutInflater layoutInflater = LayoutInflater.from(context);
        View view = layoutInflater.inflate(R.layout.list_variant, viewGroup, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull final ViewHolder viewHolder, int position) {

        final ListProductVariant variant = listProductVariants.get(position);
        viewHolder.nameView.setText(variant.name);
        // Removing the old watcher first matters. Otherwise the setText below would fire the
        // watcher bound to the previously shown variant and overwrite its quantity with this
        // variant's value.
        if (viewHolder.qtyWatcher != null) {
            viewHolder.qtyView.removeTextChangedListener(viewHolder.qtyWatcher);
        }
        viewHolder.qtyView.setText(String.valueOf(variant.quantity));

        // Any value other than 1 hides the controls. The quantity text is still set above, so it
        // is current if the controls are shown later.
        if (prefManager.getUseQuantity() == 1) {
            viewHolder.qtyView.setVisibility(View.VISIBLE);
            viewHolder.plusButton.setVisibility(View.VISIBLE);
            viewHolder.minButton.setVisibility(View.VISIBLE);
            viewHolder.messageProductView.setVisibility(View.VISIBLE);
        } else {
            viewHolder.qtyView.setVisibility(View.GONE);
            viewHolder.plusButton.setVisibility(View.GONE);
            viewHolder.minButton.setVisibility(View.GONE);
            viewHolder.messageProductView.setVisibility(View.GONE);
        }

        viewHolder.minButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                try {
                    int count = Integer.parseInt(viewHolder.qtyView.getText().toString());
                    // Floors at zero: 3 becomes 2, while 0 stays 0 and the text is not changed.
                    if (count > 0) {
                        viewHolder.qtyView.setText(String.valueOf(count - 1));
                    }
                    // Re-reads the field rather than using count - 1, so the variant gets 0 when
                    // the floor applied. The attached watcher has already stored the same value
                    // from setText.
                    variant.quantity = Integer.parseInt(viewHolder.qtyView.getText().toString());
                } catch (NumberFormatException e) {
                    // Empty or non-numeric text is reset to "0"; that setText fires the watcher,
                    // which then stores 0 in the variant.
                    viewHolder.qtyView.setText("0");
                }
            }
        });

        viewHolder.plusButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    int count = Integer.parseInt(viewHolder.qtyView.getText().toString());
                    // No upper bound: 4 becomes 5.
                    viewHolder.qtyView.setText(String.valueOf(count + 1));
                    variant.quantity = Integer.parseInt(viewHolder.qtyView.getText().toString());
                } catch (NumberFormatException e) {
                    viewHolder.qtyView.setText("0");
                }
            }
        });

        viewHolder.qtyWatcher = new TextWatcher() {

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Empty text is skipped, so clearing the field keeps the last stored quantity
                // instead of parsing "".
                if (s.length() != 0) {
                    variant.quantity = Integer.parseInt(s.toString());
                }
            }
        };
        // Stored in the holder so the next bind of this holder can remove it.
        viewHolder.qtyView.addTextChangedListener(viewHolder.qtyWatcher);

        // Gives the minus button a rounded left edge and the plus button a rounded right edge,
        // tinted through CustomColor.
        CustomColor.changeBackgroundColorLeftTopBottomCircle(context, viewHolder.minButton);
        CustomColor.changeBackgroundColorRightTopBottomCircle(context, viewHolder.plusButton);

    }

    @Override
    public int getItemCount() {
        // Both branches return the list size, so an empty list yields 0.
        if (listProductVariants.size() != 0) {
            return listProductVariants.size();
        } else {
            return 0;
        }
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {

        public final TextView nameView;
        public final EditText qtyView;
        public final Button plusButton, minButton;
        public final TextView messageProductView;
        /**
         * Package-private and reassigned on each bind; null until the holder is first bound.
         */
        TextWatcher qtyWatcher;

        public ViewHolder(View view) {
            super(view);

            nameView = view.findViewById(R.id.name_product);
            messageProductView = view.findViewById(R.id.message_product);
            qtyView = view.findViewById(R.id.quantity);
            plusButton = view.findViewById(R.id.plus);
            minButton = view.findViewById(R.id.minus);

        }
    }
}
