/*
 * Shows a caller-supplied list of components in a dialog with a search box; nothing is fetched
 * here. init must run before the view is created, because the first adapter is built from the
 * components, fragment and checkFlag it stores. Each query change rebuilds the adapter over the
 * components whose name contains the query, ignoring case. The full list in components is never
 * altered.
 */
package com.renberel.kiospasjambi.widget.dialog;

import android.app.SearchManager;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;

import androidx.appcompat.widget.SearchView;
import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.renberel.kiospasjambi.R;
import com.renberel.kiospasjambi.adapter.partner.SelectPartnerComponentAdapter;
import com.renberel.kiospasjambi.fragment.partner.PartnerInfoProductFragment;
import com.renberel.kiospasjambi.model.Component;

import java.util.ArrayList;

public class SelectPartnerComponentDialog extends DialogFragment {
    private static final String TAG = SelectPartnerComponentDialog.class.getSimpleName();
    private ArrayList<Component> components;
    /**
     * Passed through unchanged to every adapter built here.
     */
    private int checkFlag;
    private PartnerInfoProductFragment fragment;
    private String query;
    private ViewHolder viewHolder;

    public SelectPartnerComponentDialog() {}

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.dialog_select_partner_component, container);
        // The holder is kept in a field as well as in the view tag, since loadMenu reaches the
        // RecyclerView through the field.
        v.setTag(viewHolder = new ViewHolder(v));
        getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);

        SearchManager searchManager = (SearchManager) getActivity().getSystemService(Context.SEARCH_SERVICE);
        SearchView searchView = viewHolder.searchView;
        searchView.setSearchableInfo(searchManager.getSearchableInfo(getActivity().getComponentName()));
        searchView.setFocusable(false);
        searchView.setIconifiedByDefault(false);
        searchView.clearFocus();
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String s) { return false; }
            @Override
            public boolean onQueryTextChange(String s) {
                query = s;
                loadMenu();
                return false;
            }
        });

        // Set adapter to RecyclerView
        SelectPartnerComponentAdapter adapter = new SelectPartnerComponentAdapter(getContext(), this.components,
                this.fragment, this.checkFlag, this);
        viewHolder.componentList.setAdapter(adapter);
        // Set layout manager to position the items
        LinearLayoutManager mLayoutManager = new LinearLayoutManager(getContext(),
                LinearLayoutManager.VERTICAL, false);
        // A vertical, non-reversed layout manager is set once here; later adapters from loadMenu
        // reuse it.
        viewHolder.componentList.setLayoutManager(mLayoutManager);

        return v;
    }

    private void loadMenu() {
        ArrayList<Component> items = this.components;
        if(query != null && query.length() > 0) {
            items = this.searchMenu(items);
        }
        // The null check is on the full list, so when init gave null components the adapter
        // created in onCreateView stays in place.
        if(this.components != null) {
            viewHolder.componentList.setAdapter(new SelectPartnerComponentAdapter(getActivity(),
                    items, this.fragment, this.checkFlag, this));
        }
    }

    private ArrayList<Component> searchMenu(ArrayList<Component> items) {
        ArrayList<Component> listItems = new ArrayList<>();
        if(items != null && items.size() > 0) {
            for(Component item : items) {
                // Example: the query "OLE" matches the names "Solenoid" and "hole"; a null name
                // never matches.
                if (item.name != null && item.name.toLowerCase().contains(query.toLowerCase()))
                    listItems.add(item);
            }
        }
        return listItems;
    }

    /**
     * Must run before onCreateView. components is stored by reference, so later changes to the
     * caller's list show up on the next search.
     */
    public void init(PartnerInfoProductFragment fragment, ArrayList<Component> components, int checkFlag) {
        this.fragment = fragment;
        this.components = components;
        this.checkFlag = checkFlag;
    }

    /**
     * Looks up the list and the search field once per inflated view.
     */
    public static class ViewHolder {
        public final RecyclerView componentList;
        public final SearchView searchView;

        public ViewHolder(View view) {
            componentList   = view.findViewById(R.id.component_list);
            searchView      = view.findViewById(R.id.search_menu);
        }
    }
}
