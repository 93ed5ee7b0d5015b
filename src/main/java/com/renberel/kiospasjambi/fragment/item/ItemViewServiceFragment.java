/*
 * Shows the detail screen for one item inside a host activity. onCreateView builds a ViewHolder
 * over the inflated layout. init wires the handlers and theme colours that do not need the item,
 * and loadItem then fills every view from the Item copied from ItemViewActivity. loadItem may also
 * start two independent Volley requests, a POST for vouchers and a GET for related items, whose
 * callbacks reveal their sections later. Buying, messaging, reviews, discussion and seller pages
 * open other activities, and login-gated actions send the user to LoginActivity instead. The item
 * field, both requests and the variant dialog are shared between methods, so item must be set
 * before loadItem or the menu callbacks run.
 */
package com.renberel.kiospasjambi.fragment.item;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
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
import com.renberel.kiospasjambi.act.cart.CartServiceActivity;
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
import com.renberel.kiospasjambi.helper.utility.FunctionsTimezone;
import com.renberel.kiospasjambi.model.Item;
import com.renberel.kiospasjambi.model.Partner;
import com.renberel.kiospasjambi.widget.dialog.DescriptionDialog;
import com.renberel.kiospasjambi.widget.dialog.ServiceVariantDialog;
import com.renberel.kiospasjambi.widget.dialog.VoucherDetailListDialog;
import com.renberel.kiospasjambi.widget.dialog.WorkingHourDialog;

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

public class ItemViewServiceFragment extends Fragment {
    private static final String TAG = ItemViewServiceFragment.class.getSimpleName();
    /**
     * POST parameter keys for the voucher request; view_uid is sent only when the item has a
     * partner view uid.
     */
    private static final String TAG_VIEW_UID = "view_uid";
    private static final String TAG_TYPE = "type";
    /**
     * Each of these is both the log label and the Volley queue tag for its own request, so the two
     * requests are tagged and logged apart.
     */
    private static final String TAG_VIEW_LIST_VOUCHER = "view_list_voucher";
    private static final String TAG_VIEW_LIST_RELATED = "view_list_related";
    private static final String TAG_DIALOG_VOUCHER_DETAIL = "dialog_voucher_detail";
    private static final String TAG_SERVICE_VARIANT = "service_variant";
    /**
     * Guards the one-time copy of the item from the host activity in onCreateView; onDestroy sets
     * it back to true so the next instance state copies the item again.
     */
    private Boolean isFirst = true;

    private Item item;
    private String view_uid;
    /**
     * Kept as a field because the discount row's click listener reads it after the voucher
     * response has arrived.
     */
    private ArrayList<Partner> vouchers;
    private ArrayList<Item> relateds;

    private PrefManager prefManager;
    /**
     * Related-items request, cancelled in onStop. It is also passed to ServiceVariantDialog.init,
     * so the dialog receives whatever request was last built here, or null if the related list was
     * never requested.
     */
    private StringRequest strReq;
    /**
     * Voucher request, cancelled only in onDestroy.
     */
    private StringRequest voucherReq;

    /**
     * Last variant dialog created by openVariantDialog; addCartVariant acts on this instance.
     */
    private ServiceVariantDialog serviceVariantDialog;

    private View rootView;
    private ViewHolder viewHolder;

    /**
     * setHasOptionsMenu makes the host call onCreateOptionsMenu, which reads item, so the menu
     * depends on item being set.
     */
    public ItemViewServiceFragment() {
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_item_view_service, container, false);
        // The holder also takes the activity because the toolbar title is looked up in the
        // activity's layout. It must exist before init and loadItem, which reach views only
        // through it.
        viewHolder = new ViewHolder(rootView, getActivity());
        rootView.setTag(viewHolder);
        // Read from the launching intent and used only when opening partner details.
        view_uid = getActivity().getIntent().getStringExtra(ConstantsExtras.EXTRA_SELECTED_LIST_VIEW_ID);

