/*
 * Shows a bottom-sheet dialog for editing a product's active status, total quantity and variant
 * stock, then sends the edit to the backend as a PUT request. The host fragment and one model
 * object (an Item or an AdminProduct) are passed in through setters. The host fragment's runtime
 * type decides which model _init reads into the views, which URL the request goes to, which model
 * getParams serializes and which fragment gets refreshProduct on success. The apply button runs
 * changeProduct, which checks connectivity and login before calling changeProductOnline. onStop
 * cancels any request still pending.
 */
package com.renberel.kiospasjambi.widget.dialog;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.google.android.material.bottomsheet.BottomSheetDialogFragment;
import com.renberel.kiospasjambi.R;
import com.renberel.kiospasjambi.adapter.partner.PartnerInfoStockVariantAdapter;
import com.renberel.kiospasjambi.fragment.admin.AdminInfoProductFragment;
import com.renberel.kiospasjambi.fragment.partner.PartnerInfoProductFragment;
import com.renberel.kiospasjambi.helper.AppController;
import com.renberel.kiospasjambi.helper.Log;
import com.renberel.kiospasjambi.helper.PrefManager;
import com.renberel.kiospasjambi.helper.utility.ConstantsTag;
import com.renberel.kiospasjambi.helper.utility.ConstantsUrl;
import com.renberel.kiospasjambi.helper.utility.CustomColor;
import com.renberel.kiospasjambi.helper.utility.FunctionsGlobal;
import com.renberel.kiospasjambi.model.AdminProduct;
import com.renberel.kiospasjambi.model.Item;
import com.renberel.kiospasjambi.widget.customfont.CustomFontSwitch;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Keeps one model for the partner path and one for the admin path; only the one matching the host
 * fragment's type is read.
 */
public class ChangeStockDialog extends BottomSheetDialogFragment {
    private static final String TAG = ChangeStockDialog.class.getSimpleName();

    /**
     * Used both as the request-queue tag and as the bracketed prefix in log lines for this
     * request.
     */
    private static final String TAG_CHANGE_PRODUCT = "change_product";
    //Param
    private static final String TAG_VIEW_UID = "view_uid";
    private static final String TAG_NAME = "name";
    private static final String TAG_PRICE = "price";
    private static final String TAG_QUANTITY = "quantity";
    private static final String TAG_STATUS = "status";
    private static final String TAG_VARIANTS = "variants";

    private PrefManager prefManager;

    /**
     * Last path segment of the request URL, giving "<base>/<view_uid>/update".
     */
    private static final String TAG_UPDATE = "update";
    private ViewHolder viewHolder;
    /**
     * Host fragment whose runtime type selects the partner or admin behaviour everywhere in this
     * class; any other type leaves the views unfilled and makes apply dismiss without a request.
     */
    private Fragment fragment;
    private Item item;
    private AdminProduct adminProduct;
    /**
     * Held in a field so onStop can cancel it.
     */
    private StringRequest strReq;

    /**
     * Fragments need a public no-argument constructor; all state comes from the setters instead.
     */
    public ChangeStockDialog() {

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.dialog_change_stock, container, false);
        viewHolder = new ViewHolder(v);
        v.setTag(viewHolder);

