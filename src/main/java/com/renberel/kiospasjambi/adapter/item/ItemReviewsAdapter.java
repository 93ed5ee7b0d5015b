/*
 * Shows the reviews of one item in a RecyclerView, binding each review's name label, comment, star
 * rating and optional horizontal image strip. Each row's overflow menu either opens a message
 * conversation prefilled with a report text, or, after a confirmation dialog, stores the reviewer
 * name or a name-plus-comment key in PrefManager's blocked sets and removes the row from the
 * shared list. On every bind the same blocked sets are read back, so rows matching a stored entry
 * are hidden even when they are still in the list. The caller's reviews list is changed in place
 * when a review is blocked.
 */
package com.renberel.kiospasjambi.adapter.item;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.PopupMenu;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.renberel.kiospasjambi.R;
import com.renberel.kiospasjambi.act.message.MessageConversationActivity;
import com.renberel.kiospasjambi.helper.PrefManager;
import com.renberel.kiospasjambi.helper.utility.ConstantsExtras;
import com.renberel.kiospasjambi.helper.utility.FunctionsGlobal;
import com.renberel.kiospasjambi.model.Item;
import com.renberel.kiospasjambi.model.Review;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

/**
 * The context must be an Activity, because binding casts it for the rating helper; it also
 * launches activities and builds dialogs and popups.
 */
public class ItemReviewsAdapter extends RecyclerView.Adapter<ItemReviewsAdapter.ViewHolder> {

    private final Context context;
    /**
     * Read only for its title, which goes into the report messages.
     */
    private final Item item;
    /**
     * Kept by reference, so the removals done when blocking a review change the caller's own list.
     */
    private final ArrayList<Review> reviews;

    public ItemReviewsAdapter(Context context, ArrayList<Review> reviews, Item item) {
        this.context = context;
        this.reviews = reviews;
        this.item = item;
    }

    /**
     * Looks up the row's child views once per inflated row, so binds only set their contents.
     */
    public static class ViewHolder extends RecyclerView.ViewHolder {
        public final TextView nameText;
        public final LinearLayout ratingLayout;
        public final TextView commentText;
        public final RecyclerView imagesPager;
        public final ImageButton moreButton;

        public ViewHolder(View v) {
            super(v);
            nameText = v.findViewById(R.id.name);
            ratingLayout = v.findViewById(R.id.rating_layout);
            commentText = v.findViewById(R.id.comment);
            imagesPager = v.findViewById(R.id.review_images_pager);
            moreButton = v.findViewById(R.id.btn_more);
        }
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(context);
        View v = inflater.inflate(R.layout.list_item_reviews, parent, false);
        return new ViewHolder(v);
    }

