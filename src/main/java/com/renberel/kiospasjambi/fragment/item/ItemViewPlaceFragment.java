/*
 * Shows one place-type item inside a hosting activity: it reads the item from ItemViewActivity,
 * fills the header (image slider, title, description, origin, today's working hours, open/closed
 * state), and renders the item's children in one of five list or grid layouts. More children are
 * fetched page by page with a Volley POST, triggered by the reload button or by scrolling to the
 * bottom, and each page rebuilds the whole list from item.listChildren. A second request loads
 * vouchers to show a discount card. The fields item, strReq and flag_loading are shared between
 * the UI code and the request callbacks, with setLoadingLayout and setReloadButton switching
 * between the loading and idle states. Calls must run in order: onAttach sets mContext,
 * onCreateView builds the ViewHolder and runs init, and loadItem runs only when an item was
 * obtained.
 */
package com.renberel.kiospasjambi.fragment.item;

import android.app.Activity;
import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SearchView;
import androidx.cardview.widget.CardView;
import androidx.core.widget.NestedScrollView;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.SimpleTarget;
import com.bumptech.glide.request.transition.Transition;
import com.renberel.kiospasjambi.R;
import com.renberel.kiospasjambi.act.app.SearchActivity;
import com.renberel.kiospasjambi.act.auth.LoginActivity;
import com.renberel.kiospasjambi.act.item.ItemViewActivity;
import com.renberel.kiospasjambi.act.message.MessageConversationActivity;
import com.renberel.kiospasjambi.act.partner.PartnerInfoDetailActivity;
import com.renberel.kiospasjambi.adapter.app.AppListGridAdapter;
import com.renberel.kiospasjambi.adapter.app.AppListGridInfoAdapter;
import com.renberel.kiospasjambi.adapter.app.AppListGridSpaceAdapter;
import com.renberel.kiospasjambi.adapter.app.AppListListAdapter;
import com.renberel.kiospasjambi.adapter.app.AppListListDetailAdapter;
import com.renberel.kiospasjambi.adapter.item.ItemImagesAdapter;
import com.renberel.kiospasjambi.helper.AppController;
import com.renberel.kiospasjambi.helper.Log;
import com.renberel.kiospasjambi.helper.PrefManager;
import com.renberel.kiospasjambi.helper.utility.ConstantsExtras;
import com.renberel.kiospasjambi.helper.utility.ConstantsTag;
import com.renberel.kiospasjambi.helper.utility.ConstantsUrl;
import com.renberel.kiospasjambi.helper.utility.CustomColor;
import com.renberel.kiospasjambi.helper.utility.FunctionsGlobal;
import com.renberel.kiospasjambi.model.Item;
import com.renberel.kiospasjambi.model.Partner;
import com.renberel.kiospasjambi.model.WorkingHour;
import com.renberel.kiospasjambi.widget.ColorTransparentUtils;
import com.renberel.kiospasjambi.widget.ExpandableHeightGridView;
import com.renberel.kiospasjambi.widget.dialog.DescriptionDialog;
import com.renberel.kiospasjambi.widget.dialog.VoucherDetailListDialog;
import com.renberel.kiospasjambi.widget.dialog.WorkingHourDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import me.relex.circleindicator.CircleIndicator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Fragment that calls setHasOptionsMenu in its constructor, so the share and download menu
 * callbacks below are delivered to it.
 */
public class ItemViewPlaceFragment extends Fragment {
    /**
     * Set in onAttach and used by init and the download handler; it is non-null by the time
     * onCreateView runs.
     */
    private Context mContext;
    private static final String TAG = ItemViewPlaceFragment.class.getSimpleName();
    /**
     * POST parameter name used by both the children request (item.view_uid) and the voucher
     * request (item.partner_view_uid).
     */
    private static final String TAG_VIEW_UID = "view_uid";
    /**
     * Label used only inside log lines of the children request.
     */
    private static final String TAG_VIEW_ITEM_CHILDREN = "view_item_children";
    /**
     * JSON key of the children array in the children response.
     */
    private static final String TAG_LIST_CHILDREN = "list_children";
    /**
     * JSON key of the total page count read from the children response.
     */
    private static final String TAG_ITEM_NUM_PAGE = "numPage";
    /**
     * JSON key used both to read the current page from the response and to send it as a POST
     * parameter.
     */
    private static final String TAG_ITEM_CURRENT_PAGE = "currentPage";
    /**
     * Log label for the voucher request.
     */
    private static final String TAG_VIEW_LIST_VOUCHER = "view_list_voucher";
    /**
     * Fragment-manager tag under which the voucher detail dialog is shown.
     */
    private static final String TAG_DIALOG_VOUCHER_DETAIL = "dialog_voucher_detail";

    /**
     * Parent name taken from the activity intent; it is only used as the search parent name when
     * item is null.
     */
    private String parent_name;
    /**
     * Id taken from the activity intent; it is sent as the parent id with searches and as the list
     * view id to the partner detail screen.
     */
    private String view_uid;
    /**
     * Item shown by this fragment, taken once from ItemViewActivity; paging writes listChildren,
     * currentPage and numPage into it, and setListAdapter may rewrite col_num.
     */
    private Item item;
    private View rootView;
    private ViewHolder viewHolder;
    /**
     * Latest children request; adapters receive whatever reference it holds when setListAdapter
     * runs, and onStop cancels it.
     */
    private StringRequest strReq;
    /**
     * Latest voucher request, cancelled only in onDestroy.
     */
    private StringRequest voucherReq;

