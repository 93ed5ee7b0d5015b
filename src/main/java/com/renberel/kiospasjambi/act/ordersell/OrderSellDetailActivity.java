/*
 * onCreate reads the order id and the role, wires the back-stack listener and the push receiver,
 * and calls viewOrder, which checks connectivity and login before viewOrderOnline posts the
 * request. A successful response replaces order, orderPrices, printProducts and printPrices
 * together, and loadOrder redraws every section from them, ending in loadButtons, which picks the
 * actions for the current status. Because each load rebuilds everything, a reload from the
 * receiver or from onStart leaves no stale parts. Action buttons open fragments over the detail
 * through openFragment, and the back stack count decides whether the detail shows. The print
 * button turns printProducts and printPrices into printer bytes in buildReceipt and hands them to
 * DeviceActivity.
 */
package com.renberel.kiospasjambi.act.ordersell;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.renberel.kiospasjambi.R;
import com.renberel.kiospasjambi.act.CustomActivity;
import com.renberel.kiospasjambi.act.rtc.NotificationApiHelper;
import com.renberel.kiospasjambi.adapter.ordersell.OrderSellDetailDestinationsAdapter;
import com.renberel.kiospasjambi.adapter.ordersell.OrderSellDetailLinesAdapter;
import com.renberel.kiospasjambi.fragment.ordersell.OrderSellDetailPaymentFragment;
import com.renberel.kiospasjambi.fragment.ordersell.OrderSellDoneFragment;
import com.renberel.kiospasjambi.fragment.ordersell.OrderSellGiveComplainFragment;
import com.renberel.kiospasjambi.fragment.ordersell.OrderSellRejectFragment;
import com.renberel.kiospasjambi.fragment.ordersell.OrderSellRequestPickupFragment;
import com.renberel.kiospasjambi.fragment.ordersell.OrderSellSubmitWaybillFragment;
import com.renberel.kiospasjambi.fragment.ordersell.OrderSellTrackFragment;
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
import com.renberel.kiospasjambi.model.Order;
import com.renberel.kiospasjambi.model.OrderLine;
import com.renberel.kiospasjambi.model.OrderPrice;
import com.renberel.kiospasjambi.model.PrintPrice;
import com.renberel.kiospasjambi.model.PrintProduct;
import com.renberel.kiospasjambi.widget.dialog.DriverNotificationHistoryDialog;
import com.renberel.kiospasjambi.widget.dialog.SelectDriverDialog;

import java.io.ByteArrayOutputStream;
import java.nio.charset.Charset;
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
 * Detail of one sale, for its seller (partner) or, with EXTRA_SELECTED_ORDER_ADMIN_FLAG 1, for the
 * app's admin; the order comes as EXTRA_SELECTED_ORDER_ID. Shows the status, the lines, the
 * address, the driver and the price lines, and offers what fits the order's state. Each action
 * screen (payment breakdown, accept/done, reject, waybill, pickup, tracking, complaint) is one of
 * the fragment/ordersell fragments opened in this activity's container; they read the same
 * EXTRA_SELECTED_ORDER_ID and close this activity with RESULT_OK when they change the order, so
 * the list that opened it reloads. A driver order can get a driver (SelectDriverDialog) and shows
 * the drivers notified (DriverNotificationHistoryDialog). The receipt is printed on a Bluetooth
 * printer through DeviceActivity. While shown, a pushed change of this order
 * (BROADCAST_FILTER_ORDER_SELL) reloads it.
 */
public class OrderSellDetailActivity extends CustomActivity {
    private static final String TAG = OrderSellDetailActivity.class.getSimpleName();

    // request tags
    private static final String TAG_VIEW_DETAIL = "view_order_sell_detail";
    /**
     * Fragment-manager tags for the two driver dialogs opened from loadButtons.
     */
    private static final String TAG_DIALOG_SELECT_DRIVER = "select_driver";
    private static final String TAG_DIALOG_DRIVER_NOTIFICATION = "driver_notification_history";

