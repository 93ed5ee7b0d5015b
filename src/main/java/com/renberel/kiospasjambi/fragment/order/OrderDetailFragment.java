/*
 * Shows one order and the actions that fit its state, either for the buyer or, when the intent's
 * driver flag is 1, for a driver. onCreateView reads the order id, the role and any offer window
 * from the activity's intent, then viewOrder posts to the backend through requestOrder. The answer
 * is stored by setOrder and setOrderPrices and drawn by loadOrder. loadOrder fills the views,
 * starts the map once per view through loadMap, and rebuilds the buttons in loadButtons. The
 * button handlers open activities, dialogs or sub-screens, or send take and cancel requests whose
 * answers end in loadOrder again. The fields order, orderPrices and strReq are shared by all these
 * callbacks, and strReq holds the request that was built last.
 */
package com.renberel.kiospasjambi.fragment.order;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.renberel.kiospasjambi.R;
import com.renberel.kiospasjambi.act.order.OrderCheckPaymentActivity;
import com.renberel.kiospasjambi.act.order.OrderDetailActivity;
import com.renberel.kiospasjambi.act.order.OrderPaymentInfoActivity;
import com.renberel.kiospasjambi.adapter.order.OrderDetailDestinationsAdapter;
import com.renberel.kiospasjambi.adapter.order.OrderDetailLinesAdapter;
import com.renberel.kiospasjambi.helper.AppController;
import com.renberel.kiospasjambi.helper.Log;
import com.renberel.kiospasjambi.helper.PrefManager;
import com.renberel.kiospasjambi.helper.utility.ConstantsExtras;
import com.renberel.kiospasjambi.helper.utility.ConstantsTag;
import com.renberel.kiospasjambi.helper.utility.ConstantsUrl;
import com.renberel.kiospasjambi.helper.utility.CustomColor;
import com.renberel.kiospasjambi.helper.utility.FunctionsGlobal;
import com.renberel.kiospasjambi.helper.utility.FunctionsOrder;
import com.renberel.kiospasjambi.helper.utility.FunctionsTimezone;
import com.renberel.kiospasjambi.helper.utility.OrderDetailViews;
import com.renberel.kiospasjambi.model.Form;
import com.renberel.kiospasjambi.model.FormReport;
import com.renberel.kiospasjambi.model.Order;
import com.renberel.kiospasjambi.model.OrderLine;
import com.renberel.kiospasjambi.model.OrderPrice;
import com.renberel.kiospasjambi.widget.dialog.AdjustPriceDialog;
import com.renberel.kiospasjambi.widget.dialog.CancelOrderDialog;
import com.renberel.kiospasjambi.widget.dialog.OrderDetailFormDialog;
import com.renberel.kiospasjambi.widget.dialog.OrderDriverFindFragment;
import com.renberel.kiospasjambi.widget.dialog.QrCodeDialog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import static com.renberel.kiospasjambi.helper.utility.OrderDetailViews.appendLine;
import static com.renberel.kiospasjambi.helper.utility.OrderDetailViews.joinNotNull;
import static com.renberel.kiospasjambi.helper.utility.OrderDetailViews.setTextOrHide;

/**
 * Detail of one order, for its buyer or, with EXTRA_DRIVER_FLAG 1, for the driver who delivers it
 * (OrderDetailActivity; the order comes as EXTRA_SELECTED_ORDER_ID). Shows the status, the lines,
 * the destinations of a courier order, the address, the driver and the price lines, and offers
 * what fits the order's state:
 * - buyer: pay (OrderCheckPaymentActivity / OrderPaymentInfoActivity), the payment breakdown,
 *   tracking, a complaint, a review (these open in the activity's container, back returns here),
 *   cancelling a new order, the order's QR code (QrCodeDialog) that the seller, driver or admin
 *   scans, the forms sent with the order and by its driver when done (OrderDetailFormDialog);
 * - driver: taking an open order that has no driver yet (URL_ORDER_DRIVER_TAKE_ORDER; opened from a
 *   new-order offer, only while the offer's seconds last, and at once when the driver accepts on his
 *   own), then, on an order that he holds, adjusting the price (AdjustPriceDialog) and cancelling
 *   (CancelOrderDialog, which either cancels the order or hands it back through cancelDriver so
 *   another driver is searched).
 * A driver order also shows a map, handed to the activity (LocationActivity) that follows the
 * driver.
 */
public class OrderDetailFragment extends Fragment {
    /**
     * Log tag. Every log line also carries the request tag and whether it is a response or an
     * error.
     */
    private static final String TAG = OrderDetailFragment.class.getSimpleName();

    // request tags
    private static final String TAG_VIEW_DETAIL = "view_order_detail";
    /**
     * Volley requests are queued under these tags, and dialogs are shown under them in the parent
     * fragment manager.
     */
    private static final String TAG_CANCEL = "cancel_order";
    private static final String TAG_TAKE = "take_order";
    private static final String TAG_DIALOG_ADJUST_PRICE = "adjust_price";
    private static final String TAG_DIALOG_CANCEL_ORDER = "cancel_driver_order";
    private static final String TAG_DIALOG_QR_CODE = "qr_code";
    private static final String TAG_DIALOG_FORM = "order_form";
    private static final String TAG_VIEW_FORM = "view_order_form";

