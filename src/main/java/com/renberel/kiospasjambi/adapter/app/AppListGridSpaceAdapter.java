/*
 * Shows a list of catalog items as RecyclerView grid cells, each with image, title, price and a
 * button whose label and action depend on the item type, and keeps a cart summary bar in step with
 * the quantities held on those items. The item list is shared with the caller and is read again at
 * bind time, in setCartSummary and when the bulk request is sent, so quantity changes on the Item
 * objects show up in the next summary or request. The cart dialogs are handed this adapter
 * together with the item. Tapping the summary bar, or confirming a variant dialog, sends every
 * selected quantity to the server in one POST through addBulkCart, which first checks the
 * connection and the login. On checkout, the server reply supplies the origin fields used to open
 * the cart screen.
 */
package com.renberel.kiospasjambi.adapter.app;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Paint;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.bumptech.glide.Glide;
import com.renberel.kiospasjambi.R;
import com.renberel.kiospasjambi.act.auth.LoginActivity;
import com.renberel.kiospasjambi.act.cart.CartActivity;
import com.renberel.kiospasjambi.act.cart.CartPPOBActivity;
import com.renberel.kiospasjambi.act.cart.CartServiceActivity;
import com.renberel.kiospasjambi.act.item.ItemViewActivity;
import com.renberel.kiospasjambi.helper.AppController;
import com.renberel.kiospasjambi.helper.Log;
import com.renberel.kiospasjambi.helper.PrefManager;
import com.renberel.kiospasjambi.helper.utility.ConstantRequests;
import com.renberel.kiospasjambi.helper.utility.ConstantsExtras;
import com.renberel.kiospasjambi.helper.utility.ConstantsTag;
import com.renberel.kiospasjambi.helper.utility.ConstantsUrl;
import com.renberel.kiospasjambi.helper.utility.CustomColor;
import com.renberel.kiospasjambi.helper.utility.FunctionsGlobal;
import com.renberel.kiospasjambi.model.CTAButton;
import com.renberel.kiospasjambi.model.Item;
import com.renberel.kiospasjambi.model.ListProductVariant;
import com.renberel.kiospasjambi.widget.dialog.CartProductDialog;
import com.renberel.kiospasjambi.widget.dialog.ProductVariantDialog;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The context must be an AppCompatActivity, because it is cast to Activity and AppCompatActivity
 * to check connectivity, show dialogs and start activities for a result.
 */
public class AppListGridSpaceAdapter extends RecyclerView.Adapter<AppListGridSpaceAdapter.ViewHolder>{

    private static final String TAG = "AppListGridSpaceAdapter";
    /**
     * These tags name the bulk request in logs and the request queue, and name the two dialog
     * fragments in the fragment manager.
     */
    private static final String TAG_ADD_BULK_CART = "add_bulk_cart";
    private static final String TAG_CART_PRODUCT_DIALOG = "cart_product_dialog";
    private static final String TAG_PRODUCT_VARIANT = "product_variant";

    /**
     * These are JSON and form keys for the bulk cart request payload and for the item object in
     * its reply.
     */
    private static final String TAG_CART = "cart";
    private static final String TAG_VIEW_UID = "view_uid";
    private static final String TAG_VARIANT_VIEW_UID = "variant_view_uid";
    private static final String TAG_QTY = "qty";
    private static final String TAG_APP_VIEW_UID = "app_view_uid";
    private static final String TAG_PARENT_VIEW_UID = "parent_view_uid";
    private static final String TAG_PARTNER_VIEW_UID = "partner_view_uid";
    private static final String TAG_PROVINCE = "province";
    private static final String TAG_CITY = "city";
    private static final String TAG_DISTRICT = "district";
    private static final String TAG_DISTRICT_NAME = "district_name";
    private static final String TAG_ITEM = "item";

    /**
     * Caches the cell views once per holder so that rebinding a recycled cell does not repeat the
     * findViewById lookups.
     */
    public static class ViewHolder extends RecyclerView.ViewHolder {
        public final ImageView imageView;
        public final TextView titleText;
        public final TextView itemQty;
        public final TextView priceText;
        public final TextView priceBeforeDiscountText;
        public final TextView closedText;
        public final Button cartButton;
        public final TextView remainingQty;
        public final ImageView imageDisable;
        private final ColorStateList defaultTitleColors;
        private final ColorStateList defaultPriceColors;

