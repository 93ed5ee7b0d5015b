/*
 * A bottom-anchored dialog edits or deletes one variant record on the server. The host calls init
 * with the variant's identifiers, its starting values, display switches and the parent list
 * fragment; the dialog then fills its form from those values. The save button sends an
 * authenticated PUT and the delete button, after a confirmation, an authenticated DELETE, both
 * through the shared Volley queue. On success it marks the activity result OK, asks the parent
 * fragment to reload its list and dismisses itself; on failure it shows the server's message.
 * Field values survive recreation through the saved-instance bundle, and the parent reference is
 * looked up again from getParentFragment.
 */
package com.renberel.kiospasjambi.widget.dialog.admin;

import android.app.Activity;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.renberel.kiospasjambi.R;
import com.renberel.kiospasjambi.fragment.admin.product.MyListServiceUpdateFragment;
import com.renberel.kiospasjambi.helper.AppController;
import com.renberel.kiospasjambi.helper.Log;
import com.renberel.kiospasjambi.helper.PrefManager;
import com.renberel.kiospasjambi.helper.utility.ConstantsTag;
import com.renberel.kiospasjambi.helper.utility.ConstantsUrl;
import com.renberel.kiospasjambi.helper.utility.CustomColor;
import com.renberel.kiospasjambi.helper.utility.FunctionsGlobal;
import com.renberel.kiospasjambi.widget.customfont.CustomFontEditText;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The fields below are filled by init before the dialog is shown, because _init and loadPrice read
 * them as soon as the view is created.
 */
public class MyListServiceVariantUpdateDialog extends DialogFragment {

    private static final String TAG = MyListServiceVariantUpdateDialog.class.getSimpleName();

    /**
     * These two tags label log lines and also register each request in the shared queue under the
     * action that sent it.
     */
    private static final String TAG_UPDATE_MY_LIST_PRODUCT_VARIANT_UPDATE = "my_list_product_variant_update";
    private static final String TAG_UPDATE_MY_LIST_PRODUCT_VARIANT_DELETE = "my_list_product_variant_delete";
    /**
     * Form keys for the PUT body built in getParams.
     */
    private static final String TAG_LIST_VUID = "list_vuid";
    private static final String TAG_NAME = "name";
    private static final String TAG_PRICE = "price";
    private static final String TAG_QUANTITY = "quantity";

    /**
     * This becomes false after the first onCreateView of this instance, so later view creations on
     * the same instance do not refill the fields from the init values. A new instance restored
     * from a bundle starts at true again and refills them from the restored values.
     */
    private boolean isFirst = true;

    private ViewHolder viewHolder;

    /**
     * list_vuid is only sent in the update body; view_uid is appended to the request URL path for
     * both update and delete.
     */
    private String list_vuid;
    private String view_uid;
    private String init_name;
    private int init_price;
    private int init_quantity;
    /**
     * The three flags are compared against exactly 1: serviceFlag switches the titles,
     * app_use_quantity shows the quantity row and delete shows the delete button. Any other value,
     * including the default 0, takes the other branch.
     */
    private int serviceFlag;
    private int app_use_quantity;
    private int delete;

