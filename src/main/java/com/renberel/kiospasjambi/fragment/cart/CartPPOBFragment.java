/*
 * Shows one item for direct purchase and takes the buyer from payment choice to a placed order.
 * onCreateView reads the item and app ids from the host activity's intent and wires the listeners
 * in init. On first creation it makes a session code and starts two requests: one loads the cart,
 * the other loads the item. Their responses fill the shared cart and item fields and the screen.
 * onResume redraws from those same fields whenever the view comes back. A voucher code can be
 * checked against the cart totals, and checkout posts the item, note, payment type, voucher and
 * session code, then opens an order screen and finishes the activity.
 */
package com.renberel.kiospasjambi.fragment.cart;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Paint;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.AppCompatEditText;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.bitmap.RoundedCorners;
import com.bumptech.glide.request.RequestOptions;
import com.google.android.material.textfield.TextInputLayout;
import com.renberel.kiospasjambi.R;
import com.renberel.kiospasjambi.act.cart.CartPPOBActivity;
import com.renberel.kiospasjambi.act.order.OrderCheckPaymentActivity;
import com.renberel.kiospasjambi.act.order.OrderDetailActivity;
import com.renberel.kiospasjambi.helper.AppController;
import com.renberel.kiospasjambi.helper.Log;
import com.renberel.kiospasjambi.helper.PrefManager;
import com.renberel.kiospasjambi.helper.utility.ConstantsExtras;
import com.renberel.kiospasjambi.helper.utility.ConstantsTag;
import com.renberel.kiospasjambi.helper.utility.ConstantsUrl;
import com.renberel.kiospasjambi.helper.utility.CustomColor;
import com.renberel.kiospasjambi.helper.utility.FunctionsGlobal;
import com.renberel.kiospasjambi.model.Cart;
import com.renberel.kiospasjambi.model.Item;
import com.renberel.kiospasjambi.model.Order;
import com.renberel.kiospasjambi.widget.dialog.DescriptionDialog;

import java.text.NumberFormat;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Host for the purchase screen; it expects its activity to supply R.id.container for the
 * payment-type fragment and R.id.toolbar_title for the header.
 */
public class CartPPOBFragment extends Fragment {

    /**
     * Used as the log tag for every Log call in this class.
     */
    private static final String TAG = "CartPPOBFragment";
    /**
     * Holds whichever of the item, voucher-check or checkout request was built last, because all
     * three assign it; onStop cancels only that one.
     */
    private StringRequest strReq;
    /**
     * Cart request kept apart from strReq so that onStop does not cancel it; it is cancelled only
     * in onDestroy.
     */
    private StringRequest cartReq;
    /**
     * Survives view re-creation: when the payment-type fragment replaces this one and the user
     * comes back, onCreateView runs again with isFirst false, so the cart, item and session code
     * are not fetched or made again. onDestroy sets it back to true.
     */
    private Boolean isFirst=true;
    private ViewHolder viewHolder;
    /**
     * Filled by the cart response; stays null until then, and onResume and checkout both test for
     * null before using it.
     */
    private Cart cart;
    /**
     * Filled by the item response; loadItem does nothing while it is null.
     */
    private Item item;
    private PrefManager prefManager;
    /**
     * view_uid is the item id sent as item_view_uid; app_view_uid is sent with the cart and
     * voucher requests and is copied into the cart's supplier_view_uid.
     */
    private String view_uid, app_view_uid;
    /**
     * Voucher accepted by the last successful check; null means no voucher, and checkout then
     * leaves voucher_code out of its parameters.
     */
    private String discount_code;
    /**
     * Voucher amount from the last check, reset to 0 together with discount_code on every edit of
     * the voucher field.
     */
    private int discount_value;
    /**
     * Made once per fragment instance and sent at checkout when set; its format is millis, an
     * underscore, then an int from 0 to 9999.
     */
    private String session_code;

