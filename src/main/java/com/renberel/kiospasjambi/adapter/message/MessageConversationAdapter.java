/*
 * Renders each chat message as a left or right bubble, by its role, showing an image, a file
 * attachment or text. Text is scanned for an order number, and tapping the resulting button runs
 * openOrder, which checks connectivity and login before openOrderOnline posts the number and opens
 * a screen chosen by the returned status. A long press offers copy, share or removal, and removal
 * is handed to the conversation fragment. The message list is held by reference and read directly
 * by getCount and getView, so its owner must notify the adapter after changing it.
 */
package com.renberel.kiospasjambi.adapter.message;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.bumptech.glide.Glide;
import com.renberel.kiospasjambi.R;
import com.renberel.kiospasjambi.act.main.ImageActivity;
import com.renberel.kiospasjambi.act.order.OrderCheckPaymentActivity;
import com.renberel.kiospasjambi.act.order.OrderDetailActivity;
import com.renberel.kiospasjambi.act.ordersell.OrderSellDetailActivity;
import com.renberel.kiospasjambi.fragment.message.MessageConversationFragment;
import com.renberel.kiospasjambi.helper.AppController;
import com.renberel.kiospasjambi.helper.DownloadFileFromUrl;
import com.renberel.kiospasjambi.helper.Log;
import com.renberel.kiospasjambi.helper.PrefManager;
import com.renberel.kiospasjambi.helper.utility.Constants;
import com.renberel.kiospasjambi.helper.utility.ConstantsExtras;
import com.renberel.kiospasjambi.helper.utility.ConstantsTag;
import com.renberel.kiospasjambi.helper.utility.ConstantsUrl;
import com.renberel.kiospasjambi.helper.utility.CustomColor;
import com.renberel.kiospasjambi.helper.utility.FunctionsGlobal;
import com.renberel.kiospasjambi.helper.utility.FunctionsTimezone;
import com.renberel.kiospasjambi.model.Contact;
import com.renberel.kiospasjambi.model.Message;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

public class MessageConversationAdapter extends ArrayAdapter<Message> {

    // Log tag
    private static final String TAG = MessageConversationAdapter.class.getSimpleName();
    /**
     * Used both as the log label and as the request-queue tag for the open-order request.
     */
    private static final String TAG_OPEN_ORDER = "open_order";

    // Tags
    private static final String TAG_STATUS = "status";
    /**
     * JSON keys read from the open-order response inside its "order" object.
     */
    private static final String TAG_ORDER = "order",
            TAG_UNIQUE_ID = "unique_id";
    private static final String TAG_ORDER_STATUS = "order_status";
    /**
     * POST parameter name under which the matched order number is sent.
     */
    private static final String TAG_ORDER_NO = "order_no";

    // Open type
    private static final int NOT_ALLOWED = -1,
            OPEN_ORDER = 0,
            OPEN_ORDER_SELL = 1,
            OPEN_ORDER_ALL = 2,
            OPEN_ORDER_DRIVER = 3;

    /**
     * View Holder
     */
    public static class ViewHolder {
        /**
         * Looked up once per inflated row; getView builds a new holder on every call, so the tag
         * set on the row is never read back here.
         */
        public final ImageView image;
        public final TextView contentText, timeText;
        public final Button orderButton, downloadButton;
        public final LinearLayout messageLayout;

        public ViewHolder(View view) {
            image = view.findViewById(R.id.image);
            this.contentText = view.findViewById(R.id.content);
            this.timeText = view.findViewById(R.id.time);
            this.orderButton = view.findViewById(R.id.order);
            this.downloadButton = view.findViewById(R.id.download);
            messageLayout = view.findViewById(R.id.message_layout);
        }
    }

    // Variables
    private final Context context;
    private final int resource;
    /**
     * Backing list for the rows; the superclass is built without it, so row count and content come
     * only from this list through getCount and getView.
     */
    private final ArrayList<Message> messages;

    // Contacts
    private final Contact fromContact, toContact;

    // Preference manager
    private final PrefManager prefManager;
    /**
     * Replaced by openOrderOnline on every order request, so the request passed to the constructor
     * is overwritten on the first tap.
     */
    private StringRequest strReq;
    /**
     * Recreated on every getView call; downloadFile hands the most recently created dialog to the
     * downloader.
     */
    private ProgressDialog pDialog;
    private final MessageConversationFragment conversationFragment;

