/*
 * Shows a list of items as cards (image, title, price, content, buy button) and keeps a cart
 * summary bar in step with the quantities stored on those items. Binding branches on each item's
 * numeric type and purchasable flag to decide the button label, its click target and whether a row
 * tap opens the item screen. setCartSummary totals the qty fields of the shared items list, and
 * addBulkCart posts every non-zero quantity to the server. That call can then open the cart. The
 * purchase dialogs receive this adapter so they can drive those two methods after the user picks
 * quantities.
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

public class AppListListDetailAdapter extends RecyclerView.Adapter<AppListListDetailAdapter.ViewHolder> {

    private static final String TAG = AppListListDetailAdapter.class.getSimpleName();
    /**
     * JSON keys and request tags for the bulk-cart exchange. The response's item object must carry
     * app_view_uid, province, city, district and district_name, because they are read with
     * getString/getInt, which throw JSONException when a key is absent.
     */
    private static final String TAG_VIEW_UID = "view_uid";
    private static final String TAG_VARIANT_VIEW_UID = "variant_view_uid";
    private static final String TAG_CART = "cart";
    private static final String TAG_QTY = "qty";
    private static final String TAG_ADD_BULK_CART = "add_bulk_cart";
    private static final String TAG_ITEM = "item";
    private static final String TAG_APP_VIEW_UID = "app_view_uid";
    private static final String TAG_PARENT_VIEW_UID = "parent_view_uid";
    private static final String TAG_PARTNER_VIEW_UID = "partner_view_uid";
    private static final String TAG_PROVINCE = "province";
    private static final String TAG_CITY = "city";
    private static final String TAG_DISTRICT = "district";
    private static final String TAG_DISTRICT_NAME = "district_name";
    private static final String TAG_PRODUCT_VARIANT = "product_variant";
    private static final String TAG_CART_PRODUCT_DIALOG = "cart_product_dialog";

    /**
     * Cast to Activity and AppCompatActivity in several places, so it must be an AppCompatActivity
     * for connectivity checks, dialogs and startActivityForResult to work.
     */
    private final Context context;
    /**
     * Shared with the caller; quantities on these items (and on their variants) are the only cart
     * state this adapter reads when summarising or posting.
     */
    private final ArrayList<Item> items;
    private final int colorIndex;
    /**
     * Summary bar that setCartSummary shows or hides; it is disabled while a bulk-cart request is
     * pending and re-enabled in both response paths.
     */
    private final RelativeLayout cartSummaryLayout;
    private final TextView numItemView;
    private final TextView totalCartView;
    private final TextView seeCartView;
    private final PrefManager prefManager;
    /**
     * Passed unchanged to FunctionsGlobal.CTAOnClick when a type 8 row is tapped with premium_flag
     * set.
     */
    private final StringRequest strReq;
    private final boolean premium_flag;
    /**
     * Keeps the most recent variant dialog so its "cart" and "now" callbacks can dismiss it; stays
     * null until the first variant buy click.
     */
    private ProductVariantDialog productVariantDialog;

    private int is_open;

    /**
     * The summary layout must contain num_item, total_cart and see_cart, since they are looked up
     * inside it rather than in the activity.
     */
    public AppListListDetailAdapter(Context context, ArrayList<Item> items, int colorIndex, RelativeLayout cartSummaryLayout, StringRequest strReq, boolean premium_flag) {
        this.context = context;
        this.items = items;
        this.colorIndex = colorIndex;
        this.cartSummaryLayout = cartSummaryLayout;
        this.prefManager = new PrefManager(context);
        this.premium_flag = premium_flag;
        this.strReq = strReq;

        numItemView = cartSummaryLayout.findViewById(R.id.num_item);
        totalCartView = cartSummaryLayout.findViewById(R.id.total_cart);
        seeCartView = cartSummaryLayout.findViewById(R.id.see_cart);

        is_open = 1;

        CustomColor.changeTextColor(context, numItemView);
        CustomColor.changeTextColor(context, seeCartView);
        cartSummaryLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Tapping the summary bar syncs all chosen quantities to the server and then opens
                // the cart screen.
                addBulkCart(true);
            }
        });
    }

    /**
     * Offline shows a toast and sends nothing; online but logged out opens the login screen
     * instead of posting. open_cart is passed through and only decides whether the cart screen
     * opens after a successful response.
     */
    public void addBulkCart(boolean open_cart) {
        if(FunctionsGlobal.isOnline((Activity) context)){
            if(prefManager.isLoggedIn()){
                addBulkCartOnline(open_cart);
            } else {
                Intent intent = new Intent(context, LoginActivity.class);
                context.startActivity(intent);
            }
        } else {
            Toast.makeText(context, R.string.no_connection_error, Toast.LENGTH_SHORT).show();
        }
    }

    private void addBulkCartOnline(boolean open_cart){
        // Blocks repeat taps while the request is in flight; without the re-enable in both
        // listeners the bar would stay dead.
        cartSummaryLayout.setEnabled(false);
        StringRequest addBulkCartRequest = new StringRequest(
                Request.Method.POST,
                ConstantsUrl.URL_ITEM_ADD_BULK_CART,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        Log.d(TAG, String.format("[%s][%s] %s", TAG_ADD_BULK_CART, ConstantsTag.TAG_LOG_RESPONSE, response));
                        try {
                            JSONObject responseObject = new JSONObject(response);
                            // A false error flag means success; with open_cart false nothing more
                            // happens, so the call only stores quantities server-side.
                            if(!responseObject.getBoolean(ConstantsTag.TAG_ERROR)){
                                if(open_cart){
                                    // Navigation happens only when the server returns an item
                                    // object; the location and app ids for the cart screen come
                                    // from it, not from local items.
                                    if(!responseObject.isNull(TAG_ITEM)){
                                        JSONObject itemObject = responseObject.getJSONObject(TAG_ITEM);
                                        Intent intent = new Intent(context, CartActivity.class);
                                        intent.putExtra(ConstantsExtras.EXTRA_SELECTED_APP_VIEW_ID, itemObject.getString(TAG_APP_VIEW_UID));
                                        intent.putExtra(ConstantsExtras.EXTRA_SELECTED_LIST_ORIGIN_PROVINCE, itemObject.getInt(TAG_PROVINCE));
                                        intent.putExtra(ConstantsExtras.EXTRA_SELECTED_LIST_ORIGIN_CITY, itemObject.getInt(TAG_CITY));
                                        intent.putExtra(ConstantsExtras.EXTRA_SELECTED_LIST_ORIGIN_DISTRICT, itemObject.getInt(TAG_DISTRICT));
                                        intent.putExtra(ConstantsExtras.EXTRA_SELECTED_LIST_ORIGIN_NAME_DISTRICT, itemObject.getString(TAG_DISTRICT_NAME));
                                        // Parent and partner ids are optional in the response and
                                        // are added as extras only when present and non-null.
                                        if(!itemObject.isNull(TAG_PARENT_VIEW_UID)) intent.putExtra(ConstantsExtras.EXTRA_SELECTED_LIST_PARENT_ID, itemObject.getString(TAG_PARENT_VIEW_UID));
                                        if(!itemObject.isNull(TAG_PARTNER_VIEW_UID)) intent.putExtra(ConstantsExtras.EXTRA_SELECTED_LIST_PARTNER_ID, itemObject.getString(TAG_PARTNER_VIEW_UID));
                                        context.startActivity(intent);
                                    }
                                }
                            } else {
                                String errorMessage = responseObject.getString(ConstantsTag.TAG_ERROR_MESSAGE);
                                Log.e(TAG, String.format("[%s][%s] %s", TAG_ADD_BULK_CART, ConstantsTag.TAG_LOG_ERROR, errorMessage));
                                Toast.makeText(context, errorMessage, Toast.LENGTH_SHORT).show();
                            }
                        } catch (JSONException e){
                            e.printStackTrace();
                        }
                        cartSummaryLayout.setEnabled(true);
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        Log.e(TAG, String.format("[%s][%s] %s", TAG_ADD_BULK_CART, ConstantsTag.TAG_LOG_ERROR, error.getMessage()));
                        // Network or HTTP failures are only logged, with no toast, then the bar is
                        // re-enabled.
                        cartSummaryLayout.setEnabled(true);
                    }
                }
        ) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> paramsSend = new HashMap<>();
                paramsSend.put(ConstantsTag.TAG_TOKEN, prefManager.getUserToken());
                paramsSend.put(ConstantsTag.TAG_HL, prefManager.getLanguage());

                JSONArray cartArray = new JSONArray();
                try {
                    int itemSize = items.size();
                    for (int i = 0; i < itemSize; i++) {
                        // A non-variant item with qty > 0 gives one entry; a variant item gives
                        // one entry per variant with qty > 0. Its item-level qty is ignored.
                        // Example: A (qty 2, no variants) and B (variants v1 qty 1, v2 qty 0) give
                        // [{view_uid:A,qty:2},{view_uid:B,variant_view_uid:v1,qty:1}].
                        if(!items.get(i).use_variant && items.get(i).qty > 0) {
                            JSONObject itemObject = new JSONObject();
                            itemObject.put(TAG_VIEW_UID, items.get(i).view_uid);
                            itemObject.put(TAG_QTY, items.get(i).qty);
                            cartArray.put(itemObject);
                        } else if(items.get(i).use_variant && items.get(i).listProductVariants != null){
                            for(ListProductVariant productVariant : items.get(i).listProductVariants){
                                if(productVariant.qty > 0){
                                    JSONObject itemObject = new JSONObject();
                                    itemObject.put(TAG_VIEW_UID, items.get(i).view_uid);
                                    itemObject.put(TAG_VARIANT_VIEW_UID, productVariant.view_uid);
                                    itemObject.put(TAG_QTY, productVariant.qty);
                                    cartArray.put(itemObject);
                                }
                            }
                        }
                    }
                } catch (JSONException e){
                    // If a put fails, the entries already added are still sent.
                    e.printStackTrace();
                }

                // The whole cart goes as one form field holding the JSON array text; an empty
                // selection sends "[]".
                paramsSend.put(TAG_CART, cartArray.toString());

                return paramsSend;
            }
        };

        // Queued on the app-wide Volley queue under the add_bulk_cart tag.
        AppController.getInstance().addToRequestQueue(addBulkCartRequest, TAG_ADD_BULK_CART);
    }

    public boolean isSamePartner(Item item) {
        // Items already in the cart must all belong to the same partner as the given item

        boolean isSame = true;
        int size = items.size();
        for (int i = 0; i < size ; i++){
            if(items.get(i).qty > 0) {
                // A null partner is treated as "-1" on both sides, so two items without a partner
                // count as the same partner.
                String partner = items.get(i).partner_view_uid != null ? items.get(i).partner_view_uid : "-1";
                String itemPartner = item.partner_view_uid != null ? item.partner_view_uid : "-1";

                // Only items whose item-level qty is above zero are compared. An empty list, or
                // one where every qty is zero, returns true. Example: one item with partner P and
                // qty 1 against a new item with null partner compares P with "-1" and returns
                // false.
                if(!partner.equals(itemPartner)){
                    isSame = false;
                    break;
                }
            }
        }

        return isSame;
    }

    /**
     * Recomputes the summary bar from scratch on every call, so it can be called repeatedly (it
     * runs on each bind of a type 0 purchasable row) without double counting.
     */
    public void setCartSummary() {
        int totalQty = 0;
        int totalPrice = 0;
        String currency = "";
        int size = items.size();
        for (int i = 0; i < size ; i++){
            // Every variant of a variant item is summed, zero-quantity ones adding nothing. The
            // currency shown is that of the last item that reached the loop.
            if(items.get(i).use_variant){
                if(items.get(i).listProductVariants != null){
                    for(ListProductVariant productVariant : items.get(i).listProductVariants){
                        int pricePerProduct = productVariant.price;
                        int qty = productVariant.qty;
                        totalPrice = totalPrice + (qty*pricePerProduct);
                        totalQty = totalQty + qty;
                        currency = items.get(i).currency;
                    }
                }
            } else if(items.get(i).qty > 0){
                // Price is a long here, so qty*price is computed in long before being narrowed
                // back to the int total. Example: qty 2 at 5000 plus a variant with qty 1 at 3000
                // gives totalQty 3 and totalPrice 13000.
                long pricePerProduct = items.get(i).price;
                int qty = items.get(i).qty;
                totalPrice = (int) (totalPrice + (qty*pricePerProduct));
                totalQty = totalQty + qty;
                currency = items.get(i).currency;
            }
        }

        // The bar appears only when at least one unit is chosen; otherwise it is removed from
        // layout entirely.
        if(totalQty > 0) {
            cartSummaryLayout.setVisibility(View.VISIBLE);
            numItemView.setText(String.format(Locale.getDefault(), context.getString(R.string.app_view_list_num_item), totalQty));
            String totalPriceString = NumberFormat.getNumberInstance(Locale.getDefault()).format(totalPrice);
            totalCartView.setText(String.format(Locale.getDefault(), "%s %s", currency, totalPriceString));
        } else {
            cartSummaryLayout.setVisibility(View.GONE);
        }
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        // Inflated with attachToRoot false, as RecyclerView attaches the row itself.
        View view = LayoutInflater.from(context).inflate(R.layout.list_app_list_list_detail, viewGroup, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final ViewHolder viewHolder, final int position) {
        final Item item = items.get(position);
        // Only the first image name is used, appended to the image base URL; the images array must
        // have at least one entry.
        String imagesLink = ConstantsUrl.URL_ITEM_IMAGE + item.images[0];
        Glide.with(context)
                .load(imagesLink)
                .apply(FunctionsGlobal.defaultRequestOptions())
                .into(viewHolder.image);

        viewHolder.titleText.setText(item.title);

        // Holders are reused across positions, so every view that a branch below may change is
        // reset first. Otherwise a recycled row could keep the previous item's button, badges or
        // click listener.
        viewHolder.detailLayout.setVisibility(View.VISIBLE);
        viewHolder.buyButton.setVisibility(View.GONE);
        viewHolder.remainingQty.setVisibility(View.GONE);
        viewHolder.buyButton.setEnabled(true);
        viewHolder.priceBeforeDiscountText.setVisibility(View.GONE);
        viewHolder.countVariant.setVisibility(View.GONE);
        viewHolder.itemQty.setText("");
        viewHolder.itemView.setOnClickListener(null);

        // A price of zero or less shows no price line, and type 3 items hide it even when priced.
        if(item.price > 0) {
            if(item.type == 3){
                //hide detail text
                viewHolder.detailText.setText("");
            } else {
                String priceString = NumberFormat.getNumberInstance(Locale.getDefault()).format(item.price);
                String detailString = String.format(Locale.getDefault(),
                        "%s %s", item.currency, priceString);
                viewHolder.detailText.setText(detailString);

                // The old price is shown struck through only when price_before_discount is
                // positive.
                if(item.price_before_discount > 0){
                    viewHolder.priceBeforeDiscountText.setVisibility(View.VISIBLE);
                    String priceStringBeforeDiscount = NumberFormat.getNumberInstance(Locale.getDefault())
                            .format(item.price_before_discount);
                    String priceBeforeDiscount = String
                            .format(Locale.getDefault(), "%s %s", item.currency,
                                    priceStringBeforeDiscount);

                    viewHolder.priceBeforeDiscountText.setText(priceBeforeDiscount);
                    viewHolder.priceBeforeDiscountText.setPaintFlags(viewHolder.priceBeforeDiscountText.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
                } else {
                    viewHolder.priceBeforeDiscountText.setVisibility(View.GONE);
                }
            }
        } else {
            viewHolder.detailText.setText("");
        }

        viewHolder.contentText.setText(item.content);

        // Shared by the row and by the type 3 buy button. Type 8 with premium_flag turns the
        // item's content, style and label_search into a call-to-action. A type 3 item whose
        // is_open is not 1 does nothing. Anything else opens the item screen for a result,
        // delivered to the hosting activity.
        View.OnClickListener itemClick = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (items.get(position).type == 8 && premium_flag) {
                    CTAButton button = new CTAButton();
                    button.value = items.get(position).content;
                    button.type = items.get(position).style;
                    button.label = items.get(position).label_search;
                    FunctionsGlobal.CTAOnClick(context, button, prefManager, strReq, null);
                } else if (item.type == 3 && item.is_open != 1) {
                    // Closed courier items do not open
                } else {
                    Intent intent = new Intent(context, ItemViewActivity.class);
                    intent.putExtra(ConstantsExtras.EXTRA_SELECTED_LIST_VIEW_ID, items.get(position).view_uid);
                    intent.putExtra(ConstantsExtras.EXTRA_SELECTED_LIST_PARENT_NAME, items.get(position).title);
                    ((AppCompatActivity) context).startActivityForResult(intent, ConstantRequests.REQUEST_ITEM_VIEW);
                }
            }
        };

        // Type 0 purchasable rows also refresh the cart summary during binding, so the bar
        // reflects current quantities whenever such a row appears.
        if (item.type == 0 && item.purchasable) {
            viewHolder.buyButton.setVisibility(View.VISIBLE);
            setCartSummary();
            viewHolder.buyButton.setText(context.getString(R.string.item_view_button_cart_product));

            if(item.use_variant) {
                viewHolder.countVariant.setVisibility(View.VISIBLE);
                // Variant items show how many variants exist; listProductVariants must be non-null
                // here.
                String variantNum = String.format(
                        Locale.getDefault(),
                        context.getString(R.string.item_view_label_count_variant),
                        NumberFormat.getNumberInstance(Locale.getDefault())
                                .format(item.listProductVariants.size()));
                viewHolder.countVariant.setText(variantNum);
            } else {
                // When quantity is tracked, the remaining-stock hint shows only for stock of 5 or
                // less, e.g. max_qty 3 shows it and 6 hides it. Untracked items keep it hidden
                // from the reset above.
                if(item.app_use_quantity != Item.APP_USE_QUANTITY_NO){
                    if(item.max_qty <= 5){
                        viewHolder.remainingQty.setVisibility(View.VISIBLE);
                    } else {
                        viewHolder.remainingQty.setVisibility(View.GONE);
                    }
                }
            }
            // The text is filled even when the label stays hidden.
            viewHolder.remainingQty.setText(String.format(Locale.getDefault(),
                    context.getString(R.string.item_view_label_remaining_qty),
                    item.max_qty));

            // A badge such as "x2" marks units already chosen; zero leaves the empty text set
            // during the reset.
            if(item.qty > 0){
                String itemQty = String.format(Locale.getDefault(), "x%s",
                        NumberFormat.getNumberInstance(Locale.getDefault())
                                .format(item.qty));
                viewHolder.itemQty.setText(itemQty);
            }

            viewHolder.buyButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Variant items are checked against the partner of every item with a chosen
                    // quantity before the dialog opens. A mismatch shows a toast and opens
                    // nothing.
                    if(item.use_variant){
                        if(isSamePartner(item)){
                            if(item.listProductVariants != null){
                                // The "cart" action dismisses the dialog, refreshes the summary
                                // and syncs to the server without leaving the screen.
                                View.OnClickListener cartOnClickListener = new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        if(productVariantDialog != null){
                                            productVariantDialog.dismiss();
                                            setCartSummary();
                                            addBulkCart(false);
                                        }
                                    }
                                };

                                // The "now" action dismisses the dialog and syncs, then opens the
                                // cart on success; it does not refresh the summary itself.
                                View.OnClickListener nowOnClickListener = new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        if(productVariantDialog != null){
                                            productVariantDialog.dismiss();
                                            addBulkCart(true);
                                        }
                                    }
                                };

                                productVariantDialog = new ProductVariantDialog();
                                productVariantDialog.init(item, nowOnClickListener, cartOnClickListener, 1, 1);
                                // Gives the dialog this adapter and the bound holder so it can
                                // call back into them.
                                productVariantDialog.setCallerObject(AppListListDetailAdapter.this, viewHolder);
                                productVariantDialog.show(((AppCompatActivity) context).getSupportFragmentManager(), TAG_PRODUCT_VARIANT);
                                productVariantDialog.setStyle(DialogFragment.STYLE_NO_TITLE, R.style.BottomSheetDialogTheme);
                                productVariantDialog.setCancelable(true);
                            }
                        } else {
                            Toast.makeText(context, R.string.not_same_partner, Toast.LENGTH_SHORT).show();
                        }
                    } else {
                        // Non-variant items use a separate quantity dialog, which is handed the
                        // item and this adapter rather than click listeners.
                        CartProductDialog cartProductDialog = new CartProductDialog();
                        cartProductDialog.setItem(item);
                        cartProductDialog.setListListDetailAdapter(AppListListDetailAdapter.this);
                        cartProductDialog.show(((AppCompatActivity) context).getSupportFragmentManager(), TAG_CART_PRODUCT_DIALOG);
                        cartProductDialog.setStyle(DialogFragment.STYLE_NO_TITLE, R.style.BottomSheetDialogTheme);
                        cartProductDialog.setCancelable(true);
                    }
                }
            });

            viewHolder.itemView.setOnClickListener(itemClick);
        } else if (item.type == 1 && item.purchasable) {
            viewHolder.buyButton.setVisibility(View.VISIBLE);
            viewHolder.buyButton.setText(context.getString(R.string.item_view_service_button_buy));
            viewHolder.buyButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent;
                    if(item.use_variant){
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
        } else if (item.type == 3 && item.purchasable) {
            viewHolder.buyButton.setVisibility(View.VISIBLE);
            viewHolder.buyButton.setText(context.getString(R.string.item_view_button_buy_courier));
            viewHolder.buyButton.setOnClickListener(itemClick);
        } else if (item.type == 5 && item.purchasable) {
            viewHolder.buyButton.setVisibility(View.VISIBLE);
            viewHolder.buyButton.setText(context.getString(R.string.item_view_button_buy_ppob));
            viewHolder.buyButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(context, CartPPOBActivity.class);
                    intent.putExtra(ConstantsExtras.EXTRA_SELECTED_LIST_VIEW_ID, item.view_uid);
                    intent.putExtra(ConstantsExtras.EXTRA_SELECTED_APP_VIEW_ID, item.app_view_uid);
                    context.startActivity(intent);
                }
            });
        } else {
            // Reached by any other type, and by any item that is not purchasable, including type
            // 0, 1, 3 and 5 items. Only the row tap is wired and the buy button stays hidden.
            viewHolder.itemView.setOnClickListener(itemClick);
        }

        if (items.get(position).type != 8) {
            // Content
            viewHolder.contentText.setText(item.content);
        }

        // An is_open value of 0 greys the title and price, shows the closed label and overlay, and
        // disables the button even if it is hidden.
        if(item.is_open == 0){
            //closed
            viewHolder.titleText.setTextColor(ContextCompat.getColor(context, R.color.closed));
            viewHolder.detailText.setTextColor(ContextCompat.getColor(context, R.color.closed));
            viewHolder.closedText.setVisibility(View.VISIBLE);
            viewHolder.buyButton.setBackgroundResource(R.drawable.button_disable);
            viewHolder.imageDisable.setVisibility(View.VISIBLE);
            viewHolder.buyButton.setEnabled(false);
        } else{
            // Open items get back the original text colours captured when the holder was created,
            // undoing closed styling left by a previous item.
            viewHolder.titleText.setTextColor(viewHolder.titleTextColors);
            viewHolder.detailText.setTextColor(viewHolder.detailTextColors);
            viewHolder.imageDisable.setVisibility(View.GONE);
            viewHolder.closedText.setVisibility(View.GONE);
            if (item.type == 0){
                // A type 0 non-variant item with no stock is disabled only when quantity is
                // tracked; untracked items stay buyable at max_qty 0.
                if(item.max_qty == 0 && !item.use_variant) {
                    if (item.app_use_quantity != Item.APP_USE_QUANTITY_NO) {
                        viewHolder.buyButton.setBackgroundResource(R.drawable.button_disable);
                        viewHolder.buyButton.setEnabled(false);
                    } else {
                        CustomColor.changeBackgroundColorCustomCircle(context, viewHolder.buyButton, 10);
                    }
                } else {
                    CustomColor.changeBackgroundColorCustomCircle(context, viewHolder.buyButton, 10);
                }
            } else {
                CustomColor.changeBackgroundColorCustomCircle(context, viewHolder.buyButton, 10);
            }
        }

        // A server-supplied label replaces whatever text the type branch chose.
        if(item.text_buy != null){
            viewHolder.buyButton.setText(item.text_buy);
        }

        CustomColor.changeTextColor(context, viewHolder.itemQty);
    }

    @Override
    public int getItemCount() {
        // A null list shows no rows instead of throwing.
        if (items != null) {
            return items.size();
        } else {
            return 0;
        }
    }

    /**
     * Replaces the adapter-level open flag, which starts at 1; binding uses each item's own
     * is_open.
     */
    public void setIsOpen(int isOpen) {
        this.is_open = isOpen;
    }

    /**
     * Caches the row's views once per inflated layout. It also records the title and price text
     * colours before any binding changes them, so the closed styling can be reverted on reuse.
     */
    public static class ViewHolder extends RecyclerView.ViewHolder {
        public final ImageView image;
        public final TextView titleText;
        public final TextView detailText;
        public final TextView contentText;
        public final Button buyButton;
        public final TextView priceBeforeDiscountText;
        public final TextView closedText;
        public final TextView remainingQty;
        public final ImageView imageDisable;
        public final TextView itemQty;
        public final TextView countVariant;
        public final ConstraintLayout detailLayout;
        public final ColorStateList titleTextColors;
        public final ColorStateList detailTextColors;

        public ViewHolder(View itemView) {
            super(itemView);

            image = itemView.findViewById(R.id.image);
            titleText = itemView.findViewById(R.id.title);
            detailText = itemView.findViewById(R.id.detail);
            contentText = itemView.findViewById(R.id.content);
            buyButton = itemView.findViewById(R.id.buy_button);
            priceBeforeDiscountText = itemView.findViewById(R.id.price_before_discount);
            closedText = itemView.findViewById(R.id.closed);
            remainingQty = itemView.findViewById(R.id.remaining_qty);
            imageDisable = itemView.findViewById(R.id.image_disable);
            itemQty = itemView.findViewById(R.id.item_qty);
            countVariant = itemView.findViewById(R.id.count_variant);
            detailLayout = itemView.findViewById(R.id.detail_layout);
            titleTextColors = titleText.getTextColors();
            detailTextColors = detailText.getTextColors();
        }
    }
}
