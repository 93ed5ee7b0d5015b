/*
 * Supplies rows for a list of the partner's items, each showing title, first image, price, type
 * label and an edit button. The edit button opens the update screen with the item's component and
 * list ids, its result delivered to the product fragment passed in. Rows and the row count come
 * from the list kept in this adapter, because the super call with only context and resource starts
 * ArrayAdapter with an empty list of its own.
 */
package com.renberel.kiospasjambi.adapter.partner;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.renberel.kiospasjambi.R;
import com.renberel.kiospasjambi.act.mylist.MyListUpdateActivity;
import com.renberel.kiospasjambi.fragment.partner.PartnerInfoProductFragment;
import com.renberel.kiospasjambi.helper.PrefManager;
import com.renberel.kiospasjambi.helper.utility.ConstantRequests;
import com.renberel.kiospasjambi.helper.utility.ConstantsExtras;
import com.renberel.kiospasjambi.helper.utility.ConstantsUrl;
import com.renberel.kiospasjambi.helper.utility.CustomColor;
import com.renberel.kiospasjambi.helper.utility.FunctionsGlobal;
import com.renberel.kiospasjambi.model.Item;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Locale;

public class PartnerInfoProductAdapter extends ArrayAdapter<Item> {
    private static final String TAG = "DriverInfoWaitingAdapter";

    private Context context;
    private PartnerInfoProductFragment partnerInfoProductFragment;
    private ArrayList<Item> items;
    /**
     * Layout inflated for each new row; it must contain the image, title, detail, type and
     * edit_button ids that the holder looks up.
     */
    private int resource;
    private PrefManager prefManager;

    public static class ViewHolder {
        public final ImageView image;
        public final TextView titleText, detailText, typeText;
        public final ImageButton editButton;

        public ViewHolder(View view) {
            image = view.findViewById(R.id.image);
            titleText = view.findViewById(R.id.title);
            detailText = view.findViewById(R.id.detail);
            typeText = view.findViewById(R.id.type);
            editButton = view.findViewById(R.id.edit_button);
        }
    }

    public PartnerInfoProductAdapter(Context context, int resource, ArrayList<Item> items, PartnerInfoProductFragment partnerInfoProductFragment, PrefManager prefManager) {
        super(context, resource);
        this.context = context;
        this.resource = resource;
        this.items = items;
        this.partnerInfoProductFragment = partnerInfoProductFragment;
        this.prefManager = prefManager;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final Item item = items.get(position);

        ViewHolder holder;
        View view = convertView;
        // Inflates only when no recycled view is offered; a recycled view is reused as it stands.
        if (convertView == null) {
            view = LayoutInflater.from(getContext()).inflate(this.resource, parent, false);
        }

        // The holder is rebuilt from the view on every call rather than read back from the tag, so
        // its view lookups run each time.
        holder = new ViewHolder(view);
        view.setTag(holder);

        // set data
        holder.titleText.setText(item.title);
        // image product
        String imageProduct = ConstantsUrl.URL_ITEM_IMAGE + item.images[0];
        Glide.with(this.context)
                .load(imageProduct)
                .apply(FunctionsGlobal.defaultRequestOptions())
                .into(holder.image);
        // show price if price > 0
        if (item.price > 0 && item.type != 4) {
            holder.detailText.setVisibility(View.VISIBLE);
            holder.detailText.setText(String.format(Locale.getDefault(), "%s %s", item.currency,
                    NumberFormat.getNumberInstance(Locale.getDefault()).format(item.price)));
        } else {
            holder.detailText.setVisibility(View.GONE);
        }
        // The detail text is recoloured on every call, whether or not it is visible.
        CustomColor.changeTextColor(this.context, holder.detailText);
        // open edit view
        holder.editButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent i = new Intent(getContext(), MyListUpdateActivity.class);
                i.putExtra(ConstantsExtras.EXTRA_SELECTED_COMPONENT_ID, item.component_view_uid);
                i.putExtra(ConstantsExtras.EXTRA_SELECTED_LIST_ID, item.view_uid);
                partnerInfoProductFragment.startActivityForResult(i, ConstantRequests.REQUEST_PARTNER_VIEW_PRODUCT_UPDATE);
            }
        });
        // get type
        if (item.type == 0) holder.typeText.setText(this.context.getString(R.string.menu_tab_my_list_product));
        else if (item.type == 1) holder.typeText.setText(this.context.getString(R.string.menu_tab_my_list_service));
        else if (item.type == 2) holder.typeText.setText(this.context.getString(R.string.menu_tab_my_list_blog));
        else if (item.type == 4) holder.typeText.setText(this.context.getString(R.string.menu_tab_my_list_place));
        else if (item.type == 5) holder.typeText.setText(this.context.getString(R.string.menu_tab_my_list_digital));

        return view;
    }

    @Override
    public int getCount() {
        // The count comes from this adapter's own list, since ArrayAdapter's internal list stays
        // empty.
        return items.size();
    }

}
