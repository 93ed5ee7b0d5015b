/*
 * Binds CTAButton entries into a RecyclerView grid of card tiles, each pairing an icon with a
 * caption taken from the button's description. The image comes from a remote icon loaded with
 * Glide when the button has one, otherwise from a bundled drawable chosen by the numeric type, and
 * unmapped types get no image. Each card's background and the caption colour are then styled
 * through CustomColor. A tap passes the button, the shared PrefManager and StringRequest, and an
 * Account built from the App's balance and currency to FunctionsGlobal.CTAOnClick. The column
 * count set at construction drives both the image padding and the caption size.
 */
package com.renberel.kiospasjambi.adapter.app;

import android.content.Context;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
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

public class AppCTAGridInfoAdapter extends RecyclerView.Adapter<AppCTAGridInfoAdapter.ViewHolder> {
    /**
     * Kept by reference, so getItemCount and binding read it live; changes made by the caller need
     * an adapter notification before they show.
     */
    private final ArrayList<CTAButton> buttons;
    private final Context context;
    private final PrefManager prefManager;
    /**
     * Handed unchanged to every click handler; the adapter itself neither sends nor reads it.
     */
    private final StringRequest strReq;
    private final App app;
    /**
     * Grid column count, fixed for the adapter's life. It sets image padding (24 px up to four
     * columns, 8 px above) and caption size (smaller at exactly four, smallest above four).
     */
    private final int col_num;

    /**
     * Looks up three views once, at creation: the icon, the CardView that receives the background
     * style, and the caption.
     */
    public static class ViewHolder extends RecyclerView.ViewHolder {
        public final ImageView image;
        public final CardView listLayout;
        public final TextView titleView;

        public ViewHolder(View view) {
            super(view);
            image = view.findViewById(R.id.image);
            listLayout = view.findViewById(R.id.list_layout);
            titleView = view.findViewById(R.id.title);
        }
    }

    /**
     * Arguments are kept as given with no null checks. app is read on every bind, so it must be
     * non-null before the grid shows rows.
     */
    public AppCTAGridInfoAdapter(Context context,
                                 ArrayList<CTAButton> buttons, int col_num,
                                 App app, StringRequest strReq
    ) {
        this.context = context;
        this.buttons = buttons;
        this.col_num = col_num;
        this.app = app;
        this.strReq = strReq;
        // A single PrefManager per adapter is shared by the click handlers of all cards.
        prefManager = new PrefManager(context);
    }

    /**
     * Inflates the card layout with attachToRoot false because RecyclerView attaches the item view
     * itself.
     */
    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Inflate the custom layout
        View contactView = LayoutInflater.from(context).inflate(R.layout.list_app_cta_grid_info, parent, false);