    /**
     * Constructor
     *
     * @param context  Context
     * @param resource Resource (int)
     * @param messages Messages (ArrayList<Message>)
     * @param fromContact From contact information
     * @param toContact To contact information
     * @param prefManager Preference manager
     * @param strReq Request
     * @param fragment Conversation fragment
     */
    public MessageConversationAdapter(Context context, int resource, ArrayList<Message> messages, Contact fromContact,
                                      Contact toContact, PrefManager prefManager, StringRequest strReq,
                                      MessageConversationFragment fragment) {
        // Calls the two-argument superclass constructor, so ArrayAdapter's own item list starts
        // empty.
        super(context, resource);
        this.context = context;
        this.resource = resource;
        this.messages = messages;
        this.fromContact = fromContact;
        this.toContact = toContact;
        this.prefManager = prefManager;
        this.strReq = strReq;
        conversationFragment = fragment;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final Message message = messages.get(position);
        // Role 1 uses the left bubble layout; any other role uses the right one. A fresh view is
        // inflated each time and convertView is not reused.
        if (message.role == 1) {
            LayoutInflater inflater = LayoutInflater.from(getContext());
            convertView = inflater.inflate(R.layout.list_message_conversation_left, parent, false);
        } else {
            LayoutInflater inflater = LayoutInflater.from(getContext());
            convertView = inflater.inflate(R.layout.list_message_conversation_right, parent, false);
        }

        final ViewHolder viewHolder = new ViewHolder(convertView);
        convertView.setTag(viewHolder);

        pDialog = new ProgressDialog(context);

        // Set the time
        viewHolder.timeText.setText(FunctionsTimezone.getFriendlyTimeString(message.creation_date));
        // Hidden by default so that only file messages with a valid "name~url" content show the
        // download button.
        viewHolder.downloadButton.setVisibility(View.GONE);
        // Type 1 is an image: content holds the image URL, which Glide loads and which a tap
        // passes to ImageActivity.
        if (message.type == 1) {
            viewHolder.orderButton.setVisibility(View.GONE);
            viewHolder.contentText.setVisibility(View.GONE);
            viewHolder.image.setVisibility(View.VISIBLE);

            Glide.with(context).load(message.content).apply(FunctionsGlobal.defaultRequestOptions()).into(viewHolder.image);

            viewHolder.image.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    String url = message.content;
                    Intent intent = new Intent(getContext(), ImageActivity.class);
                    intent.putExtra(ConstantsExtras.EXTRA_URL, url); // pack the image url as extra with the intent
                    context.startActivity(intent);
                }
            });
        } else if (message.type == 2) {
            // Type 2 is a file whose content is "name~url"; link handling is turned off so that
            // the tap listener below handles clicks.
            viewHolder.contentText.setLinksClickable(false);

            // File content is "name~url"
            final String[] contentArray = message.content.split("~");
            // For "a~b" the split gives ["a", "b"], so "a" is shown as the label. Content with no
            // "~" gives one element, and the text and buttons keep their layout defaults.
            if (contentArray.length > 1) {

                viewHolder.contentText.setText(contentArray[0].trim());
                viewHolder.contentText.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Passes the whole content so that downloadFile splits it again to get the
                        // URL and the name.
                        downloadFile(message.content);
                    }
                });

                viewHolder.downloadButton.setVisibility(View.VISIBLE);
                CustomColor.changeBackgroundColor(context, viewHolder.downloadButton);

                viewHolder.downloadButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        downloadFile(message.content);
                    }
                });
            }
        } else {
            // Any type other than 1 or 2 is shown as plain text with clickable links.
            viewHolder.contentText.setLinksClickable(true);

            // Set the text
            viewHolder.contentText.setText(message.content);

            Matcher matcher;

            // Show order
            if (message.content != null) {
                // A custom pattern is used only when the platinum layout is on, the white-label
                // flag equals 1 and an order-number label is set; the label is formatted into
                // PATTERN_ORDER_NO_CUSTOM.
                if (prefManager.getLayoutPlatinumFlag() && prefManager.getWhiteLabelFlag() == 1
                        && (prefManager.getOrderNoLabel() != null && prefManager.getOrderNoLabel().length() > 0)) {
                    Pattern pattern = Pattern.compile(String.format(Locale.getDefault(), Constants.PATTERN_ORDER_NO_CUSTOM, prefManager.getOrderNoLabel()));
                    matcher = pattern.matcher(message.content);
                } else
                    matcher = Pattern.compile(Constants.PATTERN_ORDER_NO).matcher(message.content);
                // Only the first match is used, and the whole matched text becomes the order
                // number. With no match the button is hidden.
                if (matcher.find()) {
                    final String order_no = matcher.group();

                    // Display order button
                    viewHolder.orderButton.setVisibility(View.VISIBLE);
                    viewHolder.orderButton.setText(String.format(Locale.getDefault(), context.getString(R.string.message_conversation_order), order_no));
                    viewHolder.orderButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Disabled so repeated taps cannot queue duplicate requests; openOrder
                            // and openOrderOnline re-enable it on each failure, error and
                            // completion path.
                            v.setEnabled(false);
                            openOrder(order_no, (Button) v);
                        }
                    });
                    CustomColor.changeBackgroundColor(context, viewHolder.orderButton);
                } else {
                    viewHolder.orderButton.setVisibility(View.GONE);
                }
            }
        }

        // One listener is set on both the bubble layout and the text view, so a long press on
        // either opens the same menu.
        View.OnLongClickListener onLongClickListener = new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                // The order of the labels sets the index: 0 copy, 1 forward, 2 remove, matching
                // the switch cases below.
                CharSequence colors[] = new CharSequence[]{getContext().getString(R.string.message_conversation_options_copy),
                        getContext().getString(R.string.message_conversation_options_forward), getContext().getString(R.string.message_conversation_options_remove)};

                AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
                builder.setTitle(getContext().getString(R.string.message_conversation_options_title));
                builder.setItems(colors, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                        switch (which) {
                            case 0:
                                ClipboardManager clipboard = (ClipboardManager) getContext().getSystemService(Context.CLIPBOARD_SERVICE);
                                // Copies the raw content, so a file message copies the full
                                // "name~url" string and an image message copies its URL.
                                ClipData clip = ClipData.newPlainText("TEXT", message.content);
                                clipboard.setPrimaryClip(clip);
                                Toast.makeText(getContext(), context.getString(R.string.message_conversation_options_copy_success), Toast.LENGTH_SHORT).show();
                                break;
                            case 1:
                                // Forwarding shares the raw content as plain text through the
                                // system chooser.
                                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
                                shareIntent.putExtra(Intent.EXTRA_TEXT, message.content);
                                context.startActivity(Intent.createChooser(shareIntent, context.getString(R.string.message_conversation_share_chooser)));
                                break;
                            case 2:
                                AlertDialog dialogAlert = new AlertDialog.Builder(context)
                                        .setTitle(context.getString(R.string.message_conversation_remove_title))
                                        .setMessage(context.getString(R.string.message_conversation_remove_message))
                                        .setPositiveButton(context.getString(R.string.yes), new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int whichButton) {
                                                // Removal is done by the fragment, keyed by
                                                // view_uid; this adapter's list is not changed here.
                                                conversationFragment.removeMessage(message.view_uid);
                                            }
                                        })
                                        .setNegativeButton(context.getString(R.string.cancel), null)
                                        .create();
                                dialogAlert.setOnShowListener(FunctionsGlobal.getDefaultOnShowListener(getContext(), dialogAlert));
                                dialogAlert.show();

                                break;
                        }
                    }
                });
                builder.show();

                // Returning true consumes the long press so that the click listeners on the same
                // views do not also fire.
                return true;
            }
        };
        viewHolder.messageLayout.setOnLongClickListener(onLongClickListener);
        viewHolder.contentText.setOnLongClickListener(onLongClickListener);

        return (convertView);
    }

    /**
     * Index 1 is the URL and index 0 the display name. The saved file name is the current epoch
     * millis, an underscore and the name, so "a~b" downloads b as "<millis>_a". Parts after the
     * second are ignored.
     */
    private void downloadFile(String content) {
        final String[] contentArray = content.split("~");
        if (contentArray.length > 1) {
            new DownloadFileFromUrl(getContext(), pDialog).startDownload(contentArray[1].trim(),
                    System.currentTimeMillis() + "_" + contentArray[0].trim());
        }
    }

    @Override
    public int getCount() {
        // Row count comes from the held list, not from the empty superclass list.
        return messages.size();
    }

    /**
     * Open the order
     *
     * @param orderNo Order Number
     * @param button The opened button
     */
    private void openOrder(String orderNo, Button button) {
        // Check internet connection
        if (FunctionsGlobal.isOnline((Activity) context)) {
            // Check if logged in
            if (prefManager.isLoggedIn()) {
                // Check if the activity is still running
                if (!((Activity) getContext()).isFinishing()) {
                    // Context is cast to Activity, so the adapter must be built with an Activity
                    // context. The request is sent only while that activity is not finishing.
                    openOrderOnline(orderNo, button);
                } else {
                    // Each branch that does not send a request re-enables the button itself.
                    button.setEnabled(true);
                }
            } else {
                // Show not logged in error
                Toast.makeText(getContext(), R.string.not_login_error, Toast.LENGTH_SHORT).show();
                button.setEnabled(true);
            }
        } else {
            // Set toast no connection
            Toast.makeText(getContext(), R.string.no_connection_error, Toast.LENGTH_SHORT).show();
            button.setEnabled(true);
        }
    }

    /**
     * Open the order online
     *
     * @param order_no Order Number
     * @param button The opened button
     */
    private void openOrderOnline(final String order_no, final Button button) {
        // Execute request
        strReq = new StringRequest(Request.Method.POST, ConstantsUrl.URL_OPEN_ORDER, new Response.Listener<String>() {

            @Override
            public void onResponse(String response) {

                // Log response
                Log.d(TAG, String.format("[%s][%s] %s", TAG_OPEN_ORDER, ConstantsTag.TAG_LOG_RESPONSE, response));
                try {
                    // Expects an object with a boolean error flag; a missing flag or malformed
                    // body throws JSONException and goes to the catch below.
                    JSONObject json = new JSONObject(response);

                    // Get error flag
                    boolean error = json.getBoolean(ConstantsTag.TAG_ERROR);
                    if (!error) {

                        // When the order is null nothing is opened and no message is shown; the
                        // button is still re-enabled after this block.
                        if (!json.isNull(TAG_ORDER)) {
                            JSONObject order = json.getJSONObject(TAG_ORDER);
                            int status = order.getInt(TAG_STATUS);

                            String orderId = order.getString(TAG_UNIQUE_ID);
                            // An app_type of 3 sends every order to the sell detail screen
                            // whatever its status. Otherwise status 1 goes to sell detail, 0 or 2
                            // to buyer screens, 3 to the driver view, and any other value, such as
                            // -1, shows the not-allowed toast.
                            if (getContext().getResources().getInteger(R.integer.app_type) == 3 ||
                                    status == OPEN_ORDER_SELL) {
                                Intent intent = new Intent(context, OrderSellDetailActivity.class);
                                intent.putExtra(ConstantsExtras.EXTRA_SELECTED_ORDER_ID, orderId);
                                context.startActivity(intent);
                            } else if (status == OPEN_ORDER_ALL || status == OPEN_ORDER) {
                                Intent intent;
                                // get returns the raw JSON value, so this is true only when
                                // order_status arrives as the string "1". A numeric 1 is an
                                // Integer and opens OrderDetailActivity instead of the payment
                                // check.
                                if (order.get(TAG_ORDER_STATUS).equals(String.valueOf(1))) {
                                    intent = new Intent(context, OrderCheckPaymentActivity.class);
                                } else {
                                    intent = new Intent(context, OrderDetailActivity.class);
                                }
                                intent.putExtra(ConstantsExtras.EXTRA_SELECTED_ORDER_ID, orderId);
                                context.startActivity(intent);
                            } else if (status == OPEN_ORDER_DRIVER) {
                                Intent intent = new Intent(context, OrderDetailActivity.class);
                                intent.putExtra(ConstantsExtras.EXTRA_SELECTED_ORDER_ID, orderId);
                                // Same detail screen as for buyers, with the driver flag set to 1
                                // in the extras.
                                intent.putExtra(ConstantsExtras.EXTRA_DRIVER_FLAG, 1);
                                context.startActivity(intent);
                            } else {
                                Toast.makeText(getContext(), context.getString(R.string.message_conversation_order_not_allowed), Toast.LENGTH_SHORT).show();
                            }
                        }
                    } else {
                        // Get error message
                        String errorMsg = json.getString(ConstantsTag.TAG_ERROR_MESSAGE);
                        // Log error message
                        Log.e(TAG, String.format("[%s][%s] %s", TAG_OPEN_ORDER, ConstantsTag.TAG_LOG_ERROR, errorMsg));
                        // Show toast error message
                        Toast.makeText(getContext(), errorMsg, Toast.LENGTH_SHORT).show();
                    }

                    // Change button back to enabled
                    button.setEnabled(true);
                } catch (JSONException e) {
                    // A parse failure is only printed, with no toast, and the button is re-enabled
                    // so the user can retry.
                    e.printStackTrace();
                    // Change button back to enabled
                    button.setEnabled(true);
                }
            }
        }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                // A network or server error is logged but not shown to the user; re-enabling the
                // button allows a retry.
                Log.e(TAG, String.format("[%s][%s] %s", TAG_OPEN_ORDER, ConstantsTag.TAG_LOG_ERROR, error.getMessage()));
                button.setEnabled(true);
            }
        }) {

            @Override
            protected Map<String, String> getParams() {
                // Form body: user token, interface language and the order number matched from the
                // message text.
                Map<String, String> params = new HashMap<>();
                params.put(ConstantsTag.TAG_TOKEN, prefManager.getUserToken());
                params.put(ConstantsTag.TAG_HL, prefManager.getLanguage());
                params.put(TAG_ORDER_NO, order_no);

                return params;
            }
        };

        // Adding request to request queue
        AppController.getInstance().addToRequestQueue(strReq, TAG_OPEN_ORDER);
    }
}