    /**
     * True while a children request is running or when no more pages remain, so the scroll
     * listener does not start a load. Being static, its value is shared by every instance of this
     * fragment.
     */
    private static boolean flag_loading = false;
    private PrefManager prefManager;
    /**
     * Guards the one-time fetch of the item from the activity; onDestroy sets it back to true.
     */
    private Boolean isFirst = true;
    /**
     * Vouchers from the last successful voucher response, read by the discount card's click
     * listener.
     */
    private ArrayList<Partner> vouchers;

    /**
     * Enables the options menu so onCreateOptionsMenu and onOptionsItemSelected are called.
     */
    public ItemViewPlaceFragment() {
        // Required empty public constructor
        setHasOptionsMenu(true);
    }

    /**
     * Looks up every view once, so later code reaches them through fields instead of repeated
     * findViewById calls.
     */
    public static class ViewHolder {
        public final TextView toolbarText;
        public final RelativeLayout sliderLayout;
        public final ViewPager sliderPager;
        public final TextView titleText;
        public final TextView descriptionText;
        public final LinearLayout messageButton;
        public final Button sellerButton;
        public final TextView originText;
        public final FrameLayout listFrame;
        public final Button reloadButton;
        public final RelativeLayout loadingLayout;
        public final RelativeLayout cartSummaryLayout;
        public final TextView originLabel;
        public final TextView closedView;
        public final LinearLayout closedLayout;
        public final TextView closeStatusView;
        public final TextView placeInfoDescriptionButton;
        public final RelativeLayout placeInfoOriginLayout;
        public final RelativeLayout placeCheckWorkingHourLayout;
        public final TextView placeCheckWorkingHour;
        public final RelativeLayout discountLayout;
        public final CardView discount;
        public final View discountLine;
        public final TextView discountNumView;
        public final ImageView discountImage;
        public final SearchView searchProduct;
        public final CardView searchProductLayout;


        public ViewHolder(View view, Activity parentActivity) {
            // The toolbar title belongs to the hosting activity's layout, not the fragment's, so
            // the activity must already have its content view set.
            toolbarText = parentActivity.findViewById(R.id.toolbar_title);
            sliderLayout = view.findViewById(R.id.slider_layout);
            sliderPager = view.findViewById(R.id.slider_pager);
            titleText = view.findViewById(R.id.title);
            descriptionText = view.findViewById(R.id.place_info_description);
            messageButton = view.findViewById(R.id.button_message);
            sellerButton = view.findViewById(R.id.button_seller);
            originText = view.findViewById(R.id.place_info_origin);
            listFrame = view.findViewById(R.id.frame_list);
            reloadButton = view.findViewById(R.id.item_view_place_reload_button);
            loadingLayout = view.findViewById(R.id.item_view_place_reload_loading);
            cartSummaryLayout = view.findViewById(R.id.cart_summary_layout);
            originLabel = view.findViewById(R.id.place_info_origin_label);
            closedView = view.findViewById(R.id.closed);
            closedLayout = view.findViewById(R.id.closed_layout);
            closeStatusView = view.findViewById(R.id.close_status);
            placeInfoDescriptionButton = view.findViewById(R.id.place_info_description_button);
            placeInfoOriginLayout = view.findViewById(R.id.place_info_origin_layout);
            placeCheckWorkingHourLayout = view.findViewById(R.id.place_check_working_hour_layout);
            placeCheckWorkingHour = view.findViewById(R.id.place_check_working_hour);
            discountLayout = view.findViewById(R.id.discount_layout);
            discount = view.findViewById(R.id.discount);
            discountLine = view.findViewById(R.id.discount_line);
            discountNumView = view.findViewById(R.id.discount_num);
            discountImage = view.findViewById(R.id.discount_image);
            searchProduct = view.findViewById(R.id.search_product);
            searchProductLayout = view.findViewById(R.id.search_product_layout);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        rootView = inflater.inflate(R.layout.fragment_item_view_place, container, false);
        viewHolder = new ViewHolder(rootView, getActivity());
        // Stores the holder on the root view so code that has only the view can recover it.
        rootView.setTag(viewHolder);

        // The extras come from the hosting activity's intent, not from fragment arguments.
        Intent callingIntent = getActivity().getIntent();
        view_uid = callingIntent.getStringExtra(ConstantsExtras.EXTRA_SELECTED_LIST_VIEW_ID);
        parent_name = callingIntent.getStringExtra(ConstantsExtras.EXTRA_SELECTED_LIST_PARENT_NAME);

        // Runs before loadItem because loadItem's click listeners use prefManager and the slider
        // needs its height set.
        init();

        // Only the first view creation since construction or the last onDestroy takes the item
        // from the activity; later view creations reuse the item already held in the field.
        if(isFirst) {
            isFirst=false;

            if(getActivity() instanceof ItemViewActivity) {
                item = ((ItemViewActivity) getActivity()).getItem();
            }
        }

        // Without an item the layout keeps its default views, and only the search field and reload
        // button are wired.
        if(item!=null) {
            loadItem();
        }

        return rootView;
    }