    private PrefManager prefManager;
    private StringRequest strReq;
    /**
     * This is null when no parent fragment was passed or recovered, and then a successful request
     * dismisses the dialog without asking any list to reload.
     */
    private MyListServiceUpdateFragment fragment;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The bundle is only present on recreation. On a first creation the fields keep whatever
        // init set; without init the strings stay null and the ints stay 0.
        if (savedInstanceState != null) {
            list_vuid = savedInstanceState.getString("list_vuid");
            view_uid = savedInstanceState.getString("view_uid");
            init_name = savedInstanceState.getString("init_name");
            init_price = savedInstanceState.getInt("init_price");
            init_quantity = savedInstanceState.getInt("init_quantity");
            serviceFlag = savedInstanceState.getInt("serviceFlag");
            app_use_quantity = savedInstanceState.getInt("app_use_quantity");
            delete = savedInstanceState.getInt("delete");
            // The fragment reference is not stored in the bundle, so it is taken from the parent
            // fragment instead. It stays null if the dialog was not hosted as a child of that
            // fragment type.
            if (getParentFragment() instanceof MyListServiceUpdateFragment) {
                fragment = (MyListServiceUpdateFragment) getParentFragment();
            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // These keys must match the ones read in onCreate, or the restored dialog would come back
        // with null strings and zero values.
        outState.putString("list_vuid", list_vuid);
        outState.putString("view_uid", view_uid);
        outState.putString("init_name", init_name);
        outState.putInt("init_price", init_price);
        outState.putInt("init_quantity", init_quantity);
        outState.putInt("serviceFlag", serviceFlag);
        outState.putInt("app_use_quantity", app_use_quantity);
        outState.putInt("delete", delete);
    }

    @Override
    public void onResume() {
        // Assign window properties to fill the parent width
        if (getDialog() != null && getDialog().getWindow() != null) {
            getDialog().getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);
        }
        // Call super onResume after sizing
        super.onResume();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dialog_my_list_product_variant_form_admin, container, false);
        // The holder is kept both in the field and on the view's tag, and it is replaced each time
        // a view is inflated, so every method below works on the current view's widgets.
        view.setTag(viewHolder = new ViewHolder(view));
        // The window is pinned to the bottom of the screen with a transparent background, so only
        // the inflated layout is drawn. A tap outside it closes the dialog.
        getDialog().getWindow().setGravity(Gravity.BOTTOM);
        getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        getDialog().setCanceledOnTouchOutside(true);
        // _init runs on every view creation, because the listeners and visibility must be set on
        // the newly inflated widgets.
        _init();
        if (isFirst) {
            isFirst = false;
            loadPrice();
        }
        return view;
    }

    private void _init() {
        // prefManager is created here, before any button can be clicked, because updatePrice,
        // deletePrice and both request header builders read it.
        prefManager = new PrefManager(getActivity());
        if (app_use_quantity == 1) {
            viewHolder.quantityLayout.setVisibility(View.VISIBLE);
        }
        else {
            viewHolder.quantityLayout.setVisibility(View.GONE);
        }
        // The save button always shows the update label, whatever the flags are.
        viewHolder.saveButton.setText(getString(R.string.my_list_service_variant_button_update));
        if (delete == 1) {
            viewHolder.deleteButton.setVisibility(View.VISIBLE);
        }
        else {
            viewHolder.deleteButton.setVisibility(View.GONE);
        }

        viewHolder.saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                updatePrice();
            }
        });
        viewHolder.deleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                deletePrice();
            }
        });

        CustomColor.changeBackgroundColorCustomCircle(getContext(), viewHolder.saveButton, 10);
    }

    private void loadPrice() {
        // When serviceFlag is 1 the service title and availability label are used. Otherwise only
        // the title changes and the quantity label keeps the layout's own text.
        if (serviceFlag == 1) {
            viewHolder.titleView.setText(getString(R.string.my_list_service_variant_update_title));
            viewHolder.quantityLabel.setText(getString(R.string.my_list_product_variant_availability_button_description));
        }
        else {
            viewHolder.titleView.setText(getString(R.string.my_list_product_variant_update_title));
        }

        // String.valueOf turns a null name into the text "null". The ints are shown in decimal, so
        // an init_price of 15000 becomes "15000".
        viewHolder.nameText.setText(String.valueOf(init_name));
        viewHolder.priceText.setText(String.valueOf(init_price));
        viewHolder.quantityText.setText(String.valueOf(init_quantity));
    }

    private void updatePrice() {
        // The button is disabled first so that repeated taps cannot queue duplicate requests.
        // Every branch that does not reach updatePriceOnline enables it again here; once a request
        // is sent, its failure callbacks enable it again.
        viewHolder.saveButton.setEnabled(false);
        if (validatePriceCustom()) {
            if (FunctionsGlobal.isOnline(getActivity())) {
                if (prefManager.isLoggedIn()
                        && viewHolder.nameText.getText() != null
                        && viewHolder.priceText.getText() != null
                        && viewHolder.quantityText.getText() != null) {
                    // The quantity text is sent even when the quantity row is hidden, and it then
                    // carries the init_quantity value that loadPrice wrote into it.
                    updatePriceOnline(viewHolder.nameText.getText().toString(), viewHolder.priceText.getText().toString(), viewHolder.quantityText.getText().toString());
                }
                else {
                    Toast.makeText(getContext(), R.string.not_login_error, Toast.LENGTH_SHORT).show();
                    viewHolder.saveButton.setEnabled(true);
                }
            }
            else {
                Toast.makeText(getContext(), R.string.no_connection_error, Toast.LENGTH_SHORT).show();
                viewHolder.saveButton.setEnabled(true);
            }
        }
        else {
            viewHolder.saveButton.setEnabled(true);
        }
    }

    private void updatePriceOnline(final String name, final String price, final String quantity) {
        // The PUT goes to the variant base URL followed by "/" and view_uid, so an id of "abc" is
        // sent to "<base>/abc".
        strReq = new StringRequest(Request.Method.PUT, String.format("%s/%s", ConstantsUrl.URL_MY_LIST_PRODUCT_VARIANT_ADMIN, view_uid), new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                Log.d(TAG, String.format("[%s][%s] %s", TAG_UPDATE_MY_LIST_PRODUCT_VARIANT_UPDATE, ConstantsTag.TAG_LOG_RESPONSE, response));
                try {
                    JSONObject jsonObject = new JSONObject(response);
                    // getBoolean throws JSONException when the key is missing or not a boolean.
                    // The catch below then enables the button again without showing a message.
                    boolean success = jsonObject.getBoolean(ConstantsTag.TAG_SUCCESS);
                    if (success) {
                        // On success the button stays disabled, because the dialog is dismissed
                        // right after the list reload is requested.
                        getActivity().setResult(Activity.RESULT_OK);
                        if (fragment != null) {
                            fragment.viewList();
                        }
                        dismiss();
                    }
                    else {
                        String message = jsonObject.getString(ConstantsTag.TAG_MESSAGE);
                        Log.e(TAG, String.format("[%s][%s] %s", TAG_UPDATE_MY_LIST_PRODUCT_VARIANT_UPDATE, ConstantsTag.TAG_LOG_ERROR, message));
                        Toast.makeText(getContext(), message, Toast.LENGTH_LONG).show();
                        viewHolder.saveButton.setEnabled(true);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    viewHolder.saveButton.setEnabled(true);
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // networkResponse is null when no HTTP response arrived, for example on a timeout.
                // In that case no message is shown and the button is only enabled again.
                NetworkResponse response = error.networkResponse;
                if (response != null && response.data != null) {
                    // The error body is decoded with the platform's default charset before it is
                    // parsed as JSON.
                    String json = new String(response.data);
                    Log.i(TAG, json);
                    try {
                        JSONObject jsonObject = new JSONObject(json);
                        if (!jsonObject.isNull(ConstantsTag.TAG_MESSAGE)) {
                            String message = jsonObject.getString(ConstantsTag.TAG_MESSAGE);
                            Log.e(TAG, String.format("[%s][%s] %s", TAG_UPDATE_MY_LIST_PRODUCT_VARIANT_UPDATE, ConstantsTag.TAG_LOG_ERROR, message));
                            Toast.makeText(getContext(), message, Toast.LENGTH_LONG).show();
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                // The button is enabled again whether or not the error body held a readable
                // message.
                viewHolder.saveButton.setEnabled(true);
            }
        }) {
            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> headers = new HashMap<>();
                headers.put("Accept", "application/json");
                // Both requests send the stored bearer token and the saved language on every call,
                // read at the moment Volley builds the headers.
                headers.put("Authorization", String.format("Bearer %s", prefManager.getBearerToken()));
                headers.put("Accept-Language", prefManager.getLanguage());
                return headers;
            }

            @Override
            protected Map<String, String> getParams() {
                // Volley encodes these pairs as a form-encoded body for this PUT.
                Map<String, String> params = new HashMap<>();
                params.put(TAG_LIST_VUID, list_vuid);
                params.put(TAG_NAME, name);
                params.put(TAG_PRICE, price);
                params.put(TAG_QUANTITY, quantity);
                return params;
            }
        };

        // tambahkan string request ke request queue
        AppController.getInstance().addToRequestQueue(strReq, TAG_UPDATE_MY_LIST_PRODUCT_VARIANT_UPDATE);
    }

    /**
     * Delete checks connectivity and login up front and then asks for confirmation; only the Yes
     * button sends the request. The delete button is never disabled, so each confirmed tap sends
     * its own request.
     */
    private void deletePrice() {
        if (FunctionsGlobal.isOnline(getActivity())) {
            if (prefManager.isLoggedIn()) {
                AlertDialog alertDialog = new AlertDialog.Builder(getActivity())
                        .setTitle(getString(R.string.my_list_product_variant_confirmation_title))
                        .setMessage(getString(R.string.my_list_product_variant_confirmation_message))
                        .setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                deletePriceOnline();
                            }
                        })
                        .setNegativeButton(getString(R.string.cancel), null)
                        .create();
                alertDialog.setOnShowListener(FunctionsGlobal.getDefaultOnShowListener(getContext(), alertDialog));
                alertDialog.show();
            }
            else {
                Toast.makeText(getContext(), R.string.not_login_error, Toast.LENGTH_SHORT).show();
            }
        }
        else {
            Toast.makeText(getContext(), R.string.no_connection_error, Toast.LENGTH_SHORT).show();
        }
    }

    private void deletePriceOnline() {
        // The DELETE uses the same URL as the update and sends no body. list_vuid is not included.
        strReq = new StringRequest(Request.Method.DELETE, String.format("%s/%s", ConstantsUrl.URL_MY_LIST_PRODUCT_VARIANT_ADMIN, view_uid), new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                Log.d(TAG, String.format("[%s][%s] %s", TAG_UPDATE_MY_LIST_PRODUCT_VARIANT_DELETE, ConstantsTag.TAG_LOG_RESPONSE, response));
                try {
                    JSONObject jsonObject = new JSONObject(response);
                    boolean success = jsonObject.getBoolean(ConstantsTag.TAG_SUCCESS);
                    // Success is handled the same way as an update: the activity result is set to
                    // OK, the list reloads and the dialog is dismissed.
                    if (success) {
                        getActivity().setResult(Activity.RESULT_OK);
                        if (fragment != null) {
                            fragment.viewList();
                        }
                        dismiss();
                    }
                    else {
                        // Unlike the update path, there is no button state to restore here; the
                        // server's message is only logged and shown.
                        String message = jsonObject.getString(ConstantsTag.TAG_MESSAGE);
                        Log.e(TAG, String.format("[%s][%s] %s", TAG_UPDATE_MY_LIST_PRODUCT_VARIANT_DELETE, ConstantsTag.TAG_LOG_ERROR, message));
                        Toast.makeText(getContext(), message, Toast.LENGTH_LONG).show();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                NetworkResponse response = error.networkResponse;
                // An error without a response body gives the user no feedback on this path.
                if (response != null && response.data != null) {
                    String json = new String(response.data);
                    Log.i(TAG, json);
                    try {
                        JSONObject jsonObject = new JSONObject(json);
                        if (!jsonObject.isNull(ConstantsTag.TAG_MESSAGE)) {
                            String message = jsonObject.getString(ConstantsTag.TAG_MESSAGE);
                            Log.e(TAG, String.format("[%s][%s] %s", TAG_UPDATE_MY_LIST_PRODUCT_VARIANT_DELETE, ConstantsTag.TAG_LOG_ERROR, message));
                            Toast.makeText(getContext(), message, Toast.LENGTH_LONG).show();
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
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

        // tambahkan string request ke request queue
        AppController.getInstance().addToRequestQueue(strReq, TAG_UPDATE_MY_LIST_PRODUCT_VARIANT_DELETE);
    }

    /**
     * Only the name and the price are checked for emptiness, and the quantity is not checked. Both
     * checks always run, so both empty fields get their error shown in one pass rather than
     * stopping at the first.
     */
    private Boolean validatePriceCustom() {
        Boolean valid = true;
        String message = getString(R.string.form_error_empty);

        String nameText = getString(R.string.my_list_product_variant_name);
        if (viewHolder.nameText.length() == 0) {
            // The shared empty-field string is formatted with the label of the field that is
            // missing.
            viewHolder.nameText.setError(String.format(message, nameText));
            valid = false;
        }

        String priceText = getString(R.string.my_list_product_variant_price_button_description);
        if (viewHolder.priceText.length() == 0) {
            viewHolder.priceText.setError(String.format(message, priceText));
            valid = false;
        }

        return valid;
    }

    @Override
    public void onStop() {
        // Only the most recent request is cancelled, because each send replaces strReq. Cancelling
        // it on the main thread keeps Volley from delivering its callbacks after the dialog has
        // stopped.
        if (strReq != null) {
            strReq.cancel();
        }
        super.onStop();
    }

    /**
     * This must be called before the dialog is shown. The parent fragment is held only in memory
     * here, while the other values are also written to the bundle in onSaveInstanceState.
     */
    public void init(String list_vuid, String view_uid, String init_name, int init_price, int init_quantity, int serviceFlag, int app_use_quantity, int delete, MyListServiceUpdateFragment fragment) {
        this.list_vuid = list_vuid;
        this.view_uid = view_uid;
        this.init_name = init_name;
        this.init_price = init_price;
        this.init_quantity = init_quantity;
        this.serviceFlag = serviceFlag;
        this.app_use_quantity = app_use_quantity;
        this.delete = delete;
        this.fragment = fragment;
    }

    /**
     * The holder looks each widget up once per inflated view, so the handlers do not repeat the
     * findViewById calls.
     */
    public static class ViewHolder {
        public final TextView titleView;
        public final CustomFontEditText nameText;
        public final CustomFontEditText priceText;
        public final LinearLayout quantityLayout;
        public final TextView quantityLabel;
        public final CustomFontEditText quantityText;
        public final Button saveButton;
        public final Button deleteButton;

        public ViewHolder(View rootView) {
            titleView = rootView.findViewById(R.id.title);
            nameText = rootView.findViewById(R.id.variant_name);
            priceText = rootView.findViewById(R.id.variant_price);
            quantityLayout = rootView.findViewById(R.id.variant_quantity_layout);
            quantityLabel = rootView.findViewById(R.id.variant_quantity_label);
            quantityText = rootView.findViewById(R.id.variant_quantity);
            saveButton = rootView.findViewById(R.id.variant_button_save);
            deleteButton = rootView.findViewById(R.id.variant_button_delete);
        }
    }

}
