/*
 * Shows the items of one cart in a RecyclerView and lets the user change quantities, tick items
 * and delete them. The adapter works directly on the Items list of Carts.get(cartPosition), so
 * every quantity, tick or removal lands in the shared cart model; changeItem then asks
 * CartHeaderFragment to recompute the total. A delete first passes through deleteCart
 * (connectivity, login and a confirmation dialog) and then deleteCartOnline. That method removes
 * the row at once, drops the cart from Carts if it became empty, and queues a POST. If the server
 * sets its error flag or Volley reports a failure, restoreItem puts the item, and the cart if
 * needed, back.
 */
package com.renberel.kiospasjambi.adapter.cart;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.bitmap.RoundedCorners;
import com.bumptech.glide.request.RequestOptions;
import com.renberel.kiospasjambi.R;
import com.renberel.kiospasjambi.fragment.cart.CartHeaderFragment;
import com.renberel.kiospasjambi.helper.AppController;
import com.renberel.kiospasjambi.helper.Log;
import com.renberel.kiospasjambi.helper.PrefManager;
import com.renberel.kiospasjambi.helper.utility.ConstantsUrl;
import com.renberel.kiospasjambi.helper.utility.CustomColor;
import com.renberel.kiospasjambi.helper.utility.FunctionsGlobal;
import com.renberel.kiospasjambi.model.Cart;
import com.renberel.kiospasjambi.model.Item;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import static com.renberel.kiospasjambi.helper.utility.ConstantsTag.TAG_ERROR;
import static com.renberel.kiospasjambi.helper.utility.ConstantsTag.TAG_ERROR_MESSAGE;
import static com.renberel.kiospasjambi.helper.utility.ConstantsTag.TAG_HL;
import static com.renberel.kiospasjambi.helper.utility.ConstantsTag.TAG_LOG_ERROR;
import static com.renberel.kiospasjambi.helper.utility.ConstantsTag.TAG_LOG_RESPONSE;
import static com.renberel.kiospasjambi.helper.utility.ConstantsTag.TAG_TOKEN;

public class CartHeaderItemsAdapter extends RecyclerView.Adapter<CartHeaderItemsAdapter.ViewHolder> {
    private static final String TAG = CartHeaderItemsAdapter.class.getSimpleName();

    private static final String TAG_UNIQUE_ID = "unique_id";
    private static final String TAG_DELETE_CART = "delete_cart";

    private final Context context;
    /**
     * The caller's list object itself, not a copy; deleteCartOnline and restoreItem remove and
     * reinsert carts in it and then ask the fragment to reload.
     */
    private ArrayList<Cart> Carts;
    /**
     * Points at the Items list of the cart at cartPosition, taken once in the constructor; rows
     * are added and removed on this list directly, so the Cart object sees every change.
     */
    private final ArrayList<Item> items;
    /**
     * Replaced by a new request on every online delete; the value given to the constructor is kept
     * only until then.
     */
    private StringRequest strReq;
    private final CartHeaderFragment cartHeaderFragment;
    private final PrefManager prefManager;

    /**
     * Index of this adapter's cart in Carts, used when the whole cart has to be removed or
     * restored.
     */
    private int cartPosition;

    public CartHeaderItemsAdapter(Context context, ArrayList<Cart> carts, int cartPosition, StringRequest strReq, CartHeaderFragment cartHeaderFragment) {
        this.context = context;
        this.Carts = carts;
        this.cartPosition = cartPosition;
        // cartPosition must be a valid index into carts, or ArrayList.get throws
        // IndexOutOfBoundsException here.
        this.items = carts.get(cartPosition).Items;
        this.strReq = strReq;
        this.cartHeaderFragment = cartHeaderFragment;

        prefManager = new PrefManager(context);
    }

    /**
     * Every quantity, tick and delete change funnels through here so the fragment recomputes the
     * total from the model.
     */
    private void changeItem() {
        cartHeaderFragment.setTotalPrice();
    }

