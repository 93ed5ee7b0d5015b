/*
 * A bottom sheet that filters the admin's order list by status and by transaction type. Each
 * filter is a pair of parallel lists, labels and the codes sent for them, shown as wrapping rows
 * of items. Both adapters receive the sales fragment and this dialog. Submit clears the fragment
 * and reloads orders using the category and status the fragment holds. If init was not called, the
 * sales fragment is found by searching the parent fragment manager's tree.
 */
package com.renberel.kiospasjambi.widget.dialog;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.flexbox.FlexDirection;
import com.google.android.flexbox.FlexboxLayoutManager;
import com.google.android.flexbox.JustifyContent;
import com.google.android.material.bottomsheet.BottomSheetDialogFragment;
import com.renberel.kiospasjambi.R;
import com.renberel.kiospasjambi.adapter.admin.CategoryOrderAdapter;
import com.renberel.kiospasjambi.adapter.admin.StatusOrderAdapter;
import com.renberel.kiospasjambi.fragment.admin.AdminInfoSalesFragment;
import com.renberel.kiospasjambi.helper.utility.CustomColor;

import java.util.ArrayList;
import java.util.Arrays;

public class FilterOrderDialog extends BottomSheetDialogFragment {
    private static final String TAG = FilterOrderDialog.class.getSimpleName();

    private AdminInfoSalesFragment fragment;
    private ViewHolder viewHolder;

    public static class ViewHolder {
        public final RecyclerView listStatus;
        public final RecyclerView listCategory;
        public final ImageView closeDialog;
        public final Button submitButton;

        public ViewHolder(View view) {
            listStatus = view.findViewById(R.id.list_status);
            listCategory = view.findViewById(R.id.list_category);
            submitButton = view.findViewById(R.id.button_submit);
            closeDialog = view.findViewById(R.id.close_dialog);
        }
    }

    /**
     * Written only through the setters below; nothing here reads them back.
     */
    private String category = "";
    private String status = "";
    private int categoryPosition = 0;
    private int statusPosition = 0;
    /**
     * Parallel to statusValue by index, seven entries each; index 0 pairs with the empty code for
     * no filter, and index 6 "Batal" pairs with "-1".
     */
    private final ArrayList<String> statusLabel = new ArrayList<>(Arrays.asList(
            "Semua Status Transaksi",
            "Menunggu Konfirmasi",
            "Menunggu Pembayaran",
            "Menunggu Diproses Penjual",
            "Menunggu Konfirmasi Pembeli",
            "Selesai",
            "Batal"
    ));
    private final ArrayList<String> statusValue = new ArrayList<>(Arrays.asList(
            "",
            "0",
            "1",
            "2",
            "3",
            "4",
            "-1"
    ));

    /**
     * Parallel to categoryValue by index, nine entries each; index 0 pairs with the empty code,
     * and indexes 1 to 8 pair with "0" to "7".
     */
    private final ArrayList<String> categoryLabel = new ArrayList<>(Arrays.asList(
            "Semua Tipe Transaksi",
            "Barang",
            "Jasa",
            "Kurir",
            "Barang & Kurir",
            "Topup Saldo",
            "Tarik Saldo",
            "Digital",
            "PPOB"
    ));
    private final ArrayList<String> categoryValue = new ArrayList<>(Arrays.asList(
            "",
            "0",
            "1",
            "2",
            "3",
            "4",
            "5",
            "6",
            "7"
    ));

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.dialog_filter_order, container, false);
        view.setTag(viewHolder = new ViewHolder(view));

        // Covers a sheet shown without init, for instance one restored by the system, by finding
        // the sales fragment in the hierarchy; it stays null if none is attached.
        if (fragment == null) {
            fragment = findSales(getParentFragmentManager());
        }

        _init();

        return view;
    }

    private void _init() {
        // The adapter gets both the sales fragment and this dialog, so a tap can update either
        // side.
        StatusOrderAdapter statusOrderAdapter = new StatusOrderAdapter(getContext(), statusLabel, statusValue, fragment, FilterOrderDialog.this);
        viewHolder.listStatus.setAdapter(statusOrderAdapter);
        // Row direction with start justification lays items left to right and wraps them onto new
        // lines.
        FlexboxLayoutManager layoutManager = new FlexboxLayoutManager(getContext());
        layoutManager.setFlexDirection(FlexDirection.ROW);
        layoutManager.setJustifyContent(JustifyContent.FLEX_START);
        viewHolder.listStatus.setLayoutManager(layoutManager);

        CategoryOrderAdapter categoryOrderAdapter = new CategoryOrderAdapter(getContext(), categoryLabel, categoryValue, fragment, FilterOrderDialog.this);
        viewHolder.listCategory.setAdapter(categoryOrderAdapter);
        FlexboxLayoutManager categoryLayoutManager = new FlexboxLayoutManager(getContext());
        categoryLayoutManager.setFlexDirection(FlexDirection.ROW);
        categoryLayoutManager.setJustifyContent(JustifyContent.FLEX_START);
        viewHolder.listCategory.setLayoutManager(categoryLayoutManager);

        viewHolder.submitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Clears the fragment's data before reloading it with the fragment's own stored
                // category and status; the sheet closes even when no fragment was found.
                if (fragment != null) {
                    fragment.clearData();
                    fragment.viewOrder(fragment.getCategoryOrder(), fragment.getStatusOrder());
                }
                dismiss();
            }
        });

        viewHolder.closeDialog.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
            }
        });

        CustomColor.changeBackgroundColorCustomCircle(getContext(), viewHolder.submitButton, 10);
    }

    public void init(AdminInfoSalesFragment fragment) {
        this.fragment = fragment;
    }

    /**
     * Depth-first search returning the first AdminInfoSalesFragment found; it descends only into
     * added fragments, because the child fragment manager of an unattached fragment cannot be
     * used, and it returns null when there is no match.
     */
    private static AdminInfoSalesFragment findSales(FragmentManager fragmentManager) {
        for (Fragment child : fragmentManager.getFragments()) {
            AdminInfoSalesFragment found = child instanceof AdminInfoSalesFragment ? (AdminInfoSalesFragment) child
                    : child.isAdded() ? findSales(child.getChildFragmentManager()) : null;
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /**
     * Each setter returns its argument, so a caller can store and use the value in one expression.
     */
    public String setCategory(String category) {
        this.category = category;
        return category;
    }

    public int setCategoryPosition(int categoryPosition) {
        this.categoryPosition = categoryPosition;
        return categoryPosition;
    }

    public String setStatus(String status) {
        this.status = status;
        return status;
    }

    public int setStatusPosition(int statusPosition) {
        this.statusPosition = statusPosition;
        return statusPosition;
    }
}