    /**
     * JSON field names, POST parameter keys and request-queue tags shared with the server
     * responses parsed below.
     */
    private static final String TAG_IMAGE = "image";
    private static final String TAG_TITLE = "title";
    private static final String TAG_PRICE = "price";
    private static final String TAG_CONTENT = "content";
    private static final String TAG_CART = "cart";
    private static final String TAG_CURRENCY = "currency";
    private static final String TAG_DISCOUNT = "discount";
    private static final String TAG_APP_VIEW_UID = "app_view_uid";
    private static final String TAG_ITEM_VIEW_UID = "item_view_uid";
    private static final String TAG_ITEM = "item";
    private static final String TAG_PAYMENT_TYPE = "payment_type";
    private static final String TAG_PAYMENT_TYPE_TYPE = "payment_type_type";
    private static final String TAG_CHECK_DISCOUNT = "check_discount";
    private static final String TAG_PHONE = "phone";
    private static final String TAG_CATEGORY = "category";
    private static final String TAG_PARTNER_VIEW_UID = "partner_view_uid";
    private static final String TAG_STATUS = "status";
    private static final String TAG_VOUCHER_CODE = "voucher_code";
    private static final String TAG_VOUCHER_NOTE = "voucher_note";
    private static final String TAG_VOUCHER_VALUE = "voucher_value";
    private static final String TAG_TOTAL = "total";
    private static final String TAG_UNIQUE_ID = "unique_id";
    private static final String TAG_SUBTOTAL = "subtotal";
    private static final String TAG_CHECKOUT_PPOB = "checkout_ppob";
    private static final String TAG_VIEW_CART_APP = "view_cart_app";
    private static final String TAG_VIEW_CART_PPOB = "view_cart_ppob";
    private static final String TAG_VIEW_ITEM = "cart_ppob_view_item";
    private static final String TAG_NOTE = "note";
    private static final String TAG_ORDER = "order";
    private static final String TAG_SESSION_CODE = "session_code";

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Not attached to the container here; the fragment manager attaches the returned view.
        View view = inflater.inflate(R.layout.fragment_cart_ppob, container, false);

        // The holder is built on every view creation, so the widgets it holds always belong to the
        // current view.
        viewHolder = new ViewHolder(view, getActivity());
        view.setTag(viewHolder);


        // The ids and the note come from the host activity's intent, not from fragment arguments,
        // so they are read again each time the view is rebuilt.
        Intent intent=getActivity().getIntent();
        view_uid=intent.getStringExtra(ConstantsExtras.EXTRA_SELECTED_LIST_VIEW_ID);
        app_view_uid=intent.getStringExtra(ConstantsExtras.EXTRA_SELECTED_APP_VIEW_ID);
        // The note text is restored from the intent each time the view is rebuilt, so text typed
        // before a rebuild does not come back.
        viewHolder.noteText.setText(intent.getStringExtra(ConstantsExtras.EXTRA_NOTE));

        // init needs viewHolder set first, and it creates prefManager, which viewCart reads next.
        init();

        if(isFirst){
            isFirst=false;

            //create unique session
            session_code=System.currentTimeMillis()+"_"+((int)(Math.random()*10000));

            // The cart and item requests are started together and may finish in either order; each
            // response only fills its own part of the screen.
            viewCart();

            viewItem();
        }

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();

