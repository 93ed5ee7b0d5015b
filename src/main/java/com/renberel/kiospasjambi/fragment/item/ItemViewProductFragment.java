/*
 * Shows one product in detail inside ItemViewActivity and lets the user add it to the cart, open
 * its reviews, discussion, seller page or a chat, and share or save its images. onCreateView
 * builds a ViewHolder of the layout's views, wires the fixed listeners in init and then fills
 * every section from the Item in loadItem, which also starts the voucher and related-product
 * requests. Cart additions go through addCart or addCartVariant, which check connectivity and
 * login before posting to the server. The shared flagCart field decides whether a successful add
 * opens CartActivity or only shows a toast. Pending requests are cancelled in onStop and
 * onDestroy.
 */
package com.renberel.kiospasjambi.fragment.item;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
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
import androidx.cardview.widget.CardView;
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
import com.renberel.kiospasjambi.act.cart.CartActivity;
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
import com.renberel.kiospasjambi.widget.ColorTransparentUtils;
import com.renberel.kiospasjambi.widget.dialog.DescriptionDialog;
import com.renberel.kiospasjambi.widget.dialog.ProductVariantDialog;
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

/**
 * The displayed Item is read from the hosting activity when it is an ItemViewActivity, and every
 * section, listener and request body below reads that single item field.
 */
public class ItemViewProductFragment extends Fragment {

    /**
     * Log tag passed to the app's Log helper with each request's response and error lines.
     */
    private static final String TAG = "ItemViewProductFragment";

    /**
     * Route tags for the three kinds of request; each one is both the tag handed to
     * AppController's request queue and the bracketed prefix in that request's log lines.
     */
    private static final String TAG_ADD_CART = "add_cart";
    private static final String TAG_ADD_CART_VARIANT = "add_cart_variant";
    private static final String TAG_VIEW_LIST_VOUCHER = "view_list_voucher";
    private static final String TAG_VIEW_LIST_RELATED = "view_list_related";
    /**
     * Fragment-manager tag under which the variant picker dialog is shown.
     */
    private static final String TAG_PRODUCT_VARIANT = "product_variant";
    /**
     * Keys used in request bodies and the related-list query: per-variant object fields, the
     * product id, the serialized variant array, the voucher type and the variant quantity.
     */
    private static final String TAG_VARIANT_VIEW_UID = "variant_view_uid";
    private static final String TAG_VIEW_UID = "view_uid";
    private static final String TAG_VARIANT = "variant";
    private static final String TAG_TYPE = "type";
    private static final String TAG_QTY = "qty";
    /**
     * Fragment-manager tag for the voucher list dialog opened from the discount card.
     */
    private static final String TAG_DIALOG_VOUCHER_DETAIL = "dialog_voucher_detail";

    /**
     * Set in onAttach, which runs before onCreateView, so init and loadItem can already use it for
     * colors, Glide loads and adapters.
     */
    private Context mContext;
    /**
     * True until the first onCreateView copies the item from the activity; a view rebuilt later
     * without destroying the fragment keeps the item already held, and onDestroy resets the flag.
     */
    private Boolean isFirst = true;
    private View rootView;
    private PrefManager prefManager;
    /**
     * Holds the latest cart request, plain or variant; both add paths overwrite it, so onStop
     * cancels only the most recent one.
     */
    private StringRequest strReq;
    /**
     * Voucher and related-product requests, cancelled in onDestroy rather than onStop.
     */
    private StringRequest voucherReq;
    private StringRequest relatedReq;
    private ViewHolder viewHolder;
    /**
     * Product whose data fills every view; read from ItemViewActivity in onCreateView and used by
     * all listeners, menus and request bodies.
     */
    private Item item;
    /**
     * Last voucher list from the server; the discount card's click listener reads this field at
     * the moment the dialog opens.
     */
    private ArrayList<Partner> vouchers;
    private ArrayList<Item> relateds;
    /**
     * The most recently shown variant picker, kept so a successful variant add can dismiss it.
     */
    private ProductVariantDialog productVariantDialog;

    /**
     * 0 means a successful add opens CartActivity, 1 means it only shows a warning toast and stays
     * here. Listeners assign it right after starting the request, which still precedes the
     * response because Volley delivers responses through the main thread's message queue after the
     * click handler returns.
     */
    private int flagCart;
    /**
     * Product id from the host activity's intent, forwarded to PartnerInfoDetailActivity when the
     * seller name is tapped.
     */
    private String view_uid;

    /**
     * Registers for the options menu so onCreateOptionsMenu and onOptionsItemSelected are called
     * for this fragment.
     */
    public ItemViewProductFragment() {
        setHasOptionsMenu(true);
    }

