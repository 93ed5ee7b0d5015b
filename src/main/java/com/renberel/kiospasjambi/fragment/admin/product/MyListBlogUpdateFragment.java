/*
 * Admin edit form for a blog-type listing (type 2), built like the admin widget form: name,
 * article text and up to five images. It fills the widgets from the Item of the host
 * MyListUpdateActivity, sends the changes as a PUT to URL_MY_LIST/view_uid and uploads newly
 * picked images to URL_MY_LIST_UPLOAD. MyListLinkUpdateFragment is this form plus a field.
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
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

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
import com.renberel.kiospasjambi.model.Item;

import java.util.Map;

/**
 * Form fragment whose layout, list type, request tag, field labels and description minimum come
 * from the constructor; a subclass adds fields through four empty hooks, which run as bindFields
 * at view creation, loadFields on first load, readFields on save and putParams while the request
 * parameters are built.
 */
public class MyListBlogUpdateFragment extends MyListFragment {
    private static final String TAG_UPDATE_MY_LIST_BLOG = "update_my_list_blog";

    /**
     * Bundle key for an int array of the ScrollView's {scrollX, scrollY}; it is written in
     * onSaveInstanceState and read back in onViewStateRestored.
     */
    private static final String SCROLL_POSITION = "SCROLL_POSITION";

    private final int layout;
    private final int type;
    private final String requestTag;
    /**
     * nameLabel and descriptionLabel are string resource ids, formatted into the error messages by
     * validateList.
     */
    private final int nameLabel;
    private final int descriptionLabel;
    /**
     * An integer resource id rather than a length; validateList resolves it with
     * getResources().getInteger each time it runs.
     */
    private final int descriptionMinLength;

    /**
     * Pager slot for the next cropped image; it is set through setImageIndex and used in
     * onActivityResult to put the crop result in the right slot.
     */
    private int imageIndex;

    /**
     * True after onCreate and onDestroy and cleared on the first onCreateView, so the widgets are
     * filled from the item once per fragment instance; a later re-creation of the view skips
     * loadListData and does not reset the text from the item.
     */
    private boolean isFirst = true;
    private MyListEditor editor;
    protected Item item;
    protected ViewHolder viewHolder;
    private MyListImageAdapter myListImageAdapter;
    private PrefManager prefManager;
    /**
     * Last save request, kept so onStop can cancel it.
     */
    private StringRequest strReq;

    public static MyListBlogUpdateFragment newInstance() {
        return new MyListBlogUpdateFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        isFirst = true;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The ViewHolder must exist before bindFields and init, because both reach the views
        // through it; init must also run before loadListData, which needs the item and prefManager
        // that init sets.
        View view = inflater.inflate(layout, container, false);
        viewHolder = new ViewHolder(view);
        view.setTag(viewHolder);
        bindFields(view);
        init();
        if (isFirst) {
            isFirst = false;
            loadListData();
            loadList();
        }
        return view;
    }

    public MyListBlogUpdateFragment() {
        // Default blog form: the blog layout, Item.TYPE_BLOG, the blog request tag and the blog
        // label and minimum-length resources.
        this(R.layout.fragment_my_list_blog_admin, Item.TYPE_BLOG, TAG_UPDATE_MY_LIST_BLOG, R.string.my_list_form_blog_name,
                R.string.my_list_form_blog_description, R.integer.my_list_form_blog_description_min_length);
    }

    /** For a form that is this one plus fields: its layout, list type, request tag and the names its checks give. */
    MyListBlogUpdateFragment(int layout, int type, String requestTag, int nameLabel, int descriptionLabel, int descriptionMinLength) {
        this.layout = layout;
        this.type = type;
        this.requestTag = requestTag;
        this.nameLabel = nameLabel;
        this.descriptionLabel = descriptionLabel;
        this.descriptionMinLength = descriptionMinLength;
        // Without this the fragment gets no onCreateOptionsMenu call and the editor's update menu
        // never appears.
        setHasOptionsMenu(true);
    }

    /** A form built on this one finds its own fields in the view, */
    protected void bindFields(View view) {
    }

    /** fills them from the item, */
    protected void loadFields() {
    }

    /** puts them into the item when saving, */
    protected void readFields() {
    }