        // On the first resume the cart response has usually not arrived, so nothing is drawn here;
        // the response callbacks draw it. On later resumes, such as after returning from the
        // payment-type screen, the whole screen is redrawn from the stored cart and item.
        if(cart!=null){
            loadItem();

            // Shows the chosen payment type title if the cart has one.
            loadPaymentType();

            setUseDiscount();

            // Same order-fee rule as in the cart response: the notice is shown only for a fee
            // above 0, using the cart's currency and the locale's digit grouping.
            if(cart.order_fee_ppob>0){
                viewHolder.infoOrderFeeView.setVisibility(View.VISIBLE);
                viewHolder.infoOrderFeeView.setText(String.format(Locale.getDefault(),getString(R.string.charge_order_fee),cart.currency,
                        NumberFormat.getNumberInstance(Locale.getDefault()).format(cart.order_fee_ppob)));
            }else{
                viewHolder.infoOrderFeeView.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Fills the item part of the screen and attaches its listeners. It is called from the item
     * response and again on every onResume once the item is known.
     */
    private void loadItem() {
        if(item!=null) {
            viewHolder.toolbarText.setText(item.title);

            String currency=item.currency;
            long price = item.price;
            String title = item.title;
            String content = item.content;
            // Only the first image is shown; the image name is appended to the item-image base
            // URL.
            String image = item.images[0];

            String image_url = ConstantsUrl.URL_ITEM_IMAGE + image;

            // The image is loaded with corners rounded by 15 pixels.
            Glide.with(getContext()).load(image_url).apply(RequestOptions.bitmapTransform(
                    new RoundedCorners(15))).into(viewHolder.imageView);
            viewHolder.titleView.setText(title);
            viewHolder.descriptionView.setText(content);
            // With currency "Rp" and price 25000 in an English locale, this displays "Rp 25,000".
            viewHolder.priceView.setText(String.format(Locale.getDefault(),"%s %s",
                    currency,NumberFormat.getNumberInstance(Locale.getDefault()).format(price)));
            //price before discount
            if(item.price_before_discount>0){
                // The old price is shown struck through only when it is above 0; otherwise the
                // view is hidden.
                viewHolder.priceBeforeDiscountText.setVisibility(View.VISIBLE);
                viewHolder.priceBeforeDiscountText.setText(String.format(Locale.getDefault(),"%s %s",
                        item.currency,NumberFormat.getNumberInstance(Locale.getDefault()).format(item.price_before_discount)));
                // The strike flag is OR-ed in so the paint flags already on the view are kept.
                viewHolder.priceBeforeDiscountText.setPaintFlags(viewHolder.priceBeforeDiscountText.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
            }else{
                viewHolder.priceBeforeDiscountText.setVisibility(View.GONE);
            }
            //check if long description
            if(viewHolder.descriptionView.length()>250){
                // For text longer than 250 characters, the view is cut to 5 lines and the full
                // text is reached through the see-more button. Shorter text is shown whole and can
                // be selected instead.
                viewHolder.descriptionButton.setVisibility(View.VISIBLE);
                viewHolder.descriptionView.setMaxLines(5);
            }else{
                viewHolder.descriptionButton.setVisibility(View.GONE);
                viewHolder.descriptionView.setTextIsSelectable(true);
            }

            viewHolder.descriptionButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    DescriptionDialog descriptionDialog=new DescriptionDialog();
                    // The dialog gets the full item content, not the text that was cut to 5 lines.
                    descriptionDialog.init(R.layout.dialog_description,item.content);

                    descriptionDialog.show(getActivity().getSupportFragmentManager(), ConstantsTag.TAG_DESCRIPTION);
                    descriptionDialog.setStyle(DialogFragment.STYLE_NO_TITLE, R.style.BottomSheetDialogTheme);
                    descriptionDialog.setCancelable(true);
                }
            });

            // The delete button is shown only while the note field has text; INVISIBLE keeps its
            // layout space.
            viewHolder.noteText.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {

                }

                @Override
                public void afterTextChanged(Editable s) {
                    if (s.length()>0){
                        viewHolder.deleteButton.setVisibility(View.VISIBLE);
                    }else{
                        viewHolder.deleteButton.setVisibility(View.INVISIBLE);
                    }
                }
            });

