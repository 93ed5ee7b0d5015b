/*
 * Lets an admin edit or delete one courrier price entry of a list, using values the hosting
 * activity passes in its intent. On creation the fragment reads the list id, entry id, threshold
 * and price, then fills two input fields once. The options menu offers a check action and a delete
 * action. Check validates that neither field is empty and sends a PUT to the admin courrier price
 * URL suffixed with the entry id. Delete asks for confirmation and then sends a DELETE to that
 * same URL. A JSON reply with a true success flag finishes the activity with RESULT_OK; otherwise
 * the server's message is shown and the tapped menu item is enabled again.
 */
package com.renberel.kiospasjambi.fragment.admin.product;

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
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.AppCompatEditText;
import androidx.fragment.app.Fragment;

import com.android.volley.NetworkResponse;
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
 * Each menu action disables its own MenuItem while work is pending, and every path re-enables it
 * unless the activity finishes on success.
 */
public class MyListCourrierPriceUpdateFragment extends Fragment {
    // log tag
    private static final String TAG = MyListCourrierPriceUpdateFragment.class.getSimpleName();

    // url tag
    private static final String TAG_UPDATE_MY_LIST_COURRIER_PRICE_UPDATE = "my_list_courrier_price_update";
    /**
     * Both request tags serve twice: as the prefix in log lines and as the tag under which the
     * request is added to the shared Volley queue.
     */
    private static final String TAG_UPDATE_MY_LIST_COURRIER_PRICE_DELETE = "my_list_courrier_price_delete";

    // variable tag
    private static final String TAG_LIST_VUID = "list_vuid";
    /**
     * Form parameter key for the threshold. Volley encodes getParams into the PUT body, so these
     * key names must match what the server expects.
     */
    private static final String TAG_GREATER_THAN = "greater_than";
    private static final String TAG_PRICE = "price";

    /**
     * Set again in onCreate, so a new fragment instance fills its fields once; later onCreateView
     * calls on the same instance leave the field contents alone.
     */
    private boolean isFirst = true;

    // data
    private String list_vuid;
    /**
     * Identifies the entry being edited. It is appended to the URL path for both the PUT and the
     * DELETE, while list_vuid only travels in the PUT body.
     */
    private String view_uid;
    /**
     * Both initial values are -1 when the intent lacks the matching extra, because that is the
     * default passed to getIntExtra.
     */
    private int init_greater_than;
    private int init_price;

    // shared pref
    private PrefManager prefManager;

    // http request
    private StringRequest strReq;

