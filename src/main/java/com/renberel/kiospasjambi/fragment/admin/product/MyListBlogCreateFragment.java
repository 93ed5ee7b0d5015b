/*
 * Admin form for a new blog-type listing (type 2), built like the admin widget form: name,
 * article text and up to five images. It posts the form to URL_MY_LIST and then uploads each
 * picked image to URL_MY_LIST_UPLOAD. MyListLinkCreateFragment is this form plus a field.
 */
package com.renberel.kiospasjambi.fragment.admin.product;

import android.annotation.SuppressLint;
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
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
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
import com.renberel.kiospasjambi.helper.utility.FunctionsGlobal;
import com.renberel.kiospasjambi.model.Item;

import java.util.Map;

/**
 * Save and image handling are shared with MyListEditor and MyListImageAdapter; item is the listing
 * being built, taken from the host MyListActivity and filled in on save.
 */
public class MyListBlogCreateFragment
        extends MyListFragment {
    private static final String TAG_CREATE_MY_LIST_BLOG = "create_my_list_blog";
    private static final String SCROLL_POSITION = "SCROLL_POSITION";

    /**
     * These six values are fixed for each form type at construction, and the default constructor
     * supplies the blog values.
     */
    private final int layout;
    private final int type;
    private final String requestTag;
    private final int nameLabel;
    private final int descriptionLabel;
    private final int descriptionMinLength;

    /**
     * Set true in onCreate and again in onDestroy and cleared by the first onCreateView, so
     * loadList runs there only once per created view cycle; onResume loads again in any case.
     */
    private boolean isFirst = true;
    protected Item item;
    private PrefManager prefManager;
    protected ViewHolder viewHolder;
    /**
     * Image slot whose crop result is awaited; set through setImageIndex and read in
     * onActivityResult.
     */
    private int imageIndex;

    /**
     * Latest save request, kept so that onStop can cancel it.
     */
    private StringRequest strReq;
    private MyListImageAdapter myListImageAdapter;
    private MyListEditor editor;

    public static MyListBlogCreateFragment newInstance() {
        return new MyListBlogCreateFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        isFirst = true;
    }

    @SuppressLint("InflateParams")
    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Uses the layout given to the constructor, so a form built on this one inflates its own
        // layout.
        View view = inflater.inflate(this.layout, container, false);

        viewHolder = new ViewHolder(view);
        view.setTag(viewHolder);
        // Subclass fields are found right after the base view holder and before init wires the
        // listeners.
        this.bindFields(view);

        this.init();
        if (isFirst) {
            isFirst = false;
            this.loadList();
        }
        return view;
    }

    public MyListBlogCreateFragment() {
        this(R.layout.fragment_my_list_blog_admin, Item.TYPE_BLOG, TAG_CREATE_MY_LIST_BLOG, R.string.my_list_form_blog_name,
                R.string.my_list_form_blog_description, R.integer.my_list_form_blog_description_min_length);
    }

    /** For a form that is this one plus fields: its layout, list type, request tag and the names its checks give. */
    MyListBlogCreateFragment(int layout, int type, String requestTag, int nameLabel, int descriptionLabel, int descriptionMinLength) {
        this.layout = layout;
        this.type = type;
        this.requestTag = requestTag;
        this.nameLabel = nameLabel;
        this.descriptionLabel = descriptionLabel;
        this.descriptionMinLength = descriptionMinLength;
        // The options menu is requested so that the check item appears.
        this.setHasOptionsMenu(true);
    }

    /** A form built on this one finds its own fields in the view, */
    protected void bindFields(@NonNull View view) {
    }

    /** puts them into the item when saving, */
    protected void readFields() {
    }

    /** and sends them. */
    protected void putParams(@NonNull Map<String, String> params) {
    }

    @Override
    public void onCreateOptionsMenu(@NonNull Menu menu, @NonNull MenuInflater inflater) {
        // Chooses the black or the default check menu from the user's layout preference.
        if (prefManager.getLayoutColorIcon())
            inflater.inflate(R.menu.check_black, menu);
        else
            inflater.inflate(R.menu.check, menu);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == CropImage.CROP_IMAGE_ACTIVITY_REQUEST_CODE) {
            // The editor writes the cropped picture into slot imageIndex and updates the pager and
            // the image error, so the index must already be recorded when the crop result arrives.
            this.editor.setCroppedImage(resultCode, data, this.imageIndex, this.viewHolder.imagePager, this.myListImageAdapter, this.viewHolder.imageErrorText);
        }
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        if (item.getItemId() == R.id.check) {
            FunctionsGlobal.HideSoftKeyboard(this.getActivity());
            this.saveList(item);
        }
        return super.onOptionsItemSelected(item);
    }

    private void init() {
        if (getActivity() instanceof MyListActivity) {
            // The listing is shared with the host activity, so the images and the fields written
            // on save all end up in the same Item.
            this.item = ((MyListActivity) getActivity()).getItem();
        }
        this.prefManager = new PrefManager(getActivity());

        this.editor = new MyListEditor(this, this.item, this.prefManager, this.getClass().getSimpleName());

        // The adapter is built on the same item, so the pictures it shows are the ones that
        // validateList checks.
        this.myListImageAdapter = new MyListImageAdapter(this.getContext(), item, this, this.strReq, this.prefManager);
        this.viewHolder.imagePager.setAdapter(this.myListImageAdapter);

        this.viewHolder.nameText.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Typing in the name hides its error.
                MyListBlogCreateFragment.this.viewHolder.nameLayout.setErrorEnabled(false);
            }
        });

        this.viewHolder.descriptionText.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // The description has its own error TextView instead of a TextInputLayout, so that
                // view is hidden here.
                MyListBlogCreateFragment.this.viewHolder.descriptionErrorText.setVisibility(View.GONE);
            }
        });


    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs on every resume, so the pager and the category row match the item when the user
        // comes back, for example from the crop screen.
        this.loadList();
    }

    private void loadList() {
        // Setting the adapter again makes the pager rebuild its pages from the item's current
        // images.
        this.viewHolder.imagePager.setAdapter(this.myListImageAdapter);

        // With use_label_flag 1 and premium_flag true the category row shows; with use_label_flag
        // 0 or a non-premium item it is hidden.
        if (this.item.use_label_flag == 1 && this.item.premium_flag) {
            this.viewHolder.categoryLayout.setVisibility(View.VISIBLE);
        } else {
            this.viewHolder.categoryLayout.setVisibility(View.GONE);
        }
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        if (this.viewHolder != null) {
            // The scroll x and y are saved so that a recreated view returns to the same place.
            outState.putIntArray(SCROLL_POSITION,
                    new int[]{this.viewHolder.scrollView.getScrollX(),
                            this.viewHolder.scrollView.getScrollY()});
        }
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onViewStateRestored(@Nullable Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);
        if (savedInstanceState != null) {
            final int[] position = savedInstanceState.getIntArray(SCROLL_POSITION);
            if (position != null)
                this.viewHolder.scrollView.post(new Runnable() {
                    @Override
                    public void run() {
                        MyListBlogCreateFragment.this.viewHolder.scrollView.scrollTo(position[0], position[1]);
                    }
                });
        }
    }

    private void saveList(@NonNull final MenuItem menuItem) {
        // validateList runs while the arguments are evaluated, so its errors show whatever
        // readyToSave decides; the third argument guards the getText calls below against null.
        if (this.editor.readyToSave(menuItem, this.validateList(), this.viewHolder.nameText.getText() != null && this.viewHolder.descriptionText.getText() != null)) {
            String name = this.viewHolder.nameText.getText().toString();
            String description = this.viewHolder.descriptionText.getText().toString();
            this.item.title = name;
            this.item.content = description;
            // Subclass fields go into the item after the title and content and before the request
            // is built.
            this.readFields();
            this.saveListOnline(menuItem);
        }
    }

    private void saveListOnline(@NonNull final MenuItem menuItem) {
        // The params callback runs when Volley asks for the body, so it reads the item as it is at
        // that moment; the base listing params come first, and putParams may add to them or
        // overwrite them.
        strReq = this.editor.saveRequest(Request.Method.POST, ConstantsUrl.URL_MY_LIST, menuItem, this.requestTag, true, new MyListEditor.Params() {
            @Override
            public Map<String, String> get() {
                Map<String, String> params = MyListBlogCreateFragment.this.editor.listParams(MyListBlogCreateFragment.this.type, false,
                        MyListBlogCreateFragment.this.viewHolder.categoryText);
                MyListBlogCreateFragment.this.putParams(params);
                return params;
            }
        });

        // Queued under requestTag, the same tag that was given to the editor.
        AppController.getInstance().addToRequestQueue(strReq, this.requestTag);
    }

    private Boolean validateList() {
        String formErrorEmpty = this.getString(R.string.form_error_empty);
        String formErrorMinLength = this.getString(R.string.form_error_min_length);

        boolean valid = true;

        String listName = this.getString(this.nameLabel);
        // The name's minimum length is a shared resource, while the description's comes from the
        // constructor, so forms built on this one can differ there.
        int listNameMinLength = this.getResources().getInteger(R.integer.my_list_form_name_min_length);
        // Empty comes before too short: with a minimum of 5, "abc" gives the min-length error
        // formatted with the label and 5.
        if (this.viewHolder.nameText.length() == 0) {
            this.viewHolder.nameLayout.setError(String.format(formErrorEmpty, listName));
            valid = false;
        } else if (this.viewHolder.nameText.length() < listNameMinLength) {
            this.viewHolder.nameLayout.setError(String.format(formErrorMinLength, listName, listNameMinLength));
            valid = false;
        }

        String listDescription = this.getString(this.descriptionLabel);
        int listDescriptionMinLength = this.getResources().getInteger(this.descriptionMinLength);
        if (this.viewHolder.descriptionText.length() == 0) {
            this.viewHolder.descriptionErrorText.setText(String.format(formErrorEmpty, listDescription));
            this.viewHolder.descriptionErrorText.setVisibility(View.VISIBLE);
            valid = false;
        } else if (this.viewHolder.descriptionText.length() < listDescriptionMinLength) {
            this.viewHolder.descriptionErrorText.setText(String.format(formErrorMinLength, listDescription, listDescriptionMinLength));
            this.viewHolder.descriptionErrorText.setVisibility(View.VISIBLE);
            valid = false;
        }

        // Only the first image slot is required; the other slots may stay empty.
        if (this.item.imagesUri[0] == null) {
            String imageName = this.getString(R.string.my_list_form_image);
            this.viewHolder.imageErrorText.setVisibility(View.VISIBLE);
            this.viewHolder.imageErrorText.setText(String.format(formErrorEmpty, imageName));
            valid = false;
        }

        return valid;
    }

    @Override
    public void onStop() {
        // Cancelling stops a pending save from reaching its listeners after the fragment is
        // stopped.
        if (this.strReq != null)
            this.strReq.cancel();
        super.onStop();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Reset so that a new view for this instance loads the list once again.
        isFirst = true;
    }

    @Override
    public void setImageIndex(int imageIndex) {
        // Records which slot the next crop result fills.
        this.imageIndex = imageIndex;
    }

    /**
     * Each view is looked up once; categoryText is read by editor.listParams when the request body
     * is built.
     */
    public static class ViewHolder {
        public final AppCompatEditText nameText;
        public final TextInputLayout nameLayout;
        public final ViewPager imagePager;

        public final TextView imageErrorText;
        public final EditText descriptionText;
        public final TextView descriptionErrorText;

        public final ScrollView scrollView;
        public final LinearLayout categoryLayout;
        public final EditText categoryText;

        public ViewHolder(@NonNull View v) {
            this.scrollView = v.findViewById(R.id.scroll_view);
            this.imagePager = v.findViewById(R.id.image_pager);

            this.imageErrorText = v.findViewById(R.id.image_error);
            this.nameText = v.findViewById(R.id.list_name);
            this.nameLayout = v.findViewById(R.id.list_name_layout);
            this.descriptionText = v.findViewById(R.id.list_description);
            this.descriptionErrorText = v.findViewById(R.id.description_error);
            this.categoryLayout = v.findViewById(R.id.category_layout);
            this.categoryText = v.findViewById(R.id.list_category);
        }
    }
}
