package com.renberel.kiospasjambi.act.item;

import androidx.fragment.app.Fragment;

import com.renberel.kiospasjambi.act.FragmentHostActivity;
import com.renberel.kiospasjambi.fragment.item.ItemDiscussionAddFragment;

/**
 * Form for a new discussion thread on an item. The hosted ItemDiscussionAddFragment reads the
 * item's view_uid from this activity's intent and sets RESULT_OK once the thread is posted, so the
 * discussion list reloads.
 */
public class ItemDiscussionAddActivity extends FragmentHostActivity {

    @Override
    protected Fragment createFragment() {
        return new ItemDiscussionAddFragment();
    }
}
