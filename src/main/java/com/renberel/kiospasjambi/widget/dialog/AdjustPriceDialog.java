/*
 * A dialog that shows and edits the driver's price adjustment on an order. It displays the order
 * total and splits the signed adjustment into a spinner direction (index 0 or 1) and a
 * non-negative amount, with a note. Edits are posted to the server through Volley. Before showing
 * it, the caller must pass in the order, context, PrefManager and OrderDetailFragment through the
 * setters, because onCreateView reads the order at once and the request reads the rest. A
 * successful reply rebuilds the Order and hands it to the detail fragment. Editing is possible
 * only while order_status is 0.
 */
package com.renberel.kiospasjambi.widget.dialog;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.DialogFragment;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.renberel.kiospasjambi.R;
import com.renberel.kiospasjambi.act.item.ItemViewActivity;
import com.renberel.kiospasjambi.fragment.order.OrderDetailFragment;
import com.renberel.kiospasjambi.helper.AppController;
import com.renberel.kiospasjambi.helper.Log;
import com.renberel.kiospasjambi.helper.PrefManager;
import com.renberel.kiospasjambi.helper.utility.ConstantsTag;
import com.renberel.kiospasjambi.helper.utility.ConstantsUrl;
import com.renberel.kiospasjambi.helper.utility.CustomColor;
import com.renberel.kiospasjambi.helper.utility.FunctionsGlobal;
import com.renberel.kiospasjambi.model.Order;