    // json / params
    private static final String TAG_ORDER = "order";
    /**
     * Keys read from the order object of the detail response; each list is left null when its key
     * is null.
     */
    private static final String TAG_PRICES = "prices";
    private static final String TAG_PRINT_PRODUCTS = "print_products";
    private static final String TAG_PRINT_PRICES = "print_prices";
    /**
     * Request parameter names; the two flag names are sent one at a time, chosen by adminFlag.
     */
    private static final String TAG_UNIQUE_ID = "unique_id";
    private static final String TAG_PARTNER_FLAG = "partner_flag";
    private static final String TAG_ADMIN_FLAG = "admin_flag";

    // receipt: characters a line on a 58 mm printer
    private static final int RECEIPT_WIDTH = 32;

    private ViewHolder viewHolder;
    /**
     * The last detail request; onStop cancels it and onStart uses its cancelled state to decide on
     * a retry. It is also handed to both driver dialogs.
     */
    private StringRequest strReq;
    private PrefManager prefManager;
    private BroadcastReceiver orderReceiver;

    private String unique_id;
    /**
     * 1 makes the request send admin_flag instead of partner_flag; read from the intent, with 0 as
     * default.
     */
    private int adminFlag = 0;
    /**
     * Null until the first successful load; onStart retries only while it stays null.
     */
    private Order order;
    /**
     * Replaced with order on each load: orderPrices feeds showPrices, and the two print lists feed
     * buildReceipt and decide whether the print button shows.
     */
    private ArrayList<OrderPrice> orderPrices;
    private ArrayList<PrintProduct> printProducts;
    private ArrayList<PrintPrice> printPrices;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        prefManager = new PrefManager(this);

        setContentView(R.layout.activity_order_sell_detail);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        viewHolder = new ViewHolder(this);

        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            setTitle(null);

            // change background color
            CustomColor.changeBackgroundColor(this, toolbar);

