/*
 * Edits one existing courier-service entry: the hosting activity's intent supplies the entry, a
 * form shows it, and the options menu either saves the edited values or deletes the entry through
 * POST requests. onCreateView builds the ViewHolder, init reads the intent extras and attaches
 * watchers that clear field errors, and loadService fills the form on the first view after
 * onCreate. Saving goes through validation, then connectivity and login checks, then
 * saveServiceOnline. Deleting goes through the same checks and a confirmation dialog, then
 * deleteServiceOnline. Both requests share strReq, which onStop cancels; a successful response
 * finishes the activity with RESULT_OK, and every failure path re-enables the menu item.
 */
package com.renberel.kiospasjambi.fragment.mylistcourrier;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;
import android.widget.Toast;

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
import com.renberel.kiospasjambi.helper.utility.FunctionsGlobal;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Any send blocks repeat taps by disabling the tapped menu item until a result arrives, so each
 * early return or error must re-enable it.
 */
public class MyListCourrierServiceUpdateFragment extends Fragment {

    /**
     * Log tag for every Log.d and Log.e call here.
     */
    private static final String TAG = "MyListCourrierServiceUpdateFragment";
    /**
     * POST field names; name, price, required and max_qty go only with the update, while unique_id
     * goes with both update and delete.
     */
    private static final String TAG_NAME = "name";
    private static final String TAG_PRICE = "price";
    private static final String TAG_REQUIRED = "required";
    private static final String TAG_MAX_QTY = "max_qty";
    private static final String TAG_UNIQUE_ID = "unique_id";
    /**
     * Request-queue tags for AppController, also used as the first bracketed prefix in log lines.
     */
    private static final String TAG_UPDATE_MY_LIST_COURRIER_SERVICE_UPDATE = "my_list_courrier_service_update";
    private static final String TAG_UPDATE_MY_LIST_COURRIER_SERVICE_DELETE = "my_list_courrier_service_delete";

    private View rootView;
    private ViewHolder viewHolder;
    /**
     * Identifier of the entry being edited, read from the intent in init and sent with both
     * requests.
     */
    private String unique_id;

    /**
     * Values that loadService puts into the form; when an extra is missing, init falls back to -1
     * for price, 0 for required and 1 for max_qty.
     */
    private String init_name;
    private int init_price, init_required, init_max_qty;

    /**
     * True until the first onCreateView after onCreate, so a later view rebuild in the same
     * instance does not refill the form.
     */
    private boolean isFirst = true;

    /**
     * Holds the most recent save or delete request, so onStop can cancel whichever is pending.
     */
    private StringRequest strReq;

