package com.renberel.kiospasjambi.adapter.cta;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.bumptech.glide.Glide;
import com.renberel.kiospasjambi.R;
import com.renberel.kiospasjambi.act.item.ItemDiscussionChildActivity;
import com.renberel.kiospasjambi.act.item.ItemViewActivity;
import com.renberel.kiospasjambi.fragment.account.AccountDiscussionFragment;
import com.renberel.kiospasjambi.helper.utility.ConstantRequests;
import com.renberel.kiospasjambi.helper.utility.ConstantsExtras;
import com.renberel.kiospasjambi.helper.utility.ConstantsUrl;
import com.renberel.kiospasjambi.helper.utility.CustomColor;
import com.renberel.kiospasjambi.helper.utility.FunctionsGlobal;
import com.renberel.kiospasjambi.model.Discussion;

import java.util.ArrayList;

/**
 * Lists discussions, each row showing the discussed item's image and title, the commenter's name,
 * the comment and a date, with two ways to navigate. The view button opens the discussion thread
 * through the owning AccountDiscussionFragment, so the result returns to that fragment. Tapping
 * the title or the image opens the item page through the context. Both paths pass the discussion's
 * list_view_uid, and the thread also gets its view_uid.
 */
public class AccountDiscussionAdapter extends ArrayAdapter<Discussion> {
    private static final String TAG = "AccountDiscussionAdapter";

    private Context context;
    private int resource;
    private ArrayList<Discussion> discussions;
    private AccountDiscussionFragment accountDiscussionFragment;

    public static class ViewHolder {
        public final ImageView icon;
        public final TextView titleText;
        public final TextView nameText;
        public final TextView commentText;
        public final TextView dateText;
        public final Button viewButton;

        public ViewHolder(View row) {
            icon = row.findViewById(R.id.icon);
            titleText = row.findViewById(R.id.title_text);
            nameText = row.findViewById(R.id.name);
            commentText = row.findViewById(R.id.comment);
            dateText = row.findViewById(R.id.date);
            viewButton = row.findViewById(R.id.view_discussion);
        }
    }

    public AccountDiscussionAdapter(@NonNull Context context, int resource, ArrayList<Discussion> discussions, AccountDiscussionFragment accountDiscussionFragment) {
        super(context, resource);
        this.context = context;
        this.resource = resource;
        this.discussions = discussions;
        this.accountDiscussionFragment = accountDiscussionFragment;
    }

    @NonNull
    @Override
    public View getView(int position, @Nullable View convertView, @NonNull ViewGroup parent) {
        // The discussion is final so the click listeners below capture this row's item. Every bind
        // installs new listeners, so a recycled row acts on its current discussion.
        final Discussion discussion = discussions.get(position);

        View row = convertView;
        LayoutInflater layoutInflater;
        // Only a missing row is inflated, without attaching it to parent. An existing convertView
        // is reused.
        if (row == null) {
            layoutInflater = LayoutInflater.from(getContext());
            row = layoutInflater.inflate(resource, parent, false);
        }
        AccountDiscussionAdapter.ViewHolder viewHolder = new AccountDiscussionAdapter.ViewHolder(row);
        row.setTag(viewHolder);

        // The button and title text colours come from CustomColor on every bind, not from the
        // layout.
        CustomColor.changeTextColor(getContext(), viewHolder.viewButton);
        CustomColor.changeTextColor(getContext(), viewHolder.titleText);
        viewHolder.titleText.setText(discussion.list_title);

        // The image is the discussed item's picture: list_image appended to the item-image base
        // URL, loaded with the default Glide options.
        String icon = ConstantsUrl.URL_ITEM_IMAGE + discussion.list_image;
        Glide.with(context)
                .load(icon)
                .apply(FunctionsGlobal.defaultRequestOptions())
                .into(viewHolder.icon);

        // creation_date is displayed as received, with no timezone conversion.
        viewHolder.dateText.setText(discussion.creation_date);
        viewHolder.nameText.setText(discussion.name);
        viewHolder.commentText.setText(discussion.comment);

        // The thread is started from the fragment, not the context, with
        // REQUEST_ACCOUNT_VIEW_ORDER_DISCUSSION. This makes the fragment's onActivityResult
        // receive the outcome.
        viewHolder.viewButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getContext(), ItemDiscussionChildActivity.class);
                intent.putExtra(ConstantsExtras.EXTRA_SELECTED_LIST_VIEW_ID, discussion.list_view_uid);
                intent.putExtra(ConstantsExtras.EXTRA_SELECTED_DISCSUSSION_VIEW_ID, discussion.view_uid);
                accountDiscussionFragment.startActivityForResult(intent, ConstantRequests.REQUEST_ACCOUNT_VIEW_ORDER_DISCUSSION);
            }
        });

        // One listener serves both the title and the image. It opens ItemViewActivity with a plain
        // startActivity, so no result is expected back.
        View.OnClickListener listener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(context, ItemViewActivity.class);
                intent.putExtra(ConstantsExtras.EXTRA_SELECTED_LIST_VIEW_ID, discussion.list_view_uid);
                context.startActivity(intent);
            }
        };
        viewHolder.titleText.setOnClickListener(listener);
        viewHolder.icon.setOnClickListener(listener);

        return row;
    }

    @Override
    public int getCount() {
        return discussions.size();
    }

}