    // json / params
    private static final String TAG_ORDER = "order";
    /**
     * Keys of the order JSON and of the POST parameters. TAG_ACTIVE is compared with the order's
     * driver_cancel_order string, and "1" alone is enough to show the driver's cancel button.
     */
    private static final String TAG_PRICES = "prices";
    private static final String TAG_UNIQUE_ID = "unique_id";
    private static final String TAG_DRIVER_FLAG = "driver_flag";
    private static final String TAG_ACTIVE = "1";
    private static final String TAG_FORM_UNIQUE_ID = "form_unique_id";

    /**
     * Zoom used when the camera centres on the first line's origin.
     */
    private static final float MAP_ZOOM = 15f;

    /**
     * Replaced on every onCreateView, so after the user returns from a sub-screen it points at the
     * new view's widgets.
     */
    private ViewHolder viewHolder;
    /**
     * Set by requestOrder, getFormData and cancelOnline each time they build a request. onStop
     * cancels whichever one it holds.
     */
    private StringRequest strReq;
    private PrefManager prefManager;

    /**
     * Order id from the intent, sent as unique_id by the detail, take and cancel requests. The
     * activities and dialogs opened from buttons use order.unique_id instead.
     */
    private String unique_id;
    /**
     * 1 when a driver views the order. Any other value falls through to the buyer's buttons. The
     * value is sent to the backend as driver_flag.
     */
    private int driverFlag = 0;
    // a new-order offer (FirebaseMessagingService): when its seconds end (0: not an offer), and whether to take it at once
    private long offerEnd = 0;
    /**
     * autoAccept is 1 when the offer is to be taken at once. autoTaken makes that happen at most
     * once per fragment instance, because loadButtons runs again after every answer.
     */
    private int autoAccept = 0;
    private boolean autoTaken = false;
    /**
     * Last order received from the backend. It stays null until the first answer arrives, and
     * loadOrder draws nothing while it is null.
     */
    private Order order;
    /**
     * Null when the answer has no prices or they fail to parse. It is passed as it is to
     * showPrices.
     */
    private ArrayList<OrderPrice> orderPrices;

    /**
     * True until this instance builds its first view. A later view, for example after back from a
     * sub-screen, redraws the kept order instead of fetching it again. onDestroy sets it back to
     * true.
     */
    private Boolean isFirst = true;
    /**
     * Both flags hold per view. They keep the MapView initialisation and the activity's init from
     * running more than once on the same view.
     */
    private boolean mapStarted = false;
    private boolean locationStarted = false;

    public OrderDetailFragment() {
        super();
    }

