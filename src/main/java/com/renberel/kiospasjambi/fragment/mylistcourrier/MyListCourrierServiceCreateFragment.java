/*
 * Creates a courier service on a list from a form holding name, price, a required flag and a
 * maximum quantity. onCreateView builds the ViewHolder, and init reads the list id from the
 * activity's intent, creates PrefManager and clears field errors as the user types. The first view
 * creation also sets the toolbar title. The check menu item runs saveService, which disables the
 * item, validates, checks connectivity and login, and then posts the fields with token and
 * language through Volley. Success finishes the activity with RESULT_OK, each failure path
 * re-enables the item, and onDestroy cancels any pending request.
 */
package com.renberel.kiospasjambi.fragment.mylistcourrier;

import android.app.Activity;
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

public class MyListCourrierServiceCreateFragment extends Fragment {
    @SuppressWarnings("unused")
    private static final String TAG = MyListCourrierServiceCreateFragment.class.getSimpleName();

    private PrefManager prefManager;
    private static final String TAG_CREATE_MY_LIST_COURRIER_SERVICE_CREATE = "my_list_courrier_service_create";

    private StringRequest strReq;

    /**
     * Reset in onCreate and cleared on the first onCreateView, so loadService runs once per
     * fragment instance even when its view is recreated.
     */
    private boolean isFirst = true;

    /**
     * Taken from the intent extra in init and sent as list_view_uid; it is null when the extra is
     * missing.
     */
    private String list_view_uid;

    /**
     * POST parameter names expected by the create endpoint, filled in getParams.
     */
    private static final String TAG_LIST_VIEW_UID = "list_view_uid";
    private static final String TAG_NAME = "name";
    private static final String TAG_PRICE = "price";
    private static final String TAG_REQUIRED = "required";
    private static final String TAG_MAX_QTY = "max_qty";

    private View rootView;
    private ViewHolder viewHolder;

    public static class ViewHolder {
        public final TextView toolbarText;

        public final TextInputLayout nameLayout;
        public final AppCompatEditText nameText;

        public final TextInputLayout priceLayout;
        public final AppCompatEditText priceText;

        public final AppCompatEditText maxQtyText;
        public final TextInputLayout maxQtyLayout;

        public final CheckBox requiredCheck;

        /**
         * The toolbar title is found in the activity's layout, the form fields in the fragment's
         * view.
         */
        public ViewHolder(View rootView, Activity activity) {
            this.toolbarText = activity.findViewById(R.id.toolbar_title);

            this.nameText = rootView.findViewById(R.id.button_name);
            this.nameLayout = rootView.findViewById(R.id.button_name_layout);

            this.priceText = rootView.findViewById(R.id.button_price);
            this.priceLayout = rootView.findViewById(R.id.button_price_layout);

            this.maxQtyText = rootView.findViewById(R.id.button_max_qty);
            this.maxQtyLayout = rootView.findViewById(R.id.button_max_qty_layout);

            this.requiredCheck = rootView.findViewById(R.id.required);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        isFirst = true;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_my_list_courrier_service_form, container, false);
        viewHolder = new ViewHolder(rootView, getActivity());
        rootView.setTag(viewHolder);
        init();
        if (isFirst) {
            isFirst = false;

            loadService();
        }
        return rootView;
    }

