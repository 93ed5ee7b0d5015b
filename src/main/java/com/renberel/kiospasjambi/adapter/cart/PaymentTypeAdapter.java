/*
 * Binds PaymentType entries into a RecyclerView list whose rows select a payment type on click by
 * passing their position to PaymentTypeFragment.selectItem. Type id 1 shows its detail as HTML in
 * a WebView and hides the info line. Every other id hides both detail views and shows the info
 * text. The icon URL base is chosen by id, and rows with an unhandled id get no icon.
 */
package com.renberel.kiospasjambi.adapter.cart;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.toolbox.StringRequest;
import com.bumptech.glide.Glide;
import com.renberel.kiospasjambi.R;
import com.renberel.kiospasjambi.fragment.cart.PaymentTypeFragment;
import com.renberel.kiospasjambi.helper.PrefManager;
import com.renberel.kiospasjambi.helper.utility.ConstantsUrl;
import com.renberel.kiospasjambi.helper.utility.CustomColor;
import com.renberel.kiospasjambi.helper.utility.CustomWebView;
import com.renberel.kiospasjambi.model.PaymentType;

import java.util.ArrayList;

public class PaymentTypeAdapter extends RecyclerView.Adapter<PaymentTypeAdapter.ViewHolder> {

    private final static String TAG = PaymentTypeAdapter.class.getSimpleName();

    private final Context context;
    private final ArrayList<PaymentType> types;
    private final PaymentTypeFragment paymentTypeFragment;
    /**
     * Passed through to CustomWebView when rendering HTML details.
     */
    private StringRequest strReq;

    public PaymentTypeAdapter(Context context, ArrayList<PaymentType> types, PaymentTypeFragment paymentTypeFragment, StringRequest strReq) {
        this.context = context;
        this.types = types;
        this.paymentTypeFragment = paymentTypeFragment;
        this.strReq = strReq;
    }

    @Override
    public int getItemCount() {
        return types.size();
    }

    @NonNull
    @Override
    public PaymentTypeAdapter.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(context);
        View view = inflater.inflate(R.layout.list_cart_payment_type, parent, false);
        return new PaymentTypeAdapter.ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull PaymentTypeAdapter.ViewHolder holder, final int position) {
        PaymentType type = types.get(position);
        holder.titleText.setText(type.title);
        CustomColor.changeTextColor(context, holder.titleText);
        if (type.id == 1) {
            holder.webView.setVisibility(View.VISIBLE);
            holder.detailText.setVisibility(View.GONE);
            CustomWebView.setSmartWebViewCommon(context, holder.webView);
            String detail = type.detail;
            // Detail without both '<' and '>' is treated as plain text, and its newlines become
            // HTML breaks. For example, "Bank\nNo 12" becomes "Bank<br />No 12". Detail must not
            // be null here.
            if (!detail.contains("<") || !detail.contains(">")) {
                detail = detail.replaceAll("\n", "<br />");
            }
            // A new PrefManager is created on each bind of an HTML row.
            PrefManager prefManager = new PrefManager(context);
            CustomWebView.showWebViewHTML(context.getString(R.string.app_view_uid),
                    context, prefManager, strReq, detail, holder.webView);
            holder.infoText.setVisibility(View.GONE);
        } else {
            holder.webView.setVisibility(View.GONE);
            holder.detailText.setVisibility(View.GONE);
            holder.infoText.setVisibility(View.VISIBLE);
            // The text is assigned, but this view stays GONE for these rows.
            holder.detailText.setText(type.detail);
        }
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Passes the position captured at bind time.
                paymentTypeFragment.selectItem(position);
            }
        });
        // Set on every row, including id 1 rows where the info view is hidden.
        holder.infoText.setText(type.info);
        // Reset to VISIBLE on every bind because a recycled holder may still be GONE from a row
        // with an unhandled id.
        holder.icon.setVisibility(View.VISIBLE);
        // Ids 0 and 4 load their icon from the reference base URL. Ids 1 to 3 load from the
        // app-icon base URL. Any other id hides the icon.
        if (type.id == 4 || type.id == 0) {
            String idUrl = ConstantsUrl.URL_REFERENCE + type.icon;
            Glide.with(context).load(idUrl).into(holder.icon);
        } else if (type.id == 1 || type.id == 2 || type.id == 3) {
            String idUrl = ConstantsUrl.URL_APP_ICON+type.icon;
            Glide.with(context).load(idUrl).into(holder.icon);
        } else {
            holder.icon.setVisibility(View.GONE);
        }
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {

        public final TextView titleText;
        public final TextView detailText;
        public final WebView webView;
        public final TextView infoText;
        public final ImageView icon;

        public ViewHolder(View view) {
            super(view);
            titleText = view.findViewById(R.id.title);
            detailText = view.findViewById(R.id.detail);
            webView = view.findViewById(R.id.detail_web);
            infoText = view.findViewById(R.id.info);
            icon = view.findViewById(R.id.icon);
        }

    }
}
