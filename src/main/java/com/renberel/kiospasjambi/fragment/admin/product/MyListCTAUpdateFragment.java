/*
 * Admin edit form for a call-to-action listing, made of a name, a button style picked from a
 * spinner, a value field whose hint and input mode depend on that style, an optional button label
 * and images. The view is built by onCreateView and wired by init(). Only on the first creation
 * does loadListData copy the host activity's Item into the widgets. The whole form is replaced by
 * a notice unless the item is premium. Saving validates the name and the first image, copies the
 * widgets into the item and sends a PUT to URL_MY_LIST/view_uid, adding style and label_search to
 * the editor's parameters. A cropped image goes into the pager slot recorded by setImageIndex.
 */
package com.renberel.kiospasjambi.fragment.admin.product;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatEditText;
import androidx.viewpager.widget.ViewPager;

import com.android.volley.Request;
import com.android.volley.toolbox.StringRequest;
import com.canhub.cropper.CropImage;
import com.google.android.material.textfield.TextInputLayout;
import com.renberel.kiospasjambi.R;
import com.renberel.kiospasjambi.act.admin.product.MyListActivity;
import com.renberel.kiospasjambi.adapter.admin.product.MyListImageAdapter;
import com.renberel.kiospasjambi.helper.AppController;
import com.renberel.kiospasjambi.helper.PrefManager;
import com.renberel.kiospasjambi.helper.utility.ConstantsUrl;
import com.renberel.kiospasjambi.helper.utility.CustomColor;
import com.renberel.kiospasjambi.helper.utility.MainEnum;
import com.renberel.kiospasjambi.model.Item;
import com.renberel.kiospasjambi.widget.dialog.SelectMyFormDialog;
import com.renberel.kiospasjambi.widget.dialog.SelectMyListDialog;

import java.util.Map;

public class MyListCTAUpdateFragment extends MyListFragment {
    /**
     * Simple class name passed to the editor.
     */
    private static final String TAG = MyListCTAUpdateFragment.class.getSimpleName();

    private static final String TAG_UPDATE_MY_LIST_CTA = "update_my_list_CTA";
    private static final String TAG_SELECT_MY_APP_LIST = "select_my_app_list";
    /**
     * Extra PUT parameter keys holding the item's style index and its button label.
     */
    private static final String TAG_STYLE = "style";
    private static final String TAG_LABEL_SEARCH = "label_search";
    private MyListImageAdapter myListImageAdapter;

    /**
     * Cleared on the first onCreateView and reset in onCreate and onDestroy, so loadListData runs
     * only once per fragment instance.
     */
    private boolean isFirst = true;
    private PrefManager prefManager;
    private int imageIndex;
    /**
     * Created anew each time spinner position 11 or 18 is selected, and shown by the select
     * button.
     */
    private SelectMyListDialog selectMyListDialog;
    private SelectMyFormDialog selectMyFormDialog;
    /**
     * editor is assigned in init(), which onCreateView calls; the menu, crop and save handlers all
     * depend on it.
     */
    private MyListEditor editor;
    private Item item;
    private StringRequest strReq;

    public static MyListCTAUpdateFragment newInstance() {
        return new MyListCTAUpdateFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        isFirst = true;
    }

    /**
     * Views of the CTA form, looked up once per inflation and also stored as the root view's tag.
     */
    public static class ViewHolder {
        public final ScrollView scrollView;
        public final ViewPager imagePager;
        public final TextView imageErrorText;
        public final AppCompatEditText nameText;
        public final TextInputLayout nameLayout;
        public final TextInputLayout descriptionLayout;
        public final EditText descriptionText;
        public final TextView descriptionErrorText;
        public final TextView premiumOnlyView;
        public final Spinner styleSpinner;
        public final Button selectProductButton;
        public final LinearLayout categoryLayout;
        public final EditText categoryText;
        public final EditText labelText;
        public final TextInputLayout labelLayout;
        public final TextView labelNoteView;

