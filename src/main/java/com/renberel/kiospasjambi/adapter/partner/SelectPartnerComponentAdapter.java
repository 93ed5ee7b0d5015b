/*
 * Lists components by name so the user can pick one from a dialog, then opens MyListCreateActivity
 * for it. checkFlag decides what is created. With 0, the extras ask for a sub-menu and the
 * sub-menu create request code is used. With any other value, only the component extras are sent,
 * under the product create request code. The result goes back to the fragment, and the dialog is
 * dismissed if it is still showing.
 */
package com.renberel.kiospasjambi.adapter.partner;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.renberel.kiospasjambi.R;
import com.renberel.kiospasjambi.act.mylist.MyListCreateActivity;
import com.renberel.kiospasjambi.fragment.partner.PartnerInfoProductFragment;
import com.renberel.kiospasjambi.helper.utility.ConstantRequests;
import com.renberel.kiospasjambi.helper.utility.ConstantsExtras;
import com.renberel.kiospasjambi.model.Component;
import com.renberel.kiospasjambi.widget.dialog.SelectPartnerComponentDialog;

import java.util.ArrayList;

public class SelectPartnerComponentAdapter extends RecyclerView.Adapter<SelectPartnerComponentAdapter.ViewHolder> {

    private static final String TAG = SelectPartnerComponentAdapter.class.getSimpleName();

    private final ArrayList<Component> components;
    private final Context context;

    private final PartnerInfoProductFragment fragment;
    /**
     * Compared only with 0; every other value takes the product branch.
     */
    private final int checkFlag;
    /**
     * May be null; checked before dismissing.
     */
    private final SelectPartnerComponentDialog selectPartnerComponentDialog;

    public SelectPartnerComponentAdapter(Context context,
                                         ArrayList<Component> components,
                                         PartnerInfoProductFragment fragment,
                                         int checkFlag,
                                         SelectPartnerComponentDialog selectPartnerComponentDialog) {

        this.context = context;
        this.components = components;
        this.fragment = fragment;
        this.checkFlag = checkFlag;
        this.selectPartnerComponentDialog = selectPartnerComponentDialog;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int viewType) {
        LayoutInflater layoutInflater = LayoutInflater.from(context);
        View view = layoutInflater.inflate(R.layout.list_partner_select_component, viewGroup, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull final ViewHolder viewHolder, int position) {

        final Component component = components.get(position);
        viewHolder.nameText.setText(component.name);

        // Only the name text responds to taps, not the whole row.
        viewHolder.nameText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if (checkFlag == 0) {
                    Intent intent = new Intent(context, MyListCreateActivity.class);
                    intent.putExtra(ConstantsExtras.EXTRA_SELECTED_COMPONENT_ID, component.view_uid);
                    intent.putExtra(ConstantsExtras.EXTRA_SELECTED_COMPONENT_NAME, component.name);
                    // Sub-menu mode adds two fixed extras, type 3 and create flag 0, on top of the
                    // component id and name.
                    intent.putExtra(ConstantsExtras.EXTRA_SELECTED_TYPE_SUB_MENU, 3);
                    intent.putExtra(ConstantsExtras.EXTRA_CREATE_SUB_MENU, 0);
                    // Started from the fragment so the result arrives in the fragment's
                    // onActivityResult under this request code.
                    fragment.startActivityForResult(intent, ConstantRequests.REQUEST_PARTNER_VIEW_SUB_MENU_CREATE);
                } else {
                    Intent intent = new Intent(context, MyListCreateActivity.class);
                    intent.putExtra(ConstantsExtras.EXTRA_SELECTED_COMPONENT_ID, component.view_uid);
                    intent.putExtra(ConstantsExtras.EXTRA_SELECTED_COMPONENT_NAME, component.name);
                    // Product mode sends only the component id and name.
                    fragment.startActivityForResult(intent, ConstantRequests.REQUEST_PARTNER_VIEW_PRODUCT_CREATE);
                }

                // Dismisses only when a dialog exists, is currently showing and is not already
                // being removed. A null dialog or a second quick tap therefore skips the dismiss.
                if (selectPartnerComponentDialog != null &&
                        selectPartnerComponentDialog.getDialog() != null &&
                        selectPartnerComponentDialog.getDialog().isShowing() &&
                        !selectPartnerComponentDialog.isRemoving()) {

                    selectPartnerComponentDialog.dismiss();
                }

            }
        });

    }

    @Override
    public int getItemCount() {
        // An empty list yields no rows.
        return components.size();
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {

        public final TextView nameText;

        public ViewHolder(View view) {
            super(view);

            nameText = view.findViewById(R.id.name);

        }
    }
}
