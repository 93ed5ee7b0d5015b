package com.renberel.kiospasjambi.act.item;

import androidx.fragment.app.Fragment;

import com.renberel.kiospasjambi.act.FragmentHostActivity;
import com.renberel.kiospasjambi.fragment.item.ItemDiscussionChildAddFragment;

/**
 * Form for a reply in a discussion thread. The hosted ItemDiscussionChildAddFragment reads the
 * item's and the thread's view_uid from this activity's intent and sets RESULT_OK once the reply
 * is posted, so the thread reloads.
 */
public class ItemDiscussionChildAddActivity extends FragmentHostActivity {

    @Override
    protected Fragment createFragment() {
        return new ItemDiscussionChildAddFragment();
    }
}