            viewHolder.deleteButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Clearing the field fires afterTextChanged, which hides the button again.
                    viewHolder.noteText.getText().clear();
                }
            });

            // The note label and the checkout button text can come from the item; without a buy
            // text the button uses the default string.
            if(item.text_note!=null){
                viewHolder.textNoteView.setText(item.text_note);
            }

            if(item.text_buy!=null){
                viewHolder.checkoutButton.setText(item.text_buy);
            }else{
                viewHolder.checkoutButton.setText(getContext().getString(R.string.cart_button_checkout_ppob));
            }
        }
    }

    /**
     * Wires the checkout, payment-type and voucher controls once per view and creates prefManager,
     * which every request's params read.
     */
    private void init() {
        prefManager=new PrefManager(getContext());
        viewHolder.checkoutButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                checkout();
            }
        });

        viewHolder.paymentTypeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openPaymentType();
            }
        });

        //discount type
        viewHolder.discountTypeText.addTextChangedListener(new TextWatcher(){
            // Any edit to the voucher field drops the previously accepted voucher. A code must
            // therefore be checked again after each change before checkout will send it.
            public void afterTextChanged(Editable s) {
                if (s.length()>0){
                    // The check button appears only when there is text to check.
                    viewHolder.discountTypeButton.setVisibility(View.VISIBLE);
                }else{
                    viewHolder.discountTypeButton.setVisibility(View.INVISIBLE);
                }

                discount_code = null;
                discount_value =0;

                setTotalPriceDiscount();
            }
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

        });


        // Tapping the button runs the voucher check; it also requires being online and logged in.
        viewHolder.discountTypeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                checkDiscount();

            }
        });

        // item persiapan
        viewHolder.descriptionButton.setText(getString(R.string.item_view_ppob_description_see_more));

        //warna tombol
        CustomColor.changeTextColor(getContext(),viewHolder.priceView);
        CustomColor.changeTextColor(getContext(),viewHolder.descriptionButton);
        CustomColor.changeTextColor(getContext(),viewHolder.paymentTypeButton);
        CustomColor.changeTextColor(getContext(),viewHolder.discountTypeButton);

        // Applies the custom background to the checkout button with a value of 10.
        CustomColor.changeBackgroundColorCustomCircle(getContext(),viewHolder.checkoutButton, 10);

    }

    /**
     * Starts the cart request only when online and logged in; otherwise it shows the matching
     * toast and the cart stays null, so checkout will refuse.
     */
    private void viewCart() {
        if (FunctionsGlobal.isOnline(getActivity())){
            if (prefManager.isLoggedIn()) {
                viewCartOnline();
            }else{
                Toast.makeText(getContext(),R.string.not_login_error, Toast.LENGTH_SHORT).show();
            }

        }else {
            Toast.makeText(getContext(),R.string.no_connection_error, Toast.LENGTH_SHORT).show();

        }
    }

    /**
     * Loads the cart for this app and item. From the reply it stores the cart, shares it with the
     * host activity, and shows the order fee and the voucher section.
     */
    private void viewCartOnline() {
        cartReq = new StringRequest(Request.Method.POST, ConstantsUrl.URL_CART_VIEW_APP, new Response.Listener<String>() {

            @Override
            public void onResponse(String responseString) {
                Log.d(TAG, String.format("[%s][%s] %s", TAG_VIEW_CART_APP, ConstantsTag.TAG_LOG_RESPONSE, responseString));
                try {
                    JSONObject response = new JSONObject(responseString);

                    // check for error
                    boolean error = response.getBoolean(ConstantsTag.TAG_ERROR);

                    if (!error) {
                        // An error-free reply with a null cart leaves the cart null and the screen
                        // unchanged.
                        if(!response.isNull(TAG_CART)){
                            JSONObject cartJSONObject=response.getJSONObject(TAG_CART);
                            cart=new Cart(cartJSONObject, Cart.FROM_CART_VIEW_APP);
                            // -1 marks that no payment type has been chosen; checkout refuses
                            // while it stays -1.
                            cart.payment_type_id=-1;
                            // The supplier id is overwritten with the app id taken from the
                            // intent.
                            cart.supplier_view_uid = app_view_uid;
                            // The cart is handed to the host only when the host is the cart
                            // activity.
                            if(getActivity() instanceof CartPPOBActivity){
                                ((CartPPOBActivity)getActivity()).setCart(cart);
                            }

                            // order charge
                            if(cart.order_fee_ppob>0){
                                // The fee notice is shown only for a fee above 0, formatted with
                                // the cart's currency and the locale's digit grouping.
                                viewHolder.infoOrderFeeView.setVisibility(View.VISIBLE);
                                viewHolder.infoOrderFeeView.setText(String.format(Locale.getDefault(),getString(R.string.charge_order_fee),cart.currency,
                                        NumberFormat.getNumberInstance(Locale.getDefault()).format(cart.order_fee_ppob)));
                            }else{
                                viewHolder.infoOrderFeeView.setVisibility(View.GONE);
                            }

                            // Decides from the cart's discount_flag whether the voucher section is
                            // shown.
                            setUseDiscount();
                        }
                    } else {
                        // error message
                        String errorMsg = response.getString(ConstantsTag.TAG_ERROR_MESSAGE);
                        Log.e(TAG, String.format("[%s][%s] %s", TAG_VIEW_CART_APP, ConstantsTag.TAG_LOG_ERROR, errorMsg));
                        Toast.makeText(getContext(), errorMsg, Toast.LENGTH_SHORT).show();
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                    // A reply that cannot be parsed shows the parser's message as a toast.
                    Toast.makeText(getContext(), e.getMessage(), Toast.LENGTH_SHORT).show();
                }
            }
        }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                Log.e(TAG, String.format("[%s][%s] %s", TAG_VIEW_CART_APP, ConstantsTag.TAG_LOG_ERROR, error.getMessage()));
                // Network failures show the generic no-connection toast, whatever the cause.
                Toast.makeText(getContext(), R.string.no_connection_error, Toast.LENGTH_SHORT).show();
            }
        }) {
            @Override
            protected Map<String, String> getParams() {
                // Posting parameters
                Map<String, String> params = new HashMap<>();
                // Every request sends the user token and language along with its own ids.
                params.put(ConstantsTag.TAG_TOKEN, prefManager.getUserToken());
                params.put(ConstantsTag.TAG_HL, prefManager.getLanguage());
                params.put(TAG_APP_VIEW_UID, app_view_uid);
                params.put(TAG_ITEM_VIEW_UID, view_uid);

                return params;
            }

        };
        // The request is queued under its tag so it can be told apart in the shared queue.
        AppController.getInstance().addToRequestQueue(cartReq, TAG_VIEW_CART_APP);
    }

    /**
     * The voucher section is shown only when discount_flag is exactly 1; any other value hides it.
     */
    private void setUseDiscount() {
        if(cart.discount_flag==1){
            viewHolder.discountLayout.setVisibility(View.VISIBLE);
        }else{
            viewHolder.discountLayout.setVisibility(View.GONE);
        }
    }

    public void setTotalPriceDiscount() {
    }


    /**
     * Same online and login gate as viewCart, applied before a voucher check.
     */
    private void checkDiscount() {
        if (FunctionsGlobal.isOnline(getActivity())){
            if (prefManager.isLoggedIn()) {
                checkDiscountOnline();
            }else{
                Toast.makeText(getContext(),R.string.not_login_error, Toast.LENGTH_SHORT).show();
            }
        }else {
            Toast.makeText(getContext(),R.string.no_connection_error, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Sends the typed code with the cart totals, payment type and partner id. A valid reply stores
     * the voucher's code and value, shows its note, and hides the check button.
     */
    private void checkDiscountOnline() {
        // Disabled while the request runs so the same code is not sent twice; every response and
        // error path turns it back on.
        viewHolder.discountTypeButton.setEnabled(false);

        strReq = new StringRequest(Request.Method.POST, ConstantsUrl.URL_CART_CHECK_DISCOUNT, new Response.Listener<String>() {

            @Override
            public void onResponse(String responseString) {
                Log.d(TAG, String.format("[%s][%s] %s", TAG_CHECK_DISCOUNT, ConstantsTag.TAG_LOG_RESPONSE, responseString));
                try {
                    JSONObject response = new JSONObject(responseString);
                    boolean error = response.getBoolean(ConstantsTag.TAG_ERROR);

                    if (!error) {
                        // An error-free reply with a null discount changes nothing, and the button
                        // is still re-enabled below.
                        if(!response.isNull(TAG_DISCOUNT)) {
                            JSONObject discount = response.getJSONObject(TAG_DISCOUNT);
                            // get discount_code and discount_value
                            String d_code=null;
                            int d_value=0;

                            // A voucher without a code leaves discount_code null, so checkout
                            // sends no voucher even though the check passed.
                            if(!discount.isNull(TAG_VOUCHER_CODE)) {
                                d_code = discount.getString(TAG_VOUCHER_CODE);
                            }
                            discount_code=d_code;
                            String d_note=null;
                            if(!discount.isNull(TAG_VOUCHER_NOTE)) {
                                d_note = discount.getString(TAG_VOUCHER_NOTE);
                            }
                            // A null note clears the info text.
                            viewHolder.discountInfoView.setText(d_note);

                            // A missing value counts as 0.
                            if(!discount.isNull(TAG_VOUCHER_VALUE)) {
                                d_value = discount.getInt(TAG_VOUCHER_VALUE);
                            }

                            discount_value=d_value;

                            setTotalPriceDiscount();

                            // Hidden after success. Editing the field shows the button again and
                            // clears the stored voucher through the watcher in init.
                            viewHolder.discountTypeButton.setVisibility(View.INVISIBLE);
                        }

                    } else {

                        // error message
                        String errorMsg = response.getString(ConstantsTag.TAG_ERROR_MESSAGE);
                        Log.e(TAG, String.format("[%s][%s] %s", TAG_CHECK_DISCOUNT, ConstantsTag.TAG_LOG_ERROR, errorMsg));
                        Toast.makeText(getContext(), errorMsg, Toast.LENGTH_SHORT).show();

                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                }
                // Runs after both the success and the error branch, and also after a parse
                // failure, because it sits outside the try.
                viewHolder.discountTypeButton.setEnabled(true);
            }
        }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                Log.e(TAG, String.format("[%s][%s] %s", TAG_CHECK_DISCOUNT, ConstantsTag.TAG_LOG_ERROR, error.getMessage()));
                // A network failure only re-enables the button; the user sees no message.
                viewHolder.discountTypeButton.setEnabled(true);
            }
        }) {
            @Override
            protected Map<String, String> getParams() {
                // Posting parameters
                Map<String, String> params = new HashMap<>();
                // Reads cart fields here, so this assumes the cart response has arrived.
                params.put(ConstantsTag.TAG_TOKEN, prefManager.getUserToken());
                params.put(ConstantsTag.TAG_HL, prefManager.getLanguage());
                params.put(TAG_APP_VIEW_UID, app_view_uid);
                params.put(TAG_TOTAL, String.valueOf(cart.total_price));
                params.put(TAG_SUBTOTAL, String.valueOf(cart.total_item));
                params.put(TAG_CATEGORY, String.valueOf(6));
                // The code sent is the current field text, not the stored discount_code.
                params.put(TAG_VOUCHER_CODE, viewHolder.discountTypeText.getText().toString());
                params.put(TAG_PAYMENT_TYPE, String.valueOf(cart.payment_type_id));
                params.put(TAG_PAYMENT_TYPE_TYPE, String.valueOf(cart.payment_type_type));
                params.put(TAG_PARTNER_VIEW_UID, String.valueOf(cart.partner_view_uid));

                return params;
            }

        };
        // Shares the strReq field, so a later item or checkout request replaces it as the one
        // onStop cancels.
        AppController.getInstance().addToRequestQueue(strReq, TAG_CHECK_DISCOUNT);
    }

    /**
     * Checks, in order, that the device is online, that the user is logged in, and that a cart
     * exists with a payment type chosen. The first failure shows its toast and stops.
     */
    private void checkout() {

        // Stays true only when none of the three checks fails.
        Boolean check=true;

        if (!FunctionsGlobal.isOnline(getActivity())){
            check=false;
            Toast.makeText(getContext(),R.string.no_connection_error, Toast.LENGTH_SHORT).show();

        }else{

            if (!prefManager.isLoggedIn()) {
                check=false;
                Toast.makeText(getContext(),R.string.not_login_error, Toast.LENGTH_SHORT).show();

            }else if (cart == null || cart.payment_type_id== -1){
                // A cart that has not loaded yet gets the same message as an unchosen payment
                // type.
                check=false;
                Toast.makeText(getContext(),R.string.cart_payment_type_not_select_payment_type, Toast.LENGTH_SHORT).show();
            }
        }

        // The order is posted only when every check passed.
        if(check){
            checkoutOnline();
        }
    }

    /**
     * Posts the order. On success it opens the order screen chosen by the returned status and
     * finishes this activity.
     */
    private void checkoutOnline() {
        // Disabled until a reply arrives; every failure path turns it back on, while success ends
        // the activity instead.
        viewHolder.checkoutButton.setEnabled(false);

        strReq = new StringRequest(Request.Method.POST, ConstantsUrl.URL_ORDER_CHECKOUT_PPOB, new Response.Listener<String>() {

            @Override
            public void onResponse(String response) {
                Log.d(TAG, String.format("[%s][%s] %s", TAG_CHECKOUT_PPOB, ConstantsTag.TAG_LOG_RESPONSE, response));
                try {
                    JSONObject jsonObject=new JSONObject(response);
                    // check for error
                    boolean error = jsonObject.getBoolean(ConstantsTag.TAG_ERROR);

                    if (!error) {
                        // The order object is read again for each field, so a reply without an
                        // order or status throws JSONException and re-enables the button.
                        int status=jsonObject.getJSONObject(TAG_ORDER).getInt(TAG_STATUS);
                        // Only a waiting-for-payment status opens the payment-check screen.
                        // Accepted and every other status open the order detail screen; all three
                        // pass the order's unique_id.
                        if(status==Order.STATUS_WAITING_PAYMENT) {
                            Intent intent=new Intent(getContext(), OrderCheckPaymentActivity.class);
                            intent.putExtra(ConstantsExtras.EXTRA_SELECTED_ORDER_ID,
                                    jsonObject.getJSONObject(TAG_ORDER).getString(TAG_UNIQUE_ID));
                            startActivity(intent);
                        }else if(status==Order.STATUS_ACCEPTED_PAYMENT){
                            Intent intent=new Intent(getContext(), OrderDetailActivity.class);
                            intent.putExtra(ConstantsExtras.EXTRA_SELECTED_ORDER_ID,
                                    jsonObject.getJSONObject(TAG_ORDER).getString(TAG_UNIQUE_ID));
                            startActivity(intent);
                        }else{
                            Intent intent=new Intent(getContext(), OrderDetailActivity.class);
                            intent.putExtra(ConstantsExtras.EXTRA_SELECTED_ORDER_ID,
                                    jsonObject.getJSONObject(TAG_ORDER).getString(TAG_UNIQUE_ID));
                            startActivity(intent);
                        }
                        // Finishing the host closes the cart after any successful checkout,
                        // whatever screen was opened.
                        getActivity().finish();

                    } else {
                        // error message
                        String errorMsg = jsonObject.getString(ConstantsTag.TAG_ERROR_MESSAGE);
                        Log.e(TAG, String.format("[%s][%s] %s", TAG_CHECKOUT_PPOB, ConstantsTag.TAG_LOG_ERROR, errorMsg));
                        Toast.makeText(getContext(), errorMsg, Toast.LENGTH_SHORT).show();
                        // A server-reported error keeps the user on the cart with the button
                        // enabled so they can try again.
                        viewHolder.checkoutButton.setEnabled(true);
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                    // A reply that cannot be parsed only re-enables the button, without showing a
                    // message.
                    viewHolder.checkoutButton.setEnabled(true);
                }

            }
        }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                Log.e(TAG, String.format("[%s][%s] %s", TAG_CHECKOUT_PPOB, ConstantsTag.TAG_LOG_ERROR, error.getMessage()));
                // A network failure re-enables the button without showing a message.
                viewHolder.checkoutButton.setEnabled(true);
            }
        }) {
            @Override
            protected Map<String, String> getParams() {
                // Posting parameters
                Map<String, String> params = new HashMap<>();
                // Parameters are built when Volley sends the request, so the note, payment type
                // and voucher are read at send time.
                params.put(ConstantsTag.TAG_TOKEN, prefManager.getUserToken());
                params.put(ConstantsTag.TAG_HL, prefManager.getLanguage());
                params.put(TAG_ITEM_VIEW_UID, view_uid);
                // Sends the note as currently typed; an empty field sends an empty string.
                params.put(TAG_NOTE, viewHolder.noteText.getText().toString());
                // The payment sub-type is sent only together with a chosen payment type.
                if(cart.payment_type_id!= -1) {
                    params.put(TAG_PAYMENT_TYPE, String.valueOf(cart.payment_type_id));
                    params.put(TAG_PAYMENT_TYPE_TYPE, String.valueOf(cart.payment_type_type));
                }else{
                    params.put(TAG_PAYMENT_TYPE, String.valueOf(cart.payment_type_id));
                }
                // The voucher is sent only if it passed a check and the field has not been edited
                // since.
                if(discount_code!=null) {
                    params.put(TAG_VOUCHER_CODE, discount_code);
                }

                // The app id sent here comes from the app's string resource, not from the intent.
                params.put(ConstantsTag.TAG_APPUID, getString(R.string.app_view_uid));

                // session_code is set on first view creation, so it is normally present here.
                if(session_code!=null){
                    params.put(TAG_SESSION_CODE, session_code);
                }

                return params;
            }

        };

        // Queued through the no-retry variant, unlike the other requests in this class.
        AppController.getInstance().addToRequestQueueNoRetry(strReq, TAG_CHECKOUT_PPOB);
    }

    /**
     * Starts the item request when online; offline, it shows a toast and the item stays null.
     */
    private void viewItem() {
        if (FunctionsGlobal.isOnline(getActivity())){
            // Replaces the PrefManager that init created moments before.
            prefManager=new PrefManager(getActivity());

            viewItemOnline();

        }else{
            Toast.makeText(getContext(),R.string.no_connection_error, Toast.LENGTH_SHORT).show();

        }
    }

    /**
     * Loads the item. An error-free reply without an item finishes the activity, so the screen is
     * never left empty.
     */
    private void viewItemOnline() {
        strReq = new StringRequest(Request.Method.POST, ConstantsUrl.URL_CART_VIEW_ITEM, new Response.Listener<String>() {

            @Override
            public void onResponse(String response) {
                Log.d(TAG, String.format("[%s][%s] %s", TAG_VIEW_ITEM, ConstantsTag.TAG_LOG_RESPONSE, response));
                try {
                    JSONObject jsonObject=new JSONObject(response);
                    // check for error
                    boolean error = jsonObject.getBoolean(ConstantsTag.TAG_ERROR);

                    if (!error) {
                        if(!jsonObject.isNull(TAG_ITEM)) {
                            JSONObject item_o = jsonObject.getJSONObject(TAG_ITEM);
                            // The item is stored before loadItem, because later onResume calls
                            // redraw from this field.
                            item = new Item(item_o, Item.FROM_CART_PPOB_VIEW);

                            loadItem();
                        }else{
                            // Closing the activity here means there is no item to buy.
                            getActivity().finish();
                        }

                    } else {

                        // error message
                        String errorMsg = jsonObject.getString(ConstantsTag.TAG_ERROR_MESSAGE);
                        Log.e(TAG, String.format("[%s][%s] %s", TAG_VIEW_ITEM, ConstantsTag.TAG_LOG_ERROR, errorMsg));
                        Toast.makeText(getContext(), errorMsg, Toast.LENGTH_SHORT).show();

                    }

                } catch (JSONException e) {
                    // Parse failures are only logged, so the item part of the screen stays blank.
                    e.printStackTrace();
                }
            }
        }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                // Network failures are logged without a toast.
                Log.e(TAG, String.format("[%s][%s] %s", TAG_VIEW_ITEM, ConstantsTag.TAG_LOG_ERROR, error.getMessage()));
            }
        }) {
            @Override
            protected Map<String, String> getParams() {
                // Posting parameters
                Map<String, String> params = new HashMap<>();
                params.put(ConstantsTag.TAG_TOKEN, prefManager.getUserToken());
                params.put(ConstantsTag.TAG_HL, prefManager.getLanguage());
                params.put(TAG_ITEM_VIEW_UID, view_uid);

                return  params;
            }

        };
        AppController.getInstance().addToRequestQueue(strReq, TAG_VIEW_ITEM);
    }

    /**
     * Swaps this fragment for the payment-type list in R.id.container and adds the change to the
     * back stack, so Back returns here.
     */
    private void openPaymentType() {
        // hide soft keyboard before open payment type fragment
        FunctionsGlobal.HideSoftKeyboard(getActivity());

        // The host's fragment manager is used because the container belongs to the activity
        // layout.
        FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();
        Fragment fragment = new PaymentTypeFragment();
        ft.setCustomAnimations(R.anim.basic_animation_enter, R.anim.basic_animation_leave, R.anim.basic_animation_leave_back, R.anim.basic_animation_enter_back);
        // Replace destroys this fragment's view but keeps the instance. Coming back runs
        // onCreateView with isFirst false, and then onResume redraws from the stored cart and
        // item.
        ft.replace(R.id.container, fragment);
        // The back-stack entry is named after the fragment class.
        ft.addToBackStack(fragment.getClass().getName());
        // Start the animated transition.
        ft.commit();
    }

    /**
     * A null title leaves whatever text the field already holds.
     */
    private void loadPaymentType() {
        if(cart.payment_type_title!=null){
            viewHolder.paymentTypeText.setText(cart.payment_type_title);
        }
    }

    /**
     * Finds each widget once per view so the handlers reuse the same references.
     */
    public static class ViewHolder {
        public final ImageView imageView, deleteButton;
        public final TextView titleView, descriptionView, priceView,toolbarText, descriptionButton, priceBeforeDiscountText,
                textNoteView, discountInfoView, infoOrderFeeView;
        public final EditText noteText;
        public final Button checkoutButton, paymentTypeButton, discountTypeButton;
        public final TextInputLayout paymentTypeLayout;
        public final AppCompatEditText paymentTypeText;
        public final EditText discountTypeText;
        public final LinearLayout discountLayout;

        public ViewHolder(final View view, Activity activity) {
            // The toolbar title belongs to the host activity's layout, so it is looked up in the
            // activity rather than in the fragment view.
            toolbarText=activity.findViewById(R.id.toolbar_title);
            noteText=view.findViewById(R.id.note);
            checkoutButton=view.findViewById(R.id.button_checkout);
            paymentTypeLayout=view.findViewById(R.id.input_payment_type_layout);
            paymentTypeText=view.findViewById(R.id.payment);
            paymentTypeButton=view.findViewById(R.id.cart_payment_type_button);

            imageView = view.findViewById(R.id.image);
            titleView = view.findViewById(R.id.title);
            descriptionView = view.findViewById(R.id.description);
            priceView = view.findViewById(R.id.price);
            discountLayout=view.findViewById(R.id.discount_layout);
            discountTypeText = view.findViewById(R.id.discount);
            discountTypeButton=view.findViewById(R.id.cart_discount_type_button);
            discountInfoView=view.findViewById(R.id.discount_info);
            descriptionButton=view.findViewById(R.id.description_button);
            priceBeforeDiscountText =view.findViewById(R.id.price_before_discount);
            deleteButton=view.findViewById(R.id.delete);
            textNoteView=view.findViewById(R.id.text_note);
            infoOrderFeeView=view.findViewById(R.id.info_order_fee);
        }
    }

    @Override
    public void onStop() {
        // Only the request last stored in strReq is cancelled; the cart request keeps running
        // while the fragment is stopped.
        if(strReq!= null) {
            strReq.cancel();
        }
        super.onStop();
    }

    @Override
    public void onDestroy() {
        // The cart request is cancelled only once the fragment itself is destroyed.
        if(cartReq!= null) {
            cartReq.cancel();
        }
        super.onDestroy();

        // Set back so that a new creation of this instance fetches the data and makes a session
        // code again.
        isFirst=true;
    }
}
