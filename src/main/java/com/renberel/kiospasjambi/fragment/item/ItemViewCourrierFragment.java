/*
 * Order screen of a courier item (type 3 with premium_flag), shown by ItemViewActivity. A map
 * fills the screen and a form lies over its lower part: the pick-up point, the destination and,
 * when the item allows it, further destinations, the extra services, a schedule, a note for the
 * driver, an offered price, a voucher and the payment type, with the price worked out from the
 * straight-line distance of the route.
 *
 * States: STATE_CALL (0) for an item in call-services mode (style 1), where only the pick-up point
 * is asked and the price is the item's own; STATE_ROUTE (1) for a route priced per km; STATE_PICK
 * (2) while the user moves the map under a fixed marker to choose a point. The form's "set
 * location" button, like ItemViewActivity's back key, stores the map centre for the point being
 * chosen (saveLocation), returns to the earlier state and slides the form back in.
 *
 * Started by CartExpeditionFragment with EXTRA_SELECTED_LIST_COURRIER_FLAG = 1, the screen only
 * chooses the delivery of a product cart: the order button returns the route, services, schedule,
 * price and note as the activity's result instead of ordering. Otherwise the order is posted to
 * URL_ORDER_CHECKOUT (category 2, courier) and the reply opens the order like CartFragment does.
 */
package com.renberel.kiospasjambi.fragment.item;

import android.Manifest;
import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.DatePicker;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.tasks.OnSuccessListener;
import com.renberel.kiospasjambi.R;
import com.renberel.kiospasjambi.act.auth.LoginActivity;
import com.renberel.kiospasjambi.act.item.ItemViewActivity;
import com.renberel.kiospasjambi.act.order.OrderCheckPaymentActivity;
import com.renberel.kiospasjambi.act.order.OrderDetailActivity;
import com.renberel.kiospasjambi.act.order.OrderPaymentInfoActivity;
import com.renberel.kiospasjambi.adapter.item.ItemCourrierMultiDestinationAdapter;
import com.renberel.kiospasjambi.adapter.item.ItemCourrierServiceAdapter;
import com.renberel.kiospasjambi.helper.AppController;
import com.renberel.kiospasjambi.helper.Log;
import com.renberel.kiospasjambi.helper.PrefManager;
import com.renberel.kiospasjambi.helper.utility.ConstantRequests;
import com.renberel.kiospasjambi.helper.utility.ConstantsExtras;
import com.renberel.kiospasjambi.helper.utility.ConstantsTag;
import com.renberel.kiospasjambi.helper.utility.ConstantsUrl;
import com.renberel.kiospasjambi.helper.utility.CustomColor;
import com.renberel.kiospasjambi.helper.utility.FunctionsGlobal;
import com.renberel.kiospasjambi.model.Destination;
import com.renberel.kiospasjambi.model.Item;
import com.renberel.kiospasjambi.model.ListCourrierPrice;
import com.renberel.kiospasjambi.model.ListCourrierService;
import com.renberel.kiospasjambi.model.Order;
import com.renberel.kiospasjambi.model.PaymentType;
import com.renberel.kiospasjambi.widget.dialog.InputDiscountDialog;
import com.renberel.kiospasjambi.widget.dialog.InputNoteDialog;
import com.renberel.kiospasjambi.widget.dialog.NegotiableDialog;
import com.renberel.kiospasjambi.widget.dialog.OrderDriverFindFragment;

import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements OnMapReadyCallback so that getMapAsync in onCreateView hands the map to onMapReady.
 * Until that happens mMap is null, and drawMarkers, saveLocation and the camera move in openPicker
 * skip their map work, so the form can be filled before the map has loaded.
 */
public class ItemViewCourrierFragment extends Fragment implements OnMapReadyCallback {
    private static final String TAG = ItemViewCourrierFragment.class.getSimpleName();

    /**
     * The screen mode is kept in the state field and read back by getState. The form's buttons
     * that call openPicker are hidden while in STATE_PICK, so returnState holds STATE_CALL or
     * STATE_ROUTE whenever openPicker stores it.
     */
    public static final int STATE_CALL = 0, STATE_ROUTE = 1, STATE_PICK = 2;
    /**
     * Passed to changeAnimation, which tests only for ANIMATION_HIDE_FORM, so any other value
     * plays the show-form slide.
     */
    public static final int ANIMATION_HIDE_FORM = 1, ANIMATION_SHOW_FORM = 2;
    /**
     * Values of pickTarget, which tell saveLocation where the map centre goes: into origin, into
     * destination, or onto the end of multiDestinations.
     */
    private static final int PICK_ORIGIN = 0, PICK_DESTINATION = 1, PICK_MULTI_DESTINATION = 2;
    /**
     * Length in milliseconds of each TranslateAnimation started by changeAnimation.
     */
    private static final long ANIMATION_DURATION = 300;

    /**
     * The first two tags label requests in AppController's queue and the log lines of the checkout
     * and payment-type fetch; the dialog tags name the dialogs shown in the activity's fragment
     * manager.
     */
    private static final String TAG_CHECKOUT = "checkout";
    private static final String TAG_VIEW_PAYMENT_TYPE = "view_payment_type";
    private static final String TAG_DIALOG_NOTE = "dialog_note";
    private static final String TAG_DIALOG_NEGOTIABLE = "dialog_negotiable";
    private static final String TAG_DIALOG_DISCOUNT = "dialog_discount";

    // request and result fields, the same names CartFragment and CartExpeditionFragment use
    private static final String TAG_VIEW_UID = "view_uid";
    private static final String TAG_APP_VIEW_UID = "app_view_uid";
    private static final String TAG_PARENT_VIEW_UID = "parent_view_uid";
    private static final String TAG_CATEGORY = "category";
    private static final String TAG_ORIGIN_LAT = "origin_lat";
    private static final String TAG_ORIGIN_LNG = "origin_lng";
    private static final String TAG_ORIGIN_ADDRESS = "origin_address";
    private static final String TAG_DESTINATION_LAT = "destination_lat";
    private static final String TAG_DESTINATION_LNG = "destination_lng";
    private static final String TAG_DESTINATION_ADDRESS = "destination_address";
    /**
     * Key of the JSON array of further destinations, each object holding address, lat, lng and the
     * metres of its own leg.
     */
    private static final String TAG_DESTINATIONS = "destinations";
    private static final String TAG_ADDRESS = "address";
    private static final String TAG_LAT = "lat";
    private static final String TAG_LNG = "lng";
    private static final String TAG_DISTANCE = "distance";
    private static final String TAG_CUSTOMER_LAT = "customer_lat";
    private static final String TAG_CUSTOMER_LNG = "customer_lng";
    /**
     * Sent as a string in the order request but put into the cart result as a number, the same as
     * mock_location and additional_fee.
     */
    private static final String TAG_COURRIER_TYPE = "courrier_type";
    private static final String TAG_SERVICES = "services";
    private static final String TAG_SERVICE_VIEW_UID = "service_view_uid";
    private static final String TAG_QTY = "qty";
    /**
     * In the order request this is "1" or "0"; in the cart result it is the int 1 or 0.
     */
    private static final String TAG_MOCK_LOCATION = "mock_location";
    private static final String TAG_ADDITIONAL_FEE = "additional_fee";
    private static final String TAG_SCHEDULE_FLAG = "schedule_flag";
    private static final String TAG_DATE = "date";
    private static final String TAG_HOUR = "hour";
    private static final String TAG_MINUTE = "minute";
    private static final String TAG_TIMEZONE = "timezone";
    private static final String TAG_NOTE = "note";
    private static final String TAG_PRICE = "price";
    private static final String TAG_NEGOTIABLE = "negotiable";
    private static final String TAG_TOTAL = "total";
    private static final String TAG_PAYMENT_TYPE = "payment_type";
    private static final String TAG_PAYMENT_TYPE_TYPE = "payment_type_type";
    private static final String TAG_VOUCHER_CODE = "voucher_code";
    private static final String TAG_SESSION_CODE = "session_code";
    private static final String TAG_ORDER = "order";
    private static final String TAG_UNIQUE_ID = "unique_id";
    private static final String TAG_STATUS = "status";
    private static final String TAG_DRIVER_FLAG = "driver_flag";
    private static final String TAG_ID = "id";
    private static final String TAG_TITLE = "title";
    private static final String TAG_TYPE = "type";

