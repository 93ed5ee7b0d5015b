/*
 * Renders the list of carts, one row per supplier, each with a radio button, supplier name and
 * city, a nested RecyclerView of its items, and a delete button. selectedPosition, starting at 0,
 * marks the one chosen cart. Tapping the row, radio button, name or city calls itemCheckChanged,
 * which ticks every item of that cart, unticks all others, redraws and asks CartHeaderFragment for
 * a new total. The delete button shows only on the selected row. After confirmation it copies that
 * cart's supplier and location fields, checks connectivity and login, and posts them. The cart is
 * removed locally only when the server reports no error.
 */
package com.renberel.kiospasjambi.adapter.cart;

import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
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

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import static com.renberel.kiospasjambi.helper.utility.ConstantsTag.TAG_ERROR;
import static com.renberel.kiospasjambi.helper.utility.ConstantsTag.TAG_HL;
import static com.renberel.kiospasjambi.helper.utility.ConstantsTag.TAG_LOG_ERROR;
import static com.renberel.kiospasjambi.helper.utility.ConstantsTag.TAG_LOG_RESPONSE;
import static com.renberel.kiospasjambi.helper.utility.ConstantsTag.TAG_MESSAGE;
import static com.renberel.kiospasjambi.helper.utility.ConstantsTag.TAG_TOKEN;

public class CartHeadersAdapter extends ArrayAdapter<Cart> {
    private static final String TAG = CartHeadersAdapter.class.getSimpleName();

    private static final String TAG_DELETE_PRODUCT = "delete_product";
    private static final String TAG_PARTNER_VIEW_UID = "partner_view_uid";
    private static final String TAG_PROVINCE = "province";
    private static final String TAG_CITY = "city";
    private static final String TAG_DISTRICT = "district";
    private static final String TAG_PARENT_VIEW_UID = "parent_view_uid";
    private static final String TAG_SUPPLIER_VIEW_UID = "supplier_view_uid";

    private final Context context;
    private final int resource;
    /**
     * The same list object is passed to each CartHeaderItemsAdapter, so item deletes there can
     * also remove carts from it.
     */
    private final ArrayList<Cart> Carts;
    private StringRequest strReq;
    /**
     * Index into Carts of the chosen cart; it starts at 0, so the first cart counts as selected
     * before any tap.
     */
    private int selectedPosition;
    private final CartHeaderFragment cartHeaderFragment;
    /**
     * Assigned in getView rather than the constructor; the delete path reads it only after some
     * getView call has bound a delete button.
     */
    private PrefManager prefManager;

    /**
     * These fields hold a snapshot of the cart being deleted; the confirm handler fills them and
     * getParams reads them when the request body is built.
     */
    private String supplier_view_uid;
    private int province;
    private int city;
    private int district;
    private String parent_view_uid;
    private String partner_view_uid;

    public CartHeadersAdapter(Context context, int resource, ArrayList<Cart> Carts, StringRequest strReq, CartHeaderFragment cartHeaderFragment) {
        // The base ArrayAdapter gets no list, so getCount and getView work from Carts instead.
        super(context, resource);
        this.context = context;
        this.resource = resource;
        this.Carts = Carts;
        this.selectedPosition = 0;
        this.strReq = strReq;
        this.cartHeaderFragment = cartHeaderFragment;
    }

    public static class ViewHolder {
        public final RelativeLayout supplierLayout;
        public final RadioButton radioButton;
        public final TextView supplierNameView;
        public final TextView supplierCityView;
        public final RecyclerView itemListView;
        public final Button deleteButton;

        public ViewHolder(View rootView){
            supplierLayout = rootView.findViewById(R.id.supplier_layout);
            radioButton = rootView.findViewById(R.id.radio_button);
            supplierNameView = rootView.findViewById(R.id.supplier_name);
            supplierCityView = rootView.findViewById(R.id.supplier_city);
            itemListView = rootView.findViewById(R.id.list_item);
            deleteButton = rootView.findViewById(R.id.delete_button);
        }
    }

