/*
 * Shows PPOB line items as rows with an image and a name, and opens a category-specific fragment
 * when a row is tapped. onBindViewHolder fills each row from a ComponentLinePPOB and installs a
 * click listener. The listener uses the item's category, from 0 to 5, to pick one of six fragment
 * classes. It packs the adapter-wide view_uid, phone and discount_flag, plus some per-item fields,
 * into a Bundle. It then adds that fragment on top of R.id.container in the hosting activity, with
 * a back-stack entry. Items with any other category are displayed, but tapping them does nothing.
 */
package com.renberel.kiospasjambi.adapter.component;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.bitmap.RoundedCorners;
import com.bumptech.glide.request.RequestOptions;
import com.renberel.kiospasjambi.R;
import com.renberel.kiospasjambi.fragment.component.ComponentPPOBBillFragment;
import com.renberel.kiospasjambi.fragment.component.ComponentPPOBCreditFragment;
import com.renberel.kiospasjambi.fragment.component.ComponentPPOBDataPlanFragment;
import com.renberel.kiospasjambi.fragment.component.ComponentPPOBDigitalPaymentFragment;
import com.renberel.kiospasjambi.fragment.component.ComponentPPOBGamesFragment;
import com.renberel.kiospasjambi.fragment.component.ComponentPPOBPrepaidFragment;
import com.renberel.kiospasjambi.helper.utility.ConstantsUrl;
import com.renberel.kiospasjambi.model.ComponentLinePPOB;

import java.util.ArrayList;

public class ComponentPPOBLinesAdapter extends RecyclerView.Adapter<ComponentPPOBLinesAdapter.ViewHolder> {

    /**
     * Keys under which values are stored in each Bundle. Changing a string changes the key that
     * the opened fragment gets the value under.
     */
    private static final String TAG_COLUMN = "column";
    private static final String TAG_CATEGORY = "category";
    private static final String TAG_INPUT = "input";
    private static final String TAG_LABEL = "label";
    private static final String TAG_IMAGE = "image";
    private static final String TAG_CODE = "code";
    private static final String TAG_NAME = "name";
    private static final String TAG_VIEW_UID = "view_uid";
    private static final String TAG_PHONE = "phone";
    private static final String TAG_DISCOUNT_FLAG = "discount_flag";


    private final Context context;
    private final ArrayList<ComponentLinePPOB> linePPOB;
    /**
     * Supplies the support FragmentManager used by the click handler. context is used only for
     * inflation and Glide.
     */
    private final FragmentActivity activity;
    /**
     * view_uid and discount_flag go into the Bundle of every branch. phone goes only into
     * categories 0, 1 and 2.
     */
    private final String view_uid;
    private final String phone;
    private final int discount_flag;

    /**
     * The list reference is stored, not copied. Later edits to it show up in getItemCount and
     * binding once the adapter is notified.
     */
    public ComponentPPOBLinesAdapter(Context context, ArrayList<ComponentLinePPOB> linePPOB, FragmentActivity activity, String view_uid, String phone, int discount_flag) {
        this.context = context;
        this.linePPOB = linePPOB;
        this.activity = activity;
        this.view_uid = view_uid;
        this.phone = phone;
        this.discount_flag = discount_flag;

    }