        public ViewHolder(View view) {
            this.scrollView = view.findViewById(R.id.scroll_view);
            this.imagePager = view.findViewById(R.id.image_pager);
            this.imageErrorText = view.findViewById(R.id.image_error);
            this.nameText = view.findViewById(R.id.list_name);
            this.nameLayout = view.findViewById(R.id.list_name_layout);
            this.descriptionLayout = view.findViewById(R.id.list_description_layout);
            this.descriptionText = view.findViewById(R.id.list_description);
            this.descriptionErrorText = view.findViewById(R.id.description_error);
            this.premiumOnlyView = view.findViewById(R.id.premium_only);
            this.styleSpinner = view.findViewById(R.id.style);
            this.selectProductButton = view.findViewById(R.id.select_product_button);
            this.categoryLayout = view.findViewById(R.id.category_layout);
            this.categoryText = view.findViewById(R.id.list_category);
            this.labelText = view.findViewById(R.id.button_label);
            this.labelLayout = view.findViewById(R.id.button_label_layout);
            this.labelNoteView =view.findViewById(R.id.label_note);
        }
    }
    private ViewHolder viewHolder;
    /**
     * Bundle key for the ScrollView's {scrollX, scrollY}.
     */
    private static final String SCROLL_POSITION = "SCROLL_POSITION";

