/*
 * Loads a shopping cart from the server, lets the user choose a shipping method, service, payment
 * type, voucher and dropship details, keeps the price breakdown on screen in step with those
 * choices, and posts the order. onCreateView reads origin and partner ids from the host activity's
 * intent, wires the listeners in init, and fetches the cart only on the first creation of this
 * instance. The response builds the Cart object that the other methods share and hands it to
 * CartActivity. The picker screens replace this fragment in R.id.container, so onResume redraws
 * every section from cart whenever the view comes back. Totals flow from setTotalItem through
 * setFreightCharge and setTotalPrice to setTotalPriceDiscount, sharing order_fee and the discount
 * fields, and checkoutOnline posts everything and opens the order screen the server's reply
 * selects.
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
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatEditText;
import androidx.core.graphics.drawable.RoundedBitmapDrawable;
import androidx.core.graphics.drawable.RoundedBitmapDrawableFactory;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.BitmapImageViewTarget;
import com.google.android.material.textfield.TextInputLayout;
import com.renberel.kiospasjambi.R;
import com.renberel.kiospasjambi.act.cart.CartActivity;
import com.renberel.kiospasjambi.act.order.OrderCheckPaymentActivity;
import com.renberel.kiospasjambi.act.order.OrderDetailActivity;
import com.renberel.kiospasjambi.act.order.OrderPaymentInfoActivity;
import com.renberel.kiospasjambi.act.user.AddressUpdateActivity;
import com.renberel.kiospasjambi.adapter.cart.CartItemsAdapter;
import com.renberel.kiospasjambi.helper.AppController;
import com.renberel.kiospasjambi.helper.Log;
import com.renberel.kiospasjambi.helper.PrefManager;
import com.renberel.kiospasjambi.helper.utility.ConstantRequests;
import com.renberel.kiospasjambi.helper.utility.ConstantsExtras;
import com.renberel.kiospasjambi.helper.utility.ConstantsTag;
import com.renberel.kiospasjambi.helper.utility.ConstantsUrl;
import com.renberel.kiospasjambi.helper.utility.CustomColor;
import com.renberel.kiospasjambi.helper.utility.FunctionsGlobal;
import com.renberel.kiospasjambi.model.Cart;
import com.renberel.kiospasjambi.model.Expedition;
import com.renberel.kiospasjambi.model.Order;
import com.renberel.kiospasjambi.widget.dialog.OrderDriverFindFragment;

import java.text.NumberFormat;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Null-condition inspections are suppressed for the whole class. Methods such as getActivity(),
 * getContext() and cart are dereferenced directly throughout, so the code assumes the fragment is
 * attached and, for the remaining click handlers and every price method, that the first cart
 * response has already arrived.
 */
@SuppressWarnings("ConstantConditions")
public class CartFragment extends Fragment {
    private static final String TAG = "CartFragment";
    private ViewHolder viewHolder;
    private PrefManager prefManager;

    /**
     * Bundle key under which onSaveInstanceState stores the scroll view's {x, y} offsets and
     * onViewStateRestored reads them back.
     */
    private static final String SCROLL_POSITION = "SCROLL_POSITION";

    /**
     * The TAG_* strings that follow are form-parameter names sent in POST bodies and JSON field
     * names read from responses. Changing a value changes the wire format, so each must keep
     * matching what the server sends and expects.
     */
    private static final String TAG_APP_VIEW_UID = "app_view_uid";
    private static final String TAG_VALUE = "value";

    private static final String TAG_COURRIER_TYPE = "courrier_type";

    /**
     * Used both as a log label and as the request-queue tag for the voucher check.
     */
    private static final String TAG_CHECK_DISCOUNT = "check_discount";

    private static final String TAG_ORDER = "order";
    private static final String TAG_PARENT_VIEW_UID = "parent_view_uid";
    private static final String TAG_PARTNER_VIEW_UID = "partner_view_uid";

    private static final String TAG_CHECKOUT = "checkout";
    private static final String TAG_CART = "cart";
    private static final String TAG_COURIER = "courier";
    private static final String TAG_EXPEDITION_TYPE = "expedition_type";
    private static final String TAG_PAYMENT_TYPE = "payment_type";
    private static final String TAG_PAYMENT_TYPE_TYPE = "payment_type_type";
    private static final String TAG_VOUCHER_CODE = "voucher_code";
    private static final String TAG_VIEW_UID = "view_uid";
    private static final String TAG_TITLE = "title";
    private static final String TAG_IMAGE = "image";
    private static final String TAG_CURRENCY = "currency";
    private static final String TAG_PRICE = "price";
    private static final String TAG_QTY = "qty";
    private static final String TAG_WEIGHT = "weight";
    private static final String TAG_VARIANT_VIEW_UID = "variant_view_uid";
    private static final String TAG_NOTE = "note";
    private static final String TAG_STATUS = "status";

    /**
     * Courier-only fields, sent at checkout when the chosen service is of type 1 and has courier
     * data.
     */
    private static final String TAG_MOCK_LOCATION = "mock_location";
    private static final String TAG_SERVICES = "services";

    private static final String TAG_CATEGORY = "category";
    private static final String TAG_SUBTOTAL = "subtotal";

    private static final String TAG_ORIGIN_PROVINCE = "origin_province";
    private static final String TAG_ORIGIN_CITY = "origin_city";
    private static final String TAG_ORIGIN_LAT = "origin_lat";
    private static final String TAG_ORIGIN_LNG = "origin_lng";
    private static final String TAG_ORIGIN_ADDRESS = "origin_address";
    private static final String TAG_DESTINATION_LAT = "destination_lat";
    private static final String TAG_DESTINATION_LNG = "destination_lng";
    private static final String TAG_DESTINATION_ADDRESS = "destination_address";
    private static final String TAG_CUSTOMER_LAT = "customer_lat";
    private static final String TAG_CUSTOMER_LNG = "customer_lng";
    private static final String TAG_SCHEDULE_FLAG = "schedule_flag";
    private static final String TAG_DATE = "date";
    private static final String TAG_HOUR = "hour";
    private static final String TAG_MINUTE = "minute";
    private static final String TAG_TIMEZONE = "timezone";
    private static final String TAG_DRIVER_FLAG = "driver_flag";
    private static final String TAG_UNIQUE_ID = "unique_id";
    private static final String TAG_FORM_DATA = "form_data";

    /**
     * Read from the first entry of each service's cost array in viewExpeditionTypeOnline.
     */
    private static final String TAG_COST = "cost";
    private static final String TAG_ETD = "etd";

    /**
     * Dropship fields are sent only when the cart reports use_dropship == 1.
     */
    private static final String TAG_USE_DROPSHIP_FLAG = "use_dropship_flag";
    private static final String TAG_DROPSHIP_PHONE = "dropship_phone";
    private static final String TAG_DROPSHIP_NAME = "dropship_name";
    private static final String TAG_SESSION_CODE = "session_code";

    private static final String TAG_ADDRESS = "address";

    /**
     * Fields of the discount object in the voucher-check reply; a null voucher_value is read as 0.
     */
    private static final String TAG_DISCOUNT = "discount";
    private static final String TAG_VOUCHER_NOTE = "voucher_note";
    private static final String TAG_VOUCHER_VALUE = "voucher_value";
    private static final String TAG_COSTS = "costs";

    private static final String TAG_VIEW_EXPEDITION_TYPE = "view_expedition_type";
    private static final String TAG_EXP_TYPE = "exp_type";
    private static final String TAG_EXP_VIEW_UID = "exp_view_uid";
    private static final String TAG_DESTINATION_NAME = "destination_name";
    private static final String TAG_TOTAL = "total";
    private static final String TAG_ORIGIN = "origin";
    private static final String TAG_ORIGIN_DISTRICT = "origin_district";
    private static final String TAG_ORIGIN_NAME = "origin_name";
    private static final String TAG_DESTINATION = "destination";
    private static final String TAG_CODE = "code";
    private static final String TAG_SERVICE = "service";
    private static final String TAG_TYPE = "type";
    private static final String TAG_VIEW_CART = "view_cart";
    /**
     * Optional cart field whose text replaces the checkout button label.
     */
    private static final String TAG_TEXT_CHECKOUT = "text_checkout";

    /**
     * Taken from the host intent and sent with the cart view and voucher check requests.
     */
    private String app_view_uid;

    /**
     * Set only by a successful voucher check and cleared on every edit of the voucher field. A
     * non-null discount_code is what makes checkout send the voucher, and setTotalPriceDiscount
     * subtracts discount_value only while the code is non-null and the value is above 0.
     */
    private String discount_code;
    private int discount_value;

    /**
     * Guards the first cart fetch. Returning from a picker on the back stack keeps this instance
     * but recreates its view, so without this flag onCreateView would refetch the cart and discard
     * the choices held in it. onDestroy sets it back to true.
     */
    private Boolean isFirst = true;

    /**
     * Null until the first cart response; onResume skips its redraw while it is null, the checkout,
     * address, expedition, service, payment and voucher handlers refetch or skip, and the price
     * methods read it without a check.
     */
    private Cart cart;
    /**
     * Kept in a field so the server label survives view recreation; loadCheckoutButton reapplies
     * it.
     */
    private String checkoutText;
    /**
     * Extra fee shown on its own line and added on top of cart.total_price for the displayed total
     * and the total sent at checkout. loadCartExpedition picks it from the cart, and the price
     * methods force any value that is not positive to 0.
     */
    private int order_fee;

