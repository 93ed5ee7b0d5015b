/*
 * Lists sub-menu items inside a dialog, each with a circular icon loaded by URL, and highlights
 * the item at selectedPosition. The edit icon on the highlighted row opens MyListUpdateActivity,
 * and its result returns to the fragment. Tapping a row moves the highlight and reports the new
 * index to the fragment. It then clears the fragment's products, reloads them for that item's
 * view_uid and dismisses the dialog. selectedPosition starts from the constructor argument and
 * changes only through row taps.
 */
package com.renberel.kiospasjambi.adapter.partner;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.drawable.RoundedBitmapDrawable;
import androidx.core.graphics.drawable.RoundedBitmapDrawableFactory;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.BitmapImageViewTarget;
import com.renberel.kiospasjambi.R;
import com.renberel.kiospasjambi.act.mylist.MyListUpdateActivity;
import com.renberel.kiospasjambi.fragment.partner.PartnerInfoProductFragment;
import com.renberel.kiospasjambi.helper.utility.ConstantRequests;
import com.renberel.kiospasjambi.helper.utility.ConstantsExtras;
import com.renberel.kiospasjambi.helper.utility.ConstantsUrl;
import com.renberel.kiospasjambi.helper.utility.CustomColor;
import com.renberel.kiospasjambi.helper.utility.FunctionsGlobal;
import com.renberel.kiospasjambi.model.Item;
import com.renberel.kiospasjambi.widget.dialog.SubMenuDialog;

import java.util.ArrayList;

public class PartnerInfoSubMenuAdapter extends RecyclerView.Adapter<PartnerInfoSubMenuAdapter.ViewHolder> {

    private final ArrayList<Item> items;
    /**
     * Index of the highlighted row. A value outside 0..size-1, such as -1, highlights no row.
     */
    private int selectedPosition;
    private final Context context;

    private final PartnerInfoProductFragment fragment;
    private final SubMenuDialog dialog;

    public PartnerInfoSubMenuAdapter(Context context, ArrayList<Item> items,
                                     int selectedPosition,
                                     PartnerInfoProductFragment fragment,
                                     SubMenuDialog dialog) {

        this.context = context;
        this.items = items;
        this.selectedPosition = selectedPosition;
        this.fragment = fragment;
        this.dialog = dialog;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int viewType) {
        LayoutInflater layoutInflater = LayoutInflater.from(context);
        View view = layoutInflater.inflate(R.layout.list_partner_sub_menu, viewGroup, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull final ViewHolder viewHolder, int position) {

        final Item item = items.get(position);
        viewHolder.titleSubMenu.setText(item.title);

        if (item != null) {

            // Built by appending the item's image name to the base URL constant.
            String image_url = ConstantsUrl.URL_ITEM_IMAGE + item.image;

            // Loaded as a bitmap so it can be wrapped in a RoundedBitmapDrawable. The overridden
            // setResource replaces the target's default bitmap handling.
            Glide.with(context).asBitmap()
                    .load(image_url)
                    .apply(FunctionsGlobal.centerCropRequestOptions())
                    .into(new BitmapImageViewTarget(viewHolder.iconSubMenu) {
                        @Override
                        protected void setResource(Bitmap resource) {
                            // When Glide passes null, the view is left unchanged.
                            if (resource != null) {
                                RoundedBitmapDrawable circularBitmapDrawable =
                                        RoundedBitmapDrawableFactory.create(context.getResources(), resource);
                                circularBitmapDrawable.setCircular(true);
                                viewHolder.iconSubMenu.setImageDrawable(circularBitmapDrawable);
                            }
                        }
                    });

            // Both branches set every styled property, because recycled holders keep the styling
            // of the row they last showed. INVISIBLE, not GONE, keeps the edit button's space, so
            // titles line up across rows.
            if (selectedPosition == position) {
                CustomColor.changeBackgroundColorCustomOutlineCircle(context, viewHolder.itemView, 10);
                CustomColor.changeTextColor(context, viewHolder.titleSubMenu);
                viewHolder.editButton.setVisibility(View.VISIBLE);
            } else {
                viewHolder.itemView.setBackgroundColor(Color.WHITE);
                viewHolder.titleSubMenu.setTextColor(ContextCompat.getColor(context, R.color.colorBlack));
                viewHolder.editButton.setVisibility(View.INVISIBLE);
            }

            // The message line is hidden for every item bound here.
            viewHolder.messageSubMenu.setVisibility(View.GONE);

        }

        // Since the message is hidden, the title is centred vertically; -1 is RelativeLayout.TRUE.
        if (viewHolder.messageSubMenu.getVisibility() == View.GONE) {
            RelativeLayout.LayoutParams lps = (RelativeLayout.LayoutParams) viewHolder.titleSubMenu.getLayoutParams();
            lps.addRule(RelativeLayout.CENTER_VERTICAL, -1);
            viewHolder.titleSubMenu.setLayoutParams(lps);
        }

        viewHolder.editButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The request code lets the fragment recognise this activity's result; the extras
                // identify the component and the list to update.
                Intent intent = new Intent(context, MyListUpdateActivity.class);
                intent.putExtra(ConstantsExtras.EXTRA_SELECTED_COMPONENT_ID, item.component_view_uid);
                intent.putExtra(ConstantsExtras.EXTRA_SELECTED_LIST_ID, item.view_uid);
                fragment.startActivityForResult(intent, ConstantRequests.REQUEST_PARTNER_VIEW_SUB_MENU_UPDATE);
            }
        });

        viewHolder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // The old row is refreshed first to clear its highlight, then the new one to draw
                // it. getAdapterPosition gives the holder's current index, which can differ from
                // the bind-time position after items move. It returns RecyclerView.NO_POSITION
                // (-1) when the holder is unbound.
                notifyItemChanged(selectedPosition);
                selectedPosition = viewHolder.getAdapterPosition();
                notifyItemChanged(selectedPosition);

                // Order within the fragment: record the index, empty the product list, then load
                // products for the chosen item with an empty second argument.
                fragment.selectedSubMenu(selectedPosition);
                fragment.clearProduct();
                fragment.viewListProduct(item.view_uid, "");

                // Dismissed only after the fragment has been updated.
                dialog.dismiss();
            }
        });

    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {

        public final ImageView iconSubMenu;
        public final TextView titleSubMenu, messageSubMenu;
        public final ImageView editButton;
        public final RelativeLayout listLayout;

        public ViewHolder(View view) {
            super(view);

            iconSubMenu = view.findViewById(R.id.icon_sub_menu);
            titleSubMenu = view.findViewById(R.id.title_sub_menu);
            messageSubMenu = view.findViewById(R.id.message_sub_menu);
            editButton = view.findViewById(R.id.edit_sub_menu);
            listLayout = view.findViewById(R.id.list_layout);
        }
    }

}
