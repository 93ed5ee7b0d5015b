package com.renberel.kiospasjambi.adapter.main;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.graphics.drawable.RoundedBitmapDrawable;
import androidx.core.graphics.drawable.RoundedBitmapDrawableFactory;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.BitmapImageViewTarget;
import com.renberel.kiospasjambi.R;
import com.renberel.kiospasjambi.act.message.MessageConversationActivity;
import com.renberel.kiospasjambi.fragment.main.MessageHeaderFragment;
import com.renberel.kiospasjambi.helper.utility.ConstantRequests;
import com.renberel.kiospasjambi.helper.utility.ConstantsExtras;
import com.renberel.kiospasjambi.helper.utility.ConstantsUrl;
import com.renberel.kiospasjambi.helper.utility.CustomColor;
import com.renberel.kiospasjambi.helper.utility.FunctionsGlobal;
import com.renberel.kiospasjambi.helper.utility.FunctionsTimezone;
import com.renberel.kiospasjambi.model.MessageHeader;

import java.util.ArrayList;

public class MessageHeaderAdapter extends ArrayAdapter<MessageHeader> {

    // Log tag
    private static final String TAG = MessageHeaderAdapter.class.getSimpleName();

    /**
     * View Holder
     */
    public static class ViewHolder {
        public final ImageView icon;
        public final TextView titleText, contentText, adminText, timeText, numMessagesView, appView;

        public ViewHolder(View view) {
            icon = view.findViewById(R.id.icon);
            this.titleText = view.findViewById(R.id.title_text);
            this.contentText = view.findViewById(R.id.content_text);
            this.adminText = view.findViewById(R.id.admin_text);
            this.timeText = view.findViewById(R.id.time_text);
            this.numMessagesView = view.findViewById(R.id.num_messages);
            appView = view.findViewById(R.id.app_text);
        }
    }

    private Context context;
    private int resource;
    private ArrayList<MessageHeader> messages;
    private MessageHeaderFragment messageHeaderFragment;

    /**
     * Constructor
     *
     * @param context Context
     * @param resource Resource int
     * @param messages Message headers
     */
    public MessageHeaderAdapter(Context context, int resource, ArrayList<MessageHeader> messages, MessageHeaderFragment messageHeaderFragment) {
        super(context, resource);
        this.context = context;
        this.resource = resource;
        this.messages = messages;
        this.messageHeaderFragment = messageHeaderFragment;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final MessageHeader message = messages.get(position);
        if (convertView == null) {
            LayoutInflater inflater = LayoutInflater.from(getContext());
            convertView = inflater.inflate(resource, parent, false);
        }

        final MessageHeaderAdapter.ViewHolder viewHolder = new MessageHeaderAdapter.ViewHolder(convertView);
        convertView.setTag(viewHolder);

        // Set title
        viewHolder.titleText.setText(message.to_name);

        // Set image
        String url = (message.to_type == 0) ? ConstantsUrl.URL_USER_PHOTO + message.to_image : ConstantsUrl.URL_APP_ICON + message.to_image;
        final ImageView userPhoto = viewHolder.icon;
        Glide.with(getContext()).asBitmap().load(url).apply(FunctionsGlobal.centerCropRequestOptions()).into(new BitmapImageViewTarget(userPhoto) {
            @Override
            protected void setResource(Bitmap resource) {

                // Create a new circular image drawable
                RoundedBitmapDrawable circularBitmapDrawable = RoundedBitmapDrawableFactory.create(getContext().getResources(), resource);
                circularBitmapDrawable.setCircular(true);
                userPhoto.setImageDrawable(circularBitmapDrawable);
            }
        });

        // Set the time
        viewHolder.timeText.setText(FunctionsTimezone.getFriendlyTimeString(message.last_date));

        // Set number of messages
        // Use bold formatting for unread messages
        if (message.unread > 0) {
            viewHolder.titleText.setTypeface(viewHolder.titleText.getTypeface(), Typeface.BOLD);
            viewHolder.numMessagesView.setText(String.valueOf(message.unread));
            viewHolder.numMessagesView.setVisibility(View.VISIBLE);
            CustomColor.changeBackgroundColor(context, viewHolder.numMessagesView);
        } else {
            viewHolder.titleText.setTypeface(viewHolder.titleText.getTypeface(), Typeface.NORMAL);
            viewHolder.numMessagesView.setVisibility(View.INVISIBLE);
        }

        // Set content
        viewHolder.contentText.setText(message.last_content);

        // Show 'ADMIN' in box and set color
        if (message.is_admin == 1 ||
                (message.to_type == 1 && message.to_id.equals(context.getString(R.string.app_view_uid)))) {
            viewHolder.adminText.setVisibility(View.VISIBLE);
            CustomColor.changeBackgroundColor(context, viewHolder.adminText);
        } else {
            viewHolder.adminText.setVisibility(View.GONE);
        }

        convertView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Set intent values
                Intent intent = new Intent(getContext(), MessageConversationActivity.class);
                intent.putExtra(ConstantsExtras.EXTRA_SELECTED_MESSAGE_ADMIN_FLAG, messageHeaderFragment.adminFlag);
                intent.putExtra(ConstantsExtras.EXTRA_SELECTED_MESSAGE_FROM_TYPE, message.from_type);
                intent.putExtra(ConstantsExtras.EXTRA_SELECTED_MESSAGE_FROM_VIEW_ID, message.from_id);
                intent.putExtra(ConstantsExtras.EXTRA_SELECTED_MESSAGE_TO_TYPE, message.to_type);
                intent.putExtra(ConstantsExtras.EXTRA_SELECTED_MESSAGE_TO_VIEW_ID, message.to_id);
                messageHeaderFragment.startActivityForResult(intent, ConstantRequests.REQUEST_READ_MESSAGE);
            }
        });

        convertView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                CharSequence colors[] = new CharSequence[]{getContext().getString(R.string.message_header_options_remove)};

                AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
                builder.setTitle(getContext().getString(R.string.message_header_options_title));
                builder.setItems(colors, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                        if (which == 0) {
                            AlertDialog dialogAlert = new AlertDialog.Builder(context)
                                    .setTitle(context.getString(R.string.message_header_remove_title))
                                    .setMessage(context.getString(R.string.message_header_remove_message))
                                    .setPositiveButton(context.getString(R.string.yes), new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int whichButton) {
                                            messageHeaderFragment.removeMessage(message.from_type, message.from_id,
                                                    message.to_type, message.to_id, viewHolder.contentText);
                                        }
                                    })
                                    .setNegativeButton(context.getString(R.string.cancel), null)
                                    .create();
                            dialogAlert.setOnShowListener(FunctionsGlobal.getDefaultOnShowListener(context, dialogAlert));
                            dialogAlert.show();
                        }
                    }
                });
                builder.show();

                return false;
            }
        });

        // Hide app text
        viewHolder.appView.setVisibility(View.GONE);

        return (convertView);
    }

    @Override
    public int getCount() {
        return messages.size();
    }
}
