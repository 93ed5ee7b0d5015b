/*
 * Abstract fragment base through which a host passes an image index.
 */
package com.renberel.kiospasjambi.fragment.admin.product;

import androidx.fragment.app.Fragment;

public abstract class MyListFragment extends Fragment {
    public abstract void setImageIndex(int imageIndex);
}