        public ViewHolder(View view) {
            super(view);
            imageView = view.findViewById(R.id.image);
            titleText = view.findViewById(R.id.title);
            priceText = view.findViewById(R.id.price);
            priceBeforeDiscountText = view.findViewById(R.id.price_before_discount);
            closedText = view.findViewById(R.id.closed);
            imageDisable = view.findViewById(R.id.image_disable);
            cartButton = view.findViewById(R.id.cart_button);
            itemQty = view.findViewById(R.id.item_qty);
            remainingQty = view.findViewById(R.id.remaining_qty);
            // The colours are captured before any bind recolours the views, so the open-item
            // branch can restore them on a holder that last showed a closed item.
            defaultTitleColors = titleText.getTextColors();
            defaultPriceColors = priceText.getTextColors();
        }
    }

    private final Context context;
    private final ArrayList<Item> items;
    /**
     * The column count picks the text sizes in onBindViewHolder: exactly 4 uses the very small
     * sizes, more than 4 uses the extra-small ones, and fewer keeps the layout's sizes.
     */
    private final int col_num;
    private int is_open;
    private final PrefManager prefManager;
    /**
     * Holds the most recently shown variant dialog so that its button listeners can dismiss it; it
     * stays null until a variant item's button is first tapped.
     */
    private ProductVariantDialog productVariantDialog;
    /**
     * Combined with item type 8, this flag sends taps to the call-to-action handler instead of the
     * item page.
     */
    private final boolean premium_flag;
    private final TextView numItemView;
    private final TextView totalCartView;
    private final TextView seeCartView;
    /**
     * This request is only passed on to FunctionsGlobal.CTAOnClick; the bulk cart request builds
     * its own.
     */
    private final StringRequest strReq;
    private final RelativeLayout cartSummaryLayout;

