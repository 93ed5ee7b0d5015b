/*
 * Sends a note for the order whose id comes from the launching intent, posting it to the
 * waybill-submission endpoint through the app's shared Volley queue. submit checks that the note
 * is not empty, that the device is online and that the user is logged in, and only then calls
 * submitOnline. The submit button stays disabled while a request is pending and is re-enabled on
 * every path except success, which sets RESULT_OK and finishes the host activity. onStop cancels
 * any pending request and re-enables the button.
 */
package com.renberel.kiospasjambi.fragment.ordersell;

import android.app.Activity;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.AppCompatEditText;
import androidx.fragment.app.Fragment;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.google.android.material.textfield.TextInputLayout;
import com.renberel.kiospasjambi.R;
import com.renberel.kiospasjambi.helper.AppController;
import com.renberel.kiospasjambi.helper.Log;
import com.renberel.kiospasjambi.helper.PrefManager;
import com.renberel.kiospasjambi.helper.utility.ConstantsExtras;
import com.renberel.kiospasjambi.helper.utility.ConstantsTag;
import com.renberel.kiospasjambi.helper.utility.ConstantsUrl;
import com.renberel.kiospasjambi.helper.utility.CustomColor;
import com.renberel.kiospasjambi.helper.utility.FunctionsGlobal;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class OrderSellSubmitWaybillFragment extends Fragment {
    private static final String TAG = OrderSellSubmitWaybillFragment.class.getSimpleName();
    /**
     * Used as the log prefix and as the queue tag for the request.
     */
    private static final String TAG_SUBMIT_WAYBILL = "order_sell_submit_waybill";

    private static final String TAG_UNIQUE_ID = "unique_id";
    private static final String TAG_NOTE = "note";
    private static final String TAG_ERROR_CODE = "error_code";
    /**
     * The server error code that shows a blocking dialog instead of a toast.
     */
    private static final int INVALID_WAYBILL = 23;

    private View rootView;
    private ViewHolder viewHolder;
    private String unique_id;
    /**
     * The request last sent; onStop keeps a reference to it so it can cancel it.
     */
    private StringRequest strReq;
    private PrefManager prefManager;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_order_sell_submit_waybill, container, false);
        // The holder needs the activity because the toolbar title view lives in the activity's
        // layout.
        viewHolder = new ViewHolder(rootView, getActivity());
        rootView.setTag(viewHolder);

        // Get data from intent
        unique_id = getActivity().getIntent().getStringExtra(ConstantsExtras.EXTRA_SELECTED_ORDER_ID);

        // Must run after viewHolder exists, because init reads its views.
        init();

        return rootView;
    }

    private void init() {
        prefManager=new PrefManager(getContext());
        viewHolder.toolbarText.setText(getString(R.string.order_sell_submit_waybill_title));

        viewHolder.noteText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {}

            @Override
            public void afterTextChanged(Editable s) {
                // Any edit clears the empty-note error that validate set.
                viewHolder.noteLayout.setErrorEnabled(false);
            }
        });

        viewHolder.submitWaybillButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                submit();
            }
        });

        CustomColor.changeBackgroundColor(getContext(), viewHolder.submitWaybillButton);
    }

    /**
     * Disables the button first so repeated taps cannot send duplicate requests; every branch that
     * sends nothing re-enables it.
     */
    private void submit() {
        viewHolder.submitWaybillButton.setEnabled(false);

        if (validate()) {
            if (FunctionsGlobal.isOnline(getActivity())) {
                if (prefManager.isLoggedIn()) {
                    // The note is captured here and held by getParams through the final parameter.
                    submitOnline(viewHolder.noteText.getText().toString());
                } else {
                    Toast.makeText(getContext(), R.string.not_login_error, Toast.LENGTH_SHORT).show();
                    viewHolder.submitWaybillButton.setEnabled(true);
                }
            } else {
                Toast.makeText(getContext(), R.string.no_connection_error, Toast.LENGTH_SHORT).show();
                viewHolder.submitWaybillButton.setEnabled(true);
            }
        } else {
            viewHolder.submitWaybillButton.setEnabled(true);
        }
    }

    /**
     * Builds a POST whose callbacks run on the main thread; success closes the screen, and any
     * failure re-enables the button for a retry.
     */
    private void submitOnline(final String note) {
        strReq = new StringRequest(Request.Method.POST, ConstantsUrl.URL_ORDER_SELL_PARTNER_SUBMIT_WAYBILL,
            new Response.Listener<String>() {
                @Override
                public void onResponse(String response) {
                    Log.d(TAG, String.format("[%s][%s] %s", TAG_SUBMIT_WAYBILL, ConstantsTag.TAG_LOG_RESPONSE, response));
                    try {
                        JSONObject jResponse=new JSONObject(response);
                        boolean error=jResponse.getBoolean(ConstantsTag.TAG_ERROR);
                        if (!error){
                            // RESULT_OK tells the caller the waybill was accepted.
                            getActivity().setResult(Activity.RESULT_OK);
                            getActivity().finish();
                        } else {
                            String errorMsg=jResponse.getString(ConstantsTag.TAG_ERROR_MESSAGE);
                            // A missing or null error_code becomes 0, so for example
                            // {"error":true,"message":"x"} shows the toast "x" rather than the
                            // dialog.
                            int errorCode = !jResponse.isNull(TAG_ERROR_CODE)
                                    ? jResponse.getInt(TAG_ERROR_CODE)
                                    : 0;
                            Log.e(TAG, String.format("[%s][%s] %s", TAG_SUBMIT_WAYBILL, ConstantsTag.TAG_LOG_ERROR, errorMsg));

                            viewHolder.submitWaybillButton.setEnabled(true);

                            if (errorCode == INVALID_WAYBILL) {
                                AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
                                builder.setTitle(getString(R.string.order_sell_invalid_waybill_title)).setMessage(getString(R.string.order_sell_invalid_waybill_message)).setCancelable(false)
                                        .setPositiveButton(getString(R.string.ok), null);
                                AlertDialog alert = builder.create();
                                alert.setOnShowListener(FunctionsGlobal.getDefaultOnShowListener(getContext(), alert));
                                alert.show();
                            } else {
                                Toast.makeText(getContext(), errorMsg, Toast.LENGTH_SHORT).show();
                            }
                        }
                    } catch (JSONException e) {
                        // JSON error
                        e.printStackTrace();

                        // A response that is not valid JSON, or that has no error flag, ends here;
                        // the button is re-enabled so the user can resend.
                        viewHolder.submitWaybillButton.setEnabled(true);
                        Toast.makeText(getContext(), e.getMessage(), Toast.LENGTH_SHORT).show();
                    }
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    Log.e(TAG, String.format("[%s][%s] %s", TAG_SUBMIT_WAYBILL, ConstantsTag.TAG_LOG_ERROR, error.getMessage()));

                    viewHolder.submitWaybillButton.setEnabled(true);
                }
        }) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<String, String>();
                params.put(ConstantsTag.TAG_TOKEN, prefManager.getUserToken());
                params.put(ConstantsTag.TAG_HL, prefManager.getLanguage());

                params.put(TAG_UNIQUE_ID, unique_id);
                params.put(TAG_NOTE, note);
                return params;
            }

        };

        // The tag lets the shared queue group this request.
        AppController.getInstance().addToRequestQueue(strReq, TAG_SUBMIT_WAYBILL);
    }

    /**
     * The only check is that the note is not empty; its error appears on the note's input layout
     * and stays until the next edit.
     */
    private Boolean validate() {
        String errorFormat = getString(R.string.form_error_empty);

        Boolean isValid = true;

        // Validate note
        String name = getString(R.string.order_sell_submit_waybill_note);
        if (viewHolder.noteText.length() == 0) {
            viewHolder.noteLayout.setError(String.format(errorFormat, name));
            isValid = false;
        }

        return isValid;
    }

    @Override
    public void onStop() {
        // Volley does not deliver callbacks for a cancelled request, so a reply that arrives after
        // the screen stops is ignored.
        if (strReq != null)
            strReq.cancel();

        // Re-enabled here because cancelling may skip the callbacks that would normally do it.
        viewHolder.submitWaybillButton.setEnabled(true);

        super.onStop();
    }

    /**
     * Caches the views this fragment uses; the toolbar title comes from the activity and the rest
     * from the fragment's own layout.
     */
    public static class ViewHolder {
        public final TextView toolbarText;

        public final Button submitWaybillButton;

        public final TextInputLayout noteLayout;
        public final AppCompatEditText noteText;

        public ViewHolder(View rootView, Activity activity) {
            toolbarText = activity.findViewById(R.id.toolbar_title);

            submitWaybillButton = rootView.findViewById(R.id.button_submit_waybill);

            noteLayout = rootView.findViewById(R.id.submit_waybill_note_layout);
            noteText = rootView.findViewById(R.id.submit_waybill_note);
        }
    }
}
