/*
 * Shows a cart for booking one service item variant, lets the user choose a payment type and
 * voucher, and submits the checkout. onCreateView reads the booking choices from the host
 * activity's intent, init wires the listeners, and viewCart posts them to the server. The reply
 * builds the Cart and Item that loadCart, loadItem, setUseDiscount and setTotalPrice render. The
 * cart, item, order fee and voucher fields are read by the price methods and again by
 * checkoutOnline when it builds the order request. The payment type screen is added above this
 * fragment, and a back stack listener calls onResume when it is popped so the payment title and
 * totals are shown again.
 */
package com.renberel.kiospasjambi.fragment.cart;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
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
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.AppCompatEditText;
import androidx.core.graphics.drawable.RoundedBitmapDrawable;
import androidx.core.graphics.drawable.RoundedBitmapDrawableFactory;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.bitmap.RoundedCorners;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.target.BitmapImageViewTarget;
import com.google.android.material.textfield.TextInputLayout;
import com.renberel.kiospasjambi.R;
import com.renberel.kiospasjambi.act.cart.CartServiceActivity;
import com.renberel.kiospasjambi.act.order.OrderCheckPaymentActivity;
import com.renberel.kiospasjambi.act.order.OrderDetailActivity;
import com.renberel.kiospasjambi.adapter.item.ItemCourrierServiceAdapter;
import com.renberel.kiospasjambi.fragment.form.FormViewFragment;
import com.renberel.kiospasjambi.helper.AppController;
import com.renberel.kiospasjambi.helper.Log;
import com.renberel.kiospasjambi.helper.PrefManager;
import com.renberel.kiospasjambi.helper.utility.ConstantsExtras;
import com.renberel.kiospasjambi.helper.utility.ConstantsTag;
import com.renberel.kiospasjambi.helper.utility.ConstantsUrl;
import com.renberel.kiospasjambi.helper.utility.CustomColor;
import com.renberel.kiospasjambi.helper.utility.FunctionsGlobal;
import com.renberel.kiospasjambi.model.Cart;
import com.renberel.kiospasjambi.model.Form;
import com.renberel.kiospasjambi.model.FormLine;
import com.renberel.kiospasjambi.model.Item;
import com.renberel.kiospasjambi.model.ListCourrierService;
import com.renberel.kiospasjambi.model.Order;

import java.text.DateFormat;
import java.text.NumberFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A fragment that holds the cart screen's state between its network round trips. cart and item are
 * null until the first view-cart reply arrives, and every method that touches them runs after that
 * reply or checks for null first.
 */
public class CartServiceVariantFragment extends Fragment {
    private static final String TAG = "CartServiceVariantFragment";

    /**
     * Keys for the form parameters of the POST requests and for the fields read from the JSON
     * replies.
     */
    private static final String TAG_APP_VIEW_UID = "app_view_uid";
    private static final String TAG_ITEM_VIEW_UID = "item_view_uid";
    private static final String TAG_VARIANT_VIEW_UID = "variant_view_uid";
    private static final String TAG_PAYMENT_TYPE = "payment_type";
    private static final String TAG_STATUS = "status";
    private static final String TAG_QTY = "qty";
    private static final String TAG_FORM_DATA = "form_data";
    private static final String TAG_PARTNER_VIEW_UID = "partner_view_uid";
    private static final String TAG_SESSION_CODE = "session_code";
    private static final String TAG_SERVICE_VIEW_UID = "service_view_uid";
    private static final String TAG_SERVICES = "services";
    /**
     * These three double as the label in log lines and as the request-queue tag passed to
     * AppController for the matching request.
     */
    private static final String TAG_VIEW_CART_APP = "view_cart_app";
    private static final String TAG_CHECKOUT_SERVICE = "checkout_service";
    private static final String TAG_CART = "cart";
    private static final String TAG_PAYMENT_TYPE_TYPE = "payment_type_type";
    private static final String TAG_ITEM = "item";
    private static final String TAG_CHECK_DISCOUNT = "check_discount";
    private static final String TAG_SUBTOTAL = "subtotal";
    private static final String TAG_CATEGORY = "category";
    private static final String TAG_VOUCHER_CODE = "voucher_code";
    private static final String TAG_VOUCHER_NOTE = "voucher_note";
    private static final String TAG_VOUCHER_VALUE = "voucher_value";
    private static final String TAG_ORDER = "order";
    private static final String TAG_DISCOUNT = "discount";
    private static final String TAG_TOTAL = "total";
    private static final String TAG_NOTE = "note";
    private static final String TAG_UNIQUE_ID = "unique_id";
    private static final String TAG_START_DATE = "start_date";
    private static final String TAG_END_DATE = "end_date";
    private static final String TAG_HOUR = "hour";
    private static final String TAG_MINUTE = "minute";