    /**
     * Runs each time the view is built, so the intent is read again every time. init must come
     * before viewOrder or loadOrder, because viewOrder needs prefManager and loadOrder needs the
     * ViewHolder.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_order_detail, container, false);
        // The ViewHolder gets the activity because the toolbar title lives in the activity's
        // layout, not in this fragment's view.
        viewHolder = new ViewHolder(rootView, getActivity());
        rootView.setTag(viewHolder);

        Intent intent = getActivity().getIntent();
        unique_id = intent.getStringExtra(ConstantsExtras.EXTRA_SELECTED_ORDER_ID);
        driverFlag = intent.getIntExtra(ConstantsExtras.EXTRA_DRIVER_FLAG, 0);
        // With an offer, offerEnd is the notification start plus the duration in milliseconds. For
        // example, a start of 1,700,000 ms and a duration of 30 give 1,730,000 ms. Without the
        // duration extra, offerEnd stays 0, which loadButtons reads as "not an offer".
        if (intent.hasExtra(ConstantsExtras.EXTRA_SELECTED_DRIVER_DURATION)) {
            offerEnd = intent.getLongExtra(ConstantsExtras.EXTRA_SELECTED_NOTIFICATION_START, 0)
                    + intent.getIntExtra(ConstantsExtras.EXTRA_SELECTED_DRIVER_DURATION, 0) * 1000L;
            autoAccept = intent.getIntExtra(ConstantsExtras.EXTRA_SELECTED_DRIVER_AUTO_ACCEPT, 0);
        }

        init();

        // The MapView is new with each view, so the map and the activity's tracking must be
        // started again on it.
        mapStarted = false;
        locationStarted = false;
        // The first view fetches the order. A later view with a kept order only redraws it.
        if (isFirst) {
            isFirst = false;
            viewOrder();
        } else if (order != null) {
            // back from a sub-screen: the view is new, the order is kept
            loadOrder();
        }

        return rootView;
    }

    private void init() {
        // prefManager supplies the tokens, language and login that every request and the
        // held-order check read.
        prefManager = new PrefManager(getContext());

        viewHolder.toolbarText.setText(getString(R.string.order_detail_title));

        viewHolder.init(getContext());
        CustomColor.changeBackgroundColor(getContext(), viewHolder.payButton);
        CustomColor.changeBackgroundColor(getContext(), viewHolder.reviewButton);
        CustomColor.changeBackgroundColor(getContext(), viewHolder.adjustButton);
        CustomColor.changeBackgroundColor(getContext(), viewHolder.takeButton);
    }

    /**
     * Loads (or reloads) the order from the backend.
     */
    public void viewOrder() {
        // The detail request goes out only when both the connection and the login checks pass.
        // Otherwise a toast explains why, and the screen keeps whatever it shows.
        if (FunctionsGlobal.isOnline(getActivity())) {
            if (prefManager.isLoggedIn()) {
                requestOrder(ConstantsUrl.URL_ORDER_VIEW_DETAIL, TAG_VIEW_DETAIL);
            } else {
                Toast.makeText(getContext(), R.string.not_login_error, Toast.LENGTH_SHORT).show();
            }
        } else {
            Toast.makeText(getContext(), R.string.no_connection_error, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Posts the order to url (its detail, or the driver's take) and shows the order that comes back.
     */
    private void requestOrder(String url, final String tag) {
        // One POST serves both the detail and the driver's take, so the take's answer replaces the
        // order on screen. A successful answer with a null order changes nothing. An answer with
        // error true shows its error message as a toast. JSON errors and network errors are only
        // logged, with no toast.
        strReq = new StringRequest(Request.Method.POST, url, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                Log.d(TAG, String.format("[%s][%s] %s", tag, ConstantsTag.TAG_LOG_RESPONSE, response));

                try {
                    JSONObject jObj = new JSONObject(response);
                    boolean error = jObj.getBoolean(ConstantsTag.TAG_ERROR);

                    if (!error) {
                        if (!jObj.isNull(TAG_ORDER)) {
                            JSONObject orderObj = jObj.getJSONObject(TAG_ORDER);
                            // Both setters must run before loadOrder, which reads order and
                            // orderPrices.
                            setOrder(new Order(orderObj, Order.FROM_DETAIL));
                            setOrderPrices(orderObj);
                            loadOrder();
                        }
                    } else {
                        String errorMessage = jObj.getString(ConstantsTag.TAG_ERROR_MESSAGE);
                        Log.e(TAG, String.format("[%s][%s] %s", tag, ConstantsTag.TAG_LOG_ERROR, errorMessage));
                        Toast.makeText(getContext(), errorMessage, Toast.LENGTH_SHORT).show();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.e(TAG, String.format("[%s][%s] %s", tag, ConstantsTag.TAG_LOG_ERROR, error.getMessage()));
            }
        }) {
            @Override
            protected Map<String, String> getParams() {
                // driverFlag is sent as its decimal string, so a driver sends "1". The token and
                // language come from prefManager at the moment the request is sent.
                Map<String, String> params = new HashMap<>();
                params.put(ConstantsTag.TAG_TOKEN, prefManager.getUserToken());
                params.put(ConstantsTag.TAG_HL, prefManager.getLanguage());
                params.put(TAG_UNIQUE_ID, unique_id);
                params.put(TAG_DRIVER_FLAG, String.valueOf(driverFlag));
                return params;
            }
        };
        // Queued under the caller's tag, which is TAG_VIEW_DETAIL or TAG_TAKE.
        AppController.getInstance().addToRequestQueue(strReq, tag);
    }

    /**
     * Only stores the order. The caller must call loadOrder to draw it.
     */
    public void setOrder(Order order) {
        this.order = order;
    }

    /**
     * Reads the order's price lines ("prices": type, label, format, price) from the order JSON.
     */
    public void setOrderPrices(JSONObject jsonOrder) {
        // A missing or null prices key and a parse error both reset orderPrices to null, so the
        // prices of an earlier answer never stay behind with a newer order.
        try {
            if (jsonOrder != null && !jsonOrder.isNull(TAG_PRICES)) {
                orderPrices = OrderPrice.fromJsonOrderPrice(jsonOrder.getJSONArray(TAG_PRICES));
            } else {
                orderPrices = null;
            }
        } catch (JSONException e) {
            e.printStackTrace();
            orderPrices = null;
        }
    }

    /**
     * Shows the order held by this fragment.
     */
    public void loadOrder() {
        // Network callbacks can run after the view or context is gone, or before any order has
        // arrived. In those cases nothing is drawn.
        if (order == null || viewHolder == null || getContext() == null) {
            return;
        }

        // The main layout is made visible only once there is an order to draw.
        viewHolder.mainLayout.setVisibility(View.VISIBLE);

        // status
        viewHolder.statusTitleView.setText(FunctionsOrder.getOrderStatusTitle(order.order_status, getContext()));
        viewHolder.statusDetailView.setText(FunctionsOrder.getOrderStatusDetail(order.order_status, getContext()));

        // header
        viewHolder.orderNoView.setText(String.format(Locale.getDefault(), getString(R.string.order_detail_order_no), order.order_no));
        setTextOrHide(viewHolder.dateView, FunctionsTimezone.getDateInTimezoneString(order.creation_date));
        setTextOrHide(viewHolder.supplierView, order.supplier_name);

        // lines
        viewHolder.linesLayout.removeAllViews();
        // The layout was cleared just above because loadOrder runs after every answer; without
        // that, rows would pile up. Each adapter row is inflated with no recycled view and added
        // straight to the layout.
        if (order.lines != null && order.lines.size() > 0) {
            OrderDetailLinesAdapter linesAdapter = new OrderDetailLinesAdapter(getContext(), R.layout.list_order_detail_line, order.lines, order.category);
            for (int i = 0; i < linesAdapter.getCount(); i++) {
                viewHolder.linesLayout.addView(linesAdapter.getView(i, null, viewHolder.linesLayout));
            }
        }

        // further destinations of a courier order (the first line holds the first one)
        viewHolder.destinationsLayout.removeAllViews();
        if (order.lines != null && order.lines.size() > 1 && order.lines.get(0).category == OrderLine.CATEGORY_COURRIER) {
            ArrayList<OrderLine> destinations = new ArrayList<>(order.lines.subList(1, order.lines.size()));
            OrderDetailDestinationsAdapter destinationsAdapter = new OrderDetailDestinationsAdapter(getContext(), R.layout.list_order_detail_destination, destinations);
            for (int i = 0; i < destinationsAdapter.getCount(); i++) {
                viewHolder.destinationsLayout.addView(destinationsAdapter.getView(i, null, viewHolder.destinationsLayout));
            }
            viewHolder.destinationsLayout.setVisibility(View.VISIBLE);
        } else {
            viewHolder.destinationsLayout.setVisibility(View.GONE);
        }

        // address
        if (order.full_name != null || order.address != null) {
            // The block is shown when either full_name or address is set. The phone and a joined
            // district, city and province line are added through appendLine and joinNotNull.
            StringBuilder address = new StringBuilder();
            appendLine(address, order.full_name);
            appendLine(address, order.phone_number);
            appendLine(address, order.address);
            appendLine(address, joinNotNull(order.district_name, order.city_name, order.province_name));
            viewHolder.addressView.setText(address.toString());
            viewHolder.addressLayout.setVisibility(View.VISIBLE);
        } else {
            viewHolder.addressLayout.setVisibility(View.GONE);
        }

        // expedition, notes, driver
        viewHolder.showDelivery(getContext(), order);
        // loadMap runs on every draw so the map is hidden for a non-driver order. It initialises
        // the MapView only once per view.
        loadMap();

        // prices
        viewHolder.showPrices(getContext(), order, orderPrices);

        // Buttons come last because their conditions read the order that was just drawn.
        loadButtons();
    }

    private void loadButtons() {
        // Every button is hidden first so a reload never leaves a button of the previous state
        // showing. The branches below only make buttons visible.
        hide(viewHolder.payButton, viewHolder.paymentDetailButton, viewHolder.trackButton, viewHolder.complainButton,
                viewHolder.reviewButton, viewHolder.cancelButton, viewHolder.adjustButton, viewHolder.driverCancelButton,
                viewHolder.qrButton, viewHolder.formButton, viewHolder.formDriverDoneButton, viewHolder.takeButton);

        if (driverFlag == 1) {
            // driver: an open order without a driver can be taken (from an offer, while its seconds last)
            long left = offerEnd == 0 ? 1 : offerEnd - System.currentTimeMillis();
            // The order can be taken only while no driver is assigned and the status is at least
            // STATUS_NEW but below STATUS_RECEIVE.
            if (order.driver_assigned == null && order.order_status >= Order.STATUS_NEW
                    && order.order_status < Order.STATUS_RECEIVE && left > 0) {
                viewHolder.takeButton.setVisibility(View.VISIBLE);
                viewHolder.takeButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        take();
                    }
                });
                // Only an offer has an end time, so only then is the button set to disappear after
                // left milliseconds.
                if (offerEnd != 0) {
                    viewHolder.takeButton.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            viewHolder.takeButton.setVisibility(View.GONE);
                        }
                    }, left);
                }
                // This check runs again after the take's answer redraws the screen; autoTaken
                // stops a second automatic take.
                if (autoAccept == 1 && !autoTaken) {
                    autoTaken = true;
                    take();
                }
            }