    /**
     * Built in init and read by onCreateOptionsMenu, saveService and deleteService, so those
     * depend on init having run.
     */
    private PrefManager prefManager;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Resetting here makes every newly created instance, including one recreated by the
        // system, load the intent values again.
        isFirst = true;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_my_list_courrier_service_form, container, false);
        // The activity is passed because the toolbar title lives outside the fragment's own
        // layout.
        viewHolder = new ViewHolder(rootView, getActivity());
        rootView.setTag(viewHolder);
        // init must come before loadService, which reads the init_ fields that init sets.
        init();
        if (isFirst) {
            isFirst = false;
            loadService();
        }
        return rootView;
    }

    public MyListCourrierServiceUpdateFragment() {
        // Without this call, the check and delete items are never added to the activity's menu.
        setHasOptionsMenu(true);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // The boolean preference picks between two menu resources that differ only in icon styling
        // by name; both are expected to hold the check and delete ids.
        if (prefManager.getLayoutColorIcon()) inflater.inflate(R.menu.check_delete_black, menu);
        else inflater.inflate(R.menu.check_delete, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == R.id.check) {
            // The keyboard is hidden before either action, so toasts and the confirmation dialog
            // are not covered by it.
            FunctionsGlobal.HideSoftKeyboard(getActivity());
            saveService(item);
        } else if (id == R.id.delete) {
            FunctionsGlobal.HideSoftKeyboard(getActivity());
            deleteService(item);
        }
        // The superclass result is returned even when one of the two items was handled here.
        return super.onOptionsItemSelected(item);
    }

    private void init() {
        Intent intent = getActivity().getIntent();
        unique_id = intent.getStringExtra(ConstantsExtras.EXTRA_SELECTED_LIST_COURRIER_SERVICE_ID);
        init_name = intent.getStringExtra(ConstantsExtras.EXTRA_SELECTED_LIST_COURRIER_SERVICE_NAME);
        // With no price extra, the form shows "-1"; for example, a missing extra gives init_price
        // -1, and loadService writes String.valueOf(-1).
        init_price = intent.getIntExtra(ConstantsExtras.EXTRA_SELECTED_LIST_COURRIER_SERVICE_PRICE, -1);
        init_required = intent.getIntExtra(ConstantsExtras.EXTRA_SELECTED_LIST_COURRIER_SERVICE_REQUIRED, 0);
        init_max_qty = intent.getIntExtra(ConstantsExtras.EXTRA_SELECTED_LIST_COURRIER_SERVICE_MAX_QTY, 1);
        prefManager = new PrefManager(getActivity());

        viewHolder.nameText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) { /*NO-OP*/ }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) { /*NO-OP*/ }

            @Override
            public void afterTextChanged(Editable s) {
                // Typing in the field removes the error that validateServiceCustom put on its
                // layout.
                viewHolder.nameLayout.setErrorEnabled(false);
            }
        });
        viewHolder.priceText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) { /*NO-OP*/ }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) { /*NO-OP*/ }

            @Override
            public void afterTextChanged(Editable s) {
                viewHolder.priceLayout.setErrorEnabled(false);
            }
        });
    }


    private void loadService() {
        viewHolder.toolbarText.setText(getString(R.string.my_list_courrier_service_update_title));
        // A missing name extra leaves init_name null, and String.valueOf then writes the text
        // "null" into the field.
        viewHolder.nameText.setText(String.valueOf(init_name));
        viewHolder.priceText.setText(String.valueOf(init_price));
        // Only the value 1 checks the box; 0 or any other number leaves it unchecked.
        viewHolder.requiredCheck.setChecked(init_required == 1);
        viewHolder.maxQtyText.setText(String.valueOf(init_max_qty));
    }

    private void saveService(final MenuItem item) {
        // Disabled first so a second tap cannot start another request; each branch below that does
        // not send re-enables it.
        item.setEnabled(false);
        if (validateServiceCustom()) {
            if (FunctionsGlobal.isOnline(getActivity())) {
                if (prefManager.isLoggedIn()) {
                    // The checkbox becomes "1" or "0", and max_qty is sent exactly as typed, since
                    // validation does not check it.
                    saveServiceOnline(item, viewHolder.nameText.getText().toString(), viewHolder.priceText.getText().toString(), viewHolder.requiredCheck.isChecked() ? "1" : "0", viewHolder.maxQtyText.getText().toString());
                } else {
                    Toast.makeText(getContext(), R.string.not_login_error, Toast.LENGTH_SHORT).show();
                    item.setEnabled(true);
                }
            } else {
                Toast.makeText(getContext(), R.string.no_connection_error, Toast.LENGTH_SHORT).show();
                item.setEnabled(true);
            }
        } else {
            item.setEnabled(true);
        }
    }

    /**
     * Success finishes the activity and leaves the item disabled; a server error, malformed JSON
     * or a network failure re-enables it.
     */
    private void saveServiceOnline(final MenuItem item, final String name, final String price, final String required, final String max_qty) {
        strReq = new StringRequest(Request.Method.POST, ConstantsUrl.URL_MY_LIST_COURRIER_SERVICE_UPDATE,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        Log.d(TAG, String.format("[%s][%s] %s", TAG_UPDATE_MY_LIST_COURRIER_SERVICE_UPDATE, ConstantsTag.TAG_LOG_RESPONSE, response));
                        try {
                            JSONObject jObj = new JSONObject(response);
                            // A missing or non-boolean error field throws JSONException, which the
                            // catch below turns into a toast.
                            boolean error = jObj.getBoolean(ConstantsTag.TAG_ERROR);
                            if (!error) {
                                // RESULT_OK lets the caller that started this activity refresh its
                                // list after the change.
                                getActivity().setResult(Activity.RESULT_OK);
                                getActivity().finish();
                            } else {
                                String errorMessage = jObj.getString(ConstantsTag.TAG_ERROR_MESSAGE);
                                Log.e(TAG, String.format("[%s][%s] %s", TAG_UPDATE_MY_LIST_COURRIER_SERVICE_UPDATE, ConstantsTag.TAG_LOG_ERROR, errorMessage));
                                Toast.makeText(getContext(), errorMessage, Toast.LENGTH_LONG).show();
                                item.setEnabled(true);
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                            Toast.makeText(getContext(), e.getMessage(), Toast.LENGTH_LONG).show();
                            item.setEnabled(true);
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.e(TAG, String.format("[%s][%s] %s", TAG_UPDATE_MY_LIST_COURRIER_SERVICE_UPDATE, ConstantsTag.TAG_LOG_ERROR, error.getMessage()));
                // Network failures are only logged, with no toast, so the user sees just the item
                // becoming tappable again.
                item.setEnabled(true);
            }
        }) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put(ConstantsTag.TAG_TOKEN, prefManager.getUserToken());
                params.put(ConstantsTag.TAG_HL, prefManager.getLanguage());
                params.put(TAG_UNIQUE_ID, unique_id);
                params.put(TAG_NAME, name);
                params.put(TAG_PRICE, price);
                params.put(TAG_REQUIRED, required);
                params.put(TAG_MAX_QTY, max_qty);
                return params;
            }
        };
        AppController.getInstance().addToRequestQueue(strReq, TAG_UPDATE_MY_LIST_COURRIER_SERVICE_UPDATE);
    }

    private void deleteService(final MenuItem item) {
        // As in saveService, the item stays disabled until the dialog or the request resolves it.
        item.setEnabled(false);
        if (FunctionsGlobal.isOnline(getActivity())) {
            if (prefManager.isLoggedIn()) {
                final AlertDialog dialog = new AlertDialog.Builder(getActivity())
                        .setTitle(getString(R.string.my_list_courrier_service_confirmation_title))
                        .setMessage(getString(R.string.my_list_courrier_service_confirmation_message))
                        .setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Confirming leaves the item disabled; deleteServiceOnline's
                                // callbacks re-enable it or finish the activity.
                                deleteServiceOnline(item);
                            }
                        })
                        .setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                item.setEnabled(true);
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                item.setEnabled(true);
                            }
                        }).create();
                // The show listener comes from the shared helper and is set before show() so it
                // runs when the dialog first appears.
                dialog.setOnShowListener(FunctionsGlobal.getDefaultOnShowListener(getContext(), dialog));
                dialog.show();
            } else {
                Toast.makeText(getContext(), R.string.not_login_error, Toast.LENGTH_SHORT).show();
                item.setEnabled(true);
            }
        } else {
            Toast.makeText(getContext(), R.string.no_connection_error, Toast.LENGTH_SHORT).show();
            item.setEnabled(true);
        }
    }

    /**
     * Uses the same response handling as saveServiceOnline, but sends only token, language and the
     * entry id.
     */
    private void deleteServiceOnline(final MenuItem item) {
        strReq = new StringRequest(Request.Method.POST, ConstantsUrl.URL_MY_LIST_COURRIER_SERVICE_DELETE,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        Log.d(TAG, String.format("[%s][%s] %s", TAG_UPDATE_MY_LIST_COURRIER_SERVICE_DELETE, ConstantsTag.TAG_LOG_RESPONSE, response));
                        try {
                            JSONObject jObj = new JSONObject(response);
                            boolean error = jObj.getBoolean(ConstantsTag.TAG_ERROR);
                            if (!error) {
                                getActivity().setResult(Activity.RESULT_OK);
                                getActivity().finish();
                            } else {
                                String errorMessage = jObj.getString(ConstantsTag.TAG_ERROR_MESSAGE);
                                Log.e(TAG, String.format("[%s][%s] %s", TAG_UPDATE_MY_LIST_COURRIER_SERVICE_DELETE, ConstantsTag.TAG_LOG_ERROR, errorMessage));
                                Toast.makeText(getContext(), errorMessage, Toast.LENGTH_LONG).show();
                                item.setEnabled(true);
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                            Toast.makeText(getContext(), e.getMessage(), Toast.LENGTH_LONG).show();
                            item.setEnabled(true);
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.e(TAG, String.format("[%s][%s] %s", TAG_UPDATE_MY_LIST_COURRIER_SERVICE_DELETE, ConstantsTag.TAG_LOG_ERROR, error.getMessage()));
                item.setEnabled(true);
            }
        }) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put(ConstantsTag.TAG_TOKEN, prefManager.getUserToken());
                params.put(ConstantsTag.TAG_HL, prefManager.getLanguage());
                params.put(TAG_UNIQUE_ID, unique_id);
                return params;
            }
        };
        AppController.getInstance().addToRequestQueue(strReq, TAG_UPDATE_MY_LIST_COURRIER_SERVICE_DELETE);
    }

    /**
     * Both fields are checked with no early return, so a form with both fields empty shows both
     * errors at once.
     */
    private Boolean validateServiceCustom() {
        String formEmptyMsg = getString(R.string.form_error_empty);
        Boolean valid = true;
        String name = getString(R.string.my_list_courrier_service_name);
        // Only emptiness is checked; for example, "0" in price passes and is sent as is.
        if (viewHolder.nameText.length() == 0) {
            // form_error_empty is used as a format string, with the field's label filling its
            // placeholder.
            viewHolder.nameLayout.setError(String.format(formEmptyMsg, name));
            valid = false;
        }
        String price = getString(R.string.my_list_courrier_service_price_name);
        if (viewHolder.priceText.length() == 0) {
            viewHolder.priceLayout.setError(String.format(formEmptyMsg, price));
            valid = false;
        }
        return valid;
    }

    @Override
    public void onStart() {
        super.onStart();
        // A request cancelled in onStop never delivers a callback in Volley, so its menu item
        // stays disabled; dropping the request and rebuilding the menu restores the check and
        // delete items.
        if (strReq != null && strReq.isCanceled()) {
            strReq = null;
            getActivity().invalidateOptionsMenu();
        }
    }

    @Override
    public void onStop() {
        // Leaving the screen drops any pending save or delete, so a late response cannot finish
        // the activity after onStop.
        if (strReq != null) strReq.cancel();
        super.onStop();
    }

    /**
     * Holds the form views so validation and loading look them up once; the toolbar title is found
     * on the activity and the rest on the fragment's root view.
     */
    public static class ViewHolder {
        public final TextView toolbarText;
        public final AppCompatEditText nameText, priceText, maxQtyText;
        public final TextInputLayout nameLayout, priceLayout, maxQtyLayout;
        public final CheckBox requiredCheck;

        public ViewHolder(View rootView, Activity activity) {
            toolbarText = activity.findViewById(R.id.toolbar_title);
            nameText = rootView.findViewById(R.id.button_name);
            nameLayout = rootView.findViewById(R.id.button_name_layout);
            priceText = rootView.findViewById(R.id.button_price);
            priceLayout = rootView.findViewById(R.id.button_price_layout);
            maxQtyText = rootView.findViewById(R.id.button_max_qty);
            maxQtyLayout = rootView.findViewById(R.id.button_max_qty_layout);
            requiredCheck = rootView.findViewById(R.id.required);
        }
    }
}