    private ViewHolder viewHolder;
    /**
     * Built from the view-cart reply and then shared with the host activity. Its total_price is
     * rewritten by setTotalPrice and setTotalPriceDiscount, and checkout does nothing while it is
     * null.
     */
    private Cart cart;
    private long price;
    private long courrierPrice;
    /**
     * Copied from cart.order_fee_service by loadCart, or 0 when that is not positive. It is added
     * on top of cart.total_price in every displayed total and in the total sent to the voucher
     * check.
     */
    private int order_fee;
    private StringRequest strReq;
    private PrefManager prefManager;
    private Item item;
    /**
     * Voucher amount returned by the server. It is subtracted only while discount_code is also
     * non-null and the amount is above 0.
     */
    private int discount_value;
    /**
     * Code returned by a successful voucher check, not the text the user typed. It is cleared on
     * every edit of the voucher field, and only a non-null value is sent with the checkout.
     */
    private String discount_code;
    private String view_uid;
    private String app_view_uid;
    private String variant_view_uid;
    private String start_date;
    private String end_date;
    /**
     * -1 means the intent carried no hour. In that case viewCartOnline leaves the hour parameter
     * out, and the minute is handled the same way.
     */
    private int selectedHour = -1;
    private int selectedMinute = -1;
    /**
     * Built once per fetch in onCreateView and sent with the checkout request.
     */
    private String session_code;
    /**
     * Keeps viewCart and the session code from running again when the view is recreated on the
     * same instance. onDestroy sets it back to true.
     */
    private Boolean isFirst = true;
    /**
     * Child fragment that shows the item's form. It stays null when the item has no form, and
     * checkout then refuses to submit an item that does have a form.
     */
    private FormViewFragment formViewFragment;
    /**
     * Held so onDestroyView can remove the exact listener that init registered.
     */
    private FragmentManager.OnBackStackChangedListener backStackChangedListener;

    private ItemCourrierServiceAdapter mItemCourrierServiceAdapter;