    @Override
    public void onBindViewHolder(@NonNull final ViewHolder holder, int position) {
        final Review review = reviews.get(position);

        // The reviewer name is put into the label pattern from resources using the device locale.
        String name = String.format(Locale.getDefault(), context.getString(R.string.item_review_name_label), review.name);
        holder.nameText.setText(name);

        // An empty comment removes the text view from layout; the VISIBLE branch is needed because
        // a recycled holder may have been set to GONE by an earlier review.
        if (review.comment.equals("")) {
            holder.commentText.setVisibility(View.GONE);

        } else {
            holder.commentText.setVisibility(View.VISIBLE);
            holder.commentText.setText(review.comment);
        }

        // The helper draws the rating into ratingLayout and needs the context as an Activity.
        FunctionsGlobal.setRating((Activity) context, holder.ratingLayout, review.rating);

        // A new horizontal layout manager and image adapter are built on each bind that has
        // images, so the strip always shows this review's images; with no images the pager is
        // hidden, not emptied.
        if (review.imagesView.size() > 0) {
            holder.imagesPager.setVisibility(View.VISIBLE);
            holder.imagesPager.setLayoutManager(new LinearLayoutManager(context, RecyclerView.HORIZONTAL, false));
            ItemReviewImagesAdapter adapter = new ItemReviewImagesAdapter(context, review.imagesView);
            holder.imagesPager.setAdapter(adapter);

        } else {
            holder.imagesPager.setVisibility(View.GONE);
        }

        // The listener is replaced on every bind, so the menu acts on the review and position
        // captured from this bind.
        holder.moreButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                PopupMenu popupMenu = new PopupMenu(context, view);
                popupMenu.getMenuInflater().inflate(R.menu.more_report, popupMenu.getMenu());
                popupMenu.show();

                popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem item) {
                        // Both report options open a conversation with from type 2, to type 1 and
                        // the app's own view id as recipient, with a text holding a header tag,
                        // product title, reviewer name, comment and an empty reason section for
                        // the user to finish.
                        if (item.getItemId() == R.id.report_content) {
                            Toast.makeText(context, R.string.report_reason_message, Toast.LENGTH_SHORT).show();
                            Intent intent = new Intent(context, MessageConversationActivity.class);
                            intent.putExtra(ConstantsExtras.EXTRA_SELECTED_MESSAGE_FROM_TYPE, 2);
                            intent.putExtra(ConstantsExtras.EXTRA_SELECTED_MESSAGE_TO_VIEW_ID, context.getString(R.string.app_view_uid));
                            intent.putExtra(ConstantsExtras.EXTRA_SELECTED_MESSAGE_TO_TYPE, 1);
                            String message = "[LAPORKAN ULASAN-KONTEN]\n\nProduk: " + ItemReviewsAdapter.this.item.title + "\nPengguna: " + review.name + "\nKonten: " + review.comment + "\n\nAlasan:\n";
                            intent.putExtra(ConstantsExtras.EXTRA_SELECTED_MESSAGE_CONTENT, message);
                            context.startActivity(intent);

                        } else if (item.getItemId() == R.id.report_account) {
                            Toast.makeText(context, R.string.report_reason_message, Toast.LENGTH_SHORT).show();
                            Intent intent = new Intent(context, MessageConversationActivity.class);
                            intent.putExtra(ConstantsExtras.EXTRA_SELECTED_MESSAGE_FROM_TYPE, 2);
                            intent.putExtra(ConstantsExtras.EXTRA_SELECTED_MESSAGE_TO_VIEW_ID, context.getString(R.string.app_view_uid));
                            intent.putExtra(ConstantsExtras.EXTRA_SELECTED_MESSAGE_TO_TYPE, 1);
                            // Same as the content report except for the header tag.
                            String message = "[LAPORKAN ULASAN-PENGGUNA]\n\nProduk: " + ItemReviewsAdapter.this.item.title + "\nPengguna: " + review.name + "\nKonten: " + review.comment + "\n\nAlasan:\n";
                            intent.putExtra(ConstantsExtras.EXTRA_SELECTED_MESSAGE_CONTENT, message);
                            context.startActivity(intent);

                        } else if (item.getItemId() == R.id.block_content) {
                            String message = context.getString(R.string.block_reason_message);
                            AlertDialog alertDialog = new AlertDialog.Builder(context)
                                    .setTitle(context.getString(R.string.block_content_title))
                                    .setMessage(message)
                                    .setPositiveButton(context.getString(R.string.yes), new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            // The blocked set is read, extended and written back;
                                            // a null set from preferences is replaced with an
                                            // empty one first.
                                            PrefManager pref = new PrefManager(context);
                                            Set<String> blockedContents = pref.getBlockedContents();
                                            if (blockedContents == null) blockedContents = new HashSet<>();

                                            // The key joins name and comment with a pipe, e.g.
                                            // name A and comment B give "A|B"; the bind check
                                            // below builds the same string to match it.
                                            blockedContents.add(review.name + "|" + review.comment);
                                            pref.setBlockedContents(blockedContents);

                                            // Checks the captured position is still inside the
                                            // list before removing; notifyDataSetChanged then
                                            // rebinds every row, so rows after the removed one
                                            // move up a position.
                                            if (position < reviews.size()) {
                                                reviews.remove(position);
                                                notifyDataSetChanged();
                                            }
                                        }
                                    })
                                    .setNegativeButton(context.getString(R.string.cancel), null)
                                    .create();
                            // The helper's show listener is attached before show() so it runs when
                            // the dialog appears.
                            alertDialog.setOnShowListener(FunctionsGlobal.getDefaultOnShowListener(context, alertDialog));
                            alertDialog.show();

                        } else if (item.getItemId() == R.id.block_account) {
                            final String message = context.getString(R.string.block_reason_message);
                            AlertDialog alertDialog = new AlertDialog.Builder(context)
                                    .setTitle(context.getString(R.string.block_account_title))
                                    .setMessage(message)
                                    .setPositiveButton(context.getString(R.string.yes), new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            PrefManager pref = new PrefManager(context);
                                            Set<String> blockedUsers = pref.getBlockedUsers();
                                            if (blockedUsers == null) blockedUsers = new HashSet<>();

                                            // Blocks by name alone, so at bind time every review
                                            // with that name is hidden, not only this one.
                                            blockedUsers.add(review.name);
                                            pref.setBlockedUsers(blockedUsers);

                                            if (position < reviews.size()) {
                                                reviews.remove(position);
                                                notifyDataSetChanged();
                                            }
                                        }
                                    })
                                    .setNegativeButton(context.getString(R.string.cancel), null)
                                    .create();
                            alertDialog.setOnShowListener(FunctionsGlobal.getDefaultOnShowListener(context, alertDialog));
                            alertDialog.show();
                        }
                        // Returning false tells the popup the click was not consumed.
                        return false;
                    }
                });
            }
        });

        // Recycled holders may have been hidden for a blocked review
        holder.itemView.setVisibility(View.VISIBLE);

        // These checks run after the reset to VISIBLE; a match in either set sets the row to GONE
        // while it stays in the list and in getItemCount.
        PrefManager pref = new PrefManager(context);
        Set<String> blockedContents = pref.getBlockedContents();
        if (blockedContents != null) {
            for (String content : blockedContents) {
                // Uses the same name|comment key that the block-content action stores.
                if (content.equals(review.name + "|" + review.comment)) {
                    holder.itemView.setVisibility(View.GONE);
                }
            }
        }

        Set<String> blockedUsers = pref.getBlockedUsers();
        if (blockedUsers != null) {
            for (String user : blockedUsers) {
                // Matches the bare name that the block-account action stores.
                if (user.equals(review.name)) {
                    holder.itemView.setVisibility(View.GONE);
                }
            }
        }
    }

    @Override
    public int getItemCount() {
        // Counts hidden blocked rows too, since hiding does not remove them from the list.
        return reviews.size();
    }
}
