/*
 * Shows a blog-style item taken from the hosting ItemViewActivity. It has an image slider sized
 * from the screen width, title and content text, a discussion link and a message button.
 * onCreateView builds the ViewHolder and calls init for styling and slider height. It then fetches
 * the item only on the first view creation of this instance, tracked by isFirst, which onDestroy
 * resets, and calls loadItem on every view creation. The options menu offers sharing the item's share text and
 * downloading the image on the slider's current page; both read the same item field.
 */
package com.renberel.kiospasjambi.fragment.item;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.SimpleTarget;
import com.bumptech.glide.request.transition.Transition;
import com.renberel.kiospasjambi.R;
import com.renberel.kiospasjambi.act.auth.LoginActivity;
import com.renberel.kiospasjambi.act.item.ItemDiscussionActivity;
import com.renberel.kiospasjambi.act.item.ItemViewActivity;
import com.renberel.kiospasjambi.act.message.MessageConversationActivity;
import com.renberel.kiospasjambi.adapter.item.ItemImagesAdapter;
import com.renberel.kiospasjambi.helper.PrefManager;
import com.renberel.kiospasjambi.helper.utility.ConstantsExtras;
import com.renberel.kiospasjambi.helper.utility.ConstantsUrl;
import com.renberel.kiospasjambi.helper.utility.CustomColor;
import com.renberel.kiospasjambi.helper.utility.FunctionsGlobal;
import com.renberel.kiospasjambi.model.Item;

import me.relex.circleindicator.CircleIndicator;

public class ItemViewBlogFragment extends Fragment {

    private static final String TAG = ItemViewBlogFragment.class.getSimpleName();
    private View rootView;
    private PrefManager prefManager;
    private Item item;
    private ViewHolder viewHolder;
    /**
     * Set to false after the first load and back to true in onDestroy. As a result, the item is
     * read from the activity once per fragment lifetime, while loadItem runs on every view
     * creation.
     */
    private Boolean isFirst = true;

    public ItemViewBlogFragment() {
        // Without this call, onCreateOptionsMenu and onOptionsItemSelected would never be invoked
        // for this fragment.
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_blog, container, false);

        viewHolder = new ViewHolder(rootView, getActivity());
        rootView.setTag(viewHolder);

        init();
        if (this.isFirst) {
            this.isFirst = false;
            // The item is set only when the host is ItemViewActivity. loadItem dereferences item
            // directly, so another host would leave it unset.
            if (getActivity() instanceof ItemViewActivity) {
                item = ((ItemViewActivity) getActivity()).getItem();
            }
        }
        loadItem();

