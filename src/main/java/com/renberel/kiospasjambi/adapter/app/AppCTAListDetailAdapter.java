/*
 * Binds a list of CTAButton records into rows, each with an icon, a title line and a value line,
 * and sends every tap to FunctionsGlobal.CTAOnClick. The constructor takes the buttons, the owning
 * App and a shared StringRequest, and builds one PrefManager that every row's click handler
 * reuses. For each row, onBindViewHolder may start a remote icon load, then picks a bundled
 * drawable from the button's numeric type and applies theme colors. It then fills the two text
 * views in one of two layouts, depending on whether the type is 7 or below.
 */
package com.renberel.kiospasjambi.adapter.app;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.toolbox.StringRequest;
import com.bumptech.glide.Glide;
import com.renberel.kiospasjambi.R;
import com.renberel.kiospasjambi.helper.PrefManager;
import com.renberel.kiospasjambi.helper.utility.ConstantsUrl;
import com.renberel.kiospasjambi.helper.utility.CustomColor;
import com.renberel.kiospasjambi.helper.utility.FunctionsGlobal;
import com.renberel.kiospasjambi.model.Account;
import com.renberel.kiospasjambi.model.App;
import com.renberel.kiospasjambi.model.CTAButton;

import java.util.ArrayList;

public class AppCTAListDetailAdapter extends RecyclerView.Adapter<AppCTAListDetailAdapter.ViewHolder>
{
    private final Context context;
    /**
     * Backing list. Its size is the item count and each bind position indexes it directly, so it
     * must not be null.
     */
    private final ArrayList<CTAButton> buttons;
    /**
     * Source of the balance and currency copied into the Account that each row's click handler
     * receives.
     */
    private final App app;
    /**
     * Passed unchanged into every CTAOnClick call; this adapter never sends it itself.
     */
    private final StringRequest strReq;
    /**
     * Created once in the constructor from the given context, not on each bind, and shared by all
     * rows.
     */
    private final PrefManager prefManager;

    public static class ViewHolder extends RecyclerView.ViewHolder
    {
        public final ImageView image;
        public final TextView titleView;
        public final TextView valueView;
        public final RelativeLayout listLayout;

        public ViewHolder(View itemView)
        {
            super(itemView);
            image = itemView.findViewById(R.id.image);
            titleView = itemView.findViewById(R.id.title);
            valueView = itemView.findViewById(R.id.value);
            listLayout = itemView.findViewById(R.id.list_layout);
        }
    }

    public AppCTAListDetailAdapter(Context context, ArrayList<CTAButton> buttons, App app, StringRequest strReq) {
        this.context = context;
        this.buttons = buttons;
        this.app = app;
        this.strReq = strReq;
        this.prefManager = new PrefManager(this.context);
    }

    @Override
    public AppCTAListDetailAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(context);

