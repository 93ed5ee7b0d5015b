package com.renberel.kiospasjambi.act.item;

import androidx.fragment.app.Fragment;

import com.renberel.kiospasjambi.act.FragmentHostActivity;
import com.renberel.kiospasjambi.fragment.item.ItemReviewFragment;

/**
 * Lists the reviews of an item. The hosted ItemReviewFragment reads the item's view_uid from this
 * activity's intent (ConstantsExtras.EXTRA_SELECTED_LIST_VIEW_ID).
 */
public class ItemReviewActivity extends FragmentHostActivity {

    @Override
    protected Fragment createFragment() {
        return new ItemReviewFragment();
    }
}
