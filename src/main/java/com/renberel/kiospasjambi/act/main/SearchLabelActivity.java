package com.renberel.kiospasjambi.act.main;

import com.renberel.kiospasjambi.act.CustomActivity;

/**
 * Base of the search screens that show a row of label check boxes (SearchActivity, NearMeActivity).
 * SearchLabelAdapter calls search() on its host whenever a label is checked or unchecked, so each
 * screen reloads its results with the new label set.
 */
public abstract class SearchLabelActivity extends CustomActivity {

    /**
     * Reloads the results of the screen with the current query and checked labels.
     */
    public abstract void search();
}
