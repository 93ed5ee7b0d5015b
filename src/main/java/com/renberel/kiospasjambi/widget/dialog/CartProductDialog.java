/*
 * Shows one catalog item in a bottom sheet where the user picks a quantity and then adds it to the
 * cart or buys it. The caller hands over the item and one of three list adapters through the
 * setters before the sheet is shown, because onCreateView runs init, which reads the item at once.
 * Quantity changes from the minus and plus buttons and from typing all pass through the quantity
 * field and are written back into item.qty, which the adapter also holds. The cart and buy buttons
 * then hand the work to whichever adapter was set, checked in a fixed order.
 */
package com.renberel.kiospasjambi.widget.dialog;

import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.bitmap.RoundedCorners;
import com.bumptech.glide.request.RequestOptions;
import com.google.android.material.bottomsheet.BottomSheetDialogFragment;
import com.renberel.kiospasjambi.R;
import com.renberel.kiospasjambi.adapter.app.AppListGridSpaceAdapter;
import com.renberel.kiospasjambi.adapter.app.AppListListAdapter;
import com.renberel.kiospasjambi.adapter.app.AppListListDetailAdapter;
import com.renberel.kiospasjambi.helper.utility.ConstantsUrl;
import com.renberel.kiospasjambi.helper.utility.CustomColor;
import com.renberel.kiospasjambi.model.Item;

import java.text.NumberFormat;
import java.util.Locale;

/**
 * Every handler checks the adapters in the same order: the list adapter first, then the detail
 * adapter, then the grid adapter, so if several are set only the first one found is used.
 */
public class CartProductDialog extends BottomSheetDialogFragment {

    /**
     * Captured in onAttach, which the fragment lifecycle runs before onCreateView, so the Toasts
     * and the Glide call in init can use it.
     */
    private Context mContext;

    /**
     * Holds the views of the inflated layout; it is created in onCreateView just before init, and
     * every step of init reaches the views through it.
     */
    private ViewHolder viewHolder;

    /**
     * The item being edited; its qty field is overwritten in place on each accepted quantity
     * change, so the adapter that supplied the object sees the new count.
     */
    private Item item;

    private AppListListDetailAdapter listListDetailAdapter;

    private AppListListAdapter listListAdapter;