    /**
     * Nothing is removed unless the device is online, the user is logged in and the dialog is
     * confirmed; otherwise a toast names the failed check. The context is cast to Activity, so
     * this adapter must be given an Activity context or this line throws ClassCastException.
     */
    private void deleteCart(String unique_id, int position) {
        if (FunctionsGlobal.isOnline((Activity) context)) {
            if (prefManager.isLoggedIn()) {
                // alert dialog for confirmation
                final AlertDialog dialog = new AlertDialog.Builder(context)
                        .setTitle(context.getString(R.string.cart_header_delete_confirmation_title))
                        .setMessage(context.getString(R.string.cart_header_delete_confirmation_message))
                        .setPositiveButton(context.getString(R.string.yes), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                // The delete runs only from the positive button; Cancel has a null
                                // listener and just dismisses the dialog.
                                deleteCartOnline(unique_id, position);
                            }
                        })
                        .setNegativeButton(context.getString(R.string.cancel), null)
                        .create();
                dialog.setOnShowListener(FunctionsGlobal.getDefaultOnShowListener(context, dialog));
                dialog.show();
            } else {
                Toast.makeText(context, R.string.not_login_error, Toast.LENGTH_SHORT).show();
            }
        } else {
            Toast.makeText(context, R.string.no_connection_error, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Undoes an optimistic removal. The contains checks make a repeated call harmless, and
     * Math.min keeps the saved index in range: with itemPosition 3 but only 2 items left, the item
     * is appended at index 2. The cart is put back, and the fragment reloads, only if it had been
     * dropped for becoming empty.
     */
    private void restoreItem(Item item, Cart cart, int itemPosition) {
        if (!items.contains(item)) {
            items.add(Math.min(itemPosition, items.size()), item);
            if (!Carts.contains(cart)) {
                Carts.add(Math.min(cartPosition, Carts.size()), cart);
                cartHeaderFragment.loadCarts();
            }
            notifyDataSetChanged();
            changeItem();
        }
    }

    /**
     * The item leaves the list before the request is sent, so removedItem and removedCart are
     * captured first for the callbacks to restore. A success response (error false) needs no
     * further work. A response that is not valid JSON is only printed, and the item stays removed.
     */
    private void deleteCartOnline(final String unique_id, final int itemPosition) {
        final Item removedItem = items.get(itemPosition);
        final Cart removedCart = Carts.get(cartPosition);
        strReq = new StringRequest(Request.Method.POST, ConstantsUrl.URL_CART_DELETE,
            new Response.Listener<String>() {
                @Override
                public void onResponse(String response) {
                    Log.d(TAG, String.format("[%s][%s] %s", TAG_DELETE_CART, TAG_LOG_RESPONSE, response));

                    try {
                        JSONObject jObj = new JSONObject(response);
                        boolean error = jObj.getBoolean(TAG_ERROR);

                        if (error) {
                            String message = jObj.getString(TAG_ERROR_MESSAGE);
                            Log.e(TAG, String.format("[%s][%s] %s", TAG_DELETE_CART, TAG_LOG_ERROR, message));
                            Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
                            restoreItem(removedItem, removedCart, itemPosition);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                Log.e(TAG, String.format("[%s][%s] %s", TAG_DELETE_CART, TAG_LOG_ERROR, error.getMessage()));
                Toast.makeText(context, R.string.no_connection_error, Toast.LENGTH_SHORT).show();
                restoreItem(removedItem, removedCart, itemPosition);
            }
        }) {

            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                // Volley calls getParams when it builds the body, so the token and language are
                // read at send time.
                params.put(TAG_TOKEN, prefManager.getUserToken());
                params.put(TAG_HL, prefManager.getLanguage());
                params.put(TAG_UNIQUE_ID, unique_id);
                return params;
            }
        };

        items.remove(itemPosition);
        notifyDataSetChanged();

        // When the last item goes, the whole cart is removed from the shared list and the fragment
        // reloads its cart view.
        if (items.size() == 0) {
            Carts.remove(cartPosition);
            cartHeaderFragment.loadCarts();
        }

        changeItem();

        // The request is queued only after the local lists are updated, so the screen shows the
        // deletion right away, whatever the network does.
        AppController.getInstance().addToRequestQueue(strReq, TAG_DELETE_CART);
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // inflate the cart item view
        View itemView = LayoutInflater.from(context).inflate(R.layout.list_cart_header_item, parent, false);
        return new ViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(@NonNull final ViewHolder holder, final int position) {
        // position is captured at bind time and used by the delete paths below; each removal calls
        // notifyDataSetChanged, which rebinds rows with fresh positions.
        final Item item = items.get(position);

        holder.minusButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    // The quantity comes from the text field, not item.qty, so a typed value
                    // counts. Example: text 1 becomes 0, item.qty is 0 and the delete confirmation
                    // opens; with text 0 the field stays 0 and the dialog opens again. Each
                    // setText here also fires the quantity watcher, which writes item.qty as well.
                    int qty = Integer.parseInt(holder.qtyText.getText().toString());
                    if (qty > 0) {
                        holder.qtyText.setText(String.valueOf(qty - 1));
                    }
                    item.qty = Integer.parseInt(holder.qtyText.getText().toString());
                    if (item.qty == 0) {
                        deleteCart(item.cart_unique_id, position);
                    }
                } catch (NumberFormatException e) {
                    // Non-numeric or empty text is reset to 0; the watcher then sets item.qty from
                    // it.
                    holder.qtyText.setText("0");
                }
                changeItem();
            }
        });

        holder.plusButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    // A step up needs room under both limits: max_qty, and max_order_qty when that
                    // is non-zero (0 means no per-order cap). Example: max_qty 10, max_order_qty
                    // 3, text 3 gives the max_product toast showing 3 and no change; text 10 gives
                    // the stock_empty toast.
                    int qty = Integer.parseInt(holder.qtyText.getText().toString());
                    if (qty < item.max_qty) {
                        if (item.max_order_qty != 0) {
                            if (qty < item.max_order_qty) {
                                holder.qtyText.setText(String.valueOf(qty + 1));
                            } else {
                                Toast.makeText(context,
                                        String.format(Locale.getDefault(), context.getString(R.string.max_product),
                                                NumberFormat.getNumberInstance(Locale.getDefault()).format(item.max_order_qty)),
                                        Toast.LENGTH_SHORT).show();
                            }
                        } else {
                            holder.qtyText.setText(String.valueOf(qty + 1));
                        }
                    } else {
                        Toast.makeText(context, R.string.stock_empty, Toast.LENGTH_SHORT).show();
                    }
                    item.qty = Integer.parseInt(holder.qtyText.getText().toString());
                } catch (NumberFormatException e) {
                    holder.qtyText.setText("0");
                }
                changeItem();
            }
        });

        holder.checkBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The tick is stored on the model item so the fragment's total sees it;
                // CartHeadersAdapter.setCartCheck overwrites it when a cart is selected.
                item.checked = holder.checkBox.isChecked();
                changeItem();
            }
        });

        holder.deleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                deleteCart(item.cart_unique_id, position);
            }
        });

        // Only the first entry of images is shown, appended to the image base URL, with corners
        // rounded by 15 px.
        String imageURL = ConstantsUrl.URL_ITEM_IMAGE + item.images[0];
        Glide.with(context).load(imageURL)
            .apply(RequestOptions.bitmapTransform(new RoundedCorners(15)))
            .into(holder.image);
        holder.nameText.setText(item.title);
        // Example: currency X and price 15000 give "X 15,000" in an English locale; the grouping
        // separator follows the device locale.
        holder.priceText.setText(String.format(Locale.getDefault(), "%s %s", item.currency,
                NumberFormat.getNumberInstance(Locale.getDefault()).format(item.price)));
        // A recycled holder still carries the previous row's watcher under the R.id.quantity tag.
        // It is removed before setText so loading this row's quantity cannot write into the old
        // item. The new watcher is added only after setText, so the initial value does not trigger
        // it either.
        if (holder.qtyText.getTag(R.id.quantity) instanceof TextWatcher) {
            holder.qtyText.removeTextChangedListener((TextWatcher) holder.qtyText.getTag(R.id.quantity));
        }
        holder.qtyText.setText(String.valueOf(item.qty));
        holder.checkBox.setChecked(item.checked);

        final TextWatcher qtyWatcher = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                // ignored
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                // ignored
            }

            @Override
            public void afterTextChanged(Editable editable) {
                // Skips the update when the bound position is no longer in the list, for example
                // after this row's item was deleted; the total is still recomputed.
                if (items.size() > position) {
                    try {
                        // Clamp the typed quantity to the stock when use_quantity is on
                        if (prefManager.getUseQuantity() == 1) {
                            final int qty = Integer.parseInt(holder.qtyText.getText().toString());

                            // Example: max_qty 5 and typed 12 sets the text to 5 with the cursor
                            // at the end; that setText re-enters this watcher, which now finds 5
                            // not above 5 and stops. max_qty 0 forces any positive entry back to
                            // 0, and a negative max_qty applies no clamp.
                            if (item.max_qty > 0) {
                                if (qty > item.max_qty) {
                                    holder.qtyText.setText(String.valueOf(item.max_qty));
                                    holder.qtyText.setSelection(holder.qtyText.getText().length());
                                }
                            } else if (item.max_qty == 0) {
                                if (qty > 0) {
                                    holder.qtyText.setText("0");
                                    item.qty = 0;
                                    holder.qtyText.setSelection(holder.qtyText.getText().length());
                                }
                            }
                        }
                        // The final text, clamped or not, becomes item.qty; clearing the field
                        // throws NumberFormatException and the catch resets it to 0. Unlike the
                        // minus button, reaching 0 here does not open the delete dialog.
                        item.qty = Integer.parseInt(holder.qtyText.getText().toString());
                    } catch (NumberFormatException e) {
                        holder.qtyText.setText("0");
                        item.qty = 0;
                        holder.qtyText.setSelection(holder.qtyText.getText().length());
                    }
                }
                changeItem();
            }
        };
        holder.qtyText.addTextChangedListener(qtyWatcher);
        holder.qtyText.setTag(R.id.quantity, qtyWatcher);

        CustomColor.changeTextColor(context, holder.priceText);

        CustomColor.changeButtonTintColor(context, holder.checkBox);

        CustomColor.changeBackgroundColorCustomCircle(context, holder.minusButton, 5);
        CustomColor.changeBackgroundColorCustomCircle(context, holder.plusButton, 5);
    }

    @Override
    public int getItemCount() {
        // The row count follows the live Items list, so removals and restores change it directly.
        return items.size();
    }

    /**
     * Holds one item row's views, looked up once when the row is inflated.
     */
    public static class ViewHolder extends RecyclerView.ViewHolder {
        public final CheckBox checkBox;
        public final ImageView image;
        public final TextView nameText;
        public final TextView priceText;
        public final EditText qtyText;
        public final Button minusButton;
        public final Button plusButton;
        public final ImageButton deleteButton;

        public ViewHolder(View itemView) {
            super(itemView);
            checkBox = itemView.findViewById(R.id.check_box);
            image = itemView.findViewById(R.id.image);
            nameText = itemView.findViewById(R.id.title);
            priceText = itemView.findViewById(R.id.price);
            qtyText = itemView.findViewById(R.id.quantity);
            minusButton = itemView.findViewById(R.id.minus);
            plusButton = itemView.findViewById(R.id.plus);
            deleteButton = itemView.findViewById(R.id.delete);
        }
    }
}