    public int getSelectedPosition() {
        return selectedPosition;
    }

    @NonNull
    @Override
    public View getView(int position, View convertView, @NonNull ViewGroup parent) {
        // Get reference
        final Cart cart = Carts.get(position);

        View row = convertView;
        if (row == null) {
            LayoutInflater inflater = LayoutInflater.from(getContext());
            row = inflater.inflate(resource, parent, false);
        }

        final ViewHolder viewHolder = new ViewHolder(row);
        row.setTag(viewHolder);

        viewHolder.supplierNameView.setText(cart.supplier_name);
        viewHolder.supplierCityView.setText(cart.city_name);

        // Create the cart item adapter
        CartHeaderItemsAdapter adapter = new CartHeaderItemsAdapter(context, Carts, position, strReq, cartHeaderFragment);
        viewHolder.itemListView.setAdapter(adapter);
        LinearLayoutManager llm = new LinearLayoutManager(context, RecyclerView.VERTICAL, false);
        viewHolder.itemListView.setLayoutManager(llm);

        // Configure radio button
        viewHolder.radioButton.setChecked(position == selectedPosition);

        // Configure click listener
        viewHolder.supplierLayout.setTag(position);
        // The row, radio button, name and city all route to the same handler, so a tap anywhere on
        // the header selects this cart.
        viewHolder.supplierLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                itemCheckChanged(position, viewHolder);
            }
        });

        viewHolder.radioButton.setTag(position);
        viewHolder.radioButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                itemCheckChanged(position, viewHolder);
            }
        });

        viewHolder.supplierNameView.setTag(position);
        viewHolder.supplierNameView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                itemCheckChanged(position, viewHolder);
            }
        });

        viewHolder.supplierCityView.setTag(position);
        viewHolder.supplierCityView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                itemCheckChanged(position, viewHolder);
            }
        });

        // For checking login or not
        prefManager = new PrefManager(getContext());

        // Configure delete button layout and click listener
        if (selectedPosition == position) {
            // Other rows get INVISIBLE rather than GONE, so the button keeps its space and the
            // header does not shift when the selection moves.
            viewHolder.deleteButton.setVisibility(View.VISIBLE);
        } else {
            viewHolder.deleteButton.setVisibility(View.INVISIBLE);
        }
        viewHolder.deleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // alert dialog for confirmation
                final AlertDialog dialog = new AlertDialog.Builder(context)
                        .setTitle(getContext().getString(R.string.cart_header_delete_dialog_title))
                        .setMessage(getContext().getString(R.string.cart_header_delete_dialog_message))
                        .setPositiveButton(context.getString(R.string.yes), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                // The cart's fields are copied when the user confirms, because the
                                // request reads them later in getParams.
                                supplier_view_uid = cart.supplier_view_uid;
                                province = cart.province;
                                city = cart.city;
                                district = cart.district;
                                parent_view_uid = cart.parent_view_uid;
                                partner_view_uid = cart.partner_view_uid;
                                deleteProduct();
                            }
                        })
                        .setNegativeButton(context.getString(R.string.cancel), null)
                        .create();
                dialog.setOnShowListener(FunctionsGlobal.getDefaultOnShowListener(context, dialog));
                dialog.show();
            }
        });

        CustomColor.changeTextColor(context, viewHolder.supplierCityView);

        CustomColor.changeButtonTintColor(context, viewHolder.radioButton);

        CustomColor.changeBackgroundColorCustomCircle(context, viewHolder.deleteButton, 5);

        return row;
    }

    @Override
    public int getCount() {
        return Carts.size();
    }

    /**
     * Sends nothing when offline or logged out; a toast says which.
     */
    private void deleteProduct() {
        // check connection first
        if (FunctionsGlobal.isOnline(getContext())) {
            if (prefManager.isLoggedIn()) {
                deleteProductOnline();
            } else {
                Toast.makeText(getContext(), R.string.not_login_error, Toast.LENGTH_SHORT).show();
            }
        } else {
            Toast.makeText(getContext(), R.string.no_connection_error, Toast.LENGTH_SHORT).show();
        }
    }

    private void deleteProductOnline() {
        // The cart comes from selectedPosition; the delete button is visible only on the selected
        // row, so this is the cart whose button was tapped. Unlike the item delete, nothing is
        // removed until the server answers with error false.
        final Cart removedCart = Carts.get(selectedPosition);
        strReq = new StringRequest(Request.Method.POST, ConstantsUrl.URL_CART_HEADER_DELETE,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        Log.d(TAG, String.format("[%s][%s] %s", TAG_DELETE_PRODUCT, TAG_LOG_RESPONSE, response));

                        try {
                            JSONObject jObj = new JSONObject(response);
                            boolean error = jObj.getBoolean(TAG_ERROR);

                            if (error) {
                                // The message is read under TAG_MESSAGE, not the TAG_ERROR_MESSAGE
                                // key used by the item delete. A response that is not valid JSON
                                // is only printed.
                                String message = jObj.getString(TAG_MESSAGE);
                                Log.e(TAG, String.format("[%s][%s] %s", TAG_DELETE_PRODUCT, TAG_LOG_ERROR, message));
                                Toast.makeText(getContext(), message, Toast.LENGTH_LONG).show();
                            } else {
                                // The cart is removed by object, not index, so it is still found
                                // if the list shifted while the request was in flight. An emptied
                                // list makes the fragment reload.
                                Carts.remove(removedCart);
                                notifyDataSetChanged();

                                if (Carts.size() == 0) {
                                    cartHeaderFragment.loadCarts();
                                }
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                // A network failure leaves the list untouched and only shows a toast.
                Log.e(TAG, String.format("[%s][%s] %s", TAG_DELETE_PRODUCT, TAG_LOG_ERROR, error.getMessage()));
                Toast.makeText(getContext(), R.string.no_connection_error, Toast.LENGTH_SHORT).show();
            }
        }) {

            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put(TAG_TOKEN, prefManager.getUserToken());
                params.put(TAG_HL, prefManager.getLanguage());

                params.put(TAG_SUPPLIER_VIEW_UID, supplier_view_uid);
                // The location ids are ints sent as decimal strings; for example, city 12 is sent
                // as "12".
                params.put(TAG_PROVINCE, String.valueOf(province));
                params.put(TAG_CITY, String.valueOf(city));
                params.put(TAG_DISTRICT, String.valueOf(district));

                // Optional params, sent only when present
                if (parent_view_uid != null) {
                    params.put(TAG_PARENT_VIEW_UID, parent_view_uid);
                }
                if (partner_view_uid != null) {
                    params.put(TAG_PARTNER_VIEW_UID, partner_view_uid);
                }
                return params;
            }
        };

        AppController.getInstance().addToRequestQueue(strReq, TAG_DELETE_PRODUCT);
    }

    /**
     * setCartCheck runs before notifyDataSetChanged so the rebuilt item adapters show the new
     * ticks, and the total is recomputed from them afterwards. The rebind repeats the direct
     * visibility change made on the tapped holder.
     */
    private void itemCheckChanged(int position, ViewHolder viewHolder) {
        selectedPosition = position;
        setCartCheck();
        notifyDataSetChanged();
        cartHeaderFragment.setTotalPrice();
        viewHolder.deleteButton.setVisibility(View.VISIBLE);
    }

    /**
     * Ticks every item of the selected cart and unticks the items of all other carts, replacing
     * any per-item checkbox choices. Example: with three carts and selectedPosition 1, only the
     * second cart's items stay checked. position counts carts in list order, so it matches each
     * cart's index.
     */
    public void setCartCheck() {
        int position = 0;
        for(Cart c : Carts) {
            for (Item i : c.Items) {
                i.checked = (position == selectedPosition);
            }
            position++;
        }
    }
}
