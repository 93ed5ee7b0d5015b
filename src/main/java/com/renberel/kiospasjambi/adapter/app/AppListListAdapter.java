/*
 * Shows a list of items as cards with an image, title, price and a buy button whose label and
 * action depend on the item type, and keeps a cart summary bar outside the list in step with it.
 * The shared items list holds the cart state: each item's qty, or each variant's qty for items
 * that use variants, is what setCartSummary totals and what addBulkCart posts. Binding a type 0
 * row refreshes the summary. Tapping the summary bar, or confirming in the variant dialog, sends
 * the quantities to the bulk-cart endpoint and can then open the cart screen. A request goes out
 * only when the device is online and the user is logged in.
 */
package com.renberel.kiospasjambi.adapter.app;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Paint;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.constraintlayout.widget.ConstraintLayout;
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

public class AppListListAdapter extends RecyclerView.Adapter<AppListListAdapter.ViewHolder> {
    private static final String TAG = AppListListAdapter.class.getSimpleName();

    /**
     * Keys of the bulk-cart request and response JSON. TAG_ADD_BULK_CART also tags the Volley
     * request and its log lines, and the last two are fragment tags for the dialogs.
     */
    private static final String TAG_VIEW_UID = "view_uid";
    private static final String TAG_APP_VIEW_UID = "app_view_uid";
    private static final String TAG_PARTNER_VIEW_UID = "partner_view_uid";
    private static final String TAG_PROVINCE = "province";
    private static final String TAG_CITY = "city";
    private static final String TAG_DISTRICT = "district";
    private static final String TAG_DISTRICT_NAME = "district_name";
    private static final String TAG_PARENT_VIEW_UID = "parent_view_uid";
    private static final String TAG_CART = "cart";
    private static final String TAG_QTY = "qty";
    private static final String TAG_ITEM = "item";
    private static final String TAG_PRODUCT_VARIANT = "product_variant";
    private static final String TAG_VARIANT_VIEW_UID = "variant_view_uid";
    private static final String TAG_ADD_BULK_CART = "add_bulk_cart";
    private static final String TAG_CART_PRODUCT_DIALOG = "cart_product_dialog";

    /**
     * Must be an AppCompatActivity: it is cast to Activity for the online check and to
     * AppCompatActivity for the fragment manager and startActivityForResult.
     */
    private final Context context;
    /**
     * Read both for display and as cart state, so quantity changes made on these Item objects show
     * up in the summary and in the next bulk-cart post.
     */
    private final ArrayList<Item> items;
    private final int colorIndex;

    /**
     * Holds the most recently opened variant dialog so its yes and cancel listeners can dismiss
     * it.
     */
    private ProductVariantDialog productVariantDialog;
    /**
     * Lives outside the RecyclerView. It is shown only while at least one unit is in the cart, and
     * a tap on it submits the cart.
     */
    private final RelativeLayout cartSummaryLayout;
    private final TextView numItemView;
    private final TextView totalCartView;
    private final TextView seeCartView;
    /**
     * Not used by this adapter's own requests; it is only passed on to FunctionsGlobal.CTAOnClick
     * for premium items.
     */
    private final StringRequest strReq;

    /**
     * Starts at 1 and changes only through setIsOpen. Whether a row is shown as closed comes from
     * each item's own is_open instead.
     */
    private int is_open;
    private final PrefManager prefManager;
    /**
     * When true, a type 8 item runs its call-to-action instead of opening the item screen.
     */
    private final boolean premium_flag;

    public static class ViewHolder extends RecyclerView.ViewHolder {
        public final ImageView image;
        public final TextView titleText;
        public final TextView detailText;
        public final TextView priceBeforeDiscountText;
        public final TextView closedText;
        public final Button cartButton;
        public final TextView remainingQty;
        public final RelativeLayout contentLayout;
        public final ImageView imageDisable;
        public final TextView itemQty;
        public final ConstraintLayout detailLayout;
        public final TextView titleCenter;
        /**
         * Captured when the holder is created, before any bind greys the text, so an open item can
         * restore the layout's original colors on a recycled row that last showed a closed item.
         */
        public final ColorStateList titleTextColors;
        public final ColorStateList detailTextColors;