    // view holder
    private ViewHolder viewHolder;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        isFirst = true;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_my_list_courrier_price_form, container, false);
        // The holder takes the activity as well as the root view, because the toolbar title lives
        // in the activity layout and not in the fragment layout.
        viewHolder = new ViewHolder(view, getActivity());
        view.setTag(viewHolder);

        // Must run before loadPrice, since loadPrice reads the initial values and the holder
        // fields that init sets up.
        init();

        if (isFirst) {
            isFirst = false;

            loadPrice();
        }

        return view;
    }

    public MyListCourrierPriceUpdateFragment() {
        // Without this call the fragment's onCreateOptionsMenu would not run, and the check and
        // delete actions would not appear.
        setHasOptionsMenu(true);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.check_del, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // Both branches hide the keyboard first, so any toast or dialog that follows is not
        // covered by it.
        if (id == R.id.check) {
            FunctionsGlobal.HideSoftKeyboard(getActivity());

            savePrice(item);
        } else if (id == R.id.delete) {
            FunctionsGlobal.HideSoftKeyboard(getActivity());

            deletePrice(item);
        }

        // The action is already handled above. The superclass result is returned as is, which for
        // an unhandled item is normally false.
        return super.onOptionsItemSelected(item);
    }

    private void init() {
        Intent intent = getActivity().getIntent();
        list_vuid = intent.getStringExtra(ConstantsExtras.EXTRA_SELECTED_LIST_VIEW_ID);
        view_uid = intent.getStringExtra(ConstantsExtras.EXTRA_SELECTED_LIST_COURRIER_PRICE_ID);
        init_greater_than = intent.getIntExtra(ConstantsExtras.EXTRA_SELECTED_LIST_COURRIER_PRICE_GREATER_THAN, -1);
        init_price = intent.getIntExtra(ConstantsExtras.EXTRA_SELECTED_LIST_COURRIER_PRICE_PRICE, -1);

        prefManager = new PrefManager(getActivity());

        // Any edit to a field clears the error that validatePriceCustom set on its layout, so a
        // stale "empty" message disappears as soon as the user types.
        viewHolder.greaterThanText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                viewHolder.greaterThanLayout.setErrorEnabled(false);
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

    private void loadPrice() {
        viewHolder.toolbarText.setText(getString(R.string.my_list_courrier_price_update_title));

        // The ints are turned into text as is. An extra of 5000 shows "5000", and a missing extra
        // shows "-1".
        viewHolder.greaterThanText.setText(String.valueOf(init_greater_than));
        viewHolder.priceText.setText(String.valueOf(init_price));
    }

    private void savePrice(final MenuItem item) {
        // Disabling first prevents a second tap from sending a duplicate PUT. Each failure branch
        // below re-enables the item; on the online path the item stays disabled until a response
        // arrives.
        item.setEnabled(false);
        if (validatePriceCustom()) {
            if (FunctionsGlobal.isOnline(getActivity())) {
                // The null checks guard the toString calls below. Being logged out is reported
                // with the same toast whether or not a field is null.
                if (prefManager.isLoggedIn() && viewHolder.greaterThanText.getText() != null && viewHolder.priceText.getText() != null) {
                    savePriceOnline(item, viewHolder.greaterThanText.getText().toString(), viewHolder.priceText.getText().toString());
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

    private void savePriceOnline(final MenuItem item, String greater_than, String price) {
        // The URL is the admin base URL, a slash, then view_uid. The field values travel as raw
        // strings and are not parsed as numbers here.
        strReq = new StringRequest(Request.Method.PUT, String.format("%s/%s", ConstantsUrl.URL_MY_LIST_COURRIER_PRICE_ADMIN, view_uid), new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                Log.d(TAG, String.format("[%s][%s] %s", TAG_UPDATE_MY_LIST_COURRIER_PRICE_UPDATE, ConstantsTag.TAG_LOG_RESPONSE, response));

                try {
                    JSONObject jObj = new JSONObject(response);
                    // getBoolean throws JSONException when the success key is missing or not a
                    // boolean. The catch below then only re-enables the item, and no message is
                    // shown.
                    if (jObj.getBoolean(ConstantsTag.TAG_SUCCESS)) {
                        // RESULT_OK tells the caller that the entry changed, and finish closes the
                        // screen. The item is not re-enabled here, because the screen is going
                        // away.
                        getActivity().setResult(Activity.RESULT_OK);
                        getActivity().finish();
                    } else {
                        String errorMessage = jObj.getString(ConstantsTag.TAG_ERROR_MESSAGE);
                        Log.e(TAG, String.format("[%s][%s] %s", TAG_UPDATE_MY_LIST_COURRIER_PRICE_UPDATE, ConstantsTag.TAG_LOG_ERROR, errorMessage));
                        Toast.makeText(getContext(), errorMessage, Toast.LENGTH_LONG).show();
                        item.setEnabled(true);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    item.setEnabled(true);
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                NetworkResponse networkResponse = error.networkResponse;
                // networkResponse is null when no HTTP reply came back, for example on a timeout.
                // In that case the item is only re-enabled, silently.
                if (networkResponse != null && networkResponse.data != null) {
                    String json = new String(networkResponse.data);
                    Log.i(TAG, json);
                    try {
                        JSONObject data = new JSONObject(json);
                        // A message is shown only when the error body is JSON with a non-null
                        // message key; any other body is just logged.
                        if (!data.isNull(ConstantsTag.TAG_MESSAGE)) {
                            String errorMessage = data.getString(ConstantsTag.TAG_MESSAGE);
                            Log.e(TAG, String.format("[%s][%s] %s", TAG_UPDATE_MY_LIST_COURRIER_PRICE_UPDATE, ConstantsTag.TAG_LOG_ERROR, errorMessage));
                            Toast.makeText(getContext(), errorMessage, Toast.LENGTH_LONG).show();
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                // Runs after every error path, including an unparsable body, so the action can
                // always be retried.
                item.setEnabled(true);
            }
        }) {
            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> headers = new HashMap<>();
                headers.put("Accept", "application/json");
                // The token and language are read from preferences each time Volley builds the
                // headers, not once when the request is created.
                headers.put("Authorization", String.format("Bearer %s", prefManager.getBearerToken()));
                headers.put("Accept-Language", prefManager.getLanguage());

                return headers;
            }

            @Override
            protected Map<String, String> getParams() {
                // Only the PUT overrides getParams. The DELETE request below sends just headers,
                // and the entry is identified by the URL.
                Map<String, String> params = new HashMap<>();
                params.put(TAG_LIST_VUID, list_vuid);
                params.put(TAG_GREATER_THAN, greater_than);
                params.put(TAG_PRICE, price);

                return params;
            }
        };

        // Adding request to request queue
        AppController.getInstance().addToRequestQueue(strReq, TAG_UPDATE_MY_LIST_COURRIER_PRICE_UPDATE);
    }

    private void deletePrice(final MenuItem item) {
        // Disabled before the dialog opens, so repeated taps cannot stack confirmation dialogs.
        item.setEnabled(false);
        if (FunctionsGlobal.isOnline(getActivity())) {
            if (prefManager.isLoggedIn()) {
                AlertDialog alertDialog = new AlertDialog.Builder(getActivity())
                        .setTitle(getString(R.string.my_list_courrier_price_confirmation_title))
                        .setMessage(getString(R.string.my_list_courrier_price_confirmation_message))
                        .setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // The item stays disabled while the DELETE is in flight; its
                                // listeners re-enable it or finish the activity.
                                deletePriceOnline(item);
                            }
                        })
                        .setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                item.setEnabled(true);
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            // Dismissing the dialog with back or an outside tap goes through here
                            // and not through the negative button, so both paths must re-enable
                            // the item.
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                item.setEnabled(true);
                            }
                        })
                        .create();
                alertDialog.setOnShowListener(FunctionsGlobal.getDefaultOnShowListener(getContext(), alertDialog));
                alertDialog.show();
            } else {
                Toast.makeText(getContext(), R.string.not_login_error, Toast.LENGTH_SHORT).show();
                item.setEnabled(true);
            }
        } else {
            Toast.makeText(getContext(), R.string.no_connection_error, Toast.LENGTH_SHORT).show();
            item.setEnabled(true);
        }
    }

    private void deletePriceOnline(final MenuItem item) {
        // This reuses strReq, so onStop can only cancel whichever request was created most
        // recently, save or delete.
        strReq = new StringRequest(Request.Method.DELETE, String.format("%s/%s", ConstantsUrl.URL_MY_LIST_COURRIER_PRICE_ADMIN, view_uid), new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                Log.d(TAG, String.format("[%s][%s] %s", TAG_UPDATE_MY_LIST_COURRIER_PRICE_DELETE, ConstantsTag.TAG_LOG_RESPONSE, response));

                try {
                    JSONObject jObj = new JSONObject(response);
                    if (jObj.getBoolean(ConstantsTag.TAG_SUCCESS)) {
                        getActivity().setResult(Activity.RESULT_OK);
                        getActivity().finish();
                    } else {
                        String errorMessage = jObj.getString(ConstantsTag.TAG_ERROR_MESSAGE);
                        Log.e(TAG, String.format("[%s][%s] %s", TAG_UPDATE_MY_LIST_COURRIER_PRICE_DELETE, ConstantsTag.TAG_LOG_ERROR, errorMessage));
                        Toast.makeText(getContext(), errorMessage, Toast.LENGTH_LONG).show();
                        item.setEnabled(true);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    item.setEnabled(true);
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                NetworkResponse networkResponse = error.networkResponse;
                if (networkResponse != null && networkResponse.data != null) {
                    String json = new String(networkResponse.data);
                    Log.i(TAG, json);
                    try {
                        JSONObject data = new JSONObject(json);
                        if (!data.isNull(ConstantsTag.TAG_MESSAGE)) {
                            String errorMessage = data.getString(ConstantsTag.TAG_MESSAGE);
                            Log.e(TAG, String.format("[%s][%s] %s", TAG_UPDATE_MY_LIST_COURRIER_PRICE_DELETE, ConstantsTag.TAG_LOG_ERROR, errorMessage));
                            Toast.makeText(getContext(), errorMessage, Toast.LENGTH_LONG).show();
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                // As in the update request, this re-enable covers every error case, including when
                // no network response is present.
                item.setEnabled(true);
            }
        }) {
            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> headers = new HashMap<>();
                headers.put("Accept", "application/json");
                headers.put("Authorization", String.format("Bearer %s", prefManager.getBearerToken()));
                headers.put("Accept-Language", prefManager.getLanguage());

                return headers;
            }
        };

        // Adding request to request queue
        AppController.getInstance().addToRequestQueue(strReq, TAG_UPDATE_MY_LIST_COURRIER_PRICE_DELETE);
    }

    /**
     * Checks only that each field is non-empty. Both checks always run, so both layouts can show
     * their error after one tap.
     */
    private Boolean validatePriceCustom() {
        Boolean isValid = true;

        // form_error_empty is used as a format pattern, with the localized field name as its
        // argument.
        String nameError = getString(R.string.form_error_empty);
        String tempString = getString(R.string.my_list_courrier_greater_than_name);
        if (viewHolder.greaterThanText.length() == 0) {
            isValid = false;
            viewHolder.greaterThanLayout.setError(String.format(nameError, tempString));
        }
        tempString = getString(R.string.my_list_courrier_price_name);
        if (viewHolder.priceText.length() == 0) {
            isValid = false;
            viewHolder.priceLayout.setError(String.format(nameError, tempString));
        }

        return isValid;
    }

    @Override
    public void onStop() {
        // Volley does not deliver callbacks for a cancelled request, so its listener would never
        // re-enable the disabled item. Invalidating the options menu makes the activity rebuild
        // it, and the rebuilt items start out enabled again.
        if (strReq != null) {
            strReq.cancel();
            getActivity().invalidateOptionsMenu();
        }

        super.onStop();
    }

    /**
     * Holds the views looked up once per inflated layout. It is also stored as the root view's
     * tag.
     */
    public static class ViewHolder {
        public final TextView toolbarText;
        public final AppCompatEditText greaterThanText;
        public final TextInputLayout greaterThanLayout;
        public final AppCompatEditText priceText;
        public final TextInputLayout priceLayout;

        public ViewHolder(View root, Activity activity) {
            // Looked up through the activity and not the root, because the toolbar title view sits
            // outside this fragment's layout.
            toolbarText = activity.findViewById(R.id.toolbar_title);
            greaterThanText = root.findViewById(R.id.button_greater_than);
            greaterThanLayout = root.findViewById(R.id.button_greater_than_layout);
            priceText = root.findViewById(R.id.button_price);
            priceLayout = root.findViewById(R.id.button_price_layout);
        }
    }
}
