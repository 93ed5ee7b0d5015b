/*
 * Admin edit form for a PPOB-type listing (price, purchasability, buy, order and note texts,
 * category and images). onCreateView builds the ViewHolder, init takes the shared Item from the
 * host MyListActivity and wraps it in a MyListEditor, and on the first creation the widgets are
 * filled from that Item. Choosing the editor's save menu item runs validateList, copies the core
 * fields into the Item and sends a PUT to URL_MY_LIST/view_uid whose body comes from a
 * MyListEditor.Params callback. Crop results are routed to the editor together with the image slot
 * last recorded by setImageIndex, and onStop cancels the pending save request.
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
import com.renberel.kiospasjambi.widget.customfont.CustomFontSwitch;

import java.util.Map;

/** used for update list fragment */
public class MyListPPOBUpdateFragment extends MyListFragment {
    /**
     * Handed to MyListEditor in init.
     */
    private static final String TAG = MyListPPOBUpdateFragment.class.getSimpleName();

    /**
     * Form keys sent in the PUT body on top of what editor.listParams returns.
     */
    private static final String TAG_TEXT_NOTE = "text_note",
            TAG_TEXT_BUY = "text_buy",
            TAG_PRICE_BEFORE_DISCOUNT = "price_before_discount",
            TAG_TEXT_ORDER = "text_order",
            TAG_PURCHASABLE = "purchasable",
            TAG_PRICE = "price";
    /**
     * Used both as the save request's tag and as its queue tag in AppController.
     */
    private static final String TAG_UPDATE_MY_LIST_PPOB = "update_my_list_ppob";
    /**
     * Bundle key for the scroll view's position, stored as an int array {x, y}.
     */
    private static final String SCROLL_POSITION = "SCROLL_POSITION";

    /**
     * Latest save request, kept so onStop can cancel it; loadListData hands the adapter whatever
     * value it holds at that moment.
     */
    private StringRequest strReq;
    private PrefManager prefManager;
    /**
     * Set in onCreate and onDestroy and cleared in the first onCreateView, so the widgets are
     * filled from the Item only once per fragment instance; a view rebuilt without a new onCreate
     * is not overwritten.
     */
    private boolean isFirst = true;
    /**
     * Pager slot recorded by setImageIndex; onActivityResult passes it on so the cropped image
     * goes into that slot.
     */
    private int imageIndex;
    private MyListEditor editor;
    private ViewHolder viewHolder;
    /**
     * Shared with the host activity and with the editor; updateList writes form values straight
     * into it. It stays null when the host is not a MyListActivity, and loadListData then leaves
     * the widgets empty.
     */
    private Item item;

    /**
     * Created only in loadListData.
     */
    private MyListImageAdapter myListImageAdapter;

