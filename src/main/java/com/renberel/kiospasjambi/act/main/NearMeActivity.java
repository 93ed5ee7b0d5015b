/*
 * Builds a location search screen. onCreate parses the call-to-action labels into checked Label
 * entries, sets up the toolbar SearchView, and attaches or recovers the single NearMeFragment in
 * R.id.container. The fragment pulls its inputs back through getQuery and getLabel, so searchView
 * and labelArr are state shared between this activity, the label adapter and the fragment.
 * Submitting a query, clearing it, or toggling a label all end in search(). The location
 * permission answer is passed on to that same fragment.
 */
package com.renberel.kiospasjambi.act.main;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.renberel.kiospasjambi.R;
import com.renberel.kiospasjambi.adapter.app.SearchLabelAdapter;
import com.renberel.kiospasjambi.fragment.main.NearMeFragment;
import com.renberel.kiospasjambi.helper.utility.ConstantRequests;
import com.renberel.kiospasjambi.helper.utility.ConstantsExtras;
import com.renberel.kiospasjambi.helper.utility.CustomColor;
import com.renberel.kiospasjambi.model.Label;

import java.util.ArrayList;

/**
 * Search around the user's location (call-to-action type 12). The labels given by the
 * call-to-action under EXTRA_SEARCH_LABEL (comma separated) are shown checked above the results;
 * NearMeFragment reads the query and the checked labels through getQuery and getLabel each time it
 * loads, and search() reloads it from the first page.
 */
public class NearMeActivity extends SearchLabelActivity {
    /**
     * Rebound from the container after recreation, so search() and the permission forwarding reach
     * the fragment instance actually on screen.
     */
    private NearMeFragment nearMeFragment;
    private SearchView searchView;
    /**
     * The same list instance is handed to SearchLabelAdapter, so the check state changed there is
     * what getLabel reads.
     */
    private ArrayList<Label> labelArr;

    /**
     * Holds the intent's query until the SearchView exists; after that, getQuery overwrites it
     * with the view's current text.
     */
    private String query;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_search);

        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setBackgroundColor(CustomColor.getColorByPref(this));
        setSupportActionBar(toolbar);

        Intent intent = getIntent();
        query = intent.getStringExtra(ConstantsExtras.EXTRA_SEARCH_QUERY);

        // every label of the call-to-action starts checked
        labelArr = new ArrayList<>();
        String label = intent.getStringExtra(ConstantsExtras.EXTRA_SEARCH_LABEL);
        if ((label != null) && (label.length() > 0)) {
            for (String temp : label.split(",")) {
                // Example: " Baju%20Anak " becomes "baju anak". Entries that trim to nothing, as
                // the middle one in "a,,b", are skipped below.
                String name = temp.trim().toLowerCase().replace("%20", " ");
                if (name.length() > 0) {
                    labelArr.add(new Label(name, 1));
                }
            }
        }

        RecyclerView labelList = findViewById(R.id.label_list);
        // With no labels from the call-to-action, the label row takes no space at all.
        if (labelArr.size() > 0) {
            labelList.setVisibility(View.VISIBLE);
            labelList.setLayoutManager(new LinearLayoutManager(this, RecyclerView.HORIZONTAL, false));
            labelList.setAdapter(new SearchLabelAdapter(labelArr));
        } else {
            labelList.setVisibility(View.GONE);
        }

        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            setTitle(null);

            searchView = findViewById(R.id.main_toolbar_search);
            // Passing false only fills the box and does not submit. A non-empty change does not
            // trigger search() either, so no load starts from here.
            if (query != null)
                searchView.setQuery(query, false);

            // Keeps the field expanded but unfocused, so the soft keyboard is not raised when the
            // screen opens.
            searchView.setFocusable(false);
            searchView.setIconifiedByDefault(false);
            searchView.clearFocus();
            searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
                @Override
                public boolean onQueryTextSubmit(String text) {
                    searchView.clearFocus();
                    search();
                    return true;
                }

                @Override
                public boolean onQueryTextChange(String newText) {
                    // Reload the results once the query is cleared
                    if ((newText == null) || (newText.length() == 0)) {
                        search();
                    }
                    return false;
                }
            });

            TextView toolbarTitle = findViewById(R.id.toolbar_title);
            CustomColor.changeTextColorFont(this, toolbarTitle);
            toolbarTitle.setVisibility(View.GONE);
        }

        // On recreation the FragmentManager has already restored the fragment, so adding another
        // would stack a second copy; the existing one is looked up instead.
        if (savedInstanceState == null) {
            nearMeFragment = new NearMeFragment();
            getSupportFragmentManager().beginTransaction().add(R.id.container, nearMeFragment).commit();
        } else {
            nearMeFragment = (NearMeFragment) getSupportFragmentManager().findFragmentById(R.id.container);
        }
    }

    /**
     * Before the action bar is set up, searchView is null and the intent's query is returned. That
     * can be null if the intent carried none.
     */
    public String getQuery() {
        if (searchView != null) {
            query = searchView.getQuery().toString();
        }
        return query;
    }

    /**
     * Example: with "shoes" and "bags" checked and a third label unchecked, text grows to
     * ",shoes,bags" and the leading comma is cut, giving "shoes,bags". With none checked, the
     * result is empty.
     */
    public String getLabel() {
        String text = "";
        for (Label label : labelArr) {
            if (label.status == 1) {
                text += "," + label.name;
            }
        }
        return (text.length() > 1) ? text.substring(1) : text;
    }

    @Override
    public void search() {
        // the fragment may not be attached yet while the search view restores its query
        if (nearMeFragment != null && nearMeFragment.getView() != null) {
            nearMeFragment.loadFirst();
        }
    }

    /**
     * NearMeFragment asks for the location permission through the activity, so the answer comes
     * here and is handed to the fragment, which then loads the results.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Other request codes are handled by the superclass alone.
        if (requestCode == ConstantRequests.REQUEST_SEARCH_NEAR_ME && nearMeFragment != null) {
            nearMeFragment.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        // The toolbar's up arrow behaves like the back button.
        if (menuItem.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(menuItem);
    }
}
