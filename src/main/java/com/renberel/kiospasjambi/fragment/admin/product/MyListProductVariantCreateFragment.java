/*
 * Builds an admin form for adding a named, priced variant to a list item, with an optional
 * quantity, and posts it to the server. onCreateView creates the ViewHolder, then init reads the
 * host activity's intent extras, and loadVariant sets the title wording. The options-menu check
 * item calls saveVariant, which validates, checks connectivity and login, then saveListOnline
 * sends a Volley POST. On success the activity returns RESULT_OK and finishes; on failure the
 * disabled menu item is enabled again. The pending request is held in strReq so onStop can cancel
 * it.
 */
package com.renberel.kiospasjambi.fragment.admin.product;

import android.app.Activity;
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
import com.renberel.kiospasjambi.helper.utility.FunctionsGlobal;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import static com.renberel.kiospasjambi.helper.utility.ConstantsExtras.EXTRA_SELECTED_APP_USE_QUANTITY;
import static com.renberel.kiospasjambi.helper.utility.ConstantsExtras.EXTRA_SELECTED_LIST_ID;
import static com.renberel.kiospasjambi.helper.utility.ConstantsExtras.EXTRA_SELECTED_SERVICE_FLAG;
import static com.renberel.kiospasjambi.helper.utility.ConstantsTag.TAG_ERROR_MESSAGE;
import static com.renberel.kiospasjambi.helper.utility.ConstantsTag.TAG_LOG_ERROR;
import static com.renberel.kiospasjambi.helper.utility.ConstantsTag.TAG_LOG_RESPONSE;
import static com.renberel.kiospasjambi.helper.utility.ConstantsTag.TAG_MESSAGE;
import static com.renberel.kiospasjambi.helper.utility.ConstantsTag.TAG_SUCCESS;
import static com.renberel.kiospasjambi.helper.utility.ConstantsUrl.URL_MY_LIST_PRODUCT_VARIANT_ADMIN;

public class MyListProductVariantCreateFragment extends Fragment {
    /**
     * Used both as the bracketed prefix in log lines and as the request-queue tag for the POST.
     */
    private static final String TAG_CREATE_MY_LIST_PRODUCT_VARIANT_CREATE = "my_list_product_variant_create";
    private static final String TAG = "MyListProductVariantCreateFragment";
    private static final String TAG_LIST_VUID = "list_vuid";
    private static final String TAG_NAME = "name";
    private static final String TAG_PRICE = "price";
    private static final String TAG_QUANTITY = "quantity";
    private StringRequest strReq;
    /**
     * Reset in onCreate and cleared on the first onCreateView, so a view recreated without a new
     * onCreate skips loadVariant.
     */
    private boolean isFirst = true;
    private String list_vuid;
    private ViewHolder viewHolder;
    private PrefManager prefManager;
    /**
     * 1 switches the title and quantity hint to service wording; any other value, including the
     * default 0, uses product wording.
     */
    private int serviceFlag = 0;

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        isFirst = true;
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        final View root = inflater.inflate(R.layout.fragment_my_list_product_variant_form_admin, container, false);

        // The toolbar title is looked up in the activity, so the host layout must contain it
        // before this runs.
        viewHolder = new ViewHolder(root, getActivity());
        root.setTag(viewHolder);

        // Must run before loadVariant, because it sets serviceFlag, which loadVariant reads.
        init();

        if (isFirst) {
            isFirst = false;
            loadVariant();
        }