    private AppListGridSpaceAdapter listGridSpaceAdapter;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // recreated by the system: the item that init gave is gone, so the dialog closes
        if (savedInstanceState != null) dismiss();
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dialog_cart_product, container, false);
        // The holder is kept both in the field and as the root view's tag, and it must exist
        // before init runs.
        view.setTag(viewHolder = new ViewHolder(view));

        init();

        return view;
    }

    private void init() {
        // Button backgrounds come from the shared color helper: buy gets an outline style while
        // cart, minus and plus get filled ones, with 10 passed for the large buttons and 5 for the
        // small ones.
        CustomColor.changeBackgroundColorCustomOutlineCircle(getContext(), viewHolder.buyButton, 10);
        CustomColor.changeBackgroundColorCustomCircle(getContext(), viewHolder.cartButton, 10);
        CustomColor.changeBackgroundColorCustomCircle(getContext(), viewHolder.minus, 5);
        CustomColor.changeBackgroundColorCustomCircle(getContext(), viewHolder.plus, 5);
        CustomColor.changeTextColor(getContext(), viewHolder.buyButton);

        viewHolder.title.setText(item.title);
        viewHolder.description.setText(item.content);
        viewHolder.quantity.setText(String.valueOf(item.qty));
        // Shows the currency, a space, then the price grouped by the device locale; for example a
        // price of 15000 in a US English locale shows the currency followed by 15,000.
        viewHolder.price.setText(String.format(Locale.getDefault(), "%s %s", item.currency, NumberFormat.getNumberInstance(Locale.getDefault()).format(item.price)));
        // Minus acts only when the chosen adapter's isSamePartner check passes for this item;
        // otherwise a toast is shown and the count is left alone. The count stops at zero: 1 goes
        // to 0, and 0 stays 0.
        viewHolder.minus.setOnClickListener(v -> {
            if (listListAdapter != null) {
                if (listListAdapter.isSamePartner(item)) {
                    try {
                        int value = Integer.parseInt(viewHolder.quantity.getText().toString());
                        // This setText fires the quantity watcher below, which runs its own limit
                        // checks before item.qty is read back on the next line.
                        if (value > 0) viewHolder.quantity.setText(String.valueOf(value - 1));
                        item.qty = Integer.parseInt(viewHolder.quantity.getText().toString());
                    } catch (NumberFormatException e) {
                        // An empty or non-numeric field is reset to 0 instead of being
                        // decremented.
                        viewHolder.quantity.setText("0");
                    }
                } else {
                    Toast.makeText(mContext, R.string.not_same_partner, Toast.LENGTH_SHORT).show();
                }
            } else if (listListDetailAdapter != null) {
                if (listListDetailAdapter.isSamePartner(item)) {
                    try {
                        int value = Integer.parseInt(viewHolder.quantity.getText().toString());
                        if (value > 0) viewHolder.quantity.setText(String.valueOf(value - 1));
                        item.qty = Integer.parseInt(viewHolder.quantity.getText().toString());
                    } catch (NumberFormatException e) {
                        viewHolder.quantity.setText("0");
                    }
                } else {
                    Toast.makeText(mContext, R.string.not_same_partner, Toast.LENGTH_SHORT).show();
                }
            } else if (listGridSpaceAdapter != null) {
                if (listGridSpaceAdapter.isSamePartner(item)) {
                    try {
                        int value = Integer.parseInt(viewHolder.quantity.getText().toString());
                        if (value > 0) viewHolder.quantity.setText(String.valueOf(value - 1));
                        item.qty = Integer.parseInt(viewHolder.quantity.getText().toString());
                    } catch (NumberFormatException e) {
                        viewHolder.quantity.setText("0");
                    }
                } else {
                    Toast.makeText(mContext, R.string.not_same_partner, Toast.LENGTH_SHORT).show();
                }
            }
        });
        // Plus checks two caps in order: the stock cap max_qty, applied only when app_use_quantity
        // is not APP_USE_QUANTITY_NO, then the per-order cap max_order_qty, where 0 means no
        // per-order cap. With max_qty 5 and value 5 the stock toast shows and the count stays;
        // with max_order_qty 3 and value 3 the max-product toast shows instead.
        viewHolder.plus.setOnClickListener(v -> {
            if (listListAdapter != null) {
                if (listListAdapter.isSamePartner(item)) {
                    try {
                        int value = Integer.parseInt(viewHolder.quantity.getText().toString());
                        if (value >= item.max_qty && item.app_use_quantity != Item.APP_USE_QUANTITY_NO) {
                            Toast.makeText(mContext, R.string.stock_empty, Toast.LENGTH_SHORT).show();
                        } else if (item.max_order_qty != 0) {
                            if (value < item.max_order_qty) {
                                viewHolder.quantity.setText(String.valueOf(value + 1));
                            } else {
                                Toast.makeText(mContext, String.format(Locale.getDefault(), mContext.getString(R.string.max_product), NumberFormat.getNumberInstance(Locale.getDefault()).format(item.max_order_qty)), Toast.LENGTH_SHORT).show();
                            }
                        } else {
                            viewHolder.quantity.setText(String.valueOf(value + 1));
                        }

                        item.qty = Integer.parseInt(viewHolder.quantity.getText().toString());
                    } catch (NumberFormatException e) {
                        viewHolder.quantity.setText("0");
                    }

                    // Cart totals are refreshed after every accepted press, even when a cap kept
                    // the count unchanged.
                    listListAdapter.setCartSummary();
                } else {
                    Toast.makeText(mContext, R.string.not_same_partner, Toast.LENGTH_SHORT).show();
                }
            } else if (listListDetailAdapter != null) {
                if (listListDetailAdapter.isSamePartner(item)) {
                    try {
                        int value = Integer.parseInt(viewHolder.quantity.getText().toString());
                        if (value >= item.max_qty && item.app_use_quantity != Item.APP_USE_QUANTITY_NO) {
                            Toast.makeText(mContext, R.string.stock_empty, Toast.LENGTH_SHORT).show();
                        } else if (item.max_order_qty != 0) {
                            if (value < item.max_order_qty) {
                                viewHolder.quantity.setText(String.valueOf(value + 1));
                            } else {
                                Toast.makeText(mContext, String.format(Locale.getDefault(), mContext.getString(R.string.max_product), NumberFormat.getNumberInstance(Locale.getDefault()).format(item.max_order_qty)), Toast.LENGTH_SHORT).show();
                            }
                        } else {
                            viewHolder.quantity.setText(String.valueOf(value + 1));
                        }

                        item.qty = Integer.parseInt(viewHolder.quantity.getText().toString());
                    } catch (NumberFormatException e) {
                        viewHolder.quantity.setText("0");
                    }

                    listListDetailAdapter.setCartSummary();
                } else {
                    Toast.makeText(mContext, R.string.not_same_partner, Toast.LENGTH_SHORT).show();
                }
            } else if (listGridSpaceAdapter != null){
                if (listGridSpaceAdapter.isSamePartner(item)) {
                    try {
                        int value = Integer.parseInt(viewHolder.quantity.getText().toString());
                        if (value >= item.max_qty && item.app_use_quantity != Item.APP_USE_QUANTITY_NO) {
                            Toast.makeText(mContext, R.string.stock_empty, Toast.LENGTH_SHORT).show();
                        } else if (item.max_order_qty != 0) {
                            if (value < item.max_order_qty) {
                                viewHolder.quantity.setText(String.valueOf(value + 1));
                            } else {
                                Toast.makeText(mContext, String.format(Locale.getDefault(), mContext.getString(R.string.max_product), NumberFormat.getNumberInstance(Locale.getDefault()).format(item.max_order_qty)), Toast.LENGTH_SHORT).show();
                            }
                        } else {
                            viewHolder.quantity.setText(String.valueOf(value + 1));
                        }

                        item.qty = Integer.parseInt(viewHolder.quantity.getText().toString());
                    } catch (NumberFormatException e) {
                        viewHolder.quantity.setText("0");
                    }

                    listGridSpaceAdapter.setCartSummary();
                } else {
                    Toast.makeText(mContext, R.string.not_same_partner, Toast.LENGTH_SHORT).show();
                }
            }
        });
        // Adds the current selection with false passed to addBulkCart, refreshing totals first and
        // then redrawing the list, and closes the sheet afterwards; with no adapter set it only
        // closes.
        viewHolder.cartButton.setOnClickListener(v -> {
            if (listListAdapter != null) {
                listListAdapter.setCartSummary();
                listListAdapter.addBulkCart(false);
                listListAdapter.notifyDataSetChanged();
            } else if (listListDetailAdapter != null) {
                listListDetailAdapter.setCartSummary();
                listListDetailAdapter.addBulkCart(false);
                listListDetailAdapter.notifyDataSetChanged();
            } else if (listGridSpaceAdapter != null) {
                listGridSpaceAdapter.setCartSummary();
                listGridSpaceAdapter.addBulkCart(false);
                listGridSpaceAdapter.notifyDataSetChanged();
            }
            dismiss();
        });
        // Passes true to the same bulk-add call; unlike the cart button, this handler leaves the
        // sheet open.
        viewHolder.buyButton.setOnClickListener(v -> {
            if (listListAdapter != null) {
                listListAdapter.addBulkCart(true);
            } else if (listListDetailAdapter != null) {
                listListDetailAdapter.addBulkCart(true);
            } else if (listGridSpaceAdapter != null) {
                listGridSpaceAdapter.addBulkCart(true);
            }
        });

        // Only the first image is shown, so item.images needs at least one element or this line
        // throws; Glide draws it with rounded corners of radius 15.
        String imageUrl = ConstantsUrl.URL_ITEM_IMAGE + item.images[0];
        Glide.with(mContext).load(imageUrl).apply(RequestOptions.bitmapTransform(new RoundedCorners(15))).into(viewHolder.image);

        viewHolder.quantity.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            // Runs after every change to the field, whether typed or set by the buttons. A setText
            // in here calls this method again, and that repeat stops once the value is within
            // limits.
            @Override
            public void afterTextChanged(Editable editable) {
                try {
                    int num = Integer.parseInt(viewHolder.quantity.getText().toString());
                    if (num < 0) {
                        viewHolder.quantity.setText("0");
                    } else if (num >= item.max_qty && item.app_use_quantity != Item.APP_USE_QUANTITY_NO) {
                        Toast.makeText(mContext, R.string.stock_empty, Toast.LENGTH_SHORT).show();
                        // With max_qty 10 and max_order_qty 8, typing 12 gives a limit of min(10,
                        // 8) = 8 and the field becomes 8; with max_order_qty 0 the limit is simply
                        // 10.
                        int limit = item.max_order_qty != 0 ? Math.min(item.max_qty, item.max_order_qty) : item.max_qty;
                        // When the value equals the limit exactly, the toast still shows but the
                        // text is left as it is.
                        if (num > limit) viewHolder.quantity.setText(String.valueOf(limit));
                    } else if (item.max_order_qty != 0 && num > item.max_order_qty) {
                        Toast.makeText(mContext, String.format(Locale.getDefault(), mContext.getString(R.string.max_product), NumberFormat.getNumberInstance(Locale.getDefault()).format(item.max_order_qty)), Toast.LENGTH_SHORT).show();
                        viewHolder.quantity.setText(String.valueOf(item.max_order_qty));
                    }

                    // Read from the field again, so the clamped value, not the typed one, is what
                    // gets stored.
                    item.qty = Integer.parseInt(viewHolder.quantity.getText().toString());
                } catch (NumberFormatException e) {
                    // Clearing the field makes parsing fail, so an empty field turns back into 0.
                    viewHolder.quantity.setText("0");
                }
            }
        });
        viewHolder.quantity.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
                // Only the Done action is handled; returning false leaves the event to the
                // editor's default handling as well.
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    viewHolder.quantity.clearFocus();

                    int num = Integer.parseInt(viewHolder.quantity.getText().toString());
                    if (num > item.max_qty && item.app_use_quantity != Item.APP_USE_QUANTITY_NO) {
                        viewHolder.quantity.setText("0");
                    } else if (item.max_order_qty != 0 && num > item.max_order_qty) {
                        viewHolder.quantity.setText(String.valueOf(item.max_order_qty));
                    }
                }
                return false;
            }
        });
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        this.mContext = context;
    }

    /**
     * Must be called before the sheet is shown, because init reads the item as soon as the view is
     * created.
     */
    public void setItem(Item item) {
        this.item = item;
    }

    /**
     * Takes effect only when listListAdapter is not set, since that adapter is checked first.
     */
    public void setListListDetailAdapter(AppListListDetailAdapter listListDetailAdapter) {
        this.listListDetailAdapter = listListDetailAdapter;
    }

    public void setListListAdapter(AppListListAdapter listListAdapter) {
        this.listListAdapter = listListAdapter;
    }

    /**
     * Used only when neither of the other two adapters is set.
     */
    public void setListGridSpaceAdapter(AppListGridSpaceAdapter listGridSpaceAdapter) {
        this.listGridSpaceAdapter = listGridSpaceAdapter;
    }

    /**
     * Looks up each view of the layout once by id so that the handlers reach them through fields.
     */
    public static class ViewHolder {
        public final TextView description;
        public final TextView title;
        public final TextView price;
        public final EditText quantity;
        public final Button minus;
        public final Button plus;
        public final Button buyButton;
        public final Button cartButton;
        public final ImageView image;
        public final ConstraintLayout priceLayout;

        public ViewHolder(View itemView) {
            this.image = itemView.findViewById(R.id.image);
            this.title = itemView.findViewById(R.id.title);
            this.description = itemView.findViewById(R.id.description);
            this.minus = itemView.findViewById(R.id.minus);
            this.plus = itemView.findViewById(R.id.plus);
            this.quantity = itemView.findViewById(R.id.quantity);
            this.buyButton = itemView.findViewById(R.id.buy_button);
            this.cartButton = itemView.findViewById(R.id.cart_button);
            this.price = itemView.findViewById(R.id.price);
            this.priceLayout = itemView.findViewById(R.id.price_layout);
        }
    }
}