        View view = inflater.inflate(R.layout.list_app_cta_list_detail, parent, false);

        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ViewHolder viewHolder, int i) {
        // RecyclerView only binds positions from 0 to getItemCount()-1, so this lookup stays
        // within the list.
        CTAButton ctaButton = this.buttons.get(i);

        // Each bind builds a new Account holding only balance_total and currency from the App. The
        // click listener captures this instance, so each row carries the values as they were when
        // it was bound.
        Account account = new Account();
        account.balance_total = app.balance_total;
        account.currency = app.currency;

        // The remote icon is requested only when an icon name is present. The URL is the fixed
        // base URL_COMP_ICON_CTA with the name appended.
        if(ctaButton.icon != null) {
            String urlImage = ConstantsUrl.URL_COMP_ICON_CTA + ctaButton.icon;
            Glide.with(context).load(urlImage).apply(FunctionsGlobal.defaultRequestOptions()).into(viewHolder.image);
        }

        // The type picks a bundled drawable, which is passed with the image view to
        // CustomColor.changeIconColorCustom; this runs after any Glide request above has been
        // started. A type outside 0 to 38, including a negative one, hides the image view instead,
        // so for example type 39 gives a text-only row.
        viewHolder.image.setVisibility(View.VISIBLE);
        if(ctaButton.type == 0)           CustomColor.changeIconColorCustom(context,viewHolder.image, R.drawable.ic_cta_whatsapp);
        else if(ctaButton.type == 1)      CustomColor.changeIconColorCustom(context,viewHolder.image, R.drawable.ic_cta_line);
        else if(ctaButton.type == 2)      CustomColor.changeIconColorCustom(context,viewHolder.image, R.drawable.ic_cta_phone);
        else if(ctaButton.type == 3)      CustomColor.changeIconColorCustom(context,viewHolder.image, R.drawable.ic_cta_email);
        else if(ctaButton.type == 4)      CustomColor.changeIconColorCustom(context,viewHolder.image, R.drawable.ic_cta_facebook);
        else if(ctaButton.type == 5)      CustomColor.changeIconColorCustom(context,viewHolder.image, R.drawable.ic_cta_twitter);
        else if(ctaButton.type == 6)      CustomColor.changeIconColorCustom(context,viewHolder.image, R.drawable.ic_cta_instagram);
        else if(ctaButton.type == 7)      CustomColor.changeIconColorCustom(context,viewHolder.image, R.drawable.ic_cta_link);
        else if(ctaButton.type == 8)      CustomColor.changeIconColorCustom(context,viewHolder.image, R.drawable.ic_cta_topup);
        else if(ctaButton.type == 9)      CustomColor.changeIconColorCustom(context,viewHolder.image, R.drawable.ic_cta_withdraw);
        else if(ctaButton.type == 10)     CustomColor.changeIconColorCustom(context,viewHolder.image, R.drawable.ic_cta_admin);
        else if(ctaButton.type == 11)     CustomColor.changeIconColorCustom(context,viewHolder.image, R.drawable.ic_cta_product);
        else if(ctaButton.type == 12)     CustomColor.changeIconColorCustom(context,viewHolder.image, R.drawable.ic_cta_near_me);
        else if(ctaButton.type == 13)     CustomColor.changeIconColorCustom(context,viewHolder.image, R.drawable.ic_cta_cart);
        else if(ctaButton.type == 14)     CustomColor.changeIconColorCustom(context,viewHolder.image, R.drawable.ic_cta_account);
        else if(ctaButton.type == 15)     CustomColor.changeIconColorCustom(context,viewHolder.image, R.drawable.ic_cta_search);
        else if(ctaButton.type == 16)     CustomColor.changeIconColorCustom(context,viewHolder.image, R.drawable.ic_cta_register_driver);
        else if(ctaButton.type == 17)     CustomColor.changeIconColorCustom(context,viewHolder.image, R.drawable.ic_cta_register_partner);
        else if(ctaButton.type == 18)     CustomColor.changeIconColorCustom(context,viewHolder.image, R.drawable.ic_cta_form);
        else if(ctaButton.type == 19)     CustomColor.changeIconColorCustom(context,viewHolder.image, R.drawable.ic_cta_shopping);
        else if(ctaButton.type == 20)     CustomColor.changeIconColorCustom(context,viewHolder.image, R.drawable.ic_cta_discussion);
        else if(ctaButton.type == 21)     CustomColor.changeIconColorCustom(context,viewHolder.image, R.drawable.ic_cta_balance);
        else if(ctaButton.type == 22)     CustomColor.changeIconColorCustom(context,viewHolder.image, R.drawable.ic_cta_message_list);
        else if(ctaButton.type == 23)     CustomColor.changeIconColorCustom(context,viewHolder.image, R.drawable.ic_cta_profile);
        else if(ctaButton.type == 24)     CustomColor.changeIconColorCustom(context,viewHolder.image, R.drawable.ic_cta_address);
        else if(ctaButton.type == 25)     CustomColor.changeIconColorCustom(context,viewHolder.image, R.drawable.ic_cta_password);
        else if(ctaButton.type == 26)     CustomColor.changeIconColorCustom(context,viewHolder.image, R.drawable.ic_cta_referral);
        else if(ctaButton.type == 27)     CustomColor.changeIconColorCustom(context,viewHolder.image, R.drawable.ic_cta_referral_list);
        else if(ctaButton.type == 28)     CustomColor.changeIconColorCustom(context,viewHolder.image, R.drawable.ic_cta_back);
        else if(ctaButton.type == 29)     CustomColor.changeIconColorCustom(context,viewHolder.image, R.drawable.ic_cta_logout);
        else if(ctaButton.type == 30)     CustomColor.changeIconColorCustom(context,viewHolder.image, R.drawable.ic_cta_driver_maps);
        else if(ctaButton.type == 31)     CustomColor.changeIconColorCustom(context,viewHolder.image, R.drawable.ic_cta_driver_waiting);
        else if(ctaButton.type == 32)     CustomColor.changeIconColorCustom(context,viewHolder.image, R.drawable.ic_cta_driver_done);
        else if(ctaButton.type == 33)     CustomColor.changeIconColorCustom(context,viewHolder.image, R.drawable.ic_cta_driver_cancel);
        else if(ctaButton.type == 34)     CustomColor.changeIconColorCustom(context,viewHolder.image, R.drawable.ic_cta_partner_sales);
        else if(ctaButton.type == 35)     CustomColor.changeIconColorCustom(context,viewHolder.image, R.drawable.ic_cta_partner_product);
        else if(ctaButton.type == 36)     CustomColor.changeIconColorCustom(context,viewHolder.image, R.drawable.ic_cta_partner_discount);
        else if(ctaButton.type == 37)     CustomColor.changeIconColorCustom(context,viewHolder.image, R.drawable.ic_cta_partner_cancel);
        else if(ctaButton.type == 38)     CustomColor.changeIconColorCustom(context,viewHolder.image, R.drawable.ic_cta_customer_point);
        else  viewHolder.image.setVisibility(View.GONE);

        // Background and text colors are applied on every bind and are the same for every row,
        // whatever the button's type.
        CustomColor.changeBackgroundColorCustomCircle(context, viewHolder.listLayout, 10);
        CustomColor.changeTextColorFont(context, viewHolder.titleView);
        CustomColor.changeTextColorFont(context, viewHolder.valueView);

        viewHolder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // A tap hands this row's button, the adapter's PrefManager and StringRequest, and
                // the Account built above to the shared helper. What the tap actually does is
                // decided there from the button.
                FunctionsGlobal.CTAOnClick(context, ctaButton, prefManager, strReq, account);
            }
        });

        // Types 7 and below, including negative ones, show the description as the title and the
        // value on the second line. A null description hides the title, and a null value clears
        // the second line. For example, type 3 with a description and a null value shows the title
        // above an empty line.
        if(ctaButton.type <= 7) {
            if (ctaButton.description != null) {
                viewHolder.titleView.setText(ctaButton.description);
                viewHolder.titleView.setVisibility(View.VISIBLE);
            } else
                viewHolder.titleView.setVisibility(View.GONE);

            if (ctaButton.value != null)
                viewHolder.valueView.setText(ctaButton.value);
            else
                viewHolder.valueView.setText(null);
        } else {
            // Types above 7 show only the description, which moves into the value view while the
            // title is hidden. Without a description the value line is cleared and the title
            // view's visibility is left unchanged.
            if (ctaButton.description != null) {
                viewHolder.valueView.setText(ctaButton.description);
                viewHolder.titleView.setVisibility(View.GONE);
            } else {
                viewHolder.valueView.setText(null);
            }
        }
    }

    @Override
    public int getItemCount() {
        // The count follows the list size, so an empty list shows no rows.
        return this.buttons.size();
    }
}
