/*
 * Shows a bottom sheet listing admin products in a RecyclerView, with a search box that filters
 * them by name. init must run before the sheet is shown, because onCreateView builds the first
 * adapter from the list and fragment stored there. Every search builds a new adapter. A submitted
 * query keeps the names that contain it, ignoring case, and clearing the field brings back the
 * full list. The adapter is given this dialog. loadListProduct passes a product uid, quantity and
 * note to the fragment and closes the sheet.
 */
package com.renberel.kiospasjambi.widget.dialog;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.Nullable;
import androidx.appcompat.widget.SearchView;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.bottomsheet.BottomSheetDialogFragment;
import com.renberel.kiospasjambi.R;
import com.renberel.kiospasjambi.adapter.admin.AdminMenuProductAdapter;
import com.renberel.kiospasjambi.fragment.admin.AdminInfoProductFragment;
import com.renberel.kiospasjambi.model.AdminProduct;

import java.util.ArrayList;

public class AdminMenuDialog extends BottomSheetDialogFragment {
    private static final String TAG = AdminMenuDialog.class.getSimpleName();

    private ViewHolder viewHolder;

    /**
     * Full, unfiltered list set by init; every search filters from this list, never from an
     * earlier result.
     */
    private ArrayList<AdminProduct> adminProducts;

    /**
     * Last submitted query; null or empty means no filter is applied.
     */
    private String query;

    private AdminInfoProductFragment fragment;

    public static class ViewHolder {
        public final RecyclerView listMenu;

        public final SearchView searchMenu;

        public ViewHolder(View view) {
            listMenu = view.findViewById(R.id.list_menu);
            searchMenu = view.findViewById(R.id.search_menu);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.dialog_admin_menu, container, false);

        viewHolder = new ViewHolder(rootView);
        rootView.setTag(viewHolder);

        _init();

        return rootView;
    }

    private void _init() {
        if (getActivity() != null) {
            // Without an activity no adapter is attached, so the list stays blank until a search
            // reloads it.
            final AdminMenuProductAdapter adminMenuProductAdapter = new AdminMenuProductAdapter(getActivity(), adminProducts, fragment, AdminMenuDialog.this);
            viewHolder.listMenu.setAdapter(adminMenuProductAdapter);
            final LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getContext(), RecyclerView.VERTICAL, false);
            viewHolder.listMenu.setLayoutManager(linearLayoutManager);
        }

        viewHolder.searchMenu.setQueryHint(getString(R.string.dialog_admin_menu_search_menu_hint));
        // Turning off focus and clearing it keeps the search field from taking focus as the sheet
        // opens; iconifiedByDefault false keeps it shown expanded.
        viewHolder.searchMenu.setFocusable(false);
        viewHolder.searchMenu.setIconifiedByDefault(false);
        viewHolder.searchMenu.clearFocus();
        viewHolder.searchMenu.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                AdminMenuDialog.this.query = query;

                loadMenu();
                // Returning false lets SearchView carry on with its default submit handling.
                return false;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                // Reload the full list once the search field is cleared
                if (newText == null || newText.length() == 0) {
                    // Only an empty field triggers a reload here, so typing alone never filters;
                    // filtering waits for submit.
                    AdminMenuDialog.this.query = newText;

                    loadMenu();
                }

                return false;
            }
        });
    }

    private void loadMenu() {
        ArrayList<AdminProduct> adminProductArrayList = this.adminProducts;

        // A null or empty query skips filtering and shows the full list.
        if (query != null && query.length() > 0) {
            adminProductArrayList = searchMenuList(adminProductArrayList);
        }

        // The guard checks the unfiltered field, so a null product list never gets an adapter,
        // even though searchMenuList would return an empty list.
        if (adminProducts != null && getActivity() != null) {
            final AdminMenuProductAdapter adminMenuProductAdapter = new AdminMenuProductAdapter(getActivity(), adminProductArrayList, fragment, AdminMenuDialog.this);
            viewHolder.listMenu.setAdapter(adminMenuProductAdapter);
        }
    }

    /**
     * Case-insensitive substring match on the name: query "kopi" keeps "Es Kopi Susu" and drops
     * "Teh Manis". A null or empty input gives an empty list, and products with a null name are
     * skipped.
     */
    private ArrayList<AdminProduct> searchMenuList(ArrayList<AdminProduct> adminProductArrayList) {
        final ArrayList<AdminProduct> foundProducts = new ArrayList<>();

        if (adminProductArrayList != null && adminProductArrayList.size() > 0) {
            for (AdminProduct adminProduct: adminProductArrayList) {
                if (adminProduct.name != null && adminProduct.name.toLowerCase().contains(query.toLowerCase())) {
                    foundProducts.add(adminProduct);
                }
            }
        }

        return foundProducts;
    }
    
    /**
     * A null uid does nothing and the sheet stays open; fragment must already be set through init.
     */
    public void loadListProduct(String product_uid, int quantity, String internal_order_note) {
        if (product_uid != null) {
            fragment.sendData(product_uid, quantity, internal_order_note);
            AdminMenuDialog.this.dismiss();
        }
    }

    public void init(ArrayList<AdminProduct> adminProducts, AdminInfoProductFragment fragment) {
        this.adminProducts = adminProducts;
        this.fragment = fragment;
    }

}