    /**
     * cartSummaryLayout must contain the num_item, total_cart and see_cart views, because they are
     * looked up here and kept for setCartSummary.
     */
    public AppListGridSpaceAdapter(Context context, ArrayList<Item> items, StringRequest strReq, boolean premium_flag, int col_num, RelativeLayout cartSummaryLayout) {
        this.context = context;
        this.items = items;
        this.is_open = 1;
        this.prefManager = new PrefManager(context);
        this.premium_flag = premium_flag;
        this.strReq = strReq;
        this.col_num = col_num;

        this.cartSummaryLayout = cartSummaryLayout;
        this.numItemView = this.cartSummaryLayout.findViewById(R.id.num_item);
        this.totalCartView = this.cartSummaryLayout.findViewById(R.id.total_cart);
        this.seeCartView = this.cartSummaryLayout.findViewById(R.id.see_cart);

        CustomColor.changeTextColor(context, this.numItemView);
        CustomColor.changeTextColor(context, this.seeCartView);

        this.cartSummaryLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Passing checkout as true makes a successful reply open CartActivity.
                addBulkCart(true);
            }
        });
    }

    /**
     * When offline, only a toast is shown and nothing is sent. When logged out, the login screen
     * opens and the quantities stay on the items. Otherwise the request is sent with the checkout
     * flag unchanged.
     */
    public void addBulkCart(boolean checkout) {
        if (FunctionsGlobal.isOnline((Activity) context)) {
            if (prefManager.isLoggedIn()) {
                addBulkCartOnline(checkout);
            } else {
                Intent intent = new Intent(context, LoginActivity.class);
                context.startActivity(intent);
            }
        } else {
            Toast.makeText(context, R.string.no_connection_error, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * The summary bar is disabled while the request is in flight and is re-enabled by both the
     * response and the error listener, so it cannot start a second submission meanwhile.
     */
    private void addBulkCartOnline(boolean checkout) {
        // variable init
        cartSummaryLayout.setEnabled(false);

        // define strReq & params
        StringRequest strReq = new StringRequest(Request.Method.POST, ConstantsUrl.URL_ITEM_ADD_BULK_CART, new Response.Listener<String>() {

            @Override
            public void onResponse(String response) {
                Log.d(TAG, String.format("[%s][%s] %s", TAG_ADD_BULK_CART, ConstantsTag.TAG_LOG_RESPONSE, response));

                try {
                    JSONObject jObj = new JSONObject(response);
                    // If the error key is missing, getBoolean throws; the exception is caught
                    // below and the bar is still re-enabled.
                    boolean error = jObj.getBoolean(ConstantsTag.TAG_ERROR);

                    // cek jika data tidak error
                    if (!error) {
                        // An add-only call (checkout false) or a reply whose item is null leaves
                        // the user on this screen without navigating.
                        if (checkout && !jObj.isNull(TAG_ITEM)) {
                            JSONObject jItem = jObj.getJSONObject(TAG_ITEM);

                            Intent intent = new Intent(context, CartActivity.class);
                            // Each required key is read with getString or getInt, which throw on a
                            // missing key; that lands in the catch, so no cart screen opens.
                            intent.putExtra(ConstantsExtras.EXTRA_SELECTED_APP_VIEW_ID, jItem.getString(TAG_APP_VIEW_UID));
                            intent.putExtra(ConstantsExtras.EXTRA_SELECTED_LIST_ORIGIN_PROVINCE, jItem.getInt(TAG_PROVINCE));
                            intent.putExtra(ConstantsExtras.EXTRA_SELECTED_LIST_ORIGIN_CITY, jItem.getInt(TAG_CITY));
                            intent.putExtra(ConstantsExtras.EXTRA_SELECTED_LIST_ORIGIN_DISTRICT, jItem.getInt(TAG_DISTRICT));
                            intent.putExtra(ConstantsExtras.EXTRA_SELECTED_LIST_ORIGIN_NAME_DISTRICT, jItem.getString(TAG_DISTRICT_NAME));

                            // The parent and partner ids are optional, and their extras are left
                            // out when the reply holds null.
                            if (!jItem.isNull(TAG_PARENT_VIEW_UID))
                                intent.putExtra(ConstantsExtras.EXTRA_SELECTED_LIST_PARENT_ID, jItem.getString(TAG_PARENT_VIEW_UID));

                            if (!jItem.isNull(TAG_PARTNER_VIEW_UID))
                                intent.putExtra(ConstantsExtras.EXTRA_SELECTED_LIST_PARTNER_ID, jItem.getString(TAG_PARTNER_VIEW_UID));

                            context.startActivity(intent);
                        }

                    } else {
                        // Get the error message
                        String errorMsg = jObj.getString(ConstantsTag.TAG_ERROR_MESSAGE);
                        Log.e(TAG, String.format("[%s][%s] %s", TAG_ADD_BULK_CART, ConstantsTag.TAG_LOG_ERROR, errorMsg));

                        // The server's error message is shown to the user as it was received.
                        Toast.makeText(context, errorMsg, Toast.LENGTH_SHORT).show();

                    }

                } catch (JSONException e) {
                    // Unparseable JSON is only printed; the user sees no message.
                    e.printStackTrace();
                }

                // This runs after success, a server error or a parse failure, because it follows
                // the catch, so any response re-enables the bar.
                cartSummaryLayout.setEnabled(true);
            }
        }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                Log.e(TAG, String.format("[%s][%s] %s", TAG_ADD_BULK_CART, ConstantsTag.TAG_LOG_ERROR, error.getMessage()));
                // Network failures also re-enable the bar, but they are only logged, not shown to
                // the user.
                cartSummaryLayout.setEnabled(true);
            }
        }) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put(ConstantsTag.TAG_TOKEN, prefManager.getUserToken());
                params.put(ConstantsTag.TAG_HL, prefManager.getLanguage());

                JSONArray jsonArray = new JSONArray();
                try {
                    int size = items.size();

                    for(int i = 0; i < size; i++) {
                        // Plain items with zero quantity are skipped. Variant items send one entry
                        // per variant with a positive quantity, and nothing when their variant
                        // list is null.
                        if (!items.get(i).use_variant && items.get(i).qty > 0) {
                            JSONObject jItem = new JSONObject();
                            jItem.put(TAG_VIEW_UID, items.get(i).view_uid);
                            jItem.put(TAG_QTY, items.get(i).qty);
                            jsonArray.put(jItem);

                        } else if (items.get(i).use_variant && items.get(i).listProductVariants != null) {
                            for(ListProductVariant listProductVariant : items.get(i).listProductVariants) {
                                if (listProductVariant.qty > 0) {
                                    JSONObject jItem = new JSONObject();
                                    jItem.put(TAG_VIEW_UID, items.get(i).view_uid);
                                    jItem.put(TAG_VARIANT_VIEW_UID, listProductVariant.view_uid);
                                    jItem.put(TAG_QTY, listProductVariant.qty);
                                    jsonArray.put(jItem);
                                }
                            }
                        }
                    }
                } catch (JSONException e) {
                    // If the exception is thrown partway through the loop, the entries built so
                    // far are still sent.
                    e.printStackTrace();
                }

                // The whole cart goes as one JSON-array string in a single form field, next to the
                // token and language.
                params.put(TAG_CART, jsonArray.toString());
                return params;
            }
        };

        // Adding request to request queue
        AppController.getInstance().addToRequestQueue(strReq, TAG_ADD_BULK_CART);
    }

    /**
     * Returns false as soon as any item with a positive item-level qty belongs to a different
     * partner than dataItem. A null partner id is treated as "-1", so two nulls match while null
     * and a set id differ. It returns true when nothing has a quantity or the list is empty.
     */
    public boolean isSamePartner(Item dataItem) {
        int size = items.size();

        for(int i = 0; i < size; i++) {
            if (items.get(i).qty > 0) {
                if (!(items.get(i).partner_view_uid != null ? items.get(i).partner_view_uid : "-1").equals(dataItem.partner_view_uid != null ? dataItem.partner_view_uid : "-1")) {
                    return false;
                }
            }

        }

        return true;
    }

    /**
     * Totals the quantities and prices of every item. For variant items it adds qty times price
     * for each variant; for plain items it adds only those with qty above zero. Example: a plain
     * item with qty 2 at price 15000 plus one variant with qty 1 at price 5000 gives 3 items and a
     * total of 35000, formatted with grouping for the default locale.
     */
    public void setCartSummary() {
        int totalItem = 0;
        int totalPrice = 0;
        String currency = "";
        int size = items.size();

        for(int i = 0; i < size; i++) {
            if (items.get(i).use_variant) {
                if (items.get(i).listProductVariants != null) {
                    for(ListProductVariant listProductVariant : items.get(i).listProductVariants) {
                        totalPrice += listProductVariant.qty * listProductVariant.price;
                        totalItem += listProductVariant.qty;
                        // The currency comes from the last item that was counted, so only one
                        // currency symbol is ever shown.
                        currency = items.get(i).currency;
                    }
                }
            } else if (items.get(i).qty > 0) {
                totalPrice += items.get(i).qty * items.get(i).price;
                totalItem += items.get(i).qty;
                currency = items.get(i).currency;
            }
        }

        // The bar is hidden whenever nothing is selected, including after quantities drop back to
        // zero.
        if (totalItem > 0) {
            cartSummaryLayout.setVisibility(View.VISIBLE);
            numItemView.setText(String.format(Locale.getDefault(), context.getString(R.string.app_view_list_num_item), totalItem));
            totalCartView.setText(String.format(Locale.getDefault(), "%s %s", currency, NumberFormat.getNumberInstance(Locale.getDefault()).format(totalPrice)));

        } else {
            cartSummaryLayout.setVisibility(View.GONE);
        }
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView attaches the holder's view itself.
        View view = LayoutInflater.from(context).inflate(R.layout.list_app_list_grid_space, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, final int position) {
        final Item dataItem = items.get(position);
        // The item's images array must hold at least one entry, since the first one is always read
        // to build the URL.
        String imageUrl = ConstantsUrl.URL_ITEM_IMAGE + items.get(position).images[0];
        Glide.with(context).load(imageUrl).apply(FunctionsGlobal.defaultRequestOptions()).into(holder.imageView);
        holder.titleText.setText(dataItem.title);

        // The old-price view is hidden first so that a recycled holder never keeps the previous
        // item's discount.
        holder.priceBeforeDiscountText.setVisibility(View.GONE);
        if (dataItem.price > 0) {
            // Courier items (type 3) use the per-km price template and never show a discount.
            if (dataItem.type == 3) {
                holder.priceText.setText(String.format(Locale.getDefault(), context.getString(R.string.courrier_price_per_km), dataItem.currency, NumberFormat.getNumberInstance(Locale.getDefault()).format(dataItem.price)));
            } else {
                holder.priceText.setText(String.format(Locale.getDefault(), "%s %s", dataItem.currency, NumberFormat.getNumberInstance(Locale.getDefault()).format(dataItem.price)));

                if (dataItem.price_before_discount > 0) {
                    holder.priceBeforeDiscountText.setVisibility(View.VISIBLE);
                    holder.priceBeforeDiscountText.setText(String.format(Locale.getDefault(), "%s %s", dataItem.currency, NumberFormat.getNumberInstance(Locale.getDefault()).format(dataItem.price_before_discount)));
                    // The strike-through flag is added but not removed; items without a discount
                    // hide this view, so the flag only shows on visible discounts.
                    holder.priceBeforeDiscountText.setPaintFlags(holder.priceBeforeDiscountText.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);

                } else {
                    holder.priceBeforeDiscountText.setVisibility(View.GONE);
                }
            }

            holder.priceText.setVisibility(View.VISIBLE);

        } else {
            holder.priceText.setText("");
            // INVISIBLE, unlike GONE, keeps the space the price takes in the cell.
            holder.priceText.setVisibility(View.INVISIBLE);
        }

        // On Item Click
        View.OnClickListener onClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (items.get(position).type == 8 && premium_flag) {
                    CTAButton dataCTAButton = new CTAButton();
                    dataCTAButton.value = items.get(position).content;
                    dataCTAButton.type = items.get(position).style;
                    dataCTAButton.label = items.get(position).label_search;

                    FunctionsGlobal.CTAOnClick(context, dataCTAButton, prefManager, strReq, null);

                } else {
                    if (dataItem.type == 3 && dataItem.is_open != 1) return;

                    Intent intent = new Intent(context, ItemViewActivity.class);
                    intent.putExtra(ConstantsExtras.EXTRA_SELECTED_LIST_VIEW_ID, items.get(position).view_uid);
                    intent.putExtra(ConstantsExtras.EXTRA_SELECTED_LIST_PARENT_NAME, items.get(position).title);
                    ((AppCompatActivity) context).startActivityForResult(intent, ConstantRequests.REQUEST_ITEM_VIEW);

                }
            }
        };

        // The quantity label is cleared on every bind because holders are reused, and only items
        // with a positive qty set it again.
        holder.itemQty.setText("");
        if (dataItem.type == 0 && dataItem.purchasable) {
            holder.cartButton.setVisibility(View.VISIBLE);

            // Each bind of a purchasable product recomputes the summary over the whole list, not
            // just this item.
            setCartSummary();
            holder.cartButton.setText(context.getString(R.string.item_view_button_cart_product));

            // For plain products that track quantity, the remaining-stock label shows when max_qty
            // is 5 or less (3 shows, 6 hides). Variant items and items that do not track quantity
            // leave its visibility as it was.
            if (!dataItem.use_variant && dataItem.app_use_quantity != Item.APP_USE_QUANTITY_NO) {
                if (dataItem.max_qty <= 5) {
                    holder.remainingQty.setVisibility(View.VISIBLE);
                } else {
                    holder.remainingQty.setVisibility(View.GONE);
                }
            }

            holder.remainingQty.setText(String.format(Locale.getDefault(), context.getString(R.string.item_view_label_remaining_qty), dataItem.max_qty));

            if (dataItem.qty > 0) {
                holder.itemQty.setText(String.format(Locale.getDefault(), "x%s", NumberFormat.getNumberInstance(Locale.getDefault()).format(dataItem.qty)));
            }

            // For products, only the image, title and price open the detail page, because the
            // button opens the cart dialogs instead.
            holder.imageView.setOnClickListener(onClickListener);
            holder.titleText.setOnClickListener(onClickListener);
            holder.priceText.setOnClickListener(onClickListener);

            holder.cartButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (dataItem.use_variant) {
                        // A variant item can only be added when every item already holding a
                        // quantity has the same partner; otherwise a toast refuses it.
                        if (isSamePartner(dataItem)) {
                            if (dataItem.listProductVariants != null) {
                                // "Add" dismisses the dialog, refreshes the summary and sends the
                                // cart without checkout. "Buy", below, dismisses and sends with
                                // checkout, which then opens CartActivity.
                                View.OnClickListener onClickVariantListenerAdd = new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        if (productVariantDialog != null) {
                                            productVariantDialog.dismiss();
                                            setCartSummary();
                                            addBulkCart(false);
                                        }
                                    }
                                };

                                View.OnClickListener onClickVariantListenerBuy = new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        if (productVariantDialog != null) {
                                            productVariantDialog.dismiss();
                                            addBulkCart(true);
                                        }
                                    }
                                };

                                productVariantDialog = new ProductVariantDialog();
                                productVariantDialog.init(dataItem, onClickVariantListenerBuy, onClickVariantListenerAdd, 1, 1);
                                // The dialog gets this adapter and the holder so it can call back
                                // into the cell that opened it.
                                productVariantDialog.setCallerObject(AppListGridSpaceAdapter.this, holder);
                                productVariantDialog.show(((AppCompatActivity) context).getSupportFragmentManager(), TAG_PRODUCT_VARIANT);
                                productVariantDialog.setStyle(DialogFragment.STYLE_NO_TITLE, R.style.BottomSheetDialogTheme);
                                productVariantDialog.setCancelable(true);
                            }
                        } else {
                            Toast.makeText(context, R.string.not_same_partner, Toast.LENGTH_SHORT).show();
                        }

                    } else {
                        // Plain products skip the partner check and open the quantity dialog,
                        // which is handed the item and this adapter.
                        CartProductDialog cartProductDialog = new CartProductDialog();
                        cartProductDialog.setItem(dataItem);
                        cartProductDialog.setListGridSpaceAdapter(AppListGridSpaceAdapter.this);
                        cartProductDialog.show(((AppCompatActivity) context).getSupportFragmentManager(), TAG_CART_PRODUCT_DIALOG);
                        cartProductDialog.setStyle(DialogFragment.STYLE_NO_TITLE, R.style.BottomSheetDialogTheme);
                        cartProductDialog.setCancelable(true);

                    }

                }
            });

        } else if (dataItem.type == 1 && dataItem.purchasable) {
            // Service items (type 1) with variants open the detail page so a variant can be
            // chosen; those without variants go straight to the service cart with the item and app
            // ids.
            holder.cartButton.setVisibility(View.VISIBLE);
            holder.cartButton.setText(context.getString(R.string.item_view_service_button_buy));
            holder.cartButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent intent;
                    if (dataItem.use_variant) {
                        intent = new Intent(context, ItemViewActivity.class);
                        intent.putExtra(ConstantsExtras.EXTRA_SELECTED_LIST_VIEW_ID, dataItem.view_uid);
                        intent.putExtra(ConstantsExtras.EXTRA_SELECTED_LIST_PARENT_NAME, dataItem.title);

                    } else {
                        intent = new Intent(context, CartServiceActivity.class);
                        intent.putExtra(ConstantsExtras.EXTRA_SELECTED_LIST_VIEW_ID, dataItem.view_uid);
                        intent.putExtra(ConstantsExtras.EXTRA_SELECTED_APP_VIEW_ID, dataItem.app_view_uid);
                    }

                    context.startActivity(intent);

                }
            });

        } else if (dataItem.type == 3 && dataItem.purchasable) {
            holder.cartButton.setVisibility(View.VISIBLE);
            holder.cartButton.setText(context.getString(R.string.item_view_button_buy_courier));
            // Courier items reuse the cell listener, so a closed courier's button does nothing
            // when tapped.
            holder.cartButton.setOnClickListener(onClickListener);

        } else if (dataItem.type == 5 && dataItem.purchasable) {
            // Type 5 items open the PPOB cart with the item and app ids.
            holder.cartButton.setVisibility(View.VISIBLE);
            holder.cartButton.setText(context.getString(R.string.item_view_button_buy_ppob));
            holder.cartButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent intent = new Intent(context, CartPPOBActivity.class);
                    intent.putExtra(ConstantsExtras.EXTRA_SELECTED_LIST_VIEW_ID, dataItem.view_uid);
                    intent.putExtra(ConstantsExtras.EXTRA_SELECTED_APP_VIEW_ID, dataItem.app_view_uid);
                    context.startActivity(intent);

                }
            });

        } else {
            // Items of any other type, and non-purchasable items, get no button, and the whole
            // cell opens the item instead.
            holder.cartButton.setVisibility(View.GONE);
            holder.itemView.setOnClickListener(onClickListener);
        }

        // Set Tint Background Color
        if (dataItem.is_open == 0) {
            holder.titleText.setTextColor(ContextCompat.getColor(context, R.color.closed));
            holder.priceText.setTextColor(ContextCompat.getColor(context, R.color.closed));
            holder.closedText.setVisibility(View.VISIBLE);
            holder.cartButton.setBackgroundResource(R.drawable.button_disable);
            holder.imageDisable.setVisibility(View.VISIBLE);
            holder.cartButton.setEnabled(false);

        } else {
            holder.closedText.setVisibility(View.GONE);
            // The colours saved in the holder are restored here because a recycled holder may
            // still carry the closed tint.
            holder.titleText.setTextColor(holder.defaultTitleColors);
            holder.priceText.setTextColor(holder.defaultPriceColors);
            holder.imageDisable.setVisibility(View.GONE);
            holder.cartButton.setEnabled(true);

            if (dataItem.type == 0) {
                // An open product with stock left (max_qty not 0), or one with variants, gets the
                // themed button. With max_qty 0 and quantity tracking on, the button is greyed and
                // disabled. Without quantity tracking, a max_qty of 0 still gets the themed
                // button.
                if (dataItem.max_qty != 0 || dataItem.use_variant) {
                    CustomColor.changeBackgroundColorCustomCircle(context, holder.cartButton, 10);

                } else if (dataItem.app_use_quantity != Item.APP_USE_QUANTITY_NO) {
                    holder.cartButton.setBackgroundResource(R.drawable.button_disable);
                    holder.cartButton.setEnabled(false);

                } else {
                    CustomColor.changeBackgroundColorCustomCircle(context, holder.cartButton, 10);
                }
            } else {
                CustomColor.changeBackgroundColorCustomCircle(context, holder.cartButton, 10);
            }
        }

        // A server-provided label replaces the type-specific button text set above, even on closed
        // items.
        if (dataItem.text_buy != null) holder.cartButton.setText(dataItem.text_buy);

        // Set Text Size
        if (col_num == 4) {
            holder.titleText.setTextSize(TypedValue.COMPLEX_UNIT_PX, context.getResources().getDimension(R.dimen.text_size_very_small));
            holder.priceText.setTextSize(TypedValue.COMPLEX_UNIT_PX, context.getResources().getDimension(R.dimen.text_size_very_small));
            holder.itemQty.setTextSize(TypedValue.COMPLEX_UNIT_PX, context.getResources().getDimension(R.dimen.text_size_very_small));
            holder.priceBeforeDiscountText.setTextSize(TypedValue.COMPLEX_UNIT_PX, context.getResources().getDimension(R.dimen.text_size_xvery_small));

        } else if (col_num > 4) {
            holder.titleText.setTextSize(TypedValue.COMPLEX_UNIT_PX, context.getResources().getDimension(R.dimen.text_size_xvery_small));
            holder.priceText.setTextSize(TypedValue.COMPLEX_UNIT_PX, context.getResources().getDimension(R.dimen.text_size_xvery_small));
            holder.itemQty.setTextSize(TypedValue.COMPLEX_UNIT_PX, context.getResources().getDimension(R.dimen.text_size_xvery_small));
            holder.priceBeforeDiscountText.setTextSize(TypedValue.COMPLEX_UNIT_PX, context.getResources().getDimension(R.dimen.text_size_very_very_small));

        }

        // Set Text Color
        CustomColor.changeTextColor(context, holder.itemQty);
    }

    @Override
    public int getItemCount() {
        // A null list reports no rows instead of throwing.
        if (items != null)
            return items.size();

        return 0;
    }

    public void setIsOpen(int is_open) {
        this.is_open = is_open;
    }
}
