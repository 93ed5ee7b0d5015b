/*
 * Bottom sheet on an order's detail screen offering three actions: go back to the order, cancel
 * the driver, and cancel the order with a note. Cancelling the driver is handed to
 * OrderDetailFragment.cancelDriver() after a confirmation. Cancelling the order posts the note to
 * the driver-cancel endpoint and, on success, finishes the host activity with RESULT_OK. The
 * caller supplies the layout, flag, order id, operator name and fragment through init(). The four
 * plain values survive recreation through the saved-state bundle, while the fragment is looked up
 * again by container id. Any pending request is cancelled in onStop.
 */
package com.renberel.kiospasjambi.widget.dialog;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.google.android.material.bottomsheet.BottomSheetDialogFragment;
import com.renberel.kiospasjambi.R;
import com.renberel.kiospasjambi.fragment.order.OrderDetailFragment;
import com.renberel.kiospasjambi.helper.AppController;
import com.renberel.kiospasjambi.helper.Log;
import com.renberel.kiospasjambi.helper.PrefManager;
import com.renberel.kiospasjambi.helper.utility.ConstantsTag;
import com.renberel.kiospasjambi.helper.utility.ConstantsUrl;
import com.renberel.kiospasjambi.helper.utility.CustomColor;
import com.renberel.kiospasjambi.helper.utility.FunctionsGlobal;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class CancelOrderDialog extends BottomSheetDialogFragment {
    private static final String TAG = CancelOrderDialog.class.getSimpleName();
    private static final String TAG_CANCEL_DRIVER_ORDER = "cancel_driver_order";
    private static final String TAG_UNIQUE_ID = "unique_id";
    private static final String TAG_NOTE = "note";
    /**
     * driver_cancel_order must equal exactly "1" for the cancel-order link to appear.
     */
    private static final String TAG_ACTIVE = "1";

    private OrderDetailFragment fragment;
    private String driver_operator;
    private String unique_id;
    private String driver_cancel_order;
    /**
     * Layout resource chosen by the caller. It must contain the three ids that ViewHolder looks
     * up.
     */
    private int layout;
    private ViewHolder viewHolder;
    private StringRequest strReq;
    private PrefManager prefManager;

    public static class ViewHolder {
        public final Button backToOrder;
        public final Button canceledDriver;
        public final TextView cancelOrder;

        public ViewHolder(View view) {
            backToOrder = view.findViewById(R.id.cancel_order_back_to_order);
            canceledDriver = view.findViewById(R.id.cancel_order_canceled_driver);
            cancelOrder = view.findViewById(R.id.cancel_order);
        }
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflates without attaching, because the fragment attaches the returned view itself.
        View view = inflater.inflate(layout, container, false);
        viewHolder = new ViewHolder(view);
        view.setTag(viewHolder);
        _init();
        return view;
    }

    private void _init() {
        // The PrefManager is created here, so driverCancelOrder() and getParams() depend on the
        // view having been created first.
        prefManager = new PrefManager(getContext());
        viewHolder.backToOrder.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                getDialog().dismiss();
            }
        });
        // Any value other than "1", for example "0", hides the cancel-order link.
        if (driver_cancel_order.equals(TAG_ACTIVE)) {
            viewHolder.cancelOrder.setVisibility(View.VISIBLE);
        } else {
            viewHolder.cancelOrder.setVisibility(View.GONE);
        }
        viewHolder.cancelOrder.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
                // Inflated with no parent because the AlertDialog hosts the note view.
                View viewInflated = LayoutInflater.from(getContext()).inflate(R.layout.dialog_note_cancel_order, null);
                final EditText input = viewInflated.findViewById(R.id.cancel_order_note);
                builder.setPositiveButton(getContext().getString(R.string.yes), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The note is read when Yes is tapped. An empty note is still sent.
                        String note = input.getText().toString();
                        driverCancelOrder(note);
                    }
                });
                // No closes only the note prompt, and the bottom sheet stays open.
                builder.setNegativeButton(getContext().getString(R.string.no), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                });
                builder.setView(viewInflated);
                builder.show();
            }
        });
        // Fills the operator name into the label's format string.
        viewHolder.canceledDriver.setText(String.format(Locale.getDefault(), getContext().getString(R.string.dialog_cancel_order_canceled_driver_label), driver_operator));
        viewHolder.canceledDriver.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AlertDialog dialog = new AlertDialog.Builder(getContext()).setTitle(getContext().getString(R.string.order_detail_driver_cancel_title))
                        .setMessage(String.format(Locale.getDefault(), getContext().getString(R.string.order_detail_driver_cancel_message), driver_operator))
                        .setPositiveButton(getContext().getString(R.string.yes), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                // The fragment is null when it was neither passed to init() nor
                                // found in the container after recreation, and then confirming
                                // does nothing.
                                if (fragment != null) {
                                    fragment.cancelDriver();
                                }
                            }
                        }).setNegativeButton(getContext().getString(R.string.cancel), null).create();
                // The show listener is installed before show(), so it runs when the confirmation
                // first appears.
                dialog.setOnShowListener(FunctionsGlobal.getDefaultOnShowListener(getContext(), dialog));
                dialog.show();
            }
        });
        CustomColor.changeBackgroundColor(getContext(), viewHolder.backToOrder);
    }

    private void driverCancelOrder(final String note) {
        // Checks connectivity first and login second, and shows a toast for whichever fails first.
        if (FunctionsGlobal.isOnline(getActivity())) {
            if (prefManager.isLoggedIn()) {
                driverCancelOrderOnline(note);
            } else {
                Toast.makeText(getContext(), R.string.not_login_error, Toast.LENGTH_SHORT).show();
            }
        } else {
            Toast.makeText(getContext(), R.string.no_connection_error, Toast.LENGTH_SHORT).show();
        }
    }

    private void driverCancelOrderOnline(final String note) {
        strReq = new StringRequest(Request.Method.POST, ConstantsUrl.URL_ORDER_DRIVER_CANCEL_ORDER, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                Log.d(TAG, String.format("[%s][%s] %s", TAG_CANCEL_DRIVER_ORDER, ConstantsTag.TAG_LOG_RESPONSE, response));
                try {
                    JSONObject jObj = new JSONObject(response);
                    boolean error = jObj.getBoolean(ConstantsTag.TAG_ERROR);

                    if (!error) {
                        // On success the host activity finishes with RESULT_OK, which closes this
                        // sheet along with it.
                        getActivity().setResult(Activity.RESULT_OK);
                        getActivity().finish();
                    } else {
                        String errorMsg = jObj.getString(ConstantsTag.TAG_ERROR_MESSAGE);
                        Log.e(TAG, String.format("[%s][%s] %s", TAG_CANCEL_DRIVER_ORDER, ConstantsTag.TAG_LOG_ERROR, errorMsg));
                        // A server-side failure is logged and its message shown to the user.
                        Toast.makeText(getContext(), errorMsg, Toast.LENGTH_SHORT).show();
                    }
                } catch (JSONException e) {
                    // JSON error
                    e.printStackTrace();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Network errors are only logged and the user sees nothing.
                Log.e(TAG, String.format("[%s][%s] %s", TAG_CANCEL_DRIVER_ORDER, ConstantsTag.TAG_LOG_ERROR, error.getMessage()));
            }
        }) {
            /**
             * Passing the request parameters
             */
            @Override
            protected Map<String, String> getParams() {
                // The token and language are read from PrefManager when Volley builds the body,
                // and unique_id comes from init() or the restored state.
                Map<String, String> params = new HashMap<String, String>();
                params.put(ConstantsTag.TAG_TOKEN, prefManager.getUserToken());
                params.put(ConstantsTag.TAG_HL, prefManager.getLanguage());
                params.put(TAG_UNIQUE_ID, unique_id);
                params.put(TAG_NOTE, String.valueOf(note));
                return params;
            }
        };
        // Adding request to request queue
        AppController.getInstance().addToRequestQueue(strReq, TAG_CANCEL_DRIVER_ORDER);
    }

    @Override
    public void onStop() {
        // Cancelling stops Volley from delivering the response after the sheet stops, so the
        // callbacks cannot touch a stopped fragment or its activity.
        if (strReq != null) {
            strReq.cancel();
        }
        super.onStop();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Restores the init() values after recreation, using the same keys that
        // onSaveInstanceState writes.
        if (savedInstanceState != null) {
            layout = savedInstanceState.getInt("layout");
            driver_cancel_order = savedInstanceState.getString("driver_cancel_order");
            unique_id = savedInstanceState.getString("unique_id");
            driver_operator = savedInstanceState.getString("driver_operator");
            // The fragment reference cannot be saved, so it is recovered from the parent manager's
            // container when an OrderDetailFragment sits there.
            if (getParentFragmentManager().findFragmentById(R.id.container) instanceof OrderDetailFragment)
                fragment = (OrderDetailFragment) getParentFragmentManager().findFragmentById(R.id.container);
        }
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt("layout", layout);
        outState.putString("driver_cancel_order", driver_cancel_order);
        outState.putString("unique_id", unique_id);
        outState.putString("driver_operator", driver_operator);
    }

    /**
     * Must be called before show(), because onCreateView inflates `layout` and _init() reads
     * driver_cancel_order.
     */
    public void init(int layout, String driver_cancel_order, String unique_id, String driver_operator, OrderDetailFragment fragment) {
        this.layout = layout;
        this.driver_cancel_order = driver_cancel_order;
        this.unique_id = unique_id;
        this.driver_operator = driver_operator;
        this.fragment = fragment;
    }
}