        // Return a new holder instance
        return new ViewHolder(contactView);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, final int position) {
        // Get the data model based on position
        final CTAButton ctaButton = buttons.get(position);

        // Built anew on each bind from the App's balance_total and currency as they are at that
        // moment. It is captured by the click listener, so it must stay effectively final.
        Account account = new Account();
        account.balance_total = app.balance_total;
        account.currency = app.currency;

        // Reset because holders are recycled. A card hidden for an unmapped type would otherwise
        // keep its image hidden when rebound to a mapped one.
        holder.image.setVisibility(View.VISIBLE);

        // A non-null server icon takes priority, and the type is then not consulted for the image.
        if (ctaButton.icon != null) {
            String icon_url = ConstantsUrl.URL_COMP_ICON_CTA + ctaButton.icon;

            // The icon name is appended to the base URL as stored and loaded with the shared
            // default request options.
            Glide.with(context).load(icon_url).apply(FunctionsGlobal.defaultRequestOptions()).into(holder.image);
        } else {
            // Type codes 0 to 38 each select one bundled drawable, and the inline labels name what
            // each code is.
            if (ctaButton.type == 0) { //Whatsapp
                CustomColor.changeIconColorCustom(context, holder.image, R.drawable.ic_cta_whatsapp); //Whatsapp Config
            } else if (ctaButton.type == 1) { //Line
                CustomColor.changeIconColorCustom(context, holder.image, R.drawable.ic_cta_line); //Line Config
            } else if (ctaButton.type == 2) { //Phone
                CustomColor.changeIconColorCustom(context, holder.image, R.drawable.ic_cta_phone); //Phone Config
            } else if (ctaButton.type == 3) { //Email
                CustomColor.changeIconColorCustom(context, holder.image, R.drawable.ic_cta_email); //Email Config
            } else if (ctaButton.type == 4) { //Facebook
                CustomColor.changeIconColorCustom(context, holder.image, R.drawable.ic_cta_facebook); //Facebook Config
            } else if (ctaButton.type == 5) { //Twitter
                CustomColor.changeIconColorCustom(context, holder.image, R.drawable.ic_cta_twitter); //Twitter Config
            } else if (ctaButton.type == 6) { //Instagram
                CustomColor.changeIconColorCustom(context, holder.image, R.drawable.ic_cta_instagram); //Instagram Config
            } else if (ctaButton.type == 7) { //Link
                CustomColor.changeIconColorCustom(context, holder.image, R.drawable.ic_cta_link); //Link Config
            } else if (ctaButton.type == 8) { //Topup
                CustomColor.changeIconColorCustom(context, holder.image, R.drawable.ic_cta_topup); //Topup Config
            } else if (ctaButton.type == 9) { //Withdraw
                CustomColor.changeIconColorCustom(context, holder.image, R.drawable.ic_cta_withdraw); //Withdraw Config
            } else if (ctaButton.type == 10) { //DashboardAdmin
                CustomColor.changeIconColorCustom(context, holder.image, R.drawable.ic_cta_admin); //Admin Config
            } else if (ctaButton.type == 11) { //Product
                CustomColor.changeIconColorCustom(context, holder.image, R.drawable.ic_cta_product); //Product Config
            } else if (ctaButton.type == 12) { //NearMe
                CustomColor.changeIconColorCustom(context, holder.image, R.drawable.ic_cta_near_me); //Near Me Config
            } else if (ctaButton.type == 13) { //ProductUser
                CustomColor.changeIconColorCustom(context, holder.image, R.drawable.ic_cta_cart); //Product User Config
            } else if (ctaButton.type == 14) { //Account
                CustomColor.changeIconColorCustom(context, holder.image, R.drawable.ic_cta_account); //User Config
            } else if (ctaButton.type == 15) { //Search
                CustomColor.changeIconColorCustom(context, holder.image, R.drawable.ic_cta_search); //Search Config
            } else if (ctaButton.type == 16) { //RegisterDriver
                CustomColor.changeIconColorCustom(context, holder.image, R.drawable.ic_cta_register_driver); //Register Driver Config
            } else if (ctaButton.type == 17) { //RegisterPartner
                CustomColor.changeIconColorCustom(context, holder.image, R.drawable.ic_cta_register_partner); //Register Partner Config
            } else if (ctaButton.type == 18) { //CTAForm
                CustomColor.changeIconColorCustom(context, holder.image, R.drawable.ic_cta_form); //CTA Form Config
            } else if (ctaButton.type == 19) { //ShoppingCart
                CustomColor.changeIconColorCustom(context, holder.image, R.drawable.ic_cta_shopping); //Shopping List Config
            } else if (ctaButton.type == 20) { //Discussion
                CustomColor.changeIconColorCustom(context, holder.image, R.drawable.ic_cta_discussion); //Discussion Config
            } else if (ctaButton.type == 21) { //Balance
                CustomColor.changeIconColorCustom(context, holder.image, R.drawable.ic_cta_balance); //Balance Config
            } else if (ctaButton.type == 22) { //Message
                CustomColor.changeIconColorCustom(context, holder.image, R.drawable.ic_cta_message_list); //Message List Config
            } else if (ctaButton.type == 23) { //Profile
                CustomColor.changeIconColorCustom(context, holder.image, R.drawable.ic_cta_profile); //Profile Config
            } else if (ctaButton.type == 24) { //Address
                CustomColor.changeIconColorCustom(context, holder.image, R.drawable.ic_cta_address); //Address Config
            } else if (ctaButton.type == 25) { //Password
                CustomColor.changeIconColorCustom(context, holder.image, R.drawable.ic_cta_password); //Password Config
            } else if (ctaButton.type == 26) { //Referral
                CustomColor.changeIconColorCustom(context, holder.image, R.drawable.ic_cta_referral); //Referral Config
            } else if (ctaButton.type == 27) { //ReferralList
                CustomColor.changeIconColorCustom(context, holder.image, R.drawable.ic_cta_referral_list); //Referral List Config
            } else if (ctaButton.type == 28) { //Back
                CustomColor.changeIconColorCustom(context, holder.image, R.drawable.ic_cta_back); //Back Config
            } else if (ctaButton.type == 29) { //Logout
                CustomColor.changeIconColorCustom(context, holder.image, R.drawable.ic_cta_logout); //Logout Config
            } else if (ctaButton.type == 30) { //DriverMaps
                CustomColor.changeIconColorCustom(context, holder.image, R.drawable.ic_cta_driver_maps); //Driver Maps Config
            } else if (ctaButton.type == 31) { //DriverWaiting
                CustomColor.changeIconColorCustom(context, holder.image, R.drawable.ic_cta_driver_waiting); //Driver Waiting Config
            } else if (ctaButton.type == 32) { //DriverDone
                CustomColor.changeIconColorCustom(context, holder.image, R.drawable.ic_cta_driver_done); //Driver Done Config
            } else if (ctaButton.type == 33) { //DriverCancel
                CustomColor.changeIconColorCustom(context, holder.image, R.drawable.ic_cta_driver_cancel); //Driver Cancel Config
            } else if (ctaButton.type == 34) { //PartnerSales
                CustomColor.changeIconColorCustom(context, holder.image, R.drawable.ic_cta_partner_sales); //Partner Sales Config
            } else if (ctaButton.type == 35) { //PartnerProduct
                CustomColor.changeIconColorCustom(context, holder.image, R.drawable.ic_cta_partner_product); //Partner Product Config
            } else if (ctaButton.type == 36) { //PartnerDiscount
                CustomColor.changeIconColorCustom(context, holder.image, R.drawable.ic_cta_partner_discount); //Partner Discount Config
            } else if (ctaButton.type == 37) { //PartnerCancel
                CustomColor.changeIconColorCustom(context, holder.image, R.drawable.ic_cta_partner_cancel); //Partner Cancel Config
            } else if (ctaButton.type == 38) { //CustomerPoint
                CustomColor.changeIconColorCustom(context, holder.image, R.drawable.ic_cta_customer_point); //Customer Point Config
            } else {
                // Any other type, such as 39 or -1, drops the image from layout. The caption,
                // styling and click still apply, so the card shows only text.
                holder.image.setVisibility(View.GONE);
            }
        }

        //Set Logo Custom Config
        CustomColor.changeBackgroundColorCustomCircle(context, holder.listLayout, 10);
        // Caption colour is applied on every bind, together with the card background just above.
        CustomColor.changeTextColorFont(context, holder.titleView); //Text Title

        // Set item views based on your views and data model
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The tap's behaviour lives entirely in CTAOnClick. This adapter only passes the
                // button bound here and the Account captured above.
                FunctionsGlobal.CTAOnClick(context,
                        ctaButton, prefManager, strReq,
                        account
                );
            }
        });

        // Clearing with null when there is no description matters for recycled holders, which
        // would otherwise keep the previous button's caption.
        if (ctaButton.description != null) {
            holder.titleView.setText(ctaButton.description);
        } else {
            holder.titleView.setText(null);
        }

        // setPadding takes pixels. A remote icon gets none, while bundled drawables get 24 px per
        // side at col_num 4 or less and 8 px per side at 5 or more. For example, col_num 4 with no
        // icon gives 24 px.
        if (ctaButton.icon != null) {
            holder.image.setPadding(0,0,0,0);
        } else if (col_num <= 4) {
            holder.image.setPadding(24,24,24,24);
        } else {
            holder.image.setPadding(8,8,8,8);
        }

        //Smaller title text for 4 or more columns
        if (col_num == 4) {
            // getDimension returns a pixel value already scaled for the screen, so the size is set
            // in COMPLEX_UNIT_PX to avoid scaling it a second time. Exactly four columns use
            // text_size_very_small.
            holder.titleView.setTextSize(TypedValue.COMPLEX_UNIT_PX, context.getResources().getDimension(R.dimen.text_size_very_small));
        } else if (col_num > 4) {
            // Five or more columns use text_size_xvery_small. Below four columns the layout's own
            // size is left alone, which stays consistent across recycling because col_num never
            // changes for this adapter.
            holder.titleView.setTextSize(TypedValue.COMPLEX_UNIT_PX, context.getResources().getDimension(R.dimen.text_size_xvery_small));
        }
    }

    @Override
    public int getItemCount() {
        // Reads the live list size; an empty list gives an empty grid.
        return buttons.size();
    }
}
