package com.renberel.kiospasjambi.act.admin.product;

import androidx.fragment.app.Fragment;

import com.renberel.kiospasjambi.act.FragmentHostActivity;
import com.renberel.kiospasjambi.fragment.admin.product.MyComponentLinkPreviewFragment;

/**
 * Shows the link of an admin link form; MyComponentLinkPreviewFragment reads EXTRA_PREVIEW_URL and,
 * on its check menu, answers the URL the admin browsed to (RESULT_MY_COMPONENT_PREVIEW_URL)
 */
public class MyComponentLinkPreviewActivity extends FragmentHostActivity {

    @Override
    protected Fragment createFragment() {
        return MyComponentLinkPreviewFragment.newInstance();
    }
}
