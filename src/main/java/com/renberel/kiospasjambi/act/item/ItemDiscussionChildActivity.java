package com.renberel.kiospasjambi.act.item;

import androidx.fragment.app.Fragment;

import com.renberel.kiospasjambi.act.FragmentHostActivity;
import com.renberel.kiospasjambi.fragment.item.ItemDiscussionChildFragment;

/**
 * Shows one discussion thread with its replies. The hosted ItemDiscussionChildFragment reads the
 * item's view_uid (EXTRA_SELECTED_LIST_VIEW_ID) and the thread's view_uid
 * (EXTRA_SELECTED_DISCSUSSION_VIEW_ID) from this activity's intent.
 */
public class ItemDiscussionChildActivity extends FragmentHostActivity {

    @Override
    protected Fragment createFragment() {
        return new ItemDiscussionChildFragment();
    }
}