    public MyListCourrierServiceCreateFragment() {
        setHasOptionsMenu(true);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Picks the black or normal check icon from the layout-colour preference; prefManager
        // comes from init, so this relies on onCreateView having run first.
        if (prefManager.getLayoutColorIcon()) inflater.inflate(R.menu.check_black, menu);
        else inflater.inflate(R.menu.check, menu);
    }


    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        switch (item.getItemId()) {
            case R.id.check:
                // Hides the keyboard before saving so it does not stay over the screen while the
                // request runs.
                FunctionsGlobal.HideSoftKeyboard(getActivity());
                saveService(item);
                break;
            default:
                break;
        }
        // Always hands the item on to the superclass, so its return value is used for the check
        // item too.
        return super.onOptionsItemSelected(item);
    }

    private void init() {
        list_view_uid = getActivity().getIntent().getStringExtra(ConstantsExtras.EXTRA_SELECTED_LIST_ID);

        prefManager = new PrefManager(getActivity());

        viewHolder.nameText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Typing clears the error that validateServiceCustom put on the layout.
                viewHolder.nameLayout.setErrorEnabled(false);
            }
        });
        viewHolder.priceText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                viewHolder.priceLayout.setErrorEnabled(false);
            }
        });

    }

    private void loadService() {
        viewHolder.toolbarText.setText(getString(R.string.my_list_courrier_service_create_title));
    }

    private void saveService(final MenuItem item) {
        // Disabling the item blocks a second submit until the request answers or a check fails;
        // every branch below that makes no request turns it back on.
        item.setEnabled(false);

        if (validateServiceCustom()) {
            if (FunctionsGlobal.isOnline(getActivity())) {
                if (prefManager.isLoggedIn()) {
                    // The checkbox is sent as "1" or "0"; maximum quantity is sent as raw text and
                    // may be empty because validation does not check it.
                    saveListOnline(item,
                            viewHolder.nameText.getText().toString(),
                            viewHolder.priceText.getText().toString(),
                            viewHolder.requiredCheck.isChecked() ? "1" : "0",
                            viewHolder.maxQtyText.getText().toString()
                    );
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

    private void saveListOnline(final MenuItem item,
                                final String name, final String price, final String required, final String max_qty) {
        strReq = new StringRequest(Request.Method.POST, ConstantsUrl.URL_MY_LIST_COURRIER_SERVICE_CREATE, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                Log.d(TAG, String.format("[%s][%s] %s", TAG_CREATE_MY_LIST_COURRIER_SERVICE_CREATE, ConstantsTag.TAG_LOG_RESPONSE, response));

                try {
                    JSONObject json = new JSONObject(response);
                    boolean error = json.getBoolean(ConstantsTag.TAG_ERROR);

                    if (!error) {
                        // On success the activity ends with RESULT_OK so the screen that started
                        // it can tell a service was created.
                        getActivity().setResult(Activity.RESULT_OK);
                        getActivity().finish();
                    } else {
                        // Mengambil data error message dari json
                        String errorMsg = json.getString(ConstantsTag.TAG_ERROR_MESSAGE);

                        Log.e(TAG, String.format("[%s][%s] %s", TAG_CREATE_MY_LIST_COURRIER_SERVICE_CREATE, ConstantsTag.TAG_LOG_ERROR, errorMsg));

                        // Menampilkan toast
                        Toast.makeText(getContext(), errorMsg, Toast.LENGTH_LONG).show();

                        // Re-enabled so the user can correct the input and submit again.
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
                Log.e(TAG, String.format("[%s][%s] %s", TAG_CREATE_MY_LIST_COURRIER_SERVICE_CREATE, ConstantsTag.TAG_LOG_ERROR, error.getMessage()));
                // A network error only re-enables the item; no message is shown to the user.
                item.setEnabled(true);
            }
        }) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<String, String>();

                // Token and language are read when Volley builds the body, not when saveListOnline
                // is called.
                params.put(ConstantsTag.TAG_TOKEN, prefManager.getUserToken());
                params.put(ConstantsTag.TAG_HL, prefManager.getLanguage());

                params.put(TAG_LIST_VIEW_UID, list_view_uid);
                params.put(TAG_NAME, name);
                params.put(TAG_PRICE, price);
                params.put(TAG_REQUIRED, required);
                params.put(TAG_MAX_QTY, max_qty);

                return params;
            }
        };

        AppController.getInstance().addToRequestQueue(strReq, TAG_CREATE_MY_LIST_COURRIER_SERVICE_CREATE);
    }

    /**
     * Checks both fields instead of stopping at the first failure, so both errors can show at
     * once. Example: name empty and price "5" puts the form_error_empty text, formatted with the
     * name label, on the name layout only and returns false.
     */
    private Boolean validateServiceCustom() {
        Boolean valid = true;

        String formEmptyMsg = getString(R.string.form_error_empty);

        String name = getString(R.string.my_list_courrier_service_name);

        // length() counts characters, so text made only of spaces counts as filled.
        if (viewHolder.nameText.length() == 0) {
            valid = false;

            viewHolder.nameLayout.setError(String.format(formEmptyMsg, name));
        }

        String price = getString(R.string.my_list_courrier_service_price_name);

        if (viewHolder.priceText.length() == 0) {
            valid = false;

            viewHolder.priceLayout.setError(String.format(formEmptyMsg, price));
        }

        return valid;
    }

    @Override
    public void onDestroy() {
        // The menu is refreshed only when a request was made, since only then can the check item
        // have been left disabled.
        if (strReq != null) {
            strReq.cancel();
            if (getActivity() != null) {
                getActivity().invalidateOptionsMenu();
            }
        }

        super.onDestroy();
    }
}
