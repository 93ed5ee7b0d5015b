/*
 * Shows a partner's discount codes as list rows for a PartnerInfoDiscountFragment. getView fills
 * each row from the matching Discount: code description, quantity, cashback or discount label, a
 * percent or currency amount, expiry date and minimum purchase. It also wires the edit, copy and
 * delete actions. Edit starts DiscountUpdateActivity through the fragment, and copy puts the code
 * on the clipboard. Delete runs in order: a connectivity check, a login check, a confirmation
 * dialog, then an authorized Volley DELETE whose success makes the fragment drop the item at that
 * position. Because the superclass is given no list, the count and all row data come from this
 * class's own discounts list.
 */
package com.renberel.kiospasjambi.adapter.discount;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;

import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.toolbox.StringRequest;
import com.renberel.kiospasjambi.R;
import com.renberel.kiospasjambi.act.discount.DiscountUpdateActivity;
import com.renberel.kiospasjambi.fragment.partner.PartnerInfoDiscountFragment;
import com.renberel.kiospasjambi.helper.AppController;
import com.renberel.kiospasjambi.helper.Log;
import com.renberel.kiospasjambi.helper.PrefManager;
import com.renberel.kiospasjambi.helper.utility.ConstantRequests;
import com.renberel.kiospasjambi.helper.utility.ConstantsExtras;
import com.renberel.kiospasjambi.helper.utility.ConstantsTag;
import com.renberel.kiospasjambi.helper.utility.ConstantsUrl;
import com.renberel.kiospasjambi.helper.utility.CustomColor;
import com.renberel.kiospasjambi.helper.utility.FunctionsGlobal;
import com.renberel.kiospasjambi.helper.utility.FunctionsTimezone;
import com.renberel.kiospasjambi.model.Discount;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class DiscountAdapter extends ArrayAdapter<Discount> {

    private static final String TAG = DiscountAdapter.class.getSimpleName();
    /**
     * The only data source. getView and getCount read it directly, since ArrayAdapter's internal
     * list stays empty.
     */
    private final ArrayList<Discount> discounts;
    private final Context context;
    private final int resource;
    /**
     * Receives activity results from the edit screen and removes an item after a successful
     * delete.
     */
    private final PartnerInfoDiscountFragment fragment;
    private final PrefManager prefManager;
    /**
     * Not final because deleteDiscountOnline replaces it with a new request on each delete, so the
     * value passed to the constructor is overwritten at the first delete.
     */
    private StringRequest strReq;

    // request tag
    private static final String TAG_UPDATE_DISCOUNT_DELETE = "discount_delete";

    public DiscountAdapter(Context context, int resource, ArrayList<Discount> discounts,
                           PartnerInfoDiscountFragment fragment, StringRequest strReq, PrefManager prefManager) {
        // No list goes to ArrayAdapter, which is why getCount is overridden to read discounts.
        super(context, resource);
        this.context = context;
        this.resource = resource;
        this.discounts = discounts;
        this.fragment = fragment;
        this.strReq = strReq;
        this.prefManager = prefManager;
    }

    @NonNull
    @Override
    public View getView(final int position, @Nullable View view, @NonNull ViewGroup parent) {
        ViewHolder holder;
        // view holder pattern
        if (view == null) {
            LayoutInflater inflater = LayoutInflater.from(getContext());
            view = inflater.inflate(resource, parent, false);
        }
        holder = new ViewHolder(view);
        view.setTag(holder);

        // Final, like position, so the click listeners below act on this row's discount and index.
        final Discount discount = discounts.get(position);

        holder.descriptionText.setText(String.format(Locale.getDefault(), context.getString(R.string.discount_description), discount.code));
        holder.editButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(context, DiscountUpdateActivity.class);
                intent.putExtra(ConstantsExtras.EXTRA_SELECTED_DISCOUNT_ID, discount.unique_id);
                // Started through the fragment rather than the activity so the result with
                // REQUEST_MY_DISCOUNT_UPDATE reaches the fragment's onActivityResult.
                fragment.startActivityForResult(intent, ConstantRequests.REQUEST_MY_DISCOUNT_UPDATE);
            }
        });

        holder.discountQty.setText(String.format(Locale.getDefault(), context.getString(R.string.partner_info_discount_quantity), discount.quantity));

        // Only style 1 shows the cashback label; every other value, such as 0 or 2, shows the
        // discount label.
        if (discount.style == 1) {
            holder.discountStyleText.setText(context.getString(R.string.partner_info_discount_label_cashback));
        } else {
            holder.discountStyleText.setText(context.getString(R.string.partner_info_discount_label_discount));
        }

        // Type 1 puts the value text into the percent string resource. Any other type prints
        // currency and a grouped number in the default locale, e.g. currency "Rp" and 15000 give
        // "Rp 15,000" under an English locale.
        if (discount.type == 1) {
            holder.priceOffText.setText(String.format(Locale.getDefault(), context.getString(R.string.partner_info_discount_type_percent), String.valueOf(discount.value)));
        } else {
            holder.priceOffText.setText(String.format(Locale.getDefault(), "%s %s", discount.currency, NumberFormat.getNumberInstance(Locale.getDefault()).format(discount.value)));
        }

        // Set to empty text rather than left alone so a recycled row does not keep an earlier
        // discount's date.
        if (discount.end_date != null) {
            holder.expirationText.setText(FunctionsTimezone.getDateInTimezoneString(discount.end_date));
        } else {
            holder.expirationText.setText("");
        }

        // A min_price of 0 counts as no minimum and shows the currency followed by "-", e.g. "Rp
        // -".
        if (discount.min_price != 0) {
            holder.minPurchaseView.setText(String.format(Locale.getDefault(), "%s %s", discount.currency, NumberFormat.getNumberInstance(Locale.getDefault()).format(discount.min_price)));
        } else {
            holder.minPurchaseView.setText(String.format(Locale.getDefault(), "%s %s", discount.currency, "-"));
        }

        holder.copyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
                // "Copied Text" is only the clip's label; the clipboard content is the discount
                // code itself.
                ClipData clip = ClipData.newPlainText("Copied Text", discount.code);
                clipboard.setPrimaryClip(clip);

                Toast.makeText(context, context.getString(R.string.partner_info_discount_alert_copied), Toast.LENGTH_SHORT).show();
            }
        });

        holder.deleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The index captured at bind time is what the fragment later gets to remove, so
                // the list must not change order while the request is in flight.
                deleteDiscount(discount.unique_id, position);
            }
        });

        CustomColor.changeBackgroundColorTopCircle(getContext(), holder.discountStyleText);
        CustomColor.changeTextColor(getContext(), holder.priceOffText);

        return view;
    }

    /**
     * Casts context to Activity for the online check, so the adapter must be built with an
     * Activity context. Offline or logged-out users get a short toast and no dialog.
     */
    private void deleteDiscount(String unique_id, int pos) {
        if (FunctionsGlobal.isOnline((Activity) context)) {
            if (prefManager.isLoggedIn()) {

                AlertDialog dialog = new AlertDialog.Builder(context)
                        .setTitle(context.getString(R.string.discount_delete_confirmation_title))
                        .setMessage(context.getString(R.string.discount_delete_confirmation_message))
                        .setPositiveButton(context.getString(R.string.yes), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {

                                // The request is sent only on "yes"; the cancel button has a null
                                // listener, so it just closes the dialog.
                                deleteDiscountOnline(unique_id, pos);
                            }
                        })
                        .setNegativeButton(context.getString(R.string.cancel), null)
                        .create();

                // Attached before show so the listener runs when the dialog first appears.
                dialog.setOnShowListener(FunctionsGlobal.getDefaultOnShowListener(getContext(), dialog));
                dialog.show();
            } else {
                Toast.makeText(getContext(), R.string.not_login_error, Toast.LENGTH_SHORT).show();
            }
        } else {
            Toast.makeText(getContext(), R.string.no_connection_error, Toast.LENGTH_SHORT).show();
        }
    }

    private void deleteDiscountOnline(String unique_id, final int pos) {
        // The URL is the partner discount base plus "/" and the id, e.g. id "abc" gives ".../abc".
        strReq = new StringRequest(Request.Method.DELETE, String.format("%s/%s", ConstantsUrl.URL_APP_PARTNER_DISCOUNT, unique_id),
                response -> {
                    Log.d(TAG, String.format("[%s][%s] %s", TAG_UPDATE_DISCOUNT_DELETE, ConstantsTag.TAG_LOG_RESPONSE, response));

                    // A true success flag removes the row through the fragment. A false flag logs
                    // and shows the server's message. A body without the success key, or a false
                    // flag without a message, throws JSONException, which is shown as a long toast
                    // of the exception text.
                    try {
                        JSONObject jObj = new JSONObject(response);
                        boolean status = jObj.getBoolean(ConstantsTag.TAG_SUCCESS);

                        if (status) {
                            fragment.deleteAppDiscount(pos);
                        } else {
                            String msg = jObj.getString(ConstantsTag.TAG_MESSAGE);
                            Log.e(TAG, String.format("[%s][%s] %s", TAG_UPDATE_DISCOUNT_DELETE, ConstantsTag.TAG_LOG_ERROR, msg));
                            Toast.makeText(getContext(), msg, Toast.LENGTH_LONG).show();
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        Toast.makeText(getContext(), e.getMessage(), Toast.LENGTH_LONG).show();
                    }
                },
                error -> {
                    // The error body, when there is one, is only logged; the user always sees the
                    // no-connection toast, whether the cause is a timeout or an HTTP error status.
                    NetworkResponse networkResponse = error.networkResponse;
                    if (networkResponse != null && networkResponse.data != null) {
                        String jsonError = new String(networkResponse.data);
                        Log.i(TAG, jsonError);
                    }
                    Toast.makeText(getContext(), R.string.no_connection_error, Toast.LENGTH_LONG).show();
                }) {
            @Override
            public Map<String, String> getHeaders() {
                HashMap<String, String> headers = new HashMap<>();
                headers.put("Accept", "application/json");
                headers.put("Authorization", String.format("Bearer %s", prefManager.getBearerToken()));
                headers.put("Accept-Language", prefManager.getLanguage());
                return headers;
            }
        };
        // Queued under TAG_UPDATE_DISCOUNT_DELETE through the app-wide AppController queue.
        AppController.getInstance().addToRequestQueue(strReq, TAG_UPDATE_DISCOUNT_DELETE);
    }

    @Override
    public int getCount() {
        // Matches the row count to discounts, since the superclass holds no items.
        return discounts.size();
    }

    /**
     * Holds one row's child views, found by id when the holder is built and stored as the view's
     * tag.
     */
    public static class ViewHolder {
        public final TextView descriptionText;
        public final TextView discountQty;
        public final TextView priceOffText;
        public final TextView discountStyleText;
        public final TextView expirationText;
        public final TextView minPurchaseView;
        public final LinearLayout editButton;
        public final LinearLayout copyButton;
        public final LinearLayout deleteButton;

        public ViewHolder(View view) {
            descriptionText = view.findViewById(R.id.description);
            discountQty = view.findViewById(R.id.partner_info_discount_qty);
            discountStyleText = view.findViewById(R.id.partner_info_discount_style);
            priceOffText = view.findViewById(R.id.partner_info_discount_expiration_price_off);
            expirationText = view.findViewById(R.id.partner_info_discount_expiration_date);
            editButton = view.findViewById(R.id.edit_layout);
            copyButton = view.findViewById(R.id.copy_layout);
            deleteButton = view.findViewById(R.id.delete_layout);
            minPurchaseView = view.findViewById(R.id.min_purchase);
        }
    }
}
