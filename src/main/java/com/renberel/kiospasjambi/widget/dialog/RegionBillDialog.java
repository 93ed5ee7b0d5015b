/*
 * Bottom sheet that lists regions for a bill payment, lets the user filter them by name and passes
 * the chosen one back to the bill fragment. init supplies the region list, the fragment and an
 * optional header. _init wires the search box and shows the full list through
 * ComponentPPOBRegionBillAdapter, which receives this dialog. productCode and productName record a
 * selection, and applyRegion sends it to the fragment's sendData and closes the sheet, or shows a
 * warning if no code was recorded. Filtering builds a new adapter from a filtered copy and leaves
 * the list from init unchanged.
 */
package com.renberel.kiospasjambi.widget.dialog;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.SearchView;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.bottomsheet.BottomSheetDialogFragment;
import com.renberel.kiospasjambi.R;
import com.renberel.kiospasjambi.adapter.component.ComponentPPOBRegionBillAdapter;
import com.renberel.kiospasjambi.fragment.component.ComponentPPOBBillFragment;
import com.renberel.kiospasjambi.model.ComponentPPOB;

import java.util.ArrayList;

public class RegionBillDialog extends BottomSheetDialogFragment {

    private static final String TAG = "RegionBillDialog";

    private ViewHolder viewHolder;

    private ArrayList<ComponentPPOB> list;

    private ComponentPPOBBillFragment fragment;

    private String header_name;

    private String query;

    private String product_code;

    private String product_name;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, Bundle savedInstanceState)
    {
        View itemView = inflater.inflate(R.layout.dialog_region_bill, container, false);
        viewHolder = new ViewHolder(itemView);
        itemView.setTag(viewHolder);

        _init();
        return itemView;
    }

    private void _init() {
        SearchView searchView = viewHolder.searchRegion;
        // Keeps the search box from taking focus when the sheet opens, while it stays expanded as
        // a field.
        searchView.setFocusable(false);
        searchView.setIconifiedByDefault(false);
        searchView.clearFocus();
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                // Filtering happens on submit; returning false lets the SearchView handle the
                // submit as usual.
                RegionBillDialog.this.query = query;
                loadListRegion();
                return false;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                // Typing alone does not filter. Only clearing the box reloads, which restores the
                // full list because an empty query skips the search.
                if (newText == null || newText.length() == 0) {
                    RegionBillDialog.this.query = newText;
                    loadListRegion();
                }
                return false;
            }
        });

        viewHolder.closeDialog.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        ComponentPPOBRegionBillAdapter adapter = new ComponentPPOBRegionBillAdapter(getActivity(), list, this);
        viewHolder.listRegion.setAdapter(adapter);

        LinearLayoutManager layoutManager = new LinearLayoutManager(getContext(), LinearLayoutManager.VERTICAL, false);
        viewHolder.listRegion.setLayoutManager(layoutManager);

        // The header also serves as the search hint; without one, the layout's defaults stay.
        if (header_name != null) {
            viewHolder.labelRegion.setText(header_name);
            viewHolder.searchRegion.setQueryHint(header_name);
        }
    }

    /**
     * Builds a fresh adapter from the full list or, when the query is not empty, from the names
     * that match it ignoring case. It is skipped when there is no list or the fragment is
     * detached.
     */
    private void loadListRegion() {
        ArrayList<ComponentPPOB> multipleList = list;
        if (query != null && query.length() > 0) {
            multipleList = this.searchRegionList(multipleList);
        }

        if (list != null && getActivity() != null) {
            viewHolder.listRegion.setAdapter(new ComponentPPOBRegionBillAdapter(getActivity(), multipleList, this));
        }
    }

    public void applyRegion() {
        // product_code is set only through productCode; until a region is recorded, this warns
        // instead of sending.
        if (product_code != null) {
            fragment.sendData(product_code, product_name);
            dismiss();
        } else {
            Toast.makeText(getContext(), R.string.dialog_region_bill_warning, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Keeps components whose name contains the query, ignoring case, and drops entries with no
     * name; for example, query "jam" matches "Jambi". An empty result also shows a not-found
     * toast, and the empty list is still displayed.
     */
    private ArrayList<ComponentPPOB> searchRegionList(ArrayList<ComponentPPOB> oldList) {
        ArrayList<ComponentPPOB> newList = new ArrayList<>();

        if (oldList != null && oldList.size() > 0) {
            for (ComponentPPOB component : oldList) {
                if (component.name != null) {
                    if (component.name.toLowerCase().contains(query.toLowerCase())) {
                        newList.add(component);
                    }
                }
            }
        }

        if (newList.size() == 0) {
            Toast.makeText(getContext(), R.string.dialog_region_bill_not_found, Toast.LENGTH_SHORT).show();
        }

        return newList;
    }

    public void init(ArrayList<ComponentPPOB> list, ComponentPPOBBillFragment fragment, String header_name) {
        this.list = list;
        this.fragment = fragment;
        this.header_name = header_name;
    }

    /**
     * Records the selected code for applyRegion and returns it unchanged.
     */
    public String productCode(String product_code) {
        this.product_code = product_code;
        return product_code;
    }

    /**
     * Records the selected name, which sendData receives together with the code.
     */
    public String productName(String product_name) {
        this.product_name = product_name;
        return product_name;
    }

    public static class ViewHolder {
        public final ImageView closeDialog;
        public final RecyclerView listRegion;
        public final SearchView searchRegion;
        public final TextView labelRegion;

        public ViewHolder(View view) {
            closeDialog = view.findViewById(R.id.close_dialog);
            listRegion = view.findViewById(R.id.list_region);
            searchRegion = view.findViewById(R.id.search_region);
            labelRegion = view.findViewById(R.id.label_region);
        }
    }
}
