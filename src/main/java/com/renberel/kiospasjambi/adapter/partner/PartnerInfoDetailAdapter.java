/*
 * Fills recycler rows with partner entries, each showing a rounded image, the title, a
 * struck-through earlier price, the current price and a button that opens the item view screen.
 * Either price is hidden when it is zero or when the entry's type is 4. The button label comes
 * from the entry's own text or, when that is empty, from whether the entry can be bought.
 */
package com.renberel.kiospasjambi.adapter.partner;

import android.content.Context;
import android.content.Intent;
import android.graphics.Paint;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.bitmap.RoundedCorners;
import com.bumptech.glide.request.RequestOptions;
import com.renberel.kiospasjambi.R;
import com.renberel.kiospasjambi.act.item.ItemViewActivity;
import com.renberel.kiospasjambi.helper.utility.ConstantRequests;
import com.renberel.kiospasjambi.helper.utility.ConstantsExtras;
import com.renberel.kiospasjambi.helper.utility.ConstantsUrl;
import com.renberel.kiospasjambi.helper.utility.CustomColor;
import com.renberel.kiospasjambi.model.Partner;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Locale;

public class PartnerInfoDetailAdapter extends RecyclerView.Adapter<PartnerInfoDetailAdapter.ViewHolder> {

    /**
     * Used to inflate rows, load images and read strings, and on click cast to AppCompatActivity
     * to start the item view, so it must be an AppCompatActivity or the click throws
     * ClassCastException.
     */
    private final Context context;
    private final ArrayList<Partner> partners;

    public static class ViewHolder extends RecyclerView.ViewHolder {
        public final ImageView image;
        public final TextView titleView, priceBeforeView, priceView;
        public final Button detailButton;

        public ViewHolder(View view) {
            super(view);
            image = view.findViewById(R.id.image);
            titleView = view.findViewById(R.id.title);
            priceBeforeView = view.findViewById(R.id.price_before);
            priceView = view.findViewById(R.id.price);
            detailButton = view.findViewById(R.id.detail_button);
        }
    }

    public PartnerInfoDetailAdapter(Context context, ArrayList<Partner> partners) {
        this.context = context;
        this.partners = partners;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(this.context).inflate(R.layout.list_partner_info_detail, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        final Partner partner = partners.get(position);

        // image
        String imageUrl = ConstantsUrl.URL_ITEM_IMAGE + partner.image;
        Glide.with(this.context)
                .load(imageUrl)
                .apply(RequestOptions.bitmapTransform(new RoundedCorners(15)))
                .into(holder.image);
        holder.titleView.setText(partner.title);
        // price
        holder.priceBeforeView.setPaintFlags(holder.priceBeforeView.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
        // The currency comes first, then the number grouped for the device locale, e.g. currency
        // "Rp" and price_before 15000 in an English locale gives "Rp 15,000".
        holder.priceBeforeView.setText(String.format(
                Locale.getDefault(),
                partner.currency + " %s",
                NumberFormat.getNumberInstance(Locale.getDefault()).format(partner.price_before)
        ));
        holder.priceView.setText(String.format(
                Locale.getDefault(),
                partner.currency + " %s",
                NumberFormat.getNumberInstance(Locale.getDefault()).format(partner.price)
        ));
        // Both branches set visibility explicitly because holders are reused; a row hidden for one
        // entry must be shown again when rebound to a priced one.
        if (partner.price_before == 0 || partner.type == 4) holder.priceBeforeView.setVisibility(View.GONE);
        else holder.priceBeforeView.setVisibility(View.VISIBLE);
        if (partner.price == 0 || partner.type == 4) holder.priceView.setVisibility(View.GONE);
        else holder.priceView.setVisibility(View.VISIBLE);

        // detail button
        if ( partner.text_buy != null && partner.text_buy.length() > 0 ) {
            holder.detailButton.setText(partner.text_buy);
        } else {
            if ( partner.purchasable == 1 ) {
                holder.detailButton.setText(context.getString(R.string.list_partner_info_detail_detail_button_buy));
            } else {
                holder.detailButton.setText(context.getString(R.string.list_partner_info_detail_detail_button));
            }
        }
        // The listener is replaced on every bind so it captures this position's partner, not one
        // from an earlier use of the holder.
        holder.detailButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent(context, ItemViewActivity.class);
                // The result for this request code goes to the hosting activity, since the
                // activity itself starts the screen.
                i.putExtra(ConstantsExtras.EXTRA_SELECTED_LIST_VIEW_ID, partner.view_uid);
                ((AppCompatActivity) context).startActivityForResult(i, ConstantRequests.REQUEST_ITEM_VIEW);
            }
        });

        // The button background is recoloured with radius 15 on every bind, after its label is
        // set.
        CustomColor.changeBackgroundColorCustomCircle(context, holder.detailButton, 15);
    }

    @Override
    public int getItemCount() {
        return partners.size();
    }

}
