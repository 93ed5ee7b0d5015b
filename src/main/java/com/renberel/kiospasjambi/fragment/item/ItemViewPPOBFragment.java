/*
 * Shows the detail screen for one item, which it takes from the hosting ItemViewActivity. It binds
 * the item's title, images, prices, description, seller block, reviews and discussion count into
 * views gathered by the nested ViewHolder, and wires clicks that open other activities or
 * bottom-sheet dialogs. Flags on the item decide which sections appear, among them hide_info,
 * purchasable, product_show_discount and product_show_related. Two Volley requests fill optional
 * voucher and related-item sections when their JSON replies arrive; onStop cancels the related
 * request and onDestroy cancels the voucher one. The options menu shares the item's share text or
 * saves the slider image currently on screen.
 */
package com.renberel.kiospasjambi.fragment.item;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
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

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.drawable.RoundedBitmapDrawable;
import androidx.core.graphics.drawable.RoundedBitmapDrawableFactory;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.BitmapImageViewTarget;
import com.bumptech.glide.request.target.SimpleTarget;
import com.bumptech.glide.request.transition.Transition;
import com.renberel.kiospasjambi.R;
import com.renberel.kiospasjambi.act.app.AppViewActivity;
import com.renberel.kiospasjambi.act.auth.LoginActivity;
import com.renberel.kiospasjambi.act.cart.CartPPOBActivity;
import com.renberel.kiospasjambi.act.item.ItemDiscussionActivity;
import com.renberel.kiospasjambi.act.item.ItemReviewActivity;
import com.renberel.kiospasjambi.act.item.ItemViewActivity;
import com.renberel.kiospasjambi.act.message.MessageConversationActivity;
import com.renberel.kiospasjambi.act.partner.PartnerInfoDetailActivity;
import com.renberel.kiospasjambi.adapter.item.ItemImagesAdapter;
import com.renberel.kiospasjambi.adapter.item.ItemRelatedsAdapter;
import com.renberel.kiospasjambi.adapter.item.ItemReviewsAdapter;
import com.renberel.kiospasjambi.helper.AppController;
import com.renberel.kiospasjambi.helper.Log;
import com.renberel.kiospasjambi.helper.PrefManager;
import com.renberel.kiospasjambi.helper.utility.ConstantRequests;
import com.renberel.kiospasjambi.helper.utility.ConstantsExtras;
import com.renberel.kiospasjambi.helper.utility.ConstantsTag;
import com.renberel.kiospasjambi.helper.utility.ConstantsUrl;
import com.renberel.kiospasjambi.helper.utility.CustomColor;
import com.renberel.kiospasjambi.helper.utility.FunctionsGlobal;
import com.renberel.kiospasjambi.model.Item;
import com.renberel.kiospasjambi.model.Partner;
import com.renberel.kiospasjambi.widget.dialog.DescriptionDialog;
import com.renberel.kiospasjambi.widget.dialog.VoucherDetailListDialog;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import me.relex.circleindicator.CircleIndicator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ItemViewPPOBFragment extends Fragment {
    private static final String TAG = ItemViewPPOBFragment.class.getSimpleName();
    /**
     * Request parameter name for the voucher list; it carries the item's type as text.
     */
    private static final String TAG_TYPE = "type";
    /**
     * Parameter name used twice: as a POST field in the voucher request and as the query key
     * appended to the related-list URL.
     */
    private static final String TAG_VIEW_UID = "view_uid";
    /**
     * Label for voucher-request log lines and the tag under which that request is queued in
     * AppController.
     */
    private static final String TAG_VIEW_LIST_VOUCHER = "view_list_voucher";
    /**
     * Label for related-request log lines and the tag under which that request is queued.
     */
    private static final String TAG_VIEW_LIST_RELATED = "view_list_related";
    /**
     * Fragment-manager tag for the voucher detail bottom sheet.
     */
    private static final String TAG_DIALOG_VOUCHER_DETAIL = "dialog_voucher_detail";

    /**
     * Kept beyond onCreateView so setSlider can look up the circle indicator, which ViewHolder
     * does not hold.
     */
    private View rootView;
    /**
     * The model every binding reads. Click listeners read it when clicked, not when wired, so it
     * must stay non-null for the whole life of the view; loadItem dereferences it at once.
     */
    private Item item;
    private ViewHolder viewHolder;
    /**
     * Read from the host activity's intent, not from the item. Only the seller-info click passes
     * it on, to PartnerInfoDetailActivity; the other screens get item.view_uid instead.
     */
    private String view_uid;
    private PrefManager prefManager;
    /**
     * Related-items request, kept so onStop can cancel it before its callback touches views.
     */
    private StringRequest strReq;
    /**
     * Voucher-list request, kept so onDestroy can cancel it.
     */
    private StringRequest voucherReq;

    /**
     * Filled by the voucher response and read when the discount row is clicked, so the dialog
     * shows the list from the latest reply.
     */
    private ArrayList<Partner> vouchers;

    public ItemViewPPOBFragment() {
        // Set in the constructor so the framework calls onCreateOptionsMenu for this fragment.
        // That call reads item.hide_info_menu, so the item must be loaded by then.
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false; the fragment manager adds the returned view to the container
        // itself.
        rootView = inflater.inflate(R.layout.fragment_item_view_ppob, container, false);
        // The holder is built from the fragment view and the host activity, because the toolbar
        // title lives in the activity's layout.
        viewHolder = new ViewHolder(rootView, getActivity());
        rootView.setTag(viewHolder);
        // Taken from the activity's intent each time the view is created.
        view_uid = getActivity().getIntent().getStringExtra(ConstantsExtras.EXTRA_SELECTED_LIST_VIEW_ID);

        // Initializing
        init();

        // The item is copied from ItemViewActivity only on the first view creation; later
        // recreations of the view within the same fragment instance reuse the field. onDestroy
        // sets the flag back to true. If the host is not an ItemViewActivity, nothing here assigns
        // the item.
        if (isFirst) {
            isFirst = false;
            if (getActivity() instanceof ItemViewActivity) {
                item = ((ItemViewActivity) getActivity()).getItem();
            }
        }
        // Runs after init because init sets up prefManager and the holder's listeners, and
        // loadItem then fills every view from the item.
        loadItem();
        return rootView;
    }

    /**
     * One-time setup that needs no item data: preferences, slider height, click wiring and
     * CustomColor styling. The buy listener looks at the item only when it is clicked.
     */
    private void init() {
        prefManager = new PrefManager(getContext());
        setSliderHeight();
        View.OnClickListener openDiscussion = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openDiscussion();
            }
        };

        viewHolder.discussionLayout.setOnClickListener(openDiscussion);
        viewHolder.buyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // add to cart
                if (item.app_view_uid != null)
                    addCart();
            }
        });

        viewHolder.descriptionButton.setText(getString(R.string.item_view_ppob_description_see_more));
        // change color
        CustomColor.changeBackgroundColorCustomCircle(getContext(), viewHolder.sellerInfoButton, 10);
        CustomColor.changeBackgroundColorCustomCircle(getContext(), viewHolder.buyButton, 5);
        CustomColor.changeBackgroundColorCustomCircle(getContext(), viewHolder.messageButton, 5);
        CustomColor.changeTextColor(getContext(), viewHolder.reviewSeeAllButton);
        CustomColor.changeTextColor(getContext(), viewHolder.descriptionButton);
        CustomColor.changeTextColor(getContext(), viewHolder.parentName);
    }

    /**
     * Gives the slider a height that is a fixed fraction of the screen width, so images keep the
     * same shape on any device. For example, a 1080 px wide screen and a ratio of 0.75 give
     * (int)(1080 × 0.75) = 810 px.
     */
    private void setSliderHeight() {
        // Set image height by its ratio
        TypedValue typedValue = new TypedValue();
        // The dimen resource holds a plain float. Passing true resolves references, and getFloat
        // reads it without any unit conversion.
        getResources().getValue(R.dimen.item_slider_height_from_width_ratio, typedValue, true);
        float ratio = typedValue.getFloat();
        DisplayMetrics displayMetrics = new DisplayMetrics();
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        int imgSliderHeight = (int) (displayMetrics.widthPixels * ratio);
        // New RelativeLayout params replace any width or height set in the layout XML, which
        // assumes the slider's parent is a RelativeLayout.
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                imgSliderHeight);
        viewHolder.sliderLayout.setLayoutParams(params);
    }

    /**
     * Binds every item field to its view and wires the listeners that depend on item data. The
     * options menu is the only item UI it leaves out. The final two steps may start network
     * requests whose replies fill the voucher and related sections later.
     */
    private void loadItem() {
        // The toolbar title is a view owned by the activity, reached through the holder.
        viewHolder.toolbarText.setText(item.title);
        // Slider
        setSlider();
        viewHolder.titleText.setText(item.title);
        // Price
        if (item.price > 0) {
            viewHolder.priceText.setText(String.format(Locale.getDefault(),
                    "%s %s",
                    item.currency,
                    NumberFormat.getNumberInstance(Locale.getDefault()).format(item.price)));
        } else viewHolder.priceText.setText(null);
        // Parent name
        if (item.parent_view_uid_2 != null) {
            viewHolder.parentName.setText(item.parent_name);
        } else viewHolder.parentName.setVisibility(View.GONE);
        viewHolder.parentName.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(getContext(), ItemViewActivity.class);
                intent.putExtra(ConstantsExtras.EXTRA_SELECTED_LIST_VIEW_ID,
                        item.parent_view_uid_2);
                // Started through the activity, so the result for REQUEST_ITEM_VIEW goes to the
                // host activity's onActivityResult, not to this fragment.
                getActivity().startActivityForResult(intent, ConstantRequests.REQUEST_ITEM_VIEW);
            }
        });
        // Description
        viewHolder.descriptionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                DescriptionDialog descriptionSheet = new DescriptionDialog();
                descriptionSheet.init(R.layout.dialog_description, item.content);
                descriptionSheet.show(getActivity().getSupportFragmentManager(), ConstantsTag.TAG_DESCRIPTION);
                // setStyle is called after show, on the dialog object, with a no-title
                // bottom-sheet theme.
                descriptionSheet.setStyle(DialogFragment.STYLE_NO_TITLE,
                        R.style.BottomSheetDialogTheme);
                descriptionSheet.setCancelable(true);
            }
        });
        viewHolder.descriptionText.setText(item.content);
        // length() counts the characters of the text just set, not lines. Over 250 characters the
        // text is clipped to 5 lines and the see-more button opens the full text in a dialog.
        // Shorter text stays unclipped and is made selectable, with no button.
        if (viewHolder.descriptionText.length() > 250) {
            viewHolder.descriptionButton.setVisibility(View.VISIBLE);
            viewHolder.descriptionText.setMaxLines(5);
        } else {
            viewHolder.descriptionButton.setVisibility(View.GONE);
            viewHolder.descriptionText.setTextIsSelectable(true);
        }

        // Seller
        viewHolder.sellerNameText.setText(item.app_name);
        // String.format here uses the default locale implicitly, whereas the two rate texts below
        // pass it explicitly.
        viewHolder.soldText.setText(String.format(getString(R.string.item_view_info_sold),
                item.sold));
        viewHolder.sellerDiscussionRateText.setText(String.format(Locale.getDefault(),
                getString(R.string.item_view_discussion_rate),
                item.seller_discussion_rate));
        viewHolder.sellerMessageRateText.setText(String.format(Locale.getDefault(),
                getString(R.string.item_view_message_rate),
                item.seller_message_rate));
        String iconUrl;
        // A non-null partner_view_uid picks the partner branch. The seller icon comes from the
        // user-photo base URL, the seller button opens partner info, and messages go to the
        // partner. Otherwise the icon comes from the app-icon base URL, the seller click opens
        // AppViewActivity, and messages go to the app id.
        if (item.partner_view_uid != null) {
            iconUrl = ConstantsUrl.URL_USER_PHOTO + item.app_icon;
            View.OnClickListener sellerInfoListener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Logged-out users are sent to login instead. When logged in, the click
                    // proceeds only if app_view_uid is non-null, yet the id passed on is
                    // partner_view_uid.
                    if (prefManager.isLoggedIn()) {
                        // open partner info
                        if (item.app_view_uid != null) {
                            Intent intent = new Intent(getContext(),
                                    PartnerInfoDetailActivity.class);
                            intent.putExtra(ConstantsExtras.EXTRA_SELECTED_APP_VIEW_ID,
                                    item.partner_view_uid);
                            intent.putExtra(ConstantsExtras.EXTRA_SELECTED_LIST_VIEW_ID,
                                    view_uid);
                            startActivity(intent);
                        }
                    } else {
                        Intent intentLogin = new Intent(getContext(), LoginActivity.class);
                        startActivity(intentLogin);
                    }
                }
            };

            View.OnClickListener messageListener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (prefManager.isLoggedIn()) {
                        if (item.app_view_uid != null) {
                            Intent intentChat = new Intent(getContext(),
                                    MessageConversationActivity.class);
                            // The conversation screen gets a from-type of 2 and a to-type of 0 for
                            // a partner, with text made of the title, a newline, the share text
                            // and a blank line. That text is presumably prefilled for the user to
                            // send.
                            intentChat.putExtra(ConstantsExtras.EXTRA_SELECTED_MESSAGE_FROM_TYPE, 2);
                            intentChat.putExtra(ConstantsExtras.EXTRA_SELECTED_MESSAGE_TO_VIEW_ID,
                                    item.partner_view_uid);
                            intentChat.putExtra(ConstantsExtras.EXTRA_SELECTED_MESSAGE_TO_TYPE,
                                    0);
                            intentChat.putExtra(ConstantsExtras.EXTRA_SELECTED_MESSAGE_CONTENT,
                                    item.title + "\n" +
                                            item.share + "\n\n");
                            startActivity(intentChat);
                        }
                    } else {
                        Intent intentLogin = new Intent(getContext(), LoginActivity.class);
                        startActivity(intentLogin);
                    }
                }
            };

            viewHolder.sellerInfoLayout.setOnClickListener(sellerInfoListener);
            viewHolder.sellerInfoButton.setOnClickListener(sellerInfoListener);
            // In this branch the seller button stays visible with the seller label; the app branch
            // sets its own label and hides the button.
            viewHolder.sellerInfoButton.setText(R.string.app_view_seller_button);
            viewHolder.messageButton.setOnClickListener(messageListener);
        } else {
            iconUrl = ConstantsUrl.URL_APP_ICON + item.app_icon;
            View.OnClickListener sellerViewListener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(getContext(), AppViewActivity.class);
                    intent.putExtra(ConstantsExtras.EXTRA_SELECTED_APP_VIEW_ID,
                            item.app_view_uid);
                    startActivity(intent);
                }
            };
            viewHolder.sellerInfoLayout.setOnClickListener(sellerViewListener);
            viewHolder.sellerInfoButton.setOnClickListener(sellerViewListener);
            viewHolder.sellerInfoButton.setText(R.string.item_view_seller_view_button);
            // The button still carries a listener, but only the layout row stays clickable for the
            // app case.
            viewHolder.sellerInfoButton.setVisibility(View.GONE);
            viewHolder.messageButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (prefManager.isLoggedIn()) {
                        if (item.app_view_uid != null) {
                            Intent intentChat = new Intent(getContext(),
                                    MessageConversationActivity.class);
                            intentChat.putExtra(ConstantsExtras.EXTRA_SELECTED_MESSAGE_FROM_TYPE, 2);
                            intentChat.putExtra(ConstantsExtras.EXTRA_SELECTED_MESSAGE_TO_VIEW_ID,
                                    item.app_view_uid);
                            // Same message setup as the partner branch, except the recipient is
                            // the app id and the to-type is 1.
                            intentChat.putExtra(ConstantsExtras.EXTRA_SELECTED_MESSAGE_TO_TYPE,
                                    1);
                            intentChat.putExtra(ConstantsExtras.EXTRA_SELECTED_MESSAGE_CONTENT,
                                    item.title + "\n" +
                                            item.share + "\n\n");
                            startActivity(intentChat);
                        }
                    } else {
                        Intent intentLogin = new Intent(getContext(), LoginActivity.class);
                        startActivity(intentLogin);
                    }
                }
            });
        }

        final ImageView sellerIconView = viewHolder.sellerIcon;
        // Loads the seller icon as a Bitmap rather than a Drawable, so it can be wrapped in a
        // circular RoundedBitmapDrawable before display.
        Glide.with(getActivity())
                .asBitmap()
                .load(iconUrl)
                .apply(FunctionsGlobal.centerCropRequestOptions())
                .into(new BitmapImageViewTarget(sellerIconView) {
                    @Override
                    protected void setResource(Bitmap resource) {
                        // setResource is overridden without calling super, so the image changes
                        // only here. A null bitmap, or a fragment no longer attached (getContext
                        // null), leaves the view as it was.
                        if (resource != null && getContext() != null) {
                            RoundedBitmapDrawable circularBitmapDrawable =
                                    RoundedBitmapDrawableFactory.create(getContext().getResources(),
                                            resource);
                            circularBitmapDrawable.setCircular(true);
                            sellerIconView.setImageDrawable(circularBitmapDrawable);
                        }
                    }
                });
        // Rating
        DecimalFormat df = new DecimalFormat(".##");
        // A zero rating skips the ".##" pattern and goes through String.valueOf. Any other value
        // uses the pattern, which has no required integer digit and at most two decimals, e.g.
        // 4.567 becomes "4.57" and 0.5 becomes ".5", with the default locale's separator.
        if (item.seller_rating == 0) {
            viewHolder.sellerRatingText.setText(String.format(Locale.getDefault(),
                    getString(R.string.item_view_info_seller_rating),
                    String.valueOf(item.seller_rating)));
        } else {
            viewHolder.sellerRatingText.setText(String.format(Locale.getDefault(),
                    getString(R.string.item_view_info_seller_rating),
                    df.format(item.seller_rating)));
        }

        // Hide info
        if (item.hide_info == 1) {
            viewHolder.infoLayout.setVisibility(View.GONE);
            viewHolder.soldText.setVisibility(View.GONE);
            viewHolder.reviewLayout.setVisibility(View.GONE);
            viewHolder.discussionLayout.setVisibility(View.GONE);
        } else {
            viewHolder.infoLayout.setVisibility(View.VISIBLE);
            viewHolder.soldText.setVisibility(View.VISIBLE);
            viewHolder.reviewLayout.setVisibility(View.VISIBLE);
            viewHolder.discussionLayout.setVisibility(View.VISIBLE);
        }
        // Only an exact value of 1 hides; any other value, 0 included, shows the section.
        if (item.hide_info_seller == 1) {
            viewHolder.sellerInfoLayout.setVisibility(View.GONE);
            viewHolder.sellerInfoText.setVisibility(View.GONE);
        } else {
            viewHolder.sellerInfoLayout.setVisibility(View.VISIBLE);
            viewHolder.sellerInfoText.setVisibility(View.VISIBLE);
        }
        if (item.hide_info_message == 1) {
            viewHolder.messageButton.setVisibility(View.GONE);
        } else viewHolder.messageButton.setVisibility(View.VISIBLE);

        // Purchasable items get the review, discussion and buy controls. Otherwise all of them,
        // plus the sold text and info row, are hidden.
        if (item.purchasable) {
            // Review
            View.OnClickListener reviewOpen = new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    openReview();
                }
            };
            viewHolder.reviewText.setOnClickListener(reviewOpen);
            // The review list and see-all button appear only when there is at least one review and
            // ratings are not hidden. The rating number in reviewText is still shown and clickable
            // in either case.
            if (item.review_count > 0 && item.hide_info_rating == 0) {
                viewHolder.reviewSeeAllButton.setOnClickListener(reviewOpen);
                // reviews list
                viewHolder.reviewList.setLayoutManager(new LinearLayoutManager(getContext(),
                        RecyclerView.VERTICAL,
                        false));
                // The adapter receives the item's own Reviews list along with the item; no request
                // is made for reviews here.
                viewHolder.reviewList.setAdapter(new ItemReviewsAdapter(getContext(), item.Reviews,
                        item));
                // divider
                Drawable dividerDrawable =
                        ContextCompat.getDrawable(getContext(), R.drawable.divider_list);
                DividerItemDecoration dividerItemDecoration =
                        new DividerItemDecoration(viewHolder.reviewList.getContext(),
                                LinearLayoutManager.VERTICAL);
                dividerItemDecoration.setDrawable(dividerDrawable);
                // A new decoration is added each time this runs. loadItem runs once per created
                // view, and every view has a fresh RecyclerView.
                viewHolder.reviewList.addItemDecoration(dividerItemDecoration);
                viewHolder.reviewSeeAllButton.setVisibility(View.VISIBLE);
                viewHolder.reviewList.setVisibility(View.VISIBLE);
                viewHolder.ratingText.setVisibility(View.VISIBLE);
            } else {
                viewHolder.reviewSeeAllButton.setVisibility(View.GONE);
                viewHolder.reviewList.setVisibility(View.GONE);
                viewHolder.ratingText.setVisibility(View.GONE);
            }

            // review rating
            DecimalFormat reviewRatingFormat = new DecimalFormat(".##");
            // Same zero special case as the seller rating: zero goes through String.valueOf, any
            // other value through the ".##" pattern.
            if (item.review_rating == 0) {
                viewHolder.reviewText.setText(String.valueOf(item.review_rating));
            } else {
                viewHolder.reviewText.setText(reviewRatingFormat.format(item.review_rating));
            }

            // discussion
            viewHolder.discussionText.setText(String.format(getString(R.string.item_view_discussion_count),
                    item.discussion_count));

            viewHolder.buyButton.setVisibility(View.VISIBLE);
        } else {
            viewHolder.reviewSeeAllButton.setVisibility(View.GONE);
            viewHolder.reviewList.setVisibility(View.GONE);
            viewHolder.ratingText.setVisibility(View.GONE);

            viewHolder.soldText.setVisibility(View.GONE);
            viewHolder.reviewLayout.setVisibility(View.GONE);
            viewHolder.discussionLayout.setVisibility(View.GONE);
            viewHolder.infoLayout.setVisibility(View.GONE);

            viewHolder.buyButton.setVisibility(View.GONE);
        }
        // A non-null text_buy replaces the button label from the layout, even when the button has
        // just been hidden.
        if (item.text_buy != null) {
            viewHolder.buyButton.setText(item.text_buy);
        }
        // Price before Discount
        if (item.price_before_discount > 0) {
            viewHolder.priceBeforeDiscountText.setVisibility(View.VISIBLE);
            viewHolder.priceBeforeDiscountText.setText(String.format(Locale.getDefault(),
                    "%s %s",
                    item.currency,
                    NumberFormat.getNumberInstance(Locale.getDefault()).format(item.price_before_discount)));
            viewHolder.priceBeforeDiscountText.setPaintFlags(viewHolder.priceBeforeDiscountText.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
        } else viewHolder.priceBeforeDiscountText.setVisibility(View.GONE);
        // Voucher
        if (item.product_show_discount == 1) {
            listVoucher();
        } else {
            viewHolder.discountLayout.setVisibility(View.GONE);
        }
        // Related
        if (item.product_show_related == 1) {
            listRelated();
        } else {
            viewHolder.relatedLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Opens the full review screen for this item; reached from the rating text and from the
     * see-all button.
     */
    private void openReview() {
        Intent intentReview = new Intent(getContext(), ItemReviewActivity.class);
        intentReview.putExtra(ConstantsExtras.EXTRA_SELECTED_LIST_VIEW_ID,
                item.view_uid);
        startActivity(intentReview);
    }

    /**
     * Opens the discussion screen; wired in init to the whole discussion row.
     */
    private void openDiscussion() {
        Intent intentDiscussion = new Intent(getContext(), ItemDiscussionActivity.class);
        intentDiscussion.putExtra(ConstantsExtras.EXTRA_SELECTED_LIST_VIEW_ID,
                item.view_uid);
        startActivity(intentDiscussion);
    }

    /**
     * Offline, the user sees a short toast and the voucher section keeps its layout visibility;
     * there is no retry.
     */
    private void listVoucher() {
        // check internet connection
        if (FunctionsGlobal.isOnline(getActivity()))
            listVoucherOnline();
        else
            Toast.makeText(getContext(),
                    R.string.no_connection_error,
                    Toast.LENGTH_SHORT)
                    .show();
    }

    private void listVoucherOnline() {
        // A POST whose form fields come from getParams below, and whose auth headers are sent with
        // every call.
        voucherReq = new StringRequest(Request.Method.POST, ConstantsUrl.URL_VOUCHER_LIST,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        Log.d(TAG, String.format("[%s][%s] %s", TAG_VIEW_LIST_VOUCHER, ConstantsTag.TAG_LOG_RESPONSE, response));
                        try {
                            JSONObject Json = new JSONObject(response);
                            boolean success = Json.getBoolean(ConstantsTag.TAG_SUCCESS);
                            if (success) {
                                // A null or missing data field, or an empty array, leaves the
                                // discount row untouched. A failed reply toasts the server's
                                // message.
                                if (!Json.isNull(ConstantsTag.TAG_DATA)) {
                                    JSONArray Jarray = Json.getJSONArray(ConstantsTag.TAG_DATA);
                                    vouchers = Partner.fromJsonPartnerVoucherList(Jarray);
                                    if (vouchers.size() > 0) {
                                        viewHolder.discountLayout.setVisibility(View.VISIBLE);
                                        CustomColor.changeTextColor(getContext(),
                                                viewHolder.discountNumView);
                                        viewHolder.discountNumView.setText(String.format(Locale.getDefault(),
                                                getString(R.string.item_view_discount_num),
                                                vouchers.size()));
                                        // The listener is attached only once vouchers exist. It
                                        // reads the vouchers field at click time, together with
                                        // the current item.
                                        viewHolder.discountLayout.setOnClickListener(new View.OnClickListener() {
                                            @Override
                                            public void onClick(View view) {
                                                VoucherDetailListDialog voucherDetailSheet = new VoucherDetailListDialog();
                                                voucherDetailSheet.init(vouchers, item);
                                                // Here the host is obtained by casting the context
                                                // rather than through getActivity() as elsewhere, so
                                                // the context must be an AppCompatActivity.
                                                voucherDetailSheet.show(((AppCompatActivity) getContext()).getSupportFragmentManager(), TAG_DIALOG_VOUCHER_DETAIL);
                                                voucherDetailSheet.setStyle(DialogFragment.STYLE_NO_TITLE,
                                                        R.style.BottomSheetDialogTheme);
                                                voucherDetailSheet.setCancelable(true);
                                            }
                                        });
                                    }
                                }
                            } else {
                                String errorMsg = Json.getString(ConstantsTag.TAG_MESSAGE);
                                Log.e(TAG, String.format("[%s][%s] %s", TAG_VIEW_LIST_VOUCHER, ConstantsTag.TAG_LOG_ERROR, errorMsg));
                                Toast.makeText(getContext(),
                                        errorMsg,
                                        Toast.LENGTH_LONG)
                                        .show();
                            }

                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Network and HTTP errors are only logged; the user sees nothing.
                Log.e(TAG, String.format("[%s][%s] %s", TAG_VIEW_LIST_VOUCHER, ConstantsTag.TAG_LOG_ERROR, error.getMessage()));
            }
        }) {
            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> headers = new HashMap<>();
                headers.put("Accept", "application/json");
                // The bearer token is read from preferences when Volley builds the request, not
                // when this method runs. When logged out, the header still goes out with whatever
                // value getBearerToken returns.
                headers.put("Authorization", String.format("Bearer %s", prefManager.getBearerToken()));
                headers.put("Accept-Language", prefManager.getLanguage());
                return headers;
            }

            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                // view_uid is sent only when the item has a partner id; type is always sent, as
                // text.
                if (item.partner_view_uid != null)
                    params.put(TAG_VIEW_UID, item.partner_view_uid);
                params.put(TAG_TYPE, String.valueOf(item.type));
                return params;
            }
        };

        // Queued under its own tag so it can be told apart in AppController's queue; the fragment
        // cancels it through the kept reference.
        AppController.getInstance().addToRequestQueue(voucherReq, TAG_VIEW_LIST_VOUCHER);
    }

    /**
     * Holds the list handed to the related adapter; refilled on each reply.
     */
    private ArrayList<Item> relateds;

    /**
     * Same offline behaviour as listVoucher: a toast, with the related section left as the layout
     * sets it.
     */
    private void listRelated() {
        // check internet connection
        if (FunctionsGlobal.isOnline(getActivity()))
            listRelatedOnline();
        else
            Toast.makeText(getContext(),
                    R.string.no_connection_error,
                    Toast.LENGTH_SHORT)
                    .show();
    }

    private void listRelatedOnline() {
        // A GET, so there is no body; the item id is appended as a query string, e.g. base URL +
        // "?view_uid=" + item.view_uid.
        strReq = new StringRequest(Request.Method.GET, ConstantsUrl.URL_RELATED_LIST + '?' + TAG_VIEW_UID +
                '=' + item.view_uid,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        Log.d(TAG, String.format("[%s][%s] %s", TAG_VIEW_LIST_RELATED, ConstantsTag.TAG_LOG_RESPONSE, response));
                        try {
                            JSONObject Json = new JSONObject(response);
                            boolean success = Json.getBoolean(ConstantsTag.TAG_SUCCESS);
                            if (success) {
                                if (!Json.isNull(ConstantsTag.TAG_DATA)) {
                                    JSONArray Jarray = Json.getJSONArray(ConstantsTag.TAG_DATA);
                                    // The parser is handed an empty list and its result is kept,
                                    // so each reply replaces the previous related list.
                                    relateds = Item.fromJsonRelatedProduct(new ArrayList<Item>(), Jarray);
                                    // show layout
                                    if (relateds.size() > 0) {
                                        viewHolder.relatedLayout.setVisibility(View.VISIBLE);
                                        // requireContext throws when the fragment is detached.
                                        // onStop cancelling this request keeps its reply from
                                        // arriving after the screen stops.
                                        viewHolder.relatedList.setLayoutManager(new LinearLayoutManager(requireContext(),
                                                LinearLayoutManager.HORIZONTAL,
                                                false));
                                        // Laid out horizontally; the adapter receives the activity
                                        // and the parsed list.
                                        viewHolder.relatedList.setAdapter(new ItemRelatedsAdapter(getActivity(), relateds));
                                    }
                                }
                            } else {
                                String errorMsg = Json.getString(ConstantsTag.TAG_MESSAGE);
                                Log.e(TAG, String.format("[%s][%s] %s", TAG_VIEW_LIST_RELATED, ConstantsTag.TAG_LOG_ERROR, errorMsg));
                                Toast.makeText(getContext(),
                                        errorMsg,
                                        Toast.LENGTH_LONG)
                                        .show();
                            }

                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.e(TAG, String.format("[%s][%s] %s", TAG_VIEW_LIST_RELATED, ConstantsTag.TAG_LOG_ERROR, error.getMessage()));
            }
        }) {
            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> headers = new HashMap<>();
                headers.put("Accept", "application/json");
                headers.put("Authorization", String.format("Bearer %s", prefManager.getBearerToken()));
                headers.put("Accept-Language", prefManager.getLanguage());
                return headers;
            }

        };

        AppController.getInstance().addToRequestQueue(strReq, TAG_VIEW_LIST_RELATED);
    }

    /**
     * Checks are made in order: connectivity, then login. Only when both pass does it open the
     * PPOB cart with the item id and its app id; a logged-out user goes to login, and offline gets
     * a short toast.
     */
    private void addCart() {
        // check internet connection
        if (FunctionsGlobal.isOnline(getActivity())) {
            if (prefManager.isLoggedIn()) {
                // add to cart
                Intent intentCart = new Intent(getContext(), CartPPOBActivity.class);
                intentCart.putExtra(ConstantsExtras.EXTRA_SELECTED_LIST_VIEW_ID, item.view_uid);
                intentCart.putExtra(ConstantsExtras.EXTRA_SELECTED_APP_VIEW_ID, item.app_view_uid);
                startActivity(intentCart);
            } else {
                Intent intentLogin = new Intent(getContext(), LoginActivity.class);
                startActivity(intentLogin);
            }
        } else
            Toast.makeText(getContext(),
                    R.string.no_connection_error,
                    Toast.LENGTH_SHORT)
                    .show();
    }

    /**
     * Skipped when either the item or its image list is null, leaving the pager empty. The adapter
     * receives the image names as they are.
     */
    private void setSlider() {
        if (item != null && item.imagesView != null) {
            // Set pager adapter
            viewHolder.sliderPager.setAdapter(new ItemImagesAdapter(getActivity(),
                    item.imagesView));

            // Set indicator
            CircleIndicator circleIndicator = rootView.findViewById(R.id.slider_indicator);
            // With one image, or none, the indicator is hidden; it is bound to the pager only when
            // there is something to page through.
            if (item.imagesView.size() > 1)
                circleIndicator.setViewPager(viewHolder.sliderPager);
            else {
                circleIndicator.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public void onStop() {
        // Only the related request is cancelled here; a cancelled Volley request does not deliver
        // its callbacks.
        if (strReq != null)
            strReq.cancel();
        super.onStop();
    }

    /**
     * True until the first onCreateView has copied the item from the activity; see the check in
     * onCreateView.
     */
    private Boolean isFirst = true;

    @Override
    public void onDestroy() {
        // The voucher request is cancelled at destroy, later than the related one.
        if (voucherReq != null)
            voucherReq.cancel();
        super.onDestroy();
        // Reset after super.onDestroy so that a later onCreateView on this instance fetches the
        // item from the activity again.
        isFirst = true;
    }

    @Override
    public void onCreateOptionsMenu(@NonNull Menu menu, @NonNull MenuInflater inflater) {
        // The share/download menu is inflated only when hide_info_menu is exactly 0; any other
        // value leaves the menu empty.
        if (item.hide_info_menu == 0)
            inflater.inflate(R.menu.list, menu);
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        // The parameter named item shadows the field, so the model is reached as this.item in both
        // cases below.
        switch (item.getItemId()) {
            case R.id.share:
                Intent sharingIntent = new Intent(Intent.ACTION_SEND);
                sharingIntent.setType("text/plain");
                // FLAG_ACTIVITY_NEW_DOCUMENT asks the system to open the share target as its own
                // document task. The chooser title comes from a string resource.
                sharingIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_DOCUMENT);
                sharingIntent.putExtra(Intent.EXTRA_TEXT, this.item.share);
                startActivity(Intent.createChooser(sharingIntent, getString(R.string.list_share_chooser)));
                break;
            case R.id.download:
                // Saves only when attached, when the image list exists, and when the pager's
                // current page is a valid index. For example, with 3 images the pages are 0 to 2,
                // and page 3 would be skipped.
                if (getContext() != null && this.item.imagesView != null && viewHolder.sliderPager.getCurrentItem() < this.item.imagesView.size()) {
                    final String img_name = this.item.imagesView.get(viewHolder.sliderPager.getCurrentItem());
                    String img_url = ConstantsUrl.URL_ITEM_IMAGE + img_name;
                    // The bitmap is fetched again from the full item-image URL rather than taken
                    // from the pager, then handed with its file name to saveImage once ready.
                    Glide.with(getContext())
                            .asBitmap()
                            .load(img_url)
                            .into(new SimpleTarget<Bitmap>() {
                                @Override
                                public void onResourceReady(@NonNull Bitmap resource,
                                                            @Nullable Transition<? super Bitmap> transition) {
                                    FunctionsGlobal.saveImage(getContext(),
                                            resource,
                                            img_name);
                                }
                            });
                }
                break;
        }
        // Handled ids still fall through to super; its result is returned for every selection.
        return super.onOptionsItemSelected(item);
    }

    /**
     * Looks up every view once per created layout, so loadItem and the listeners reuse the fields
     * without further searches. Any id missing from the layout leaves its field null.
     */
    public static class ViewHolder {
        public final TextView toolbarText;
        public final RelativeLayout sliderLayout;
        public final ViewPager sliderPager;
        public final TextView titleText;
        public final TextView priceText;
        public final TextView priceBeforeDiscountText;
        public final TextView descriptionText;
        public final TextView descriptionButton;

        public final RelativeLayout sellerInfoLayout;
        public final TextView sellerInfoText;
        public final TextView sellerNameText;
        public final TextView sellerRatingText;
        public final ImageView sellerIcon;
        public final Button sellerInfoButton;
        public final TextView soldText;
        public final ImageView messageButton;

        public final LinearLayout infoLayout;
        public final LinearLayout reviewLayout;
        public final TextView reviewText;
        public final RecyclerView reviewList;
        public final Button reviewSeeAllButton;
        public final TextView ratingText;

        public final LinearLayout discussionLayout;
        public final TextView discussionText;
        public final ImageView discussionIcon;
        public final TextView sellerDiscussionRateText;
        public final TextView sellerMessageRateText;
        public final TextView parentName;

        public final RelativeLayout discountLayout;
        public final TextView discountNumView;
        public final ImageView discountImage;
        public final FrameLayout relatedLayout;
        public final RecyclerView relatedList;
        public final Button buyButton;

        public ViewHolder(View rootView, Activity activity) {
            // Found through the activity, not the fragment root, because the toolbar belongs to
            // the host's layout; the host must have set its content view before this runs.
            toolbarText = activity.findViewById(R.id.toolbar_title);
            sliderLayout = rootView.findViewById(R.id.slider_layout);
            sliderPager = rootView.findViewById(R.id.slider_pager);
            titleText = rootView.findViewById(R.id.title);
            priceText = rootView.findViewById(R.id.price);
            priceBeforeDiscountText = rootView.findViewById(R.id.price_before_discount);
            descriptionText = rootView.findViewById(R.id.ppob_info_description);
            descriptionButton = rootView.findViewById(R.id.description_button);

            sellerInfoButton = rootView.findViewById(R.id.seller_info_view_button);
            sellerInfoLayout = rootView.findViewById(R.id.seller_info_layout);
            sellerInfoText = rootView.findViewById(R.id.seller_info_text);
            sellerNameText = rootView.findViewById(R.id.seller_info_name);
            sellerRatingText = rootView.findViewById(R.id.seller_rating);
            sellerIcon = rootView.findViewById(R.id.seller_info_image);
            soldText = rootView.findViewById(R.id.ppob_sold);

            infoLayout = rootView.findViewById(R.id.info_layout);
            reviewLayout = rootView.findViewById(R.id.review_layout);
            reviewText = rootView.findViewById(R.id.review_text);
            reviewList = rootView.findViewById(R.id.review_list);
            reviewSeeAllButton = rootView.findViewById(R.id.review_see_all);
            ratingText = rootView.findViewById(R.id.ppob_rating_text);
            discussionIcon = rootView.findViewById(R.id.discussion_icon);
            discussionText = rootView.findViewById(R.id.discussion_text);
            sellerDiscussionRateText = rootView.findViewById(R.id.seller_info_rate_discussion);
            sellerMessageRateText = rootView.findViewById(R.id.seller_info_rate_message);

            buyButton = rootView.findViewById(R.id.button_buy);
            messageButton = rootView.findViewById(R.id.button_message);
            discussionLayout = rootView.findViewById(R.id.discussion_layout);

            // The discount and related containers start at whatever visibility the layout XML
            // gives them; only the request callbacks make them visible.
            discountLayout = rootView.findViewById(R.id.discount_layout);
            discountNumView = rootView.findViewById(R.id.discount_num);
            discountImage = rootView.findViewById(R.id.discount_image);
            relatedLayout = rootView.findViewById(R.id.related_layout);
            relatedList = rootView.findViewById(R.id.related_list);
            parentName = rootView.findViewById(R.id.parent_name);
        }
    }
}
