/*
 * Opens the list form for a new entry. It builds an Item from the intent extras (component id and
 * name, an optional parent id and name, and a sub-menu type) plus a create flag, then adds a
 * MyListFormFragment that reads that Item through getItem. Both the toolbar arrow and the device
 * back button go through onBackPressed, which ends in MyListActivity's refresh of the selected
 * product list.
 */
package com.renberel.kiospasjambi.act.mylist;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;

import androidx.appcompat.widget.Toolbar;

import com.renberel.kiospasjambi.R;
import com.renberel.kiospasjambi.fragment.mylist.MyListFormFragment;
import com.renberel.kiospasjambi.helper.PrefManager;
import com.renberel.kiospasjambi.helper.utility.ConstantsExtras;
import com.renberel.kiospasjambi.helper.utility.CustomColor;
import com.renberel.kiospasjambi.model.Item;

public class MyListCreateActivity extends MyListActivity {
    private static final String TAG = MyListCreateActivity.class.getSimpleName();

    private MyListFormFragment myListFormFragment;
    /**
     * Read from EXTRA_CREATE_SUB_MENU, and 0 when that extra is absent. It is only checked by the
     * branches in onCreate and onBackPressed.
     */
    private int flag ;

    private Item item;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Get preference
        PrefManager prefManager = new PrefManager(this);
        // Set content
        if (prefManager.getLayoutColorIcon()){
            setContentView(R.layout.activity_default_black);
        }else {
            setContentView(R.layout.activity_default);
        }
        // Set toolbar
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        // Get intent
        Intent intent = getIntent();
        // The Item is built before the fragment is added, so getItem already returns it when the
        // fragment asks for it.
        item = new Item();
        item.component_view_uid = intent.getStringExtra(ConstantsExtras.EXTRA_SELECTED_COMPONENT_ID);
        item.component_name = intent.getStringExtra(ConstantsExtras.EXTRA_SELECTED_COMPONENT_NAME);
        // Parent fields are copied only when a parent id extra is present. Otherwise they keep
        // whatever the Item constructor set.
        if (intent.getStringExtra(ConstantsExtras.EXTRA_SELECTED_LIST_PARENT_ID) != null) {
            item.parent_view_uid = intent.getStringExtra(ConstantsExtras.EXTRA_SELECTED_LIST_PARENT_ID);
            item.parent_name = intent.getStringExtra(ConstantsExtras.EXTRA_SELECTED_LIST_PARENT_NAME);
        }
        item.type = intent.getIntExtra(ConstantsExtras.EXTRA_SELECTED_TYPE_SUB_MENU, 0);
        flag = intent.getIntExtra(ConstantsExtras.EXTRA_CREATE_SUB_MENU,0);
        if (getSupportActionBar() != null) {
            // The rule string is compared with equals on the returned value, so getPartnerListRule
            // must not return null here.
            if (prefManager.getPartnerListRule().equals("0") && item.type == Item.TYPE_PRODUCT){
                getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            }
            else if (prefManager.getPartnerListRule().equals("1") && item.type == Item.TYPE_PRODUCT){
                getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            }
            else if (prefManager.getPartnerListRule().equals("0") && flag == 0){
                getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            }
            else{
                getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            }
            setTitle(null);
            CustomColor.changeBackgroundColor(this, toolbar);
            CustomColor.changeTextColorFont(this, toolbar.findViewById(R.id.toolbar_title));
        }

        // The restored fragments of a recreated activity read getItem before the Item above was
        // built, so they are removed and a new form fragment is added, as on first creation.
        if (savedInstanceState != null) removeRestoredFragments();
        myListFormFragment = new MyListFormFragment();

        getSupportFragmentManager().beginTransaction()
                .add(R.id.container, myListFormFragment)
                .commit();
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        PrefManager prefManager = new PrefManager(this);
        // Every branch reaches super.onBackPressed, so backing out always runs MyListActivity's
        // refresh of the selected product fragment.
        if(item.type == Item.TYPE_PRODUCT && prefManager.getPartnerListRule().equals("0")){
            super.onBackPressed();
        }
        else if(item.type == Item.TYPE_PRODUCT && prefManager.getPartnerListRule().equals("1")){
            super.onBackPressed();
        }
        else if(prefManager.getPartnerListRule().equals("0") && flag == 0){
            super.onBackPressed();
        }
        else {
            super.onBackPressed();
        }
    }

    @Override
    public Item getItem() {
        return item;
    }

    @Override
    public MyListFormFragment getMyListFormFragment() {
        return myListFormFragment;
    }

    @Override
    public int getState() {
        // 0 marks the create screen; MyListUpdateActivity returns 1.
        return 0;
    }
}