    @NonNull
    @Override
    public ComponentPPOBLinesAdapter.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        LayoutInflater layoutInflater = LayoutInflater.from(context);
        // attachToRoot is false because RecyclerView attaches the row itself. The parent is still
        // passed so the layout's root parameters are resolved.
        View listItem = layoutInflater.inflate(R.layout.list_lines_ppob, parent, false);
        return new ComponentPPOBLinesAdapter.ViewHolder(listItem);
    }

    @Override
    public void onBindViewHolder(@NonNull ComponentPPOBLinesAdapter.ViewHolder holder, int position) {
        final ComponentLinePPOB componentLinePPOB = linePPOB.get(position);
        holder.nameView.setText(componentLinePPOB.name);
        // image holds only the part appended to the URL_ITEM_IMAGE prefix. Nothing is inserted
        // between the two.
        final String url = ConstantsUrl.URL_ITEM_IMAGE + componentLinePPOB.image;
        Glide.with(context)
                .load(url)
                .apply(RequestOptions.bitmapTransform(new RoundedCorners(10)))
                .into(holder.image);

        // The listener captures the item bound here. A recycled row gets a new listener on its
        // next bind, so taps always act on the currently shown item.
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Category 0 opens the credit fragment with five values: view_uid, phone,
                // discount_flag, column and category.
                if (componentLinePPOB.category == 0) {
                    FragmentManager manager = activity.getSupportFragmentManager();
                    FragmentTransaction ft = manager.beginTransaction();
                    Bundle args = new Bundle();
                    args.putString(TAG_VIEW_UID, view_uid);
                    args.putString(TAG_PHONE, phone);
                    args.putInt(TAG_DISCOUNT_FLAG, discount_flag);
                    args.putInt(TAG_COLUMN, componentLinePPOB.column);
                    args.putInt(TAG_CATEGORY, componentLinePPOB.category);
                    Fragment fragment = new ComponentPPOBCreditFragment();
                    // The first two animations run when this fragment is added. The last two run
                    // when Back pops the transaction.
                    ft.setCustomAnimations(R.anim.basic_animation_enter, R.anim.basic_animation_leave, R.anim.basic_animation_leave_back, R.anim.basic_animation_enter_back);
                    // add keeps whatever fragment is already in the container underneath the new
                    // one, instead of removing it.
                    ft.add(R.id.container, fragment);
                    // The entry is named by the fragment's class name. Pressing Back reverses this
                    // transaction and removes the added fragment.
                    ft.addToBackStack(fragment.getClass().getName());
                    ft.commit();
                    fragment.setArguments(args);
                } else if (componentLinePPOB.category == 1) {
                    FragmentManager manager = activity.getSupportFragmentManager();
                    FragmentTransaction ft = manager.beginTransaction();
                    Bundle args = new Bundle();

                    args.putString(TAG_VIEW_UID, view_uid);
                    args.putString(TAG_PHONE, phone);
                    args.putInt(TAG_DISCOUNT_FLAG, discount_flag);
                    args.putInt(TAG_COLUMN, componentLinePPOB.column);
                    args.putInt(TAG_CATEGORY, componentLinePPOB.category);

                    Fragment fragment = new ComponentPPOBDataPlanFragment();
                    ft.setCustomAnimations(R.anim.basic_animation_enter, R.anim.basic_animation_leave, R.anim.basic_animation_leave_back, R.anim.basic_animation_enter_back);
                    ft.add(R.id.container, fragment);
                    ft.addToBackStack(fragment.getClass().getName());
                    ft.commit();
                    fragment.setArguments(args);
                } else if (componentLinePPOB.category == 2) {
                    FragmentManager manager = activity.getSupportFragmentManager();
                    FragmentTransaction ft = manager.beginTransaction();
                    Bundle args = new Bundle();

                    args.putString(TAG_VIEW_UID, view_uid);
                    args.putInt(TAG_CATEGORY, componentLinePPOB.category);
                    args.putString(TAG_CODE, componentLinePPOB.code);
                    args.putInt(TAG_COLUMN, componentLinePPOB.column);
                    args.putInt(TAG_DISCOUNT_FLAG, discount_flag);
                    args.putString(TAG_PHONE, phone);

                    Fragment fragment = new ComponentPPOBDigitalPaymentFragment();
                    ft.setCustomAnimations(R.anim.basic_animation_enter, R.anim.basic_animation_leave, R.anim.basic_animation_leave_back, R.anim.basic_animation_enter_back);
                    ft.add(R.id.container, fragment);
                    ft.addToBackStack(fragment.getClass().getName());
                    ft.commit();
                    fragment.setArguments(args);
                } else if (componentLinePPOB.category == 3) {
                    FragmentManager manager = activity.getSupportFragmentManager();
                    FragmentTransaction ft = manager.beginTransaction();
                    Bundle args = new Bundle();

                    args.putString(TAG_VIEW_UID, view_uid);
                    args.putString(TAG_NAME, componentLinePPOB.name);
                    args.putInt(TAG_COLUMN, componentLinePPOB.column);
                    args.putInt(TAG_CATEGORY, componentLinePPOB.category);
                    args.putInt(TAG_DISCOUNT_FLAG, discount_flag);

                    Fragment fragment = new ComponentPPOBGamesFragment();
                    ft.setCustomAnimations(R.anim.basic_animation_enter, R.anim.basic_animation_leave, R.anim.basic_animation_leave_back, R.anim.basic_animation_enter_back);
                    ft.add(R.id.container, fragment);
                    ft.addToBackStack(fragment.getClass().getName());
                    ft.commit();
                    fragment.setArguments(args);
                } else if (componentLinePPOB.category == 4) {
                    FragmentManager manager = activity.getSupportFragmentManager();
                    FragmentTransaction ft = manager.beginTransaction();
                    Bundle args = new Bundle();

                    args.putString(TAG_VIEW_UID, view_uid);
                    args.putString(TAG_NAME, componentLinePPOB.name);
                    args.putInt(TAG_INPUT, componentLinePPOB.input);
                    args.putString(TAG_LABEL, componentLinePPOB.label);
                    args.putString(TAG_IMAGE, componentLinePPOB.image);
                    args.putInt(TAG_CATEGORY, componentLinePPOB.category);
                    args.putString(TAG_CODE, componentLinePPOB.code);
                    args.putInt(TAG_DISCOUNT_FLAG, discount_flag);


                    Fragment fragment = new ComponentPPOBBillFragment();
                    ft.setCustomAnimations(R.anim.basic_animation_enter, R.anim.basic_animation_leave, R.anim.basic_animation_leave_back, R.anim.basic_animation_enter_back);
                    ft.add(R.id.container, fragment);
                    ft.addToBackStack(fragment.getClass().getName());
                    ft.commit();
                    fragment.setArguments(args);
                } else if (componentLinePPOB.category == 5) {

                    FragmentManager manager = activity.getSupportFragmentManager();
                    FragmentTransaction ft = manager.beginTransaction();
                    Bundle args = new Bundle();


                    args.putString(TAG_VIEW_UID, view_uid);
                    args.putInt(TAG_CATEGORY, componentLinePPOB.category);
                    args.putString(TAG_CODE, componentLinePPOB.code);
                    args.putInt(TAG_COLUMN, componentLinePPOB.column);
                    args.putInt(TAG_DISCOUNT_FLAG, discount_flag);


                    Fragment fragment = new ComponentPPOBPrepaidFragment();
                    ft.setCustomAnimations(R.anim.basic_animation_enter, R.anim.basic_animation_leave, R.anim.basic_animation_leave_back, R.anim.basic_animation_enter_back);
                    ft.add(R.id.container, fragment);
                    ft.addToBackStack(fragment.getClass().getName());
                    ft.commit();
                    fragment.setArguments(args);
                }

            }
        });
    }

    @Override
    public int getItemCount() {
        // One row per list entry. An empty list shows no rows.
        return linePPOB.size();
    }

    /**
     * Looks up the image and name views once per inflated row, so binding only sets content.
     */
    public static class ViewHolder extends RecyclerView.ViewHolder {
        public final ImageView image;
        public final TextView nameView;

        public ViewHolder(@NonNull View itemView) {
            super(itemView);
            image = itemView.findViewById(R.id.image);
            nameView = itemView.findViewById(R.id.name_ppob);
        }

    }
}