            // change text color
            CustomColor.changeTextColorFont(this, viewHolder.toolbarText);
        }

        Intent intent = getIntent();
        unique_id = intent.getStringExtra(ConstantsExtras.EXTRA_SELECTED_ORDER_ID);
        adminFlag = intent.getIntExtra(ConstantsExtras.EXTRA_SELECTED_ORDER_ADMIN_FLAG, 0);
        // The app_type resource overrides the intent: a value of 3 always requests the admin view.
        if (getResources().getInteger(R.integer.app_type) == 3) {
            adminFlag = 1;
        }

        // Styles the action buttons once; which ones are visible is decided later by loadButtons.
        init();

        // the detail shows while no action screen is open in the container
        getSupportFragmentManager().addOnBackStackChangedListener(new FragmentManager.OnBackStackChangedListener() {
            @Override
            public void onBackStackChanged() {
                // Runs after each push and pop, so the detail hides while a fragment is in the
                // container and shows again once back empties the stack.
                showDetail(getSupportFragmentManager().getBackStackEntryCount() == 0);
            }
        });
        // Called once directly because the listener fires only on changes; after a recreation a
        // restored back stack keeps the detail hidden.
        showDetail(getSupportFragmentManager().getBackStackEntryCount() == 0);

        // Reloads only for broadcasts carrying this order's id; other orders' pushes are ignored.
        // It is registered in onResume and unregistered in onPause, so pushes that arrive while
        // paused are missed.
        orderReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String id = intent.getStringExtra(ConstantsExtras.EXTRA_SELECTED_ORDER_ID);
                if (id != null && id.equals(unique_id)) {
                    viewOrder();
                }
            }
        };

        // Initial load; the sections are filled only when loadOrder runs from the response.
        viewOrder();
    }

    private void init() {
        viewHolder.init(this);
        CustomColor.changeBackgroundColor(this, viewHolder.doneButton);
        CustomColor.changeBackgroundColor(this, viewHolder.waybillButton);
        CustomColor.changeBackgroundColor(this, viewHolder.selectDriverButton);
        CustomColor.changeBackgroundColor(this, viewHolder.printButton);
    }

    /**
     * Only the detail view is toggled; the fragment itself is handled by the back stack. The
     * toolbar title is reset on showing because the detail title must come back after an action
     * screen closes.
     */
    private void showDetail(boolean show) {
        viewHolder.detailLayout.setVisibility(show ? View.VISIBLE : View.GONE);
        if (show) {
            viewHolder.toolbarText.setText(getString(R.string.order_sell_detail_title));
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        IntentFilter filter = new IntentFilter(ConstantsTag.BROADCAST_FILTER_ORDER_SELL);
        // Not exported from API 33, so only broadcasts sent from inside this app reach it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            NotificationApiHelper.registerReceiver(this, orderReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(orderReceiver, filter);
        }
    }

    @Override
    protected void onPause() {
        // Pairs with onResume: every resume registers once and every pause unregisters once.
        unregisterReceiver(orderReceiver);

        super.onPause();
    }

    /**
     * Offline or logged out only shows a toast; no request is made and strReq keeps its previous
     * value.
     */
    private void viewOrder() {
        if (FunctionsGlobal.isOnline(this)) {
            if (prefManager.isLoggedIn()) {
                viewOrderOnline();
            } else {
                Toast.makeText(this, R.string.not_login_error, Toast.LENGTH_SHORT).show();
            }
        } else {
            Toast.makeText(this, R.string.no_connection_error, Toast.LENGTH_SHORT).show();
        }
    }

    private void viewOrderOnline() {
        strReq = new StringRequest(Request.Method.POST, ConstantsUrl.URL_ORDER_VIEW_DETAIL, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                Log.d(TAG, String.format("[%s][%s] %s", TAG_VIEW_DETAIL, ConstantsTag.TAG_LOG_RESPONSE, response));

                try {
                    JSONObject jObj = new JSONObject(response);
                    boolean error = jObj.getBoolean(ConstantsTag.TAG_ERROR);

                    // With error false but a null order object nothing changes and no message
                    // shows.
                    if (!error) {
                        if (!jObj.isNull(TAG_ORDER)) {
                            JSONObject orderObj = jObj.getJSONObject(TAG_ORDER);
                            order = new Order(orderObj, Order.FROM_DETAIL_SELL);
                            orderPrices = orderObj.isNull(TAG_PRICES) ? null
                                    : OrderPrice.fromJsonOrderPrice(orderObj.getJSONArray(TAG_PRICES));
                            printProducts = orderObj.isNull(TAG_PRINT_PRODUCTS) ? null
                                    : PrintProduct.fromJsonPrintProduct(orderObj.getJSONArray(TAG_PRINT_PRODUCTS));
                            printPrices = orderObj.isNull(TAG_PRINT_PRICES) ? null
                                    : PrintPrice.fromJsonPrintPrice(orderObj.getJSONArray(TAG_PRINT_PRICES));
                            loadOrder();
                        }
                    } else {
                        // The server's message is shown as is; the earlier data, if any, stays on
                        // screen.
                        String errorMessage = jObj.getString(ConstantsTag.TAG_ERROR_MESSAGE);
                        Log.e(TAG, String.format("[%s][%s] %s", TAG_VIEW_DETAIL, ConstantsTag.TAG_LOG_ERROR, errorMessage));
                        Toast.makeText(OrderSellDetailActivity.this, errorMessage, Toast.LENGTH_SHORT).show();
                    }
                } catch (JSONException e) {
                    // A malformed response shows the parser's message; fields parsed before the
                    // exception may already have been replaced, but loadOrder is not reached.
                    e.printStackTrace();
                    Log.e(TAG, String.format("[%s][%s] %s", TAG_VIEW_DETAIL, ConstantsTag.TAG_LOG_ERROR, e.getMessage()));
                    Toast.makeText(OrderSellDetailActivity.this, e.getMessage(), Toast.LENGTH_SHORT).show();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Network failures are only logged; the screen keeps what it showed.
                Log.e(TAG, String.format("[%s][%s] %s", TAG_VIEW_DETAIL, ConstantsTag.TAG_LOG_ERROR, error.getMessage()));
            }
        }) {
            @Override
            protected Map<String, String> getParams() {
                // Token and language go with every call, plus exactly one of admin_flag and
                // partner_flag, so the server returns the order from the chosen side.
                Map<String, String> params = new HashMap<>();
                params.put(ConstantsTag.TAG_TOKEN, prefManager.getUserToken());
                params.put(ConstantsTag.TAG_HL, prefManager.getLanguage());
                params.put(TAG_UNIQUE_ID, unique_id);
                if (adminFlag == 1) {
                    params.put(TAG_ADMIN_FLAG, "1");
                } else {
                    params.put(TAG_PARTNER_FLAG, "1");
                }
                return params;
            }
        };
        // Tagged so the queue can identify requests of this screen.
        AppController.getInstance().addToRequestQueue(strReq, TAG_VIEW_DETAIL);
    }

    private void loadOrder() {
        // Every section is rebuilt or hidden on each call, since a reload after a status change
        // can alter any of them.
        viewHolder.mainLayout.setVisibility(View.VISIBLE);

        // status
        viewHolder.statusTitleView.setText(FunctionsOrder.getOrderSellStatusTitle(order.order_status, this));
        viewHolder.statusDetailView.setText(FunctionsOrder.getOrderSellStatusDetail(order.order_status, this));

        // header
        viewHolder.orderNoView.setText(String.format(Locale.getDefault(), getString(R.string.order_sell_detail_order_sell_no), order.order_no));
        setTextOrHide(viewHolder.dateView, FunctionsTimezone.getDateInTimezoneString(order.creation_date));
        setTextOrHide(viewHolder.customerView, order.customer_name);

        // lines
        viewHolder.linesLayout.removeAllViews();
        // Line views come from the adapter's getView without recycling and are added straight to
        // linesLayout; removeAllViews above keeps a reload from duplicating them.
        if (order.lines != null && order.lines.size() > 0) {
            OrderSellDetailLinesAdapter linesAdapter = new OrderSellDetailLinesAdapter(this, R.layout.list_order_detail_line, order.lines, order.category);
            for (int i = 0; i < linesAdapter.getCount(); i++) {
                viewHolder.linesLayout.addView(linesAdapter.getView(i, null, viewHolder.linesLayout));
            }
        }

        // further destinations of a courier order (the first line holds the first one)
        viewHolder.destinationsLayout.removeAllViews();
        // With 3 lines on a courier order, subList(1, 3) gives 2 destinations; the list is copied
        // so the adapter does not keep a view into order.lines.
        if (order.lines != null && order.lines.size() > 1 && order.lines.get(0).category == OrderLine.CATEGORY_COURRIER) {
            ArrayList<OrderLine> destinations = new ArrayList<>(order.lines.subList(1, order.lines.size()));
            OrderSellDetailDestinationsAdapter destinationsAdapter = new OrderSellDetailDestinationsAdapter(this, R.layout.list_order_detail_destination, destinations);
            for (int i = 0; i < destinationsAdapter.getCount(); i++) {
                viewHolder.destinationsLayout.addView(destinationsAdapter.getView(i, null, viewHolder.destinationsLayout));
            }
            viewHolder.destinationsLayout.setVisibility(View.VISIBLE);
        } else {
            viewHolder.destinationsLayout.setVisibility(View.GONE);
        }

        // address
        if (order.full_name != null || order.address != null) {
            // The block shows when either the name or the address is present; the dropship line is
            // added only for dropship orders.
            StringBuilder address = new StringBuilder();
            appendLine(address, order.full_name);
            appendLine(address, order.phone_number);
            appendLine(address, order.address);
            appendLine(address, joinNotNull(order.district_name, order.city_name, order.province_name));
            if (order.use_dropship_flag == Order.USE_DROPSHIP_YES) {
                appendLine(address, String.format(Locale.getDefault(), getString(R.string.order_sell_detail_dropship_format),
                        joinNotNull(order.dropship_name, order.dropship_phone)));
            }
            viewHolder.addressView.setText(address.toString());
            viewHolder.addressLayout.setVisibility(View.VISIBLE);
        } else {
            viewHolder.addressLayout.setVisibility(View.GONE);
        }

        // expedition, notes, driver
        viewHolder.showDelivery(this, order);

        // prices
        viewHolder.showPrices(this, order, orderPrices);

        // Buttons depend on order_status and the flags just loaded, so they are chosen after the
        // views are filled.
        loadButtons();
    }

    private void loadButtons() {
        // All ten action views are hidden first so a reload after a status change leaves no stale
        // button; the checks below turn on only the ones that fit.
        for (View button : new View[]{viewHolder.paymentDetailButton, viewHolder.doneButton, viewHolder.rejectButton,
                viewHolder.waybillButton, viewHolder.pickupButton, viewHolder.trackButton, viewHolder.complainButton,
                viewHolder.selectDriverButton, viewHolder.driverNotificationButton, viewHolder.printButton}) {
            button.setVisibility(View.GONE);
        }

        // The payment breakdown is offered in every status.
        showButton(viewHolder.paymentDetailButton, OrderSellDetailPaymentFragment.class);

        // STATUS_NEW and STATUS_ACCEPTED_PAYMENT are exclusive branches, so doneButton is wired at
        // most once per load.
        if (order.order_status == Order.STATUS_NEW) {
            // waiting for the seller: accept or reject
            showButton(viewHolder.doneButton, OrderSellDoneFragment.class);
            showButton(viewHolder.rejectButton, OrderSellRejectFragment.class);
        } else if (order.order_status == Order.STATUS_ACCEPTED_PAYMENT) {
            // paid: send it
            if (order.use_expedition == Order.USE_EXPEDITION_YES) {
                showButton(viewHolder.waybillButton, OrderSellSubmitWaybillFragment.class);
                // A pickup request needs both an expedition and use_pickup_flag equal to 1.
                if (order.use_pickup_flag == 1) {
                    showButton(viewHolder.pickupButton, OrderSellRequestPickupFragment.class);
                }
            } else {
                showButton(viewHolder.doneButton, OrderSellDoneFragment.class);
            }
        }

        // Tracking needs a sent expedition order with a waybill; without a waybill the button
        // stays hidden.
        if (order.order_status == Order.STATUS_SEND && order.use_expedition == Order.USE_EXPEDITION_YES && order.waybill != null) {
            showButton(viewHolder.trackButton, OrderSellTrackFragment.class);
        }

        // Complaints are open once the order is sent, received or not accepted.
        if (order.order_status == Order.STATUS_SEND || order.order_status == Order.STATUS_RECEIVE || order.order_status == Order.STATUS_NOT_ACCEPTED) {
            showButton(viewHolder.complainButton, OrderSellGiveComplainFragment.class);
        }

        // driver order: find a driver while none is assigned, see who was notified
        if (order.driver_flag == Order.DRIVER_YES && order.order_status >= Order.STATUS_NEW && order.order_status < Order.STATUS_RECEIVE) {
            // The range check above relies on the numeric order of the status constants, from
            // STATUS_NEW up to but excluding STATUS_RECEIVE. Picking a driver is offered only
            // while driver_assigned is null; the history button shows through the whole range.
            if (order.driver_assigned == null) {
                viewHolder.selectDriverButton.setVisibility(View.VISIBLE);
                viewHolder.selectDriverButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        SelectDriverDialog selectDriverDialog = new SelectDriverDialog();
                        // The dialog gets the shared request field, the preferences and the
                        // order's ids and driver operator, and does its own loading.
                        selectDriverDialog.init(strReq, prefManager, order.supplier_view_uid, order.unique_id, order.driver_operator);
                        selectDriverDialog.show(getSupportFragmentManager(), TAG_DIALOG_SELECT_DRIVER);
                    }
                });
            }
            viewHolder.driverNotificationButton.setVisibility(View.VISIBLE);
            viewHolder.driverNotificationButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    DriverNotificationHistoryDialog dialog = new DriverNotificationHistoryDialog();
                    dialog.init(strReq, prefManager, order.supplier_view_uid, order.unique_id);
                    dialog.show(getSupportFragmentManager(), TAG_DIALOG_DRIVER_NOTIFICATION);
                }
            });
        }

        // Printing needs at least one product line; printPrices alone does not enable it.
        if (printProducts != null && printProducts.size() > 0) {
            viewHolder.printButton.setVisibility(View.VISIBLE);
            viewHolder.printButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(OrderSellDetailActivity.this, DeviceActivity.class);
                    // The receipt is built at tap time from the last loaded data, so a reload
                    // before the tap is reflected in the printout.
                    intent.putExtra(DeviceActivity.EXTRA_PRINT_DATA, buildReceipt());
                    startActivity(intent);
                }
            });
        }
    }

    /**
     * Shows the button and binds it to one fragment class; loadButtons has hidden it beforehand.
     */
    private void showButton(Button button, final Class<? extends Fragment> fragmentClass) {
        button.setVisibility(View.VISIBLE);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openFragment(fragmentClass);
            }
        });
    }

    /**
     * Opens an action screen of this order in the container; back returns to the detail.
     */
    private void openFragment(Class<? extends Fragment> fragmentClass) {
        // The keyboard is hidden before the detail is replaced so it does not stay over the action
        // screen.
        FunctionsGlobal.HideSoftKeyboard(this);
        // Created through the FragmentFactory by class name, which needs a public no-argument
        // constructor on each action fragment.
        Fragment fragment = getSupportFragmentManager().getFragmentFactory()
                .instantiate(getClassLoader(), fragmentClass.getName());
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.setCustomAnimations(R.anim.basic_animation_enter, R.anim.basic_animation_leave, R.anim.basic_animation_leave_back, R.anim.basic_animation_enter_back);
        transaction.replace(R.id.container, fragment);
        // The entry is named after the fragment class; popping it fires the listener from
        // onCreate, which shows the detail again.
        transaction.addToBackStack(fragment.getClass().getName());
        transaction.commit();
    }

    /**
     * The receipt as ESC/POS bytes: the seller, the order, one block a product (PrintProduct), the
     * price lines (PrintPrice), then a few blank lines to tear the paper off.
     */
    private byte[] buildReceipt() {
        // ISO-8859-1 maps each char to one byte, so the char counts used for padding match printed
        // columns; characters outside it are replaced by '?'.
        Charset charset = Charset.forName("ISO-8859-1");
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // 32 dashes, one full printer line.
        String divider = repeat('-', RECEIPT_WIDTH);

        // ESC @: reset the printer
        write(out, new byte[]{0x1B, 0x40});

        // ESC a 1: centered header
        write(out, new byte[]{0x1B, 0x61, 0x01});
        // The seller name is the partner's when present, else the supplier's; with neither, the
        // header starts at the order number.
        if (order.partner_name != null) {
            writeLine(out, order.partner_name, charset);
        } else if (order.supplier_name != null) {
            writeLine(out, order.supplier_name, charset);
        }
        writeLine(out, order.order_no, charset);
        // writeLine turns null into an empty string, so a missing date prints a blank line instead
        // of failing.
        writeLine(out, FunctionsTimezone.getDateInTimezoneString(order.creation_date), charset);

        // ESC a 0: left aligned body
        write(out, new byte[]{0x1B, 0x61, 0x00});
        if (order.customer_name != null) {
            writeLine(out, order.customer_name, charset);
        }
        writeLine(out, divider, charset);

        if (printProducts != null) {
            for (PrintProduct product : printProducts) {
                writeLine(out, product.title, charset);
                // Quantity 2, price "15.000" and total "30.000" give left "2 x 15.000" (10 chars)
                // and right "30.000" (6 chars), so twoColumns puts 16 spaces between them for
                // exactly 32.
                writeLine(out, twoColumns(String.format(Locale.getDefault(), "%d x %s", product.quantity, nullToEmpty(product.price)),
                        nullToEmpty(product.total_line)), charset);
            }
        }
        writeLine(out, divider, charset);

        if (printPrices != null) {
            for (PrintPrice price : printPrices) {
                // Each price line puts its label on the left and its amount flush right, using the
                // same layout as the product totals.
                writeLine(out, twoColumns(nullToEmpty(price.label), nullToEmpty(price.price)), charset);
            }
        }
        writeLine(out, divider, charset);

        // feed
        writeLine(out, "", charset);
        writeLine(out, "", charset);
        writeLine(out, "", charset);

        // The stream only grows in memory, so this holds the whole receipt for the intent extra.
        return out.toByteArray();
    }

    private static String twoColumns(String left, String right) {
        // When the two texts do not fit with at least one space, the right text moves to its own
        // line, flush right: a 30-char label and a 6-char price give space -4, so the label, a
        // newline, 26 spaces, then the price. A right text of 32 chars or more gets no padding.
        int space = RECEIPT_WIDTH - left.length() - right.length();
        if (space < 1) {
            return left + "\n" + repeat(' ', Math.max(0, RECEIPT_WIDTH - right.length())) + right;
        }
        return left + repeat(' ', space) + right;
    }

    private static String repeat(char c, int count) {
        StringBuilder builder = new StringBuilder();
        for (int i = 0; i < count; i++) {
            builder.append(c);
        }
        return builder.toString();
    }

    private static String nullToEmpty(String text) {
        return text == null ? "" : text;
    }

    /**
     * Each line ends with LF, which ESC/POS printers take as print and feed one line.
     */
    private static void writeLine(ByteArrayOutputStream out, String text, Charset charset) {
        write(out, (nullToEmpty(text) + "\n").getBytes(charset));
    }

    private static void write(ByteArrayOutputStream out, byte[] bytes) {
        // The three-argument write of ByteArrayOutputStream declares no IOException, unlike
        // write(byte[]), so no try block is needed.
        out.write(bytes, 0, bytes.length);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // On the first start strReq was just created and is not cancelled, so nothing repeats.
        // When onStop cancelled a request before the order loaded, coming back resends it; once
        // order is set, returning keeps the old data until a push reloads it.
        if (strReq != null && strReq.isCanceled() && order == null) {
            viewOrder();
        }
    }

    @Override
    protected void onStop() {
        if (strReq != null) {
            // Cancelling stops the response from updating a screen that is no longer visible.
            strReq.cancel();
        }
        super.onStop();
    }

    /**
     * Adds the seller-only views to OrderDetailViews; the base receives the whole window's decor
     * view to find the shared ones.
     */
    public static class ViewHolder extends OrderDetailViews {
        public final TextView toolbarText;
        public final ScrollView detailLayout;
        public final TextView customerView;
        public final Button paymentDetailButton;
        public final Button doneButton;
        public final Button rejectButton;
        public final Button waybillButton;
        public final Button pickupButton;
        public final Button trackButton;
        public final Button complainButton;
        public final Button selectDriverButton;
        public final Button driverNotificationButton;
        public final Button printButton;

        public ViewHolder(Activity activity) {
            super(activity.getWindow().getDecorView());
            toolbarText = activity.findViewById(R.id.toolbar_title);
            detailLayout = activity.findViewById(R.id.detail_layout);
            customerView = activity.findViewById(R.id.order_detail_customer);
            paymentDetailButton = activity.findViewById(R.id.order_detail_button_payment_detail);
            doneButton = activity.findViewById(R.id.order_sell_detail_button_done);
            rejectButton = activity.findViewById(R.id.order_sell_detail_button_reject);
            waybillButton = activity.findViewById(R.id.order_sell_detail_button_waybill);
            pickupButton = activity.findViewById(R.id.order_sell_detail_button_pickup);
            trackButton = activity.findViewById(R.id.order_detail_button_track);
            complainButton = activity.findViewById(R.id.order_detail_button_complain);
            selectDriverButton = activity.findViewById(R.id.order_sell_detail_button_select_driver);
            driverNotificationButton = activity.findViewById(R.id.order_sell_detail_button_driver_notification);
            printButton = activity.findViewById(R.id.order_sell_detail_button_print);
        }
    }
}