    /**
     * Sets up preferences, slider size, colors and the search field; everything here is
     * independent of the item.
     */
    private void init() {
        prefManager = new PrefManager(getContext());

        setSliderHeight();

        // Tapping reload loads the next page of children, the same path the scroll listener uses.
        viewHolder.reloadButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                viewListChildren();
            }
        });

        CustomColor.changeBackgroundColor(getContext(), viewHolder.reloadButton);
        CustomColor.changeBackgroundColorCustomCircle(getContext(), viewHolder.cartSummaryLayout, 5);
        CustomColor.changeTextColor(getContext(), viewHolder.placeInfoDescriptionButton);
        CustomColor.changeBackgroundColorCustomCircle(getContext(), viewHolder.sellerButton, 10);
        CustomColor.changeTextColor(getContext(), viewHolder.originText);

        // Uses mContext rather than getContext(); both refer to the attached context at this
        // point.
        CustomColor.changeIconColorPrimaryCustom(mContext, viewHolder.discountImage, R.drawable.ic_coupon);
        // The discount strip's background is the preferred theme color passed through the
        // transparency helper with the value 10.
        viewHolder.discountLayout.setBackgroundColor(
                Color.parseColor(
                        ColorTransparentUtils.transparentColor(
                                CustomColor.getColorByPref(mContext), 10)));

        // ORs in the underline flag so any paint flags already set on the text stay in place.
        viewHolder.originText.setPaintFlags(viewHolder.originText.getPaintFlags()| Paint.UNDERLINE_TEXT_FLAG);

        viewHolder.placeInfoDescriptionButton.setText(getString(R.string.item_view_place_description_see_more));

        SearchManager searchManager = (SearchManager) getActivity().getSystemService(Context.SEARCH_SERVICE);
        SearchView searchView = viewHolder.searchProduct;

        // Search configuration is taken from the hosting activity's component, so that activity
        // supplies the searchable metadata.
        searchView.setSearchableInfo(searchManager.getSearchableInfo(getActivity().getComponentName()));

        // Keeps the always-expanded search field from taking focus when the screen opens.
        searchView.setFocusable(false);
        searchView.setIconifiedByDefault(false);
        searchView.clearFocus();

        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String s) {
                // A submitted query opens SearchActivity scoped to this item: the parent id is
                // view_uid, and the parent name is the item title, or the intent's parent name
                // when the item is null.
                Intent intent = new Intent(getContext(), SearchActivity.class);
                intent.putExtra(ConstantsExtras.EXTRA_SEARCH_QUERY, s);
                intent.putExtra(ConstantsExtras.EXTRA_SELECTED_LIST_PARENT_ID, view_uid);

                if(item!=null) {
                    intent.putExtra(ConstantsExtras.EXTRA_SELECTED_LIST_PARENT_NAME, item.title);
                }
                else {
                    intent.putExtra(ConstantsExtras.EXTRA_SELECTED_LIST_PARENT_NAME, parent_name);
                }

                ItemViewPlaceFragment.this.startActivity(intent);
                // Returning false tells SearchView the query was not fully handled, so its default
                // submit action also runs.
                return false;
            }

            @Override
            public boolean onQueryTextChange(String s) {
                // Returning false leaves text-change handling to SearchView's default behavior.
                return false;
            }
        });
    }

    /**
     * Gives the slider a height proportional to the screen width. For example, a width of 1080 px
     * and a ratio of 0.5 give 540 px.
     */
    private void setSliderHeight() {
        TypedValue typedValue = new TypedValue();
        getResources().getValue(R.dimen.item_slider_height_from_width_ratio,
                typedValue, true);
        // The dimension resource holds a float ratio, read through TypedValue with references
        // resolved.
        float sliderSizeRatio = typedValue.getFloat();

        DisplayMetrics displayMetrics = new DisplayMetrics();
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        // The cast truncates, so 1080 * 0.333 = 359.64 becomes 359.
        int sliderHeight = (int) (displayMetrics.widthPixels * sliderSizeRatio);

        // New layout params replace the existing ones, so the BELOW rule must be added again to
        // keep the slider under the search card.
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, sliderHeight);
        layoutParams.addRule(RelativeLayout.BELOW, R.id.search_product_layout);
        viewHolder.sliderLayout.setLayoutParams(layoutParams);
    }

    /**
     * Binds every header field of the item, builds the child list, wires scrolling and paging, and
     * finally starts the voucher request when discounts are enabled.
     */
    private void loadItem() {
        viewHolder.toolbarText.setText(item.title);

        // When images are hidden the slider adapter is never set.
        if(item.hide_image_flag) {
            viewHolder.sliderLayout.setVisibility(View.GONE);
        }
        else {
            viewHolder.sliderLayout.setVisibility(View.VISIBLE);
            setSlider();
        }

        viewHolder.titleText.setText(item.title);

        // A search_flag of 1 hides the product search, and any other value shows it.
        if(item.search_flag==1) {
            viewHolder.searchProductLayout.setVisibility(View.GONE);
        }
        else {
            viewHolder.searchProductLayout.setVisibility(View.VISIBLE);
        }

        // The see-more button opens a bottom-sheet dialog with the full, untruncated content.
        viewHolder.placeInfoDescriptionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                DescriptionDialog descriptionDialog = new DescriptionDialog();
                descriptionDialog.init(R.layout.dialog_description, item.content);
                descriptionDialog.show(getActivity().getSupportFragmentManager(), ConstantsTag.TAG_DESCRIPTION);
                descriptionDialog.setStyle(DialogFragment.STYLE_NO_TITLE, R.style.BottomSheetDialogTheme);
                descriptionDialog.setCancelable(true);
            }
        });

        viewHolder.descriptionText.setText(item.content);

        // length() counts characters of the displayed text. For example, 300 characters exceed
        // 250, so the text is cut to five lines and see-more is shown, while 200 characters stay
        // full length and selectable.
        if(viewHolder.descriptionText.length()>250) {
            viewHolder.placeInfoDescriptionButton.setVisibility(View.VISIBLE);
            viewHolder.descriptionText.setMaxLines(5);
        }
        else {
            viewHolder.placeInfoDescriptionButton.setVisibility(View.GONE);
            viewHolder.descriptionText.setTextIsSelectable(true);
        }

        // The origin address, map link and working hours are shown only when the item has an
        // origin.
        if(item.set_origin_flag) {
            viewHolder.originText.setVisibility(View.VISIBLE);
            viewHolder.placeInfoOriginLayout.setVisibility(View.VISIBLE);
            viewHolder.placeCheckWorkingHourLayout.setVisibility(View.VISIBLE);
            viewHolder.originText.setText(item.origin_address);

            // Only days whose dayCheck is set go to the working-hour dialog.
            final ArrayList<WorkingHour> workingHours = new ArrayList<>();

            for(int i=0, lengthi=item.WorkingHours.length; i<lengthi; i++) {
                if(item.WorkingHours[i].dayCheck) {
                    workingHours.add(item.WorkingHours[i]);
                }
            }

            // Copies every active working-hour entry, since subList(0, length) covers the whole
            // array.
            int totalDays = item.activeWorkingHours.length;
            List<WorkingHour> initialList = Arrays.asList(item.activeWorkingHours).subList(0, totalDays);
            ArrayList<WorkingHour> currentActiveHours = new ArrayList<>(initialList);

            // Maps Calendar's day constant to an index where Monday is 0 and Sunday is 6. For
            // example, Wednesday reads entry 2. The list must hold at least seven entries, and
            // when the day's activeCheck is not 1, the label keeps whatever text it already had.
            switch (Calendar.getInstance().get(Calendar.DAY_OF_WEEK)) {
                case Calendar.SUNDAY:
                    if(currentActiveHours.get(6).activeCheck==1) {
                        // The format string receives four values in order: start hour, start
                        // minute, end hour, end minute.
                        viewHolder.placeCheckWorkingHour.setText(
                                String.format(
                                        Locale.getDefault(),
                                        getString(R.string.item_view_service_working_hour_format),
                                        currentActiveHours.get(6).startTimeHour,
                                        currentActiveHours.get(6).startTimeMinute,
                                        currentActiveHours.get(6).endTimeHour,
                                        currentActiveHours.get(6).endTimeMinute));
                    }
                    break;

                case Calendar.MONDAY:
                    if(currentActiveHours.get(0).activeCheck==1) {
                        viewHolder.placeCheckWorkingHour.setText(
                                String.format(
                                        Locale.getDefault(),
                                        getString(R.string.item_view_service_working_hour_format),
                                        currentActiveHours.get(0).startTimeHour,
                                        currentActiveHours.get(0).startTimeMinute,
                                        currentActiveHours.get(0).endTimeHour,
                                        currentActiveHours.get(0).endTimeMinute));
                    }
                    break;

                case Calendar.TUESDAY:
                    if(currentActiveHours.get(1).activeCheck==1) {
                        viewHolder.placeCheckWorkingHour.setText(
                                String.format(
                                        Locale.getDefault(),
                                        getString(R.string.item_view_service_working_hour_format),
                                        currentActiveHours.get(1).startTimeHour,
                                        currentActiveHours.get(1).startTimeMinute,
                                        currentActiveHours.get(1).endTimeHour,
                                        currentActiveHours.get(1).endTimeMinute));
                    }
                    break;

                case Calendar.WEDNESDAY:
                    if(currentActiveHours.get(2).activeCheck==1) {
                        viewHolder.placeCheckWorkingHour.setText(
                                String.format(
                                        Locale.getDefault(),
                                        getString(R.string.item_view_service_working_hour_format),
                                        currentActiveHours.get(2).startTimeHour,
                                        currentActiveHours.get(2).startTimeMinute,
                                        currentActiveHours.get(2).endTimeHour,
                                        currentActiveHours.get(2).endTimeMinute));
                    }
                    break;

                case Calendar.THURSDAY:
                    if(currentActiveHours.get(3).activeCheck==1) {
                        viewHolder.placeCheckWorkingHour.setText(
                                String.format(
                                        Locale.getDefault(),
                                        getString(R.string.item_view_service_working_hour_format),
                                        currentActiveHours.get(3).startTimeHour,
                                        currentActiveHours.get(3).startTimeMinute,
                                        currentActiveHours.get(3).endTimeHour,
                                        currentActiveHours.get(3).endTimeMinute));
                    }
                    break;

                case Calendar.FRIDAY:
                    if(currentActiveHours.get(4).activeCheck==1) {
                        viewHolder.placeCheckWorkingHour.setText(
                                String.format(
                                        Locale.getDefault(),
                                        getString(R.string.item_view_service_working_hour_format),
                                        currentActiveHours.get(4).startTimeHour,
                                        currentActiveHours.get(4).startTimeMinute,
                                        currentActiveHours.get(4).endTimeHour,
                                        currentActiveHours.get(4).endTimeMinute));
                    }
                    break;

                case Calendar.SATURDAY:
                    if(currentActiveHours.get(5).activeCheck==1) {
                        viewHolder.placeCheckWorkingHour.setText(
                                String.format(
                                        Locale.getDefault(),
                                        getString(R.string.item_view_service_working_hour_format),
                                        currentActiveHours.get(5).startTimeHour,
                                        currentActiveHours.get(5).startTimeMinute,
                                        currentActiveHours.get(5).endTimeHour,
                                        currentActiveHours.get(5).endTimeMinute));
                    }
                    break;
            }

            // The dialog lists the filtered workingHours built above, not the active-hours list.
            viewHolder.placeCheckWorkingHourLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    WorkingHourDialog workingHourDialog = new WorkingHourDialog();
                    workingHourDialog.init(R.layout.dialog_working_hour, workingHours);
                    workingHourDialog.show(getActivity().getSupportFragmentManager(), ConstantsTag.TAG_WORKING_HOUR);
                    workingHourDialog.setStyle(DialogFragment.STYLE_NO_TITLE, R.style.BottomSheetDialogTheme);
                    workingHourDialog.setCancelable(true);
                }
            });
        }
        else {
            viewHolder.originText.setVisibility(View.GONE);
            viewHolder.placeInfoOriginLayout.setVisibility(View.GONE);
            viewHolder.placeCheckWorkingHourLayout.setVisibility(View.GONE);
        }

        // The listener is set in both branches, but the layout can only be tapped when the origin
        // is visible. It opens a view intent built from the navigation format string with latitude
        // and longitude as text.
        viewHolder.placeInfoOriginLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Uri googleMapIntentUri = Uri.parse(String.format(getString(R.string.google_navigation), String.valueOf(item.origin_lat), String.valueOf(item.origin_lng)));
                Intent intent = new Intent(Intent.ACTION_VIEW, googleMapIntentUri);
                startActivity(intent);
            }
        });

        // seller button
        if(item.partner_view_uid != null) {
            // With a partner id, the seller button opens the partner detail screen. Users who are
            // not logged in go to login instead, and a null app_view_uid makes the tap do nothing.
            View.OnClickListener listenerSeller = new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (prefManager.isLoggedIn()) {
                        if (item.app_view_uid != null) {
                            Intent intent = new Intent(getContext(), PartnerInfoDetailActivity.class);
                            // The partner id is passed under the app view id extra.
                            intent.putExtra(ConstantsExtras.EXTRA_SELECTED_APP_VIEW_ID, item.partner_view_uid);
                            intent.putExtra(ConstantsExtras.EXTRA_SELECTED_LIST_VIEW_ID, view_uid);
                            startActivity(intent);
                        }
                    } else {
                        Intent intent = new Intent(getContext(), LoginActivity.class);
                        startActivity(intent);
                    }
                }
            };

            viewHolder.sellerButton.setOnClickListener(listenerSeller);
            viewHolder.sellerButton.setText(getString(R.string.app_view_seller_button));
        }
        else {
            // Without a partner, the button starts a conversation instead, with the same login
            // gate and the same app_view_uid check.
            viewHolder.sellerButton.setText(getString(R.string.item_view_seller_view_button_message));

            View.OnClickListener listenerSeller = new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (prefManager.isLoggedIn()) {
                        if (item.app_view_uid != null) {
                            Intent intent = new Intent(getContext(), MessageConversationActivity.class);
                            intent.putExtra(ConstantsExtras.EXTRA_SELECTED_MESSAGE_FROM_TYPE, 2);
                            intent.putExtra(ConstantsExtras.EXTRA_SELECTED_MESSAGE_TO_VIEW_ID, item.app_view_uid);
                            intent.putExtra(ConstantsExtras.EXTRA_SELECTED_MESSAGE_TO_TYPE, 1);
                            // The message is prefilled with the title, the share text and a blank
                            // line, as "title\nshare\n\n".
                            intent.putExtra(ConstantsExtras.EXTRA_SELECTED_MESSAGE_CONTENT,
                                    item.title+"\n"+item.share+"\n\n");
                            startActivity(intent);
                        }
                    } else {
                        Intent intent = new Intent(getContext(), LoginActivity.class);
                        startActivity(intent);
                    }
                }
            };

            viewHolder.sellerButton.setOnClickListener(listenerSeller);
        }

        // A hide_info_message of 1 hides the seller button whichever listener was attached above.
        if(item.hide_info_message == 1) {
            viewHolder.sellerButton.setVisibility(View.GONE);
        }
        else {
            viewHolder.sellerButton.setVisibility(View.VISIBLE);
        }

        // Builds the list from the children already in the item, then lets setReloadButton decide
        // from currentPage and numPage whether more pages exist.
        setListAdapter();
        setReloadButton();
        // Cleared here so the scroll listener below is able to start a load.
        flag_loading = false;

        // check scroll view position
        NestedScrollView scrollView = rootView.findViewById(R.id.scroll_view);

        // Treats the exact bottom as reached when scrollY equals the absolute difference between
        // the scroll view height and its child's height. For example, a 1000 px view with 2500 px
        // of content triggers at scrollY 1500, and only that exact value triggers.
        scrollView.setOnScrollChangeListener(new NestedScrollView.OnScrollChangeListener() {
            @Override
            public void onScrollChange(NestedScrollView view, int scrollX, int scrollY, int oldScrollX, int oldScrollY) {
                //code to fetch more data for endless scrolling
                if(Math.abs(scrollY)==Math.abs(view.getMeasuredHeight()-view.getChildAt(0).getMeasuredHeight())) {
                    // The flag blocks a second request while one is running and also after the
                    // last page.
                    if(!flag_loading) {
                        viewListChildren();
                    }
                }
            }
        });

        // Any is_open value other than 1 shows the closed banner with the item's close_status
        // text.
        if(item.is_open==1) {
            viewHolder.closedLayout.setVisibility(View.GONE);
            viewHolder.closeStatusView.setVisibility(View.GONE);
        }
        else {
            viewHolder.closedLayout.setVisibility(View.VISIBLE);
            viewHolder.closeStatusView.setVisibility(View.VISIBLE);
            viewHolder.closeStatusView.setText(item.close_status);
        }

        // With discounts enabled the card stays at its layout visibility until the voucher
        // response makes it visible for a non-empty list; otherwise the card and its divider are
        // hidden.
        if(item.product_show_discount==1) {
            listVoucher();
        }
        else {
            viewHolder.discount.setVisibility(View.GONE);
            viewHolder.discountLine.setVisibility(View.GONE);
        }
    }

    /**
     * Clears the frame and inflates a fresh layout and adapter chosen by item.style: 1 is an
     * expandable grid, 2 a grid with info, 3 a spaced grid, 4 a detailed list, and any other value
     * a plain list. It runs again after every page, so the list is rebuilt from all children each
     * time.
     */
    private void setListAdapter()
    {
        viewHolder.listFrame.removeAllViews();

        int frameStyle = item.style;

        // A column count below 1 is written back as 1, so a value of 0 becomes a single column for
        // this and every later call.
        if(item.col_num<1) {
            item.col_num = 1;
        }

        // set style
        if(frameStyle==1) {
            LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View view = inflater.inflate(R.layout.app_list_style_grid, null);
            viewHolder.listFrame.addView(view);

            ExpandableHeightGridView grid = view.findViewById(R.id.list_grid);
            grid.setExpanded(true);
            grid.setNumColumns(item.col_num);

            AppListGridAdapter adapter;
            // The adapters receive the current strReq reference and the premium flag, along with
            // the open state set just after construction.
            adapter = new AppListGridAdapter(
                    getContext(),
                    R.layout.list_app_list_grid,
                    item.listChildren,
                    strReq,
                    item.premium_flag);
            adapter.setIsOpen(item.is_open);
            grid.setAdapter(adapter);
        }
        else if(frameStyle==2) {
            LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View view = inflater.inflate(R.layout.app_list_style_grid_info, null);
            viewHolder.listFrame.addView(view);

            RecyclerView grid = view.findViewById(R.id.list_grid_info);
            AppListGridInfoAdapter adapter;
            adapter = new AppListGridInfoAdapter(
                    getContext(),
                    item.listChildren,
                    strReq,
                    item.premium_flag,
                    item.col_num);
            adapter.setIsOpen(item.is_open);
            grid.setLayoutManager(new GridLayoutManager(getContext(), item.col_num));
            grid.setAdapter(adapter);
        }
        else if(frameStyle==3) {
            LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View view = inflater.inflate(R.layout.app_list_style_grid_space, null);
            viewHolder.listFrame.addView(view);

            RecyclerView grid = view.findViewById(R.id.list_grid_space);
            AppListGridSpaceAdapter adapter;
            // The spaced grid allows at most four columns, and the cap is stored in the item. For
            // example, 6 becomes 4.
            item.col_num = Math.min(item.col_num, 4);
            adapter = new AppListGridSpaceAdapter(
                    getContext(),
                    item.listChildren,
                    strReq,
                    item.premium_flag,
                    item.col_num,
                    viewHolder.cartSummaryLayout);
            adapter.setIsOpen(item.is_open);
            grid.setLayoutManager(new GridLayoutManager(getContext(), item.col_num));
            grid.setAdapter(adapter);
        }
        else if(frameStyle==4) {
            LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View view = inflater.inflate(R.layout.app_list_style_list_detail, null);
            viewHolder.listFrame.addView(view);

            RecyclerView list = view.findViewById(R.id.list);
            AppListListDetailAdapter adapter;
            // Only the two list styles receive item.header; styles 3, 4 and the default also get
            // the cart summary layout.
            adapter = new AppListListDetailAdapter(
                    getContext(),
                    item.listChildren,
                    item.header,
                    viewHolder.cartSummaryLayout,
                    strReq,
                    item.premium_flag);
            adapter.setIsOpen(item.is_open);
            list.setLayoutManager(new LinearLayoutManager((getContext()), RecyclerView.VERTICAL, false));
            list.setAdapter(adapter);
        }
        else {
            LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View view = inflater.inflate(R.layout.app_list_style_list, null);
            viewHolder.listFrame.addView(view);

            RecyclerView list = view.findViewById(R.id.list);
            AppListListAdapter adapter;
            adapter = new AppListListAdapter(
                    getContext(),
                    item.listChildren,
                    item.header,
                    viewHolder.cartSummaryLayout,
                    strReq,
                    item.premium_flag);
            adapter.setIsOpen(item.is_open);
            list.setLayoutManager(new LinearLayoutManager((getContext()), RecyclerView.VERTICAL, false));
            list.setAdapter(adapter);
        }
    }

    /**
     * Sets up the image pager when images exist; the dot indicator is linked only for two or more
     * images and is hidden for a single image.
     */
    private void setSlider() {
        if(item!=null) {
            if(item.imagesView!=null) {
                viewHolder.sliderPager.setAdapter(new ItemImagesAdapter(getActivity(), item.imagesView));

                CircleIndicator indicator = rootView.findViewById(R.id.slider_indicator);
                if(item.imagesView.size()>1) {
                    indicator.setViewPager(viewHolder.sliderPager);
                }
                else {
                    indicator.setVisibility(View.GONE);
                }
            }
        }
    }

    /**
     * When offline, only a toast is shown and the loading state is left unchanged, so the reload
     * button stays available.
     */
    private void viewListChildren() {
        if (FunctionsGlobal.isOnline(getActivity())) {
            viewListChildrenOnline();
        } else {
            Toast.makeText(getActivity(), R.string.no_connection_error, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Posts for the next page of children, fills item.listChildren from the response, rebuilds the
     * list and updates the page counters.
     */
    private void viewListChildrenOnline() {
        // Tag used to cancel the request
        String tag_req = "view_item_children";

        // Switches to the loading state before the request is queued, so a scroll to the bottom in
        // the meantime cannot start a second request.
        setLoadingLayout();

        strReq = new StringRequest(Request.Method.POST,
                ConstantsUrl.URL_ITEM_VIEW_CHILDREN, new Response.Listener<String>() {

            @Override
            public void onResponse(String response) {
                Log.d(TAG, String.format("[%s][%s] %s", TAG_VIEW_ITEM_CHILDREN, ConstantsTag.TAG_LOG_RESPONSE, response));

                try {
                    JSONObject jObj = new JSONObject(response);

                    boolean error = jObj.getBoolean(ConstantsTag.TAG_ERROR);

                    if (!error) {
                        // A null or missing children array leaves the current list and adapter
                        // untouched.
                        if(!jObj.isNull(TAG_LIST_CHILDREN)) {
                            JSONArray listChildren = jObj.getJSONArray(TAG_LIST_CHILDREN);
                            Item.fromJsonListChildren(listChildren, item.listChildren);

                            setListAdapter();
                        }

                        // The page counters are updated after the list is rebuilt; setReloadButton
                        // below reads them.
                        if(!jObj.isNull(TAG_ITEM_CURRENT_PAGE)) {
                            item.currentPage = jObj.getInt(TAG_ITEM_CURRENT_PAGE);
                        }

                        if(!jObj.isNull(TAG_ITEM_NUM_PAGE)) {
                            item.numPage = jObj.getInt(TAG_ITEM_NUM_PAGE);
                        }
                    } else {
                        // When the server reports an error, the message it sends is logged and
                        // shown as a toast.
                        String errorMsg = jObj.getString(ConstantsTag.TAG_ERROR_MESSAGE);
                        Log.e(TAG, String.format("[%s][%s] %s", TAG_VIEW_ITEM_CHILDREN, ConstantsTag.TAG_LOG_ERROR, errorMsg));
                        Toast.makeText(getActivity(), errorMsg, Toast.LENGTH_SHORT).show();
                    }
                } catch (JSONException e) {
                    // A malformed response only prints the exception, and execution continues to
                    // setReloadButton so the UI leaves the loading state.
                    e.printStackTrace();
                }

                // Runs for every parsed response, success or error, and restores either the reload
                // button or the end-of-list state.
                setReloadButton();
            }
        }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                Log.e(TAG, String.format("[%s][%s] %s", TAG_VIEW_ITEM_CHILDREN, ConstantsTag.TAG_LOG_ERROR, error.getMessage()));
                // On a network failure the page counters are unchanged, so the reload button
                // reappears whenever pages remain.
                setReloadButton();
            }
        }) {

            @Override
            protected Map<String, String> getParams() {
                // Posting parameters
                Map<String, String> params = new HashMap<String, String>();
                // The request carries the user token, the language, the item's view id and its
                // current page number.
                params.put(ConstantsTag.TAG_TOKEN, prefManager.getUserToken());
                params.put(ConstantsTag.TAG_HL, prefManager.getLanguage());
                params.put(TAG_VIEW_UID, item.view_uid);

                if(item!=null) {
                    params.put(TAG_ITEM_CURRENT_PAGE, String.valueOf(item.currentPage));
                }

                return params;
            }
        };

        // Adding request to request queue
        AppController.getInstance().addToRequestQueue(strReq, tag_req);
    }

    private void listVoucher() {
        if (FunctionsGlobal.isOnline(getActivity())) {
            listVoucherOnline();
        } else {
            Toast.makeText(getContext(), R.string.no_connection_error, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Loads the partner's vouchers with a bearer-token POST; this endpoint reports success with a
     * success flag, while the children endpoint uses an error flag.
     */
    private void listVoucherOnline() {
        String tag_req = "view_list_voucher";

        voucherReq = new StringRequest(Request.Method.POST,
                ConstantsUrl.URL_VOUCHER_LIST, new Response.Listener<String>() {

            @Override
            public void onResponse(String response) {
                Log.d(TAG, String.format("[%s][%s] %s", TAG_VIEW_LIST_VOUCHER, ConstantsTag.TAG_LOG_RESPONSE, response));

                try {
                    JSONObject jObj = new JSONObject(response);

                    boolean success = jObj.getBoolean(ConstantsTag.TAG_SUCCESS);

                    if (success) {
                        if(!jObj.isNull(ConstantsTag.TAG_DATA)) {
                            JSONArray data = jObj.getJSONArray(ConstantsTag.TAG_DATA);
                            // The parsed list replaces any earlier vouchers, and the click
                            // listener reads the field at the time of the tap.
                            vouchers = Partner.fromJsonPartnerVoucherList(data);

                            // The card appears only for a non-empty list, with the count formatted
                            // into its label; for example, 3 vouchers pass 3 to the discount
                            // string.
                            if(vouchers.size()>0) {
                                viewHolder.discount.setVisibility(View.VISIBLE);
                                viewHolder.discountNumView.setText(
                                        String.format(
                                                Locale.getDefault(),
                                                getString(R.string.item_view_discount_num),
                                                vouchers.size()));

                                viewHolder.discount.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View view) {
                                        VoucherDetailListDialog voucherDetailListDialog = new VoucherDetailListDialog();
                                        voucherDetailListDialog.init(vouchers, item);
                                        // The cast requires the fragment's context to be an
                                        // AppCompatActivity.
                                        voucherDetailListDialog.show(((AppCompatActivity) getContext()).getSupportFragmentManager(), TAG_DIALOG_VOUCHER_DETAIL);
                                        voucherDetailListDialog.setStyle(DialogFragment.STYLE_NO_TITLE, R.style.BottomSheetDialogTheme);
                                        voucherDetailListDialog.setCancelable(true);
                                    }
                                });
                            }
                        }
                    } else {
                        // Errors from this endpoint use the message key, not the error-message key
                        // used by the children request.
                        String errorMsg = jObj.getString(ConstantsTag.TAG_MESSAGE);
                        Log.e(TAG, String.format("[%s][%s] %s", TAG_VIEW_LIST_VOUCHER, ConstantsTag.TAG_LOG_ERROR, errorMsg));
                        Toast.makeText(getContext(), errorMsg, Toast.LENGTH_LONG).show();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                // A failed voucher request is only logged, and the discount card keeps its current
                // visibility.
                Log.e(TAG, String.format("[%s][%s] %s", TAG_VIEW_LIST_VOUCHER, ConstantsTag.TAG_LOG_ERROR, error.getMessage()));
            }
        }) {

            /**
             * Passing some request headers
             * */
            @Override
            public Map<String, String> getHeaders() {
                // The headers ask for JSON and send the stored bearer token and the user's
                // language.
                Map<String, String> headers = new HashMap<String, String>();
                headers.put("Accept", "application/json");
                headers.put("Authorization", String.format("Bearer %s", prefManager.getBearerToken()));
                headers.put("Accept-Language", prefManager.getLanguage());

                return headers;
            }

            @Override
            protected Map<String, String> getParams() {
                // Posting parameters
                Map<String, String> params = new HashMap<String, String>();

                // Without a partner id the request is sent with no parameters.
                if(item.partner_view_uid!=null) {
                    params.put(TAG_VIEW_UID, item.partner_view_uid);
                }

                return params;
            }
        };

        // Adding request to request queue
        AppController.getInstance().addToRequestQueue(voucherReq, tag_req);
    }

    /**
     * Hides the reload button, shows the spinner and sets flag_loading so scroll-triggered loads
     * wait for this request.
     */
    private void setLoadingLayout() {
        viewHolder.reloadButton.setVisibility(View.INVISIBLE);
        viewHolder.loadingLayout.setVisibility(View.VISIBLE);
        flag_loading = true;
    }

    /**
     * Chooses the idle state from the page counters. For example, currentPage 2 of numPage 5 shows
     * reload and clears the flag, while 5 of 5 hides both views and sets the flag so scrolling no
     * longer loads. With no item, the fragment is treated as having no more pages.
     */
    private void setReloadButton() {
        if(item!=null) {
            if(item.currentPage<item.numPage) {
                viewHolder.reloadButton.setVisibility(View.VISIBLE);
                viewHolder.loadingLayout.setVisibility(View.INVISIBLE);
                flag_loading = false;
            }
            else {
                viewHolder.reloadButton.setVisibility(View.INVISIBLE);
                viewHolder.loadingLayout.setVisibility(View.INVISIBLE);
                flag_loading = true;
            }
        }
        else {
            viewHolder.reloadButton.setVisibility(View.INVISIBLE);
            viewHolder.loadingLayout.setVisibility(View.INVISIBLE);
            flag_loading = true;
        }
    }

    @Override
    public void onStop() {
        // A cancelled Volley request does not deliver its callbacks, so the button state is
        // restored here to avoid a spinner that never stops.
        if(strReq!=null) {
            strReq.cancel();
            setReloadButton();
        }
        super.onStop();
    }

    /**
     * Cancels the voucher request and resets isFirst, so the next view creation takes the item
     * from the activity again.
     */
    @Override
    public void onDestroy() {
        if(voucherReq!=null) {
            voucherReq.cancel();
        }
        super.onDestroy();
        isFirst =true;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // The share and download menu is shown only when an item exists and its hide_info_menu is
        // 0.
        if(item!=null && item.hide_info_menu==0) {
            inflater.inflate(R.menu.list, menu);
        }
    }

    /**
     * The parameter named item hides the field, which is why the item being viewed is reached
     * through this.item.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle presses on the action bar items
        int id = item.getItemId();

        if (id == R.id.share) {
            Intent shareIntent = new Intent(Intent.ACTION_SEND);
            shareIntent.setType("text/plain");
            // FLAG_ACTIVITY_NEW_DOCUMENT lets the share chooser open as a separate document task.
            shareIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_DOCUMENT);

            shareIntent.putExtra(Intent.EXTRA_TEXT, this.item.share);

            startActivity(Intent.createChooser(shareIntent, getString(R.string.list_share_chooser)));
        }
        else if (id == R.id.download && this.item.imagesView != null && viewHolder.sliderPager.getCurrentItem() < this.item.imagesView.size()) {
            final String imageName = this.item.imagesView.get(viewHolder.sliderPager.getCurrentItem());
            // The image URL is the base image URL followed by the file name, and that same name is
            // used when saving.
            String url = ConstantsUrl.URL_ITEM_IMAGE + imageName;
            Glide.with(mContext)
                    .asBitmap()
                    .load(url)
                    .into(new SimpleTarget<Bitmap>() {
                        @Override
                        public void onResourceReady(Bitmap resource, Transition<? super Bitmap> transition) {
                            // Glide delivers the decoded bitmap asynchronously, and it is saved
                            // under the original image name.
                            FunctionsGlobal.saveImage(getContext(), resource, imageName);
                        }
                    });
        }

        // Every call is passed to super, whether or not share or download was handled above.
        return super.onOptionsItemSelected(item);
    }

    /**
     * Keeps the attached context for code that needs it before or apart from getContext().
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        mContext = context;
    }
}