        return rootView;
    }

    private void init() {
        prefManager = new PrefManager(getContext());

        // Sizing happens in init, before loadItem sets the slider adapter, so the pager already
        // has its final height when images are attached.
        setSliderHeight();

        // go to discussion page
        View.OnClickListener onClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openDiscussion();
            }
        };
        viewHolder.discussionLayout.setOnClickListener(onClickListener);

        // The same preference chooses the black or the white menu resource in onCreateOptionsMenu,
        // so icons and text stay in one colour scheme.
        if (prefManager.getLayoutColorIcon()) {
            viewHolder.messageButtonText.setTextColor(getResources().getColor(R.color.colorBlack));
            viewHolder.discussionText.setTextColor(getResources().getColor(R.color.colorBlack));
            viewHolder.messageButtonIcon.setImageResource(R.drawable.ic_message_outline);
            viewHolder.discussionIcon.setImageResource(R.drawable.ic_chat_outline);
        } else {
            viewHolder.messageButtonText.setTextColor(getResources().getColor(R.color.colorWhite));
            viewHolder.discussionText.setTextColor(getResources().getColor(R.color.colorWhite));
            viewHolder.messageButtonIcon.setImageResource(R.drawable.ic_message_outline_white);
            viewHolder.discussionIcon.setImageResource(R.drawable.ic_chat_white_outline);
        }

        CustomColor.changeBackgroundColorCustomCircle(getContext(), viewHolder.discussionLayout, 15);
        CustomColor.changeBackgroundColorCustomCircle(getContext(), viewHolder.messageButtonLayout, 15);
    }

    private void openDiscussion() {
        Intent intent = new Intent(getContext(), ItemDiscussionActivity.class);
        // Passes the item's view_uid under the same extra key that the review screen reads, so the
        // discussion activity is given the same item id.
        intent.putExtra(ConstantsExtras.EXTRA_SELECTED_LIST_VIEW_ID, item.view_uid);
        startActivity(intent);
    }

    private void setSliderHeight() {

        TypedValue typedValue = new TypedValue();
        getResources().getValue(R.dimen.item_slider_height_from_width_ratio, typedValue, true);
        float ratio = typedValue.getFloat();

        DisplayMetrics displaymetrics = new DisplayMetrics();
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
        // The ratio comes from a dimen resource read as a float. For example, a 1080 px wide
        // screen with a ratio of 0.75 gives a slider 810 px tall.
        int height = (int) (displaymetrics.widthPixels * ratio);

        // Replaces the slider's layout params entirely: full parent width and the computed height.
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT,
                height);
        viewHolder.sliderLayout.setLayoutParams(layoutParams);
    }

    private void loadItem() {
        viewHolder.toolbarText.setText(item.title);
        setSlider();
        viewHolder.titleText.setText(item.title);
        viewHolder.descriptionText.setText(item.content);

        // go to message page
        viewHolder.messageButtonLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // A signed-out user is sent to login. A signed-in user is sent nowhere when
                // app_view_uid is null, because nothing happens in that case.
                if (prefManager.isLoggedIn()) {
                    if (item.app_view_uid != null) {
                        Intent intent = new Intent(getContext(), MessageConversationActivity.class);
                        intent.putExtra(ConstantsExtras.EXTRA_SELECTED_MESSAGE_FROM_TYPE, 2);
                        // The recipient is the partner when partner_view_uid is present (to-type
                        // 0); otherwise it is the app account (to-type 1). The sender type is
                        // always 2.
                        if (item.partner_view_uid != null) {
                            intent.putExtra(ConstantsExtras.EXTRA_SELECTED_MESSAGE_TO_VIEW_ID, item.partner_view_uid);
                            intent.putExtra(ConstantsExtras.EXTRA_SELECTED_MESSAGE_TO_TYPE, 0);
                        } else {
                            intent.putExtra(ConstantsExtras.EXTRA_SELECTED_MESSAGE_TO_VIEW_ID, item.app_view_uid);
                            intent.putExtra(ConstantsExtras.EXTRA_SELECTED_MESSAGE_TO_TYPE, 1);
                        }
                        // Pre-fills the message with the title, the share text and a blank line,
                        // ready for the user to continue typing.
                        String share = item.title + "\n" + item.share + "\n\n";
                        intent.putExtra(ConstantsExtras.EXTRA_SELECTED_MESSAGE_CONTENT, share);
                        startActivity(intent);
                    }
                } else {
                    Intent intent = new Intent(getContext(), LoginActivity.class);
                    startActivity(intent);
                }
            }
        });

        // hideInfo count
        if (item.hide_info == 1) {
            viewHolder.discussionLayout.setVisibility(View.GONE);
        } else {
            viewHolder.discussionLayout.setVisibility(View.VISIBLE);
            viewHolder.discussionText.setText(String.format(getString(R.string.item_view_discussion_count), item.discussion_count));
        }

        // hideInfo message
        if (item.hide_info_message == 1) {
            viewHolder.messageButtonLayout.setVisibility(View.GONE);
        } else {
            viewHolder.messageButtonLayout.setVisibility(View.VISIBLE);
        }
    }

    private void setSlider() {
        // The slider is filled only when the item has an image list. The dot indicator is attached
        // only for more than one image; otherwise it is made INVISIBLE, which keeps its space in
        // the layout.
        if (item != null && item.imagesView != null) {
            viewHolder.sliderPager.setAdapter(new ItemImagesAdapter(getActivity(), item.imagesView));
            CircleIndicator indicator = rootView.findViewById(R.id.slider_indicator);
            if (item.imagesView.size() > 1) {
                indicator.setViewPager(viewHolder.sliderPager);
            } else {
                indicator.setVisibility(View.INVISIBLE);
            }
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        isFirst = true;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {

        // The share and download entries exist only when hide_info_menu is 0; any other value
        // leaves the menu empty.
        if (item.hide_info_menu == 0) {
            if (prefManager.getLayoutColorIcon()) {
                inflater.inflate(R.menu.list_black, menu);
            } else {
                inflater.inflate(R.menu.list, menu);
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The parameter named item shadows the field, which is why the model is reached through
        // this.item below.
        int itemInt = item.getItemId();

        if (itemInt == R.id.share) {
            Intent share = new Intent(Intent.ACTION_SEND);
            share.setType("text/plain");
            share.addFlags(Intent.FLAG_ACTIVITY_NEW_DOCUMENT);
            share.putExtra(Intent.EXTRA_TEXT, this.item.share);

            startActivity(Intent.createChooser(share, getString(R.string.list_share_chooser)));
        } else if (itemInt == R.id.download) {
            if (getContext() != null) {
                // The current page index must be inside the image list before it is used. The
                // image URL is the URL_ITEM_IMAGE prefix plus the stored image name, and Glide
                // loads the bitmap asynchronously before it is saved.
                if (this.item.imagesView != null && viewHolder.sliderPager.getCurrentItem() < this.item.imagesView.size()) {
                    final String image_name = this.item.imagesView.get(viewHolder.sliderPager.getCurrentItem());
                    String image_url = ConstantsUrl.URL_ITEM_IMAGE + image_name;
                    Glide.with(getContext())
                            .asBitmap()
                            .load(image_url)
                            .into(new SimpleTarget<Bitmap>() {
                                @Override
                                public void onResourceReady(Bitmap bitmap, Transition<? super Bitmap> transition) {
                                    // The saved file name is taken from the slider page that was
                                    // current when the download was selected.
                                    FunctionsGlobal.saveImage(getContext(), bitmap,
                                            image_name);
                                }
                            });
                }
            }
        }

        // Delegates to the superclass result, so selecting share or download is not reported as
        // consumed here.
        return super.onOptionsItemSelected(item);
    }

    /**
     * Same lookup pattern as the review screen: the toolbar title is found in the activity, and
     * the remaining views in the fragment's inflated layout.
     */
    public static class ViewHolder {
        public final TextView toolbarText;
        public final RelativeLayout sliderLayout;
        public final ViewPager sliderPager;
        public final TextView titleText;
        public final TextView descriptionText;
        public final LinearLayout messageButtonLayout;
        public final ImageView messageButtonIcon;
        public final TextView messageButtonText;
        public final LinearLayout discussionLayout;
        public final ImageView discussionIcon;
        public final TextView discussionText;


        public ViewHolder(View view, Activity activity) {
            toolbarText = activity.findViewById(R.id.toolbar_title);
            sliderLayout = view.findViewById(R.id.slider_layout);
            sliderPager = view.findViewById(R.id.slider_pager);
            titleText = view.findViewById(R.id.title);
            descriptionText = view.findViewById(R.id.blog_info_description);
            messageButtonLayout = view.findViewById(R.id.button_message_layout);
            messageButtonIcon = view.findViewById(R.id.button_message_icon);
            messageButtonText = view.findViewById(R.id.button_message_text);
            discussionLayout = view.findViewById(R.id.discussion_layout);
            discussionIcon = view.findViewById(R.id.discussion_icon);
            discussionText = view.findViewById(R.id.discussion_text);
        }
    }

}