        public ViewHolder(final View itemView) {
            super(itemView);
            image = itemView.findViewById(R.id.image);
            titleText = itemView.findViewById(R.id.title);
            detailText = itemView.findViewById(R.id.detail);
            priceBeforeDiscountText = itemView.findViewById(R.id.price_before_discount);
            closedText = itemView.findViewById(R.id.closed);
            cartButton = itemView.findViewById(R.id.cart_button);
            remainingQty = itemView.findViewById(R.id.remaining_qty);
            contentLayout = itemView.findViewById(R.id.content_layout);
            imageDisable = itemView.findViewById(R.id.image_disable);
            itemQty = itemView.findViewById(R.id.item_qty);
            detailLayout = itemView.findViewById(R.id.detail_layout);
            titleCenter = itemView.findViewById(R.id.title_center);
            titleTextColors = titleText.getTextColors();
            detailTextColors = detailText.getTextColors();
        }
    }

    /**
     * Looks up num_item, total_cart and see_cart inside cartSummaryLayout, so that layout must
     * contain those views.
     */
    public AppListListAdapter(final Context context,
                              final ArrayList<Item> items,
                              final int colorIndex,
                              final RelativeLayout cartSummaryLayout,
                              final StringRequest strReq,
                              final boolean premium_flag) {
        this.context = context;
        this.items = items;
        this.colorIndex = colorIndex;
        this.cartSummaryLayout = cartSummaryLayout;
        is_open = 1;
        numItemView = cartSummaryLayout.findViewById(R.id.num_item);
        totalCartView = cartSummaryLayout.findViewById(R.id.total_cart);
        seeCartView = cartSummaryLayout.findViewById(R.id.see_cart);
        CustomColor.changeTextColor(context, numItemView);
        CustomColor.changeTextColor(context, seeCartView);

        prefManager = new PrefManager(context);
        this.premium_flag = premium_flag;
        this.strReq = strReq;

        // Tapping the summary bar submits every quantity in the list and opens the cart screen on
        // success.
        cartSummaryLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                addBulkCart(true);
            }
        });
    }

    /**
     * Checks connectivity first, then login. When logged out, the login screen opens and nothing
     * is sent. When offline, only a toast is shown.
     */
    public void addBulkCart(final boolean openCart) {
        if(FunctionsGlobal.isOnline((Activity) context)) {
            if(prefManager.isLoggedIn()) {
                addBulkCartOnline(openCart);
            } else {
                final Intent intent = new Intent(context, LoginActivity.class);
                context.startActivity(intent);
            }
        } else {
            Toast.makeText(context, R.string.no_connection_error, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Disables the summary bar so repeated taps cannot queue duplicate requests. Each response
     * path below turns it back on.
     */
    private void addBulkCartOnline(final boolean openCart) {
        cartSummaryLayout.setEnabled(false);

        final StringRequest request = new StringRequest(Request.Method.POST
                , ConstantsUrl.URL_ITEM_ADD_BULK_CART
                , new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                Log.d(TAG, String.format("[%s][%s] %s", TAG_ADD_BULK_CART, ConstantsTag.TAG_LOG_RESPONSE, response));

                try {
                    final JSONObject responseObj = new JSONObject(response);

                    final boolean error = responseObj.getBoolean(ConstantsTag.TAG_ERROR);

                    // On success, the cart screen opens only when openCart is true and the
                    // response carries a non-null item. Its extras carry that item's app view id
                    // and its origin province, city and district.
                    if (!error) {
                        if(openCart) {
                            if(!responseObj.isNull(TAG_ITEM)) {
                                final JSONObject item = responseObj.getJSONObject(TAG_ITEM);
                                final Intent intent = new Intent(context, CartActivity.class);
                                intent.putExtra(ConstantsExtras.EXTRA_SELECTED_APP_VIEW_ID, item.getString(TAG_APP_VIEW_UID));
                                intent.putExtra(ConstantsExtras.EXTRA_SELECTED_LIST_ORIGIN_PROVINCE, item.getInt(TAG_PROVINCE));
                                intent.putExtra(ConstantsExtras.EXTRA_SELECTED_LIST_ORIGIN_CITY, item.getInt(TAG_CITY));
                                intent.putExtra(ConstantsExtras.EXTRA_SELECTED_LIST_ORIGIN_DISTRICT, item.getInt(TAG_DISTRICT));
                                intent.putExtra(ConstantsExtras.EXTRA_SELECTED_LIST_ORIGIN_NAME_DISTRICT, item.getString(TAG_DISTRICT_NAME));

                                // The parent and partner ids are optional, so they are added only
                                // when the response has them as non-null.
                                if (!item.isNull(TAG_PARENT_VIEW_UID)) {
                                    intent.putExtra(ConstantsExtras.EXTRA_SELECTED_LIST_PARENT_ID, item.getString(TAG_PARENT_VIEW_UID));
                                }

                                if (!item.isNull(TAG_PARTNER_VIEW_UID)) {
                                    intent.putExtra(ConstantsExtras.EXTRA_SELECTED_LIST_PARTNER_ID, item.getString(TAG_PARTNER_VIEW_UID));
                                }

                                context.startActivity(intent);
                            }
                        }
                    } else {
                        // A server-side error shows the server's message to the user as a toast.
                        final String error_msg = responseObj.getString(ConstantsTag.TAG_ERROR_MESSAGE);
                        Log.e(TAG, String.format("[%s][%s] %s", TAG_ADD_BULK_CART, ConstantsTag.TAG_LOG_ERROR, error_msg));
                        Toast.makeText(context, error_msg, Toast.LENGTH_SHORT).show();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                // Reached after both the success path and a JSON parse failure, so the bar never
                // stays disabled after a response.
                cartSummaryLayout.setEnabled(true);
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // A network failure is only logged, with no toast, and the bar is enabled again.
                Log.e(TAG, String.format("[%s][%s] %s", TAG_ADD_BULK_CART, ConstantsTag.TAG_LOG_ERROR, error.getMessage()));
                cartSummaryLayout.setEnabled(true);
            }
        }) {
            @Override
            protected Map<String, String> getParams() {
                // Posting parameters to given url
                final Map<String, String> params = new HashMap<>();
                params.put(ConstantsTag.TAG_TOKEN, prefManager.getUserToken());
                params.put(ConstantsTag.TAG_HL, prefManager.getLanguage());
                final JSONArray jsonArr = new JSONArray();

                try {
                    JSONObject jsonObject;

                    for (int _i = 0; _i < items.size(); _i++) {
                        // Items without variants are sent only when qty is above zero. For variant
                        // items, only the per-variant quantities count and the item's own qty is
                        // ignored.
                        if (!items.get(_i).use_variant && items.get(_i).qty > 0) {
                            jsonObject = new JSONObject();
                            jsonObject.put(TAG_VIEW_UID, items.get(_i).view_uid);
                            jsonObject.put(TAG_QTY, items.get(_i).qty);
                            jsonArr.put(jsonObject);
                        } else if (items.get(_i).use_variant && items.get(_i).listProductVariants != null) {
                            for(final ListProductVariant listProductVariant : items.get(_i).listProductVariants) {
                                if(listProductVariant.qty > 0) {
                                    jsonObject = new JSONObject();
                                    jsonObject.put(TAG_VIEW_UID, items.get(_i).view_uid);
                                    jsonObject.put(TAG_VARIANT_VIEW_UID, listProductVariant.view_uid);
                                    jsonObject.put(TAG_QTY, listProductVariant.qty);
                                    jsonArr.put(jsonObject);
                                }
                            }
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                // The whole cart goes as one form field holding a JSON array string, alongside the
                // token and language.
                params.put(TAG_CART, jsonArr.toString());
                return params;
            }
        };

        // Adding request to request queue
        AppController.getInstance().addToRequestQueue(request, TAG_ADD_BULK_CART);
    }

    /**
     * Returns false as soon as any row with qty above zero has a different partner from the given
     * item. With no such row, it returns true. Only the item-level qty is checked here, not
     * variant quantities.
     */
    public boolean isSamePartner(final Item item) {
        for(int _i = 0; _i < items.size(); _i++) {
            if(items.get(_i).qty > 0) {
                String partner = items.get(_i).partner_view_uid;
                String itemPartner = item.partner_view_uid;

                // A null partner becomes "-1" on both sides, so two nulls match but null never
                // matches a real id. Example: "p1" against null compares "p1" with "-1" and
                // returns false.
                if(partner == null) {
                    partner = "-1";
                }

                if(itemPartner == null) {
                    itemPartner = "-1";
                }

                if(!partner.equals(itemPartner)) {
                    return false;
                }
            }
        }

        return true;
    }

    /**
     * Totals units and price times quantity over the list. Variant items add every variant, where
     * a qty of 0 adds nothing. Other items count only when qty is above zero. The currency shown
     * is the one from the last item that reached an assignment. Example: one item at price 15000
     * with qty 2, plus a variant at price 5000 with qty 1, gives 3 items and a total of 35000.
     */
    public void setCartSummary() {
        int totalItem = 0;
        int totalOrder = 0;
        String currency = "";

        for(int _i = 0; _i < items.size(); _i++) {
            if(items.get(_i).use_variant) {
                if(items.get(_i).listProductVariants != null) {
                    for(final ListProductVariant listProductVariant : items.get(_i).listProductVariants) {
                        totalOrder += (listProductVariant.price * listProductVariant.qty);
                        totalItem += listProductVariant.qty;
                        currency = items.get(_i).currency;
                    }
                }
            } else if(items.get(_i).qty > 0) {
                totalOrder += (items.get(_i).price * items.get(_i).qty);
                totalItem += items.get(_i).qty;
                currency = items.get(_i).currency;
            }
        }

        // With no units the bar is hidden entirely, so an empty list also hides it.
        if(totalItem > 0) {
            cartSummaryLayout.setVisibility(View.VISIBLE);

            numItemView.setText(String.format(Locale.getDefault(),
                    context.getString(R.string.app_view_list_num_item), totalItem));

            // Groups the total with the default locale's number format, for example 35000 becomes
            // "35,000" in an English locale.
            totalCartView.setText(String.format(Locale.getDefault(),
                    "%s %s", currency, NumberFormat.getNumberInstance(Locale.getDefault()).format(totalOrder)));

        } else {
            cartSummaryLayout.setVisibility(View.GONE);
        }
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.list_app_list_list, parent, false);
        return new ViewHolder(view);
    }

    /**
     * Holders are recycled, so every view state that a branch below may change is first reset to a
     * default. Otherwise a row would keep buttons, listeners or visibility left over from the item
     * it showed before.
     */
    @SuppressWarnings("ConstantConditions")
    @Override
    public void onBindViewHolder(ViewHolder holder, final int position) {
        final Item item = items.get(position);

        // Only the first image is shown, so images must hold at least one entry.
        String image = ConstantsUrl.URL_ITEM_IMAGE + item.images[0];

        Glide.with(context).load(image)
                .apply(FunctionsGlobal.defaultRequestOptions())
                .into(holder.image);

        holder.titleText.setText(item.title);
        holder.titleCenter.setText(item.title);
        holder.detailLayout.setVisibility(View.VISIBLE);
        holder.titleText.setVisibility(View.VISIBLE);
        holder.cartButton.setVisibility(View.GONE);
        holder.titleCenter.setVisibility(View.GONE);
        holder.remainingQty.setVisibility(View.GONE);
        holder.cartButton.setEnabled(true);
        // Clears any row click left by the fallback branch. Only that branch sets a row click
        // again.
        holder.itemView.setOnClickListener(null);

        holder.itemQty.setVisibility(View.GONE);
        // The badge text is always set, for example "x2", but the badge stays hidden unless a type
        // 0 item has qty above zero.
        holder.itemQty.setText(String.format(Locale.getDefault(), "x%s",
                NumberFormat.getNumberInstance(Locale.getDefault()).format(item.qty)));

        holder.priceBeforeDiscountText.setVisibility(View.GONE);
        // A price of zero or below leaves the detail text empty and shows no struck-through old
        // price.
        if(item.price > 0) {
            // Type 3: courier service, priced per km
            if(item.type == 3) {
                holder.detailText.setText(String.format(Locale.getDefault(),
                        context.getString(R.string.courrier_price_per_km),
                        item.currency,
                        NumberFormat.getNumberInstance(Locale.getDefault()).format(item.price)));
            } else {
                holder.detailText.setText(String.format(Locale.getDefault(),
                        "%s %s",
                        item.currency,
                        NumberFormat.getNumberInstance(Locale.getDefault()).format(item.price)));

                if(item.price_before_discount > 0) {
                    holder.priceBeforeDiscountText.setVisibility(View.VISIBLE);
                    holder.priceBeforeDiscountText.setText(String.format(Locale.getDefault(),
                            "%s %s",
                            item.currency,
                            NumberFormat.getNumberInstance(Locale.getDefault()).format(item.price_before_discount)));

                    // ORs the strike-through flag into the current paint flags, keeping any flags
                    // already set.
                    holder.priceBeforeDiscountText.setPaintFlags(holder.priceBeforeDiscountText.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
                } else {
                    holder.priceBeforeDiscountText.setVisibility(View.GONE);
                }
            }
        } else {
            holder.detailText.setText("");
        }

        // Tap handler shared by the image, title, detail, courier button and fallback row. A type
        // 8 item with the premium flag runs its call-to-action, built from content, style and
        // label_search. Any other item opens the item screen for a result, except a courier item
        // (type 3) whose is_open is not 1, where the tap does nothing.
        final View.OnClickListener openItemView = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Premium View
                if(items.get(position).type == 8
                && premium_flag) {
                    final CTAButton ctaButton = new CTAButton();
                    ctaButton.value = items.get(position).content;
                    ctaButton.type = items.get(position).style;
                    ctaButton.label = items.get(position).label_search;
                    FunctionsGlobal.CTAOnClick(context, ctaButton, prefManager, strReq, null);
                } else if(item.type != 3
                        || item.is_open == 1) {
                    final Intent intent = new Intent(context, ItemViewActivity.class);
                    intent.putExtra(ConstantsExtras.EXTRA_SELECTED_LIST_VIEW_ID, items.get(position).view_uid);
                    intent.putExtra(ConstantsExtras.EXTRA_SELECTED_LIST_PARENT_NAME, items.get(position).title);
                    ((AppCompatActivity) context).startActivityForResult(intent, ConstantRequests.REQUEST_ITEM_VIEW);
                }
            }
        };

        // Type 0 is a product that can go into the cart. Its button is shown only when
        // purchasable, and each bind recomputes the summary bar.
        if(item.type == 0) {
            if(item.purchasable) {
                holder.cartButton.setVisibility(View.VISIBLE);
            }
            setCartSummary();

            holder.cartButton.setText(context.getString(R.string.item_view_button_cart_product));

            // The remaining-stock hint shows only for items without variants that track quantity
            // and have max_qty of 5 or less. Example: max_qty 3 shows it and 6 does not.
            if(!item.use_variant && item.app_use_quantity != Item.APP_USE_QUANTITY_NO) {
                if(item.max_qty <= 5) {
                    holder.remainingQty.setVisibility(View.VISIBLE);
                } else {
                    holder.remainingQty.setVisibility(View.GONE);
                }
            }

            holder.remainingQty.setText(String.format(Locale.getDefault(),
                    context.getString(R.string.item_view_label_remaining_qty), item.max_qty));

            if(item.qty > 0) {
                holder.itemQty.setVisibility(View.VISIBLE);
            }

            // For products, the image, title and detail open the item, while the row itself has no
            // click handler.
            holder.image.setOnClickListener(openItemView);
            holder.titleText.setOnClickListener(openItemView);
            holder.detailText.setOnClickListener(openItemView);

            // Variant items need a matching partner, checked with isSamePartner, and a non-null
            // variant list before the variant dialog opens. Items without variants go to the
            // quantity dialog instead.
            holder.cartButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if(item.use_variant) {
                        if(isSamePartner(item)) {
                            if (item.listProductVariants != null) {
                                // Cancelling still refreshes the summary and posts the cart
                                // without opening it. Changes made in the dialog are kept that
                                // way.
                                final View.OnClickListener onCancelListener = new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        if (productVariantDialog != null) {
                                            productVariantDialog.dismiss();
                                            setCartSummary();
                                            addBulkCart(false);
                                        }
                                    }
                                };

                                // Confirming posts the cart and then opens the cart screen from
                                // the response.
                                final View.OnClickListener onYesListener = new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        if (productVariantDialog != null) {
                                            productVariantDialog.dismiss();
                                            addBulkCart(true);
                                        }
                                    }
                                };

                                // A new dialog is created on every tap and replaces the field, so
                                // the listeners always dismiss the latest one.
                                productVariantDialog = new ProductVariantDialog();
                                productVariantDialog.init(item, onYesListener, onCancelListener, 1, 1);
                                productVariantDialog.setCallerObject(AppListListAdapter.this, holder);
                                productVariantDialog.show(((AppCompatActivity)context).getSupportFragmentManager(), TAG_PRODUCT_VARIANT);
                                productVariantDialog.setStyle(DialogFragment.STYLE_NO_TITLE, R.style.BottomSheetDialogTheme);
                                productVariantDialog.setCancelable(true);
                            }
                        } else {
                            Toast.makeText(context, R.string.not_same_partner, Toast.LENGTH_SHORT).show();
                        }
                    } else {
                        // The quantity dialog receives the item and this adapter, with no partner
                        // check at this point.
                        final CartProductDialog cartProductDialog = new CartProductDialog();
                        cartProductDialog.setItem(item);
                        cartProductDialog.setListListAdapter(AppListListAdapter.this);
                        cartProductDialog.show(((AppCompatActivity) context).getSupportFragmentManager(), TAG_CART_PRODUCT_DIALOG);
                        cartProductDialog.setStyle(DialogFragment.STYLE_NO_TITLE, R.style.BottomSheetDialogTheme);
                        cartProductDialog.setCancelable(true);
                    }
                }
            });
        } else if(item.type == 1 && item.purchasable) {
            holder.cartButton.setVisibility(View.VISIBLE);
            holder.cartButton.setText(context.getString(R.string.item_view_service_button_buy));
            holder.cartButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    final Intent intent;

                    if(item.use_variant) {
                        intent = new Intent(context, ItemViewActivity.class);
                        intent.putExtra(ConstantsExtras.EXTRA_SELECTED_LIST_VIEW_ID, item.view_uid);
                        intent.putExtra(ConstantsExtras.EXTRA_SELECTED_LIST_PARENT_NAME, item.title);
                    } else {
                        intent = new Intent(context, CartServiceActivity.class);
                        intent.putExtra(ConstantsExtras.EXTRA_SELECTED_LIST_VIEW_ID, item.view_uid);
                        intent.putExtra(ConstantsExtras.EXTRA_SELECTED_APP_VIEW_ID, item.app_view_uid);
                    }

                    context.startActivity(intent);
                }
            });
        } else if(item.type == 3 && item.purchasable) {
            holder.cartButton.setVisibility(View.VISIBLE);
            holder.cartButton.setText(context.getString(R.string.item_view_button_buy_courier));
            holder.cartButton.setOnClickListener(openItemView);
        } else if (item.type == 5 && item.purchasable) {
            holder.cartButton.setVisibility(View.VISIBLE);
            holder.cartButton.setText(context.getString(R.string.item_view_button_buy_ppob));
            holder.cartButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    final Intent intent = new Intent(context, CartPPOBActivity.class);
                    intent.putExtra(ConstantsExtras.EXTRA_SELECTED_LIST_VIEW_ID, item.view_uid);
                    intent.putExtra(ConstantsExtras.EXTRA_SELECTED_APP_VIEW_ID, item.app_view_uid);
                    context.startActivity(intent);
                }
            });
        } else {
            holder.titleCenter.setVisibility(View.VISIBLE);
            holder.titleText.setVisibility(View.GONE);
            holder.itemQty.setVisibility(View.GONE);
            holder.cartButton.setVisibility(View.GONE);

            if(holder.titleCenter.getVisibility() == View.VISIBLE) {
                holder.detailLayout.setVisibility(View.GONE);
                holder.priceBeforeDiscountText.setVisibility(View.GONE);
            }

            holder.itemView.setOnClickListener(openItemView);
        }

        // A closed item (is_open 0) greys its text, shows the closed label and overlay, and
        // disables the button. The button's visibility is whatever the branch above set.
        if(item.is_open == 0) {
            holder.titleText.setTextColor(ContextCompat.getColor(context, R.color.closed));
            holder.detailText.setTextColor(ContextCompat.getColor(context, R.color.closed));
            holder.closedText.setVisibility(View.VISIBLE);
            holder.cartButton.setBackgroundResource(R.drawable.button_disable);
            holder.imageDisable.setVisibility(View.VISIBLE);
            holder.cartButton.setEnabled(false);
        } else {
            holder.closedText.setVisibility(View.GONE);
            holder.imageDisable.setVisibility(View.GONE);
            holder.titleText.setTextColor(holder.titleTextColors);
            holder.detailText.setTextColor(holder.detailTextColors);

            // For an open product without variants, a max_qty of 0 disables the button when
            // quantity is tracked. When quantity is not tracked, the button stays enabled with the
            // themed background.
            if(item.type == 0) {
                if(item.max_qty == 0 && !item.use_variant) {
                    if(item.app_use_quantity != Item.APP_USE_QUANTITY_NO) {
                        holder.cartButton.setBackgroundResource(R.drawable.button_disable);
                        holder.cartButton.setEnabled(false);
                    } else {
                        CustomColor.changeBackgroundColorCustomCircle(context, holder.cartButton, 10);
                        holder.cartButton.setEnabled(true);
                    }
                } else {
                    // Every other open case gets the themed background and keeps the enabled state
                    // from the reset above.
                    CustomColor.changeBackgroundColorCustomCircle(context, holder.cartButton, 10);
                }
            } else {
                CustomColor.changeBackgroundColorCustomCircle(context, holder.cartButton, 10);
            }
        }

        // A per-item buy label overrides whichever label the type branch set.
        if(item.text_buy != null) {
            holder.cartButton.setText(item.text_buy);
        }

        CustomColor.changeTextColor(context, holder.itemQty);
    }

    @Override
    public int getItemCount() {
        // A null list is treated as empty.
        return items != null ? items.size() : 0;
    }

    public void setIsOpen(final int value) {
        this.is_open = value;
    }
}
