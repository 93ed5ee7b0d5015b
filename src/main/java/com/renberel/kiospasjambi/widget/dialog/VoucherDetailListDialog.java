/*
 * Shows a scrolling list of vouchers for an item in a bottom sheet. init stores the list and the
 * item and copies the first voucher's fields. onCreateView then builds a vertical RecyclerView
 * whose ItemDiscountsAdapter receives the same list and item, so init must run before the sheet is
 * displayed.
 */
package com.renberel.kiospasjambi.widget.dialog;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.bottomsheet.BottomSheetDialogFragment;
import com.renberel.kiospasjambi.R;
import com.renberel.kiospasjambi.adapter.item.ItemDiscountsAdapter;
import com.renberel.kiospasjambi.model.Item;
import com.renberel.kiospasjambi.model.Partner;

import java.util.ArrayList;

public class VoucherDetailListDialog extends BottomSheetDialogFragment {
    private static final String TAG = VoucherDetailListDialog.class.getSimpleName();

    private ArrayList<Partner> vouchers;
    private Item item;

    private int type;
    private String code;
    private int value;
    private int min_price;
    private String end_date;
    private int style;
    private int category;
    private String categoryString;

    private ViewHolder viewHolder;

    /**
     * Reads element 0, so the list must be non-null and hold at least one voucher; an empty list
     * throws IndexOutOfBoundsException here.
     */
    public void init(ArrayList<Partner> vouchers, Item item) {
        this.vouchers = vouchers;
        this.code = vouchers.get(0).code;
        this.type = vouchers.get(0).type;
        this.style = vouchers.get(0).style;
        this.value = vouchers.get(0).value;
        this.min_price = vouchers.get(0).min_price;
        this.end_date = vouchers.get(0).end_date;
        this.category = vouchers.get(0).category;
        this.item = item;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dialog_voucher_detail_list, container, false);
        view.setTag(viewHolder = new ViewHolder(view));

        _init();

        return view;
    }

    private void _init() {
        // A vertical, non-reversed linear layout stacks the vouchers from top to bottom.
        viewHolder.voucherList.setLayoutManager(new LinearLayoutManager(getContext(), LinearLayoutManager.VERTICAL, false));
        viewHolder.voucherList.setAdapter(new ItemDiscountsAdapter(getContext(), vouchers, item));
    }

    /**
     * Holds the RecyclerView found by id in the inflated layout, so _init can attach the layout
     * manager and adapter to it.
     */
    public static class ViewHolder {
        public final RecyclerView voucherList;

        public ViewHolder(View view) {
            voucherList = view.findViewById(R.id.voucher_list);
        }
    }
}
