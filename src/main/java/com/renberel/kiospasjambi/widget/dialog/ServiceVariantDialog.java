/*
 * Shows a bottom sheet where the user picks a date range, or a date and a time, for a service
 * item, then fetches that item's variants from the server for the chosen values and lists them
 * above a buy button. The caller must call init with the item, buy listener, request and
 * preferences before showing it, because onCreateView goes straight into _init, which wires the
 * pickers, draws the layout and fires the first fetch. Each picker writes into one of three
 * Calendars or the hour/minute fields, refreshes its label and re-posts the request. A response
 * can overwrite the item's style, quantity flag and variant list, rebuilds the list, and enables
 * buy only when variants exist. openCartServiceVariant reads the same selections to start the cart
 * screen.
 */
package com.renberel.kiospasjambi.widget.dialog;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.google.android.material.bottomsheet.BottomSheetDialogFragment;
import com.renberel.kiospasjambi.R;
import com.renberel.kiospasjambi.act.cart.CartServiceActivity;
import com.renberel.kiospasjambi.adapter.item.ItemServiceVariantAdapter;
import com.renberel.kiospasjambi.helper.AppController;
import com.renberel.kiospasjambi.helper.Log;
import com.renberel.kiospasjambi.helper.PrefManager;
import com.renberel.kiospasjambi.helper.utility.ConstantsExtras;
import com.renberel.kiospasjambi.helper.utility.ConstantsTag;
import com.renberel.kiospasjambi.helper.utility.ConstantsUrl;
import com.renberel.kiospasjambi.helper.utility.CustomColor;
import com.renberel.kiospasjambi.helper.utility.FunctionsGlobal;
import com.renberel.kiospasjambi.model.Item;
import com.renberel.kiospasjambi.model.ListProductVariant;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class ServiceVariantDialog extends BottomSheetDialogFragment {
    private static final String TAG = "ServiceVariantDialog";
    private ViewHolder viewHolder;
    private StringRequest strReq;
    /**
     * Start and end of the range sent for styles 1 and 2; both begin at the current moment, and
     * init moves the end one day later for style 1.
     */
    private final Calendar startDateCalendar = Calendar.getInstance();
    private final Calendar endDateCalendar = Calendar.getInstance();
    /**
     * Single date used for style 3, sent together with selectedHour and selectedMinute.
     */
    private final Calendar hourDateCalendar = Calendar.getInstance();
    /**
     * -1 means no time has been picked yet; the time picker then opens at resource defaults and
     * the request leaves hour and minute out.
     */
    private int selectedHour = -1;
    private int selectedMinute = -1;
    private PrefManager prefManager;
    private ItemServiceVariantAdapter itemServiceVariantAdapter;
    private Item item;
    private Button.OnClickListener buyListener;

    private static final String TAG_ITEM = "item";
    private static final String TAG_LIST_PRODUCT_VARIANT = "list_product_variant";

    // request
    private static final String TAG_VIEW_ITEM_SERVICE_VARIANT = "view_item_service_variant";
    private static final String TAG_STYLE = "style";
    private static final String TAG_APP_USE_QUANTITY = "app_use_quantity";
    private static final String TAG_VIEW_UID = "view_uid";
    private static final String TAG_START_DATE = "start_date";
    private static final String TAG_END_DATE = "end_date";
    private static final String TAG_HOUR = "hour";
    private static final String TAG_MINUTE = "minute";


    public ServiceVariantDialog() { }

    /**
     * Must run before the dialog is shown, since onCreateView reads item and prefManager at once.
     * The extra day for style 1 makes the first range span two days: opened on the 10th, the
     * labels show the 10th and the 11th.
     */
    public void init(Item item, View.OnClickListener buyListener, StringRequest strReq, PrefManager prefManager) {
        this.item = item;
        this.buyListener = buyListener;
        this.strReq = strReq;
        this.prefManager = prefManager;

        if(item.style == 1) {
            endDateCalendar.add(Calendar.DAY_OF_MONTH, 1);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // recreated by the system: the item that init gave is gone, so the dialog closes
        if (savedInstanceState != null) dismiss();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dialog_service_variant, container, false);
        view.setTag(viewHolder = new ViewHolder(view));
        _init();
        return view;
    }

    private void _init() {
        CustomColor.changeBackgroundColorCustomCircle(getContext(), viewHolder.buyButton, 15);

        viewHolder.variantList.setLayoutManager(new LinearLayoutManager(getContext(), RecyclerView.VERTICAL, false));
        DividerItemDecoration dividerItemDecoration = new DividerItemDecoration(viewHolder.variantList.getContext(), DividerItemDecoration.VERTICAL);
        viewHolder.variantList.addItemDecoration(dividerItemDecoration);

        // Keeps the layout's default button text when the item carries none.
        if(item.text_buy != null) viewHolder.buyButton.setText(item.text_buy);
        viewHolder.buyButton.setVisibility(View.VISIBLE);
        viewHolder.buyButton.setOnClickListener(buyListener);
        // Buy stays disabled until a response brings a non-empty variant list.
        viewHolder.buyButton.setEnabled(false);

        viewHolder.variantList.setNestedScrollingEnabled(false);

        // view date
        final DatePickerDialog.OnDateSetListener dateListener = new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker view, int year,int month,int dayOfMonth) {
                startDateCalendar.set(Calendar.YEAR, year);
                startDateCalendar.set(Calendar.MONTH, month);
                startDateCalendar.set(Calendar.DAY_OF_MONTH, dayOfMonth);
                updateLabel(viewHolder.startDateText, startDateCalendar);

                // setTime copies the full instant, time of day included, before style 1 adds its
                // day; start on the 20th gives end on the 21st, otherwise the 20th.
                endDateCalendar.setTime(startDateCalendar.getTime());
                if(item.style == 1) {
                    endDateCalendar.add(Calendar.DAY_OF_MONTH, 1);
                }
                updateLabel(viewHolder.endDateText, endDateCalendar);

                viewServiceVariant();
            }
        };
        viewHolder.startDateLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new DatePickerDialog(getActivity(), dateListener,
                        startDateCalendar.get(Calendar.YEAR),
                        startDateCalendar.get(Calendar.MONTH),
                        startDateCalendar.get(Calendar.DAY_OF_MONTH)).show();
            }
        });

        // Changing the end date leaves the start date as it is and only refetches.
        final DatePickerDialog.OnDateSetListener endDateListener = new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker view, int year,int month,int dayOfMonth) {
                endDateCalendar.set(Calendar.YEAR, year);
                endDateCalendar.set(Calendar.MONTH, month);
                endDateCalendar.set(Calendar.DAY_OF_MONTH, dayOfMonth);
                updateLabel(viewHolder.endDateText, endDateCalendar);

                viewServiceVariant();
            }
        };
        viewHolder.endDateLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new DatePickerDialog(getActivity(), endDateListener,
                        endDateCalendar.get(Calendar.YEAR),
                        endDateCalendar.get(Calendar.MONTH),
                        endDateCalendar.get(Calendar.DAY_OF_MONTH)).show();
            }
        });

        // Date half of the style 3 selection; the time half comes from the separate time picker
        // below.
        final DatePickerDialog.OnDateSetListener dateHourListener = new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker view, int year,int month,int dayOfMonth) {
                hourDateCalendar.set(Calendar.YEAR, year);
                hourDateCalendar.set(Calendar.MONTH, month);
                hourDateCalendar.set(Calendar.DAY_OF_MONTH, dayOfMonth);
                updateLabel(viewHolder.hourDateText, hourDateCalendar);

                viewServiceVariant();
            }
        };
        viewHolder.hourDateLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new DatePickerDialog(getActivity(), dateHourListener,
                        hourDateCalendar.get(Calendar.YEAR),
                        hourDateCalendar.get(Calendar.MONTH),
                        hourDateCalendar.get(Calendar.DAY_OF_MONTH)).show();
            }
        });

        viewHolder.hourTimeText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Reopening the picker shows the last chosen time; before any choice it starts
                // from integer resources.
                final int initialHour = selectedHour != -1 ? selectedHour : getContext().getResources().getInteger(R.integer.cart_service_form_form_initial_hour);
                final int initialMinute = selectedMinute != -1 ? selectedMinute : getContext().getResources().getInteger(R.integer.cart_service_form_form_initial_minute);

                TimePickerDialog mTimePicker;
                // The final true opens a 24-hour clock. The listener's parameters shadow the
                // fields, hence the explicit ServiceVariantDialog.this when storing them.
                mTimePicker = new TimePickerDialog(getContext(), new TimePickerDialog.OnTimeSetListener() {
                    @Override
                    public void onTimeSet(TimePicker timePicker, int selectedHour, int selectedMinute) {
                        ServiceVariantDialog.this.selectedHour = selectedHour;
                        ServiceVariantDialog.this.selectedMinute = selectedMinute;

                        // Zero-padded 24-hour label: 9 and 5 show as "09:05".
                        viewHolder.hourTimeText.setText(String.format(Locale.getDefault(), "%02d:%02d", ServiceVariantDialog.this.selectedHour, ServiceVariantDialog.this.selectedMinute));
                        viewServiceVariant();
                    }
                }, initialHour, initialMinute, true);

                mTimePicker.setTitle(getContext().getString(R.string.item_view_service_choose_date_hour));
                mTimePicker.show();
            }
        });

        // Layout runs first so the date labels and an adapter exist before the first request; its
        // response may rebuild the list again.
        loadLayout();
        viewServiceVariant();
    }

    /**
     * Uses Locale.US so digits and month names do not follow the device language.
     */
    private void updateLabel(TextView view, Calendar calendar) {
        String myFormat = getString(R.string.item_view_service_date_format);
        SimpleDateFormat dateFormat = new SimpleDateFormat(myFormat, Locale.US);
        view.setText(dateFormat.format(calendar.getTime()));
    }

    /**
     * Sends nothing unless the device is online and the user is logged in; otherwise it only shows
     * a toast and leaves the buy button as it was.
     */
    private void viewServiceVariant() {
        // The cast requires the dialog to be hosted by an Activity.
        if (FunctionsGlobal.isOnline((Activity) getContext())) {
            if (prefManager.isLoggedIn()) {
                viewServiceVariantOnline();
            } else {
                Toast.makeText(getContext(), R.string.not_login_error, Toast.LENGTH_SHORT).show();
            }
        } else {
            Toast.makeText(getContext(), R.string.no_connection_error, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Every call builds a new request and stores it in strReq, so only the newest one is held for
     * onDestroy to cancel.
     */
    private void viewServiceVariantOnline() {
        // requesting the service variants of the item
        strReq = new StringRequest(Request.Method.POST,
                ConstantsUrl.URL_ITEM_VIEW_SERVICE_VARIANT, new Response.Listener<String>() {

            @Override
            public void onResponse(String response) {
                Log.d(TAG, String.format("[%s][%s] %s", TAG_VIEW_ITEM_SERVICE_VARIANT, ConstantsTag.TAG_LOG_RESPONSE, response));

                try {
                    JSONObject jObj = new JSONObject(response);
                    boolean error = jObj.getBoolean(ConstantsTag.TAG_ERROR);

                    // get data
                    if (!error) {
                        // Each field overwrites the item only when present and non-null, so
                        // missing keys keep the values from init or from an earlier response.
                        if(!jObj.isNull(TAG_ITEM)) {
                            JSONObject itemObj = jObj.getJSONObject(TAG_ITEM);

                            if(!itemObj.isNull(TAG_APP_USE_QUANTITY)) {
                                item.app_use_quantity = itemObj.getInt(TAG_APP_USE_QUANTITY);
                            }

                            if(!itemObj.isNull(TAG_STYLE)) {
                                item.style = itemObj.getInt(TAG_STYLE);
                            }

                            // The list is rebuilt only when a variant list arrives; loadLayout
                            // also reapplies the date-section visibility in case style changed
                            // just above.
                            if(!itemObj.isNull(TAG_LIST_PRODUCT_VARIANT)) {
                                item.listProductVariants = ListProductVariant.fromJsonItemView(itemObj.getJSONArray(TAG_LIST_PRODUCT_VARIANT));

                                loadLayout();
                            }
                        }

                        // Decided from the item rather than the response, so a reply without a
                        // variant list keeps buy enabled if an earlier reply filled the list.
                        if(item.listProductVariants != null && item.listProductVariants.size() > 0) {
                            viewHolder.buyButton.setEnabled(true);
                        } else {
                            viewHolder.buyButton.setEnabled(false);
                        }
                    } else {
                        // Error occurred in response. parse error message

                        viewHolder.buyButton.setEnabled(false);
                        // If the message key is missing, getString throws and the catch below
                        // runs; the button is already disabled either way.
                        String errorMsg = jObj.getString(ConstantsTag.TAG_ERROR_MESSAGE);
                        Toast.makeText(getContext(), errorMsg, Toast.LENGTH_LONG).show();
                    }
                } catch (JSONException e) {
                    // Malformed JSON or a missing error flag ends here: buy is disabled and no
                    // toast is shown.
                    viewHolder.buyButton.setEnabled(false);
                    // JSON error
                    e.printStackTrace();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Network or server failures disable buy and are only logged.
                viewHolder.buyButton.setEnabled(false);
                Log.e(TAG, String.format("[%s][%s] %s", TAG_VIEW_ITEM_SERVICE_VARIANT, ConstantsTag.TAG_LOG_ERROR, error.getMessage()));
            }
        }) {

            // Volley reads these values when it builds the POST body, so they reflect the style
            // and selections at that moment.
            @Override
            protected Map<String, String> getParams() {
                // Posting parameters to url
                Map<String, String> params = new HashMap<>();
                params.put(ConstantsTag.TAG_TOKEN, prefManager.getUserToken());
                params.put(ConstantsTag.TAG_HL, prefManager.getLanguage());
                params.put(TAG_VIEW_UID, item.view_uid);
                params.put(ConstantsTag.TAG_APPUID, getString(R.string.app_view_uid));

                // Styles 1 and 2 send start and end dates, style 3 sends one date plus any chosen
                // hour and minute, and other styles send only token, language and ids.
                if(item.style == 1 || item.style == 2) {
                    String myFormat = getString(R.string.item_view_service_date_format_result);
                    SimpleDateFormat dateFormat = new SimpleDateFormat(myFormat, Locale.US);
                    params.put(TAG_START_DATE, dateFormat.format(startDateCalendar.getTime()));
                    params.put(TAG_END_DATE, dateFormat.format(endDateCalendar.getTime()));
                } else if(item.style == 3) {
                    String myFormat = getString(R.string.item_view_service_date_format_result);
                    SimpleDateFormat dateFormat = new SimpleDateFormat(myFormat, Locale.US);
                    params.put(TAG_START_DATE, dateFormat.format(hourDateCalendar.getTime()));

                    if(selectedHour != -1) {
                        params.put(TAG_HOUR, String.valueOf(selectedHour));
                    }

                    if(selectedMinute != -1) {
                        params.put(TAG_MINUTE, String.valueOf(selectedMinute));
                    }
                }

                return params;
            }
        };

        // Adding request to request queue
        AppController.getInstance().addToRequestQueue(strReq, TAG_VIEW_ITEM_SERVICE_VARIANT);
    }

    /**
     * Each call creates a new adapter from the item, so a selection held by the previous adapter
     * is dropped whenever the list is rebuilt.
     */
    private void loadLayout() {
        itemServiceVariantAdapter = new ItemServiceVariantAdapter(getContext(), item);
        viewHolder.variantList.setAdapter(itemServiceVariantAdapter);

        // Style 3 shows the date-and-hour section, styles 1 and 2 show the start/end section, and
        // every other style hides both.
        if(item.style == 3) {
            viewHolder.dateLayout.setVisibility(View.GONE);
            viewHolder.dateHourLayout.setVisibility(View.VISIBLE);

            updateLabel(viewHolder.hourDateText, hourDateCalendar);
        } else if(item.style == 1 || item.style == 2) {
            viewHolder.dateLayout.setVisibility(View.VISIBLE);
            viewHolder.dateHourLayout.setVisibility(View.GONE);

            updateLabel(viewHolder.startDateText, startDateCalendar);
            updateLabel(viewHolder.endDateText, endDateCalendar);
        } else {
            viewHolder.dateLayout.setVisibility(View.GONE);
            viewHolder.dateHourLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Nothing in this file calls it. It indexes listProductVariants with the adapter's selected
     * position, so the views must exist and the list must hold that index.
     */
    public void openCartServiceVariant() {
        ListProductVariant listProductVariant = item.listProductVariants.get(itemServiceVariantAdapter.getSelectedPosition());

        // With app_use_quantity 1 a variant whose quantity is 0 gets a toast and no navigation;
        // any other app_use_quantity skips the stock check.
        if(item.app_use_quantity == 1 && listProductVariant.quantity < 1) {
            Toast.makeText(getContext(), R.string.item_view_service_variant_quantity_not_available, Toast.LENGTH_SHORT).show();
        } else {
            // The extras mirror the request parameters and use the same date format, so the cart
            // screen gets the selections that priced these variants.
            Intent i = new Intent(getContext(), CartServiceActivity.class);
            i.putExtra(ConstantsExtras.EXTRA_SELECTED_LIST_VIEW_ID, item.view_uid);
            i.putExtra(ConstantsExtras.EXTRA_SELECTED_APP_VIEW_ID, item.app_view_uid);
            i.putExtra(ConstantsExtras.EXTRA_SELECTED_LIST_PRODUCT_VARIANT_ID, listProductVariant.view_uid);

            if(item.style == 1 || item.style == 2) {
                String myFormat = getString(R.string.item_view_service_date_format_result);
                SimpleDateFormat dateFormat = new SimpleDateFormat(myFormat, Locale.US);
                i.putExtra(ConstantsExtras.EXTRA_SELECTED_START_DATE, dateFormat.format(startDateCalendar.getTime()));
                i.putExtra(ConstantsExtras.EXTRA_SELECTED_END_DATE, dateFormat.format(endDateCalendar.getTime()));
            } else if(item.style == 3) {
                String myFormat = getString(R.string.item_view_service_date_format_result);
                SimpleDateFormat dateFormat = new SimpleDateFormat(myFormat, Locale.US);
                i.putExtra(ConstantsExtras.EXTRA_SELECTED_START_DATE, dateFormat.format(hourDateCalendar.getTime()));
                // Hour and minute are passed even when still -1 because no time was chosen.
                i.putExtra(ConstantsExtras.EXTRA_SELECTED_HOUR, selectedHour);
                i.putExtra(ConstantsExtras.EXTRA_SELECTED_MINUTE, selectedMinute);
            }

            startActivity(i);
        }
    }

    @Override
    public void onCancel(DialogInterface dialog){
        super.onCancel(dialog);
    }

    /**
     * Cancels only the newest request held in strReq.
     */
    @Override
    public void onDestroy() {
        if (strReq != null) {
            strReq.cancel();
        }
        super.onDestroy();
    }


    /**
     * Looks up the dialog's views once so _init and the callbacks reuse the same references.
     */
    public static class ViewHolder {
        public final RecyclerView variantList;
        public final Button buyButton;
        public final RelativeLayout dateLayout;
        public final RelativeLayout dateHourLayout;
        public final TextView startDateText;
        public final RelativeLayout endDateLayout;
        public final TextView endDateText;
        public final RelativeLayout startDateLayout;
        public final RelativeLayout hourDateLayout;
        public final TextView hourDateText;
        public final TextView hourTimeText;
        public final RelativeLayout hourTimeLayout;

        public ViewHolder(View view) {
            variantList = view.findViewById(R.id.variant_list);
            buyButton = view.findViewById(R.id.buy_button);

            dateLayout = view.findViewById(R.id.date_layout);
            dateHourLayout = view.findViewById(R.id.date_hour_layout);

            startDateText = view.findViewById(R.id.start_date);
            endDateLayout = view.findViewById(R.id.end_date_layout);
            endDateText = view.findViewById(R.id.end_date);
            startDateLayout = view.findViewById(R.id.start_date_layout);

            hourDateLayout = view.findViewById(R.id.date_hour_date_layout);
            hourDateText = view.findViewById(R.id.date_hour_date);
            hourTimeText = view.findViewById(R.id.date_hour_time);
            hourTimeLayout = view.findViewById(R.id.date_hour_time_layout);
        }
    }
}
