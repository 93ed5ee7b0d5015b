/*
 * Lists an item's product variants, each row showing name, price, a low-stock note and an editable
 * order quantity with minus and plus buttons. Every change to the quantity field is clamped
 * against the variant's stock (unless app_use_quantity is APP_USE_QUANTITY_NO) and against
 * max_order_qty, where 0 means no limit. The clamped value is then written back to variant.qty,
 * and the dialog set through setDialog recounts through countData. The holder keeps its
 * TextWatcher so a rebind can detach the previous variant's watcher before the field is reset.
 */
package com.renberel.kiospasjambi.adapter.item;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.renberel.kiospasjambi.R;
import com.renberel.kiospasjambi.helper.utility.CustomColor;
import com.renberel.kiospasjambi.model.Item;
import com.renberel.kiospasjambi.model.ListProductVariant;
import com.renberel.kiospasjambi.widget.dialog.ProductVariantDialog;

import java.text.NumberFormat;
import java.util.Locale;

public class ItemProductVariantAdapter extends RecyclerView.Adapter<ItemProductVariantAdapter.ViewHolder> {

    private static final String TAG = ItemProductVariantAdapter.class.getSimpleName();

    /**
     * Optional; while it is null, quantity changes update variant.qty but trigger no recount.
     */
    private ProductVariantDialog dialog;
    private final Context context;
    private final Item item;


    public static class ViewHolder extends RecyclerView.ViewHolder {

        public final TextView titleText;
        public final TextView detailText;
        public final TextView remainingQty;
        public final EditText qtyText;
        public final RelativeLayout cartLayout;
        public final Button minusButton;
        public final Button plusButton;
        /**
         * The watcher attached by the last bind, kept so the next bind can remove it before
         * changing the text.
         */
        private TextWatcher qtyWatcher;


        public ViewHolder(View itemView) {
            super(itemView);
            titleText = itemView.findViewById(R.id.title);
            detailText = itemView.findViewById(R.id.detail);

            qtyText = itemView.findViewById(R.id.quantity);
            cartLayout = itemView.findViewById(R.id.cart_layout);

            minusButton = itemView.findViewById(R.id.minus);
            plusButton = itemView.findViewById(R.id.plus);
            remainingQty = itemView.findViewById(R.id.remaining_qty);
        }
    }

    public ItemProductVariantAdapter(Context context, Item item) {
        this.context = context;
        this.item = item;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.list_item_product_variant, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull final ViewHolder holder, int position) {
        final ListProductVariant variant = item.listProductVariants.get(position);

        holder.titleText.setText(variant.name);
        holder.detailText.setText(String.format(Locale.getDefault(),"%s %s", item.currency, NumberFormat.getNumberInstance(Locale.getDefault()).format(variant.price)));

        // The note is shown only when stock is 5 or less and the item uses quantities, but its
        // text is set in both cases.
        if (variant.quantity <= 5 && item.app_use_quantity == Item.APP_USE_QUANTITY_YES) { // Jika sisa stok varian maks 5 dan item memakai kuantitas
            holder.remainingQty.setVisibility(View.VISIBLE);
        } else {
            holder.remainingQty.setVisibility(View.GONE);
        }

        holder.remainingQty.setText(String.format(Locale.getDefault(), "Sisa %d", variant.quantity));


        // Without this, the setText below would fire the previous variant's watcher and write this
        // row's quantity into that other variant's qty.
        if (holder.qtyWatcher != null) {
            holder.qtyText.removeTextChangedListener(holder.qtyWatcher);
        }

        //setel jumlah pesanan varian
        holder.qtyText.setText(String.valueOf(variant.qty));

        // The click does not go below 0; the setText also fires the watcher, which applies the
        // same limits before the value is read back.
        holder.minusButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    int quantity = Integer.parseInt(holder.qtyText.getText().toString());
                    if (quantity > 0) {
                        quantity--;
                        holder.qtyText.setText(String.valueOf(quantity));
                    }

                    // The field is read again rather than using quantity, so that any value the
                    // watcher corrected is the one stored.
                    variant.qty = Integer.parseInt(holder.qtyText.getText().toString());
                } catch (NumberFormatException e) {
                    // Non-numeric text such as an empty field falls back to "0", which the watcher
                    // then stores in variant.qty.
                    holder.qtyText.setText("0");

                }