    public MyListCTAUpdateFragment() {
        // Needed for onCreateOptionsMenu to be called, so that the editor's update menu is shown.
        setHasOptionsMenu(true);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        this.editor.inflateUpdateMenu(menu, inflater);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_my_list_cta_admin, container, false);
        // The holder is assigned before init(), which attaches listeners through it.
        v.setTag(this.viewHolder = new ViewHolder(v));
        init();
        // setPremiumOnly runs on every view creation, while the item's values are copied into the
        // widgets only the first time.
        if (this.isFirst) {
            this.isFirst = false;
            loadListData();
            loadList();
            setPremiumOnly();
        }
        else {
            setPremiumOnly();
        }
        return v;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == CropImage.CROP_IMAGE_ACTIVITY_REQUEST_CODE) {
            // The crop result goes to the editor with the slot recorded by setImageIndex, the
            // pager, its adapter and the image error text.
            this.editor.setCroppedImage(resultCode, data, this.imageIndex, this.viewHolder.imagePager, this.myListImageAdapter, this.viewHolder.imageErrorText);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The editor decides whether this menu item starts a save; the superclass is called either
        // way.
        if (this.editor.updateMenuItemSelected(item)) {
            updateList(item);
        }
        return super.onOptionsItemSelected(item);
    }

    private void init() {
        // item is taken from the host only when it is a MyListActivity.
        if (this.getActivity() instanceof MyListActivity) {
            this.item = ((MyListActivity) getActivity()).getItem();
        }

        this.prefManager = new PrefManager(getActivity());
        // The editor is given the item reference held at this point.
        this.editor = new MyListEditor(this, this.item, this.prefManager, TAG);

        this.viewHolder.nameText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                                          int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before,
                                      int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Typing clears the name error set by validateList.
                viewHolder.nameLayout.setErrorEnabled(false);
            }
        });

        this.viewHolder.descriptionText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                                          int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before,
                                      int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Typing hides the description error text.
                viewHolder.descriptionErrorText.setVisibility(View.GONE);
            }
        });

        // One spinner entry per CTAButtonEnum constant, in declaration order, so a spinner
        // position equals the enum index; item.style stores that index, and the listener's
        // position checks refer to it.
        int size = MainEnum.CTAButtonEnum.values().length;
        String[] buttons = new String[size];
        for (int i = 0; i < buttons.length; i++) {
            buttons[i] = getString(MainEnum.CTAButtonEnum.values()[i].getTitleId());
        }
        ArrayAdapter<String> dataAdapter = new ArrayAdapter<>(getContext(), R.layout.simple_spinner_item, buttons);
        dataAdapter.setDropDownViewResource(R.layout.simple_spinner_dropdown_item);
        this.viewHolder.styleSpinner.setAdapter(dataAdapter);
        this.viewHolder.styleSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // For positions 11 and 18 the value field is shown with that entry's hint but
                // disabled, and the select button opens a dialog that was given descriptionText,
                // so the value is filled in through the dialog rather than typed.
                if (position == 11 || position == 18) {
                    viewHolder.descriptionLayout.setVisibility(View.VISIBLE);
                    String hint = getString(MainEnum.CTAButtonEnum.values()[position].getValueId());
                    viewHolder.descriptionLayout.setHint(hint);
                    viewHolder.selectProductButton.setVisibility(View.VISIBLE);
                    viewHolder.descriptionText.setEnabled(false);
                    if (position == 11) {
                        // Each selection creates a fresh dialog and replaces the button's click
                        // listener, so the button always opens the dialog for the current
                        // position.
                        selectMyListDialog = new SelectMyListDialog();
                        selectMyListDialog.init(prefManager, viewHolder.descriptionText);
                        viewHolder.selectProductButton.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                selectMyListDialog.show(getActivity().getSupportFragmentManager(), TAG_SELECT_MY_APP_LIST);
                            }
                        });
                    }
                    else
                    if (position == 18) {
                        selectMyFormDialog = new SelectMyFormDialog();
                        selectMyFormDialog.init(prefManager, viewHolder.descriptionText);
                        viewHolder.selectProductButton.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                selectMyFormDialog.show(getActivity().getSupportFragmentManager(), TAG_SELECT_MY_APP_LIST);
                            }
                        });
                    }
                }
                else
                if (position == 8 || position == 9
                    || position == 10 ||
                    position == 12 || position == 13
                        || position == 14 ||
                    position == 16 || position == 17
                        || position == 19 || position == 20
                        || position == 21 || position == 22
                        || position == 23 || position == 24
                        || position == 25 || position == 26
                        || position == 27 || position == 28
                        || position == 29 || position == 30
                        || position == 31 || position == 32
                        || position == 33 || position == 34
                        || position == 35 || position == 36
                        || position == 37 || position == 38) {
                    viewHolder.descriptionLayout.setVisibility(View.GONE);
                    viewHolder.selectProductButton.setVisibility(View.GONE);
                } else {
                    // Every other position shows an editable value field whose hint is taken from
                    // the enum entry, with no select button; for example, position 15 lands here
                    // and also shows the label field below.
                    viewHolder.descriptionLayout.setVisibility(View.VISIBLE);
                    viewHolder.selectProductButton.setVisibility(View.GONE);
                    viewHolder.descriptionText.setEnabled(true);
                    String hint = getString(MainEnum.CTAButtonEnum.values()[position].getValueId());
                    viewHolder.descriptionLayout.setHint(hint);
                }
                // The label field and its note are shown only for positions 12 and 15; because 12
                // is also in the hidden-value list, the label is the only extra input at that
                // position.
                if (position == 15 || position == 12) {
                    viewHolder.labelLayout.setVisibility(View.VISIBLE);
                    viewHolder.labelNoteView.setVisibility(View.VISIBLE);
                }
                else {
                    viewHolder.labelLayout.setVisibility(View.GONE);
                    viewHolder.labelNoteView.setVisibility(View.GONE);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
                // skip
            }
        });
        // Applies CustomColor's text color to the select button.
        CustomColor.changeTextColor(getContext(), this.viewHolder.selectProductButton);
    }

    @Override
    public void onResume() {
        super.onResume();
        // loadList runs on every resume to reattach the image adapter and set the category row.
        loadList();
    }

    private void loadListData() {
        if (this.item != null) {
            this.viewHolder.nameText.setText(this.item.title);
            this.viewHolder.descriptionText.setText(this.item.content);
            this.viewHolder.labelText.setText(this.item.label_search);
            this.viewHolder.categoryText.setText(this.item.label);
            // The saved style is applied only if it is a valid spinner index; a value of -1, or
            // one at or above the entry count, leaves the spinner at its default selection.
            if (this.item.style >= 0 && this.item.style < this.viewHolder.styleSpinner.getCount()) {
                this.viewHolder.styleSpinner.setSelection(this.item.style);
            }
            // The image adapter is built only here, on first load, and is reused by loadList
            // afterwards.
            this.myListImageAdapter = new MyListImageAdapter(getContext(), this.item, this,
                    this.strReq, this.prefManager);
            this.viewHolder.imagePager.setAdapter(this.myListImageAdapter);
        }
    }

    private void loadList() {
        // Reattaches the adapter kept from the first load.
        this.viewHolder.imagePager.setAdapter(this.myListImageAdapter);

        if (item.use_label_flag == 1 && item.premium_flag) {
            this.viewHolder.categoryLayout.setVisibility(View.GONE);
        }
        else {
            this.viewHolder.categoryLayout.setVisibility(View.GONE);
        }
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        if (this.viewHolder != null) {
            // Saved only once a view exists.
            int[] scrollPosition = { this.viewHolder.scrollView.getScrollX(), this.viewHolder.scrollView.getScrollY() };
            outState.putIntArray(SCROLL_POSITION, scrollPosition);
        }

        super.onSaveInstanceState(outState);
    }

    @Override
    public void onViewStateRestored(@Nullable final Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);

        if (savedInstanceState != null) {
            final int[] scrollPosition = savedInstanceState.getIntArray(SCROLL_POSITION);
            if (scrollPosition != null) {
                // post runs scrollTo after layout, so the restored content can be scrolled that
                // far.
                this.viewHolder.scrollView.post(new Runnable() {
                    @Override
                    public void run() {
                        viewHolder.scrollView.scrollTo(scrollPosition[0], scrollPosition[1]);
                    }
                });
            }
        }
    }

    private void updateList(final MenuItem item) {
        // The save goes ahead only if the editor accepts the validation result and the name, value
        // and label texts are all non-null.
        if (this.editor.readyToSave(item, validateList(), viewHolder.nameText.getText() != null && viewHolder.descriptionText.getText() != null && viewHolder.labelText.getText() != null)) {
            String name = viewHolder.nameText.getText().toString();
            String description = viewHolder.descriptionText.getText().toString();
            // The style is stored as the spinner position, which is also the CTAButtonEnum index.
            int button = viewHolder.styleSpinner.getSelectedItemPosition();
            String label = viewHolder.labelText.getText().toString();
            this.item.title = name;
            this.item.content = description;
            this.item.style = button;
            this.item.label_search = label;
            // The item's fields are updated before the request is built, because the parameter
            // callback reads them from the item.
            updateListOnline(item);
        }
    }

    private void updateListOnline(final MenuItem item) {
        // PUT to the list URL joined with the item's view_uid, tagged TAG_UPDATE_MY_LIST_CTA.
        this.strReq = this.editor.saveRequest(Request.Method.PUT, String.format("%s/%s", ConstantsUrl.URL_MY_LIST, this.item.view_uid), item, TAG_UPDATE_MY_LIST_CTA, true, new MyListEditor.Params() {
            @Override
            public Map<String, String> get() {
                // Style and label come from the item as set in updateList, while the category is
                // passed to the editor as its view.
                Item listItem = MyListCTAUpdateFragment.this.item;
                Map<String, String> params = MyListCTAUpdateFragment.this.editor.listParams(Item.TYPE_CTA, true, viewHolder.categoryText);
                params.put(TAG_STYLE, String.valueOf(listItem.style));
                params.put(TAG_LABEL_SEARCH, listItem.label_search);
                return params;
            }
        });
        AppController.getInstance().addToRequestQueue(this.strReq, TAG_UPDATE_MY_LIST_CTA);
    }

    private Boolean validateList() {
        // Starts true, and each failing check sets it false, so all errors are shown together; the
        // value and label fields are not checked here.
        boolean isValid = true;

        String required = getString(R.string.form_error_empty);
        String invalid = getString(R.string.form_error_min_length);
        String name = getString(R.string.my_list_form_cta_name);
        int minName = getResources().getInteger(R.integer.my_list_form_name_min_length);

        if (this.viewHolder.nameText.length() == 0) {
            this.viewHolder.nameLayout.setError(String.format(required, name));
            isValid = false;
        }
        else if (this.viewHolder.nameText.length() < minName) {
            this.viewHolder.nameLayout.setError(String.format(invalid, name, minName));
            isValid = false;
        }

        // The first image slot needs either a newly picked URI or a non-empty stored image; for
        // example, imagesUri[0] null with images[0] equal to "" fails and shows the image error.
        if (this.item.imagesUri[0] == null && (this.item.images[0] == null || this.item.images[0].length() == 0)) {
            name = getString(R.string.my_list_form_image);
            this.viewHolder.imageErrorText.setVisibility(View.VISIBLE);
            this.viewHolder.imageErrorText.setText(String.format(required, name));
            isValid = false;
        }

        return isValid;
    }

    private void setPremiumOnly() {
        // A non-premium item hides the entire scrollable form and shows the premium-only notice
        // instead; the options menu is still set up.
        if (item.premium_flag) {
            this.viewHolder.scrollView.setVisibility(View.VISIBLE);
            this.viewHolder.premiumOnlyView.setVisibility(View.GONE);
        }
        else {
            this.viewHolder.scrollView.setVisibility(View.GONE);
            this.viewHolder.premiumOnlyView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onStop() {
        if (this.strReq != null) {
            // Cancels the last save request, if there is one, when the fragment stops.
            this.strReq.cancel();
        }
        super.onStop();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Reset so a new instance fills its widgets from the item again.
        isFirst = true;
    }

    @Override
    public void setImageIndex(int imageIndex) {
        // Stored for onActivityResult, which places the next cropped image in this slot.
        this.imageIndex = imageIndex;
    }
}