        return root;
    }

    public MyListProductVariantCreateFragment() {
        // Without this flag the fragment's menu callbacks are not invoked and the check item never
        // appears.
        setHasOptionsMenu(true);
    }

    @Override
    public void onCreateOptionsMenu(final Menu menu, final MenuInflater inflater) {
        // Inflate the menu
        inflater.inflate(R.menu.check, menu);
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        final int id = item.getItemId();

        // The keyboard is hidden before saving so that toasts and errors are not covered.
        if (id == R.id.check) {
            FunctionsGlobal.HideSoftKeyboard(getActivity());
            saveVariant(item);
        }

        return super.onOptionsItemSelected(item);
    }


    private void init() {
        // Values come from the host activity's intent, not from fragment arguments, and
        // getActivity() must be non-null here.
        final Intent intent = getActivity().getIntent();

        // If the extra is absent this stays null and is still sent as the list_vuid form field.
        list_vuid = intent.getStringExtra(EXTRA_SELECTED_LIST_ID);

        // The quantity field shows only when the extra is exactly 1; a missing extra defaults to 0
        // and hides it, but its text is still posted.
        if (intent.getIntExtra(EXTRA_SELECTED_APP_USE_QUANTITY, 0) == 1) {
            viewHolder.quantityLayout.setVisibility(View.VISIBLE);
        } else {
            viewHolder.quantityLayout.setVisibility(View.GONE);
        }

        serviceFlag = intent.getIntExtra(EXTRA_SELECTED_SERVICE_FLAG, 0);

        prefManager = new PrefManager(getActivity());

        // Any edit to the name clears the error that validatePriceCustom set, so the message
        // disappears once the user types.
        viewHolder.nameText.addTextChangedListener(new TextWatcher() {
            public void afterTextChanged(final Editable s) {
                viewHolder.nameLayout.setErrorEnabled(false);
            }

            public void beforeTextChanged(final CharSequence s, final int start, final int count, final int after) {

            }

            public void onTextChanged(final CharSequence s, final int start, final int before, final int count) {

            }
        });

    }

    private void loadVariant() {
        if (serviceFlag == 1) {
            viewHolder.toolbarText.setText(getString(R.string.my_list_service_variant_create_title));
            // For services the quantity field is relabelled with availability text.
            viewHolder.quantityLayout.setHint(getString(R.string.my_list_product_variant_availability_button_description));
        } else {
            viewHolder.toolbarText.setText(getString(R.string.my_list_product_variant_create_title));
        }
    }

    private void saveVariant(final MenuItem item) {
        // Disabling the item blocks repeat submits while work is pending; every branch that sends
        // no request re-enables it here.
        item.setEnabled(false);

        if (validatePriceCustom()) {
            if (!FunctionsGlobal.isOnline(getActivity())) {
                Toast.makeText(getContext(), R.string.no_connection_error, Toast.LENGTH_SHORT).show();

                item.setEnabled(true);
            } else {
                // Login is required, and the null checks guard the later toString calls on each
                // field's text.
                if (prefManager.isLoggedIn() && viewHolder.nameText.getText() != null && viewHolder.priceText.getText() != null && viewHolder.quantityText.getText() != null) {
                    saveListOnline(item, viewHolder.nameText.getText().toString(), viewHolder.priceText.getText().toString(), viewHolder.quantityText.getText().toString());
                } else {
                    Toast.makeText(getContext(), R.string.not_login_error, Toast.LENGTH_SHORT).show();

                    item.setEnabled(true);
                }
            }
        } else {
            item.setEnabled(true);
        }
    }

    private void saveListOnline(final MenuItem item, final String name, final String price, final String quantity) {
        // The form body comes from getParams and the headers from getHeaders, both read when
        // Volley sends the request.
        strReq = new StringRequest(Request.Method.POST, URL_MY_LIST_PRODUCT_VARIANT_ADMIN, new Response.Listener<String>() {
            @Override
            public void onResponse(final String response) {
                Log.d(TAG, String.format("[%s][%s] %s", TAG_CREATE_MY_LIST_PRODUCT_VARIANT_CREATE, TAG_LOG_RESPONSE, response));

                try {
                    final JSONObject parentObject = new JSONObject(response);

                    final boolean isSuccess = parentObject.getBoolean(TAG_SUCCESS);

                    if (isSuccess) {
                        // On success the item stays disabled, since the activity closes and the
                        // caller sees RESULT_OK.
                        getActivity().setResult(Activity.RESULT_OK);

                        getActivity().finish();
                    } else {
                        // getString throws JSONException if the key is absent, which sends control
                        // to the catch below.
                        final String errorMessage = parentObject.getString(TAG_ERROR_MESSAGE);

                        Log.e(TAG, String.format("[%s][%s] %s", TAG_CREATE_MY_LIST_PRODUCT_VARIANT_CREATE, TAG_LOG_ERROR, errorMessage));

                        Toast.makeText(getContext(), errorMessage, Toast.LENGTH_LONG).show();

                        item.setEnabled(true);
                    }
                } catch (final JSONException e) {
                    // A malformed body or a missing success key lands here; the parser's message
                    // is shown and the item is re-enabled.
                    e.printStackTrace();
                    Toast.makeText(getContext(), e.getMessage(), Toast.LENGTH_LONG).show();

                    item.setEnabled(true);
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(final VolleyError error) {
                // Only HTTP error replies carry a body; timeouts and lost connections have no
                // networkResponse and fall straight to re-enabling the item without a toast.
                if (error.networkResponse != null && error.networkResponse.data != null) {
                    // Bytes are decoded with the platform default charset.
                    final String errorString = new String(error.networkResponse.data);

                    Log.i(TAG, errorString);

                    try {
                        final JSONObject parentObject = new JSONObject(errorString);

                        // isNull is true for both a missing key and a JSON null, and in either
                        // case no toast is shown.
                        if (!parentObject.isNull(TAG_MESSAGE)) {
                            final String errorMessage = parentObject.getString(TAG_MESSAGE);

                            Log.e(TAG, String.format("[%s][%s] %s", TAG_CREATE_MY_LIST_PRODUCT_VARIANT_CREATE, TAG_LOG_ERROR, errorMessage));

                            Toast.makeText(getContext(), errorMessage, Toast.LENGTH_LONG).show();
                        }
                    } catch (final JSONException e) {
                        e.printStackTrace();
                    }
                }

                // Runs for every error path, whether or not a message was shown.
                item.setEnabled(true);
            }
        }) {
            @Override
            public Map<String, String> getHeaders() {
                final Map<String, String> params = new HashMap<>();
                params.put("Accept", "application/json");
                // The token is read from PrefManager when headers are built, so it reflects the
                // current stored login.
                params.put("Authorization", String.format("Bearer %s", prefManager.getBearerToken()));
                params.put("Accept-Language", prefManager.getLanguage());

                return params;
            }

            @Override
            protected Map<String, String> getParams() {
                final Map<String, String> params = new HashMap<>();
                // Values are sent as typed text: for example, name "Large", price "15000" and
                // quantity "" when the quantity field is hidden and empty.
                params.put(TAG_LIST_VUID, list_vuid);
                params.put(TAG_NAME, name);
                params.put(TAG_PRICE, price);
                params.put(TAG_QUANTITY, quantity);

                return params;
            }
        };

        // Tagging the request lets the shared queue cancel it by this tag as well as through
        // strReq.
        AppController.getInstance().addToRequestQueue(strReq, TAG_CREATE_MY_LIST_PRODUCT_VARIANT_CREATE);
    }

    /**
     * Only the name is checked; price and quantity are sent without checks.
     */
    private Boolean validatePriceCustom() {
        Boolean isValidate = true;

        final String errorFormat = getString(R.string.form_error_empty);
        String textError;

        if (viewHolder.nameText.length() == 0) {
            // The format string takes the field label, so the error reads as the empty-field
            // message naming the variant-name field.
            textError = String.format(errorFormat, getString(R.string.my_list_product_variant_name));

            viewHolder.nameLayout.setError(textError);

            // Returns false when the name is empty, and saveVariant then re-enables the item
            // without sending anything.
            isValidate = false;
        }

        return isValidate;
    }

    @Override
    public void onStop() {
        // Cancelling stops Volley from delivering the response callbacks after the fragment has
        // stopped.
        if (strReq != null) {
            strReq.cancel();
            // Rebuilding the menu re-inflates the check item, so one left disabled by a cancelled
            // request becomes usable again.
            getActivity().invalidateOptionsMenu();
        }

        super.onStop();
    }

    /**
     * Holds the form views, looked up once per created view, so other methods share one reference
     * to each.
     */
    public static class ViewHolder {

        public final TextView toolbarText;
        public final AppCompatEditText nameText;
        public final TextInputLayout nameLayout;
        public final AppCompatEditText priceText;
        public final TextInputLayout priceLayout;
        public final AppCompatEditText quantityText;
        public final TextInputLayout quantityLayout;

        public ViewHolder(final View root, final Activity parentActivity) {

            // The title view belongs to the activity's toolbar, while the rest come from the
            // inflated fragment root.
            toolbarText = parentActivity.findViewById(R.id.toolbar_title);
            nameText = root.findViewById(R.id.button_name);
            nameLayout = root.findViewById(R.id.button_name_layout);
            priceText = root.findViewById(R.id.button_price);
            priceLayout = root.findViewById(R.id.button_price_layout);
            quantityText = root.findViewById(R.id.button_quantity);
            quantityLayout = root.findViewById(R.id.button_quantity_layout);
        }
    }
}