    public static MyListPPOBUpdateFragment newInstance() {
        return new MyListPPOBUpdateFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        isFirst = true;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_my_list_ppob_admin, container, false);
        viewHolder = new ViewHolder(view);
        view.setTag(viewHolder);
        // init must come first: it sets item and prefManager, which loadListData passes to the
        // image adapter.
        init();
        if (isFirst) {
            isFirst = false;
            loadListData();
            // loadListData attaches a new adapter; loadList then sets the same adapter and decides
            // category visibility.
            loadList();
        }
        return view;
    }

    public MyListPPOBUpdateFragment() {
        // Required empty public constructor
        super();
        // Without this the fragment gets no onCreateOptionsMenu call and the save action never
        // appears.
        setHasOptionsMenu(true);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // The menu items come from the editor.
        editor.inflateUpdateMenu(menu, inflater);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only crop results are handled here; other request codes go to super alone.
        if (requestCode == CropImage.CROP_IMAGE_ACTIVITY_REQUEST_CODE) {
            editor.setCroppedImage(resultCode, data, imageIndex, viewHolder.imagePager, myListImageAdapter, viewHolder.imageErrorText);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The editor decides whether this is the save action; super is called in every case.
        if (editor.updateMenuItemSelected(item)) {
            updateList(item);
        }
        return super.onOptionsItemSelected(item);
    }

    private void init() {
        if (getActivity() instanceof MyListActivity) {
            item = ((MyListActivity) getActivity()).getItem();
        }
        prefManager = new PrefManager(getActivity());
        // The editor gets the same Item reference, so changes made here are visible to it.
        editor = new MyListEditor(this, item, prefManager, TAG);

        // Each of these four watchers clears its field's error as soon as the text changes, so a
        // mark set by validateList disappears on the next edit.
        viewHolder.nameText.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                viewHolder.nameLayout.setErrorEnabled(false);
            }
        });
        viewHolder.descriptionText.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                viewHolder.descriptionLayout.setErrorEnabled(false);
            }
        });
        viewHolder.textNoteText.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                viewHolder.textNoteLayout.setErrorEnabled(false);
            }
        });
        viewHolder.priceText.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                viewHolder.priceLayout.setErrorEnabled(false);
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs on every resume, so on first display loadList runs twice: once from onCreateView
        // and once here.
        loadList();
    }

    private void loadListData() {
        if (item != null) {
            viewHolder.nameText.setText(item.title);
            viewHolder.descriptionText.setText(item.content);
            viewHolder.purchasableCheck.setChecked(item.purchasable);
            viewHolder.priceText.setText(String.valueOf(item.price));
            viewHolder.priceBeforeDiscountText.setText(String.valueOf(item.price_before_discount));
            viewHolder.textNoteText.setText(item.text_note);
            viewHolder.textBuyText.setText(item.text_buy);
            viewHolder.textOrderText.setText(item.text_order);
            viewHolder.categoryText.setText(item.label);

            myListImageAdapter = new MyListImageAdapter(getContext(), item, this, strReq, prefManager);
            viewHolder.imagePager.setAdapter(myListImageAdapter);
        }
    }

    private void loadList() {
        viewHolder.imagePager.setAdapter(myListImageAdapter);
        // The category row shows only when use_label_flag is exactly 1 and premium_flag is true;
        // for example flag 1 with premium_flag false hides it, and so does flag 2.
        if (item.use_label_flag == 1 && item.premium_flag) {
            viewHolder.categoryLayout.setVisibility(View.VISIBLE);
            viewHolder.lineCategory.setVisibility(View.VISIBLE);
        } else {
            viewHolder.categoryLayout.setVisibility(View.GONE);
            viewHolder.lineCategory.setVisibility(View.GONE);
        }
    }

    /**
     * whenever the system need memory it will kill the fragment onSaveInstanceState will be called
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        // onSaveInstanceState can be called when no view has been built, leaving viewHolder null.
        if (viewHolder != null) {
            outState.putIntArray(SCROLL_POSITION, new int[]{viewHolder.scrollView.getScrollX(), viewHolder.scrollView.getScrollY()});
        }
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onViewStateRestored(Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);
        if (savedInstanceState != null) {
            final int[] scrollPosition = savedInstanceState.getIntArray(SCROLL_POSITION);
            if (scrollPosition != null) {
                // post defers the scroll until the view has been laid out; scrolling at once could
                // be clamped against unmeasured content.
                viewHolder.scrollView.post(new Runnable() {
                    @Override
                    public void run() {
                        viewHolder.scrollView.scrollTo(scrollPosition[0], scrollPosition[1]);
                    }
                });
            }
        }
    }

    private void updateList(final MenuItem menuItem) {
        // validateList is evaluated as an argument, so its error marks are shown before the editor
        // decides anything; the third argument is true only if all three texts are non-null.
        if (editor.readyToSave(menuItem, validateList(), viewHolder.nameText.getText() != null && viewHolder.descriptionText.getText() != null && viewHolder.priceText.getText() != null)) {
            String title = viewHolder.nameText.getText().toString();
            String content = viewHolder.descriptionText.getText().toString();
            boolean purchasable = viewHolder.purchasableCheck.isChecked();
            String price_str = viewHolder.priceText.getText().toString();
            // Empty price text leaves 0; for example "15000" becomes 15000. Text that is not a
            // whole number makes Long.parseLong throw NumberFormatException.
            long price = 0;
            if (price_str.length() > 0) {
                price = Long.parseLong(viewHolder.priceText.getText().toString());
            }
            // Only these four fields go into the Item; the note, buy, order and discount texts are
            // read from the widgets inside the Params callback.
            item.title = title;
            item.content = content;
            item.purchasable = purchasable;
            item.price = price;

            updateListOnline(menuItem);
        }
    }

    private void updateListOnline(final MenuItem menuItem) {
        // For example view_uid "abc" gives URL_MY_LIST + "/abc". The body is built by the callback
        // below rather than up front.
        strReq = editor.saveRequest(Request.Method.PUT, String.format("%s/%s", ConstantsUrl.URL_MY_LIST, item.view_uid), menuItem, TAG_UPDATE_MY_LIST_PPOB, true, new MyListEditor.Params() {
            @Override
            public Map<String, String> get() {
                // The listing type is TYPE_PPOB, and the category field is handed to the editor.
                Map<String, String> params = editor.listParams(Item.TYPE_PPOB, true, viewHolder.categoryText);
                // The boolean is sent as "1" or "0".
                params.put(TAG_PURCHASABLE, item.purchasable ? "1" : "0");
                params.put(TAG_PRICE, String.valueOf(item.price));

                // Each optional text is sent only when getText is non-null; an empty field is
                // still sent as an empty string.
                if (viewHolder.textNoteText.getText() != null) {
                    params.put(TAG_TEXT_NOTE, viewHolder.textNoteText.getText().toString());
                }
                if (viewHolder.textBuyText.getText() != null) {
                    params.put(TAG_TEXT_BUY, viewHolder.textBuyText.getText().toString());
                }
                if (viewHolder.priceBeforeDiscountText.getText() != null) {
                    params.put(TAG_PRICE_BEFORE_DISCOUNT, viewHolder.priceBeforeDiscountText.getText().toString());
                }
                if (viewHolder.textOrderText.getText() != null) {
                    params.put(TAG_TEXT_ORDER, viewHolder.textOrderText.getText().toString());
                }
                return params;
            }
        });
        AppController.getInstance().addToRequestQueue(strReq, TAG_UPDATE_MY_LIST_PPOB);
    }


    private Boolean validateList() {
        // Both strings are format patterns: error takes the field title, errorMin the title and
        // the minimum length.
        String error = getString(R.string.form_error_empty);
        String errorMin = getString(R.string.form_error_min_length);
        boolean valid = true;
        // name
        String title = getString(R.string.my_list_form_digital_name);
        int minNameLength = getResources().getInteger(R.integer.my_list_form_name_min_length);
        // An empty field gets the empty error, otherwise a short one gets the minimum-length
        // error; for example with a minimum of 3, "ab" fails with the minimum-length message.
        if (viewHolder.nameText.length() == 0) {
            viewHolder.nameLayout.setError(String.format(error, title));
            valid = false;
        } else if (viewHolder.nameText.length() < minNameLength) {
            viewHolder.nameLayout.setError(String.format(errorMin, title, minNameLength));
            valid = false;
        }
        // description
        title = getString(R.string.my_list_form_ppob_description);
        int minDescriptionLength = getResources().getInteger(R.integer.my_list_form_ppob_description_min_length);
        if (viewHolder.descriptionText.length() == 0) {
            viewHolder.descriptionLayout.setError(String.format(error, title));
            valid = false;
        } else if (viewHolder.descriptionText.length() < minDescriptionLength) {
            viewHolder.descriptionLayout.setError(String.format(errorMin, title, minDescriptionLength));
            valid = false;
        }
        // price
        if (viewHolder.purchasableCheck.isChecked()) {
            title = getString(R.string.my_list_form_ppob_price);
            if (viewHolder.priceText.length() == 0) {
                viewHolder.priceLayout.setError(String.format(error, title));
                valid = false;
            }
        }
        // image
        if (item.imagesUri[0] == null && (item.images[0] == null || item.images[0].length() == 0)) {
            title = getString(R.string.my_list_form_image);
            viewHolder.imageErrorText.setVisibility(View.VISIBLE);
            viewHolder.imageErrorText.setText(String.format(error, title));
            valid = false;
        }
        // Every check runs even after one fails, so all invalid fields show their errors at once.
        return valid;
    }

    @Override
    public void onStop() {
        // A pending save is cancelled once the fragment stops.
        if (strReq != null) {
            strReq.cancel();
        }
        super.onStop();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The next instance lifecycle fills the widgets from the Item again.
        isFirst = true;
    }

    @Override
    public void setImageIndex(int imageIndex) {
        this.imageIndex = imageIndex;
    }

    /**
     * Looks up every form widget once; onCreateView also stores it as the root view's tag.
     */
    public static class ViewHolder {
        public final AppCompatEditText nameText, descriptionText, priceText, textNoteText, textBuyText, priceBeforeDiscountText, textOrderText;
        public final TextView imageErrorText;
        public final TextInputLayout nameLayout, descriptionLayout, textNoteLayout, priceLayout;
        public final CustomFontSwitch purchasableCheck;
        public final ViewPager imagePager;
        public final EditText categoryText;
        public final LinearLayout categoryLayout;
        public final View lineCategory;
        public final ScrollView scrollView;

        public ViewHolder(View view) {
            scrollView = view.findViewById(R.id.scroll_view);
            imagePager = view.findViewById(R.id.image_pager);
            imageErrorText = view.findViewById(R.id.image_error);
            nameText = view.findViewById(R.id.list_name);
            nameLayout = view.findViewById(R.id.list_name_layout);
            descriptionText = view.findViewById(R.id.list_description);
            descriptionLayout = view.findViewById(R.id.list_description_layout);
            purchasableCheck = view.findViewById(R.id.list_purchasable);
            priceText = view.findViewById(R.id.list_price);
            priceLayout = view.findViewById(R.id.list_price_layout);
            categoryLayout = view.findViewById(R.id.category_layout);
            categoryText = view.findViewById(R.id.list_category);
            textBuyText = view.findViewById(R.id.list_text_buy);
            priceBeforeDiscountText = view.findViewById(R.id.list_price_before_discount);
            lineCategory = view.findViewById(R.id.line_category);
            textNoteLayout = view.findViewById(R.id.list_text_note_layout);
            textNoteText = view.findViewById(R.id.list_text_note);
            textOrderText = view.findViewById(R.id.list_text_order);
        }
    }
}