import java.text.NumberFormat;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class AdjustPriceDialog extends DialogFragment {

    private static final String TAG = "AdjustPriceDialog";

    private static final String TAG_ADJUST_PRICE = "adjust_price";

    //params
    private static final String TAG_ACCOUNT_VIEW_UID = "account_view_uid";
    private static final String TAG_NOTE = "note";

    /**
     * Keys in the POST body that adjustOnline builds.
     */
    private static final String TAG_UNIQUE_ID = "unique_id";
    private static final String TAG_TYPE = "type";
    private static final String TAG_VALUE = "value";

    private static final String TAG_BALANCE = "balance";

    private static final String TAG_MESSAGE = "message";

    /**
     * Response key for the updated order. A JSON null here shows the driver-taken message and
     * closes the host activity.
     */
    private static final String TAG_ORDER = "order";

    //request
    private StringRequest strReq;

    /**
     * Provided through setContext. adjust() casts it to Activity, so it must be an Activity.
     */
    private Context context;
    private PrefManager prefManager;

    private ViewHolder viewHolder;
    private Order order;
    private OrderDetailFragment orderDetailFragment;
    /**
     * The selected index labels the submit button and is also posted as the type. Index 1 is
     * chosen when the stored adjustment is negative.
     */
    private String[] typeStatus = {"Tambahkan", "Kurangkan"};

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // recreated by the system: the order and the setters' fields are gone, so the dialog closes
        if (savedInstanceState != null) dismiss();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){
        View view = inflater.inflate(R.layout.dialog_adjust_price, container);

        // Removes the dialog title bar. Window.requestFeature must be called before the window
        // content is added.
        getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);

        viewHolder = new ViewHolder(view);
        view.setTag(viewHolder);

        if (getContext() != null) {
            ArrayAdapter adapter = new ArrayAdapter(getContext(), R.layout.simple_spinner_item, typeStatus);
            adapter.setDropDownViewResource(R.layout.simple_spinner_dropdown_item);

            viewHolder.typeSpinner.setAdapter(adapter);
            viewHolder.typeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    changeSubmitText();
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {

                }
            });
        }

        CustomColor.changeBackgroundColor(getContext(), viewHolder.submitButton);

        // The order must already be set through setOrder, because it is used here with no null
        // check.
        viewHolder.noteText.setText(order.driver_adjust_note);
        // For example, a currency C and total_order 15000 under an English default locale show "C
        // 15,000".
        viewHolder.balanceText.setText(String.format(Locale.getDefault(), "%s %s", order.currency, NumberFormat.getNumberInstance(Locale.getDefault()).format( order.total_order )));

        // The adjustment is signed, but the form splits it into direction and amount. For example,
        // -5000 selects index 1 and shows 5000, while 2000 keeps index 0 and shows 2000.
        if (order.driver_adjust_price <0) {
            viewHolder.typeSpinner.setSelection(1);
            viewHolder.valueText.setText(String.valueOf(order.driver_adjust_price*-1));
        } else {
            viewHolder.valueText.setText(String.valueOf(order.driver_adjust_price));
        }

        // Only status 0 allows editing. Any other status disables every input and hides the submit
        // button completely.
        if (order.order_status == 0) {
            viewHolder.typeSpinner.setEnabled(true);
            viewHolder.valueText.setEnabled(true);
            viewHolder.noteText.setEnabled(true);
            viewHolder.submitButton.setEnabled(true);
            viewHolder.submitButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    adjust();
                }
            });
            viewHolder.submitButton.setVisibility(View.VISIBLE);
        } else {
            viewHolder.typeSpinner.setEnabled(false);
            viewHolder.valueText.setEnabled(false);
            viewHolder.noteText.setEnabled(false);
            viewHolder.submitButton.setEnabled(false);
            viewHolder.submitButton.setVisibility(View.GONE);
        }

        return view;
    }

    /**
     * Keeps the submit label the same as the selected spinner entry.
     */
    public void changeSubmitText() {
        viewHolder.submitButton.setText(typeStatus[viewHolder.typeSpinner.getSelectedItemPosition()]);
    }

    /**
     * Checks run in order: connectivity, then login, then the amount. Each failure shows its own
     * toast and sends nothing.
     */
    private void adjust() {
        if (FunctionsGlobal.isOnline((Activity) context)) {
            if (prefManager.isLoggedIn()) {
                try {
                    // Empty or non-numeric text throws and reaches the catch below, which shows
                    // the same toast as a negative amount. The sign is held by the spinner, so the
                    // amount must be zero or more.
                    int value = Integer.parseInt(viewHolder.valueText.getText().toString());
                    if (value >= 0) {
                        // Posts the amount together with the spinner index as the type, for
                        // example "5000" with "1".
                        adjustOnline(String.valueOf(value), String.valueOf(viewHolder.typeSpinner.getSelectedItemPosition()) );
                    } else {
                        Toast.makeText(getContext(), R.string.dialog_adjust_value_error, Toast.LENGTH_SHORT).show();
                    }
                } catch (Exception e) {
                    Toast.makeText(getContext(), R.string.dialog_adjust_value_error, Toast.LENGTH_SHORT).show();
                }

            } else {
                Toast.makeText(getContext(), R.string.not_login_error, Toast.LENGTH_SHORT).show();
            }
        } else {
            Toast.makeText(getContext(), R.string.no_connection_error, Toast.LENGTH_SHORT).show();
        }
    }

    private void adjustOnline(final String value, final String type) {
        // The button stays disabled until a response or error arrives, which prevents duplicate
        // submissions in the meantime.
        viewHolder.submitButton.setEnabled(false);

        strReq = new StringRequest(Request.Method.POST, ConstantsUrl.URL_ORDER_DRIVER_ADJUST_PRICE,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        Log.d(TAG, String.format("[%s][%s] %s", TAG_ADJUST_PRICE, ConstantsTag.TAG_LOG_RESPONSE, response));

                        try {
                            JSONObject json = new JSONObject(response);
                            // getBoolean throws when the key is missing. That lands in the
                            // JSONException branch, which re-enables the button.
                            boolean error = json.getBoolean(ConstantsTag.TAG_ERROR);

                            // onDestroyView clears viewHolder, so a reply that arrives after the
                            // dialog's views are gone skips all UI work.
                            if (viewHolder != null) {
                                viewHolder.submitButton.setEnabled(true);

                                if (!error) {
                                    if (!json.isNull(TAG_ORDER)) {
                                        JSONObject jsonOrder = json.getJSONObject(TAG_ORDER);

                                        // The rebuilt Order replaces this dialog's copy. It is
                                        // passed to the detail fragment together with the raw
                                        // order JSON for prices, and then the fragment reloads.
                                        order = new Order(jsonOrder, 4);
                                        orderDetailFragment.setOrder(order);
                                        orderDetailFragment.setOrderPrices(jsonOrder);
                                        orderDetailFragment.loadOrder();
                                    } else {
                                        Toast.makeText(getContext(), getString(R.string.order_detail_driver_taken), Toast.LENGTH_LONG).show();
                                        if (getActivity() != null) getActivity().finish();
                                    }

                                    // The dialog dismisses after either success branch but not
                                    // after a server-reported error. In that case it stays open so
                                    // the input can be corrected and submitted again.
                                    dismiss();
                                } else {
                                    String errorMsg = json.getString(ConstantsTag.TAG_ERROR_MESSAGE);
                                    Toast.makeText(getContext(), errorMsg, Toast.LENGTH_LONG).show();
                                }
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                            if (viewHolder != null) viewHolder.submitButton.setEnabled(true);
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // A network failure is only logged and re-enables the button; the user
                        // sees no message.
                        if (viewHolder != null) {
                            Log.e(TAG, String.format("[%s][%s] %s", TAG_ADJUST_PRICE, ConstantsTag.TAG_LOG_ERROR, error.getMessage()));
                            viewHolder.submitButton.setEnabled(true);
                        }
                    }
                }
        ) {

            @Override
            protected Map<String, String> getParams() {
                // Posting params to adjust price url
                Map<String, String> params = new HashMap<>();
                // These values are read when Volley prepares the request body, not when the
                // request object is created. So the note text is read at send time.
                params.put(ConstantsTag.TAG_TOKEN, prefManager.getUserToken());
                params.put(ConstantsTag.TAG_HL, prefManager.getLanguage());

                params.put(TAG_VALUE, value);
                params.put(TAG_TYPE, type);
                params.put(TAG_NOTE, viewHolder.noteText.getText().toString());
                params.put(TAG_UNIQUE_ID, order.unique_id);

                params.put(ConstantsTag.TAG_APPUID, getString(R.string.app_view_uid));

                return params;
            }
        };

        // Adding request to request queue
        AppController.getInstance().addToRequestQueue(strReq, TAG_ADJUST_PRICE);
    }

    @Override
    public void onDestroyView() {
        // Clearing the holder is the signal the response callbacks check before touching any
        // views.
        viewHolder = null;
        super.onDestroyView();
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        // When the host is ItemViewActivity, every dismissal tells it through finishFragment. That
        // includes a successful submit and the early dismiss in onCreate.
        if (getContext() != null && getContext() instanceof ItemViewActivity) ((ItemViewActivity) getContext()).finishFragment();
    }

    /**
     * Looks up the dialog's views once per onCreateView. It is also stored as the root view's tag.
     */
    public static class ViewHolder {
        public final TextView balanceText;
        public final EditText noteText;
        public final EditText valueText;
        public final Spinner typeSpinner;

        public final Button submitButton;

        public ViewHolder(View itemView) {
            balanceText = itemView.findViewById(R.id.dialog_balance_value);
            valueText = itemView.findViewById(R.id.dialog_adjust_type_value);
            noteText = itemView.findViewById(R.id.dialog_note);
            typeSpinner = itemView.findViewById(R.id.dialog_adjust_type);
            submitButton = itemView.findViewById(R.id.dialog_adjust_submit);
        }
    }

    public void setContext(Context context) {
        this.context = context;
    }

    /**
     * adjustOnline replaces this with a new request on each submit.
     */
    public void setStrReq(StringRequest strReq) {
        this.strReq = strReq;
    }

    public void setOrder(Order order) {
        this.order = order;
    }
    public void setPrefManager(PrefManager prefManager) {
        this.prefManager = prefManager;
    }

    /**
     * Receives the updated order after a successful adjustment, so it must be set before the
     * submit button is used.
     */
    public void setOrderDetailFragment(OrderDetailFragment orderDetailFragment) {
        this.orderDetailFragment = orderDetailFragment;
    }
}
