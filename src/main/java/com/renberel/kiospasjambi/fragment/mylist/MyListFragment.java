/*
 * Abstract fragment base whose subclasses must accept an image index.
 */
package com.renberel.kiospasjambi.fragment.mylist;

import androidx.fragment.app.Fragment;

public abstract class MyListFragment extends Fragment {
    public abstract void setImageIndex(int index);
}
