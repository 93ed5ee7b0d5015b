/*
 * Shows each cart Item as a row with image, title, price and quantity, and lets the user change
 * the quantity with minus and plus buttons. Every click writes the new count back into the Item
 * and asks the CartFragment to recompute totals. When a count reaches zero, a confirmation dialog
 * leads to a POST that deletes the entry on the server. The row is removed from the list before
 * that request is sent and put back if the server reports an error or the request fails. The list
 * passed in is kept by reference and changed in place.
 */
package com.renberel.kiospasjambi.adapter.cart;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.bitmap.RoundedCorners;
import com.bumptech.glide.request.RequestOptions;
import com.renberel.kiospasjambi.R;
import com.renberel.kiospasjambi.fragment.cart.CartFragment;
import com.renberel.kiospasjambi.helper.AppController;
import com.renberel.kiospasjambi.helper.Log;
import com.renberel.kiospasjambi.helper.PrefManager;
import com.renberel.kiospasjambi.helper.utility.ConstantsTag;
import com.renberel.kiospasjambi.helper.utility.ConstantsUrl;
import com.renberel.kiospasjambi.helper.utility.CustomColor;
import com.renberel.kiospasjambi.helper.utility.FunctionsGlobal;
import com.renberel.kiospasjambi.model.Item;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class CartItemsAdapter extends ArrayAdapter<Item> {

    private static final String TAG = CartItemsAdapter.class.getSimpleName();
    /**
     * Used both as the log prefix and as the request-queue tag for delete requests.
     */
    private static final String TAG_DELETE_CART = "delete_cart_item";
    /**
     * Form field name that carries the cart entry's unique id in the delete request.
     */
    private static final String TAG_UNIQUE_ID = "unique_id";

    private final int resource;
    private final Context context;
    /**
     * Rows shown by this adapter; the delete and restore paths insert into and remove from this
     * same list.
     */
    private final ArrayList<Item> Items;
    private final CartFragment cartFragment;
    private PrefManager prefManager;
    /**
     * Replaced by every delete request, so it only ever holds the latest one.
     */
    private StringRequest strReq;

    public CartItemsAdapter(Context context, int resource, ArrayList<Item> Items,
                            CartFragment cartFragment, PrefManager prefManager, StringRequest strReq) {
        // The list is not given to the superclass, so ArrayAdapter's own storage stays empty and
        // every count and lookup must go through Items.
        super(context, resource);
        this.context=context;
        this.resource=resource;
        this.Items = Items;
        this.cartFragment = cartFragment;
        this.prefManager=prefManager;
        this.strReq = strReq;
    }

    @Override
    public int getCount(){
        // Counts Items rather than the superclass storage, which is empty here.
        return Items.size();
    }

    @NonNull
    @Override
    public View getView(final int position, View convertView, @NonNull ViewGroup parent) {
        // Captured per call so that the click listeners below act on this row's item.
        final Item item = Items.get(position);
        final ViewHolder viewHolder;
        // Both branches look the child views up again, so a recycled view gets a fresh holder
        // instead of reusing its tag.
        if (convertView == null) {
            // Get the layout inflater
            LayoutInflater inflater = LayoutInflater.from(getContext());
            convertView = inflater.inflate(resource, parent, false);
            viewHolder = new ViewHolder(convertView);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = new ViewHolder(convertView);
            convertView.setTag(viewHolder);
        }
        // Listeners are bound on every call so that recycled rows act on their current item
        viewHolder.minusButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    // The count is read from the text at click time, not from item.qty, so the
                    // displayed value is the source of truth.
                    int quantity = Integer.parseInt(viewHolder.qtyText.getText().toString());
                    // The count never goes below zero. For example, 1 becomes 0, item.qty is set
                    // to 0 and the delete confirmation opens. At 0 it stays 0 and the confirmation
                    // opens again.
                    if (quantity > 0) {
                        quantity -= 1;
                        viewHolder.qtyText.setText(String.valueOf(quantity));
                    }
                    item.qty = Integer.parseInt(viewHolder.qtyText.getText().toString());
                    if (item.qty == 0) {
                        deleteCart(item.cart_unique_id, position);
                    }
                } catch (NumberFormatException ignored) {
                    viewHolder.qtyText.setText("0");
                }
                // Totals are recomputed after every click, even one that changed nothing.
                cartFragment.setTotalItem();
            }
        });
        viewHolder.plusButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    int quantity = Integer.parseInt(viewHolder.qtyText.getText().toString());
                    // An increase is allowed below max_qty, or always when the item does not use
                    // stock quantity. Otherwise the stock_empty toast is shown and the count stays
                    // put.
                    if (quantity < item.max_qty || item.app_use_quantity == Item.APP_USE_QUANTITY_NO) {
                        // A max_order_qty of 0 means no per-order cap. With max_order_qty 3 and a
                        // count of 3, the toast shows the formatted 3 and the count stays at 3.
                        if (item.max_order_qty != 0) {
                            if (quantity < item.max_order_qty) {
                                quantity += 1;
                                viewHolder.qtyText.setText(String.valueOf(quantity));
                            } else {
                                Toast.makeText(context, String.format(Locale.getDefault(),
                                        context.getString(R.string.max_product),
                                        NumberFormat.getNumberInstance(Locale.getDefault())
                                                .format(item.max_order_qty)), Toast.LENGTH_SHORT).show();
                            }
                        } else {
                            quantity += 1;
                            viewHolder.qtyText.setText(String.valueOf(quantity));
                        }
                    } else {
                        Toast.makeText(context, R.string.stock_empty, Toast.LENGTH_SHORT).show();
                    }
                    // item.qty is synced from the text even when the count was refused and is
                    // unchanged.
                    item.qty = Integer.parseInt(viewHolder.qtyText.getText().toString());
                } catch (NumberFormatException ignored) {
                    viewHolder.qtyText.setText("0");
                }
                cartFragment.setTotalItem();
            }
        });

        // Relies on images holding at least one entry; the URL is the item-image base plus the
        // first image name.
        String idUrl = ConstantsUrl.URL_ITEM_IMAGE+item.images[0];
        Glide.with(context).load(idUrl).apply(RequestOptions.bitmapTransform(new RoundedCorners(15))).into(viewHolder.image);
        viewHolder.nameText.setText(item.title);
        viewHolder.priceText.setText(String.format(Locale.getDefault(), "%s %s", item.currency,
                NumberFormat.getNumberInstance(Locale.getDefault()).format(item.price)));
        // Set after the listeners are bound; they parse this text only when clicked.
        viewHolder.qtyText.setText(String.valueOf(item.qty));

        CustomColor.changeTextColor(context, viewHolder.priceText);
        CustomColor.changeBackgroundColor(context, viewHolder.minusButton);
        CustomColor.changeBackgroundColor(context, viewHolder.plusButton);

        return convertView;
    }

    private void deleteCart(String unique_id, int position) {
        // Requires the adapter to have been built with an Activity context, otherwise the cast
        // throws ClassCastException.
        final Activity activity = (Activity)context;
        if (FunctionsGlobal.isOnline(activity)) {
            // Connectivity is checked first, then login; a failure in either only shows a toast
            // and leaves the row at quantity 0.
            if (prefManager.isLoggedIn()) {
                // Choosing cancel closes the dialog without a request, so the row stays in the
                // list with quantity 0.
                final AlertDialog alertDialog = new AlertDialog.Builder(context)
                        .setTitle(context.getString(R.string.cart_header_delete_confirmation_title))
                        .setMessage(context.getString(R.string.cart_header_delete_confirmation_message))
                        .setPositiveButton(context.getString(R.string.yes),
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        deleteCartOnline(unique_id, position);
                                    }
                                }).setNegativeButton(context.getString(R.string.cancel), null).create();
                alertDialog.setOnShowListener(FunctionsGlobal.getDefaultOnShowListener(getContext(), alertDialog));
                alertDialog.show();
            } else {
                Toast.makeText(getContext(), R.string.not_login_error, Toast.LENGTH_SHORT).show();
            }
        } else {
            Toast.makeText(getContext(), R.string.no_connection_error, Toast.LENGTH_SHORT).show();
        }
    }

    private void deleteCartOnline(final String unique_id, final int position) {
        // Taken before the removal below so the same object can be reinserted if deletion fails.
        final Item removedItem = Items.get(position);
        strReq = new StringRequest(Request.Method.POST, ConstantsUrl.URL_CART_DELETE,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        Log.d(TAG, String.format("[%s][%s] %s", TAG_DELETE_CART, ConstantsTag.TAG_LOG_RESPONSE,
                                response));
                        try {
                            JSONObject jObj = new JSONObject(response);
                            // Only an error flag of true puts the item back; a successful response
                            // keeps the local removal. A JSON parse failure only prints the stack
                            // trace, and the item stays removed.
                            if (jObj.getBoolean(ConstantsTag.TAG_ERROR)) {
                                String message = jObj.getString(ConstantsTag.TAG_ERROR_MESSAGE);
                                Log.e(TAG, String.format("[%s][%s] %s", TAG_DELETE_CART, ConstantsTag.TAG_LOG_ERROR, message));
                                Toast.makeText(getContext(), message, Toast.LENGTH_SHORT).show();
                                restoreItem(position, removedItem);
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.e(TAG, String.format("[%s][%s] %s", TAG_DELETE_CART,
                        ConstantsTag.TAG_LOG_ERROR, error.getMessage()));
                // Network or HTTP failures also put the item back at its former position.
                restoreItem(position, removedItem);
            }
        }){
            @Override
            protected Map<String,String> getParams() {
                // Form body: the user token, the language code and the cart entry's unique id.
                Map<String,String> request = new HashMap<>();
                request.put(ConstantsTag.TAG_TOKEN, prefManager.getUserToken());
                request.put(ConstantsTag.TAG_HL, prefManager.getLanguage());
                request.put(TAG_UNIQUE_ID, unique_id);
                return request;
            }
        };
        // The removal is applied and totals are recomputed before the request is queued, so the
        // row disappears at once rather than after the response.
        Items.remove(position);
        notifyDataSetChanged();
        cartFragment.setTotalItem();
        // Adding request to request queue
        AppController.getInstance().addToRequestQueue(strReq, TAG_DELETE_CART);
    }

    private void restoreItem(int position, Item item) {
        // Math.min clamps the index to the current size so the insert cannot go out of bounds. For
        // example, with 2 items left and position 4, the item is appended at index 2.
        Items.add(Math.min(position, Items.size()), item);
        notifyDataSetChanged();
        cartFragment.setTotalItem();
    }

    public static class ViewHolder {
        public final ImageView image;
        public final TextView nameText;
        public final TextView priceText;
        public final TextView qtyText;
        public final Button minusButton;
        public final Button plusButton;

        /**
         * The ids must exist in the row layout given as resource; any id that is not found leaves
         * that field null.
         */
        public ViewHolder(View view) {
            image = view.findViewById(R.id.image);
            nameText = view.findViewById(R.id.title);
            priceText = view.findViewById(R.id.price);
            qtyText = view.findViewById(R.id.quantity);
            minusButton = view.findViewById(R.id.minus);
            plusButton = view.findViewById(R.id.plus);
        }
    }
}
