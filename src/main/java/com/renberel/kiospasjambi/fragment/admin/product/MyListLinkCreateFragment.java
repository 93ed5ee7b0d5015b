/*
 * Admin form for a new link-type listing (type 6), built like the admin widget form: name, the
 * address that ItemViewWebFragment opens (content) and up to five images; the switch stores
 * style 1 to turn zooming off in that web view. It posts the form to URL_MY_LIST and then uploads
 * each picked image to URL_MY_LIST_UPLOAD. It is MyListBlogCreateFragment plus that switch.
 */
package com.renberel.kiospasjambi.fragment.admin.product;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.renberel.kiospasjambi.R;
import com.renberel.kiospasjambi.act.admin.product.MyComponentLinkPreviewActivity;
import com.renberel.kiospasjambi.helper.utility.ConstantRequests;
import com.renberel.kiospasjambi.helper.utility.Constants;
import com.renberel.kiospasjambi.helper.utility.ConstantsExtras;
import com.renberel.kiospasjambi.model.Item;
import com.renberel.kiospasjambi.widget.customfont.CustomFontSwitch;

import java.util.Map;

public class MyListLinkCreateFragment
        extends MyListBlogCreateFragment {
    private static final String TAG_STYLE = "style";

    private static final String TAG_CREATE_MY_LIST_LINK = "create_my_list_link";

    private CustomFontSwitch disableZoomCheck;

    public static MyListLinkCreateFragment newInstance() {
        return new MyListLinkCreateFragment();
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);
        // the preview opens the typed link; the link it answers (where the admin browsed to) fills the field
        view.findViewById(R.id.list_preview).setOnClickListener(v -> startActivityForResult(
                new Intent(getContext(), MyComponentLinkPreviewActivity.class).putExtra(ConstantsExtras.EXTRA_PREVIEW_URL,
                        viewHolder.descriptionText.getText().toString()), ConstantRequests.REQUEST_MY_LIST_PREVIEW_URL));
        return view;
    }

    public MyListLinkCreateFragment() {
        super(R.layout.fragment_my_list_link_admin, Item.TYPE_LINK, TAG_CREATE_MY_LIST_LINK, R.string.my_list_form_link_name,
                R.string.my_list_form_link_description, R.integer.my_list_form_link_description_min_length);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == ConstantRequests.REQUEST_MY_LIST_PREVIEW_URL && resultCode == Activity.RESULT_OK) {
            viewHolder.descriptionText.setText(data.getStringExtra(Constants.RESULT_MY_COMPONENT_PREVIEW_URL));
        }
    }

    @Override
    protected void bindFields(@NonNull View view) {
        this.disableZoomCheck = view.findViewById(R.id.disable_zoom);
    }

    @Override
    protected void readFields() {
        this.item.style = this.disableZoomCheck.isChecked() ? 1 : 0;
    }

    @Override
    protected void putParams(@NonNull Map<String, String> params) {
        params.put(TAG_STYLE, String.valueOf(this.item.style));
    }
}