        init();
        // item is copied from the host only on the first view creation since construction or since
        // the last onDestroy, and later view recreations keep the field as it is. loadItem
        // dereferences item at once, so it must be non-null by this point.
        if(isFirst) {
            isFirst = false;
            if(getActivity() instanceof ItemViewActivity) {
                item = ((ItemViewActivity) getActivity()).getItem();
            }
        }
        loadItem();
        return rootView;
    }

    /**
     * Sets up handlers and colours that do not depend on the item. loadItem runs afterwards and
     * overrides some of them: the seller info button's listener set here is replaced there in both
     * of its branches.
     */
    private void init() {
        prefManager = new PrefManager(getContext());
        setSliderHeight();
        // One listener is shared by the discussion icon and the discussion text, so either one
        // opens the discussion screen.
        View.OnClickListener discussionClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openDiscussion();
            }
        };
        viewHolder.discussionIcon.setOnClickListener(discussionClickListener);
        viewHolder.discussionText.setOnClickListener(discussionClickListener);
        viewHolder.buyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Both cart paths rely on the app view uid (addCart passes it to
                // CartServiceActivity), so a click on an item without one is ignored.
                if(item.app_view_uid == null) {
                    return;
                }
                // Items with variants go through the variant dialog, whose cart listener calls
                // addCartVariant. The button is disabled while the dialog is created and shown,
                // then enabled again once openVariantDialog returns.
                if (item.use_variant) {
                    viewHolder.buyButton.setEnabled(false);
                    openVariantDialog();
                    viewHolder.buyButton.setEnabled(true);
                } else {
                    addCart();
                }
            }
        });
        // Interim listener; loadItem replaces it with one chosen by whether the item has a partner
        // view uid.
        viewHolder.sellerInfoButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getContext(), AppViewActivity.class);
                intent.putExtra(ConstantsExtras.EXTRA_SELECTED_APP_VIEW_ID, item.app_view_uid);
                startActivity(intent);
            }
        });
        CustomColor.changeTextColor(getContext(), rootView.findViewById(R.id.seller_info_view_button));
        CustomColor.changeBackgroundColorFont(getContext(), rootView.findViewById(R.id.seller_info_view_button));
        CustomColor.changeBackgroundColor(getContext(), rootView.findViewById(R.id.button_buy));
        CustomColor.changeTextColorFont(getContext(), rootView.findViewById(R.id.button_buy));
        CustomColor.changeTextColor(getContext(), viewHolder.reviewSeeAllButton);
        CustomColor.changeTextColor(getContext(), viewHolder.descriptionButton);
        CustomColor.changeTextColor(getContext(), viewHolder.parentName);
        CustomColor.changeBackgroundColorCustomCircle(getContext(), viewHolder.sellerInfoButton, 10);
        CustomColor.changeBackgroundColorCustomCircle(getContext(), viewHolder.messageButton, 5);
        CustomColor.changeBackgroundColorCustomCircle(getContext(), viewHolder.buyButton, 5);
        CustomColor.changeBackgroundColorCustomCircle(getContext(), viewHolder.placeCheckWorkingHourLayout, 10);
        CustomColor.changeTextColor(getContext(), viewHolder.originText);
        // ORs the underline flag into the existing paint flags instead of replacing them. The
        // origin address is clickable and opens navigation.
        viewHolder.originText.setPaintFlags(viewHolder.originText.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
        // The layout-colour preference picks black or white for the working-hour text and icon.
        // The same flag selects the black or the plain menu in onCreateOptionsMenu.
        if(prefManager.getLayoutColorIcon()){
            viewHolder.placeCheckWorkingText.setTextColor(getResources().getColor(R.color.colorBlack));
            viewHolder.placeCheckWorkingHourIcon.setImageResource(R.drawable.ic_working_hour_black);
        } else {
            viewHolder.placeCheckWorkingText.setTextColor(getResources().getColor(R.color.colorWhite));
            viewHolder.placeCheckWorkingHourIcon.setImageResource(R.drawable.ic_working_hour_white);
        }
        viewHolder.descriptionButton.setText(getString(R.string.item_view_product_info_description_see_more));
    }

    /**
     * Creates a new ServiceVariantDialog on every call and stores it for addCartVariant. The
     * dialog gets the item, a cart listener that routes back to addCartVariant, the current strReq
     * and the PrefManager. It is shown through the activity's fragment manager in the bottom-sheet
     * theme and can be dismissed by the user.
     */
    private void openVariantDialog() {
        View.OnClickListener cartListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                addCartVariant();
            }
        };
        serviceVariantDialog = new ServiceVariantDialog();
        serviceVariantDialog.init(
                item,
                cartListener,
                strReq,
                prefManager
        );
        serviceVariantDialog.show(getActivity().getSupportFragmentManager(), TAG_SERVICE_VARIANT);
        serviceVariantDialog.setStyle(DialogFragment.STYLE_NO_TITLE, R.style.BottomSheetDialogTheme);
        serviceVariantDialog.setCancelable(true);
    }

    /**
     * Sets the slider height to a fixed fraction of the screen width, read as a float from a
     * dimension resource. For example, a 1080-pixel-wide display with a ratio of 0.75 gives 810
     * pixels, and the int cast drops any fraction. The new RelativeLayout params replace the old
     * ones and keep the width at match_parent.
     */
    private void setSliderHeight() {
        TypedValue typedValue = new TypedValue();
        getResources().getValue(R.dimen.item_service_slider_height_from_width_ratio, typedValue, true);
        float ratio = typedValue.getFloat();
        DisplayMetrics displayMetrics = new DisplayMetrics();
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        int height = (int) (displayMetrics.widthPixels * ratio);
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, height);
        viewHolder.sliderLayout.setLayoutParams(layoutParams);
    }

    /**
     * Fills every view from item and wires the handlers that need it. It dereferences item
     * immediately, so it may run only after item is set. Visibility is decided in order, and later
     * blocks can override earlier ones. It ends by starting the voucher and related requests when
     * the item's flags ask for them.
     */
    private void loadItem() {
        viewHolder.toolbarText.setText(item.title);
        setSlider();
        viewHolder.titleText.setText(item.title);
        // A non-positive price leaves the field blank. A positive price shows the currency, a
        // space, then the number with the default locale's grouping; for example, "USD" and 150000
        // under a US English locale give "USD 150,000".
        if(item.price > 0) {
            viewHolder.priceText.setText(String.format(Locale.getDefault(),"%s %s", item.currency, NumberFormat.getNumberInstance(Locale.getDefault()).format(item.price)));
        } else {
            viewHolder.priceText.setText(null);
        }
        // The parent link is shown only when a second parent view uid exists.
        if (item.parent_view_uid_2 != null) {
            viewHolder.parentName.setText(item.parent_name);
        } else {
            viewHolder.parentName.setVisibility(View.GONE);
        }
        viewHolder.parentName.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getContext(), ItemViewActivity.class);
                intent.putExtra(ConstantsExtras.EXTRA_SELECTED_LIST_VIEW_ID, item.parent_view_uid_2);
                // Started through the activity, so the result for REQUEST_ITEM_VIEW goes to the
                // activity rather than this fragment.
                getActivity().startActivityForResult(intent, ConstantRequests.REQUEST_ITEM_VIEW);
            }
        });
        // Opens a dialog holding the full item content; the button itself is visible only for long
        // descriptions, as decided below.
        viewHolder.descriptionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DescriptionDialog dialog = new DescriptionDialog();
                dialog.init(
                        R.layout.dialog_description,
                        item.content
                );
                dialog.show(getActivity().getSupportFragmentManager(), ConstantsTag.TAG_DESCRIPTION);
                dialog.setStyle(DialogFragment.STYLE_NO_TITLE, R.style.BottomSheetDialogTheme);
                dialog.setCancelable(true);
            }
        });
        viewHolder.descriptionText.setText(item.content);
        // length() counts the characters of the text just set. Above 250 characters (say 300), the
        // see-more button appears and the text is clipped to four lines. At 250 or fewer, the
        // button is hidden and the full text becomes selectable.
        if (viewHolder.descriptionText.length() > 250) {
            viewHolder.descriptionButton.setVisibility(View.VISIBLE);
            viewHolder.descriptionText.setMaxLines(4);
        } else {
            viewHolder.descriptionButton.setVisibility(View.GONE);
            viewHolder.descriptionText.setTextIsSelectable(true);
        }
        // Only entries with dayCheck set reach the working-hour dialog; for example, seven entries
        // with five checked give a five-entry list. The list is final so the click listener below
        // can capture it.
        final ArrayList workingHours = new ArrayList<>();
        int sizeWorkingHour;
        sizeWorkingHour = item.WorkingHours.length;
        for (int i = 0; i < sizeWorkingHour; i++) {
            if (item.WorkingHours[i].dayCheck) {
                workingHours.add(item.WorkingHours[i]);
            }
        }
        viewHolder.placeCheckWorkingHourLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                WorkingHourDialog dialog = new WorkingHourDialog();
                dialog.init(
                        R.layout.dialog_working_hour,
                        workingHours
                );
                dialog.show(getActivity().getSupportFragmentManager(), ConstantsTag.TAG_WORKING_HOUR);
                dialog.setStyle(DialogFragment.STYLE_NO_TITLE, R.style.BottomSheetDialogTheme);
                dialog.setCancelable(true);
            }
        });
        viewHolder.sellerNameText.setText(item.app_name);
        // The sold count is inserted into the string resource's format placeholder.
        viewHolder.soldText.setText(String.format(getString(R.string.item_view_info_sold), item.sold));
        viewHolder.quantityText.setText(getString(R.string.item_view_service_info_stock_service));
        // Picks one of two fixed strings from the by_appoinment flag.
        viewHolder.byAppoinmentText.setText(item.by_appoinment ? getString(R.string.item_view_service_by_appointment_yes) : getString(R.string.item_view_service_by_appointment_no));
        viewHolder.sellerDiscussionRateText.setText(String.format(Locale.getDefault(), getString(R.string.item_view_discussion_rate), item.seller_discussion_rate));
        viewHolder.sellerMessageRateText.setText(String.format(Locale.getDefault(), getString(R.string.item_view_message_rate), item.seller_message_rate));
        // The seller block has two forms. With a partner view uid, the icon comes from the
        // user-photo base URL, seller info opens partner details and messages go to the partner
        // with target type 0, and both actions need login. Without one, the icon comes from the
        // app-icon base URL, seller info opens the app view with its button hidden, and messages
        // go to the app view uid with target type 1.
        String imageUrl;
        if (item.partner_view_uid != null) {
            imageUrl = ConstantsUrl.URL_USER_PHOTO + item.app_icon;
            View.OnClickListener sellerInfoOpenListener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (prefManager.isLoggedIn()) {
                        Intent intent = new Intent(getContext(), PartnerInfoDetailActivity.class);
                        intent.putExtra(ConstantsExtras.EXTRA_SELECTED_APP_VIEW_ID, item.partner_view_uid);
                        // The list view id from the launching intent is passed along with the
                        // partner id.
                        intent.putExtra(ConstantsExtras.EXTRA_SELECTED_LIST_VIEW_ID, view_uid);
                        startActivity(intent);
                    } else {
                        Intent i = new Intent(getContext(), LoginActivity.class);
                        startActivity(i);
                    }
                }
            };
            View.OnClickListener messageOpenListener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (prefManager.isLoggedIn()) {
                        Intent intent = new Intent(getContext(), MessageConversationActivity.class);
                        intent.putExtra(ConstantsExtras.EXTRA_SELECTED_MESSAGE_FROM_TYPE, 2);
                        intent.putExtra(ConstantsExtras.EXTRA_SELECTED_MESSAGE_TO_VIEW_ID, item.partner_view_uid);
                        intent.putExtra(ConstantsExtras.EXTRA_SELECTED_MESSAGE_TO_TYPE, 0);
                        // Prefills the message with the title, a newline, the share text and a
                        // blank line: title + "\n" + share + "\n\n".
                        intent.putExtra(ConstantsExtras.EXTRA_SELECTED_MESSAGE_CONTENT, item.title + "\n" + item.share+"\n\n");
                        startActivity(intent);
                    } else {
                        Intent i = new Intent(getContext(), LoginActivity.class);
                        startActivity(i);
                    }
                }
            };
            viewHolder.sellerInfoLayout.setOnClickListener(sellerInfoOpenListener);
            viewHolder.sellerInfoButton.setOnClickListener(sellerInfoOpenListener);
            viewHolder.sellerInfoButton.setText(R.string.app_view_seller_button);
            viewHolder.messageButton.setOnClickListener(messageOpenListener);
        } else {
            imageUrl = ConstantsUrl.URL_APP_ICON + item.app_icon;
            View.OnClickListener sellerInfoOpenListener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(getContext(), AppViewActivity.class);
                    intent.putExtra(ConstantsExtras.EXTRA_SELECTED_APP_VIEW_ID, item.app_view_uid);
                    startActivity(intent);
                }
            };
            viewHolder.sellerInfoLayout.setOnClickListener(sellerInfoOpenListener);
            viewHolder.sellerInfoButton.setOnClickListener(sellerInfoOpenListener);
            viewHolder.sellerInfoButton.setText(R.string.item_view_seller_view_button);
            viewHolder.sellerInfoButton.setVisibility(View.GONE);
            viewHolder.messageButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (prefManager.isLoggedIn()) {
                        // With no app view uid there is no recipient, so a logged-in user's click
                        // does nothing.
                        if (item.app_view_uid != null) {
                            Intent intent = new Intent(getContext(), MessageConversationActivity.class);
                            intent.putExtra(ConstantsExtras.EXTRA_SELECTED_MESSAGE_FROM_TYPE, 2);
                            intent.putExtra(ConstantsExtras.EXTRA_SELECTED_MESSAGE_TO_VIEW_ID, item.app_view_uid);
                            intent.putExtra(ConstantsExtras.EXTRA_SELECTED_MESSAGE_TO_TYPE, 1);
                            intent.putExtra(ConstantsExtras.EXTRA_SELECTED_MESSAGE_CONTENT, item.title + "\n" + item.share+"\n\n");
                            startActivity(intent);
                        }
                    } else {
                        Intent i = new Intent(getContext(), LoginActivity.class);
                        startActivity(i);
                    }
                }
            });
        }
        // Loads the seller image as a bitmap and draws it as a circle by overriding setResource.
        // The context check skips drawing when the fragment is no longer attached by the time the
        // load completes, because getContext then returns null.
        final ImageView sellerIconView = viewHolder.sellerIcon;
        Glide.with(getContext())
                .asBitmap()
                .load(imageUrl)
                .apply(FunctionsGlobal.centerCropRequestOptions())
                .into(new BitmapImageViewTarget(sellerIconView) {
                    @Override
                    protected void setResource(Bitmap resource) {
                        if (resource != null && getContext() != null) {
                            RoundedBitmapDrawable circularBitmapDrawable =
                                    RoundedBitmapDrawableFactory.create(getContext().getResources(), resource);
                            circularBitmapDrawable.setCircular(true);
                            sellerIconView.setImageDrawable(circularBitmapDrawable);
                        }
                    }
                });
        DecimalFormat ratingFormat = new DecimalFormat(".##");
        // A zero rating goes through String.valueOf. Any other value goes through the ".##"
        // pattern, which keeps at most two decimals and drops the leading zero below 1: 4.567
        // gives "4.57" and 0.5 gives ".5".
        if (item.seller_rating == 0) {
            viewHolder.sellerRatingText.setText(String.format(Locale.getDefault(), getString(R.string.item_view_info_seller_rating), String.valueOf(item.seller_rating)));
        } else {
            viewHolder.sellerRatingText.setText(String.format(Locale.getDefault(), getString(R.string.item_view_info_seller_rating), ratingFormat.format(item.seller_rating)));
        }
        if (item.working_hour) {
            viewHolder.placeCheckWorkingHourLayout.setVisibility(View.VISIBLE);
        } else {
            viewHolder.placeCheckWorkingHourLayout.setVisibility(View.GONE);
        }
        // Each hide flag hides its sections only when it equals exactly 1; any other value shows
        // them.
        if (item.hide_info == 1) {
            viewHolder.infoLayout.setVisibility(View.GONE);
            viewHolder.soldText.setVisibility(View.GONE);
            viewHolder.viewRatingLayout.setVisibility(View.GONE);
            viewHolder.discussionLayout.setVisibility(View.GONE);
        } else {
            viewHolder.infoLayout.setVisibility(View.VISIBLE);
            viewHolder.soldText.setVisibility(View.VISIBLE);
            viewHolder.viewRatingLayout.setVisibility(View.VISIBLE);
            viewHolder.discussionLayout.setVisibility(View.VISIBLE);
        }
        if (item.hide_info_seller == 1) {
            viewHolder.sellerInfoLayout.setVisibility(View.GONE);
        } else {
            viewHolder.sellerInfoLayout.setVisibility(View.VISIBLE);
        }
        if (item.hide_info_product == 1) {
            viewHolder.productInfoLayout.setVisibility(View.GONE);
        } else {
            viewHolder.productInfoLayout.setVisibility(View.VISIBLE);
        }
        if (item.hide_info_message == 1) {
            viewHolder.messageButton.setVisibility(View.GONE);
        } else {
            viewHolder.messageButton.setVisibility(View.VISIBLE);
        }
        // A non-purchasable item loses the buy button and the review, rating, sold, discussion and
        // info sections. This block runs after the hide_info block, so it hides them even when
        // hide_info is 0.
        if(item.purchasable) {
            View.OnClickListener openReviewListener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    openReview();
                }
            };
            viewHolder.reviewText.setOnClickListener(openReviewListener);
            // The inline review list, see-all button and rating text appear only when there is at
            // least one review and ratings are not hidden. The review text stays clickable either
            // way.
            if(item.review_count > 0 && item.hide_info_rating == 0) {
                viewHolder.reviewSeeAllButton.setOnClickListener(openReviewListener);
                RecyclerView.LayoutManager layoutManager = new LinearLayoutManager(getContext(), RecyclerView.VERTICAL, false);
                viewHolder.reviewList.setLayoutManager(layoutManager);
                ItemReviewsAdapter adapter = new ItemReviewsAdapter(getContext(), item.Reviews, item);
                viewHolder.reviewList.setAdapter(adapter);

                // Adds a divider between reviews, drawn with the app's own divider drawable
                // instead of the default one.
                Drawable dividerDrawable = ContextCompat.getDrawable(getContext(), R.drawable.divider_list);
                DividerItemDecoration dividerItemDecoration = new DividerItemDecoration(viewHolder.reviewList.getContext(), DividerItemDecoration.VERTICAL);
                dividerItemDecoration.setDrawable(dividerDrawable);
                viewHolder.reviewList.addItemDecoration(dividerItemDecoration);

                viewHolder.reviewSeeAllButton.setVisibility(View.VISIBLE);
                viewHolder.reviewList.setVisibility(View.VISIBLE);
                viewHolder.ratingText.setVisibility(View.VISIBLE);
            } else {
                viewHolder.reviewSeeAllButton.setVisibility(View.GONE);
                viewHolder.reviewList.setVisibility(View.GONE);
                viewHolder.ratingText.setVisibility(View.GONE);
            }
            DecimalFormat ratingFormatReview = new DecimalFormat(".##");
            // Same zero-versus-pattern rule as the seller rating above.
            if(item.review_rating == 0) {
                viewHolder.reviewText.setText(String.valueOf(item.review_rating));
            } else {
                viewHolder.reviewText.setText(ratingFormatReview.format(item.review_rating));
            }
            viewHolder.discussionText.setText(String.format(getString(R.string.item_view_discussion_count), item.discussion_count));
            viewHolder.buyButton.setVisibility(View.VISIBLE);
        } else {
            viewHolder.reviewSeeAllButton.setVisibility(View.GONE);
            viewHolder.reviewList.setVisibility(View.GONE);
            viewHolder.ratingText.setVisibility(View.GONE);
            viewHolder.soldText.setVisibility(View.GONE);
            viewHolder.viewRatingLayout.setVisibility(View.GONE);
            viewHolder.discussionLayout.setVisibility(View.GONE);
            viewHolder.infoLayout.setVisibility(View.GONE);
            viewHolder.buyButton.setVisibility(View.GONE);
        }
        // The buy label from the layout is replaced only when the item supplies its own text.
        if(item.text_buy != null) {
            viewHolder.buyButton.setText(item.text_buy);
        }
        // The pre-discount price uses the same currency and grouping format as the price, with
        // strike-through added to the existing paint flags; zero or less hides it.
        if(item.price_before_discount > 0) {
            viewHolder.priceBeforeDiscountText.setVisibility(View.VISIBLE);
            viewHolder.priceBeforeDiscountText.setText(String.format(Locale.getDefault(),"%s %s", item.currency, NumberFormat.getNumberInstance(Locale.getDefault()).format(item.price_before_discount)));
            viewHolder.priceBeforeDiscountText.setPaintFlags(viewHolder.priceBeforeDiscountText.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
        } else {
            viewHolder.priceBeforeDiscountText.setVisibility(View.GONE);
        }
        if (item.set_origin_flag) {
            viewHolder.originText.setVisibility(View.VISIBLE);
            viewHolder.originText.setText(item.origin_address);
            viewHolder.placeInfoOriginLayout.setVisibility(View.VISIBLE);
        } else {
            viewHolder.originText.setVisibility(View.GONE);
            viewHolder.placeInfoOriginLayout.setVisibility(View.GONE);
        }
        viewHolder.originText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Formats the google_navigation string resource with the origin latitude and
                // longitude as its two string arguments, parses the result as a URI and opens it
                // with ACTION_VIEW.
                Uri navigationIntentUri = Uri.parse(String.format(getString(R.string.google_navigation), String.valueOf(item.origin_lat), String.valueOf(item.origin_lng)));
                Intent intent = new Intent(Intent.ACTION_VIEW, navigationIntentUri);
                startActivity(intent);
            }
        });
        // The variant row is shown only for items with variants. Its click opens the same dialog
        // as the buy button, with the row disabled while the dialog is being shown.
        if (item.use_variant) {
            viewHolder.productVariantLayout.setVisibility(View.VISIBLE);
        } else {
            viewHolder.productVariantLayout.setVisibility(View.GONE);
        }
        viewHolder.productVariantLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                viewHolder.productVariantLayout.setEnabled(false);
                openVariantDialog();
                viewHolder.productVariantLayout.setEnabled(true);
            }
        });
        // The expiry row appears only when the item has an expiry date, which FunctionsTimezone
        // formats into the message.
        if (item.expired_date != null) {
            viewHolder.expiredDateLayout.setVisibility(View.VISIBLE);
            viewHolder.expiredDateMessage.setText(String.format(Locale.getDefault(),getString(R.string.item_view_service_expired_date_message), FunctionsTimezone.getDateString(item.expired_date)));
        } else {
            viewHolder.expiredDateLayout.setVisibility(View.GONE);
        }
        // Any value other than 1 counts as closed and shows the banner together with the
        // server-supplied close status.
        if(item.is_open == 1) {
            viewHolder.closedLayout.setVisibility(View.GONE);
            viewHolder.closeStatusView.setVisibility(View.GONE);
        } else {
            viewHolder.closedLayout.setVisibility(View.VISIBLE);
            viewHolder.closeStatusView.setVisibility(View.VISIBLE);
            viewHolder.closeStatusView.setText(item.close_status);
        }
        // The voucher and related sections are hidden only here. When they are requested, their
        // response handlers reveal them only for a non-empty list; otherwise they keep the
        // visibility the layout gave them.
        if(item.product_show_discount == 1) {
            listVoucher();
        } else {
            viewHolder.discountLayout.setVisibility(View.GONE);
        }
        if(item.product_show_related == 1) {
            listRelated();
        } else {
            viewHolder.relatedLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Both this and openDiscussion pass item.view_uid, not the view_uid read from the intent.
     */
    private void openReview() {
        Intent intent = new Intent(getContext(), ItemReviewActivity.class);
        intent.putExtra(ConstantsExtras.EXTRA_SELECTED_LIST_VIEW_ID, item.view_uid);
        startActivity(intent);
    }

    private void openDiscussion() {
        Intent intent = new Intent(getContext(), ItemDiscussionActivity.class);
        intent.putExtra(ConstantsExtras.EXTRA_SELECTED_LIST_VIEW_ID, item.view_uid);
        startActivity(intent);
    }

    /**
     * Cart path for items without variants. A logged-in user goes straight to CartServiceActivity
     * with the item and app view uids; anyone else is sent to login and the cart is not opened.
     */
    private void addCart() {
        if(prefManager.isLoggedIn()) {
            Intent intent = new Intent(getContext(), CartServiceActivity.class);
            intent.putExtra(ConstantsExtras.EXTRA_SELECTED_LIST_VIEW_ID, item.view_uid);
            intent.putExtra(ConstantsExtras.EXTRA_SELECTED_APP_VIEW_ID, item.app_view_uid);
            startActivity(intent);
        } else {
            Intent i = new Intent(getContext(), LoginActivity.class);
            startActivity(i);
        }
    }

    /**
     * Called from the variant dialog's cart listener. When logged in, it asks the last dialog
     * created to open its variant cart and then dismisses it. When logged out, the dialog stays
     * open and the login screen starts.
     */
    private void addCartVariant() {
        if(prefManager.isLoggedIn()) {
            if (serviceVariantDialog != null) {
                serviceVariantDialog.openCartServiceVariant();
                serviceVariantDialog.dismiss();
            }
        } else {
            Intent i = new Intent(getContext(), LoginActivity.class);
            startActivity(i);
        }
    }

    /**
     * Returns without touching the pager when there is no item, and leaves the pager without an
     * adapter when the image list is null. The dot indicator is attached only for two or more
     * images; with fewer it is hidden.
     */
    private void setSlider() {
        if(item == null) {
            return;
        }
        if(item.imagesView != null) {
            viewHolder.sliderPager.setAdapter(new ItemImagesAdapter(getActivity(), item.imagesView));
            CircleIndicator titleIndicator = rootView.findViewById(R.id.slider_indicator);
            int sizeImage = item.imagesView.size();
            if (sizeImage > 1) {
                titleIndicator.setViewPager(viewHolder.sliderPager);
            } else {
                titleIndicator.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Checks connectivity before sending. When offline, a short toast is shown instead of the
     * request and the discount section is left as it is.
     */
    private void listVoucher() {
        if (FunctionsGlobal.isOnline(getActivity())) {
            listVoucherOnline();
        } else {
            Toast.makeText(getContext(), R.string.no_connection_error, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * POSTs to the voucher list URL. A success response with a non-null data array is parsed into
     * Partner vouchers; when there is at least one, the discount row shows the count and opens a
     * VoucherDetailListDialog over the same list. A false success flag shows the server's message
     * as a toast. Unparseable JSON is only printed, and network errors are only logged.
     */
    private void listVoucherOnline() {
        voucherReq = new StringRequest(Request.Method.POST, ConstantsUrl.URL_VOUCHER_LIST, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                Log.d(TAG, String.format("[%s][%s] %s", TAG_VIEW_LIST_VOUCHER, ConstantsTag.TAG_LOG_RESPONSE, response));
                try {
                    JSONObject result = new JSONObject(response);
                    if(result.getBoolean(ConstantsTag.TAG_SUCCESS)) {
                        if(!result.isNull(ConstantsTag.TAG_DATA)) {
                            JSONArray data = result.getJSONArray(ConstantsTag.TAG_DATA);
                            vouchers = Partner.fromJsonPartnerVoucherList(data);
                            if (vouchers.size() > 0) {
                                viewHolder.discountLayout.setVisibility(View.VISIBLE);
                                CustomColor.changeTextColor(getContext(), viewHolder.discountNumView);
                                viewHolder.discountNumView.setText(String.format(Locale.getDefault(), getString(R.string.item_view_discount_num), vouchers.size()));
                                viewHolder.discountLayout.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View view) {
                                        VoucherDetailListDialog dialog = new VoucherDetailListDialog();
                                        dialog.init(vouchers, item);
                                        // Uses getContext cast to AppCompatActivity, so this
                                        // requires the fragment to be attached to an
                                        // AppCompatActivity when the row is clicked.
                                        dialog.show(((AppCompatActivity) getContext()).getSupportFragmentManager(), TAG_DIALOG_VOUCHER_DETAIL);
                                        dialog.setStyle(DialogFragment.STYLE_NO_TITLE, R.style.BottomSheetDialogTheme);
                                        dialog.setCancelable(true);
                                    }
                                });
                            }
                        }
                    } else {
                        String message = result.getString(ConstantsTag.TAG_MESSAGE);
                        Log.e(TAG, String.format("[%s][%s] %s", TAG_VIEW_LIST_VOUCHER, ConstantsTag.TAG_LOG_ERROR, message));
                        Toast.makeText(getContext(), message, Toast.LENGTH_LONG).show();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.e(TAG, String.format("[%s][%s] %s", TAG_VIEW_LIST_VOUCHER, ConstantsTag.TAG_LOG_ERROR, error.getMessage()));
            }
        }) {
            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> headers = new HashMap<>();
                headers.put("Accept", "application/json");
                // Volley asks for headers when it sends the request, so the bearer token and
                // language are read at send time, not when the request object is built.
                headers.put("Authorization", String.format("Bearer %s", prefManager.getBearerToken()));
                headers.put("Accept-Language", prefManager.getLanguage());
                return headers;
            }
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                // Without a partner view uid the request carries only the item type.
                if(item.partner_view_uid != null) {
                    params.put(TAG_VIEW_UID, item.partner_view_uid);
                }
                params.put(TAG_TYPE, String.valueOf(item.type));
                return params;
            }
        };
        AppController.getInstance().addToRequestQueue(voucherReq, TAG_VIEW_LIST_VOUCHER);
    }

    private void listRelated() {
        if (FunctionsGlobal.isOnline(getActivity())) {
            listRelatedOnline();
        } else {
            Toast.makeText(getContext(), R.string.no_connection_error, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * GETs the related list with the item's view uid appended as the view_uid query parameter.
     * Parsing and error handling follow the voucher request; a non-empty result shows the related
     * section as a horizontal list.
     */
    private void listRelatedOnline() {
        String url = String.format("%s?%s=%s", ConstantsUrl.URL_RELATED_LIST, "view_uid", item.view_uid);
        strReq = new StringRequest(Request.Method.GET, url, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                Log.d(TAG, String.format("[%s][%s] %s", TAG_VIEW_LIST_RELATED, ConstantsTag.TAG_LOG_RESPONSE, response));
                try {
                    JSONObject result = new JSONObject(response);
                    if(result.getBoolean(ConstantsTag.TAG_SUCCESS)) {
                        if(!result.isNull(ConstantsTag.TAG_DATA)) {
                            JSONArray data = result.getJSONArray(ConstantsTag.TAG_DATA);
                            relateds = Item.fromJsonRelatedProduct(new ArrayList<>(), data);
                            if (relateds.size() > 0) {
                                viewHolder.relatedLayout.setVisibility(View.VISIBLE);
                                RecyclerView.LayoutManager layoutManager = new LinearLayoutManager(requireContext(), RecyclerView.HORIZONTAL, false);
                                viewHolder.relatedList.setLayoutManager(layoutManager);
                                ItemRelatedsAdapter adapter = new ItemRelatedsAdapter(getActivity(), relateds);
                                viewHolder.relatedList.setAdapter(adapter);
                            }
                        }
                    } else {
                        String message = result.getString(ConstantsTag.TAG_MESSAGE);
                        Log.e(TAG, String.format("[%s][%s] %s", TAG_VIEW_LIST_RELATED, ConstantsTag.TAG_LOG_ERROR, message));
                        Toast.makeText(getContext(), message, Toast.LENGTH_LONG).show();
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
     * Only the related-items request is cancelled when the fragment stops; the voucher request
     * stays queued until onDestroy.
     */
    @Override
    public void onStop() {
        if (strReq != null) {
            strReq.cancel();
        }
        super.onStop();
    }

    @Override
    public void onDestroy() {
        if (voucherReq != null) {
            voucherReq.cancel();
        }
        super.onDestroy();
        // Reset after the superclass call so that the next view creation copies the item from the
        // host again.
        isFirst = true;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // The menu is inflated only when hide_info_menu is 0; the layout-colour preference picks
        // the black-icon variant. item must already be set by the time this runs.
        if(item.hide_info_menu == 0) {
            if(prefManager.getLayoutColorIcon()){
                inflater.inflate(R.menu.list_black, menu);
            } else {
                inflater.inflate(R.menu.list, menu);
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The parameter shadows the item field, so the Item is reached as this.item. Share sends
        // the item's share text as plain text through a chooser, and download saves the image
        // currently shown in the slider.
        int id = item.getItemId();
        if(id == R.id.share) {
            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType("text/plain");
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_DOCUMENT);
            intent.putExtra(Intent.EXTRA_TEXT, this.item.share);
            startActivity(Intent.createChooser(intent, getString(R.string.list_share_chooser)));
        } else if(id == R.id.download) {
            // The current page index is checked against the image list before use; for example,
            // with three images only indices 0 to 2 pass. Any other index, a null list or a
            // detached fragment saves nothing.
            if(getContext() != null && this.item.imagesView != null && viewHolder.sliderPager.getCurrentItem() < this.item.imagesView.size()) {
                final String imageName = this.item.imagesView.get(viewHolder.sliderPager.getCurrentItem());
                // The image name is both appended to the item-image base URL and handed to
                // saveImage together with the loaded bitmap.
                String imageUrl = ConstantsUrl.URL_ITEM_IMAGE + imageName;
                Glide.with(getContext())
                        .asBitmap()
                        .load(imageUrl)
                        .into(new SimpleTarget<Bitmap>() {
                            @Override
                            public void onResourceReady(@NonNull Bitmap bitmap, @Nullable Transition<? super Bitmap> transition) {
                                FunctionsGlobal.saveImage(getContext(), bitmap, imageName);
                            }
                        });
            }
        }
        // Always returns the superclass result, even after share or download has been handled.
        return super.onOptionsItemSelected(item);
    }

    /**
     * Looks up every view once so the rest of the fragment works through final fields, and is also
     * stored as the root view's tag. All views come from the fragment layout except toolbarText,
     * which is looked up in the activity, so the host layout must contain that id.
     */
    public static class ViewHolder {
        public final TextView toolbarText;
        public final RelativeLayout sliderLayout;
        public final ViewPager sliderPager;
        public final TextView titleText;
        public final TextView priceText;
        public final TextView priceBeforeDiscountText;
        public final TextView descriptionText;
        public final TextView byAppoinmentText;
        public final Button sellerInfoButton;
        public final TextView sellerNameText;
        public final ImageView sellerIcon;
        public final TextView soldText;
        public final TextView quantityText;
        public final TextView reviewText;
        public final RecyclerView reviewList;
        public final Button reviewSeeAllButton;
        public final TextView ratingText;
        public final ImageView discussionIcon;
        public final TextView discussionText;
        public final TextView sellerDiscussionRateText;
        public final TextView sellerMessageRateText;
        public final Button buyButton;
        public final ImageView messageButton;
        public final LinearLayout infoLayout;
        public final RelativeLayout sellerInfoLayout;
        public final RelativeLayout productInfoLayout;
        public final LinearLayout viewRatingLayout;
        public final LinearLayout discussionLayout;
        public final TextView placeCheckWorkingText;
        public final LinearLayout placeCheckWorkingHourLayout;
        public final ImageView placeCheckWorkingHourIcon;
        public final LinearLayout placeInfoOriginLayout;
        public final TextView originText;
        public final RelativeLayout productVariantLayout;
        public final RelativeLayout expiredDateLayout;
        public final TextView expiredDateMessage;
        public final TextView sellerRatingText;
        public final TextView descriptionButton;
        public final TextView closedView;
        public final LinearLayout closedLayout;
        public final TextView closeStatusView;
        public final RelativeLayout discountLayout;
        public final TextView discountNumView;
        public final ImageView discountImage;
        public final FrameLayout relatedLayout;
        public final RecyclerView relatedList;
        public final TextView parentName;

        public ViewHolder(View v, Activity a) {
            toolbarText = a.findViewById(R.id.toolbar_title);
            sliderLayout = v.findViewById(R.id.slider_layout);
            sliderPager = v.findViewById(R.id.slider_pager);
            titleText = v.findViewById(R.id.title);
            priceText = v.findViewById(R.id.price);
            priceBeforeDiscountText = v.findViewById(R.id.price_before_discount);
            descriptionText = v.findViewById(R.id.service_info_description);
            byAppoinmentText = v.findViewById(R.id.service_info_by_appointment);
            sellerInfoButton = v.findViewById(R.id.seller_info_view_button);
            sellerNameText = v.findViewById(R.id.seller_info_name);
            sellerIcon = v.findViewById(R.id.seller_info_image);
            soldText = v.findViewById(R.id.service_sold);
            quantityText = v.findViewById(R.id.service_quantity);
            reviewText = v.findViewById(R.id.review_text);
            reviewList = v.findViewById(R.id.review_list);
            reviewSeeAllButton = v.findViewById(R.id.review_see_all);
            ratingText = v.findViewById(R.id.service_rating_text);
            discussionIcon = v.findViewById(R.id.discussion_icon);
            discussionText = v.findViewById(R.id.discussion_text);
            sellerDiscussionRateText = v.findViewById(R.id.seller_info_rate_discussion);
            sellerMessageRateText = v.findViewById(R.id.seller_info_rate_message);
            buyButton = v.findViewById(R.id.button_buy);
            messageButton = v.findViewById(R.id.button_message);
            infoLayout = v.findViewById(R.id.info_layout);
            sellerInfoLayout = v.findViewById(R.id.seller_info_layout);
            productInfoLayout = v.findViewById(R.id.product_info_layout);
            viewRatingLayout = v.findViewById(R.id.view_rating_layout);
            discussionLayout = v.findViewById(R.id.view_discussion_layout);
            placeCheckWorkingText = v.findViewById(R.id.place_check_working_hour);
            placeCheckWorkingHourLayout = v.findViewById(R.id.place_check_working_hour_layout);
            placeCheckWorkingHourIcon = v.findViewById(R.id.place_check_working_hour_icon);
            placeInfoOriginLayout = v.findViewById(R.id.place_info_origin_layout);
            originText = v.findViewById(R.id.place_info_origin);
            productVariantLayout = v.findViewById(R.id.product_variant_layout);
            expiredDateLayout = v.findViewById(R.id.expired_date_layout);
            expiredDateMessage = v.findViewById(R.id.expired_date_message);
            sellerRatingText = v.findViewById(R.id.seller_rating);
            descriptionButton = v.findViewById(R.id.product_info_description_button);
            closedView = v.findViewById(R.id.closed);
            closedLayout = v.findViewById(R.id.closed_layout);
            closeStatusView = v.findViewById(R.id.close_status);
            discountLayout = v.findViewById(R.id.discount_layout);
            discountNumView = v.findViewById(R.id.discount_num);
            discountImage = v.findViewById(R.id.discount_image);
            relatedLayout = v.findViewById(R.id.related_layout);
            relatedList = v.findViewById(R.id.related_list);
            parentName = v.findViewById(R.id.parent_name);
        }
    }
}
