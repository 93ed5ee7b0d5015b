/*
 * Binds the replies of one discussion to rows built with ItemDiscussionsAdapter.ViewHolder,
 * loading a circular avatar and filling in name, comment and date. Each row's overflow button
 * offers the same four actions as the parent adapter. The two report actions open a message
 * conversation whose text quotes the product title, author and comment. The two block actions
 * store the reply's view_uid or its prefixed author name through PrefManager and drop the row from
 * the caller's list. Every bind hides the row when either blocked set matches it, and no view
 * button listener is set here.
 */
package com.renberel.kiospasjambi.adapter.item;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.PopupMenu;
import androidx.core.graphics.drawable.RoundedBitmapDrawable;
import androidx.core.graphics.drawable.RoundedBitmapDrawableFactory;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.BitmapImageViewTarget;
import com.renberel.kiospasjambi.R;
import com.renberel.kiospasjambi.act.message.MessageConversationActivity;
import com.renberel.kiospasjambi.helper.PrefManager;
import com.renberel.kiospasjambi.helper.utility.ConstantsExtras;
import com.renberel.kiospasjambi.helper.utility.ConstantsUrl;
import com.renberel.kiospasjambi.helper.utility.FunctionsGlobal;
import com.renberel.kiospasjambi.model.Discussion;
import com.renberel.kiospasjambi.model.Item;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

/**
 * Only the context and layout id go to super, so ArrayAdapter's own list stays empty. getCount and
 * getView read the discussions field instead.
 */
public class ItemDiscussionsChildAdapter extends ArrayAdapter<Discussion> {
    private final Context context;
    private final int resource;
    /**
     * The caller's list, held by reference and shrunk in place by the block confirmations.
     */
    private final ArrayList<Discussion> discussions;
    /**
     * Product whose title is quoted in both report messages.
     */
    private final Item item;

    public ItemDiscussionsChildAdapter(Context context, int resource, ArrayList<Discussion> objects, Item item) {
        super(context, resource);
        this.context = context;
        this.resource = resource;
        this.discussions = objects;
        this.item = item;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A recycled row keeps the listener and visibility of its previous position, so both are
        // reassigned below on every bind.
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(resource, parent, false);
        }
        // The parent adapter's holder is used, so the view_discussion button is looked up too.
        // This method never touches that field.
        final ItemDiscussionsAdapter.ViewHolder holder = new ItemDiscussionsAdapter.ViewHolder(convertView);
        convertView.setTag(holder);

        final Discussion discussion = discussions.get(position);
        // Same choice as the parent adapter: type 0 loads from the user photo base URL and other
        // types from the app icon base URL, with the photo name appended.
        String url = discussion.type == 0 ? ConstantsUrl.URL_USER_PHOTO + discussion.photo : ConstantsUrl.URL_APP_ICON + discussion.photo;
        final ImageView userPhoto = holder.image;
        // The request is tied to the stored context and applies the shared center-crop options.
        Glide.with(context).asBitmap()
                .load(url)
                .apply(FunctionsGlobal.centerCropRequestOptions())
                .into(new BitmapImageViewTarget(userPhoto) {
                          // Wraps the loaded bitmap in a drawable clipped to a circle before it is
                          // shown.
                          @Override
                          protected void setResource(Bitmap bitmap) {
                              RoundedBitmapDrawable circularBitmapDrawable =
                                      RoundedBitmapDrawableFactory.create(context.getResources(), bitmap);
                              circularBitmapDrawable.setCircular(true);
                              userPhoto.setImageDrawable(circularBitmapDrawable);
                          }
                      }
                );

        holder.nameText.setText(discussion.name);
        holder.commentText.setText(discussion.comment);
        holder.dateText.setText(discussion.creation_date);

        // Each bind installs a new listener bound to this position's reply. It replaces the
        // listener left from any earlier position of a recycled row.
        holder.moreButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                PopupMenu popup = new PopupMenu(context, v);
                MenuInflater inflater = popup.getMenuInflater();
                inflater.inflate(R.menu.more_report, popup.getMenu());
                popup.show();

                popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                    public boolean onMenuItemClick(MenuItem menuItem) {

                        // Both report branches start the conversation screen with from type 2, to
                        // type 1 and the recipient id from the app_view_uid resource. Only the
                        // header line of the text differs.
                        if (menuItem.getItemId() == R.id.report_content) {
                            Toast.makeText(context, R.string.report_reason_message, Toast.LENGTH_SHORT).show();
                            Intent intent = new Intent(context, MessageConversationActivity.class);
                            intent.putExtra(ConstantsExtras.EXTRA_SELECTED_MESSAGE_FROM_TYPE, 2);
                            intent.putExtra(ConstantsExtras.EXTRA_SELECTED_MESSAGE_TO_VIEW_ID, context.getString(R.string.app_view_uid));
                            intent.putExtra(ConstantsExtras.EXTRA_SELECTED_MESSAGE_TO_TYPE, 1);
                            // The text lines are the header, a blank line, product title, author
                            // name, comment, another blank line, then a closing label line.
                            intent.putExtra(ConstantsExtras.EXTRA_SELECTED_MESSAGE_CONTENT,
                                    "[LAPORKAN DISKUSI-KONTEN]\n" + "\n"
                                            + "Produk: " + item.title + "\n"
                                            + "Pengguna: " + discussion.name + "\n"
                                            + "Konten: " + discussion.comment + "\n"
                                            + "\n"
                                            + "Alasan:" + "\n"
                            );
                            context.startActivity(intent);
                        }
                        else if (menuItem.getItemId() == R.id.report_account) {
                            Toast.makeText(context, R.string.report_reason_message, Toast.LENGTH_SHORT).show();
                            Intent intent = new Intent(context, MessageConversationActivity.class);
                            intent.putExtra(ConstantsExtras.EXTRA_SELECTED_MESSAGE_FROM_TYPE, 2);
                            intent.putExtra(ConstantsExtras.EXTRA_SELECTED_MESSAGE_TO_VIEW_ID, context.getString(R.string.app_view_uid));
                            intent.putExtra(ConstantsExtras.EXTRA_SELECTED_MESSAGE_TO_TYPE, 1);
                            intent.putExtra(ConstantsExtras.EXTRA_SELECTED_MESSAGE_CONTENT,
                                    "[LAPORKAN DISKUSI-PENGGUNA]\n" + "\n"
                                            + "Produk: " + item.title + "\n"
                                            + "Pengguna: " + discussion.name + "\n"
                                            + "Konten: " + discussion.comment + "\n"
                                            + "\n"
                                            + "Alasan:" + "\n"
                            );
                            context.startActivity(intent);
                        }
                        else if (menuItem.getItemId() == R.id.block_content) {
                            String message = context.getString(R.string.block_reason_message);
                            AlertDialog blockAlert  = new AlertDialog.Builder(context)
                                    .setTitle(context.getString(R.string.block_content_title))
                                    .setMessage(message)
                                    .setPositiveButton(context.getString(R.string.yes), new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int which) {
                                            // save
                                            PrefManager pm = new PrefManager(context);
                                            // PrefManager returns null before anything has been
                                            // blocked, so a new set is created, this reply's
                                            // view_uid is added and the set is written back.
                                            Set<String> blocked_contents_set = pm.getBlockedContents();
                                            if (blocked_contents_set == null) {
                                                blocked_contents_set = new HashSet<>();
                                            }
                                            // The stored key is the reply's view_uid, the value
                                            // the visibility check near the end of getView
                                            // compares against.
                                            blocked_contents_set.add(discussion.view_uid);
                                            pm.setBlockedContents(blocked_contents_set);
                                            // remove on list
                                            if (position < discussions.size()) {
                                                discussions.remove(position);
                                                // Triggers a rebind so later rows move up one slot.
                                                notifyDataSetChanged();
                                            }
                                        }
                                    })
                                    .setNegativeButton(context.getString(R.string.cancel), null)
                                    .create();
                            // set style
                            blockAlert.setOnShowListener(FunctionsGlobal.getDefaultOnShowListener(context, blockAlert));
                            blockAlert.show();
                        }
                        else if (menuItem.getItemId() == R.id.block_account) {
                            String message = context.getString(R.string.block_reason_message);
                            AlertDialog blockAlert  = new AlertDialog.Builder(context)
                                    .setTitle(context.getString(R.string.block_account_title))
                                    .setMessage(message)
                                    .setPositiveButton(context.getString(R.string.yes), new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int which) {
                                            // save
                                            PrefManager pm = new PrefManager(context);
                                            // Same null handling. The author is stored by name
                                            // with the prefix, so later binds hide every reply
                                            // with that name.
                                            Set<String> blocked_users_set = pm.getBlockedUsers();
                                            if (blocked_users_set == null) {
                                                blocked_users_set = new HashSet<>();
                                            }
                                            blocked_users_set.add("D__" + discussion.name); // discussion authors are stored with the D__ prefix
                                            pm.setBlockedUsers(blocked_users_set);
                                            // remove on list
                                            if (position < discussions.size()) {
                                                discussions.remove(position);
                                                notifyDataSetChanged();
                                            }
                                        }
                                    })
                                    .setNegativeButton(context.getString(R.string.cancel), null)
                                    .create();
                            // set style
                            blockAlert.setOnShowListener(FunctionsGlobal.getDefaultOnShowListener(context, blockAlert));
                            blockAlert.show();
                        }
                        // The click is reported as unhandled. The matching branch has already
                        // started its activity or shown its dialog.
                        return false;
                    }
                });
            }
        });

        // handle blocked
        convertView.setVisibility(View.VISIBLE);
        // Visibility was reset just above, so a recycled row hidden for a blocked reply shows
        // again unless this reply is blocked too.
        PrefManager pm = new PrefManager(context);
        Set<String> blocked_contents_set = pm.getBlockedContents();
        if (blocked_contents_set != null) {
            for (String blocked_content_id : blocked_contents_set) {
                // Any equal id hides the row. Further matches change nothing.
                if (blocked_content_id.equals(discussion.view_uid)) {
                    convertView.setVisibility(View.GONE);
                }
            }
        }
        // This uses the same prefixed name that the block_account action writes, so both places
        // must agree on how the key is built.
        Set<String> blocked_users_set = pm.getBlockedUsers();
        if (blocked_users_set != null) {
            for (String blocked_user: blocked_users_set) {
                if (blocked_user.equals("D__" + discussion.name)) { // discussion authors are stored with the D__ prefix
                    convertView.setVisibility(View.GONE);
                }
            }
        }
        // Blocked rows stay in the list and in getCount. Only their visibility is set to GONE.
        return convertView;
    }

    @Override
    public int getCount() {
        return discussions.size();
    }

    /**
     * Holds the avatar, text views and overflow button, found by id, without the view button that
     * the parent adapter's holder also looks up.
     */
    public static class ViewHolder {
        public final ImageView image;
        public final TextView nameText, commentText, dateText;
        public final ImageButton moreButton;

        public ViewHolder(View view) {
            image = view.findViewById(R.id.image);
            nameText = view.findViewById(R.id.name);
            commentText = view.findViewById(R.id.comment);
            dateText = view.findViewById(R.id.date);
            moreButton = view.findViewById(R.id.btn_more);
        }
    }
}
