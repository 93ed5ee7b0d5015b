/*
 * Lists admin product menu entries as rows with an icon and a name, and forwards a tapped entry to
 * the AdminMenuDialog. onBindViewHolder loads each icon from URL_COMP_ICON plus the product's
 * icon, drawn with fit-center and corners rounded by a 10-pixel radius. It then sets a click
 * listener that hands the row's view_uid, position and name to the dialog's loadListProduct, so
 * the dialog, not the fragment, reacts to taps.
 */
package com.renberel.kiospasjambi.adapter.admin;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.bitmap.RoundedCorners;
import com.bumptech.glide.request.RequestOptions;
import com.renberel.kiospasjambi.R;
import com.renberel.kiospasjambi.fragment.admin.AdminInfoProductFragment;
import com.renberel.kiospasjambi.helper.utility.ConstantsUrl;
import com.renberel.kiospasjambi.model.AdminProduct;
import com.renberel.kiospasjambi.widget.dialog.AdminMenuDialog;

import java.util.ArrayList;

public class AdminMenuProductAdapter extends RecyclerView.Adapter<AdminMenuProductAdapter.ViewHolder> {

    private final ArrayList<AdminProduct> adminProducts;
    private final Context context;
    private final AdminInfoProductFragment fragment;
    /**
     * Receiver of every row tap; being public and final, it is fixed at construction and can be
     * read from outside the adapter.
     */
    public final AdminMenuDialog dialog;

    public AdminMenuProductAdapter(Context context, ArrayList<AdminProduct> adminProducts, AdminInfoProductFragment fragment, AdminMenuDialog dialog) {
        this.context = context;
        this.adminProducts = adminProducts;
        this.fragment = fragment;
        this.dialog = dialog;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(context);
        View contactView = inflater.inflate(R.layout.list_admin_menu, parent, false);
        return new ViewHolder(contactView);
    }

    @Override
    public void onBindViewHolder(@NonNull final ViewHolder holder, final int position) {
        final AdminProduct adminProduct = adminProducts.get(position);

        // icon
        String imageUrl = ConstantsUrl.URL_COMP_ICON + adminProduct.icon;
        Glide.with(context)
                .load(imageUrl)
                .fitCenter()
                .apply(RequestOptions.bitmapTransform(new RoundedCorners(10)))
                .into(holder.iconMenu);

        // name
        holder.nameMenu.setText(adminProduct.name);

        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The position passed is the index captured when this row was bound, not re-read
                // at click time, so it matches the list order as of the last bind; for example a
                // product bound at index 3 sends 3 even if items ahead of it were later removed
                // without a rebind.
                dialog.loadListProduct(adminProduct.view_uid, position, adminProduct.name);
            }
        });
    }

    @Override
    public int getItemCount() {
        return adminProducts.size();
    }

    /**
     * Holds the icon and name views, found once when the row layout is inflated, so each bind only
     * sets their content.
     */
    public static class ViewHolder extends RecyclerView.ViewHolder {
        public final ImageView iconMenu;
        public final TextView nameMenu;
        public ViewHolder(View contactView) {
            super(contactView);
            iconMenu = contactView.findViewById(R.id.icon_menu);
            nameMenu = contactView.findViewById(R.id.name_menu);
        }
    }
}
