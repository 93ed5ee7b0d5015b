package com.renberel.kiospasjambi.act.item;

import androidx.fragment.app.Fragment;

import com.renberel.kiospasjambi.act.FragmentHostActivity;
import com.renberel.kiospasjambi.fragment.item.ItemDiscussionFragment;

/**
 * Lists the discussion threads of an item. The hosted ItemDiscussionFragment reads the item's
 * view_uid from this activity's intent (ConstantsExtras.EXTRA_SELECTED_LIST_VIEW_ID) and opens
 * ItemDiscussionAddActivity for a new thread.
 */
public class ItemDiscussionActivity extends FragmentHostActivity {

    @Override
    protected Fragment createFragment() {
        return new ItemDiscussionFragment();
    }
}