    /**
     * Order matters here: the ViewHolder must exist before init wires listeners on it, and item
     * must be set before loadItem, which dereferences it on its first line.
     */
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_item_view_product, container, false);
        // The activity is passed because the toolbar title view lives in the activity layout, not
        // in this fragment's view.
        viewHolder = new ViewHolder(rootView, getActivity());
        rootView.setTag(viewHolder);
        // Reads EXTRA_SELECTED_LIST_VIEW_ID from the host's intent on every view creation; it is
        // only used for the seller page link.
        view_uid = getActivity().getIntent().getStringExtra(ConstantsExtras.EXTRA_SELECTED_LIST_VIEW_ID);
        init();
        if (isFirst) {
            isFirst = false;
            if (getActivity() instanceof ItemViewActivity) {
                // Only copied when the host is ItemViewActivity; otherwise item keeps whatever
                // value the field already holds.
                item = ((ItemViewActivity) getActivity()).getItem();
            }
        }
        loadItem();
        return rootView;
    }

    /**
     * Wires listeners that read item only when clicked and tints buttons and icons with the color
     * stored in preferences; runs once per created view, before loadItem.
     */
    private void init() {
        prefManager = new PrefManager(getContext());
        setSliderHeight();
        View.OnClickListener openDiscussion = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openDiscussion();
            }
        };
        // Tapping the discussion card opens ItemDiscussionActivity for this product.
        viewHolder.discussionLayout.setOnClickListener(openDiscussion);
        // Buy button flow: nothing happens without app_view_uid; variant products open the picker
        // when the item is open; non-variant products with zero stock show a toast unless quantity
        // tracking is off; otherwise the item is added with flagCart 0, so success opens the cart.
        viewHolder.buyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (item.app_view_uid != null) {
                    if (item.use_variant && getActivity() != null) {
                        // Inside the picker, its buy button adds the chosen variants and then
                        // opens the cart, while its cart button adds them and only shows a toast;
                        // each disables itself first so a second tap cannot send a duplicate
                        // request.
                        View.OnClickListener variantButtonBuy = new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                v.setEnabled(false);
                                addCartVariant();
                                flagCart = 0;
                            }
                        };
                        View.OnClickListener variantButtonCart = new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                v.setEnabled(false);
                                addCartVariant();
                                flagCart = 1;
                            }
                        };
                        // The picker only opens when is_open is 1; for any other value the tap
                        // does nothing, and loadItem also hides the button row in that case.
                        if (item.is_open == 1) {
                            productVariantDialog = new ProductVariantDialog();
                            // The trailing pair is 0, 1 here, 1, 0 from the cart button and 1, 1
                            // from the variant row; the values are passed to ProductVariantDialog
                            // unchanged.
                            productVariantDialog.init(item, variantButtonBuy, variantButtonCart,
                                    0, 1);
                            productVariantDialog.show(getActivity().getSupportFragmentManager(), TAG_PRODUCT_VARIANT);
                            productVariantDialog.setStyle(DialogFragment.STYLE_NO_TITLE, R.style.BottomSheetDialogTheme);
                            productVariantDialog.setCancelable(true);
                        }
                    } else if (item.quantity == 0 && item.app_use_quantity != Item.APP_USE_QUANTITY_NO) {
                        Toast.makeText(getContext(), R.string.stock_empty, Toast.LENGTH_SHORT).show();
                    } else {
                        addCart();
                        flagCart = 0;
                    }
                }
            }
        });
        // Same flow as the buy button, but a direct add sets flagCart to 1 so a successful
        // response shows a toast instead of opening the cart.
        viewHolder.cartButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (item.app_view_uid != null) {
                    if (item.use_variant && getActivity() != null) {
                        View.OnClickListener variantButtonBuy = new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                v.setEnabled(false);
                                addCartVariant();
                                flagCart = 0;
                            }
                        };
                        View.OnClickListener variantButtonCart = new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                v.setEnabled(false);
                                addCartVariant();
                                flagCart = 1;
                            }
                        };
                        if (item.is_open == 1) {
                            productVariantDialog = new ProductVariantDialog();
                            productVariantDialog.init(item, variantButtonBuy, variantButtonCart,
                                    1, 0);
                            productVariantDialog.show(getActivity().getSupportFragmentManager(), TAG_PRODUCT_VARIANT);
                            productVariantDialog.setStyle(DialogFragment.STYLE_NO_TITLE, R.style.BottomSheetDialogTheme);
                            productVariantDialog.setCancelable(true);
                        }
                    } else if (item.quantity == 0 && item.app_use_quantity != Item.APP_USE_QUANTITY_NO) {
                        Toast.makeText(getContext(), R.string.stock_empty, Toast.LENGTH_SHORT).show();
                    } else {
                        addCart();
                        flagCart = 1;
                    }
                }
            }
        });

        // Tints text, outlines, fills and icons with the color from preferences; the number 10
        // given to the circle helpers is passed through unchanged.
        CustomColor.changeTextColor(mContext, viewHolder.reviewSeeAllButton);
        CustomColor.changeTextColor(mContext, viewHolder.descriptionButton);
        CustomColor.changeTextColor(mContext, viewHolder.parentName);
        CustomColor.changeBackgroundColorCustomOutlineCircle(mContext, viewHolder.cartButton, 10);
        CustomColor.changeTextColor(mContext, viewHolder.cartButton);
        CustomColor.changeBackgroundColorCustomCircle(mContext, viewHolder.buyButton, 10);
        CustomColor.changeIconColorPrimaryCustom(mContext, viewHolder.discountImage, R.drawable.ic_coupon);
        CustomColor.changeIconColorPrimaryCustom(mContext, viewHolder.messageButton, R.drawable.ic_send_message);
        // The discount and variant rows get a background that ColorTransparentUtils derives from
        // the preference color with 10 as its second argument, parsed back by Color.parseColor, so
        // the helper's output must be a color string that method accepts.
        viewHolder.discountLayout.setBackgroundColor(Color.parseColor(ColorTransparentUtils.transparentColor(CustomColor.getColorByPref(mContext), 10)));
        viewHolder.productVariant.setBackgroundColor(Color.parseColor(ColorTransparentUtils.transparentColor(CustomColor.getColorByPref(mContext), 10)));

        viewHolder.descriptionButton.setText(getString(R.string.item_view_product_info_description_see_more));
    }

    /**
     * Sizes the image slider from the screen width so its aspect ratio stays the same across
     * devices.
     */
    private void setSliderHeight() {
        // Slider height is a fixed ratio of the screen width
        TypedValue typedValue = new TypedValue();
        // The ratio is stored as a float dimension resource; passing true follows resource
        // references until the actual value is reached.
        getResources().getValue(R.dimen.item_slider_height_from_width_ratio, typedValue, true);
        float ratio = typedValue.getFloat();

        DisplayMetrics displayMetrics = new DisplayMetrics();
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        float screenWidth = displayMetrics.widthPixels;
        // Example: a screen 1080 px wide with a ratio of 0.75 gives a slider 810 px tall; the int
        // cast drops any fraction.
        int sliderHeight = (int) (screenWidth * ratio);
        // The new params are RelativeLayout params, matching the slider's parent type, and keep
        // the width at MATCH_PARENT.
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, sliderHeight);
        viewHolder.sliderLayout.setLayoutParams(params);
    }

    /**
     * Fills every section from item and sets the listeners that depend on its data. Later blocks
     * can override earlier ones; for example a non-purchasable item hides views that the hide_info
     * block has just made visible.
     */
    private void loadItem() {
        viewHolder.toolbarText.setText(item.title);

        setSlider();

        viewHolder.titleText.setText(item.title);

        // A price of zero or less leaves the price line empty. Example: currency "X" and price
        // 150000 under an English default locale shows "X 150,000".
        if (item.price > 0) {
            viewHolder.priceText.setText(String.format(Locale.getDefault(), "%s %s",
                    item.currency, NumberFormat.getNumberInstance(Locale.getDefault()).format(item.price)));
        } else {
            viewHolder.priceText.setText(null);
        }

        // The parent row appears only when parent_view_uid_2 is set; otherwise the label, the name
        // and the separator line are all hidden.
        if (item.parent_view_uid_2 != null) {
            viewHolder.parentName.setText(item.parent_name);
        } else {
            viewHolder.parentName.setVisibility(View.GONE);
            viewHolder.parentNameText.setVisibility(View.GONE);
            viewHolder.productInfoParentNameLine.setVisibility(View.GONE);
        }

        // Opens another product page for the parent; startActivityForResult is called on the
        // activity, so the REQUEST_ITEM_VIEW result goes to the activity, not to this fragment.
        viewHolder.parentName.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent(getContext(), ItemViewActivity.class);
                i.putExtra(ConstantsExtras.EXTRA_SELECTED_LIST_VIEW_ID, item.parent_view_uid_2);
                getActivity().startActivityForResult(i, ConstantRequests.REQUEST_ITEM_VIEW);
            }
        });

        // Shows the full content in a bottom-sheet dialog; the button itself only becomes visible
        // for long descriptions, decided further down.
        viewHolder.descriptionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DescriptionDialog descriptionDialog = new DescriptionDialog();
                descriptionDialog.init(R.layout.dialog_description, item.content);
                descriptionDialog.show(getActivity().getSupportFragmentManager(), ConstantsTag.TAG_DESCRIPTION);
                descriptionDialog.setStyle(DialogFragment.STYLE_NO_TITLE, R.style.BottomSheetDialogTheme);
                descriptionDialog.setCancelable(true);
            }
        });

        // The variant row is visible only for products whose use_variant is true.
        viewHolder.productVariantLayout.setVisibility(View.GONE);
        if (item.use_variant) {
            viewHolder.productVariantLayout.setVisibility(View.VISIBLE);
        } else {
            viewHolder.productVariantLayout.setVisibility(View.GONE);
        }


        // Tapping the variant row opens the same picker as the buy and cart buttons, with its own
        // trailing values and the same is_open check.
        viewHolder.productVariantLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                View.OnClickListener variantButtonBuy = new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        v.setEnabled(false);
                        addCartVariant();
                        flagCart = 0;
                    }
                };
                View.OnClickListener variantButtonCart = new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        v.setEnabled(false);
                        addCartVariant();
                        flagCart = 1;
                    }
                };
                if (item.is_open == 1) {
                    productVariantDialog = new ProductVariantDialog();
                    productVariantDialog.init(item, variantButtonBuy, variantButtonCart,
                            1, 1);
                    productVariantDialog.show(getActivity().getSupportFragmentManager(), TAG_PRODUCT_VARIANT);
                    productVariantDialog.setStyle(DialogFragment.STYLE_NO_TITLE, R.style.BottomSheetDialogTheme);
                    productVariantDialog.setCancelable(true);
                }
            }
        });

        // The variant count label is filled when the list has entries and hidden when it is null
        // or empty.
        if (item.listProductVariants != null && item.listProductVariants.size() > 0) {
            viewHolder.productVariantNum.setText(String.format(Locale.getDefault(),
                    getString(R.string.item_view_product_variant_label), item.listProductVariants.size()));
        } else {
            viewHolder.productVariantNum.setVisibility(View.GONE);
        }

        viewHolder.descriptionText.setText(item.content);
        // Length is counted in characters of the text just set. Example: 300 characters shows the
        // see-more button and clamps the text to 4 lines; 250 or fewer hides the button and makes
        // the text selectable instead.
        if (viewHolder.descriptionText.length() > 250) {
            viewHolder.descriptionButton.setVisibility(View.VISIBLE);
            viewHolder.descriptionText.setMaxLines(4);
        } else {
            viewHolder.descriptionButton.setVisibility(View.GONE);
            viewHolder.descriptionText.setTextIsSelectable(true);
        }

        // Weight, origin and courier details show only for items that use expedition and can be
        // bought; the origin line is formatted from district, city and province names in that
        // order.
        if (item.app_use_expedition == Item.USE_EXPEDITION_YES && item.purchasable) {
            viewHolder.weightText.setText(String.format(Locale.getDefault(),
                    getString(R.string.item_view_weight_format), item.weight));
            viewHolder.originText.setText(String.format(Locale.getDefault(),
                    getString(R.string.item_view_origin_format), item.district_name, item.city_name, item.province_name));
            viewHolder.expeditionText.setText(item.expedition);
            viewHolder.expeditionLayout.setVisibility(View.VISIBLE);
        } else {
            viewHolder.expeditionLayout.setVisibility(View.GONE);
        }
        viewHolder.sellerNameText.setText(item.app_name);
        // Sold and stock counts go through String.format without an explicit Locale, so the
        // default locale applies.
        viewHolder.soldText.setText(String.format(getString(R.string.item_view_info_sold), item.sold));
        viewHolder.quantityText.setText(String.format(getString(R.string.item_view_info_stock), item.quantity));

        // Seller reply rates for discussions and messages, formatted through their string
        // resources.
        viewHolder.sellerDiscussionRateText.setText(String.format(Locale.getDefault(),
                getString(R.string.item_view_discussion_rate), item.seller_discussion_rate
        ));
        viewHolder.sellerMessageRateText.setText(String.format(Locale.getDefault(),
                getString(R.string.item_view_message_rate), item.seller_message_rate
        ));

        // The seller image URL and both click actions depend on whether the product has a partner
        // id or belongs to the app itself.
        final String imageUrl;
        View.OnClickListener viewSeller;
        View.OnClickListener messageSeller;

        // Partner branch: the icon comes from the user-photo base URL, and both the seller tap and
        // the message button require login, sending logged-out users to LoginActivity.
        if (item.partner_view_uid != null) {
            imageUrl = ConstantsUrl.URL_USER_PHOTO + item.app_icon;
            viewSeller = new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (prefManager.isLoggedIn()) {
                        if (item.app_view_uid != null) {
                            Intent intent = new Intent(getContext(), PartnerInfoDetailActivity.class);
                            // The product id from the intent is forwarded alongside the partner
                            // id.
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
            messageSeller = new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (prefManager.isLoggedIn()) {
                        if (item.app_view_uid != null) {
                            Intent intent = new Intent(getContext(), MessageConversationActivity.class);
                            // The conversation uses sender type 2 and is addressed to
                            // partner_view_uid with recipient type 0, prefilled with the title,
                            // the share text and a trailing blank line.
                            intent.putExtra(ConstantsExtras.EXTRA_SELECTED_MESSAGE_FROM_TYPE, 2);
                            intent.putExtra(ConstantsExtras.EXTRA_SELECTED_MESSAGE_TO_VIEW_ID, item.partner_view_uid);
                            intent.putExtra(ConstantsExtras.EXTRA_SELECTED_MESSAGE_TO_TYPE, 0);
                            intent.putExtra(ConstantsExtras.EXTRA_SELECTED_MESSAGE_CONTENT, item.title + "\n" + item.share + "\n\n");
                            startActivity(intent);
                        }
                    } else {
                        Intent intent = new Intent(getContext(), LoginActivity.class);
                        startActivity(intent);
                    }
                }
            };
            viewHolder.sellerNameText.setOnClickListener(viewSeller);
            viewHolder.messageButton.setOnClickListener(messageSeller);
        } else {
            // App branch: the icon comes from the app-icon base URL and the seller tap opens
            // AppViewActivity without a login check; messaging still requires login and is
            // addressed to app_view_uid with recipient type 1.
            imageUrl = ConstantsUrl.URL_APP_ICON + item.app_icon;
            viewSeller = new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent intent = new Intent(getContext(), AppViewActivity.class);
                    intent.putExtra(ConstantsExtras.EXTRA_SELECTED_APP_VIEW_ID, item.app_view_uid);
                    startActivity(intent);
                }
            };
            viewHolder.sellerNameText.setOnClickListener(viewSeller);
            viewHolder.messageButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (prefManager.isLoggedIn()) {
                        if (item.app_view_uid != null) {
                            Intent intent = new Intent(getContext(), MessageConversationActivity.class);
                            intent.putExtra(ConstantsExtras.EXTRA_SELECTED_MESSAGE_FROM_TYPE, 2);
                            intent.putExtra(ConstantsExtras.EXTRA_SELECTED_MESSAGE_TO_VIEW_ID, item.app_view_uid);
                            intent.putExtra(ConstantsExtras.EXTRA_SELECTED_MESSAGE_TO_TYPE, 1);
                            intent.putExtra(ConstantsExtras.EXTRA_SELECTED_MESSAGE_CONTENT, item.title + "\n" + item.share + "\n\n");
                            startActivity(intent);
                        }
                    } else {
                        Intent intent = new Intent(getContext(), LoginActivity.class);
                        startActivity(intent);
                    }
                }
            });
        }

        // Loads the seller image as a bitmap and replaces the target's setResource so the image is
        // shown as a circular drawable.
        final ImageView sellerIconView = viewHolder.sellerIcon;
        Glide.with(mContext).asBitmap().load(imageUrl)
                .apply(FunctionsGlobal.centerCropRequestOptions())
                .into(new BitmapImageViewTarget(sellerIconView) {
                    @Override
                    protected void setResource(Bitmap resource) {
                        // getContext() returns null once the fragment has detached, so an image
                        // that arrives late is dropped instead of being built without resources; a
                        // null bitmap is skipped too.
                        if (resource != null && getContext() != null) {
                            RoundedBitmapDrawable circularBitmapDrawable = RoundedBitmapDrawableFactory.create(getContext().getResources(), resource);
                            circularBitmapDrawable.setCircular(true);
                            sellerIconView.setImageDrawable(circularBitmapDrawable);
                        }
                    }
                });

        // The pattern allows up to two fraction digits. Example: a rating of 4.567 shows 4.57 with
        // the locale's decimal separator; a rating of exactly zero bypasses the formatter and is
        // printed with String.valueOf.
        DecimalFormat decimalFormat = new DecimalFormat(".##");
        if (item.seller_rating == 0) {
            viewHolder.sellerRatingText.setText(String.format(Locale.getDefault(), getString(R.string.item_view_info_seller_rating),
                    String.valueOf(item.seller_rating)));
        } else {
            viewHolder.sellerRatingText.setText(String.format(Locale.getDefault(), getString(R.string.item_view_info_seller_rating),
                    decimalFormat.format(item.seller_rating)));
        }

        // hide_info 1 hides the stats, review, discussion and stock cards; any other value shows
        // them, with the stock card subject to the quantity rules below.
        if (item.hide_info == 1) {
            viewHolder.infoLayout.setVisibility(View.GONE);
            viewHolder.soldText.setVisibility(View.GONE);
            viewHolder.viewReviewLayout.setVisibility(View.GONE);
            viewHolder.discussionLayout.setVisibility(View.GONE);
            viewHolder.quantityLayout.setVisibility(View.GONE);
        } else {
            viewHolder.infoLayout.setVisibility(View.VISIBLE);
            viewHolder.soldText.setVisibility(View.VISIBLE);
            viewHolder.viewReviewLayout.setVisibility(View.VISIBLE);
            viewHolder.discussionLayout.setVisibility(View.VISIBLE);

            // The stock card needs app_use_quantity other than 0 and a product without variants.
            // Example: app_use_quantity 1 with use_variant true hides it.
            if (item.app_use_quantity != 0) {
                if (item.use_variant) {
                    viewHolder.quantityLayout.setVisibility(View.GONE);
                } else {
                    viewHolder.quantityLayout.setVisibility(View.VISIBLE);
                }
            } else {
                viewHolder.quantityLayout.setVisibility(View.GONE);
            }
        }

        // Each of these hide_info_* flags set to 1 hides one section or the message button; any
        // other value shows it.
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

        // Non-purchasable items get no reviews, discussion, stats, buy or cart buttons; because
        // this block runs after the hide_info block, it hides those views even when hide_info is
        // 0.
        if (item.purchasable) {
            View.OnClickListener openReview = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    openReview();
                }
            };
            viewHolder.viewReviewLayout.setOnClickListener(openReview);
            // The inline review list needs at least one review and hide_info_rating 0; the see-all
            // button then shares the review card's listener.
            if (item.review_count > 0 && item.hide_info_rating == 0) {
                viewHolder.reviewSeeAllButton.setOnClickListener(openReview);
                // Each call gives the review list a fresh layout manager, adapter and divider
                // decoration.
                viewHolder.reviewList.setLayoutManager(new LinearLayoutManager(mContext, RecyclerView.VERTICAL, false));
                viewHolder.reviewList.setAdapter(new ItemReviewsAdapter(mContext, item.Reviews, item));
                Drawable dividerDrawable = ContextCompat.getDrawable(mContext, R.drawable.divider_list);
                final DividerItemDecoration dividerItemDecoration =
                        new DividerItemDecoration(viewHolder.reviewList.getContext(), DividerItemDecoration.VERTICAL);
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
            decimalFormat = new DecimalFormat(".##");
            // Same zero rule as the seller rating: exactly 0 is printed with String.valueOf, other
            // values with up to two decimals.
            if (item.review_rating == 0) {
                viewHolder.reviewText.setText(String.valueOf(item.review_rating));
            } else {
                viewHolder.reviewText.setText(decimalFormat.format(item.review_rating));
            }

            // The discussion count is only filled for purchasable items, since the card is hidden
            // otherwise.
            viewHolder.discussionText.setText(String.format(getString(R.string.item_view_discussion_count),
                    item.discussion_count));

            viewHolder.buyButton.setVisibility(View.VISIBLE);
        } else {
            viewHolder.reviewSeeAllButton.setVisibility(View.GONE);
            viewHolder.reviewList.setVisibility(View.GONE);
            viewHolder.ratingText.setVisibility(View.GONE);
            viewHolder.soldText.setVisibility(View.GONE);
            viewHolder.viewReviewLayout.setVisibility(View.GONE);
            viewHolder.discussionLayout.setVisibility(View.GONE);
            viewHolder.quantityLayout.setVisibility(View.GONE);
            viewHolder.infoLayout.setVisibility(View.GONE);
            viewHolder.buyButton.setVisibility(View.GONE);
            viewHolder.cartButton.setVisibility(View.GONE);
        }

        // A server-supplied label replaces the buy button's text; null keeps the label from the
        // layout.
        if (item.text_buy != null) {
            viewHolder.buyButton.setText(item.text_buy);
        }

        // The old price shows struck through only when it is positive; OR-ing the flag keeps the
        // paint flags already set on the view.
        if (item.price_before_discount > 0) {
            viewHolder.priceBeforeDiscountText.setVisibility(View.VISIBLE);
            viewHolder.priceBeforeDiscountText.setText(String.format(Locale.getDefault(), "%s %s",
                    item.currency, NumberFormat.getNumberInstance(Locale.getDefault()).format(item.price_before_discount)));
            viewHolder.priceBeforeDiscountText.setPaintFlags(viewHolder.priceBeforeDiscountText.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
        } else {
            viewHolder.priceBeforeDiscountText.setVisibility(View.GONE);
        }

        // When is_open is not 1 the closed banner shows close_status and the whole button row is
        // hidden, so neither buy nor cart can be tapped.
        if (item.is_open == 1) {
            viewHolder.closedLayout.setVisibility(View.GONE);
            viewHolder.closeStatusView.setVisibility(View.GONE);
        } else {
            viewHolder.closedLayout.setVisibility(View.VISIBLE);
            viewHolder.closeStatusView.setVisibility(View.VISIBLE);
            viewHolder.closeStatusView.setText(item.close_status);
            viewHolder.buttonLayout.setVisibility(View.GONE);
        }

        // Vouchers and related products are fetched only when their show flags are 1; otherwise
        // their sections are hidden and no request is made.
        if (item.product_show_discount == 1) {
            listVoucher();
        } else {
            viewHolder.discount.setVisibility(View.GONE);
        }

        if (item.product_show_related == 1) {
            listRelated();
        } else {
            viewHolder.relatedLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Gate for variant adds: offline shows a toast, logged-out opens LoginActivity, otherwise the
     * chosen variants are posted.
     */
    private void addCartVariant() {
        if (FunctionsGlobal.isOnline(getActivity())) {
            if (prefManager.isLoggedIn()) {
                addCartVariantOnline();
            } else {
                Intent intent = new Intent(getContext(), LoginActivity.class);
                startActivity(intent);
            }
        } else {
            Toast.makeText(getContext(), R.string.no_connection_error, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Posts the product id and its chosen variants; on success dismisses the picker and then opens
     * the cart or shows a toast depending on flagCart.
     */
    private void addCartVariantOnline() {
        String tag_route = TAG_ADD_CART_VARIANT;
        strReq = new StringRequest(Request.Method.POST, ConstantsUrl.URL_ITEM_ADD_CART_VARIANT, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                Log.d(TAG, String.format("[%s][%s] %s", TAG_ADD_CART_VARIANT, ConstantsTag.TAG_LOG_RESPONSE, response));
                try {
                    JSONObject obj = new JSONObject(response);
                    // The server signals failure with an error boolean and puts its text under the
                    // error-message key; a JSON parse failure is only printed.
                    if (!obj.getBoolean(ConstantsTag.TAG_ERROR)) {
                        if (productVariantDialog != null) {
                            productVariantDialog.dismiss();
                        }
                        // The cart screen gets the app id and the product's origin province, city,
                        // district and district name; parent and partner ids are added only when
                        // present.
                        Intent intent = new Intent(getContext(), CartActivity.class);
                        intent.putExtra(ConstantsExtras.EXTRA_SELECTED_APP_VIEW_ID, item.app_view_uid);
                        intent.putExtra(ConstantsExtras.EXTRA_SELECTED_LIST_ORIGIN_PROVINCE, item.province);
                        intent.putExtra(ConstantsExtras.EXTRA_SELECTED_LIST_ORIGIN_CITY, item.city);
                        intent.putExtra(ConstantsExtras.EXTRA_SELECTED_LIST_ORIGIN_DISTRICT, item.district);
                        intent.putExtra(ConstantsExtras.EXTRA_SELECTED_LIST_ORIGIN_NAME_DISTRICT, item.district_name);
                        if (item.parent_view_uid != null) {
                            intent.putExtra(ConstantsExtras.EXTRA_SELECTED_LIST_PARENT_ID, item.parent_view_uid);
                        }

                        if (item.partner_view_uid != null) {
                            intent.putExtra(ConstantsExtras.EXTRA_SELECTED_LIST_PARTNER_ID, item.partner_view_uid);
                        }
                        // flagCart 1, set by a cart button, stays on this page with a warning
                        // toast; any other value opens the cart.
                        if (flagCart == 1) {
                            Toast.makeText(getContext(), R.string.item_view_info_warning_cart, Toast.LENGTH_SHORT).show();
                        } else {
                            startActivity(intent);
                        }
                    } else {
                        String errorMsg = obj.getString(ConstantsTag.TAG_ERROR_MESSAGE);
                        Log.e(TAG, String.format("[%s][%s] %s", TAG_ADD_CART_VARIANT, ConstantsTag.TAG_LOG_ERROR, errorMsg));
                        Toast.makeText(getContext(), errorMsg, Toast.LENGTH_SHORT).show();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // A network or HTTP failure is only logged; no toast is shown and the picker is
                // not dismissed.
                Log.e(TAG, String.format("[%s][%s] %s", TAG_ADD_CART_VARIANT, ConstantsTag.TAG_LOG_ERROR, error.getMessage()));
            }
        }) {
            // Volley calls getParams when it builds the body, so the variant quantities are read
            // as they are at send time.
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put(ConstantsTag.TAG_TOKEN, prefManager.getUserToken());
                params.put(ConstantsTag.TAG_HL, prefManager.getLanguage());
                params.put(TAG_VIEW_UID, item.view_uid);

                // Only variants with a nonzero qty are sent. Example: quantities 2, 0 and 1 give
                // an array of two objects holding variant_view_uid and qty, sent as one JSON
                // string under the variant key.
                JSONArray variants = new JSONArray();
                try {
                    // Expects listProductVariants to be non-null.
                    int variantCount = item.listProductVariants.size();
                    for (int i = 0; i < variantCount; i++) {
                        if (item.listProductVariants.get(i).qty != 0) {
                            JSONObject object = new JSONObject();
                            object.put(TAG_VARIANT_VIEW_UID, item.listProductVariants.get(i).view_uid);
                            object.put(TAG_QTY, item.listProductVariants.get(i).qty);
                            variants.put(object);
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                params.put(TAG_VARIANT, variants.toString());

                return params;
            }
        };
        // Adding request to request queue
        AppController.getInstance().addToRequestQueue(strReq, tag_route);
    }

    /**
     * Opens the full review list for this product, keyed by view_uid.
     */
    private void openReview() {
        Intent intent = new Intent(getContext(), ItemReviewActivity.class);
        intent.putExtra(ConstantsExtras.EXTRA_SELECTED_LIST_VIEW_ID, item.view_uid);
        startActivity(intent);
    }

    /**
     * Opens the discussion thread for this product, keyed by view_uid.
     */
    private void openDiscussion() {
        Intent intent = new Intent(getContext(), ItemDiscussionActivity.class);
        intent.putExtra(ConstantsExtras.EXTRA_SELECTED_LIST_VIEW_ID, item.view_uid);
        startActivity(intent);
    }

    /**
     * Same gate as addCartVariant, for a product without variants.
     */
    private void addCart() {
        if (FunctionsGlobal.isOnline(getActivity())) {
            if (prefManager.isLoggedIn()) {
                addCartOnline();
            } else {
                Intent intent = new Intent(getContext(), LoginActivity.class);
                startActivity(intent);
            }
        } else {
            Toast.makeText(getContext(), R.string.no_connection_error, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Disables the buy button, even when the cart button started the add, and re-enables it on
     * every outcome: success, server error, bad JSON and network failure.
     */
    private void addCartOnline() {
        viewHolder.buyButton.setEnabled(false);
        String tag_route = TAG_ADD_CART;
        strReq = new StringRequest(Request.Method.POST, ConstantsUrl.URL_ITEM_ADD_CART, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                Log.d(TAG, String.format("[%s][%s] %s", TAG_ADD_CART, ConstantsTag.TAG_LOG_RESPONSE, response));
                try {
                    JSONObject obj = new JSONObject(response);
                    // The success path matches the variant add: build the cart intent, then open
                    // it or show a toast according to flagCart.
                    if (!obj.getBoolean(ConstantsTag.TAG_ERROR)) {
                        Intent intent = new Intent(getContext(), CartActivity.class);
                        intent.putExtra(ConstantsExtras.EXTRA_SELECTED_APP_VIEW_ID, item.app_view_uid);
                        intent.putExtra(ConstantsExtras.EXTRA_SELECTED_LIST_ORIGIN_PROVINCE, item.province);
                        intent.putExtra(ConstantsExtras.EXTRA_SELECTED_LIST_ORIGIN_CITY, item.city);
                        intent.putExtra(ConstantsExtras.EXTRA_SELECTED_LIST_ORIGIN_DISTRICT, item.district);
                        intent.putExtra(ConstantsExtras.EXTRA_SELECTED_LIST_ORIGIN_NAME_DISTRICT, item.district_name);
                        if (item.parent_view_uid != null) {
                            intent.putExtra(ConstantsExtras.EXTRA_SELECTED_LIST_PARENT_ID, item.parent_view_uid);
                        }

                        if (item.partner_view_uid != null) {
                            intent.putExtra(ConstantsExtras.EXTRA_SELECTED_LIST_PARTNER_ID, item.partner_view_uid);
                        }
                        if (flagCart == 1) {
                            Toast.makeText(getContext(), R.string.item_view_info_warning_cart, Toast.LENGTH_SHORT).show();
                        } else {
                            startActivity(intent);
                        }
                        // Re-enabled after startActivity, so the button is usable again when the
                        // user returns from the cart.
                        viewHolder.buyButton.setEnabled(true);
                    } else {
                        String errorMsg = obj.getString(ConstantsTag.TAG_ERROR_MESSAGE);
                        Log.e(TAG, String.format("[%s][%s] %s", TAG_ADD_CART, ConstantsTag.TAG_LOG_ERROR, errorMsg));
                        Toast.makeText(getContext(), errorMsg, Toast.LENGTH_SHORT).show();
                        viewHolder.buyButton.setEnabled(true);
                    }
                } catch (JSONException e) {
                    // A malformed response still re-enables the button, so the user can try again.
                    e.printStackTrace();
                    viewHolder.buyButton.setEnabled(true);
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.e(TAG, String.format("[%s][%s] %s", TAG_ADD_CART, ConstantsTag.TAG_LOG_ERROR, error.getMessage()));
                viewHolder.buyButton.setEnabled(true);
            }
        }) {
            // The body carries only the user token, language and product id, with no quantity or
            // variant fields.
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put(ConstantsTag.TAG_TOKEN, prefManager.getUserToken());
                params.put(ConstantsTag.TAG_HL, prefManager.getLanguage());
                params.put(TAG_VIEW_UID, item.view_uid);
                return params;
            }
        };
        // Adding request to request queue
        AppController.getInstance().addToRequestQueue(strReq, tag_route);
    }

    /**
     * Binds the image pager; the circle indicator is attached for two or more images and hidden
     * for one or none, and a null list leaves the pager unbound.
     */
    private void setSlider() {
        if (item != null && item.imagesView != null) {
            viewHolder.sliderPager.setAdapter(new ItemImagesAdapter(getActivity(), item.imagesView));
            CircleIndicator indicator = rootView.findViewById(R.id.slider_indicator);
            if (item.imagesView.size() > 1) {
                indicator.setViewPager(viewHolder.sliderPager);
            } else {
                indicator.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Offline skips the voucher request with a toast; the discount card is then left as it is.
     */
    private void listVoucher() {
        if (FunctionsGlobal.isOnline(getActivity())) {
            listVoucherOnline();
        } else {
            Toast.makeText(getContext(), R.string.no_connection_error, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Posts the partner id when present and the product type, with JSON accept, bearer token and
     * language headers; a non-empty result shows the discount card with its count and opens the
     * voucher dialog on tap.
     */
    private void listVoucherOnline() {
        String tag_route = TAG_VIEW_LIST_VOUCHER;
        voucherReq = new StringRequest(Request.Method.POST, ConstantsUrl.URL_VOUCHER_LIST, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                Log.d(TAG, String.format("[%s][%s] %s", TAG_VIEW_LIST_VOUCHER, ConstantsTag.TAG_LOG_RESPONSE, response));
                try {
                    JSONObject obj = new JSONObject(response);
                    // This endpoint reports with a success boolean and a message key, unlike the
                    // cart endpoints' error flag and error-message key.
                    if (obj.getBoolean(ConstantsTag.TAG_SUCCESS)) {
                        // A null data field or an empty list leaves the discount card unchanged.
                        if (!obj.isNull(ConstantsTag.TAG_DATA)) {
                            JSONArray jsonArray = obj.getJSONArray(ConstantsTag.TAG_DATA);
                            // Partner.fromJsonPartnerVoucherList turns the data array into the
                            // list kept in vouchers.
                            vouchers = Partner.fromJsonPartnerVoucherList(jsonArray);
                            if (vouchers.size() > 0) {
                                viewHolder.discount.setVisibility(View.VISIBLE);
                                viewHolder.discountNumView.setText(String.format(Locale.getDefault(),
                                        getString(R.string.item_view_discount_num), vouchers.size()));
                                viewHolder.discount.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        VoucherDetailListDialog dialog = new VoucherDetailListDialog();
                                        // The dialog receives whatever list vouchers holds when
                                        // the card is tapped.
                                        dialog.init(vouchers, item);
                                        dialog.show(getActivity().getSupportFragmentManager(), TAG_DIALOG_VOUCHER_DETAIL);
                                        dialog.setStyle(DialogFragment.STYLE_NO_TITLE, R.style.BottomSheetDialogTheme);
                                        dialog.setCancelable(true);
                                    }
                                });
                            }
                        }
                    } else {
                        String errorMsg = obj.getString(ConstantsTag.TAG_MESSAGE);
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
                Log.e(TAG, String.format("[%s][%s] %s", TAG_VIEW_LIST_VOUCHER, ConstantsTag.TAG_LOG_ERROR, error.getMessage()));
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

            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                // Without a partner id only the type is sent.
                if (item.partner_view_uid != null) {
                    params.put(TAG_VIEW_UID, item.partner_view_uid);
                }
                params.put(TAG_TYPE, String.valueOf(item.type));
                return params;
            }
        };
        // Adding request to request queue
        AppController.getInstance().addToRequestQueue(voucherReq, tag_route);
    }

    /**
     * Offline skips the related request with a toast and leaves the related section as it is.
     */
    private void listRelated() {
        if (FunctionsGlobal.isOnline(getActivity())) {
            listRelatedOnline();
        } else {
            Toast.makeText(getContext(), R.string.no_connection_error, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Fetches related products with a GET whose query string carries the product id, using the
     * same headers as the voucher request; a non-empty result fills a horizontal list.
     */
    private void listRelatedOnline() {
        String tag_route = TAG_VIEW_LIST_RELATED;
        relatedReq = new StringRequest(Request.Method.GET, String.format("%s?%s=%s", ConstantsUrl.URL_RELATED_LIST, TAG_VIEW_UID, item.view_uid), new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                Log.d(TAG, String.format("[%s][%s] %s", TAG_VIEW_LIST_RELATED, ConstantsTag.TAG_LOG_RESPONSE, response));
                try {
                    JSONObject obj = new JSONObject(response);
                    if (obj.getBoolean(ConstantsTag.TAG_SUCCESS)) {
                        if (!obj.isNull(ConstantsTag.TAG_DATA)) {
                            JSONArray jsonArray = obj.getJSONArray(ConstantsTag.TAG_DATA);
                            // The data array is parsed into a fresh ArrayList and kept in relateds
                            // for the adapter.
                            relateds = Item.fromJsonRelatedProduct(new ArrayList<Item>(), jsonArray);
                            if (relateds.size() > 0) {
                                viewHolder.relatedLayout.setVisibility(View.VISIBLE);

                                // requireContext throws IllegalStateException when no context is
                                // attached, whereas getContext elsewhere returns null.
                                viewHolder.relatedList.setLayoutManager(new LinearLayoutManager(requireContext(), RecyclerView.HORIZONTAL, false));
                                viewHolder.relatedList.setAdapter(new ItemRelatedsAdapter(getActivity(), relateds));
                            }
                        }
                    } else {
                        String errorMsg = obj.getString(ConstantsTag.TAG_MESSAGE);
                        Log.e(TAG, String.format("[%s][%s] %s", TAG_VIEW_LIST_RELATED, ConstantsTag.TAG_LOG_ERROR, errorMsg));
                        Toast.makeText(getContext(), errorMsg, Toast.LENGTH_LONG).show();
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
        // Adding request to request queue
        AppController.getInstance().addToRequestQueue(relatedReq, tag_route);
    }

    /**
     * Cancels a pending cart request when the fragment stops; Volley does not deliver responses to
     * a cancelled request.
     */
    @Override
    public void onStop() {
        if (strReq != null) {
            strReq.cancel();
        }
        super.onStop();
    }

    /**
     * Voucher and related requests stay active until destroy; resetting isFirst lets a later
     * onCreateView on this instance read the item from the activity again.
     */
    @Override
    public void onDestroy() {
        if (voucherReq != null) {
            voucherReq.cancel();
        }
        if (relatedReq != null) {
            relatedReq.cancel();
        }
        super.onDestroy();
        isFirst = true;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        mContext = context;
    }

    /**
     * The menu is inflated only when hide_info_menu is 0; the getLayoutColorIcon preference picks
     * R.menu.list_black over R.menu.list.
     */
    @Override
    public void onCreateOptionsMenu(@NonNull Menu menu, @NonNull MenuInflater inflater) {
        if (item.hide_info_menu == 0) {
            if (prefManager.getLayoutColorIcon())
                inflater.inflate(R.menu.list_black, menu);
            else
                inflater.inflate(R.menu.list, menu);
        }
    }

    /**
     * The parameter shadows the item field, so the product is reached as this.item; both actions
     * still return the superclass result.
     */
    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        int id = item.getItemId();
        // Share sends the product's share text as plain text through a chooser.
        if (id == R.id.share) {
            Intent sendIntent = new Intent();
            sendIntent.setAction(Intent.ACTION_SEND);
            sendIntent.setType("text/plain");
            sendIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
            sendIntent.putExtra(Intent.EXTRA_TEXT, this.item.share);
            startActivity(Intent.createChooser(sendIntent, getString(R.string.list_share_chooser)));
        } else if (id == R.id.download) {
            // Download saves the image on the slider's current page; the index check prevents
            // reading past the end of imagesView.
            if (getContext() != null && this.item.imagesView != null && viewHolder.sliderPager.getCurrentItem() < this.item.imagesView.size()) {
                final String imageName = this.item.imagesView.get(viewHolder.sliderPager.getCurrentItem());
                String imageUrl = ConstantsUrl.URL_ITEM_IMAGE + imageName;
                // Loads the full image URL as a bitmap and hands it, with the image name, to
                // FunctionsGlobal.saveImage once ready.
                Glide.with(getContext())
                        .asBitmap()
                        .load(imageUrl)
                        .into(new SimpleTarget<Bitmap>() {
                    @Override
                    public void onResourceReady(Bitmap resource, Transition<? super Bitmap> transition) {
                        FunctionsGlobal.saveImage(getContext(), resource, imageName);
                    }
                });
            }
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Holds the views of one inflated layout so loadItem and the listeners reach them without
     * repeated lookups; it is stored as the root view's tag.
     */
    public static class ViewHolder {
        /**
         * The toolbar title lives in the activity layout, so it is looked up through the activity.
         */
        public final TextView toolbarText;

        public final FrameLayout relatedLayout;
        public final RecyclerView relatedList;

        public final RelativeLayout sliderLayout;
        public final ViewPager sliderPager;

        public final TextView titleText;
        public final TextView priceText;
        public final TextView priceBeforeDiscountText;

        /**
         * descriptionButton is the see-more link, visible only for descriptions longer than 250
         * characters.
         */
        public final TextView descriptionText;
        public final TextView descriptionButton;

        public final TextView weightText;
        public final TextView originText;
        public final TextView expeditionText;

        public final TextView sellerNameText;
        public final ImageView sellerIcon;
        public final TextView soldText;
        public final TextView quantityText;

        /**
         * Review summary views: the product rating, the seller rating, the inline review list and
         * its see-all button; ratingText is shown and hidden together with the list.
         */
        public final TextView reviewText;
        public final TextView sellerRatingText;
        public final RecyclerView reviewList;
        public final Button reviewSeeAllButton;
        public final TextView ratingText;

        public final ImageView discussionIcon;
        public final TextView discussionText;

        public final TextView sellerDiscussionRateText;
        public final TextView sellerMessageRateText;

        /**
         * Action buttons: cart and buy are tinted in init and hidden for items that cannot be
         * bought, and messageButton opens a chat with the seller.
         */
        public final Button cartButton;
        public final Button buyButton;
        public final ImageView messageButton;

        public final LinearLayout infoLayout;

        public final RelativeLayout expeditionLayout;
        public final RelativeLayout sellerInfoLayout;
        public final RelativeLayout productInfoLayout;

        public final CardView discussionLayout;
        public final CardView viewReviewLayout;
        public final CardView quantityLayout;

        /**
         * Closed-item views: the banner layout and status text are toggled by is_open in loadItem,
         * and buttonLayout is hidden for closed items.
         */
        public final TextView closedView;
        public final LinearLayout closedLayout;
        public final TextView closeStatusView;
        public final LinearLayout buttonLayout;

        public final TextView parentName;
        public final TextView parentNameText;

        public final View productInfoParentNameLine;

        /**
         * Variant row views: the clickable row, its tinted background and the count label.
         */
        public final LinearLayout productVariantLayout;
        public final RelativeLayout productVariant;
        public final TextView productVariantNum;

        /**
         * Discount views: the clickable card, its tinted background, the voucher count and the
         * coupon icon.
         */
        public final CardView discount;
        public final RelativeLayout discountLayout;
        public final TextView discountNumView;
        public final ImageView discountImage;

        /**
         * Every field is final and found by id in the fragment view, except toolbarText, which
         * needs the activity's window; findViewById yields null for an id absent from the layout.
         */
        public ViewHolder(View view, Activity activity) {
            this.toolbarText = activity.findViewById(R.id.toolbar_title);

            this.sliderLayout = view.findViewById(R.id.slider_layout);
            this.sliderPager = view.findViewById(R.id.slider_pager);

            this.titleText = view.findViewById(R.id.title);

            this.priceText = view.findViewById(R.id.price);
            this.priceBeforeDiscountText = view.findViewById(R.id.price_before_discount);

            this.descriptionText = view.findViewById(R.id.product_info_description);
            this.descriptionButton = view.findViewById(R.id.product_info_description_button);

            this.weightText = view.findViewById(R.id.product_info_weight);
            this.originText = view.findViewById(R.id.product_info_origin);
            this.expeditionText = view.findViewById(R.id.product_info_expedition);

            this.sellerNameText = view.findViewById(R.id.seller_info_name);
            this.sellerIcon = view.findViewById(R.id.seller_info_image);
            this.soldText = view.findViewById(R.id.product_sold);
            this.quantityText = view.findViewById(R.id.product_quantity);

            this.reviewText = view.findViewById(R.id.review_text);
            this.sellerRatingText = view.findViewById(R.id.seller_rating);
            this.reviewList = view.findViewById(R.id.review_list);
            this.reviewSeeAllButton = view.findViewById(R.id.review_see_all);

            this.ratingText = view.findViewById(R.id.product_rating_text);

            this.discussionIcon = view.findViewById(R.id.discussion_icon);
            this.discussionText = view.findViewById(R.id.discussion_text);

            this.sellerDiscussionRateText = view.findViewById(R.id.seller_info_rate_discussion);
            this.sellerMessageRateText = view.findViewById(R.id.seller_info_rate_message);

            this.buyButton = view.findViewById(R.id.button_buy);
            this.messageButton = view.findViewById(R.id.button_message);

            this.infoLayout = view.findViewById(R.id.info_layout);

            this.expeditionLayout = view.findViewById(R.id.expedition_layout);
            this.sellerInfoLayout = view.findViewById(R.id.seller_info_layout);
            this.productInfoLayout = view.findViewById(R.id.product_info_layout);

            this.viewReviewLayout = view.findViewById(R.id.view_review_layout);
            this.discussionLayout = view.findViewById(R.id.view_discussion_layout);

            this.productVariantLayout = view.findViewById(R.id.product_variant_layout);
            this.productVariant = view.findViewById(R.id.product_variant);
            this.productVariantNum = view.findViewById(R.id.product_variant_num);

            this.discount = view.findViewById(R.id.discount);
            this.discountLayout = view.findViewById(R.id.discount_layout);
            this.discountNumView = view.findViewById(R.id.discount_num);
            this.discountImage = view.findViewById(R.id.discount_image);

            this.relatedLayout = view.findViewById(R.id.related_layout);
            this.relatedList = view.findViewById(R.id.related_list);

            this.closedView = view.findViewById(R.id.closed);
            this.closedLayout = view.findViewById(R.id.closed_layout);
            this.closeStatusView = view.findViewById(R.id.close_status);
            this.buttonLayout = view.findViewById(R.id.button_layout);

            this.cartButton = view.findViewById(R.id.button_cart);
            this.quantityLayout = view.findViewById(R.id.product_quantity_layout);

            this.parentName = view.findViewById(R.id.parent_name);
            this.parentNameText = view.findViewById(R.id.parent_name_text);

            this.productInfoParentNameLine = view.findViewById(R.id.product_info_parent_name_line);
        }
    }
}