    public CartServiceVariantFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_cart_service_variant, container, false);
        // The holder is kept both as a field and as the root view's tag.
        v.setTag(viewHolder = new ViewHolder(v, getActivity()));

        // Booking choices come from the host activity's intent, not from fragment arguments.
        // Missing string extras come back as null, and a missing hour or minute comes back as -1.
        Intent intent = getActivity().getIntent();
        view_uid = intent.getStringExtra(ConstantsExtras.EXTRA_SELECTED_LIST_VIEW_ID);
        app_view_uid = intent.getStringExtra(ConstantsExtras.EXTRA_SELECTED_APP_VIEW_ID);
        variant_view_uid = intent.getStringExtra(ConstantsExtras.EXTRA_SELECTED_LIST_PRODUCT_VARIANT_ID);
        start_date = intent.getStringExtra(ConstantsExtras.EXTRA_SELECTED_START_DATE);
        end_date = intent.getStringExtra(ConstantsExtras.EXTRA_SELECTED_END_DATE);
        selectedHour = intent.getIntExtra(ConstantsExtras.EXTRA_SELECTED_HOUR, -1);
        selectedMinute = intent.getIntExtra(ConstantsExtras.EXTRA_SELECTED_MINUTE, -1);
        viewHolder.noteText.setText(intent.getStringExtra(ConstantsExtras.EXTRA_NOTE));

        // The fee stays 0 until loadCart reads it from the fetched cart.
        order_fee = 0;

        init();

        if (isFirst) {
            isFirst = false;
            // The code is the current millisecond count, an underscore, and a whole number from 0
            // to 9999.
            session_code = System.currentTimeMillis() + "_" + (int) (Math.random() * 10000);
            viewCart();
        }

        return v;
    }

    /**
     * Wires the checkout, payment type and voucher controls, applies the theme colours, and
     * registers the back stack listener. It runs on every onCreateView, which is why onDestroyView
     * removes the listener again.
     */
    private void init() {
        prefManager = new PrefManager(getContext());

        viewHolder.toolbarText.setText(getString(R.string.cart_service_view_title));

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

        // Any edit to the voucher field drops the voucher that was applied before. For example,
        // with a 25000 voucher applied, typing one more character sets discount_value to 0 and
        // setTotalPriceDiscount shows the full total again.
        viewHolder.discountTypeText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // The apply button appears only while there is text to check, and it becomes
                // visible again after a successful check hid it.
                if (s.length() > 0){
                    viewHolder.discountTypeButton.setVisibility(View.VISIBLE);
                }
                else{
                    viewHolder.discountTypeButton.setVisibility(View.INVISIBLE);
                }

                discount_code = null;
                discount_value = 0;
                setTotalPriceDiscount();
            }
        });

        viewHolder.discountTypeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                checkDiscount();
            }
        });

        // Applies the app's custom colours to the buttons and to the total shown at the bottom.
        CustomColor.changeTextColor(getContext(), viewHolder.paymentTypeButton);
        CustomColor.changeTextColor(getContext(), viewHolder.discountTypeButton);
        CustomColor.changeBackgroundColorCustomCircle(getContext(), viewHolder.checkoutButton, 10);

        CustomColor.changeTextColor(getContext(), viewHolder.totalPrice);
        CustomColor.changeTextColor(getContext(), viewHolder.currencyPrice);

        // openPaymentType adds the payment fragment on top of this one instead of replacing it, so
        // popping it does not run this fragment's lifecycle again. This listener calls onResume by
        // hand whenever this class is once more the current fragment in R.id.container.
        backStackChangedListener = new FragmentManager.OnBackStackChangedListener() {
            @Override
            public void onBackStackChanged() {
                Fragment f = getActivity().getSupportFragmentManager().findFragmentById(R.id.container);
                if (f != null) {
                    if (f instanceof CartServiceVariantFragment){
                        onResume();
                    }
                }
            }
        };
        getActivity().getSupportFragmentManager().addOnBackStackChangedListener(backStackChangedListener);
    }

    /**
     * Fetches the cart only when the device is online and the user is logged in. Otherwise it
     * shows a toast and sends no request, so cart stays null and checkout does nothing.
     */
    private void viewCart() {
        if (FunctionsGlobal.isOnline(getActivity())) {
            if (prefManager.isLoggedIn()) {
                viewCartOnline();
            } else {
                Toast.makeText(getContext(), R.string.not_login_error, Toast.LENGTH_SHORT).show();
            }
        } else {
            Toast.makeText(getContext(), R.string.no_connection_error, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Posts the item, variant and booking choices, then builds the cart and item from the reply. A
     * reply whose cart is null changes nothing and shows no message.
     */
    private void viewCartOnline(){
        strReq = new StringRequest(Request.Method.POST, ConstantsUrl.URL_CART_VIEW_APP, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                Log.d(TAG, String.format("[%s][%s] %s", TAG_VIEW_CART_APP, ConstantsTag.TAG_LOG_RESPONSE, response));

                try {
                    JSONObject jsonObject = new JSONObject(response);
                    if (!jsonObject.getBoolean(ConstantsTag.TAG_ERROR)) {
                        if (!jsonObject.isNull(TAG_CART)){
                            JSONObject jsonObjectCart = jsonObject.getJSONObject(TAG_CART);

                            cart = new Cart(jsonObjectCart, Cart.FROM_CART_VIEW_APP);
                            // -1 marks that no payment type has been chosen yet, and checkout
                            // refuses to submit until it changes.
                            cart.payment_type_id = -1;
                            cart.supplier_view_uid = app_view_uid;

                            // The host activity receives the same Cart object, which is the one
                            // the later price methods read and write.
                            if (getActivity() instanceof CartServiceActivity) {
                                ((CartServiceActivity) getActivity()).setCart(cart);
                            }
                            // loadCart runs first because it sets order_fee, and loadItem reads
                            // cart.currency and cart.total_item. setTotalPrice runs last because
                            // it needs both item and order_fee.
                            loadCart();

                            if (!jsonObject.isNull(TAG_ITEM)){
                                JSONObject jsonObjectItem = jsonObject.getJSONObject(TAG_ITEM);
                                item = new Item(jsonObjectItem, Item.FROM_CART_SERVICE_VIEW);
                                // The old form reference is dropped so that only the form loadItem
                                // may add for this item is used by checkout.
                                formViewFragment = null;
                                loadItem();
                            }

                            setUseDiscount();
                            setTotalPrice();
                        }
                    } else {
                        // A server-side error shows its message and leaves the previous cart state
                        // unchanged.
                        String error_message = jsonObject.getString(ConstantsTag.TAG_ERROR_MESSAGE);

                        Log.e(TAG, String.format("[%s][%s] %s", TAG_VIEW_CART_APP, ConstantsTag.TAG_LOG_ERROR, error_message));
                        Toast.makeText(getContext(), error_message, Toast.LENGTH_SHORT).show();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    Toast.makeText(getContext(), e.getMessage(), Toast.LENGTH_SHORT).show();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Network failures show the generic no-connection toast whatever the cause.
                Log.e(TAG, String.format("[%s][%s] %s",TAG_VIEW_CART_APP, ConstantsTag.TAG_LOG_ERROR, error.getMessage()));
                Toast.makeText(getContext(), R.string.no_connection_error, Toast.LENGTH_SHORT).show();
            }
        }) {

            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<String, String>();
                params.put(ConstantsTag.TAG_TOKEN, prefManager.getUserToken());
                params.put(ConstantsTag.TAG_HL, prefManager.getLanguage());
                params.put(TAG_APP_VIEW_UID, app_view_uid);
                params.put(TAG_ITEM_VIEW_UID, view_uid);
                params.put(TAG_VARIANT_VIEW_UID, variant_view_uid);

                if (start_date != null) {
                    params.put(TAG_START_DATE, start_date);
                }
                if (end_date != null) {
                    params.put(TAG_END_DATE, end_date);
                }
                if (selectedHour != -1) {
                    params.put(TAG_HOUR, String.valueOf(selectedHour));
                }
                if (selectedMinute != -1) {
                    params.put(TAG_MINUTE, String.valueOf(selectedMinute));
                }

                return params;
            }
        };

        // Adding request to request queue
        AppController.getInstance().addToRequestQueue(strReq, TAG_VIEW_CART_APP);
    }

    /**
     * Fills the item card from item and cart. The card shows the partner, the image, the title,
     * the variant, the booking date line, the extra services, the item form and the item subtotal.
     */
    private void loadItem(){
        viewHolder.partnerName.setText(item.partner_name);

        String url_photo = null;
        // The partner photo comes from the app-icon path when partner_view_uid is null or "-1",
        // and from the user-photo path otherwise.
        if (item.partner_view_uid != null && !(item.partner_view_uid.equals("-1"))) {
            url_photo = ConstantsUrl.URL_USER_PHOTO + item.partner_photo;
        } else {
            url_photo = ConstantsUrl.URL_APP_ICON + item.partner_photo;
        }
        final ImageView image = viewHolder.partnerPhoto;
        Glide.with(getActivity()).asBitmap()
                .load(url_photo)
                .apply(FunctionsGlobal.centerCropRequestOptions())
                .into(new BitmapImageViewTarget(image) {
                    @Override
                    protected void setResource(Bitmap resource) {
                        // The bitmap can arrive after the fragment has detached, and without a
                        // context the resources for the round drawable cannot be read.
                        if (getContext() == null) {
                            return;
                        }
                        RoundedBitmapDrawable circularBitmapDrawable =
                                RoundedBitmapDrawableFactory.create(getContext().getResources(), resource);
                        circularBitmapDrawable.setCircular(true);
                        image.setImageDrawable(circularBitmapDrawable);
                    }
                });

        // Only the first entry of item.images is shown, so the item must carry at least one image
        // name.
        String url_image = ConstantsUrl.URL_ITEM_IMAGE + item.images[0];

        Glide.with(getContext()).load(url_image)
                .apply(RequestOptions.bitmapTransform(new RoundedCorners(15)))
                .into(viewHolder.image);

        viewHolder.titleText.setText(item.title);
        viewHolder.variantNameText.setText(item.variant_name);

        // styles 1 and 2 book a date range, style 3 a single date with a time
        if (item.style == 1 ||
                item.style == 2) {
            viewHolder.dateIcon.setVisibility(View.VISIBLE);
            viewHolder.dateNoteText.setVisibility(View.VISIBLE);

            // The booking dates arrive in the result format from the string resources and are
            // shown in the display format with US locale rules. If parsing fails, the error is
            // only logged and the date line stays visible with whatever text it had.
            DateFormat inputFormat =
                    new SimpleDateFormat(
                            getString(R.string.item_view_service_date_format_result));
            try {
                Date startDate = inputFormat.parse(start_date);
                Date endDate = inputFormat.parse(end_date);

                DateFormat outputFormat = new SimpleDateFormat(getString(R.string.item_view_service_date_format), Locale.US);

                String displayStartDateString = outputFormat.format(startDate.getTime());
                String displayEndDateString = outputFormat.format(endDate.getTime());

                viewHolder.dateNoteText.setText(String.format(Locale.getDefault(), "%s - %s",
                        displayStartDateString, displayEndDateString));
            } catch (ParseException e) {
                Log.e("DateTime", "Parsing ISO8601 datetime failed", e);
            }
        }
        else if (item.style == 3) {
            viewHolder.dateIcon.setVisibility(View.VISIBLE);
            viewHolder.dateNoteText.setVisibility(View.VISIBLE);

            DateFormat inputFormat = new SimpleDateFormat(getString(R.string.item_view_service_date_format_result));
            try {
                Date startDate = inputFormat.parse(start_date);

                DateFormat outputFormat = new SimpleDateFormat(getString(R.string.item_view_service_date_format), Locale.US);
                String displayStartDateString = outputFormat.format(startDate.getTime());

                // The time is padded to two digits, so hour 9 and minute 5 appear as "09:05" after
                // the date.
                viewHolder.dateNoteText.setText(String.format(Locale.getDefault(), "%s | %s", displayStartDateString, String.format(Locale.getDefault(), "%02d:%02d", selectedHour, selectedMinute)));
            } catch (ParseException e) {
                Log.e("DateTime", "Parsing ISO8601 datetime failed", e);
            }
        }
        else {
            viewHolder.dateIcon.setVisibility(View.GONE);
            viewHolder.dateNoteText.setVisibility(View.GONE);
        }

        // The extra-services list is shown only when the item allows added services and carries a
        // list. The adapter receives the item and this fragment.
        if (item.add_service && item.listCourrierServices != null) {
            mItemCourrierServiceAdapter = new ItemCourrierServiceAdapter(item, this);
            viewHolder.serviceList.setAdapter(mItemCourrierServiceAdapter);
            LinearLayoutManager mLayoutManager = new LinearLayoutManager(getContext(), LinearLayoutManager.VERTICAL, false);
            viewHolder.serviceList.setLayoutManager(mLayoutManager);
            viewHolder.courrierService.setVisibility(View.VISIBLE);
        }

        // The form is added through the child fragment manager into R.id.container_form. The form
        // label and divider are shown only in that case.
        if (item.form_view_uid != null) {
            formViewFragment = FormViewFragment.newInstanceService(1, item.form_view_uid);
            FragmentTransaction ft = getChildFragmentManager().beginTransaction();
            ft.add(R.id.container_form, formViewFragment);
            ft.commit();
            viewHolder.containerFormLabel.setVisibility(View.VISIBLE);
            viewHolder.containerFormLine.setVisibility(View.VISIBLE);
        }
        else {
            viewHolder.containerFormLabel.setVisibility(View.GONE);
            viewHolder.containerFormLine.setVisibility(View.GONE);
        }

        // Builds the unit price text as the currency followed by the number in the default locale.
        // For example, 150000 in an English locale becomes "150,000".
        String total_price = String.format(Locale.getDefault(),
                "%s %s",
                cart.currency,
                NumberFormat.getNumberInstance(java.util.Locale.getDefault()).format(cart.total_item));

        // Only styles 1 and 2 set the per-night or per-day label. For any other style the label
        // keeps its layout text.
        if (item.style == 1){
            viewHolder.totalItemLabelView.setText(String.format(Locale.getDefault(),
                    getString(R.string.cart_service_total_item_with_night), total_price, cart.days));
        }
        else if (item.style == 2){
            viewHolder.totalItemLabelView.setText(String.format(Locale.getDefault(),
                    getString(R.string.cart_service_total_item_with_day), total_price, cart.days));
        }

        // The item subtotal is the unit price times the days, so 150000 for 3 days shows as
        // 450,000 in an English locale.
        viewHolder.totalItemView.setText(NumberFormat.getNumberInstance(java.util.Locale.getDefault()).format(cart.total_item * cart.days));
        viewHolder.totalItemCurrencyView.setText(cart.currency);
    }

    /**
     * Shows the order fee row only when the cart's service fee is positive and stores that fee for
     * the total calculations. It also labels the checkout button with the server's text_buy when
     * one is present.
     */
    private void loadCart() {
        if (cart.order_fee_service > 0){
            order_fee = cart.order_fee_service;
            viewHolder.orderFeeLabelView.setVisibility(View.VISIBLE);
            viewHolder.orderFeeCurrencyView.setVisibility(View.VISIBLE);
            viewHolder.orderFeeView.setVisibility(View.VISIBLE);
            viewHolder.orderFeeView.setText(NumberFormat.getNumberInstance(Locale.getDefault()).format(order_fee));
            viewHolder.orderFeeCurrencyView.setText(cart.currency);
        }
        else{
            order_fee = 0;
            viewHolder.orderFeeLabelView.setVisibility(View.GONE);
            viewHolder.orderFeeCurrencyView.setVisibility(View.GONE);
            viewHolder.orderFeeView.setVisibility(View.GONE);
        }

        if (cart.text_buy != null){
            viewHolder.checkoutButton.setText(cart.text_buy);
        }
        else {
            viewHolder.checkoutButton.setText(getContext().getString(R.string.cart_button_checkout_service));
        }
    }

    /**
     * The voucher section is shown only when the cart's discount_flag is exactly 1.
     */
    private void setUseDiscount() {
        if (cart.discount_flag == 1) {
            viewHolder.discountLayout.setVisibility(View.VISIBLE);
        }
        else {
            viewHolder.discountLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Sends the voucher check only when the device is online and the user is logged in. Otherwise
     * it shows a toast and leaves the totals as they are.
     */
    private void checkDiscount() {
        if (FunctionsGlobal.isOnline(getActivity())) {
            if (prefManager.isLoggedIn()) {
                checkDiscountOnline();
            } else {
                Toast.makeText(getContext(), R.string.not_login_error, Toast.LENGTH_SHORT).show();
            }
        } else {
            Toast.makeText(getContext(), R.string.no_connection_error, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * The apply button is disabled while the check is in flight. Every reply path, including a
     * JSON parse failure and a network error, enables it again.
     */
    private void checkDiscountOnline() {
        viewHolder.discountTypeButton.setEnabled(false);

        strReq = new StringRequest(Request.Method.POST, ConstantsUrl.URL_CART_CHECK_DISCOUNT, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                Log.d(TAG, String.format("[%s][%s] %s", TAG_CHECK_DISCOUNT, ConstantsTag.TAG_LOG_RESPONSE, response));

                try {
                    JSONObject jsonObject = new JSONObject(response);
                    if (!jsonObject.getBoolean(ConstantsTag.TAG_ERROR)) {
                        // A reply without a discount object changes nothing.
                        if (!jsonObject.isNull(TAG_DISCOUNT)) {
                            JSONObject jsonObjectDiscount = jsonObject.getJSONObject(TAG_DISCOUNT);

                            // The code and note come from the server reply, and a missing voucher
                            // value counts as 0, which setTotalPriceDiscount treats as no
                            // discount. The button stays hidden until the user edits the field
                            // again.
                            discount_code = null;
                            String discount_note = null;

                            if (!jsonObjectDiscount.isNull(TAG_VOUCHER_CODE)){
                                discount_code = jsonObjectDiscount.getString(TAG_VOUCHER_CODE);
                            }
                            if (!jsonObjectDiscount.isNull(TAG_VOUCHER_NOTE)){
                                discount_note = jsonObjectDiscount.getString(TAG_VOUCHER_NOTE);
                            }

                            viewHolder.discountInfoView.setText(discount_note);

                            discount_value = 0;
                            if (!jsonObjectDiscount.isNull(TAG_VOUCHER_VALUE)){
                                discount_value = jsonObjectDiscount.getInt(TAG_VOUCHER_VALUE);
                            }

                            setTotalPriceDiscount();

                            viewHolder.discountTypeButton.setVisibility(View.INVISIBLE);
                        }

                    } else {
                        String error_message = jsonObject.getString(ConstantsTag.TAG_ERROR_MESSAGE);

                        Log.e(TAG, String.format("[%s][%s] %s", TAG_CHECK_DISCOUNT, ConstantsTag.TAG_LOG_ERROR, error_message));

                        Toast.makeText(getContext(), error_message, Toast.LENGTH_SHORT).show();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                viewHolder.discountTypeButton.setEnabled(true);
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.e(TAG, String.format("[%s][%s] %s",TAG_CHECK_DISCOUNT, ConstantsTag.TAG_LOG_ERROR, error.getMessage()));
                viewHolder.discountTypeButton.setEnabled(true);
            }
        }) {

            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<String, String>();
                params.put(ConstantsTag.TAG_TOKEN, prefManager.getUserToken());
                params.put(ConstantsTag.TAG_HL, prefManager.getLanguage());
                params.put(TAG_APP_VIEW_UID, app_view_uid);
                // The total sent is the current cart.total_price plus the order fee, and the item
                // subtotal is sent next to it. Category is always sent as "1".
                params.put(TAG_TOTAL, String.valueOf(cart.total_price + order_fee));
                params.put(TAG_SUBTOTAL, String.valueOf(cart.total_item));
                params.put(TAG_CATEGORY, String.valueOf(1));
                params.put(TAG_VOUCHER_CODE, viewHolder.discountTypeText.getText().toString());
                params.put(TAG_PAYMENT_TYPE, String.valueOf(cart.payment_type_id));
                params.put(TAG_PAYMENT_TYPE_TYPE, String.valueOf(cart.payment_type_type));
                params.put(TAG_PARTNER_VIEW_UID, String.valueOf(cart.partner_view_uid));

                return params;
            }
        };

        // Adding request to request queue
        AppController.getInstance().addToRequestQueue(strReq, TAG_CHECK_DISCOUNT);
    }

    /**
     * Checks each precondition in order and stops at the first that fails: a loaded cart and item,
     * a form that validates when the item has one, an online device, a logged-in user, and a
     * chosen payment type.
     */
    private void checkout() {
        if (cart == null || item == null) {
            return;
        }
        if (item.form_view_uid != null) {
            if (formViewFragment == null || !formViewFragment.validate()) {
                return;
            }
        }

        String error_empty_form = getString(R.string.form_error_empty);

        if (FunctionsGlobal.isOnline(getActivity())) {
            if (prefManager.isLoggedIn()) {
                if (cart.payment_type_id != -1){
                    checkoutOnline();
                }
                else{
                    Toast.makeText(getContext(), R.string.cart_payment_type_not_select_payment_type, Toast.LENGTH_SHORT).show();
                }
            } else {
                Toast.makeText(getContext(), R.string.not_login_error, Toast.LENGTH_SHORT).show();
            }
        } else {
            Toast.makeText(getContext(), R.string.no_connection_error, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * The checkout button is disabled while the order is submitted. On success the matching order
     * screen opens and the host activity finishes. Every failure path enables the button again.
     */
    private void checkoutOnline() {
        viewHolder.checkoutButton.setEnabled(false);

        strReq = new StringRequest(Request.Method.POST, ConstantsUrl.URL_ORDER_CHECKOUT_SERVICE, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                Log.d(TAG, String.format("[%s][%s] %s", TAG_CHECKOUT_SERVICE, ConstantsTag.TAG_LOG_RESPONSE, response));

                try {
                    JSONObject jsonObject = new JSONObject(response);
                    if (!jsonObject.getBoolean(ConstantsTag.TAG_ERROR)) {
                        int status = jsonObject.getJSONObject(TAG_ORDER).getInt(TAG_STATUS);
                        // A waiting-payment order opens the payment check screen. An accepted
                        // order, or any other status, opens the order detail screen with the same
                        // order id.
                        if (status == Order.STATUS_WAITING_PAYMENT) {
                            Intent intent = new Intent(getContext(), OrderCheckPaymentActivity.class);
                            intent.putExtra(ConstantsExtras.EXTRA_SELECTED_ORDER_ID, jsonObject.getJSONObject(TAG_ORDER).getString(TAG_UNIQUE_ID));
                            startActivity(intent);
                        }
                        else if (status == Order.STATUS_ACCEPTED_PAYMENT) {
                            Intent intent = new Intent(getContext(), OrderDetailActivity.class);
                            intent.putExtra(ConstantsExtras.EXTRA_SELECTED_ORDER_ID, jsonObject.getJSONObject(TAG_ORDER).getString(TAG_UNIQUE_ID));
                            startActivity(intent);
                        }
                        else{
                            Intent intent = new Intent(getContext(), OrderDetailActivity.class);
                            intent.putExtra(ConstantsExtras.EXTRA_SELECTED_ORDER_ID, jsonObject.getJSONObject(TAG_ORDER).getString(TAG_UNIQUE_ID));
                            startActivity(intent);
                        }
                        getActivity().finish();
                    } else {
                        String error_message = jsonObject.getString(ConstantsTag.TAG_ERROR_MESSAGE);

                        Log.e(TAG, String.format("[%s][%s] %s",TAG_CHECKOUT_SERVICE, ConstantsTag.TAG_LOG_ERROR, error_message));

                        Toast.makeText(getContext(), error_message, Toast.LENGTH_SHORT).show();

                        viewHolder.checkoutButton.setEnabled(true);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    Toast.makeText(getContext(), e.getMessage(), Toast.LENGTH_SHORT).show();
                    viewHolder.checkoutButton.setEnabled(true);
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.e(TAG, String.format("[%s][%s] %s",TAG_CHECKOUT_SERVICE, ConstantsTag.TAG_LOG_ERROR, error.getMessage()));
                viewHolder.checkoutButton.setEnabled(true);
            }
        }) {

            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<String, String>();
                params.put(ConstantsTag.TAG_TOKEN, prefManager.getUserToken());
                params.put(ConstantsTag.TAG_HL, prefManager.getLanguage());
                params.put(TAG_ITEM_VIEW_UID, view_uid);
                params.put(TAG_VARIANT_VIEW_UID, variant_view_uid);

                // Styles 1 and 2 send a date range, style 3 sends a start date with the hour and
                // minute, and other styles send no booking time.
                if (item.style == 1 ||
                        item.style == 2) {
                    params.put(TAG_START_DATE, start_date);
                    params.put(TAG_END_DATE, end_date);
                }
                else if (item.style == 3) {
                    params.put(TAG_START_DATE, start_date);
                    params.put(TAG_HOUR, String.valueOf(selectedHour));
                    params.put(TAG_MINUTE, String.valueOf(selectedMinute));
                }

                params.put(TAG_NOTE, viewHolder.noteText.getText().toString());
                if (cart.payment_type_id != -1){
                    params.put(TAG_PAYMENT_TYPE, String.valueOf(cart.payment_type_id));
                    params.put(TAG_PAYMENT_TYPE_TYPE, String.valueOf(cart.payment_type_type));
                }
                else{
                    params.put(TAG_PAYMENT_TYPE, String.valueOf(cart.payment_type_id));
                }

                // The voucher is sent only after a successful check has set discount_code.
                if (discount_code != null){
                    params.put(TAG_VOUCHER_CODE, discount_code);
                }

                // The app id is read from a string resource, unlike app_view_uid, which comes from
                // the intent.
                params.put(ConstantsTag.TAG_APPUID, getString(R.string.app_view_uid));

                // The form answers go into one JSON object keyed by each line's label, so a later
                // line with the same label replaces an earlier one. A text view is stored only
                // when it is non-empty. A spinner stores its selected item, a switch stores "1" or
                // "0", and a checkbox line stores its joined result when that is non-empty.
                if (item.form_view_uid != null) {
                    Form form = formViewFragment.getForm();
                    JSONObject jsonObjectForm = new JSONObject();
                    try {
                        for (FormLine line : form.lines) {
                            if (line.valueView != null && line.valueView instanceof TextView) {
                                if (((TextView) line.valueView).getText().length() > 0) {
                                    if (line.valueView instanceof TextView) {
                                        // a location line keeps its value in the view's tag
                                        if (line.type == FormLine.TYPE_LOCATION) {

                                            jsonObjectForm.put(line.label, ((TextView) line.valueView).getTag().toString());
                                        } else {
                                            jsonObjectForm.put(line.label, ((TextView) line.valueView).getText().toString());
                                        }
                                    }
                                }
                            }
                            // Switch is itself a TextView subclass, so a switch with text is first
                            // stored by the branch above, and the check below then replaces that
                            // value with "1" or "0".
                            if (line.valueView instanceof Spinner) {
                                jsonObjectForm.put(line.label, ((Spinner) line.valueView).getSelectedItem().toString());
                            }
                            if (line.valueView instanceof Switch) {
                                jsonObjectForm.put(line.label, (((Switch) line.valueView).isChecked()) ? "1" : "0");
                            }
                            if (line.type == FormLine.TYPE_CHECKBOX && line.checkBoxes != null) {
                                String values = line.getCheckBoxResult();
                                if (values != null && values.length() > 0) {
                                    jsonObjectForm.put(line.label, values);
                                }
                            }
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    params.put(TAG_FORM_DATA, jsonObjectForm.toString());
                }

                // session_code is set in onCreateView before the first fetch, so it is present
                // whenever a cart was loaded.
                if (session_code != null) {
                    params.put(TAG_SESSION_CODE, session_code);
                }

                // Only services with a quantity above 0 are listed, and the key is left out when
                // none are chosen. For example, quantities 0 and 2 send a one-element array whose
                // qty is "2".
                if (item.add_service && item.listCourrierServices != null) {
                    JSONArray jsonArrayServices = new JSONArray();
                    boolean add = false;
                    try {
                        for (ListCourrierService listCourrierService : item.listCourrierServices) {
                            if (listCourrierService.qty > 0) {
                                add = true;

                                JSONObject jsonObjectServices = new JSONObject();
                                jsonObjectServices.put(TAG_SERVICE_VIEW_UID, listCourrierService.view_uid);
                                jsonObjectServices.put(TAG_QTY, String.valueOf(listCourrierService.qty));

                                jsonArrayServices.put(jsonObjectServices);
                            }
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    if (add) {
                        params.put(TAG_SERVICES, jsonArrayServices.toString());
                    }
                }

                return params;
            }
        };

        // Adding request to request queue
        AppController.getInstance().addToRequestQueue(strReq, TAG_CHECKOUT_SERVICE);
    }

    /**
     * Recomputes cart.total_price as the unit price times the days plus each chosen service's
     * price times its quantity. For example, 150000 × 2 + 20000 × 2 = 340000, shown as 345000 with
     * a 5000 fee. When voucher text is present, it sends a new voucher check instead of showing
     * the total, and the reply then updates the display through setTotalPriceDiscount.
     */
    public void setTotalPrice() {
        cart.total_price = cart.total_item * cart.days;
        if (item != null && item.add_service && item.listCourrierServices != null) {
            for (ListCourrierService listCourrierService : item.listCourrierServices) {
                if (listCourrierService.qty > 0) {
                    cart.total_price += listCourrierService.price * listCourrierService.qty;
                }
            }
        }

        if (viewHolder.discountTypeText.getText().length() > 0){
            checkDiscount();
        }
        else{
            viewHolder.totalPriceView.setText(NumberFormat.getNumberInstance(java.util.Locale.getDefault()).format(cart.total_price + order_fee));
            viewHolder.totalPriceCurrencyView.setText(cart.currency);

            viewHolder.totalPrice.setText(NumberFormat.getNumberInstance(java.util.Locale.getDefault()).format(cart.total_price + order_fee));
            viewHolder.currencyPrice.setText(cart.currency);
        }
    }

    /**
     * Uses the same base total as setTotalPrice and subtracts the voucher only when both the code
     * and a positive value are set. For example, 340000 − 25000 = 315000, and the discount row
     * shows -25,000. The fee is then added to both total displays.
     */
    public void setTotalPriceDiscount() {
        cart.total_price = cart.total_item * cart.days;
        if (item != null && item.add_service && item.listCourrierServices != null) {
            for (ListCourrierService listCourrierService : item.listCourrierServices) {
                if (listCourrierService.qty > 0) {
                    cart.total_price += listCourrierService.price * listCourrierService.qty;
                }
            }
        }
        if (discount_code != null && discount_value > 0) {
            cart.total_price -= discount_value;
            viewHolder.discountLabelView.setVisibility(View.VISIBLE);
            viewHolder.discountCurrencyView.setVisibility(View.VISIBLE);
            viewHolder.discountView.setVisibility(View.VISIBLE);
            viewHolder.discountView.setText(NumberFormat.getNumberInstance(Locale.getDefault()).format(discount_value * -1));
            viewHolder.discountCurrencyView.setText(cart.currency);
        } else {
            viewHolder.discountLabelView.setVisibility(View.GONE);
            viewHolder.discountCurrencyView.setVisibility(View.GONE);
            viewHolder.discountView.setVisibility(View.GONE);
        }

        viewHolder.totalPriceView.setText(NumberFormat.getNumberInstance(java.util.Locale.getDefault()).format(cart.total_price + order_fee));
        viewHolder.totalPriceCurrencyView.setText(cart.currency);

        viewHolder.totalPrice.setText(NumberFormat.getNumberInstance(java.util.Locale.getDefault()).format(cart.total_price + order_fee));
        viewHolder.currencyPrice.setText(cart.currency);
    }

    @Override
    public void onStop() {
        if (strReq != null) {
            strReq.cancel();
        }
        super.onStop();
    }

    @Override
    public void onResume() {
        super.onResume();

        if (cart != null) {
            viewHolder.toolbarText.setText(getString(R.string.cart_service_view_title));

            loadPaymentType();
            setUseDiscount();
            setTotalPrice();
        }
    }

    @Override
    public void onDestroyView() {
        if (backStackChangedListener != null) {
            getActivity().getSupportFragmentManager().removeOnBackStackChangedListener(backStackChangedListener);
            backStackChangedListener = null;
        }
        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        isFirst = true;
    }

    /**
     * Adds PaymentTypeFragment over this fragment in the activity's container and puts it on the
     * back stack. Pressing back pops it, which fires the listener that refreshes this screen.
     */
    private void openPaymentType() {
        FunctionsGlobal.HideSoftKeyboard(getActivity());

        FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();
        Fragment fragment = new PaymentTypeFragment();
        ft.setCustomAnimations(R.anim.basic_animation_enter,
                R.anim.basic_animation_leave,
                R.anim.basic_animation_leave_back,
                R.anim.basic_animation_enter_back);
        ft.add(R.id.container, fragment);
        ft.addToBackStack(fragment.getClass().getName());
        ft.commit();
    }

    /**
     * Leaves the previous text in place while the cart has no payment title.
     */
    private void loadPaymentType() {
        if (cart.payment_type_title != null) {
            viewHolder.paymentTypeText.setText(cart.payment_type_title);
        }
    }

    /**
     * Looks up the cart screen's views once. The toolbar title comes from the host activity's
     * layout, and every other view comes from this fragment's layout.
     */
    public static class ViewHolder {
        public final TextView toolbarText;

        public final EditText noteText;
        public final Button checkoutButton;

        public final TextInputLayout paymentTypeLayout;
        public final AppCompatEditText paymentTypeText;
        public final Button paymentTypeButton;

        public final LinearLayout discountLayout;
        public final EditText discountTypeText;
        public final Button discountTypeButton;
        public final TextView discountInfoView;

        public final ImageView partnerPhoto;
        public final TextView partnerName;

        public final ImageView image;
        public final TextView titleText;
        public final TextView dateNoteText;
        public final ImageView dateIcon;
        public final TextView variantNameText;
        public final TextView containerFormLabel;
        public final View containerFormLine;

        public final TextView totalPrice;
        public final TextView currencyPrice;

        public final TextView totalPriceLabelView;
        public final TextView totalItemLabelView;
        public final TextView totalItemView;
        public final TextView totalItemCurrencyView;
        public final TextView totalPriceView;
        public final TextView totalPriceCurrencyView;
        public final TextView discountView;
        public final TextView discountCurrencyView;
        public final TextView discountLabelView;
        public final TextView orderFeeView;
        public final TextView orderFeeCurrencyView;
        public final TextView orderFeeLabelView;

        public final LinearLayout courrierService;
        public final RecyclerView serviceList;

        public ViewHolder(View v, Activity activity) {
            // The toolbar belongs to the host activity, so its title is shared with any other
            // fragment shown in that activity.
            toolbarText = activity.findViewById(R.id.toolbar_title);

            noteText = v.findViewById(R.id.note);
            checkoutButton = v.findViewById(R.id.button_checkout);

            paymentTypeLayout = v.findViewById(R.id.input_payment_type_layout);
            paymentTypeText = v.findViewById(R.id.payment);
            paymentTypeButton = v.findViewById(R.id.cart_payment_type_button);

            discountLayout = v.findViewById(R.id.discount_layout);
            discountTypeText = v.findViewById(R.id.discount);
            discountTypeButton = v.findViewById(R.id.cart_discount_type_button);
            discountInfoView = v.findViewById(R.id.discount_info);

            partnerPhoto = v.findViewById(R.id.partner_photo);
            partnerName = v.findViewById(R.id.partner_name);

            image = v.findViewById(R.id.image);
            titleText = v.findViewById(R.id.item_title);
            dateNoteText = v.findViewById(R.id.date_note);
            dateIcon = v.findViewById(R.id.date_icon);
            variantNameText = v.findViewById(R.id.variant_name);
            containerFormLabel = v.findViewById(R.id.container_form_label);
            containerFormLine = v.findViewById(R.id.container_form_line);

            totalPrice = v.findViewById(R.id.total);
            currencyPrice = v.findViewById(R.id.total_currency);

            totalPriceLabelView = v.findViewById(R.id.total_price_label);
            totalItemLabelView = v.findViewById(R.id.total_item_label);
            totalItemView = v.findViewById(R.id.total_item);
            totalItemCurrencyView = v.findViewById(R.id.total_item_currency);
            totalPriceView = v.findViewById(R.id.total_price);
            totalPriceCurrencyView = v.findViewById(R.id.total_price_currency);
            discountView = v.findViewById(R.id.discount_value);
            discountCurrencyView = v.findViewById(R.id.discount_currency);
            discountLabelView = v.findViewById(R.id.discount_label);
            orderFeeView = v.findViewById(R.id.order_fee_value);
            orderFeeCurrencyView = v.findViewById(R.id.order_fee_currency);
            orderFeeLabelView = v.findViewById(R.id.order_fee_label);

            courrierService = v.findViewById(R.id.courrier_service);
            serviceList = v.findViewById(R.id.service_list);
        }
    }
}