    /**
     * Taken from ItemViewActivity in onCreateView. init and loadItem, which add every listener,
     * run only when it is set, and nearly every method reads its fields, so none of them should be
     * reached while it is null.
     */
    private Item item;
    private PrefManager prefManager;
    /**
     * The latest Volley request, either the payment-type fetch or the checkout; a later request
     * overwrites the earlier one, and onStop cancels whichever is held here.
     */
    private StringRequest strReq;
    private ViewHolder viewHolder;

    private GoogleMap mMap;
    private FusedLocationProviderClient mFusedLocationClient;

    /**
     * Starts as STATE_ROUTE and is set for real by loadItem, which picks STATE_CALL for style 1
     * and STATE_ROUTE otherwise.
     */
    private int state = STATE_ROUTE;
    /**
     * The state that the marker button goes back to when a pick ends; openPicker copies the
     * current state here before switching to STATE_PICK.
     */
    private int returnState = STATE_ROUTE;
    /**
     * Which point the next saveLocation writes, set by openPicker from the button that started the
     * pick.
     */
    private int pickTarget = PICK_ORIGIN;

    /**
     * Null until the item fixes it, the user's last known position fills it in onMapReady, or the
     * picker sets it; the clear button sets it back to null.
     */
    private Destination origin;
    private Destination destination;
    /**
     * Further stops in the order they are visited after the first destination. The same list
     * object is given to multiDestinationAdapter, and saveLocation always appends, so a new stop
     * is always the last leg.
     */
    private final ArrayList<Destination> multiDestinations = new ArrayList<>();
    private ItemCourrierMultiDestinationAdapter multiDestinationAdapter;

    /**
     * The user's own position when the screen opened, sent as the customer's place.
     */
    private Location customerLocation;
    /**
     * Set from FunctionsGlobal.isMockLocationOn for the last known position; it stays false when
     * no position was received.
     */
    private boolean mockLocation;

    /**
     * Length of the whole route in metres.
     */
    private int distance;
    /**
     * Trip price shown in standardPriceView and sent as price: either the distance-based price
     * from calculateCourrierPrice or the offered negotiablePrice.
     */
    private long courrierPrice;
    /**
     * Set by setNegotiable and cleared by every setDistanceMulti, so an offer lasts only until the
     * route next changes.
     */
    private boolean negotiated;
    /**
     * The offered price from NegotiableDialog; it is used only while negotiated is true.
     */
    private long negotiablePrice;
    /**
     * Sum of price times qty over the chosen extra services, rebuilt from scratch by
     * calculateTotalService.
     */
    private long totalService;
    /**
     * courrierPrice + totalService + additional_fee, before the voucher and the service charge;
     * InputDiscountDialog is given this value.
     */
    private long subtotal;
    /**
     * subtotal less the voucher, never below zero. order_fee_courrier is added only where the
     * total is shown and sent, not stored here.
     */
    private long totalPrice;

    /**
     * Text shown on the discount button; discount_code and discount_value are what actually change
     * the total.
     */
    private String discount;
    private String discount_code;
    private int discount_value;

    private String noteText;

    private ArrayList<PaymentType> paymentTypes;
    /**
     * -1 means no payment type is chosen yet, and buy refuses to order until one is picked from
     * openPaymentType.
     */
    private int payment_type_id = -1;
    private int payment_type_type;

    /**
     * Null until both the date and the time are chosen, and set back to null when the schedule box
     * is unchecked.
     */
    private Calendar scheduleCalendar;

    /**
     * True when CartExpeditionFragment opened this screen to choose the delivery of a cart.
     */
    private boolean courrierFlag;
    /**
     * Passed in by the starting intent; it is added to the order request only when it is non-null.
     */
    private String parent_view_uid;
    /**
     * Made once for each fragment instance and sent with every checkout attempt from it. It is the
     * current milliseconds, an underscore and a random int from 0 to 9999, for example
     * "1234567890123_42".
     */
    private String session_code;
    /**
     * True from the moment the checkout is sent until its reply or error arrives; onStop and
     * isOnBuyRequest read it.
     */
    private boolean onBuyRequest = false;