            // the rest only on an order that this driver holds
            boolean held = order.driver != null && order.driver.view_uid != null
                    && order.driver.view_uid.equals(prefManager.getUserLogin());
            // held is true only when the order's driver view_uid equals the login stored in
            // prefManager. Adjusting the price also needs driver_adjust_flag to be 1.
            if (held && order.driver_adjust_flag == 1) {
                viewHolder.adjustButton.setVisibility(View.VISIBLE);
                viewHolder.adjustButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        openAdjustPrice();
                    }
                });
            }

            // The driver may cancel a held order below STATUS_RECEIVE when either
            // driver_driver_cancel is 1 or driver_cancel_order is "1".
            if (held && order.order_status >= Order.STATUS_NEW && order.order_status < Order.STATUS_RECEIVE
                    && (order.driver_driver_cancel == 1 || TAG_ACTIVE.equals(order.driver_cancel_order))) {
                viewHolder.driverCancelButton.setVisibility(View.VISIBLE);
                viewHolder.driverCancelButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        openCancelOrder();
                    }
                });
            }
            // The return keeps every buyer button hidden for a driver.
            return;
        }

        // buyer
        if (order.order_status == Order.STATUS_WAITING_PAYMENT || order.order_status == Order.STATUS_PROCESS_PAYMENT) {
            // Pay is offered only while payment is waiting or in process.
            viewHolder.payButton.setVisibility(View.VISIBLE);
            viewHolder.payButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent;
                    // A payment already in process opens its payment info, and a waiting payment
                    // opens the payment check. Both screens get the order's unique_id.
                    if (order.order_status == Order.STATUS_PROCESS_PAYMENT) {
                        intent = new Intent(getContext(), OrderPaymentInfoActivity.class);
                    } else {
                        intent = new Intent(getContext(), OrderCheckPaymentActivity.class);
                    }
                    intent.putExtra(ConstantsExtras.EXTRA_SELECTED_ORDER_ID, order.unique_id);
                    startActivity(intent);
                }
            });
        }

        // The payment breakdown is offered to the buyer in every state.
        viewHolder.paymentDetailButton.setVisibility(View.VISIBLE);
        viewHolder.paymentDetailButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openFragment(new OrderDetailPaymentFragment());
            }
        });

        // Shown only when the order carries show_qr. That value is what the dialog displays.
        if (order.show_qr != null) {
            viewHolder.qrButton.setVisibility(View.VISIBLE);
            viewHolder.qrButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    QrCodeDialog qrCodeDialog = new QrCodeDialog();
                    qrCodeDialog.init(R.layout.dialog_qr_code, order.show_qr);
                    qrCodeDialog.show(getParentFragmentManager(), TAG_DIALOG_QR_CODE);
                }
            });
        }

        // The buyer's form passes no form id, so viewForm reads the id from the answers. The
        // driver-done form passes form_driver_done_view_uid. Each button appears only when its
        // content id is set.
        offerForm(viewHolder.formButton, null, order.form_content_id);
        offerForm(viewHolder.formDriverDoneButton, order.form_driver_done_view_uid, order.form_driver_done_content_id);

        // Tracking needs both an expedition order and a waybill.
        if (order.use_expedition == Order.USE_EXPEDITION_YES && order.waybill != null) {
            viewHolder.trackButton.setVisibility(View.VISIBLE);
            viewHolder.trackButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    openFragment(new OrderTrackFragment());
                }
            });
        }

        // A complaint is possible only while the order has the STATUS_SEND status.
        if (order.order_status == Order.STATUS_SEND) {
            viewHolder.complainButton.setVisibility(View.VISIBLE);
            viewHolder.complainButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    openFragment(new OrderGiveComplainFragment());
                }
            });
        }

        // A review is offered for a sent order, or for a received one whose review_flag still asks
        // for a review.
        if (order.order_status == Order.STATUS_SEND
                || (order.order_status == Order.STATUS_RECEIVE && order.review_flag == Order.STATUS_REVIEW_NEED_REVIEW)) {
            viewHolder.reviewButton.setVisibility(View.VISIBLE);
            viewHolder.reviewButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    openFragment(new OrderGiveReviewFragment());
                }
            });
        }

        // The buyer may cancel a new order that uses no driver, or one whose driver settings allow
        // customer cancel.
        if (order.order_status == Order.STATUS_NEW
                && (order.driver_flag == Order.DRIVER_NO || order.driver_customer_cancel == 1)) {
            viewHolder.cancelButton.setVisibility(View.VISIBLE);
            viewHolder.cancelButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Only the positive button calls cancel. The negative button has no listener,
                    // so it just closes the dialog.
                    final AlertDialog alertDialog = new AlertDialog.Builder(getContext())
                            .setTitle(getString(R.string.order_detail_cancel_title))
                            .setMessage(getString(R.string.order_detail_cancel_message))
                            .setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton) {
                                    cancel();
                                }
                            })
                            .setNegativeButton(getString(R.string.cancel), null)
                            .create();
                    alertDialog.setOnShowListener(FunctionsGlobal.getDefaultOnShowListener(getContext(), alertDialog));
                    alertDialog.show();
                }
            });
        }
    }

    /**
     * A driver order shows where the order goes; the activity then follows the driver on it.
     */
    private void loadMap() {
        // Only driver orders show the map. Every other order hides it and stops here.
        if (order.driver_flag != Order.DRIVER_YES) {
            viewHolder.mapView.setVisibility(View.GONE);
            return;
        }

        viewHolder.mapView.setVisibility(View.VISIBLE);
        // A redraw on the same view only keeps the map visible.
        if (mapStarted) {
            return;
        }
        mapStarted = true;

        // A bare MapView needs its lifecycle calls forwarded. Here onCreate, with an empty bundle,
        // and onResume are called once per view.
        viewHolder.mapView.onCreate(new Bundle());
        viewHolder.mapView.onResume();
        viewHolder.mapView.getMapAsync(new OnMapReadyCallback() {
            @Override
            public void onMapReady(GoogleMap googleMap) {
                // The map can become ready after the fragment has lost its context.
                if (order == null || getContext() == null) {
                    return;
                }

                if (order.lines != null && order.lines.size() > 0) {
                    OrderLine first = order.lines.get(0);
                    // A 0,0 origin counts as unset: no marker is added and the camera is not
                    // moved.
                    if (first.origin_lat != 0 || first.origin_lng != 0) {
                        LatLng origin = new LatLng(first.origin_lat, first.origin_lng);
                        googleMap.addMarker(new MarkerOptions().position(origin).title(first.origin_address));
                        googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(origin, MAP_ZOOM));
                    }
                    // Every line with a set destination, the first one included, gets a marker
                    // titled with its address.
                    for (OrderLine line : order.lines) {
                        if (line.destination_lat != 0 || line.destination_lng != 0) {
                            googleMap.addMarker(new MarkerOptions()
                                    .position(new LatLng(line.destination_lat, line.destination_lng))
                                    .title(line.destination_address));
                        }
                    }
                }

                // Only OrderDetailActivity takes the map and order to follow the driver, and it
                // gets them once per view.
                if (!locationStarted && getActivity() instanceof OrderDetailActivity) {
                    locationStarted = true;
                    ((OrderDetailActivity) getActivity()).init(googleMap, order.unique_id, order);
                }
            }
        });
    }

    /**
     * Offers the answers (contentId) of a form sent for this order: of the form formId or, without
     * it, of the form that the answers name.
     */
    private void offerForm(Button button, final String formId, final String contentId) {
        // Without answers the button keeps the GONE state that loadButtons gave it.
        if (contentId == null) {
            return;
        }
        button.setVisibility(View.VISIBLE);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                viewForm(formId, contentId);
            }
        });
    }

    /**
     * Loads the answers (URL_ADMIN_FORM_SUBMIT) and their form (URL_ADMIN_FORM), as
     * FormViewShowFragment does, and shows them in OrderDetailFormDialog.
     */
    private void viewForm(final String formId, String contentId) {
        // Two requests run in sequence. The form is fetched only after the answers arrive, because
        // without formId its id is read from the answers' form_unique_id. If either step fails,
        // getFormData shows its message or logs the error, and no dialog opens.
        getFormData(ConstantsUrl.URL_ADMIN_FORM_SUBMIT, contentId, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject submit) {
                final FormReport report = new FormReport(submit, FormReport.FROM_ORDER_DETAIL);
                String id = formId != null ? formId : submit.optString(TAG_FORM_UNIQUE_ID);
                getFormData(ConstantsUrl.URL_ADMIN_FORM, id, new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject form) {
                        OrderDetailFormDialog formDialog = new OrderDetailFormDialog();
                        // The dialog gets both the parsed form and the report that was built from
                        // the first answer.
                        formDialog.init(R.layout.dialog_order_detail_form, new Form(form, Form.FROM_MY_APP_FORM_FORM), report);
                        formDialog.show(getParentFragmentManager(), TAG_DIALOG_FORM);
                    }
                });
            }
        });
    }

    /**
     * GET url/id with the bearer token: hands the answer's data to the listener, or shows its message.
     */
    private void getFormData(String url, String id, final Response.Listener<JSONObject> listener) {
        // The id is appended after a slash; for example, an id of 42 yields url/42. Success needs
        // both success true and non-null data. Any other answer shows its message as a toast,
        // while JSON and network errors are only logged.
        strReq = new StringRequest(Request.Method.GET, String.format("%s/%s", url, id), new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                Log.d(TAG, String.format("[%s][%s] %s", TAG_VIEW_FORM, ConstantsTag.TAG_LOG_RESPONSE, response));
                try {
                    JSONObject jObj = new JSONObject(response);
                    if (jObj.getBoolean(ConstantsTag.TAG_SUCCESS) && !jObj.isNull(ConstantsTag.TAG_DATA)) {
                        listener.onResponse(jObj.getJSONObject(ConstantsTag.TAG_DATA));
                    } else {
                        Toast.makeText(getContext(), jObj.optString(ConstantsTag.TAG_MESSAGE), Toast.LENGTH_SHORT).show();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.e(TAG, String.format("[%s][%s] %s", TAG_VIEW_FORM, ConstantsTag.TAG_LOG_ERROR, error.getMessage()));
            }
        }) {
            @Override
            public Map<String, String> getHeaders() {
                // These requests authenticate through headers with the bearer token, not through
                // POST parameters like the order requests.
                Map<String, String> headers = new HashMap<>();
                headers.put("Accept", "application/json");
                headers.put("Authorization", String.format("Bearer %s", prefManager.getBearerToken()));
                headers.put("Accept-Language", prefManager.getLanguage());
                return headers;
            }
        };
        // Both steps of viewForm are queued under the same tag.
        AppController.getInstance().addToRequestQueue(strReq, TAG_VIEW_FORM);
    }

    private void openAdjustPrice() {
        // The dialog is handed this fragment's context, prefManager, current request, the order
        // object it shows, and the fragment itself.
        AdjustPriceDialog adjustPriceDialog = new AdjustPriceDialog();
        adjustPriceDialog.setContext(getActivity());
        adjustPriceDialog.setPrefManager(prefManager);
        adjustPriceDialog.setStrReq(strReq);
        adjustPriceDialog.setOrder(order);
        adjustPriceDialog.setOrderDetailFragment(this);
        adjustPriceDialog.show(getParentFragmentManager(), TAG_DIALOG_ADJUST_PRICE);
    }

    private void openCancelOrder() {
        // When the order has no operator text, the driver label from prefManager is used, and a
        // missing driver_cancel_order becomes "0".
        String driverOperator = order.driver_operator != null ? order.driver_operator : prefManager.getTextDriver();
        String driverCancelOrder = order.driver_cancel_order != null ? order.driver_cancel_order : "0";

        CancelOrderDialog cancelOrderDialog = new CancelOrderDialog();
        // The dialog receives this fragment, which is how it reaches cancelDriver.
        cancelOrderDialog.init(R.layout.dialog_cancel_order, driverCancelOrder, order.unique_id, driverOperator, this);
        cancelOrderDialog.show(getParentFragmentManager(), TAG_DIALOG_CANCEL_ORDER);
    }

    /**
     * The driver gives the order back: the backend searches another driver (driver-find with the
     * driver flag) and this screen closes once the search dialog is gone.
     */
    public void cancelDriver() {
        // The dialog may call back after the order or activity is gone.
        if (order == null || getActivity() == null) {
            return;
        }

        final FragmentManager fragmentManager = getParentFragmentManager();
        final OrderDriverFindFragment orderDriverFind = new OrderDriverFindFragment();
        orderDriverFind.init(order.unique_id, 1, 0);

        // The callback is registered before show, so the search dialog's destruction cannot be
        // missed. false limits it to fragments of this manager, not their children. It unregisters
        // itself the first time the search dialog is destroyed, then finishes the activity with
        // RESULT_OK.
        fragmentManager.registerFragmentLifecycleCallbacks(new FragmentManager.FragmentLifecycleCallbacks() {
            @Override
            public void onFragmentDestroyed(@NonNull FragmentManager fm, @NonNull Fragment f) {
                if (f == orderDriverFind) {
                    fm.unregisterFragmentLifecycleCallbacks(this);
                    if (getActivity() != null) {
                        getActivity().setResult(Activity.RESULT_OK);
                        getActivity().finish();
                    }
                }
            }
        }, false);

        orderDriverFind.show(fragmentManager, ConstantsTag.TAG_DRIVER_FIND);
    }

    /**
     * The driver takes the order: the answer is the order, now his, or why it can't be his.
     */
    private void take() {
        // The take reuses requestOrder, so its answer redraws the screen with the order as the
        // backend now holds it.
        requestOrder(ConstantsUrl.URL_ORDER_DRIVER_TAKE_ORDER, TAG_TAKE);
    }

    private void cancel() {
        // The button is disabled to block a second tap while the request is pending. Each path
        // below that sends nothing enables it again.
        viewHolder.cancelButton.setEnabled(false);
        if (FunctionsGlobal.isOnline(getActivity())) {
            if (prefManager.isLoggedIn()) {
                cancelOnline();
            } else {
                Toast.makeText(getContext(), R.string.not_login_error, Toast.LENGTH_SHORT).show();
                viewHolder.cancelButton.setEnabled(true);
            }
        } else {
            Toast.makeText(getContext(), R.string.no_connection_error, Toast.LENGTH_SHORT).show();
            viewHolder.cancelButton.setEnabled(true);
        }
    }

    private void cancelOnline() {
        // The button is enabled again on any answer or network error. A successful answer with an
        // order redraws it, and one without an order triggers viewOrder. Either way RESULT_OK is
        // set, so the activity reports a change when it finishes.
        strReq = new StringRequest(Request.Method.POST, ConstantsUrl.URL_ORDER_CANCEL, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                Log.d(TAG, String.format("[%s][%s] %s", TAG_CANCEL, ConstantsTag.TAG_LOG_RESPONSE, response));
                viewHolder.cancelButton.setEnabled(true);
                try {
                    JSONObject jObj = new JSONObject(response);
                    boolean error = jObj.getBoolean(ConstantsTag.TAG_ERROR);
                    if (!error) {
                        Toast.makeText(getContext(), getString(R.string.order_detail_button_cancel_success), Toast.LENGTH_LONG).show();
                        if (!jObj.isNull(TAG_ORDER)) {
                            JSONObject orderObj = jObj.getJSONObject(TAG_ORDER);
                            setOrder(new Order(orderObj, Order.FROM_DETAIL));
                            setOrderPrices(orderObj);
                            loadOrder();
                        } else {
                            viewOrder();
                        }
                        getActivity().setResult(Activity.RESULT_OK);
                    } else {
                        String errorMessage = jObj.getString(ConstantsTag.TAG_ERROR_MESSAGE);
                        Log.e(TAG, String.format("[%s][%s] %s", TAG_CANCEL, ConstantsTag.TAG_LOG_ERROR, errorMessage));
                        Toast.makeText(getContext(), errorMessage, Toast.LENGTH_SHORT).show();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.e(TAG, String.format("[%s][%s] %s", TAG_CANCEL, ConstantsTag.TAG_LOG_ERROR, error.getMessage()));
                viewHolder.cancelButton.setEnabled(true);
            }
        }) {
            @Override
            protected Map<String, String> getParams() {
                // Unlike requestOrder, no driver_flag is sent, since only the buyer reaches this
                // request.
                Map<String, String> params = new HashMap<>();
                params.put(ConstantsTag.TAG_TOKEN, prefManager.getUserToken());
                params.put(ConstantsTag.TAG_HL, prefManager.getLanguage());
                params.put(TAG_UNIQUE_ID, unique_id);
                return params;
            }
        };
        AppController.getInstance().addToRequestQueue(strReq, TAG_CANCEL);
    }

    /**
     * Opens a sub-screen of this order in the activity's container; back returns here.
     */
    private void openFragment(Fragment fragment) {
        // The sub-screen replaces this fragment in R.id.container, with a back stack entry named
        // after its class. This fragment's view is destroyed but the instance stays on the back
        // stack, so back runs onCreateView with isFirst false.
        FunctionsGlobal.HideSoftKeyboard(getActivity());
        FragmentTransaction transaction = getParentFragmentManager().beginTransaction();
        // Animations for enter, exit, pop enter and pop exit, in that order.
        transaction.setCustomAnimations(R.anim.basic_animation_enter, R.anim.basic_animation_leave, R.anim.basic_animation_leave_back, R.anim.basic_animation_enter_back);
        transaction.replace(R.id.container, fragment);
        transaction.addToBackStack(fragment.getClass().getName());
        transaction.commit();
    }

    private static void hide(View... views) {
        // Each view passed in is set to GONE.
        for (View view : views) {
            view.setVisibility(View.GONE);
        }
    }

    @Override
    public void onStop() {
        // Cancelling the held request keeps its response from being delivered to a stopped screen.
        if (strReq != null) {
            strReq.cancel();
        }
        super.onStop();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Resetting isFirst means that if this instance builds a view again, it fetches the order
        // from the backend instead of redrawing a stale one.
        isFirst = true;
    }

    /**
     * Adds the toolbar title, supplier, map and buttons to the views that OrderDetailViews finds
     * in the root view. The status, lines, address, delivery and price views that loadOrder uses
     * come from there. The fields are final and belong to one view.
     */
    public static class ViewHolder extends OrderDetailViews {
        public final TextView toolbarText;
        public final TextView supplierView;
        public final MapView mapView;
        public final Button payButton;
        public final Button paymentDetailButton;
        public final Button trackButton;
        public final Button complainButton;
        public final Button reviewButton;
        public final Button cancelButton;
        public final Button adjustButton;
        public final Button takeButton;
        public final Button driverCancelButton;
        public final Button qrButton;
        public final Button formButton;
        public final Button formDriverDoneButton;

        public ViewHolder(View view, Activity activity) {
            super(view);
            // The toolbar title is looked up in the activity, not in the fragment's root view.
            toolbarText = activity.findViewById(R.id.toolbar_title);
            supplierView = view.findViewById(R.id.order_detail_supplier);
            mapView = view.findViewById(R.id.map_view);
            payButton = view.findViewById(R.id.order_detail_button_pay);
            paymentDetailButton = view.findViewById(R.id.order_detail_button_payment_detail);
            trackButton = view.findViewById(R.id.order_detail_button_track);
            complainButton = view.findViewById(R.id.order_detail_button_complain);
            reviewButton = view.findViewById(R.id.order_detail_button_review);
            cancelButton = view.findViewById(R.id.order_detail_button_cancel);
            adjustButton = view.findViewById(R.id.order_detail_button_adjust);
            takeButton = view.findViewById(R.id.order_detail_button_take);
            driverCancelButton = view.findViewById(R.id.order_detail_button_driver_cancel);
            qrButton = view.findViewById(R.id.order_detail_button_qr);
            formButton = view.findViewById(R.id.order_detail_button_form);
            formDriverDoneButton = view.findViewById(R.id.order_detail_button_form_driver_done);
        }
    }
}
