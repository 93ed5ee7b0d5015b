/*
 * Shows a list of call-to-action buttons, each row with an icon loaded from a URL and a
 * description, and passes a tap on a row to FunctionsGlobal.CTAOnClick. The adapter is built once
 * with the button list, a shared StringRequest and the App. On each bind it copies the App's
 * balance_total and currency into a new Account, so the click handler gets them along with the
 * button and a PrefManager made from the same context.
 */
package com.renberel.kiospasjambi.adapter.app;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.toolbox.StringRequest;
import com.bumptech.glide.Glide;
import com.renberel.kiospasjambi.R;
import com.renberel.kiospasjambi.helper.PrefManager;
import com.renberel.kiospasjambi.helper.utility.ConstantsUrl;
import com.renberel.kiospasjambi.helper.utility.FunctionsGlobal;
import com.renberel.kiospasjambi.model.Account;
import com.renberel.kiospasjambi.model.App;
import com.renberel.kiospasjambi.model.CTAButton;

import java.util.ArrayList;

public class AppListCustomCTAAdapter extends RecyclerView.Adapter<AppListCustomCTAAdapter.ViewHolder> {

    private final Context context;
    /**
     * May be null; getItemCount then reports zero rows, so onBindViewHolder is never called.
     */
    private final ArrayList<CTAButton> ctaButtons;
    private final PrefManager prefManager;
    private final StringRequest strReq;
    private final App app;

    public AppListCustomCTAAdapter(Context context, ArrayList<CTAButton> ctaButtons, StringRequest strReq, App app) {
        this.context = context;
        this.ctaButtons = ctaButtons;
        this.prefManager = new PrefManager(context);
        this.strReq = strReq;
        this.app = app;
    }

    @NonNull
    @Override
    public AppListCustomCTAAdapter.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(context).inflate(R.layout.list_app_custom_cta, parent, false);
        return new ViewHolder(v);
    }

    @Override
    public void onBindViewHolder(@NonNull AppListCustomCTAAdapter.ViewHolder holder, final int position) {

        final CTAButton ctaButton = ctaButtons.get(position);

        // Each bind builds a new Account holding only the App's balance and currency, and the
        // click listener below captures it, so a tap uses the values read at bind time.
        final Account account = new Account();

        account.balance_total = this.app.balance_total;
        account.currency = this.app.currency;

        // Rows are recycled, so the null branch clears any pending Glide load and the drawable
        // left by a previous button; without it the old icon would stay visible. Example: icon
        // "x.png" loads URL_COMP_ICON_CTA + "x.png".
        if(ctaButton.icon != null) {
            String icUrl = ConstantsUrl.URL_COMP_ICON_CTA + ctaButton.icon;
            Glide.with(context).load(icUrl).apply(FunctionsGlobal.defaultRequestOptions()).into(holder.ctaIcon);
        } else {
            Glide.with(context).clear(holder.ctaIcon);
            holder.ctaIcon.setImageDrawable(null);
        }

        // The empty string overwrites a title left by a recycled row.
        if(ctaButton.description != null) {
            holder.ctaTitle.setText(ctaButton.description);
        } else {
            holder.ctaTitle.setText("");
        }


        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FunctionsGlobal.CTAOnClick(context, ctaButton, prefManager, strReq, account);
            }
        });
    }

    @Override
    public int getItemCount() {
        if (ctaButtons != null) {
            return ctaButtons.size();
        } else {
            return 0;
        }
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {

        public final TextView ctaTitle;
        public final ImageView ctaIcon;

        public ViewHolder(View v) {
            super(v);
            ctaTitle = v.findViewById(R.id.cta_title);
            ctaIcon = v.findViewById(R.id.cta_icon);
        }

    }
}
