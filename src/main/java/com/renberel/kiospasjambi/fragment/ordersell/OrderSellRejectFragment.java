/*
 * Lets the user reject a selected order with a required note, after confirming in a dialog. The
 * order id comes from the host activity's intent. The reject button stays disabled while a check,
 * the dialog or the request is open, and failing or dismissed paths turn it back on. The endpoint
 * depends on the app_type integer resource. A successful answer sets RESULT_OK on the host
 * activity and finishes it, and any pending request is cancelled when the fragment stops.
 */
package com.renberel.kiospasjambi.fragment.ordersell;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.AppCompatEditText;
import androidx.fragment.app.Fragment;

import com.android.volley.Request;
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

public class OrderSellRejectFragment extends Fragment {
    private static final String TAG = OrderSellRejectFragment.class.getSimpleName();
    private static final String TAG_REJECT = "order_sell_reject";
    private static final String TAG_UNIQUE_ID = "unique_id";
    private static final String TAG_NOTE = "note";

    /**
     * Only one reject request is held at a time; onStop cancels it.
     */
    private StringRequest strReq;
    private PrefManager prefManager;

    private View rootView;
    private ViewHolder viewHolder;

    private String unique_id;

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_order_sell_reject, container, false);
        viewHolder = new ViewHolder(rootView, getActivity());
        rootView.setTag(viewHolder);

        // The order id is read from the host activity's intent, not from fragment arguments.
        unique_id = getActivity().getIntent().getStringExtra(ConstantsExtras.EXTRA_SELECTED_ORDER_ID);

        init();

        return rootView;
    }

    private void init() {
        prefManager = new PrefManager(getContext());

        viewHolder.toolbarText.setText(getString(R.string.order_sell_reject_title));

        viewHolder.noteText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Any edit clears the empty-note error that validate sets, so the error disappears
                // as soon as the user types.
                viewHolder.noteLayout.setErrorEnabled(false);
            }
        });

        viewHolder.rejectButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                reject();
            }
        });
        CustomColor.changeBackgroundColor(getContext(), viewHolder.rejectButton);
    }

    private void reject() {
        // Disabled before validation so that repeated taps cannot open several dialogs or
        // requests; each failing branch below re-enables it.
        viewHolder.rejectButton.setEnabled(false);
        if (validate()) {
            if (FunctionsGlobal.isOnline(getActivity())) {
                if (prefManager.isLoggedIn()) {
                    // The request is sent only from the dialog's yes button, which leaves the
                    // reject button disabled until the server answers. The no button and a
                    // back-press cancel both re-enable it.
                    final AlertDialog confirmDialog = new AlertDialog.Builder(getContext())
                            .setTitle(getString(R.string.order_sell_reject_confirmation_title))
                            .setMessage(getString(R.string.order_sell_reject_confirmation_message))
                            .setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    String noteReject = viewHolder.noteText.getText().toString();
                                    rejectOnline(noteReject);
                                }
                            })
                            .setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    viewHolder.rejectButton.setEnabled(true);
                                }
                            })
                            .setOnCancelListener(new DialogInterface.OnCancelListener() {
                                @Override
                                public void onCancel(DialogInterface dialog) {
                                    viewHolder.rejectButton.setEnabled(true);
                                }
                            })
                            .create();
                    confirmDialog.setOnShowListener(FunctionsGlobal.getDefaultOnShowListener(getContext(), confirmDialog));
                    confirmDialog.show();
                } else {
                    Toast.makeText(getContext(), R.string.not_login_error, Toast.LENGTH_SHORT).show();
                    viewHolder.rejectButton.setEnabled(true);
                }
            } else {
                Toast.makeText(getContext(), R.string.no_connection_error, Toast.LENGTH_SHORT).show();
                viewHolder.rejectButton.setEnabled(true);
            }
        } else {
            viewHolder.rejectButton.setEnabled(true);
        }
    }

    private void rejectOnline(final String note) {
        String url = "";
        // An app_type of 3 selects the admin endpoint; any other value uses the partner endpoint.
        switch (getContext().getResources().getInteger(R.integer.app_type)){
            case 3:
                url = ConstantsUrl.URL_ORDER_SELL_ADMIN_REJECT;
                break;
            default:
                url = ConstantsUrl.URL_ORDER_SELL_PARTNER_REJECT;
                break;
        }
        strReq = new StringRequest(Request.Method.POST, url, new com.android.volley.Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                Log.d(TAG, String.format("[%s][%s] %s", TAG_REJECT, ConstantsTag.TAG_LOG_RESPONSE, response));
                try {
                    JSONObject jsonResponse = new JSONObject(response);
                    boolean error = jsonResponse.getBoolean(ConstantsTag.TAG_ERROR);
                    if (!error) {
                        // Reports success to whatever launched the host activity before closing
                        // it.
                        getActivity().setResult(Activity.RESULT_OK);
                        getActivity().finish();
                    } else {
                        // The server's own message is shown to the user, and the button is
                        // re-enabled so the user can retry.
                        String errorMsg = jsonResponse.getString(ConstantsTag.TAG_ERROR_MESSAGE);
                        Log.e(TAG, String.format("[%s][%s] %s", TAG_REJECT, ConstantsTag.TAG_LOG_ERROR, errorMsg));
                        Toast.makeText(getContext(), errorMsg, Toast.LENGTH_SHORT).show();
                        viewHolder.rejectButton.setEnabled(true);
                    }
                } catch (JSONException e) {
                    // A reply that is not JSON or lacks the error key lands here, and only the
                    // button is re-enabled.
                    e.printStackTrace();
                    viewHolder.rejectButton.setEnabled(true);
                }
            }
        }, new com.android.volley.Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.e(TAG, String.format("[%s][%s] %s", TAG_REJECT, ConstantsTag.TAG_LOG_ERROR, error.getMessage()));
                viewHolder.rejectButton.setEnabled(true);
            }
        }) {

            @Override
            protected Map<String, String> getParams() {
                // Sends the user token, language, order id and the note taken when yes was tapped.
                Map<String, String> params = new HashMap<>();
                params.put(ConstantsTag.TAG_TOKEN, prefManager.getUserToken());
                params.put(ConstantsTag.TAG_HL, prefManager.getLanguage());
                params.put(TAG_UNIQUE_ID, unique_id);
                params.put(TAG_NOTE, note);
                return params;
            }
        };

        // Adding request to request queue
        AppController.getInstance().addToRequestQueue(strReq, TAG_REJECT);
    }

    /**
     * Returns true only when the note has text. The variable empty stays true, meaning the form is
     * valid, unless the note is blank. In that case the note layout shows the empty-field format
     * filled with the note label, and false is returned.
     */
    private Boolean validate() {
        String errorFormat;

        Boolean empty = true;
        errorFormat = getString(R.string.form_error_empty);

        String noteError = getString(R.string.order_sell_reject_note);
        if (viewHolder.noteText.length() == 0) {
            viewHolder.noteLayout.setError(String.format(errorFormat, noteError));
            empty = false;
        }

        return empty;
    }

    @Override
    public void onStop() {
        // Volley delivers no callbacks for a cancelled request, so a reject still in flight when
        // the screen stops never finishes the activity or shows a toast.
        if (strReq != null) {
            strReq.cancel();
        }
        super.onStop();
    }

    /**
     * Does the view lookups once. toolbarText is looked up in the activity, while the button, note
     * layout and note field come from the fragment's root view.
     */
    public static class ViewHolder {
        public final TextView toolbarText;

        public final Button rejectButton;
        public final TextInputLayout noteLayout;
        public final AppCompatEditText noteText;

        public ViewHolder(View rootView, Activity activity) {
            toolbarText = activity.findViewById(R.id.toolbar_title);

            rejectButton = rootView.findViewById(R.id.button_reject);
            noteLayout = rootView.findViewById(R.id.reject_note_layout);
            noteText = rootView.findViewById(R.id.reject_note);
        }
    }
}