    /** and sends them. */
    protected void putParams(Map<String, String> params) {
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // editor is assigned only in init(), so this depends on onCreateView having run first.
        editor.inflateUpdateMenu(menu, inflater);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == CropImage.CROP_IMAGE_ACTIVITY_REQUEST_CODE) {
            // The crop result goes to the editor along with the slot recorded by setImageIndex,
            // the pager, its adapter and the image error text.
            editor.setCroppedImage(resultCode, data, imageIndex, viewHolder.imagePager, myListImageAdapter, viewHolder.imageErrorText);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The editor decides whether this menu item starts a save; the superclass is called in
        // both cases.
        if (editor.updateMenuItemSelected(item)) {
            updateList(item);
        }
        return super.onOptionsItemSelected(item);
    }

    private void init() {
        // item is read from the host only when it is a MyListActivity; otherwise it stays null,
        // and loadListData and loadList then do nothing.
        if (getActivity() instanceof MyListActivity) {
            item = ((MyListActivity) getActivity()).getItem();
        }

        prefManager = new PrefManager(getActivity());
        // The editor receives the item reference held at this point and the runtime simple class
        // name, so a subclass passes its own name rather than this class's.
        editor = new MyListEditor(this, item, prefManager, getClass().getSimpleName());
        viewHolder.nameText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {}

            @Override
            public void afterTextChanged(Editable s) {
                // Typing in the name field clears the error that validateList set on its layout.
                viewHolder.nameLayout.setErrorEnabled(false);
            }
        });
        viewHolder.descriptionText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {}

            @Override
            public void afterTextChanged(Editable s) {
                // The description has no TextInputLayout here, so its error is a separate
                // TextView; typing hides it again.
                viewHolder.descriptionErrorText.setVisibility(View.GONE);
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        // loadList runs on every resume as well as on first creation, reattaching the kept adapter
        // and reapplying the category row's visibility from the item's flags.
        loadList();
    }

    private void loadListData() {
        if (item != null) {
            viewHolder.nameText.setText(item.title);
            viewHolder.descriptionText.setText(item.content);
            // The image adapter is built only here, on first load, and is later reused by
            // loadList.
            myListImageAdapter = new MyListImageAdapter(getContext(), item, this, strReq, prefManager);
            viewHolder.imagePager.setAdapter(myListImageAdapter);
            viewHolder.categoryText.setText(item.label);
            // Subclass fields are filled after the shared ones.
            loadFields();
        }
    }

    private void loadList() {
        if (item != null) {
            viewHolder.imagePager.setAdapter(myListImageAdapter);
            // The category row shows only when use_label_flag is 1 and premium_flag is true; for
            // example, use_label_flag 1 with premium_flag false hides it.
            if (item.use_label_flag == 1 && item.premium_flag) {
                viewHolder.categoryLayout.setVisibility(View.VISIBLE);
            }
            else {
                viewHolder.categoryLayout.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // viewHolder is null until a view has been created, in which case no scroll position is
        // saved.
        if (viewHolder != null) {
            outState.putIntArray(
                    SCROLL_POSITION,
                    new int[] { viewHolder.scrollView.getScrollX(), viewHolder.scrollView.getScrollY() }
            );
        }
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onViewStateRestored(Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);
        if (savedInstanceState != null) {
            final int[] scrollPosition = savedInstanceState.getIntArray(SCROLL_POSITION);
            if (scrollPosition != null) {
                // post defers scrollTo until the restored content has been laid out, so the view
                // can actually scroll that far.
                viewHolder.scrollView.post(new Runnable() {
                    public void run() {
                        viewHolder.scrollView.scrollTo(scrollPosition[0], scrollPosition[1]);
                    }
                });
            }
        }
    }

    private void updateList(final MenuItem menuItem) {
        // readyToSave gets the menu item, the result of validateList (which also shows any errors)
        // and whether the name text is non-null; the item is changed only when it returns true.
        if (editor.readyToSave(menuItem, validateList(), viewHolder.nameText.getText() != null)) {
            String titleString = viewHolder.nameText.getText().toString();
            String descriptionString = viewHolder.descriptionText.getText().toString();

            item.title = titleString;
            item.content = descriptionString;
            // readFields runs after the shared fields are copied into the item and before the
            // request is built, so the subclass's values are in place for putParams.
            readFields();

            updateListOnline(menuItem);
        }
    }

    private void updateListOnline(final MenuItem menuItem) {
        // The parameters are supplied through a callback rather than built now; each call starts
        // from editor.listParams for this form's type and category text, then lets putParams add
        // the subclass's entries.
        strReq = editor.saveRequest(Request.Method.PUT, String.format("%s/%s", ConstantsUrl.URL_MY_LIST, item.view_uid), menuItem, requestTag, true, new MyListEditor.Params() {
            @Override
            public Map<String, String> get() {
                Map<String, String> params = editor.listParams(type, true, viewHolder.categoryText);
                putParams(params);
                return params;
            }
        });
        // Queued under requestTag, the same tag that was passed to the editor for this request.
        AppController.getInstance().addToRequestQueue(strReq, requestTag);
    }

    private Boolean validateList() {
        // The name check alone sets the result, and the description check can only turn it false,
        // so both fields show their errors at once; for example, an empty name with a too-short
        // description returns false with two errors visible.
        Boolean isValid = false;

        String emptyError = getString(R.string.form_error_empty);
        String minLengthError = getString(R.string.form_error_min_length);

        String fieldName = getString(nameLabel);
        // The name minimum is one shared resource, while the description minimum is the per-form
        // resource from the constructor.
        int minFieldLength = getResources().getInteger(R.integer.my_list_form_name_min_length);

        if (viewHolder.nameText.length() == 0) {
            // The empty-field message is formatted with the field name, and the min-length message
            // with the field name and its minimum.
            String errorText = String.format(emptyError, fieldName);
            viewHolder.nameLayout.setError(errorText);
        }
        else if (viewHolder.nameText.length() < minFieldLength) {
            String errorText = String.format(minLengthError, fieldName, minFieldLength);
            viewHolder.nameLayout.setError(errorText);
        }
        else {
            isValid = true;
        }

        fieldName = getString(descriptionLabel);
        // fieldName and minFieldLength are reused for the description check.
        minFieldLength = getResources().getInteger(descriptionMinLength);

        if (viewHolder.descriptionText.length() == 0) {
            String errorText = String.format(emptyError, fieldName);
            viewHolder.descriptionErrorText.setText(errorText);
            viewHolder.descriptionErrorText.setVisibility(View.VISIBLE);
            isValid = false;
        }
        else if (viewHolder.descriptionText.length() < minFieldLength) {
            String errorText = String.format(minLengthError, fieldName, minFieldLength);
            viewHolder.descriptionErrorText.setText(errorText);
            viewHolder.descriptionErrorText.setVisibility(View.VISIBLE);
            isValid = false;
        }

        return isValid;
    }

    @Override
    public void onStop() {
        if (strReq != null) {
            // Cancels the last save request, if there is one, when the fragment stops.
            strReq.cancel();
        }
        super.onStop();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Reset together with onCreate, so the next instance's first view is filled from the item.
        isFirst = true;
    }

    @Override
    public void setImageIndex(int imageIndex) {
        // Stored for onActivityResult; the image adapter is given this fragment when it is created
        // in loadListData.
        this.imageIndex = imageIndex;
    }

    /**
     * Looks up the views shared by every form of this kind once per inflation; onCreateView also
     * stores it as the view's tag.
     */
    public static class ViewHolder {
        public final ScrollView scrollView;
        public final ViewPager imagePager;
        public final TextView imageErrorText;
        public final AppCompatEditText nameText;
        public final TextInputLayout nameLayout;
        public final EditText descriptionText;
        public final TextView descriptionErrorText;
        public final LinearLayout categoryLayout;
        public final EditText categoryText;

        public ViewHolder(View view) {
            scrollView = view.findViewById(R.id.scroll_view);
            imagePager = view.findViewById(R.id.image_pager);
            imageErrorText = view.findViewById(R.id.image_error);
            nameText = view.findViewById(R.id.list_name);
            nameLayout = view.findViewById(R.id.list_name_layout);
            descriptionText = view.findViewById(R.id.list_description);
            descriptionErrorText = view.findViewById(R.id.description_error);
            categoryLayout = view.findViewById(R.id.category_layout);
            categoryText = view.findViewById(R.id.list_category);
        }
    }
}