        // Runs after the ViewHolder exists because it reads and wires those views.
        _init();
        return v;
    }

    private void _init() {
        // Created here and later used by changeProduct and the request headers, so those depend on
        // onCreateView having run first.
        prefManager = new PrefManager(getContext());
        // Partner rule: a non-variant product shows the quantity stepper only when
        // getUseQuantity() returns 1. The admin branch below shows it for any non-variant product.
        if (fragment instanceof PartnerInfoProductFragment) {
            if (item != null) {
                if(!item.use_variant) {
                    if(prefManager.getUseQuantity() == 1) {
                        viewHolder.quantityLayout.setVisibility(View.VISIBLE);
                    }
                    else {
                        viewHolder.quantityLayout.setVisibility(View.GONE);
                    }
                    viewHolder.listVariantLayout.setVisibility(View.GONE);
                } else {
                    viewHolder.quantityLayout.setVisibility(View.GONE);
                    viewHolder.listVariantLayout.setVisibility(View.VISIBLE);
                }
                // The adapter receives the model's own variant list, and getParams later
                // serializes that same list, so the variant values sent are whatever the list
                // holds when apply is pressed.
                PartnerInfoStockVariantAdapter productAdapter = new PartnerInfoStockVariantAdapter(getContext(), item.listProductVariants);
                viewHolder.listVariant.setAdapter(productAdapter);
                // Only status 1 turns the switch on; any other stored value shows it off.
                viewHolder.statusProduct.setChecked(item.status == 1);
                // quantity
                viewHolder.quantityProduct.setText(String.valueOf(item.quantity));
            }
        } else if (fragment instanceof AdminInfoProductFragment) {
            // Same layout choice as the partner branch, without the quantity preference check.
            if (adminProduct != null) {
                if(!adminProduct.use_variant) {
                    viewHolder.quantityLayout.setVisibility(View.VISIBLE);
                    viewHolder.listVariantLayout.setVisibility(View.GONE);
                } else {
                    viewHolder.quantityLayout.setVisibility(View.GONE);
                    viewHolder.listVariantLayout.setVisibility(View.VISIBLE);
                }
                PartnerInfoStockVariantAdapter productAdapter = new PartnerInfoStockVariantAdapter(getContext(), adminProduct.listProductVariants);
                viewHolder.listVariant.setAdapter(productAdapter);
                viewHolder.statusProduct.setChecked(adminProduct.status == 1);
                // quantity
                viewHolder.quantityProduct.setText(String.valueOf(adminProduct.quantity));
            }
        }

        // Decrements but never goes below zero: "3" becomes "2", and "0" stays "0". Text that does
        // not parse as an int is reset to "0".
        viewHolder.minusButton.setOnClickListener(new View.OnClickListener() {
            @SuppressLint("SetTextI18n")
            @Override
            public void onClick(View view) {
                try {
                    int current = Integer.parseInt(viewHolder.quantityProduct.getText().toString());
                    if (current > 0) {
                        viewHolder.quantityProduct.setText(String.valueOf(current - 1));
                    }
                } catch (NumberFormatException e) {
                    viewHolder.quantityProduct.setText("0");
                }
            }
        });

        // Increments with no upper limit, for example "5" becomes "6". Unparsable text is reset to
        // "0" rather than incremented.
        viewHolder.plusButton.setOnClickListener(new View.OnClickListener() {
            @SuppressLint("SetTextI18n")
            @Override
            public void onClick(View view) {
                try {
                    int current = Integer.parseInt(viewHolder.quantityProduct.getText().toString());
                    viewHolder.quantityProduct.setText(String.valueOf(current + 1));
                } catch (NumberFormatException e) {
                    viewHolder.quantityProduct.setText("0");
                }
            }
        });

        // Variants are listed vertically in normal, non-reversed order.
        RecyclerView.LayoutManager mLayoutManager = new LinearLayoutManager(getContext(), LinearLayoutManager.VERTICAL, false);
        viewHolder.listVariant.setLayoutManager(mLayoutManager);

        // Apply does not dismiss by itself; the dialog closes only after a successful response.
        viewHolder.applyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                changeProduct();
            }
        });

        viewHolder.closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        // Tints the apply button and the two stepper ends. The minus and plus buttons get left-
        // and right-rounded shapes so they frame the quantity.
        CustomColor.changeBackgroundColorSemiCircle(getContext(), viewHolder.applyButton);
        CustomColor.changeBackgroundColorRightTopBottomCircle(getContext(),viewHolder.plusButton);
        CustomColor.changeBackgroundColorLeftTopBottomCircle(getContext(),viewHolder.minusButton);
    }


    /**
     * Connectivity is checked before login. Each failure only shows a toast, and the dialog stays
     * open so the user can retry.
     */
    private void changeProduct() {
        if(FunctionsGlobal.isOnline(getActivity())) {
            if(prefManager.isLoggedIn()) {
                changeProductOnline();
            } else {
                Toast.makeText(getContext(),R.string.not_login_error,Toast.LENGTH_SHORT).show();
            }
        } else {
            Toast.makeText(getContext(),R.string.no_connection_error,Toast.LENGTH_SHORT).show();
        }
    }


    /**
     * Sends the changed stock status, quantity and variants to the backend.
     */
    @SuppressLint("SetTextI18n")
    private void changeProductOnline() {
        // URL base and product uid are both chosen from the host fragment's type. Both stay null
        // when the host is neither fragment type.
        String url = null;
        String view_uid = null;
        if(fragment instanceof PartnerInfoProductFragment) {
            url = ConstantsUrl.URL_PARTNER_PRODUCT;
            view_uid = item.view_uid;
        } else if(fragment instanceof AdminInfoProductFragment) {
            url = ConstantsUrl.URL_ADMIN_PRODUCT;
            view_uid = adminProduct.view_uid;
        }
        // With no recognised host there is nothing to send, so the dialog just closes.
        if (url == null) {
            dismiss();
            return;
        }

        // With base U and uid "abc", the request goes to "U/abc/update".
        strReq = new StringRequest(Request.Method.PUT, String.format("%s/%s/%s",url, view_uid, TAG_UPDATE), new Response.Listener<String>() {

            @Override
            public void onResponse(String response) {
                Log.d(TAG, String.format("[%s][%s] %s", TAG_CHANGE_PRODUCT, ConstantsTag.TAG_LOG_RESPONSE, response));
                try {
                    JSONObject jObj = new JSONObject(response);
                    // getBoolean throws when "success" is missing or not a boolean. The catch
                    // below then shows the exception message instead.
                    boolean success = jObj.getBoolean(ConstantsTag.TAG_SUCCESS);

                    if (success) {
                        // On success the message is read with getString, which throws if it is
                        // missing. The failure branch uses optString, which yields an empty string
                        // instead.
                        Toast.makeText(getContext(),jObj.getString(ConstantsTag.TAG_MESSAGE),Toast.LENGTH_SHORT).show();
                        // Dismisses first, then asks the host fragment stored in the field to
                        // reload its product so it shows the new stock.
                        dismiss();
                        if (fragment instanceof PartnerInfoProductFragment) {
                            ((PartnerInfoProductFragment) fragment).refreshProduct();
                        } else if (fragment instanceof AdminInfoProductFragment) {
                            ((AdminInfoProductFragment) fragment).refreshProduct();
                        }
                    } else {
                        Toast.makeText(getContext(),jObj.optString(ConstantsTag.TAG_MESSAGE),Toast.LENGTH_SHORT).show();
                    }
                } catch (JSONException e) {
                    // JSON error
                    e.printStackTrace();
                    Toast.makeText(getContext(),e.getMessage(),Toast.LENGTH_SHORT).show();
                }

            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // A null networkResponse means no HTTP reply arrived at all, for example on a
                // timeout, so the generic no-connection toast is shown.
                NetworkResponse networkResponse = error.networkResponse;
                if (networkResponse != null && networkResponse.data != null) {
                    // The body bytes are decoded with the platform default charset.
                    String jsonError = new String(networkResponse.data);
                    // Print Error!
                    Log.i(TAG, jsonError);
                    try {
                        JSONObject jObj = new JSONObject(jsonError);

                        // A toast appears only when the error body has a non-null message.
                        // Otherwise the failure is only logged.
                        if (!jObj.isNull(ConstantsTag.TAG_MESSAGE)) {
                            String msg = jObj.getString(ConstantsTag.TAG_MESSAGE);
                            Log.e(TAG, String.format("[%s][%s] %s", TAG_CHANGE_PRODUCT, ConstantsTag.TAG_LOG_ERROR, msg));
                            Toast.makeText(getContext(),msg,Toast.LENGTH_SHORT).show();
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                } else {
                    Toast.makeText(getContext(),R.string.no_connection_error,Toast.LENGTH_SHORT).show();
                }
            }
        }){

            // Every call authenticates with the stored bearer token and asks for JSON in the
            // user's chosen language.
            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> params = new HashMap<>();
                params.put("Accept", "application/json");
                params.put("Authorization", String.format("Bearer %s", prefManager.getBearerToken()));
                params.put("Accept-Language", prefManager.getLanguage());
                return params;
            }

            /**
             * Request body: status, and for stock products the quantity and variants
             */
            @Override
            public Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                // The switch state is sent as "1" or "-1". This differs from _init, which treats
                // any value other than 1 as off.
                params.put(TAG_STATUS, viewHolder.statusProduct.isChecked() ? "1" : "-1");

                if (fragment instanceof PartnerInfoProductFragment) {
                    // Only products of type 0 send quantity and variants. Any other type sends the
                    // status alone.
                    if(item.type == 0) {
                        // The stepper text is sent as-is, even when the quantity layout is hidden
                        // because the product uses variants.
                        params.put(TAG_QUANTITY, viewHolder.quantityProduct.getText().toString());
                        JSONArray jsonArray = new JSONArray();
                        if (item.use_variant) {
                            try {
                                // Each variant becomes one object with uid, name, price and
                                // quantity, in list order.
                                for (int j = 0; j < item.listProductVariants.size(); j++) {
                                    JSONObject json = new JSONObject();
                                    json.put(TAG_VIEW_UID,item.listProductVariants.get(j).view_uid);
                                    json.put(TAG_NAME,item.listProductVariants.get(j).name);
                                    json.put(TAG_PRICE,item.listProductVariants.get(j).price);
                                    json.put(TAG_QUANTITY,item.listProductVariants.get(j).quantity);
                                    jsonArray.put(json);
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                        // An empty JSONArray serializes as "[]", never as an empty string. So the
                        // variants key is present for every type-0 product, as "[]" when the
                        // product has no variants.
                        if(!jsonArray.toString().isEmpty()) {
                            params.put(TAG_VARIANTS,jsonArray.toString());
                        }
                    }
                } else if (fragment instanceof AdminInfoProductFragment) {
                    // Mirrors the partner branch field for field, reading from adminProduct
                    // instead of item.
                    if (adminProduct.type == 0) {
                        params.put(TAG_QUANTITY, viewHolder.quantityProduct.getText().toString());
                        JSONArray jsonArray = new JSONArray();
                        if (adminProduct.use_variant) {
                            try {
                                for (int j = 0; j < adminProduct.listProductVariants.size(); j++) {
                                    JSONObject json = new JSONObject();
                                    json.put(TAG_VIEW_UID, adminProduct.listProductVariants.get(j).view_uid);
                                    json.put(TAG_NAME, adminProduct.listProductVariants.get(j).name);
                                    json.put(TAG_PRICE, adminProduct.listProductVariants.get(j).price);
                                    json.put(TAG_QUANTITY, adminProduct.listProductVariants.get(j).quantity);
                                    jsonArray.put(json);
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                        if (!jsonArray.toString().isEmpty()) {
                            params.put(TAG_VARIANTS, jsonArray.toString());
                        }
                    }
                }
                return params;
            }

        };

        // Adding request to request queue
        AppController.getInstance().addToRequestQueue(strReq, TAG_CHANGE_PRODUCT);
    }

    @Override
    public void onStop() {
        // Cancelling through Volley stops the response and error listeners from running after the
        // dialog has stopped, so they cannot touch its views or context.
        if (strReq != null) {
            strReq.cancel();
        }
        super.onStop();
    }

    /**
     * Looks up every view of dialog_change_stock once so _init and the request callbacks can use
     * them directly.
     */
    public static class ViewHolder {
        public final Button applyButton;
        public final Button plusButton;
        public final Button minusButton;
        public final TextView quantityProduct;
        public final ImageView closeButton;
        public final RecyclerView listVariant;
        public final LinearLayout listVariantLayout;
        public final RelativeLayout quantityLayout;
        public final CustomFontSwitch statusProduct;

        public ViewHolder(View v) {
            applyButton = v.findViewById(R.id.apply_button);
            plusButton = v.findViewById(R.id.plus);
            minusButton = v.findViewById(R.id.minus);
            quantityProduct = v.findViewById(R.id.quantity);
            closeButton = v.findViewById(R.id.close_button);
            listVariant = v.findViewById(R.id.list_variant);
            listVariantLayout = v.findViewById(R.id.list_variant_layout);
            quantityLayout = v.findViewById(R.id.quantity_layout);
            statusProduct = v.findViewById(R.id.status_product);
        }

    }

    /**
     * Must be called before the dialog is shown, because _init reads this field when the view is
     * created.
     */
    public void setFragment(Fragment fragment) {
        this.fragment = fragment;
    }

    /**
     * Used when the host is PartnerInfoProductFragment. It must be non-null for apply to work on
     * that path.
     */
    public void setItem(Item item) {
        this.item = item;
    }

    /**
     * Used when the host is AdminInfoProductFragment. It must be non-null for apply to work on
     * that path.
     */
    public void setAdminProduct(AdminProduct adminProduct) {
        this.adminProduct = adminProduct;
    }
}
