/*
 * Admin edit form for a link-type listing (type 6), built like the admin widget form: name, the
 * address that ItemViewWebFragment opens (content) and up to five images; the switch stores
 * style 1 to turn zooming off in that web view. It fills the widgets from the Item of the host
 * MyListUpdateActivity, sends the changes as a PUT to URL_MY_LIST/view_uid and uploads newly
 * picked images to URL_MY_LIST_UPLOAD. It is MyListBlogUpdateFragment plus that switch.
 */
package com.renberel.kiospasjambi.fragment.admin.product;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.renberel.kiospasjambi.R;
import com.renberel.kiospasjambi.act.admin.product.MyComponentLinkPreviewActivity;
import com.renberel.kiospasjambi.helper.utility.ConstantRequests;
import com.renberel.kiospasjambi.helper.utility.Constants;
import com.renberel.kiospasjambi.helper.utility.ConstantsExtras;
import com.renberel.kiospasjambi.model.Item;
import com.renberel.kiospasjambi.widget.customfont.CustomFontSwitch;

import java.util.Map;

public class MyListLinkUpdateFragment extends MyListBlogUpdateFragment {
    private static final String TAG_STYLE = "style";

    private static final String TAG_UPDATE_MY_LIST_LINK = "update_my_list_link";

    private CustomFontSwitch disableZoomCheck;

    public static MyListLinkUpdateFragment newInstance() {
        return new MyListLinkUpdateFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);
        // the preview opens the typed link; the link it answers (where the admin browsed to) fills the field
        view.findViewById(R.id.list_preview).setOnClickListener(v -> startActivityForResult(
                new Intent(getContext(), MyComponentLinkPreviewActivity.class).putExtra(ConstantsExtras.EXTRA_PREVIEW_URL,
                        viewHolder.descriptionText.getText().toString()), ConstantRequests.REQUEST_MY_LIST_PREVIEW_URL));
        return view;
    }

    public MyListLinkUpdateFragment() {
        super(R.layout.fragment_my_list_link_admin, Item.TYPE_LINK, TAG_UPDATE_MY_LIST_LINK, R.string.my_list_form_link_name,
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
    protected void bindFields(View view) {
        disableZoomCheck = view.findViewById(R.id.disable_zoom);
    }

    @Override
    protected void loadFields() {
        disableZoomCheck.setChecked(item.style >= 1);
    }

    @Override
    protected void readFields() {
        item.style = (disableZoomCheck.isChecked() ? 1 : 0);
    }

    @Override
    protected void putParams(Map<String, String> params) {
        params.put(TAG_STYLE, String.valueOf(item.style));
    }
}