                if (dialog != null) {
                    dialog.countData();
                }
            }
        });

        holder.plusButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    int quantity = Integer.parseInt(holder.qtyText.getText().toString());
                    // Once the field reaches stock the click is refused; with stock 3 and a field
                    // of 3, only the stock_empty toast shows.
                    if (quantity >= variant.quantity && item.app_use_quantity != Item.APP_USE_QUANTITY_NO) {
                        Toast.makeText(context, R.string.stock_empty, Toast.LENGTH_SHORT).show();

                    } else {
                        // With max_order_qty 4, a field of 3 becomes 4, while a field of 4 stays
                        // and shows the max_product message.
                        if (item.max_order_qty != 0) { //0 == no maximum order
                            //jika kuantitas yg di pesan kurang dari nilai pesan maksimal
                            if (quantity < item.max_order_qty) { //kurang dari kuantitas maks
                                holder.qtyText.setText(String.valueOf(quantity + 1));

                            } else {
                                Toast.makeText(
                                    context,
                                    String.format(
                                        Locale.getDefault(),
                                        context.getString(R.string.max_product),
                                        NumberFormat.getNumberInstance(Locale.getDefault()).format(item.max_order_qty)
                                    ),
                                    Toast.LENGTH_SHORT
                                ).show(); // Ketika melebihi max order
                            }

                        } else {
                            // biarkan tambah
                            holder.qtyText.setText(String.valueOf(quantity + 1));
                        }
                    }

                    variant.qty = Integer.parseInt(holder.qtyText.getText().toString());
                } catch (NumberFormatException e) {
                    holder.qtyText.setText("0");
                }

                if (dialog != null) {
                    dialog.countData();
                }
            }
        });

        // On the Done action a value over stock is reset to 0, not to the stock, and a value over
        // max_order_qty is cut to that maximum; returning false lets the default Done handling go
        // on.
        holder.qtyText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    holder.qtyText.clearFocus();
                    int quantity = Integer.parseInt(holder.qtyText.getText().toString());
                    if (quantity > variant.quantity && item.app_use_quantity != Item.APP_USE_QUANTITY_NO) {
                        holder.qtyText.setText("0");

                    } else {
                        if (item.max_order_qty != 0) { //0 == no maximum order
                            if (quantity > item.max_order_qty) { // Ketika melebihi max order
                                holder.qtyText.setText(String.valueOf(item.max_order_qty));
                            }
                        }
                    }

                }
                return false;
            }
        });


        // Runs after every edit, including the setText calls made by the buttons and by this
        // watcher itself; each correction re-enters with the clamped value. For example, with
        // stock 3 and max 5, typing 8 sets "3", and the re-entry with 3 shows stock_empty again
        // but changes nothing more.
        holder.qtyWatcher = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {}

            @Override
            public void afterTextChanged(Editable s) {
                try {
                    int quantity = Integer.parseInt(holder.qtyText.getText().toString());

                    // A negative value is only possible from text such as "-1", which is reset to
                    // 0.
                    if (quantity < 0) {
                        holder.qtyText.setText("0");

                    } else if (quantity >= variant.quantity && item.app_use_quantity != Item.APP_USE_QUANTITY_NO) {
                        Toast.makeText(context, R.string.stock_empty, Toast.LENGTH_SHORT).show();
                        // The cap is the smaller of stock and max_order_qty, or the stock alone
                        // when max_order_qty is 0; with stock 10 and max 4 this gives 4.
                        int limit = item.max_order_qty != 0 ? Math.min(variant.quantity, item.max_order_qty) : variant.quantity;
                        if (quantity > limit) {
                            holder.qtyText.setText(String.valueOf(limit));
                        }

                    } else {
                        // This branch is reached only below stock or when quantities are not used;
                        // with stock 10 and max 4, typing 7 shows the message and sets "4".
                        if (item.max_order_qty != 0) { //0 == no maximum order
                            if (quantity > item.max_order_qty) { // Ketika melebihi max order
                                Toast.makeText(
                                    context,
                                    String.format(
                                        Locale.getDefault(),
                                        context.getString(R.string.max_product),
                                        NumberFormat.getNumberInstance(Locale.getDefault()).format(item.max_order_qty)
                                    ),
                                    Toast.LENGTH_SHORT
                                ).show();
                                holder.qtyText.setText(String.valueOf(item.max_order_qty));
                            }
                        }
                    }

                    variant.qty = Integer.parseInt(holder.qtyText.getText().toString());
                } catch (NumberFormatException e) {
                    holder.qtyText.setText("0");
                }

                if ((s != null) && dialog != null) {
                    dialog.countData();
                }
            }
        };
        // Attached only after the initial setText, so binding a row does not itself change
        // variant.qty or trigger a recount.
        holder.qtyText.addTextChangedListener(holder.qtyWatcher);



        CustomColor.changeBackgroundColorCustomCircle(context, holder.minusButton, 10);
        CustomColor.changeBackgroundColorCustomCircle(context, holder.plusButton, 10);
    }

    @Override
    public int getItemCount() {
        // A null item or variant list gives zero rows, so onBindViewHolder is never reached for
        // them.
        return (item == null || item.listProductVariants == null) ? 0 : item.listProductVariants.size();
    }

    /**
     * Must be set for the quantity controls to make the dialog recount.
     */
    public void setDialog(ProductVariantDialog dialog) {
        this.dialog = dialog;
    }

}