    /**
     * Fragments are rebuilt by the framework through a public no-argument constructor, so this one
     * must stay.
     */
    public ItemViewCourrierFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_item_view_courrier, container, false);
        // The holder finds the toolbar title in the activity rather than in this layout, and the
        // map through the child fragment manager, so the layout must be inflated before it is
        // built.
        viewHolder = new ViewHolder(rootView, getActivity(), this);
        rootView.setTag(viewHolder);

        Intent intent = getActivity().getIntent();
        // Only the value 1 turns on cart mode; a missing extra reads as 0, which is normal
        // ordering.
        courrierFlag = intent.getIntExtra(ConstantsExtras.EXTRA_SELECTED_LIST_COURRIER_FLAG, 0) == 1;
        parent_view_uid = intent.getStringExtra(ConstantsExtras.EXTRA_SELECTED_LIST_PARENT_ID);

        // Any other host activity leaves item null, and the screen then stays unbound.
        if (getActivity() instanceof ItemViewActivity) {
            item = ((ItemViewActivity) getActivity()).getItem();
        }

        // The check keeps the code when onCreateView runs again on the same instance, so repeated
        // attempts from one screen share it.
        if (session_code == null) {
            session_code = System.currentTimeMillis() + "_" + (int) (Math.random() * 10000.0);
        }

        // ItemViewActivity adds this fragment once it holds the item, and fetches it again when it is rebuilt
        if (item != null) {
            // init must run first: loadItem ends in loadLocations, which calls
            // notifyDataSetChanged on the adapter that init creates, and the price methods use
            // listeners and views that init sets up.
            init();
            loadItem();

            // Without a map fragment in the layout onMapReady never runs, mMap stays null, and the
            // map steps are skipped while the form keeps working.
            if (viewHolder.mapFragment != null) {
                viewHolder.mapFragment.getMapAsync(this);
            }
        }

        return rootView;
    }

    private void init() {
        // prefManager is needed by the destination adapter, buy's login check and the token in
        // both requests, so it is set before any of them.
        prefManager = new PrefManager(getContext());
        mFusedLocationClient = LocationServices.getFusedLocationProviderClient(getActivity());

        viewHolder.originText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A fixed pick-up point from the item ignores taps, and loadItem also hides its
                // clear button.
                if (!item.set_origin_flag) {
                    openPicker(PICK_ORIGIN);
                }
            }
        });
        viewHolder.clearOriginButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With no pick-up point, setDistanceMulti measures 0 m, and on a route
                // calculateCourrierPrice leaves the trip price at 0 until a point is chosen again.
                origin = null;
                loadLocations();
            }
        });

        viewHolder.destinationText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!item.set_destination_flag) {
                    openPicker(PICK_DESTINATION);
                }
            }
        });
        viewHolder.clearDestinationButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // further destinations follow the first one, so they go with it
                destination = null;
                multiDestinations.clear();
                loadLocations();
            }
        });

        viewHolder.addDestinationButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (destination == null) {
                    Toast.makeText(getContext(), R.string.item_view_courrier_destination_error, Toast.LENGTH_SHORT).show();
                } else if (item.multi_limit > 0 && multiDestinations.size() >= item.multi_limit) {
                    Toast.makeText(getContext(), R.string.item_view_courrier_multi_limit_error, Toast.LENGTH_SHORT).show();
                } else {
                    openPicker(PICK_MULTI_DESTINATION);
                }
            }
        });
        viewHolder.clearMultiDestinationButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                multiDestinations.clear();
                loadLocations();
            }
        });

        // The adapter shows multiDestinations with the start and end padding from resources, and
        // it is given this fragment so that it can call setDistanceMulti after removing a stop.
        multiDestinationAdapter = new ItemCourrierMultiDestinationAdapter(getContext(),
                R.layout.list_item_courrier_multi_destination, prefManager, multiDestinations,
                getResources().getDimensionPixelSize(R.dimen.item_view_courrier_multi_padding_start),
                getResources().getDimensionPixelSize(R.dimen.item_view_courrier_multi_padding_end),
                this);
        viewHolder.multiDestinationList.setLayoutManager(new LinearLayoutManager(getContext(), RecyclerView.VERTICAL, false));
        viewHolder.multiDestinationList.setAdapter(multiDestinationAdapter);

        viewHolder.markerButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // saveLocation runs first, while pickTarget still names the point being chosen.
                // changeState then shows the form again, and the slide is started after the form
                // is visible.
                saveLocation();
                changeState(returnState);
                changeAnimation(ANIMATION_SHOW_FORM);
            }
        });

        viewHolder.noteText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                InputNoteDialog dialog = new InputNoteDialog();
                dialog.setFragment(ItemViewCourrierFragment.this);
                dialog.show(getActivity().getSupportFragmentManager(), TAG_DIALOG_NOTE);
            }
        });

        viewHolder.negotiableButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The dialog is given this fragment and the current trip price, which may already
                // be an earlier offer; setNegotiable is the public entry that stores a new one.
                NegotiableDialog dialog = new NegotiableDialog();
                dialog.setFragment(ItemViewCourrierFragment.this);
                dialog.setPrice(courrierPrice);
                dialog.show(getActivity().getSupportFragmentManager(), TAG_DIALOG_NEGOTIABLE);
            }
        });

        viewHolder.discountButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                InputDiscountDialog dialog = new InputDiscountDialog();
                // The dialog is given the chosen payment type (id -1 if none yet) and the subtotal
                // without the voucher and the service charge, so a voucher can be checked against
                // them.
                dialog.init(R.layout.dialog_input_discount, item, payment_type_id, payment_type_type, subtotal, ItemViewCourrierFragment.this);
                dialog.show(getActivity().getSupportFragmentManager(), TAG_DIALOG_DISCOUNT);
                dialog.setStyle(DialogFragment.STYLE_NO_TITLE, R.style.BottomSheetDialogTheme);
                dialog.setCancelable(true);
            }
        });

        viewHolder.paymentTypeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // paymentTypes is filled after the first successful fetch; later taps reuse it,
                // and while it is null viewPaymentTypeOnline fetches the list and opens it from
                // the reply.
                if (paymentTypes != null) {
                    openPaymentType();
                } else {
                    viewPaymentType();
                }
            }
        });

        viewHolder.scheduleCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Cancelling either picker in openSchedule unchecks this box, which calls this
                // listener again with false and clears any half-made schedule.
                if (isChecked) {
                    openSchedule();
                } else {
                    scheduleCalendar = null;
                    viewHolder.scheduleText.setText(null);
                    viewHolder.scheduleText.setVisibility(View.GONE);
                }
            }
        });

        viewHolder.buyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                buy();
            }
        });

        // Applies the app's theme colours to the order and marker buttons, the add-destination
        // label and the total.
        CustomColor.changeBackgroundColor(getContext(), viewHolder.buyButton);
        CustomColor.changeTextColorFont(getContext(), viewHolder.buyButton);
        CustomColor.changeBackgroundColor(getContext(), viewHolder.markerButton);
        CustomColor.changeTextColor(getContext(), viewHolder.addDestinationButton);
        CustomColor.changeTextColor(getContext(), viewHolder.totalPriceView);
    }

    private void loadItem() {
        // The item title is written both to the activity's toolbar and to the form heading.
        viewHolder.toolbarText.setText(item.title);
        viewHolder.titleText.setText(item.title);

        // a fixed pick-up point or destination comes with the item and cannot be changed
        if (item.set_origin_flag) {
            // Without an address from the item, newDestination shows the coordinates as the
            // address text.
            origin = newDestination(item.origin_lat, item.origin_lng, item.origin_address);
        }
        if (item.set_destination_flag) {
            destination = newDestination(item.destination_lat, item.destination_lng, item.destination_address);
        }
        viewHolder.clearOriginButton.setVisibility(item.set_origin_flag ? View.GONE : View.VISIBLE);
        viewHolder.clearDestinationButton.setVisibility(item.set_destination_flag ? View.GONE : View.VISIBLE);

        // The service list appears only when the item allows services and has at least one;
        // otherwise calculateTotalService and putCourrierParams find nothing chosen.
        if (item.add_service && item.listCourrierServices != null && item.listCourrierServices.size() > 0) {
            viewHolder.serviceList.setLayoutManager(new LinearLayoutManager(getContext(), RecyclerView.VERTICAL, false));
            viewHolder.serviceList.setAdapter(new ItemCourrierServiceAdapter(item, this));
            viewHolder.serviceLayout.setVisibility(View.VISIBLE);
        } else {
            viewHolder.serviceLayout.setVisibility(View.GONE);
        }

        // When the item has no schedule the box stays hidden and unchecked, so buy and
        // putCourrierParams leave the schedule out and send schedule_flag "0".
        viewHolder.scheduleLayout.setVisibility(item.schedule_flag ? View.VISIBLE : View.GONE);
        viewHolder.scheduleText.setVisibility(View.GONE);

        // setTotalPrice adds additional_fee on every path; the row is simply hidden when that adds
        // nothing.
        if (item.additional_fee > 0) {
            viewHolder.additionalCostLayout.setVisibility(View.VISIBLE);
            viewHolder.additionalCostView.setText(formatPrice(item.additional_fee));
        } else {
            viewHolder.additionalCostLayout.setVisibility(View.GONE);
        }

        // The service charge is shown here and added to the displayed and sent total in
        // setTotalPriceDiscount and checkoutOnline.
        if (item.order_fee_courrier > 0) {
            viewHolder.serviceChargeLayout.setVisibility(View.VISIBLE);
            viewHolder.serviceChargeView.setText(formatPrice(item.order_fee_courrier));
        } else {
            viewHolder.serviceChargeLayout.setVisibility(View.GONE);
        }

        if (item.text_buy != null) {
            viewHolder.buyButton.setText(item.text_buy);
        }

        // choosing the delivery of a cart: the cart takes care of payment and voucher
        if (courrierFlag) {
            viewHolder.paymentTypeButton.setVisibility(View.GONE);
            viewHolder.discountLayout.setVisibility(View.GONE);
        }

        // Both setters show their placeholder text for null, so the button and note start on the
        // resource hints.
        setNoteText(null);
        setDiscount(null);
        setDiscountIcon(0);

        // changeState shows the route parts before loadLocations fills them; prices follow
        // isRoute, which reads item.style directly.
        changeState(item.style == 1 ? STATE_CALL : STATE_ROUTE);
        loadLocations();
        // required services start with one unit
        calculateTotalService();
    }

    @Override
    public void onMapReady(@NonNull GoogleMap googleMap) {
        // Stored first so that drawMarkers and later picks can use the map.
        mMap = googleMap;

        // The camera starts on the pick-up point when the item fixes one, else on fixed default
        // coordinates until the user's position is known.
        LatLng start;
        if (origin != null) {
            start = toLatLng(origin);
        } else {
            start = new LatLng(-6.178403817595555, 106.83267849999993);
        }
        mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(start, getResources().getInteger(R.integer.list_courrier_default_zoom_map)));
        // Markers drawn by loadItem were skipped while mMap was null, so they are drawn now.
        drawMarkers();

        // Only when both the fine and the coarse location permissions are missing is the request
        // made; the map then keeps its start point and neither the my-location layer nor the last
        // position is read here.
        if (ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                && ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(getActivity(), new String[]{
                            Manifest.permission.ACCESS_FINE_LOCATION,
                            Manifest.permission.ACCESS_COARSE_LOCATION},
                    ConstantRequests.REQUEST_PERMISSION_LOCATION_ONMAPREADY);
            return;
        }

        // Reached only with at least one location permission granted, which the my-location layer
        // requires.
        mMap.setMyLocationEnabled(true);
        mFusedLocationClient.getLastLocation()
                .addOnSuccessListener(getActivity(), new OnSuccessListener<Location>() {
                    @Override
                    public void onSuccess(Location location) {
                        // No known position leaves customerLocation null, so putCourrierParams
                        // sends the pick-up point as the customer's place and mockLocation stays
                        // false.
                        if (location == null) {
                            Toast.makeText(getContext(), getString(R.string.permission_location_error), Toast.LENGTH_LONG).show();
                            return;
                        }
                        customerLocation = location;
                        mockLocation = FunctionsGlobal.isMockLocationOn(location, getContext());

                        // the user's own place is the first guess for the pick-up point
                        if (origin == null) {
                            // Passing no address makes the text show the coordinates until
                            // findAddress replaces them.
                            origin = newDestination(location.getLatitude(), location.getLongitude(), null);
                            findAddress(origin);
                            loadLocations();
                            // The camera follows only when the position became the pick-up point;
                            // a point already chosen keeps the view where it is.
                            mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(toLatLng(origin), getResources().getInteger(R.integer.list_courrier_default_zoom_map)));
                        }
                    }
                });
    }

    /**
     * Lets the user choose a point by moving the map under the marker.
     */
    private void openPicker(int target) {
        pickTarget = target;
        // Remembered so that the marker button can return to call or route mode after the pick.
        returnState = state;

        // The map starts on the point being changed. For a further stop it starts on the last
        // stop, or on the first destination when there are none yet, so the new point is chosen
        // near the previous one.
        Destination current = null;
        if (target == PICK_ORIGIN) {
            current = origin;
        } else if (target == PICK_DESTINATION) {
            current = destination;
        } else if (multiDestinations.size() > 0) {
            current = multiDestinations.get(multiDestinations.size() - 1);
        } else {
            current = destination;
        }
        if (mMap != null && current != null) {
            // Keeps the user's zoom level and only recentres; with no map or no current point the
            // camera stays put.
            mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(toLatLng(current), mMap.getCameraPosition().zoom));
        }

        // Hides the keyboard before the form goes, so it does not stay over the map while picking.
        FunctionsGlobal.HideSoftKeyboard(getActivity());
        changeState(STATE_PICK);
        changeAnimation(ANIMATION_HIDE_FORM);
    }

    public int getState() {
        return state;
    }

    /**
     * Shows the parts of the form that belong to the state: in STATE_PICK only the marker over the
     * map, in STATE_CALL the pick-up point alone, in STATE_ROUTE the whole route.
     */
    public void changeState(int state) {
        // Stored before the views change so that getState reflects the new mode at once.
        this.state = state;

        if (state == STATE_PICK) {
            viewHolder.formLayout.setVisibility(View.GONE);
            viewHolder.bottomLayout.setVisibility(View.GONE);
            viewHolder.markerLayout.setVisibility(View.VISIBLE);
            // The label reads "set origin" only for the pick-up point; the first destination and
            // further stops share the destination text.
            viewHolder.markerButton.setText(pickTarget == PICK_ORIGIN ? R.string.item_view_courrier_set_origin : R.string.item_view_courrier_set_destination);
            return;
        }

        viewHolder.markerLayout.setVisibility(View.GONE);
        viewHolder.formLayout.setVisibility(View.VISIBLE);
        viewHolder.bottomLayout.setVisibility(View.VISIBLE);

        // In STATE_CALL the destination, distance, offer and further-stop rows are all hidden,
        // since only the pick-up point is asked.
        int route = (state == STATE_ROUTE) ? View.VISIBLE : View.GONE;
        viewHolder.destinationLayout.setVisibility(route);
        viewHolder.distanceLayout.setVisibility(route);
        // The offer button also needs negotiable_flag on the item, and the further-stop section
        // needs multi_flag equal to 1.
        viewHolder.negotiableButton.setVisibility((state == STATE_ROUTE && item.negotiable_flag) ? View.VISIBLE : View.GONE);
        viewHolder.multiDestinationLayout.setVisibility((state == STATE_ROUTE && item.multi_flag == 1) ? View.VISIBLE : View.GONE);
    }

    /**
     * Plays the move between the form and the map: ANIMATION_HIDE_FORM drops the marker in when the
     * form has gone, ANIMATION_SHOW_FORM slides the form back up.
     */
    public void changeAnimation(int type) {
        // Hiding animates the marker and showing animates the form; the view that disappears is
        // not animated.
        View view = (type == ANIMATION_HIDE_FORM) ? viewHolder.markerLayout : viewHolder.formLayout;
        // The marker drops from one own height above, the form rises from one own height below.
        // For an 800 px form the slide runs from +800 to 0 over 300 ms; a view whose height is
        // still 0 shows no movement.
        float fromY = (type == ANIMATION_HIDE_FORM) ? -view.getHeight() : view.getHeight();

        // A TranslateAnimation only moves the drawing; whether a view is shown is decided by
        // changeState.
        Animation animation = new TranslateAnimation(0, 0, fromY, 0);
        animation.setDuration(ANIMATION_DURATION);
        view.startAnimation(animation);
    }

    /**
     * Stores the centre of the map as the point being chosen, then looks up its address.
     */
    public void saveLocation() {
        // Without a map nothing is stored, although the caller still returns to the form.
        if (mMap == null) {
            return;
        }

        // The camera target is the map centre, which is the point under the fixed marker.
        LatLng target = mMap.getCameraPosition().target;
        Destination point = newDestination(target.latitude, target.longitude, null);

        if (pickTarget == PICK_ORIGIN) {
            origin = point;
        } else if (pickTarget == PICK_DESTINATION) {
            destination = point;
        } else {
            // Appended, so the new stop becomes the last leg of the route.
            multiDestinations.add(point);
        }

        // loadLocations shows the coordinate text and the new price at once; findAddress later
        // swaps in the street address without measuring the route again.
        findAddress(point);
        loadLocations();
    }

    /**
     * Looks up the address of a point away from the main thread, like PlacePickerFragment, and shows
     * it once known; until then the coordinates stand in for it.
     */
    private void findAddress(final Destination point) {
        // The activity is taken before the thread starts, so the later UI update does not depend
        // on the fragment still being attached.
        final Activity activity = getActivity();
        if (activity == null) {
            return;
        }
        // Each call starts its own thread, because the address lookup can block and must not run
        // on the main thread.
        new Thread(new Runnable() {
            @Override
            public void run() {
                final String address = FunctionsGlobal.getAddress(activity, point.location.getLatitude(), point.location.getLongitude());
                // Without an address the coordinate text set by newDestination stays.
                if (address != null) {
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // The address is written to the same Destination object. If that point
                            // was cleared or replaced in the meantime the write lands on an object
                            // no longer shown, and loadLocationTexts shows only the current
                            // points.
                            point.address = address;
                            // Skips the redraw once the fragment has left its activity.
                            if (viewHolder != null && isAdded()) {
                                loadLocationTexts();
                            }
                        }
                    });
                }
            }
        }).start();
    }

    /**
     * Texts first, then markers, then distance and prices, so each change of the points refreshes
     * every part of the form.
     */
    private void loadLocations() {
        loadLocationTexts();
        drawMarkers();
        setDistanceMulti();
    }

    private void loadLocationTexts() {
        viewHolder.originText.setText(origin != null ? origin.address : null);
        viewHolder.destinationText.setText(destination != null ? destination.address : null);
        // The clear-all button for further stops appears only when there is at least one.
        viewHolder.clearMultiDestinationButton.setVisibility(multiDestinations.size() > 0 ? View.VISIBLE : View.GONE);
        multiDestinationAdapter.notifyDataSetChanged();
    }

    private void drawMarkers() {
        if (mMap == null) {
            return;
        }
        // All markers are removed and then redrawn from the fields, so a cleared or removed point
        // also disappears from the map.
        mMap.clear();
        if (origin != null) {
            mMap.addMarker(new MarkerOptions().position(toLatLng(origin)).title(getString(R.string.item_view_courrier_origin_hint)));
        }
        // In call-services mode only the pick-up point is drawn, even if a destination is held.
        if (isRoute()) {
            if (destination != null) {
                mMap.addMarker(new MarkerOptions().position(toLatLng(destination)).title(getString(R.string.item_view_courrier_destination_hint)));
            }
            for (Destination multi : multiDestinations) {
                mMap.addMarker(new MarkerOptions().position(toLatLng(multi)).title(multi.address));
            }
        }
    }

    /**
     * Measures the route again (pick-up point, destination, then each further destination in
     * order), prices it and refreshes the totals. Called after any change of the points, also by
     * ItemCourrierMultiDestinationAdapter when a destination is removed. A changed route drops an
     * offered price, which was made for the old one.
     */
    public void setDistanceMulti() {
        negotiated = false;
        // With the pick-up point or the first destination missing, distance stays 0 and no leg is
        // measured.
        distance = 0;

        if (origin != null && destination != null) {
            Destination previous = origin;
            ArrayList<Destination> route = new ArrayList<>();
            route.add(destination);
            route.addAll(multiDestinations);
            // Each leg is measured from the stop before it, in straight lines. With origin to
            // destination 2500 m and destination to a further stop 1200 m, the stops get 2500 and
            // 1200, and distance becomes 3700.
            for (Destination point : route) {
                // distanceTo gives metres as a float, and Math.round of a float returns an int,
                // which fits distance_value.
                point.distance_value = Math.round(previous.location.distanceTo(point.location));
                distance += point.distance_value;
                previous = point;
            }
        }

        // Shown in kilometres, so 3700 m is passed as 3.7 to the resource format.
        viewHolder.distanceView.setText(String.format(Locale.getDefault(), getString(R.string.item_view_courrier_distance), distance / 1000.0));

        // The trip price comes first, because setTotalPrice reads courrierPrice to build the
        // subtotal.
        calculateCourrierPrice();
        setTotalPrice();
    }

    /**
     * Price of the trip: in call-services mode the item's price; on a route the price per km (the
     * item's, or from the custom tier whose "greater than" distance the route passes), at least
     * the item's minimum, plus multi_price for every further destination. An offered price
     * replaces it.
     */
    private void calculateCourrierPrice() {
        // On a route without both the pick-up point and the first destination the price stays 0.
        long price = 0;

        if (!isRoute()) {
            price = item.price;
        } else if (origin != null && destination != null) {
            double km = distance / 1000.0;
            // The item's own price per km applies when no custom tier matches.
            long pricePerKm = item.price;
            if (item.price_custom && item.listCourrierPrices != null) {
                // Starting at -1 lets a tier with greater_than 0 match any route longer than 0 km.
                int greaterThan = -1;
                for (ListCourrierPrice listCourrierPrice : item.listCourrierPrices) {
                    // The tier with the largest greater_than below the route length wins, whatever
                    // the list order. With tiers 0, 5 and 10 km, a 7.3 km route uses the 5 km
                    // tier; exactly 5.0 km still uses the 0 km tier, because the test is strict.
                    if (km > listCourrierPrice.greater_than && listCourrierPrice.greater_than > greaterThan) {
                        greaterThan = listCourrierPrice.greater_than;
                        pricePerKm = listCourrierPrice.price;
                    }
                }
            }

            // Each leg gets its own rounded-up price for display. A 2500 m leg at 2500 per km
            // gives 6250.
            destination.distance_price = (int) Math.ceil(destination.distance_value / 1000.0 * pricePerKm);
            // The trip price is taken on the whole route, not summed from the legs, so rounding
            // can make it differ from their sum. 3.7 km at 2500 per km gives 9250.
            price = (long) Math.ceil(km * pricePerKm);
            // The minimum is applied before the further stops are added. With min_price 10000, the
            // 9250 becomes 10000, and one further stop at multi_price 2000 makes 12000.
            if (price < item.min_price) {
                price = item.min_price;
            }
            for (Destination multi : multiDestinations) {
                multi.distance_price = (int) Math.ceil(multi.distance_value / 1000.0 * pricePerKm);
            }
            // The cast to long makes the multiplication run in long arithmetic.
            price += (long) item.multi_price * multiDestinations.size();
        }

        // An offer replaces the computed price, but only until setDistanceMulti clears negotiated.
        courrierPrice = negotiated ? negotiablePrice : price;
        viewHolder.standardPriceView.setText(formatPrice(courrierPrice));
    }

    /**
     * Adds up the extra services chosen in ItemCourrierServiceAdapter.
     */
    public void calculateTotalService() {
        // Rebuilt from zero on every call, so a lowered qty drops out of the total.
        totalService = 0;
        if (item.add_service && item.listCourrierServices != null) {
            for (ListCourrierService listCourrierService : item.listCourrierServices) {
                if (listCourrierService.qty > 0) {
                    // The long cast keeps price times qty from overflowing int. A service at 5000
                    // with qty 2 adds 10000.
                    totalService += (long) listCourrierService.price * listCourrierService.qty;
                }
            }
        }
        viewHolder.serviceTotalView.setText(formatPrice(totalService));
        // Ends in setTotalPrice so that a change in the service list also updates the subtotal and
        // the total.
        setTotalPrice();
    }

    private void setTotalPrice() {
        // The subtotal leaves out the voucher and the service charge; setTotalPriceDiscount
        // applies both.
        subtotal = courrierPrice + totalService + item.additional_fee;
        setTotalPriceDiscount();
    }

    /**
     * Shows the total: the trip, the services, the additional cost and the service charge, less a
     * voucher confirmed by InputDiscountDialog.
     */
    public void setTotalPriceDiscount() {
        // Recomputed from subtotal each time, so a voucher is never subtracted twice.
        totalPrice = subtotal;
        // A voucher needs both a code and a value above 0. With subtotal 12000 and a value of
        // 15000 the total becomes -3000 and is then raised to 0.
        if (discount_code != null && discount_value > 0) {
            totalPrice -= discount_value;
            if (totalPrice < 0) {
                totalPrice = 0;
            }
            viewHolder.discountValueView.setVisibility(View.VISIBLE);
            viewHolder.discountValueView.setText(formatPrice(-discount_value));
        } else {
            viewHolder.discountValueView.setVisibility(View.GONE);
        }
        // The shown figure adds the service charge after the floor: a total of 0 with a charge of
        // 2000 shows 2000. checkoutOnline sends the same sum as total.
        viewHolder.totalPriceView.setText(formatPrice(totalPrice + item.order_fee_courrier));
    }

    /**
     * Called with the offered price. calculateCourrierPrice then picks negotiablePrice over the
     * distance price, and the totals follow.
     */
    public void setNegotiable(long negotiable) {
        negotiated = true;
        negotiablePrice = negotiable;
        calculateCourrierPrice();
        setTotalPrice();
    }

    public String getDiscount() {
        return discount;
    }

    /**
     * Changes only the button text; an empty or null text shows the default label. The code and
     * value that change the total are set separately.
     */
    public void setDiscount(String discount) {
        this.discount = discount;
        if (discount != null && discount.length() > 0) {
            viewHolder.discountButton.setText(discount);
        } else {
            viewHolder.discountButton.setText(R.string.item_view_courrier_discount);
        }
    }

    /**
     * Only stores the code; the total changes on the next setTotalPriceDiscount.
     */
    public void discountCode(String discount_code) {
        this.discount_code = discount_code;
    }

    /**
     * Only stores the value, so setTotalPriceDiscount must run afterwards for the total to change.
     */
    public void discountValue(int discount_value) {
        this.discount_value = discount_value;
    }

    /**
     * A null note hides the line; any other text, even an empty one, keeps it visible.
     */
    public void discountNote(String discount_note) {
        viewHolder.discountInfoView.setText(discount_note);
        viewHolder.discountInfoView.setVisibility(discount_note != null ? View.VISIBLE : View.GONE);
    }

    /**
     * The icon shows only for a discount value above 0, so passing 0, as loadItem does, hides it.
     */
    public void setDiscountIcon(int discount_value) {
        viewHolder.discountIcon.setVisibility(discount_value > 0 ? View.VISIBLE : View.GONE);
    }

    public String getNoteText() {
        return noteText;
    }

    /**
     * Only null is left out of the order request, so an empty note is stored and sent as an empty
     * string while the field shows the hint.
     */
    public void setNoteText(String noteText) {
        this.noteText = noteText;
        if (noteText != null && noteText.length() > 0) {
            viewHolder.noteText.setText(noteText);
        } else {
            viewHolder.noteText.setText(R.string.item_view_courrier_note_hint);
        }
    }

    private void openSchedule() {
        // One Calendar, starting at now, is shared by both pickers, so the chosen date and time
        // end up in a single object.
        final Calendar calendar = Calendar.getInstance();
        DatePickerDialog datePickerDialog = new DatePickerDialog(getContext(), new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker view, int year, int month, int day) {
                // Setting the date keeps the current hour, minute, seconds and milliseconds until
                // the time picker replaces the hour and minute.
                calendar.set(year, month, day);
                TimePickerDialog timePickerDialog = new TimePickerDialog(getContext(), new TimePickerDialog.OnTimeSetListener() {
                    @Override
                    public void onTimeSet(TimePicker timePicker, int hour, int minute) {
                        calendar.set(Calendar.HOUR_OF_DAY, hour);
                        calendar.set(Calendar.MINUTE, minute);
                        // Assigned only once the time is set; until then scheduleCalendar stays
                        // null and buy refuses a checked schedule.
                        scheduleCalendar = calendar;
                        viewHolder.scheduleText.setVisibility(View.VISIBLE);
                        viewHolder.scheduleText.setText(String.format(Locale.getDefault(), "%s %02d:%02d",
                                formatScheduleDate(), hour, minute));
                    }
                }, calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE), true);
                timePickerDialog.setTitle(getString(R.string.cart_service_time_picker));
                timePickerDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        viewHolder.scheduleCheck.setChecked(false);
                    }
                });
                timePickerDialog.show();
            }
        }, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));
        // The earliest selectable day is the current moment's date, so past days cannot be picked.
        datePickerDialog.getDatePicker().setMinDate(calendar.getTimeInMillis());
        datePickerDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                viewHolder.scheduleCheck.setChecked(false);
            }
        });
        datePickerDialog.show();
    }

    private String formatScheduleDate() {
        // The pattern comes from a string resource, and Locale.US keeps the digits and names the
        // same on every device; the same text is used for the label and for the request's date.
        return new SimpleDateFormat(getString(R.string.cart_service_form_date_format), Locale.US).format(scheduleCalendar.getTime());
    }

    private void viewPaymentType() {
        // Offline, only a toast is shown and paymentTypes stays null, so the next tap tries the
        // fetch again.
        if (FunctionsGlobal.isOnline(getActivity())) {
            viewPaymentTypeOnline();
        } else {
            Toast.makeText(getContext(), R.string.no_connection_error, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Fetches the payment types of the seller, the same list PaymentTypeFragment shows in a cart.
     */
    private void viewPaymentTypeOnline() {
        // Asks for the payment types of the item's app_view_uid, sending the user token and
        // language.
        strReq = new StringRequest(Request.Method.POST, ConstantsUrl.URL_CART_PAYMENT_TYPE, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                Log.d(TAG, String.format("[%s][%s] %s", TAG_VIEW_PAYMENT_TYPE, ConstantsTag.TAG_LOG_RESPONSE, response));
                try {
                    JSONObject jObj = new JSONObject(response);
                    if (!jObj.getBoolean(ConstantsTag.TAG_ERROR)) {
                        // A fresh list replaces any earlier one. If the reply has no payment types
                        // the list stays empty and openPaymentType returns without a dialog, and
                        // later taps reuse that empty list.
                        paymentTypes = new ArrayList<>();
                        if (!jObj.isNull(TAG_PAYMENT_TYPE)) {
                            JSONArray jArr = jObj.getJSONArray(TAG_PAYMENT_TYPE);
                            for (int i = 0; i < jArr.length(); i++) {
                                PaymentType type = new PaymentType();
                                type.id = jArr.getJSONObject(i).getInt(TAG_ID);
                                type.title = jArr.getJSONObject(i).getString(TAG_TITLE);
                                type.type = jArr.getJSONObject(i).getInt(TAG_TYPE);
                                paymentTypes.add(type);
                            }
                        }
                        openPaymentType();
                    } else {
                        String errorMsg = jObj.getString(ConstantsTag.TAG_ERROR_MESSAGE);
                        Log.e(TAG, String.format("[%s][%s] %s", TAG_VIEW_PAYMENT_TYPE, ConstantsTag.TAG_LOG_ERROR, errorMsg));
                        Toast.makeText(getContext(), errorMsg, Toast.LENGTH_SHORT).show();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // A network error is only logged; paymentTypes stays null, so the next tap fetches
                // again.
                Log.e(TAG, String.format("[%s][%s] %s", TAG_VIEW_PAYMENT_TYPE, ConstantsTag.TAG_LOG_ERROR, error.getMessage()));
            }
        }) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put(ConstantsTag.TAG_TOKEN, prefManager.getUserToken());
                params.put(ConstantsTag.TAG_HL, prefManager.getLanguage());
                params.put(TAG_APP_VIEW_UID, item.app_view_uid);
                return params;
            }
        };
        AppController.getInstance().addToRequestQueue(strReq, TAG_VIEW_PAYMENT_TYPE);
    }

    private void openPaymentType() {
        // Does nothing once the fragment has no context or when there are no types to choose from.
        if (getContext() == null || paymentTypes.size() == 0) {
            return;
        }
        String[] titles = new String[paymentTypes.size()];
        // -1 opens the list with nothing selected when the chosen id is not in it, which includes
        // the starting -1.
        int checked = -1;
        for (int i = 0; i < paymentTypes.size(); i++) {
            titles[i] = paymentTypes.get(i).title;
            if (paymentTypes.get(i).id == payment_type_id) {
                checked = i;
            }
        }
        AlertDialog alertDialog = new AlertDialog.Builder(getContext())
                .setTitle(R.string.cart_select_payment_type)
                .setSingleChoiceItems(titles, checked, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Choosing stores the id and type and relabels the button; the prices and
                        // the voucher are not recomputed here.
                        PaymentType type = paymentTypes.get(which);
                        payment_type_id = type.id;
                        payment_type_type = type.type;
                        viewHolder.paymentTypeButton.setText(type.title);
                        dialog.dismiss();
                    }
                })
                .create();
        alertDialog.show();
    }

    /**
     * Checks the form, then either hands the delivery back to the cart or sends the order.
     */
    private void buy() {
        // The checks run in order and only the first failing one is reported. A user who is not
        // logged in is sent to the login screen without an error message.
        if (!prefManager.isLoggedIn()) {
            startActivity(new Intent(getContext(), LoginActivity.class));
        } else if (origin == null) {
            Toast.makeText(getContext(), R.string.item_view_courrier_origin_error, Toast.LENGTH_SHORT).show();
        } else if (isRoute() && destination == null) {
            Toast.makeText(getContext(), R.string.item_view_courrier_destination_error, Toast.LENGTH_SHORT).show();
        } else if (isRoute() && distance > item.max_distance * 1000L) {
            Toast.makeText(getContext(), String.format(Locale.getDefault(), getString(R.string.item_view_courrier_max_distance_error), item.max_distance), Toast.LENGTH_SHORT).show();
        } else if (viewHolder.scheduleCheck.isChecked() && scheduleCalendar == null) {
            Toast.makeText(getContext(), R.string.item_view_courrier_schedule_error, Toast.LENGTH_SHORT).show();
        } else if (courrierFlag) {
            returnCourrier();
        } else if (payment_type_id == -1) {
            Toast.makeText(getContext(), R.string.cart_payment_type_not_select_payment_type, Toast.LENGTH_SHORT).show();
        } else if (FunctionsGlobal.isOnline(getActivity())) {
            checkoutOnline();
        } else {
            Toast.makeText(getContext(), R.string.no_connection_error, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Result read by CartExpeditionFragment for REQUEST_CART_GET_COURRIER.
     */
    private void returnCourrier() {
        // The result holds the same route, service and schedule fields as the order request, plus
        // the trip price and note.
        Intent result = new Intent();
        putCourrier(result);
        // the cart adds the additional fee on its own, from the extra below
        result.putExtra(TAG_PRICE, courrierPrice + totalService);
        result.putExtra(TAG_NOTE, noteText);
        // The activity is finished at once, so CartExpeditionFragment receives the result in its
        // activity.
        getActivity().setResult(Activity.RESULT_OK, result);
        getActivity().finish();
    }

    private void putCourrier(Intent result) {
        // The params are built as strings and copied into the intent as string extras, so the cart
        // reads the same keys as the server.
        Map<String, String> params = new HashMap<>();
        putCourrierParams(params);
        for (Map.Entry<String, String> entry : params.entrySet()) {
            result.putExtra(entry.getKey(), entry.getValue());
        }
        // these three are read back as numbers
        result.putExtra(TAG_COURRIER_TYPE, item.courrier_type);
        result.putExtra(TAG_MOCK_LOCATION, mockLocation ? 1 : 0);
        result.putExtra(TAG_ADDITIONAL_FEE, item.additional_fee);
    }

    /**
     * The route, services and schedule, as both the order request and the cart result carry them.
     */
    private void putCourrierParams(Map<String, String> params) {
        // buy has already refused an empty pick-up point, so origin is not null here.
        params.put(TAG_ORIGIN_LAT, String.valueOf(origin.location.getLatitude()));
        params.put(TAG_ORIGIN_LNG, String.valueOf(origin.location.getLongitude()));
        params.put(TAG_ORIGIN_ADDRESS, origin.address);

        // Destinations are sent only in route mode; in call-services mode just the pick-up point
        // and customer fields go.
        if (isRoute() && destination != null) {
            params.put(TAG_DESTINATION_LAT, String.valueOf(destination.location.getLatitude()));
            params.put(TAG_DESTINATION_LNG, String.valueOf(destination.location.getLongitude()));
            params.put(TAG_DESTINATION_ADDRESS, destination.address);
            // The whole route in metres, the same value checked against max_distance in buy.
            params.put(TAG_DISTANCE, String.valueOf(distance));

            if (multiDestinations.size() > 0) {
                JSONArray jArr = new JSONArray();
                try {
                    for (Destination multi : multiDestinations) {
                        JSONObject obj = new JSONObject();
                        obj.put(TAG_ADDRESS, multi.address);
                        obj.put(TAG_LAT, multi.location.getLatitude());
                        obj.put(TAG_LNG, multi.location.getLongitude());
                        // The metres of this stop's own leg from the stop before it, not from the
                        // pick-up point.
                        obj.put(TAG_DISTANCE, multi.distance_value);
                        jArr.put(obj);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                params.put(TAG_DESTINATIONS, jArr.toString());
            }
        }

        // Without a known user position the pick-up point stands as the customer's place.
        Location customer = customerLocation != null ? customerLocation : origin.location;
        params.put(TAG_CUSTOMER_LAT, String.valueOf(customer.getLatitude()));
        params.put(TAG_CUSTOMER_LNG, String.valueOf(customer.getLongitude()));

        if (item.add_service && item.listCourrierServices != null) {
            JSONArray jArr = new JSONArray();
            try {
                for (ListCourrierService listCourrierService : item.listCourrierServices) {
                    if (listCourrierService.qty > 0) {
                        JSONObject obj = new JSONObject();
                        obj.put(TAG_SERVICE_VIEW_UID, listCourrierService.view_uid);
                        // qty is sent as a string inside the JSON object.
                        obj.put(TAG_QTY, String.valueOf(listCourrierService.qty));
                        jArr.put(obj);
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
            // The services key is left out when no service has a qty above 0.
            if (jArr.length() > 0) {
                params.put(TAG_SERVICES, jArr.toString());
            }
        }

        // The schedule is sent only when the box is checked and a time was chosen, with the hour
        // and minute apart and the device's time zone ID so the server can read the local time.
        if (viewHolder.scheduleCheck.isChecked() && scheduleCalendar != null) {
            params.put(TAG_SCHEDULE_FLAG, "1");
            params.put(TAG_DATE, formatScheduleDate());
            params.put(TAG_HOUR, String.valueOf(scheduleCalendar.get(Calendar.HOUR_OF_DAY)));
            params.put(TAG_MINUTE, String.valueOf(scheduleCalendar.get(Calendar.MINUTE)));
            params.put(TAG_TIMEZONE, TimeZone.getDefault().getID());
        } else {
            params.put(TAG_SCHEDULE_FLAG, "0");
        }
    }

    /**
     * Sends the order. The button stays disabled and back is refused (isOnBuyRequest) while the
     * request is on its way; the reply is routed like CartFragment's checkout.
     */
    private void checkoutOnline() {
        // The button is disabled before the request is queued so that a second tap cannot send a
        // second order.
        viewHolder.buyButton.setEnabled(false);
        onBuyRequest = true;

        strReq = new StringRequest(Request.Method.POST, ConstantsUrl.URL_ORDER_CHECKOUT, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                Log.d(TAG, String.format("[%s][%s] %s", TAG_CHECKOUT, ConstantsTag.TAG_LOG_RESPONSE, response));
                // Cleared on any reply, before parsing, so onStop can cancel again and back is
                // allowed.
                onBuyRequest = false;
                try {
                    JSONObject jObj = new JSONObject(response);
                    if (!jObj.getBoolean(ConstantsTag.TAG_ERROR)) {
                        JSONObject order = jObj.getJSONObject(TAG_ORDER);
                        String uniqueId = order.getString(TAG_UNIQUE_ID);

                        Intent intent;
                        // A driver_flag of 1 opens the order detail with the driver-search extra
                        // and shows the driver-search dialog over the current activity.
                        if (!order.isNull(TAG_DRIVER_FLAG) && order.getInt(TAG_DRIVER_FLAG) == 1) {
                            intent = new Intent(getContext(), OrderDetailActivity.class);
                            intent.putExtra(ConstantsExtras.EXTRA_SELECTED_ORDER_DRIVER_FIND, 1);

                            OrderDriverFindFragment orderDriverFind = new OrderDriverFindFragment();
                            orderDriverFind.init(uniqueId, 0, 0);
                            if (getContext() instanceof AppCompatActivity) {
                                orderDriverFind.show(((AppCompatActivity) getContext()).getSupportFragmentManager(),
                                        ConstantsTag.TAG_DRIVER_FIND);
                            }
                        } else {
                            // A missing status counts as 0. Waiting for payment opens the payment
                            // check, payment in process opens the payment info, and any other
                            // status opens the order detail.
                            int status = order.isNull(TAG_STATUS) ? 0 : order.getInt(TAG_STATUS);
                            if (status == Order.STATUS_WAITING_PAYMENT) {
                                intent = new Intent(getContext(), OrderCheckPaymentActivity.class);
                            } else if (status == Order.STATUS_PROCESS_PAYMENT) {
                                intent = new Intent(getContext(), OrderPaymentInfoActivity.class);
                            } else {
                                intent = new Intent(getContext(), OrderDetailActivity.class);
                            }
                        }
                        // The order's unique id goes to whichever screen was chosen, and this
                        // activity finishes so that back does not return to a sent form.
                        intent.putExtra(ConstantsExtras.EXTRA_SELECTED_ORDER_ID, uniqueId);
                        startActivity(intent);
                        getActivity().finish();
                    } else {
                        String errorMsg = jObj.getString(ConstantsTag.TAG_ERROR_MESSAGE);
                        Log.e(TAG, String.format("[%s][%s] %s", TAG_CHECKOUT, ConstantsTag.TAG_LOG_ERROR, errorMsg));
                        Toast.makeText(getContext(), errorMsg, Toast.LENGTH_SHORT).show();
                        // After an error reply the button is enabled again so that the user can
                        // retry with the same session_code.
                        viewHolder.buyButton.setEnabled(true);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    // A reply that cannot be parsed also enables the button again; onBuyRequest
                    // was already cleared above.
                    viewHolder.buyButton.setEnabled(true);
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.e(TAG, String.format("[%s][%s] %s", TAG_CHECKOUT, ConstantsTag.TAG_LOG_ERROR, error.getMessage()));
                onBuyRequest = false;
                viewHolder.buyButton.setEnabled(true);
            }
        }) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put(ConstantsTag.TAG_TOKEN, prefManager.getUserToken());
                params.put(ConstantsTag.TAG_HL, prefManager.getLanguage());
                // The app id comes from this app's resources, while app_view_uid below is the
                // item's own.
                params.put(ConstantsTag.TAG_APPUID, getString(R.string.app_view_uid));
                params.put(TAG_CATEGORY, String.valueOf(2));
                params.put(TAG_VIEW_UID, item.view_uid);
                params.put(TAG_APP_VIEW_UID, item.app_view_uid);
                if (parent_view_uid != null) {
                    params.put(TAG_PARENT_VIEW_UID, parent_view_uid);
                }

                // putCourrierParams must see the same origin, destination and schedule that buy
                // validated; it runs when Volley asks for the parameters.
                putCourrierParams(params);
                params.put(TAG_COURRIER_TYPE, String.valueOf(item.courrier_type));
                params.put(TAG_MOCK_LOCATION, mockLocation ? "1" : "0");

                // price is the trip alone, the offer if there is one; when there is an offer it is
                // also sent as negotiable.
                params.put(TAG_PRICE, String.valueOf(courrierPrice));
                if (negotiated) {
                    params.put(TAG_NEGOTIABLE, String.valueOf(negotiablePrice));
                }
                // The same sum that setTotalPriceDiscount shows: trip, services and additional
                // fee, less the voucher, plus the service charge.
                params.put(TAG_TOTAL, String.valueOf(totalPrice + item.order_fee_courrier));
                if (noteText != null) {
                    params.put(TAG_NOTE, noteText);
                }

                params.put(TAG_PAYMENT_TYPE, String.valueOf(payment_type_id));
                params.put(TAG_PAYMENT_TYPE_TYPE, String.valueOf(payment_type_type));
                if (discount_code != null) {
                    params.put(TAG_VOUCHER_CODE, discount_code);
                }
                // Every attempt from this fragment instance carries the same code made in
                // onCreateView.
                params.put(TAG_SESSION_CODE, session_code);
                return params;
            }
        };

        // The order is queued through AppController's no-retry method, while the payment-type
        // fetch uses the plain one.
        AppController.getInstance().addToRequestQueueNoRetry(strReq, TAG_CHECKOUT);
    }

    public boolean isOnBuyRequest() {
        return onBuyRequest;
    }

    @Override
    public void onStop() {
        // an order on its way is left to finish, so the user does not pay for nothing
        if (strReq != null && !onBuyRequest) {
            strReq.cancel();
        }
        super.onStop();
    }

    /**
     * A route priced per km, as opposed to call-services mode (style 1).
     */
    private boolean isRoute() {
        // Follows the item's style, not the screen state, so during STATE_PICK it still reports
        // the mode the form will return to.
        return item.style != 1;
    }

    private Destination newDestination(double lat, double lng, String address) {
        Destination point = new Destination();
        point.location = new Location("");
        point.location.setLatitude(lat);
        point.location.setLongitude(lng);
        // Without an address the coordinates stand as the text, with six decimals and a dot
        // separator from Locale.US: (-1.6, 103.6) gives "-1.600000, 103.600000".
        point.address = (address != null) ? address : String.format(Locale.US, "%.6f, %.6f", lat, lng);
        return point;
    }

    private static LatLng toLatLng(Destination point) {
        return new LatLng(point.location.getLatitude(), point.location.getLongitude());
    }

    private String formatPrice(long price) {
        // The item's currency, then the amount grouped in the device locale; in an English locale
        // 12000 shows as "12,000". The negative voucher value shows with its minus sign.
        return String.format(Locale.getDefault(), "%s %s", item.currency,
                NumberFormat.getNumberInstance(Locale.getDefault()).format(price));
    }

    /**
     * Looks up every view once, so later code reads fields instead of calling findViewById again;
     * toolbarText comes from the activity, not from this layout.
     */
    public static class ViewHolder {
        public final TextView toolbarText;
        public final SupportMapFragment mapFragment;
        public final LinearLayout markerLayout;
        public final Button markerButton;
        public final ScrollView formLayout;
        public final LinearLayout bottomLayout;
        public final TextView titleText;
        public final TextView originText;
        public final ImageButton clearOriginButton;
        public final LinearLayout destinationLayout;
        public final TextView destinationText;
        public final ImageButton clearDestinationButton;
        public final LinearLayout multiDestinationLayout;
        public final RecyclerView multiDestinationList;
        public final Button addDestinationButton;
        public final ImageButton clearMultiDestinationButton;
        public final LinearLayout distanceLayout;
        public final TextView distanceView;
        public final LinearLayout serviceLayout;
        public final RecyclerView serviceList;
        public final TextView serviceTotalView;
        public final LinearLayout scheduleLayout;
        public final CheckBox scheduleCheck;
        public final TextView scheduleText;
        public final TextView noteText;
        public final Button negotiableButton;
        public final TextView standardPriceView;
        public final LinearLayout additionalCostLayout;
        public final TextView additionalCostView;
        public final LinearLayout serviceChargeLayout;
        public final TextView serviceChargeView;
        public final LinearLayout discountLayout;
        public final Button discountButton;
        public final ImageView discountIcon;
        public final TextView discountInfoView;
        public final TextView discountValueView;
        public final Button paymentTypeButton;
        public final TextView totalPriceView;
        public final Button buyButton;

        public ViewHolder(View v, Activity activity, Fragment fragment) {
            toolbarText = activity.findViewById(R.id.toolbar_title);
            // The map is a child fragment declared inside this fragment's layout, so it is found
            // through the child fragment manager; the result is null if the layout has none.
            mapFragment = (SupportMapFragment) fragment.getChildFragmentManager().findFragmentById(R.id.map);
            markerLayout = v.findViewById(R.id.locationMarker);
            markerButton = v.findViewById(R.id.locationMarkertext);
            formLayout = v.findViewById(R.id.scroll_view);
            bottomLayout = v.findViewById(R.id.bottom_layout);
            titleText = v.findViewById(R.id.title);
            originText = v.findViewById(R.id.courrier_origin);
            clearOriginButton = v.findViewById(R.id.clear_origin_button);
            destinationLayout = v.findViewById(R.id.courrier_destination_layout);
            destinationText = v.findViewById(R.id.courrier_destination);
            clearDestinationButton = v.findViewById(R.id.clear_destination_button);
            multiDestinationLayout = v.findViewById(R.id.multi_destination_layout);
            multiDestinationList = v.findViewById(R.id.multi_destination_list);
            addDestinationButton = v.findViewById(R.id.add_destination_button);
            clearMultiDestinationButton = v.findViewById(R.id.clear_multi_destination_button);
            distanceLayout = v.findViewById(R.id.distance_layout);
            distanceView = v.findViewById(R.id.distance);
            serviceLayout = v.findViewById(R.id.service_layout);
            serviceList = v.findViewById(R.id.service_list);
            serviceTotalView = v.findViewById(R.id.service_total);
            scheduleLayout = v.findViewById(R.id.schedule_layout);
            scheduleCheck = v.findViewById(R.id.schedule_flag);
            scheduleText = v.findViewById(R.id.schedule_label);
            noteText = v.findViewById(R.id.note);
            negotiableButton = v.findViewById(R.id.negotiable_button);
            standardPriceView = v.findViewById(R.id.standard_price);
            additionalCostLayout = v.findViewById(R.id.additional_cost_layout);
            additionalCostView = v.findViewById(R.id.additional_cost);
            serviceChargeLayout = v.findViewById(R.id.service_charge_layout);
            serviceChargeView = v.findViewById(R.id.service_charge);
            discountLayout = v.findViewById(R.id.discount_layout);
            discountButton = v.findViewById(R.id.cart_discount_type_button);
            discountIcon = v.findViewById(R.id.discount_image);
            discountInfoView = v.findViewById(R.id.discount_info);
            discountValueView = v.findViewById(R.id.discount_value);
            paymentTypeButton = v.findViewById(R.id.cart_payment_type_button);
            totalPriceView = v.findViewById(R.id.total_price);
            buyButton = v.findViewById(R.id.button_buy);
        }
    }
}