    /**
     * Origin ids from the intent, -1 when the extra is absent and sent to the server as "-1".
     * origin_district and origin_name are copied into the cart as the origin used for
     * shipping-cost lookups.
     */
    private int origin_province;
    private int origin_city;
    private int origin_district;
    private String origin_name;

    /**
     * Created once per fragment instance on its first view as "<current millis>_<random 0..9999>",
     * for example "<millis>_4821", and sent with checkout so that requests from this cart screen
     * share one code.
     */
    private String session_code;

    /**
     * From the intent; a null value is sent as the text "null" because String.valueOf of a null
     * object returns "null". A non-null partner_view_uid also makes loadItems load the partner
     * photo from the user-photo URL instead of the app icon URL.
     */
    private String parent_view_uid;
    private String partner_view_uid;

    /**
     * Holds only the request created most recently; each online call overwrites it, onStop cancels
     * just this one, and loadItems hands the current value to the item adapter.
     */
    private StringRequest strReq;
    /**
     * True from the moment checkoutOnline queues its request until a response, parse failure or
     * network error comes back; read from outside through isOnBuyRequest.
     */
    private boolean onBuyRequest = false;

    /**
     * Fragments need a public no-argument constructor so the framework can recreate them.
     */
    public CartFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstance) {

        // The holder is built before init runs, because init wires listeners onto the views it
        // caches.
        View rootView = inflater.inflate(R.layout.fragment_cart, container, false);
        viewHolder = new ViewHolder(rootView, getActivity());
        // Stores the holder on the root view so it can be fetched back from the view itself.
        rootView.setTag(viewHolder);

        // Reads the host activity's launch intent rather than fragment arguments, so every
        // instance in that activity sees the same origin and partner ids.
        Intent intent = getActivity().getIntent();
        app_view_uid = intent.getStringExtra(ConstantsExtras.EXTRA_SELECTED_APP_VIEW_ID);

        origin_province = intent.getIntExtra(ConstantsExtras.EXTRA_SELECTED_LIST_ORIGIN_PROVINCE, -1);
        origin_city = intent.getIntExtra(ConstantsExtras.EXTRA_SELECTED_LIST_ORIGIN_CITY, -1);
        origin_district = intent.getIntExtra(ConstantsExtras.EXTRA_SELECTED_LIST_ORIGIN_DISTRICT, -1);
        origin_name = intent.getStringExtra(ConstantsExtras.EXTRA_SELECTED_LIST_ORIGIN_NAME_DISTRICT);

        parent_view_uid = intent.getStringExtra(ConstantsExtras.EXTRA_SELECTED_LIST_PARENT_ID);
        partner_view_uid = intent.getStringExtra(ConstantsExtras.EXTRA_SELECTED_LIST_PARTNER_ID);

        // Reset on every view creation; onResume recomputes it through loadCartExpedition once
        // cart exists.
        order_fee = 0;

        init();

        // On a recreated view cart already exists and onResume redraws it, so only the first
        // creation fetches.
        if (isFirst) {
            isFirst = false;

            // Built before viewCart so checkout always has a code within this instance.
            session_code = System.currentTimeMillis() + "_" + (int) (Math.random() * 10000.0);

            viewCart();
        }

        return rootView;
    }

    /**
     * Only a successful return from the address editor refetches the address; a cancelled edit or
     * any other request code leaves the cart as it was.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == ConstantRequests.REQUEST_CART_UPDATE_ADDRESS && resultCode == Activity.RESULT_OK) {
            viewAddress();
        }
    }

    /**
     * Wires every listener and applies the custom colors. Nothing here reads cart directly, but
     * most listeners do when they fire, so they assume the cart response has arrived.
     */
    private void init() {
        prefManager = new PrefManager(getContext());

        // toolbar
        viewHolder.toolbarText.setText(getString(R.string.cart_view_title));
        // When the chosen service is of type 1, the address comes from the expedition flow, so the
        // button reopens the expedition picker; loadAddress likewise shows the courier destination
        // address in that case. Otherwise the address editor opens and its result is handled in
        // onActivityResult.
        viewHolder.updateAddressButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (cartMissing()) {
                    return;
                }
                if (cart.expedition != null && cart.expeditionType != null && cart.expeditionType.type == Expedition.TYPE_COURRIER) {
                    openExpedition();
                } else {
                    Intent intent = new Intent(getContext(), AddressUpdateActivity.class);
                    startActivityForResult(intent, ConstantRequests.REQUEST_CART_UPDATE_ADDRESS);
                }
            }
        });

        viewHolder.expeditionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!cartMissing()) {
                    openExpedition();
                }
            }
        });

        viewHolder.expeditionTypeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!cartMissing()) {
                    openExpeditionType();
                }
            }
        });

        viewHolder.checkoutButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!cartMissing()) {
                    checkout();
                }
            }
        });

        // Name and phone fields are enabled only while the dropship box is checked; checkout still
        // sends any text they hold.
        viewHolder.useDropshipCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                viewHolder.dropshipNameLayout.setEnabled(isChecked);
                viewHolder.dropshipPhoneLayout.setEnabled(isChecked);
            }
        });

        // If the box is already unchecked, setChecked(false) fires no change event, so both
        // layouts are also disabled explicitly to fix the starting state.
        viewHolder.useDropshipCheck.setChecked(false);
        viewHolder.dropshipNameLayout.setEnabled(false);
        viewHolder.dropshipPhoneLayout.setEnabled(false);

        viewHolder.paymentTypeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!cartMissing()) {
                    openPaymentType();
                }
            }
        });

        // Any edit makes the previously validated voucher stale, so the code and value are cleared
        // and the totals redrawn without a discount. The apply button is shown only while there is
        // text; INVISIBLE keeps its space so the row does not jump. The redraw reads cart, so it
        // is skipped until the cart loads.
        viewHolder.discountTypeText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                if (s.length() > 0) {
                    viewHolder.discountTypeButton.setVisibility(View.VISIBLE);
                } else {
                    viewHolder.discountTypeButton.setVisibility(View.INVISIBLE);
                }

                discount_code = null;
                discount_value = 0;

                if (cart != null) {
                    setTotalPriceDiscount();
                }
            }
        });

        viewHolder.discountTypeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!cartMissing()) {
                    checkDiscount();
                }
            }
        });

        // Copies the note into cart.note only when non-empty, so clearing the field keeps the last
        // non-empty value in cart.note. Checkout sends the field's text directly. loadNote setting
        // the text also fires this watcher.
        viewHolder.noteView.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                if (s.length() > 0) {
                    cart.note = viewHolder.noteView.getText().toString();
                }
            }
        });

        // The custom colors apply to the buttons and to every price and total label, so adding a
        // new total view means coloring it here too.
        CustomColor.changeTextColor(getContext(), viewHolder.expeditionButton);
        CustomColor.changeTextColor(getContext(), viewHolder.expeditionTypeButton);
        CustomColor.changeTextColor(getContext(), viewHolder.paymentTypeButton);
        CustomColor.changeTextColor(getContext(), viewHolder.discountTypeButton);

        CustomColor.changeTextColor(getContext(), viewHolder.totalPriceLabelView);
        CustomColor.changeTextColor(getContext(), viewHolder.totalPriceCurrencyView);
        CustomColor.changeTextColor(getContext(), viewHolder.totalPriceView);
        CustomColor.changeTextColor(getContext(), viewHolder.totalPrice);
        CustomColor.changeTextColor(getContext(), viewHolder.currencyPrice);

        CustomColor.changeTextColor(getContext(), viewHolder.partnerCityName);
        CustomColor.changeBackgroundColor(getContext(), viewHolder.checkoutButton);
    }

    /**
     * On the first creation cart is still null because the cart request is asynchronous; the
     * response does the first draw. On later returns from the pickers every section is rebuilt
     * from cart. loadCartExpedition runs first because it sets order_fee, which the totals redrawn
     * by loadItems then use, and setUseDropship depends on the chosen service type.
     */
    @Override
    public void onResume() {
        super.onResume();

        if (cart != null) {
            loadCartExpedition();
            loadAddress();
            loadNote();
            loadItems();
            setUseExpedition();
            setUseDropship();
            setUseDiscount();
            loadPaymentType();
            loadCheckoutButton();
        }
    }

    /**
     * Shows the chosen expedition and picks order_fee. For service type 1 or 2 the service picker
     * is hidden; otherwise it is shown and filled when a service exists. The freight line is
     * redrawn whenever a service is set. setFreightCharge runs here while order_fee is still 0, so
     * its totals omit the fee; the loadItems call that follows in onResume redraws them with the
     * fee chosen below.
     */
    private void loadCartExpedition() {
        viewHolder.expeditionText.setText(cart.expedition);

        order_fee = 0;

        if (cart.expedition != null && cart.expeditionType != null && (cart.expeditionType.type == Expedition.TYPE_COD || cart.expeditionType.type == Expedition.TYPE_COURRIER)) {
            viewHolder.expeditionTypeFrame.setVisibility(View.GONE);

            // payment type
            viewHolder.paymentTypeView.setVisibility(View.VISIBLE);
            viewHolder.paymentTypeLayout.setVisibility(View.VISIBLE);
            viewHolder.paymentTypeButton.setVisibility(View.VISIBLE);

            // setFreightCharge reads cart.expeditionType.cost, so this path relies on the type
            // check above having found a service.
            setFreightCharge();
        } else {
            viewHolder.expeditionTypeFrame.setVisibility(View.VISIBLE);

            // payment type
            viewHolder.paymentTypeView.setVisibility(View.VISIBLE);
            viewHolder.paymentTypeLayout.setVisibility(View.VISIBLE);
            viewHolder.paymentTypeButton.setVisibility(View.VISIBLE);

            // With no service chosen yet, the freight line and its totals are left as they are.
            if (cart.expeditionType != null) {
                viewHolder.expeditionTypeText.setText(cart.expeditionType.service);

                setFreightCharge();
            }
        }

        // Hidden by default and shown again only for a scheduled courier order below.
        viewHolder.noteExpeditionView.setVisibility(View.GONE);

        // Type 1 adds the courier's own fee, for example 2000 from order_fee_product_courrier plus
        // a 5000 additional_fee gives an order_fee of 7000; every other case uses
        // order_fee_product alone.
        if (cart.expeditionType != null && cart.expeditionType.type == Expedition.TYPE_COURRIER) {
            order_fee = cart.order_fee_product_courrier;

            if (cart.expeditionType != null && cart.expeditionType.courrier != null) {
                order_fee = order_fee + cart.expeditionType.courrier.additional_fee;

                // A schedule line is shown only when scheduleFlag is exactly "1" and both hour and
                // minute are present.
                if (cart.expeditionType.courrier.scheduleFlag != null &&
                        cart.expeditionType.courrier.scheduleFlag.equals("1") &&
                        cart.expeditionType.courrier.hour != null &&
                        cart.expeditionType.courrier.minute != null) {
                    // hour and minute are stored as strings and parsed here; a non-numeric value
                    // throws NumberFormatException.
                    String time = String.format(Locale.getDefault(), getString(R.string.order_detail_time_format),
                            Integer.parseInt(cart.expeditionType.courrier.hour),
                            Integer.parseInt(cart.expeditionType.courrier.minute));

                    viewHolder.noteExpeditionView.setVisibility(View.VISIBLE);
                    String schedule = cart.expeditionType.courrier.date + " " + time;
                    viewHolder.noteExpeditionView.setText(
                            String.format(Locale.getDefault(), getString(R.string.cart_expedition_schedule_expedition), schedule));
                }
            }
        } else {
            order_fee = cart.order_fee_product;
        }
    }

    /**
     * Only overwrites the field when a title exists, so with no payment type chosen the field
     * keeps whatever text it already had.
     */
    private void loadPaymentType() {
        if (cart.payment_type_title != null) {
            viewHolder.paymentTypeText.setText(cart.payment_type_title);
        }
    }

    /**
     * Replaces this fragment in R.id.container and adds the change to the back stack under the
     * class name, so back navigation returns here, recreates this view and runs onResume. The
     * keyboard is hidden first so it does not stay over the new screen.
     */
    private void openExpedition() {
        FunctionsGlobal.HideSoftKeyboard(getActivity());

        FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        CartExpeditionFragment expeditionFragment = new CartExpeditionFragment();
        fragmentTransaction.setCustomAnimations(R.anim.basic_animation_enter, R.anim.basic_animation_leave,
                R.anim.basic_animation_leave_back, R.anim.basic_animation_enter_back);
        fragmentTransaction.replace(R.id.container, expeditionFragment);
        fragmentTransaction.addToBackStack(expeditionFragment.getClass().getName());
        fragmentTransaction.commit();
    }

    /**
     * The service picker needs both an address (district_name) and a chosen expedition. A missing
     * address also opens the address editor, whose result is handled in onActivityResult; a
     * missing expedition only shows a toast.
     */
    private void openExpeditionType() {
        FunctionsGlobal.HideSoftKeyboard(getActivity());

        if (cart.district_name != null) {
            if (cart.expedition != null) {
                FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
                FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
                CartExpeditionTypeFragment expeditionTypeFragment = new CartExpeditionTypeFragment();
                fragmentTransaction.setCustomAnimations(R.anim.basic_animation_enter, R.anim.basic_animation_leave,
                        R.anim.basic_animation_leave_back, R.anim.basic_animation_enter_back);
                fragmentTransaction.replace(R.id.container, expeditionTypeFragment);
                fragmentTransaction.addToBackStack(expeditionTypeFragment.getClass().getName());
                fragmentTransaction.commit();
            } else {
                Toast.makeText(getContext(), R.string.cart_expedition_not_select_expedition, Toast.LENGTH_SHORT).show();
            }
        } else {
            Toast.makeText(getContext(), R.string.cart_expedition_not_select_address, Toast.LENGTH_SHORT).show();

            Intent intent = new Intent(getContext(), AddressUpdateActivity.class);
            startActivityForResult(intent, ConstantRequests.REQUEST_CART_UPDATE_ADDRESS);
        }
    }

    /**
     * Opens the payment picker with no preconditions; loadPaymentType shows its result when this
     * view comes back.
     */
    private void openPaymentType() {
        FunctionsGlobal.HideSoftKeyboard(getActivity());

        FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        PaymentTypeFragment paymentTypeFragment = new PaymentTypeFragment();
        fragmentTransaction.setCustomAnimations(R.anim.basic_animation_enter, R.anim.basic_animation_leave,
                R.anim.basic_animation_leave_back, R.anim.basic_animation_enter_back);
        fragmentTransaction.replace(R.id.container, paymentTypeFragment);
        fragmentTransaction.addToBackStack(paymentTypeFragment.getClass().getName());
        fragmentTransaction.commit();
    }

    /**
     * Gate for the voucher check: online and logged in, otherwise a toast. setTotalPrice also
     * calls this whenever the voucher field has text, so every total recalculation revalidates the
     * voucher with the server.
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
     * Disables the apply button until a reply arrives so the same voucher is not sent twice at
     * once. A successful reply with a discount object stores the code, note and value, redraws
     * totals through setTotalPriceDiscount and hides the button. A reply with a null discount
     * changes nothing, and a server error only shows its message.
     */
    private void checkDiscountOnline() {
        viewHolder.discountTypeButton.setEnabled(false);

        strReq = new StringRequest(Request.Method.POST,
                ConstantsUrl.URL_CART_CHECK_DISCOUNT, new Response.Listener<String>() {

            @Override
            public void onResponse(String response) {
                Log.d(TAG, String.format("[%s][%s] %s", TAG_CHECK_DISCOUNT, ConstantsTag.TAG_LOG_RESPONSE, response));

                try {
                    JSONObject jObj = new JSONObject(response);

                    // Check for error node in json
                    if (!jObj.getBoolean(ConstantsTag.TAG_ERROR)) {
                        if (!jObj.isNull(TAG_DISCOUNT)) {
                            JSONObject jDiscount = jObj.getJSONObject(TAG_DISCOUNT);

                            discount_code = !jDiscount.isNull(TAG_VOUCHER_CODE) ?
                                    jDiscount.getString(TAG_VOUCHER_CODE) : null;

                            String discount_note = !jDiscount.isNull(TAG_VOUCHER_NOTE) ?
                                    jDiscount.getString(TAG_VOUCHER_NOTE) : null;
                            viewHolder.discountInfoView.setText(discount_note);

                            discount_value = !jDiscount.isNull(TAG_VOUCHER_VALUE) ?
                                    jDiscount.getInt(TAG_VOUCHER_VALUE) : 0;

                            setTotalPriceDiscount();

                            viewHolder.discountTypeButton.setVisibility(View.INVISIBLE);
                        }
                    } else {
                        String errorMsg = jObj.getString(ConstantsTag.TAG_ERROR_MESSAGE);

                        Log.e(TAG, String.format("[%s][%s] %s", TAG_CHECK_DISCOUNT, ConstantsTag.TAG_LOG_ERROR, errorMsg));

                        Toast.makeText(getContext(), errorMsg, Toast.LENGTH_SHORT).show();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                // Re-enabled after every parsed or unparsed reply, including a JSONException.
                viewHolder.discountTypeButton.setEnabled(true);
            }
        }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                Log.e(TAG, String.format("[%s][%s] %s", TAG_CHECK_DISCOUNT, ConstantsTag.TAG_LOG_ERROR, error.getMessage()));
                // A network failure re-enables the button without changing any discount state.
                viewHolder.discountTypeButton.setEnabled(true);
            }
        }) {

            // Runs when the request is sent, so it reads cart and the voucher field at that
            // moment. total is cart.total_price, items plus freight without order_fee, and
            // subtotal is the item total alone; category is always "0".
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();

                params.put(ConstantsTag.TAG_TOKEN, prefManager.getUserToken());
                params.put(ConstantsTag.TAG_HL, prefManager.getLanguage());

                params.put(TAG_APP_VIEW_UID, app_view_uid);

                params.put(TAG_TOTAL, String.valueOf(cart.total_price));
                params.put(TAG_SUBTOTAL, String.valueOf(cart.total_item));

                params.put(TAG_CATEGORY, String.valueOf(0));
                params.put(TAG_VOUCHER_CODE, viewHolder.discountTypeText.getText().toString());

                // For service type 2, or type 1, with no payment chosen (payment_type_id == -1),
                // payment_type is sent as "2" without payment_type_type; otherwise the chosen id
                // and its type go out. In every other case the id is sent as is, so an unchosen
                // payment goes out as "-1".
                if (cart.expedition != null && cart.expeditionType != null && cart.expeditionType.type == Expedition.TYPE_COD) {
                    if (cart.payment_type_id != -1) {
                        params.put(TAG_PAYMENT_TYPE, String.valueOf(cart.payment_type_id));
                        params.put(TAG_PAYMENT_TYPE_TYPE, String.valueOf(cart.payment_type_type));
                    } else {
                        params.put(TAG_PAYMENT_TYPE, String.valueOf(2));
                    }
                } else if (cart.expeditionType != null && cart.expeditionType.type == Expedition.TYPE_COURRIER) {
                    if (cart.payment_type_id != -1) {
                        params.put(TAG_PAYMENT_TYPE, String.valueOf(cart.payment_type_id));
                        params.put(TAG_PAYMENT_TYPE_TYPE, String.valueOf(cart.payment_type_type));
                    } else {
                        params.put(TAG_PAYMENT_TYPE, String.valueOf(2));
                    }

                    // Only type 1 services with courier data send courrier_type.
                    if (cart.expeditionType.courrier != null) {
                        params.put(TAG_COURRIER_TYPE, String.valueOf(cart.expeditionType.courrier.courrier_type));
                    }
                } else {
                    params.put(TAG_PAYMENT_TYPE, String.valueOf(cart.payment_type_id));
                    params.put(TAG_PAYMENT_TYPE_TYPE, String.valueOf(cart.payment_type_type));
                }

                // String.valueOf turns a null partner_view_uid into "null".
                params.put(TAG_PARTNER_VIEW_UID, String.valueOf(partner_view_uid));

                return params;
            }
        };

        // Adding request to request queue
        AppController.getInstance().addToRequestQueue(strReq, TAG_CHECK_DISCOUNT);
    }

    /**
     * Validates in order and stops at the first failure: items present, an address unless the
     * service is of type 1, an expedition when the cart uses one, a service unless it is of type
     * 2, then online and login. total_item is the sum setTotalItem last computed.
     */
    private void checkout() {
        if (cart.total_item == 0) {
            Toast.makeText(getContext(), R.string.cart_expedition_no_item, Toast.LENGTH_SHORT).show();
        } else if (cart.district_name == null && (cart.expeditionType == null || cart.expeditionType.type != Expedition.TYPE_COURRIER)) {
            Toast.makeText(getContext(), R.string.cart_expedition_not_select_address, Toast.LENGTH_SHORT).show();

            Intent intent = new Intent(getContext(), AddressUpdateActivity.class);
            startActivityForResult(intent, ConstantRequests.REQUEST_CART_UPDATE_ADDRESS);
        } else if (cart.expedition == null && cart.use_expedition == 1) {
            Toast.makeText(getContext(), R.string.cart_expedition_not_select_expedition, Toast.LENGTH_SHORT).show();
        } else if (cart.expedition_type == null && cart.use_expedition == 1 && (cart.expeditionType == null || cart.expeditionType.type != Expedition.TYPE_COD)) {
            Toast.makeText(getContext(), R.string.cart_expedition_not_select_expedition_type, Toast.LENGTH_SHORT).show();
        } else if (FunctionsGlobal.isOnline(getActivity())) {
            if (prefManager.isLoggedIn()) {
                // With expedition in use and no payment chosen, checkout goes ahead only while no
                // service object exists; otherwise it asks for a payment type. A type 2 service
                // skips this check and checkoutOnline sends payment type "2" by default.
                if (cart.payment_type_id == -1 && cart.use_expedition == 1 && (cart.expeditionType == null || cart.expeditionType.type != Expedition.TYPE_COD)) {
                    if (cart.expeditionType != null) {
                        Toast.makeText(getContext(), R.string.cart_payment_type_not_select_payment_type, Toast.LENGTH_SHORT).show();
                    } else {
                        checkoutOnline();
                    }
                } else if (cart.payment_type_id == -1 && cart.use_expedition == 0) {
                    Toast.makeText(getContext(), R.string.cart_payment_type_not_select_payment_type, Toast.LENGTH_SHORT).show();
                } else {
                    checkoutOnline();
                }
            } else {
                Toast.makeText(getContext(), R.string.not_login_error, Toast.LENGTH_SHORT).show();
            }
        } else {
            Toast.makeText(getContext(), R.string.no_connection_error, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Disables the checkout button and marks the request as in flight before queueing it, so a
     * second tap cannot post the same order twice while waiting.
     */
    private void checkoutOnline() {
        viewHolder.checkoutButton.setEnabled(false);
        onBuyRequest = true;

        strReq = new StringRequest(Request.Method.POST,
                ConstantsUrl.URL_ORDER_CHECKOUT, new Response.Listener<String>() {

            @Override
            public void onResponse(String response) {
                Log.d(TAG, String.format("[%s][%s] %s", TAG_CHECKOUT, ConstantsTag.TAG_LOG_RESPONSE, response));

                try {
                    JSONObject jObj = new JSONObject(response);

                    // Check for error node in json
                    if (!jObj.getBoolean(ConstantsTag.TAG_ERROR)) {
                        // driver_flag 1 shows the driver-search dialog on the host activity and
                        // opens the order detail with the driver-search extra set; any other value
                        // routes by the order status.
                        if (jObj.getJSONObject(TAG_ORDER).getInt(TAG_DRIVER_FLAG) == 1) {
                            Intent intent = new Intent(getContext(), OrderDetailActivity.class);
                            intent.putExtra(ConstantsExtras.EXTRA_SELECTED_ORDER_ID, jObj.getJSONObject(TAG_ORDER).getString(TAG_UNIQUE_ID));
                            intent.putExtra(ConstantsExtras.EXTRA_SELECTED_ORDER_DRIVER_FIND, 1);

                            OrderDriverFindFragment orderDriverFind = new OrderDriverFindFragment();
                            orderDriverFind.init(jObj.getJSONObject(TAG_ORDER).getString(TAG_UNIQUE_ID), 0, 0);
                            // The dialog needs the activity's fragment manager, so it is shown
                            // only when the context is an AppCompatActivity; the detail screen
                            // opens either way.
                            if (getContext() instanceof AppCompatActivity) {
                                orderDriverFind.show(((AppCompatActivity) getContext()).getSupportFragmentManager(),
                                        ConstantsTag.TAG_DRIVER_FIND);
                            }

                            startActivity(intent);
                        } else {

                            int status = jObj.getJSONObject(TAG_ORDER).getInt(TAG_STATUS);

                            // Status 1 opens the payment check screen, 2 the order detail, -99 the
                            // payment info screen, and any other status falls back to the order
                            // detail.
                            if (status == Order.STATUS_WAITING_PAYMENT) {
                                Intent intent = new Intent(getContext(), OrderCheckPaymentActivity.class);
                                intent.putExtra(ConstantsExtras.EXTRA_SELECTED_ORDER_ID, jObj.getJSONObject(TAG_ORDER).getString(TAG_UNIQUE_ID));
                                startActivity(intent);
                            } else if (status == Order.STATUS_ACCEPTED_PAYMENT) {
                                Intent intent = new Intent(getContext(), OrderDetailActivity.class);
                                intent.putExtra(ConstantsExtras.EXTRA_SELECTED_ORDER_ID, jObj.getJSONObject(TAG_ORDER).getString(TAG_UNIQUE_ID));
                                startActivity(intent);
                            } else if (status == Order.STATUS_PROCESS_PAYMENT) {
                                Intent intent = new Intent(getContext(), OrderPaymentInfoActivity.class);
                                intent.putExtra(ConstantsExtras.EXTRA_SELECTED_ORDER_ID, jObj.getJSONObject(TAG_ORDER).getString(TAG_UNIQUE_ID));
                                startActivity(intent);
                            } else {
                                Intent intent = new Intent(getContext(), OrderDetailActivity.class);
                                intent.putExtra(ConstantsExtras.EXTRA_SELECTED_ORDER_ID, jObj.getJSONObject(TAG_ORDER).getString(TAG_UNIQUE_ID));
                                startActivity(intent);
                            }
                        }

                        // After any successful order the cart activity finishes so back navigation
                        // does not return to the paid cart.
                        onBuyRequest = false;

                        getActivity().finish();
                    } else {
                        // On a server error the button comes back so the user can correct the
                        // order and retry.
                        String errorMsg = jObj.getString(ConstantsTag.TAG_ERROR_MESSAGE);

                        Log.e(TAG, String.format("[%s][%s] %s", TAG_CHECKOUT, ConstantsTag.TAG_LOG_ERROR, errorMsg));

                        Toast.makeText(getContext(), errorMsg, Toast.LENGTH_SHORT).show();

                        viewHolder.checkoutButton.setEnabled(true);

                        onBuyRequest = false;
                    }
                } catch (JSONException e) {
                    // A malformed reply clears the in-flight flag and re-enables the checkout
                    // button.
                    e.printStackTrace();

                    viewHolder.checkoutButton.setEnabled(true);
                    onBuyRequest = false;
                }
            }
        }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                // A network failure also clears the flag and re-enables the button.
                Log.e(TAG, String.format("[%s][%s] %s", TAG_CHECKOUT, ConstantsTag.TAG_LOG_ERROR, error.getMessage()));

                viewHolder.checkoutButton.setEnabled(true);
                onBuyRequest = false;
            }
        }) {

            // Built when the request is sent. Each item becomes a JSON object carrying only its
            // first image, so every item needs at least one entry in images or the loop fails. If
            // a JSONException interrupts the loop, the items added so far are still sent.
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();

                params.put(ConstantsTag.TAG_TOKEN, prefManager.getUserToken());
                params.put(ConstantsTag.TAG_HL, prefManager.getLanguage());

                JSONArray jArr = new JSONArray();

                try {
                    int total = cart.Items.size();

                    for (int i = 0; i < total; i++) {
                        JSONObject obj = new JSONObject();

                        obj.put(TAG_TYPE, cart.Items.get(i).type);
                        obj.put(TAG_VIEW_UID, cart.Items.get(i).view_uid);
                        obj.put(TAG_TITLE, cart.Items.get(i).title);
                        obj.put(TAG_IMAGE, cart.Items.get(i).images[0]);
                        obj.put(TAG_CURRENCY, cart.Items.get(i).currency);
                        obj.put(TAG_PRICE, cart.Items.get(i).price);
                        obj.put(TAG_QTY, cart.Items.get(i).qty);
                        obj.put(TAG_WEIGHT, cart.Items.get(i).weight);

                        // variant_view_uid is included only for items that have a variant.
                        if (cart.Items.get(i).variant_view_uid != null) {
                            obj.put(TAG_VARIANT_VIEW_UID, cart.Items.get(i).variant_view_uid);
                        }

                        jArr.put(obj);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                params.put(TAG_CART, jArr.toString());
                // cart.total_price holds whatever the last price method left: items plus freight,
                // minus the voucher after setTotalPriceDiscount. Example: items 100000, freight
                // 15000, voucher 10000 and order_fee 2000 give total_price 105000 and a sent total
                // of 107000.
                params.put(TAG_TOTAL, String.valueOf(cart.total_price + order_fee));

                // checkout has already ensured cart.expedition is set when use_expedition is 1, so
                // toLowerCase cannot meet a null here.
                if (cart.use_expedition == 1) {
                    params.put(TAG_COURIER, cart.expedition.toLowerCase());

                    if (cart.expedition_type != null) {
                        params.put(TAG_EXPEDITION_TYPE, cart.expedition_type);
                    }

                    // Only type 1 services with courier data send the origin, destination and
                    // customer coordinates, the courier form fields and the optional schedule.
                    if (cart.expeditionType != null && cart.expeditionType.type == Expedition.TYPE_COURRIER && cart.expeditionType.courrier != null) {
                        params.put(TAG_EXP_TYPE, String.valueOf(cart.expeditionType.type));
                        params.put(TAG_EXP_VIEW_UID, cart.expeditionType.view_uid);

                        params.put(TAG_ORIGIN_LAT, cart.expeditionType.courrier.originLat);
                        params.put(TAG_ORIGIN_LNG, cart.expeditionType.courrier.originLng);
                        params.put(TAG_ORIGIN_ADDRESS, cart.expeditionType.courrier.originAddress);

                        params.put(TAG_DESTINATION_LAT, cart.expeditionType.courrier.destinationLat);
                        params.put(TAG_DESTINATION_LNG, cart.expeditionType.courrier.destinationLng);
                        params.put(TAG_DESTINATION_ADDRESS, cart.expeditionType.courrier.destinationAddress);

                        params.put(TAG_CUSTOMER_LAT, cart.expeditionType.courrier.customerLat);
                        params.put(TAG_CUSTOMER_LNG, cart.expeditionType.courrier.customerLng);

                        // TAG_NOTE set here is replaced below by the note field's text, because a
                        // HashMap keeps only the last value put for a key.
                        params.put(TAG_NOTE, cart.note);

                        params.put(TAG_MOCK_LOCATION, String.valueOf(cart.expeditionType.courrier.mockLocation));

                        if (cart.expeditionType.courrier.formData != null) {
                            params.put(TAG_FORM_DATA, cart.expeditionType.courrier.formData);
                        }

                        if (cart.expeditionType.courrier.services != null) {
                            params.put(TAG_SERVICES, cart.expeditionType.courrier.services);
                        }

                        // Schedule fields go out only when scheduleFlag is exactly "1", the same
                        // test loadCartExpedition uses to show the schedule line.
                        if (cart.expeditionType.courrier.scheduleFlag != null &&
                                cart.expeditionType.courrier.scheduleFlag.equals("1")) {
                            params.put(TAG_SCHEDULE_FLAG, cart.expeditionType.courrier.scheduleFlag);
                            params.put(TAG_DATE, cart.expeditionType.courrier.date);
                            params.put(TAG_HOUR, cart.expeditionType.courrier.hour);
                            params.put(TAG_MINUTE, cart.expeditionType.courrier.minute);
                            params.put(TAG_TIMEZONE, cart.expeditionType.courrier.timezone);
                        }
                    }

                    if (cart.expeditionType != null && cart.expeditionType.type == Expedition.TYPE_COD) {
                        params.put(TAG_EXP_TYPE, String.valueOf(cart.expeditionType.type));
                    }
                }

                // The flag follows the checkbox, while name and phone are sent whenever they hold
                // text, whether or not the box is checked.
                if (cart.use_dropship == 1) {

                    params.put(TAG_USE_DROPSHIP_FLAG, viewHolder.useDropshipCheck.isChecked() ? "1" : "0");

                    if (viewHolder.dropshipNameText.getText() != null && viewHolder.dropshipNameText.getText().length() > 0) {
                        params.put(TAG_DROPSHIP_NAME, viewHolder.dropshipNameText.getText().toString());
                    }
                    if (viewHolder.dropshipPhoneText.getText() != null && viewHolder.dropshipPhoneText.getText().length() > 0) {
                        params.put(TAG_DROPSHIP_PHONE, viewHolder.dropshipPhoneText.getText().toString());
                    }
                }

                params.put(TAG_NOTE, viewHolder.noteView.getText().toString());

                // Same defaulting as the voucher check for type 2: no chosen payment sends "2".
                // Every other case sends the id as it stands, "-1" when none was chosen.
                if (cart.expedition != null && cart.expeditionType != null && cart.expeditionType.type == Expedition.TYPE_COD) {
                    if (cart.payment_type_id != -1) {
                        params.put(TAG_PAYMENT_TYPE, String.valueOf(cart.payment_type_id));
                        params.put(TAG_PAYMENT_TYPE_TYPE, String.valueOf(cart.payment_type_type));
                    } else {
                        params.put(TAG_PAYMENT_TYPE, String.valueOf(2));
                    }
                } else if (cart.payment_type_id != -1) {
                    params.put(TAG_PAYMENT_TYPE, String.valueOf(cart.payment_type_id));
                    params.put(TAG_PAYMENT_TYPE_TYPE, String.valueOf(cart.payment_type_type));
                } else {
                    params.put(TAG_PAYMENT_TYPE, String.valueOf(cart.payment_type_id));
                }

                // Only a voucher confirmed by the server is sent; text typed but not checked is
                // left out.
                if (discount_code != null) {
                    params.put(TAG_VOUCHER_CODE, discount_code);
                }

                // app view uid
                params.put(ConstantsTag.TAG_APPUID, getString(R.string.app_view_uid));

                // session_code is set on the first view of this instance, so within one cart
                // session it is always present.
                if (session_code != null) {
                    params.put(TAG_SESSION_CODE, session_code);
                }

                return params;
            }
        };

        // Adding request to request queue
        AppController.getInstance().addToRequestQueueNoRetry(strReq, TAG_CHECKOUT);
    }

    /**
     * Saves the scroll offsets so a recreated view can return to the same place.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putIntArray(SCROLL_POSITION, new int[]{viewHolder.scrollView.getScrollX(), viewHolder.scrollView.getScrollY()});
    }

    @Override
    public void onViewStateRestored(@Nullable Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);
        // Scrolling is posted so it runs after layout, once the content height exists; scrolling
        // at once could be clamped to an empty view.
        if (savedInstanceState != null) {
            final int[] position = savedInstanceState.getIntArray(SCROLL_POSITION);
            if (position != null) {
                viewHolder.scrollView.post(new Runnable() {
                    public void run() {
                        viewHolder.scrollView.scrollTo(position[0], position[1]);
                    }
                });
            }
        }
    }

    /**
     * Gate for the cart fetch: online and logged in, otherwise only a toast and no cart is loaded.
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
     * Starts the cart fetch again while no cart has arrived; returns true when cart is missing.
     */
    private boolean cartMissing() {
        if (cart == null) {
            viewCart();
            return true;
        }
        return false;
    }

    /**
     * Fetches the cart for this origin and partner and builds the Cart that every other method
     * reads. The first draw happens here rather than in onResume, because on first creation
     * onResume runs before this reply arrives.
     */
    private void viewCartOnline() {
        strReq = new StringRequest(Request.Method.POST,
                ConstantsUrl.URL_CART_VIEW, new Response.Listener<String>() {

            @Override
            public void onResponse(String response) {
                Log.d(TAG, String.format("[%s][%s] %s", TAG_VIEW_CART, ConstantsTag.TAG_LOG_RESPONSE, response));

                try {
                    JSONObject jObj = new JSONObject(response);

                    // Check for error node in json
                    if (!jObj.getBoolean(ConstantsTag.TAG_ERROR)) {

                        if (!jObj.isNull(TAG_CART)) {
                            JSONObject jCart = jObj.getJSONObject(TAG_CART);
                            // payment_type_id starts at -1, the value every payment check treats
                            // as nothing chosen.
                            cart = new Cart(jCart, Cart.FROM_CART_VIEW);
                            cart.payment_type_id = -1;
                            // The origin comes from the intent, not the reply, and
                            // viewExpeditionTypeOnline sends it as the shipping origin.
                            cart.origin = origin_district;
                            cart.origin_name = origin_name;

                            cart.parent_view_uid = parent_view_uid;
                            cart.partner_view_uid = partner_view_uid;

                            // CartActivity receives the same Cart object this fragment holds, so
                            // both read one shared cart.
                            if (getActivity() instanceof CartActivity) {
                                ((CartActivity) getActivity()).setCart(cart);
                            }

                            if (!jCart.isNull(TAG_TEXT_CHECKOUT)) {
                                checkoutText = jCart.getString(TAG_TEXT_CHECKOUT);
                            }

                            loadItems();
                            loadAddress();
                            loadNote();
                            setUseExpedition();
                            setUseDropship();
                            setUseDiscount();
                            loadCheckoutButton();

                            // When the cart needs an expedition and none is set, the picker opens
                            // at once.
                            if (cart.use_expedition == 1 && cart.expedition == null) {
                                openExpedition();
                            }
                        }
                    } else {
                        String errorMsg = jObj.getString(ConstantsTag.TAG_ERROR_MESSAGE);

                        Log.e(TAG, String.format("[%s][%s] %s", TAG_VIEW_CART, ConstantsTag.TAG_LOG_ERROR, errorMsg));

                        Toast.makeText(getContext(), errorMsg, Toast.LENGTH_SHORT).show();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    Toast.makeText(getContext(), e.getMessage(), Toast.LENGTH_SHORT).show();
                }
            }
        }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                Log.e(TAG, String.format("[%s][%s] %s", TAG_VIEW_CART, ConstantsTag.TAG_LOG_ERROR, error.getMessage()));
                Toast.makeText(getContext(), R.string.no_connection_error, Toast.LENGTH_SHORT).show();
            }
        }) {

            // Origin ids absent from the intent are sent as "-1", and null parent or partner ids
            // as "null".
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();

                params.put(ConstantsTag.TAG_TOKEN, prefManager.getUserToken());
                params.put(ConstantsTag.TAG_HL, prefManager.getLanguage());

                params.put(TAG_APP_VIEW_UID, app_view_uid);

                params.put(TAG_ORIGIN_PROVINCE, String.valueOf(origin_province));
                params.put(TAG_ORIGIN_CITY, String.valueOf(origin_city));
                params.put(TAG_ORIGIN_DISTRICT, String.valueOf(origin_district));

                params.put(TAG_PARENT_VIEW_UID, String.valueOf(parent_view_uid));
                params.put(TAG_PARTNER_VIEW_UID, String.valueOf(partner_view_uid));

                return params;
            }
        };

        // Adding request to request queue
        AppController.getInstance().addToRequestQueue(strReq, TAG_VIEW_CART);
    }

    /**
     * Gate for the address refresh: online and logged in, otherwise only a toast.
     */
    private void viewAddress() {
        if (FunctionsGlobal.isOnline(getActivity())) {
            if (prefManager.isLoggedIn()) {
                viewAddressOnline();
            } else {
                Toast.makeText(getContext(), R.string.not_login_error, Toast.LENGTH_SHORT).show();
            }
        } else {
            Toast.makeText(getContext(), R.string.no_connection_error, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Refreshes only the address part of the cart after the address editor returns, redraws it,
     * and opens the expedition picker when one is required but none is chosen yet. The request is
     * queued under the same tag as the cart view.
     */
    private void viewAddressOnline() {
        strReq = new StringRequest(Request.Method.POST,
                ConstantsUrl.URL_CART_VIEW_ADDRESS, new Response.Listener<String>() {

            @Override
            public void onResponse(String response) {
                Log.d(TAG, String.format("[%s][%s] %s", TAG_VIEW_CART, ConstantsTag.TAG_LOG_RESPONSE, response));

                try {
                    JSONObject jObj = new JSONObject(response);

                    // Check for error node in json
                    if (!jObj.getBoolean(ConstantsTag.TAG_ERROR)) {

                        if (!jObj.isNull(TAG_ADDRESS)) {
                            JSONObject jAddress = jObj.getJSONObject(TAG_ADDRESS);
                            cart.updateAddress(jAddress);

                            loadAddress();

                            if (cart.use_expedition == 1 && cart.expedition == null) {
                                openExpedition();
                            }
                        }
                    } else {
                        String errorMsg = jObj.getString(ConstantsTag.TAG_ERROR_MESSAGE);

                        Log.e(TAG, String.format("[%s][%s] %s", TAG_VIEW_CART, ConstantsTag.TAG_LOG_ERROR, errorMsg));

                        Toast.makeText(getContext(), errorMsg, Toast.LENGTH_SHORT).show();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();

                }
            }
        }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                Log.e(TAG, String.format("[%s][%s] %s", TAG_VIEW_CART, ConstantsTag.TAG_LOG_ERROR, error.getMessage()));
            }
        }) {

            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();

                params.put(ConstantsTag.TAG_TOKEN, prefManager.getUserToken());
                params.put(ConstantsTag.TAG_HL, prefManager.getLanguage());

                return params;
            }
        };

        // Adding request to request queue
        AppController.getInstance().addToRequestQueue(strReq, TAG_VIEW_CART);
    }

    /**
     * Keeps the default button label until the cart reply supplies text_checkout.
     */
    private void loadCheckoutButton() {
        if (checkoutText != null) {
            viewHolder.checkoutButton.setText(checkoutText);
        }
    }

    /**
     * Shows the partner header, fills the item list and recomputes totals. A non-null partner id
     * loads the photo from the user-photo URL, otherwise from the app-icon URL; both are
     * center-cropped and drawn as circles.
     */
    private void loadItems() {
        if (partner_view_uid != null) {
            viewHolder.partnerName.setText(cart.partner_name);
            viewHolder.partnerCityName.setText(cart.partner_city_name);

            String uriPhoto = ConstantsUrl.URL_USER_PHOTO + cart.partner_photo;
            final ImageView imageViewPhoto = viewHolder.partnerPhoto;
            Glide.with(getActivity())
                    .asBitmap()
                    .load(uriPhoto)
                    .apply(FunctionsGlobal.centerCropRequestOptions())
                    .into(new BitmapImageViewTarget(imageViewPhoto) {
                        @Override
                        protected void setResource(Bitmap resource) {
                            // The image can arrive after the fragment detaches, when getContext()
                            // is null, so the drawable is built only while attached.
                            if (getContext() != null) {
                                RoundedBitmapDrawable circularBitmapDrawable =
                                        RoundedBitmapDrawableFactory.create(getContext().getResources(), resource);
                                circularBitmapDrawable.setCircular(true);
                                imageViewPhoto.setImageDrawable(circularBitmapDrawable);
                            }
                        }
                    });
        } else {
            viewHolder.partnerName.setText(cart.partner_name);
            viewHolder.partnerCityName.setText(cart.partner_city_name);

            String uriPhoto = ConstantsUrl.URL_APP_ICON + cart.partner_photo;
            final ImageView imageViewPhoto = viewHolder.partnerPhoto;
            Glide.with(getActivity())
                    .asBitmap()
                    .load(uriPhoto)
                    .apply(FunctionsGlobal.centerCropRequestOptions())
                    .into(new BitmapImageViewTarget(imageViewPhoto) {
                        @Override
                        protected void setResource(Bitmap resource) {
                            if (getContext() != null) {
                                RoundedBitmapDrawable circularBitmapDrawable =
                                        RoundedBitmapDrawableFactory.create(getContext().getResources(), resource);
                                circularBitmapDrawable.setCircular(true);
                                imageViewPhoto.setImageDrawable(circularBitmapDrawable);
                            }
                        }
                    });
        }

        // A new adapter is built on every call with the current cart items, this fragment, and
        // whichever request strReq holds right now.
        CartItemsAdapter adapter = new CartItemsAdapter(getContext(), R.layout.list_cart_item, cart.Items, this, prefManager,
                strReq);
        viewHolder.itemList.setAdapter(adapter);

        setTotalItem();
    }

    /**
     * Three cases: a type 1 courier service shows its destination address, a cart without
     * district_name shows the not-available message, and otherwise the formatted name, phone,
     * street, province, city and district are shown.
     */
    private void loadAddress() {
        if (cart.expedition != null && cart.expeditionType != null && cart.expeditionType.type == Expedition.TYPE_COURRIER && cart.expeditionType.courrier != null) {
            viewHolder.addressDetailsView.setText(cart.expeditionType.courrier.destinationAddress);
        } else if (cart.district_name == null) {
            viewHolder.addressDetailsView.setText(getString(R.string.cart_expedition_not_available_address));
        } else {
            viewHolder.addressDetailsView.setText(String.format(getString(R.string.cart_address_details),
                    cart.name, cart.phone_number, cart.address,
                    cart.province_name, cart.city_name, cart.district_name));
        }
    }

    /**
     * Fills the note field from cart.note when present; setting the text fires the note watcher,
     * which writes the same value back to cart.note.
     */
    private void loadNote() {
        if (cart.note != null) {
            viewHolder.noteView.setText(cart.note);
        } else {
            viewHolder.noteView.getText();
        }
    }

    /**
     * The whole expedition section is shown only when the cart reports use_expedition == 1.
     */
    private void setUseExpedition() {
        if (cart.use_expedition == 1) {
            viewHolder.layoutExpedition.setVisibility(View.VISIBLE);
        } else {
            viewHolder.layoutExpedition.setVisibility(View.GONE);
        }
    }

    /**
     * Dropship is offered only when the cart allows it and the service is not of type 1.
     */
    private void setUseDropship() {
        if (cart.use_dropship == 1) {

            if (cart.expeditionType != null && cart.expeditionType.type == Expedition.TYPE_COURRIER) {
                viewHolder.layoutDropship.setVisibility(View.GONE);
            } else {
                viewHolder.layoutDropship.setVisibility(View.VISIBLE);
            }
        } else {
            viewHolder.layoutDropship.setVisibility(View.GONE);
        }
    }

    /**
     * The voucher section appears only when the cart's discount_flag is 1; otherwise checkout
     * never sends a voucher, because discount_code stays null.
     */
    private void setUseDiscount() {
        if (cart.discount_flag == 1) {
            viewHolder.discountLayout.setVisibility(View.VISIBLE);
        } else {
            viewHolder.discountLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Sums price and weight over the items. Example: 2 × 15000 plus 1 × 7500 gives 37500, and
     * weights 2 × 250 plus 1 × 100 give 600. Each running price sum is cast back to int, dropping
     * any fraction. A type 0 service with expedition and address set needs its cost refetched for
     * the new weight, so that path asks the server instead of redrawing totals directly.
     */
    public void setTotalItem() {
        int total = 0;
        int weight = 0;
        int size = cart.Items.size();

        for (int i = 0; i < size; i++) {
            total = (int) (total + cart.Items.get(i).qty * cart.Items.get(i).price);
            weight += cart.Items.get(i).qty * cart.Items.get(i).weight;
        }

        cart.total_item = total;
        cart.weight = weight;

        viewHolder.totalItemView.setText(NumberFormat.getNumberInstance(Locale.getDefault()).format(cart.total_item));
        viewHolder.totalItemCurrencyView.setText(cart.currency);

        if (cart.expeditionType != null && cart.expeditionType.type == Expedition.TYPE_EXPEDITION && cart.expedition != null && cart.district_name != null) {
            viewExpeditionType();
        } else {
            setTotalPrice();
        }
    }

    /**
     * Only the online check gates this request; the login state is not checked. prefManager is
     * rebuilt before the request reads the token from it.
     */
    private void viewExpeditionType() {
        if (FunctionsGlobal.isOnline(getActivity())) {
            prefManager = new PrefManager(getActivity());
            viewExpeditionTypeOnline();
        } else {
            Toast.makeText(getContext(), R.string.no_connection_error, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Asks the server for service costs for the courier, weight, origin and destination, then
     * keeps the entry whose service code equals cart.expedition_type.
     */
    private void viewExpeditionTypeOnline() {
        strReq = new StringRequest(Request.Method.POST,
                ConstantsUrl.URL_VIEW_EXPEDITION_TYPE, new Response.Listener<String>() {

            @Override
            public void onResponse(String response) {
                Log.d(TAG, String.format("[%s][%s] %s", TAG_VIEW_EXPEDITION_TYPE, ConstantsTag.TAG_LOG_RESPONSE, response));

                try {
                    JSONObject jObj = new JSONObject(response);

                    // Check for error node in json
                    if (!jObj.getBoolean(ConstantsTag.TAG_ERROR)) {

                        if (!jObj.isNull(TAG_EXPEDITION_TYPE)) {
                            JSONArray jExpeditionType = jObj.getJSONArray(TAG_EXPEDITION_TYPE);
                            int size = jExpeditionType.length();

                            // Each matching service replaces cart.expeditionType with a new
                            // Expedition holding the first cost entry's value and etd, then
                            // redraws freight and totals; with several matches the last one wins.
                            // When nothing matches, cart.expeditionType and the shown totals stay
                            // as they were.
                            for (int i = 0; i < size; i++) {

                                String codeExpedition = jExpeditionType.getJSONObject(i).getString(TAG_CODE).toUpperCase();

                                JSONArray jCosts = jExpeditionType.getJSONObject(i).getJSONArray(TAG_COSTS);
                                int sizeServiceCode = jCosts.length();

                                for (int j = 0; j < sizeServiceCode; j++) {
                                    String service = jCosts.getJSONObject(j).getString(TAG_SERVICE);

                                    if (service.equals(cart.expedition_type)) {
                                        Expedition expedition = new Expedition();
                                        expedition.service = jCosts.getJSONObject(j).getString(TAG_SERVICE);
                                        // service_name is the courier code in upper case, a space,
                                        // then the service, for example "ABC REG".
                                        expedition.service_name = codeExpedition + " " +
                                                jCosts.getJSONObject(j).getString(TAG_SERVICE);

                                        JSONObject jCost = jCosts.getJSONObject(j).getJSONArray(TAG_COST).getJSONObject(0);
                                        expedition.cost = jCost.getInt(TAG_VALUE);
                                        expedition.etd = jCost.getString(TAG_ETD);

                                        cart.expeditionType = expedition;

                                        setFreightCharge();
                                    }
                                }
                            }
                        } else {
                            // A reply without expedition types ends the cart activity with
                            // RESULT_OK.
                            getActivity().setResult(Activity.RESULT_OK);
                            getActivity().finish();
                        }
                    } else {
                        String errorMsg = jObj.getString(ConstantsTag.TAG_ERROR_MESSAGE);

                        Log.e(TAG, String.format("[%s][%s] %s", TAG_VIEW_EXPEDITION_TYPE, ConstantsTag.TAG_LOG_ERROR, errorMsg));

                        Toast.makeText(getContext(), errorMsg, Toast.LENGTH_SHORT).show();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();

                }
            }
        }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                Log.e(TAG, String.format("[%s][%s] %s", TAG_VIEW_EXPEDITION_TYPE, ConstantsTag.TAG_LOG_ERROR, error.getMessage()));
            }
        }) {

            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();

                params.put(ConstantsTag.TAG_TOKEN, prefManager.getUserToken());
                params.put(ConstantsTag.TAG_HL, prefManager.getLanguage());

                params.put(TAG_COURIER, cart.expedition);
                // weight is the sum setTotalItem just computed, so the cost tracks the current
                // quantities.
                params.put(TAG_WEIGHT, String.valueOf(cart.weight));
                params.put(TAG_ORIGIN, String.valueOf(cart.origin));
                params.put(TAG_ORIGIN_NAME, cart.origin_name);
                params.put(TAG_DESTINATION, String.valueOf(cart.district));
                params.put(TAG_DESTINATION_NAME, cart.district_name);

                return params;
            }
        };

        // Adding request to request queue
        AppController.getInstance().addToRequestQueue(strReq, TAG_VIEW_EXPEDITION_TYPE);
    }

    /**
     * Shows the freight line from cart.expeditionType.cost and then redraws the totals. Both
     * branches format the same value, and the second dereferences cart.expeditionType, so callers
     * must set a service first.
     */
    public void setFreightCharge() {
        viewHolder.freightChargeLabelView.setVisibility(View.VISIBLE);

        if (cart.expeditionType != null && cart.expeditionType.type == Expedition.TYPE_COD) {
            viewHolder.freightChargeView.setText(NumberFormat.getNumberInstance(Locale.getDefault()).format(cart.expeditionType.cost));
        } else {
            viewHolder.freightChargeView.setText(NumberFormat.getNumberInstance(Locale.getDefault()).format(cart.expeditionType.cost));
        }
        viewHolder.freightChargeCurrencyView.setText(cart.currency);

        setTotalPrice();
    }

    /**
     * Rebuilds total_price as items plus freight, without order_fee and without any voucher. With
     * voucher text present, the shown totals wait for the server recheck, which redraws them
     * through setTotalPriceDiscount; offline or logged out they stay as they were. Example: items
     * 37500, freight 9000 and order_fee 2000 show 48500.
     */
    public void setTotalPrice() {
        if (order_fee > 0) {
            viewHolder.orderFeeLabelView.setVisibility(View.VISIBLE);
            viewHolder.orderFeeCurrencyView.setVisibility(View.VISIBLE);
            viewHolder.orderFeeView.setVisibility(View.VISIBLE);

            viewHolder.orderFeeView.setText(NumberFormat.getNumberInstance(Locale.getDefault()).format(order_fee));
            viewHolder.orderFeeCurrencyView.setText(cart.currency);
        } else {
            // A fee that is not positive is forced to 0 so it is neither shown nor added to the
            // totals.
            order_fee = 0;

            viewHolder.orderFeeLabelView.setVisibility(View.GONE);
            viewHolder.orderFeeCurrencyView.setVisibility(View.GONE);
            viewHolder.orderFeeView.setVisibility(View.GONE);
        }

        if (cart.expeditionType != null) {
            cart.total_price = cart.total_item + cart.expeditionType.cost;
        } else {
            cart.total_price = cart.total_item;
        }

        if (viewHolder.discountTypeText.getText().length() > 0) {
            checkDiscount();
        } else {
            // The same sum appears in two places, totalPriceView and totalPrice, and both must
            // stay equal.
            viewHolder.totalPriceView.setText(
                    NumberFormat.getNumberInstance(Locale.getDefault()).format(cart.total_price + order_fee));
            viewHolder.totalPriceCurrencyView.setText(cart.currency);

            viewHolder.totalPrice.setText(
                    NumberFormat.getNumberInstance(Locale.getDefault()).format(cart.total_price + order_fee));
            viewHolder.currencyPrice.setText(cart.currency);
        }
    }

    /**
     * Like setTotalPrice, but it subtracts a confirmed voucher instead of asking the server again,
     * so a voucher reply can call it without looping. Example: items 37500 plus freight 9000 minus
     * a 5000 voucher leaves total_price 41500, and with an order_fee of 2000 the shown total is
     * 43500.
     */
    public void setTotalPriceDiscount() {
        if (order_fee > 0) {
            viewHolder.orderFeeLabelView.setVisibility(View.VISIBLE);
            viewHolder.orderFeeCurrencyView.setVisibility(View.VISIBLE);
            viewHolder.orderFeeView.setVisibility(View.VISIBLE);

            viewHolder.orderFeeView.setText(NumberFormat.getNumberInstance(Locale.getDefault()).format(order_fee));
            viewHolder.orderFeeCurrencyView.setText(cart.currency);
        } else {
            order_fee = 0;

            viewHolder.orderFeeLabelView.setVisibility(View.GONE);
            viewHolder.orderFeeCurrencyView.setVisibility(View.GONE);
            viewHolder.orderFeeView.setVisibility(View.GONE);
        }

        if (cart.expeditionType != null) {
            cart.total_price = cart.total_item + cart.expeditionType.cost;
        } else {
            cart.total_price = cart.total_item;
        }

        // The discount line shows the value negated, for example -5000 in the default locale's
        // number format, and is hidden unless a confirmed code with a positive value exists.
        if (discount_code != null && discount_value > 0) {
            cart.total_price = cart.total_price - discount_value;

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

        viewHolder.totalPriceView.setText(NumberFormat.getNumberInstance(Locale.getDefault()).format(cart.total_price + order_fee));
        viewHolder.totalPriceCurrencyView.setText(cart.currency);


        viewHolder.totalPrice.setText(NumberFormat.getNumberInstance(Locale.getDefault()).format(cart.total_price + order_fee));
        viewHolder.currencyPrice.setText(cart.currency);
    }

    /**
     * Cancels only the request held in strReq, the last one created; a cancelled Volley request
     * does not deliver its callbacks, so no view update runs after the fragment stops.
     */
    @Override
    public void onStop() {
        if (strReq != null) {
            strReq.cancel();
        }

        super.onStop();
    }

    /**
     * Resets isFirst so that if this instance creates its view again it fetches a fresh cart and
     * makes a new session code.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();

        isFirst = true;
    }

    /**
     * Lets the host see whether a checkout request is still in flight.
     */
    public boolean isOnBuyRequest() {
        return onBuyRequest;
    }

    /**
     * Caches the views that CartFragment updates, looked up once per onCreateView. The toolbar
     * title is looked up in the activity because it belongs to the host layout, not to the
     * fragment's layout.
     */
    public static class ViewHolder {
        public final ScrollView scrollView;

        public final TextView toolbarText;

        public final RelativeLayout layoutExpedition;
        public final ListView itemList;
        public final TextView noteView;
        public final ImageButton updateAddressButton;

        public final TextView totalPriceLabelView;
        public final TextView totalItemView;
        public final TextView totalItemCurrencyView;
        public final TextView freightChargeLabelView;
        public final TextView freightChargeView;
        public final TextView freightChargeCurrencyView;
        /**
         * totalPriceView and totalPrice below show the same sum; every price method writes both.
         */
        public final TextView totalPriceView;
        public final TextView totalPriceCurrencyView;

        public final TextInputLayout expeditionLayout;
        public final AppCompatEditText expeditionText;
        public final Button expeditionButton;
        /**
         * expeditionTypeFrame is the part loadCartExpedition hides for service types 1 and 2.
         */
        public final FrameLayout expeditionTypeFrame;
        public final TextInputLayout expeditionTypeLayout;
        public final AppCompatEditText expeditionTypeText;
        public final Button expeditionTypeButton;

        public final Button checkoutButton;

        public final FrameLayout layoutDropship;
        public final CheckBox useDropshipCheck;
        public final TextInputLayout dropshipNameLayout;
        public final AppCompatEditText dropshipNameText;
        public final TextInputLayout dropshipPhoneLayout;
        public final AppCompatEditText dropshipPhoneText;

        public final TextInputLayout paymentTypeLayout;
        /**
         * paymentTypeView, paymentTypeLayout and paymentTypeButton are made visible together,
         * while paymentTypeText receives the chosen payment title.
         */
        public final TextView paymentTypeView;
        public final AppCompatEditText paymentTypeText;
        public final Button paymentTypeButton;

        public final LinearLayout discountLayout;
        /**
         * Voucher input; its watcher clears any confirmed discount on every change.
         */
        public final EditText discountTypeText;
        public final Button discountTypeButton;
        public final TextView discountInfoView;
        public final TextView discountView;
        public final TextView discountCurrencyView;
        public final TextView discountLabelView;

        public final TextView addressDetailsView;

        public final TextView totalPrice;
        public final TextView currencyPrice;

        public final ImageView partnerPhoto;
        public final TextView partnerName;
        public final TextView partnerCityName;

        /**
         * The three order-fee views are shown or hidden together by the price methods according to
         * order_fee.
         */
        public final TextView orderFeeView;
        public final TextView orderFeeCurrencyView;
        public final TextView orderFeeLabelView;

        /**
         * Schedule line, shown only for a scheduled type 1 courier order.
         */
        public final TextView noteExpeditionView;

        public ViewHolder(View v, Activity activity) {
            scrollView = v.findViewById(R.id.scroll_view);

            toolbarText = activity.findViewById(R.id.toolbar_title);

            layoutExpedition = v.findViewById(R.id.layout_expedition);
            itemList = v.findViewById(R.id.list_cart);
            noteView = v.findViewById(R.id.note);
            updateAddressButton = v.findViewById(R.id.update_address);

            totalPriceLabelView = v.findViewById(R.id.total_price_label);
            totalItemView = v.findViewById(R.id.total_item);
            totalItemCurrencyView = v.findViewById(R.id.total_item_currency);
            freightChargeLabelView = v.findViewById(R.id.freight_charge_label);
            freightChargeView = v.findViewById(R.id.freight_charge);
            freightChargeCurrencyView = v.findViewById(R.id.freight_charge_currency);
            totalPriceView = v.findViewById(R.id.total_price);
            totalPriceCurrencyView = v.findViewById(R.id.total_price_currency);

            expeditionLayout = v.findViewById(R.id.input_expedition_layout);
            expeditionText = v.findViewById(R.id.expedition);
            expeditionButton = v.findViewById(R.id.cart_expedition_button);
            expeditionTypeFrame = v.findViewById(R.id.expedition_type_layout);
            expeditionTypeLayout = v.findViewById(R.id.input_expedition_type_layout);
            expeditionTypeText = v.findViewById(R.id.expedition_type);
            expeditionTypeButton = v.findViewById(R.id.cart_expedition_type_button);

            checkoutButton = v.findViewById(R.id.button_checkout);

            layoutDropship = v.findViewById(R.id.layout_dropship);
            useDropshipCheck = v.findViewById(R.id.check_use_dropship);
            dropshipNameLayout = v.findViewById(R.id.dropship_name_layout);
            dropshipNameText = v.findViewById(R.id.dropship_name);
            dropshipPhoneLayout = v.findViewById(R.id.dropship_phone_layout);
            dropshipPhoneText = v.findViewById(R.id.dropship_phone);

            paymentTypeLayout = v.findViewById(R.id.input_payment_type_layout);
            paymentTypeView = v.findViewById(R.id.payment_type);
            paymentTypeText = v.findViewById(R.id.payment);
            paymentTypeButton = v.findViewById(R.id.cart_payment_type_button);

            discountLayout = v.findViewById(R.id.discount_layout);
            discountTypeText = v.findViewById(R.id.discount);
            discountTypeButton = v.findViewById(R.id.cart_discount_type_button);
            discountInfoView = v.findViewById(R.id.discount_info);
            discountView = v.findViewById(R.id.discount_value);
            discountCurrencyView = v.findViewById(R.id.discount_currency);
            discountLabelView = v.findViewById(R.id.discount_label);

            addressDetailsView = v.findViewById(R.id.address_details);

            totalPrice = v.findViewById(R.id.total);
            currencyPrice = v.findViewById(R.id.total_currency);

            partnerPhoto = v.findViewById(R.id.partner_photo);
            partnerName = v.findViewById(R.id.partner_name);
            partnerCityName = v.findViewById(R.id.partner_city_name);

            orderFeeView = v.findViewById(R.id.order_fee_value);
            orderFeeCurrencyView = v.findViewById(R.id.order_fee_currency);
            orderFeeLabelView = v.findViewById(R.id.order_fee_label);

            noteExpeditionView = v.findViewById(R.id.note_expedition);
        }
    }
}
