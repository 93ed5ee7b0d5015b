/*
 * Parses chat thread headers, each naming the two parties, the last message and an unread count.
 * The plain source reads flat fields and, when the sender is an app, a nested app object. The
 * admin source takes the party ids from the view uid keys, and takes the last content, date and
 * role from a nested message object that Message parses. Both factories append to a list supplied
 * by the caller and return that same list, so repeated calls add to earlier results.
 */
package com.renberel.kiospasjambi.model;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MessageHeader {

    /**
     * Selectors for the constructor; any other value leaves every field unset.
     */
    public static final int FROM_MESSAGE_HEADER = 0;
    public static final int FROM_MESSAGE_HEADER_ADMIN = 1;

    /**
     * These hold the same role and type values as Message; parsing compares from_type against
     * TYPE_APP.
     */
    public static final int ROLE_TO = 0;
    public static final int ROLE_FROM = 1;

    public static final int TYPE_USER = 0;
    public static final int TYPE_APP = 1;
    public static final int TYPE_LOGIN_USER = 2;

    private static final String TAG_TO_ID = "to_id";
    private static final String TAG_TO_TYPE = "to_type";
    private static final String TAG_TO_NAME = "to_name";
    private static final String TAG_TO_IMAGE = "to_image";
    private static final String TAG_LAST_DATE = "last_date";
    private static final String TAG_LAST_CONTENT = "last_content";
    private static final String TAG_FROM_ID = "from_id";
    private static final String TAG_FROM_TYPE = "from_type";
    private static final String TAG_FROM_NAME = "from_name";
    private static final String TAG_FROM_IMAGE = "from_image";
    private static final String TAG_UNREAD = "unread";
    private static final String TAG_ROLE = "role";
    private static final String TAG_IS_ADMIN = "is_admin";
    private static final String TAG_APP = "app";
    private static final String TAG_TO_VIEW_UID = "to_view_uid";
    private static final String TAG_FROM_VIEW_UID = "from_view_uid";
    private static final String TAG_MESSAGE = "message";

    private static final String TAG_LAST_UPDATE_DATE = "last_update_date";



    public String to_id;
    public String to_name;
    public String to_image;
    public int to_type;
    public String last_date;
    public String last_content;
    public String from_id;
    public String from_name;
    public String from_image;
    public int from_type;
    public int is_admin;
    public int unread;
    public int role;

    /**
     * Set only by the plain header source, when from_type is TYPE_APP and the app key holds a
     * value; otherwise null.
     */
    public App app;

    public MessageHeader(JSONObject object, int from) {
        switch (from) {
            case FROM_MESSAGE_HEADER: {
                try {
                    this.to_id = object.isNull(TAG_TO_ID) ? null : object.getString(TAG_TO_ID);
                    this.to_type = object.isNull(TAG_TO_TYPE) ? 0 : object.getInt(TAG_TO_TYPE);
                    this.to_name = object.isNull(TAG_TO_NAME) ? null : object.getString(TAG_TO_NAME);
                    this.to_image = object.isNull(TAG_TO_IMAGE) ? null : object.getString(TAG_TO_IMAGE);
                    this.last_date = object.isNull(TAG_LAST_DATE) ? null : object.getString(TAG_LAST_DATE);
                    this.last_content = object.isNull(TAG_LAST_CONTENT) ? null : object.getString(TAG_LAST_CONTENT);
                    this.from_id = object.isNull(TAG_FROM_ID) ? null : object.getString(TAG_FROM_ID);
                    this.from_type = object.isNull(TAG_FROM_TYPE) ? 0 : object.getInt(TAG_FROM_TYPE);
                    this.from_name = object.isNull(TAG_FROM_NAME) ? null : object.getString(TAG_FROM_NAME);
                    this.from_image = object.isNull(TAG_FROM_IMAGE) ? null : object.getString(TAG_FROM_IMAGE);
                    this.unread = object.isNull(TAG_UNREAD) ? 0 : object.getInt(TAG_UNREAD);
                    this.role = object.isNull(TAG_ROLE) ? 0 : object.getInt(TAG_ROLE);
                    this.is_admin = object.isNull(TAG_IS_ADMIN) ? 0 : object.getInt(TAG_IS_ADMIN);

                    // from_type is parsed above, before this check, so the order of these reads
                    // matters. An app key sent with a non-app sender is ignored.
                    if (
                            from_type == TYPE_APP &&
                            !object.isNull(TAG_APP)) {
                        // getJSONObject throws if app is not an object; the catch then leaves app
                        // null, and every field assigned above keeps its value.
                        this.app = new App(object.getJSONObject(TAG_APP), 17);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                break;
            }

            case FROM_MESSAGE_HEADER_ADMIN: {
                try {
                    // This source fills to_id from to_view_uid and from_id from from_view_uid, so
                    // both fields hold view uids rather than the id keys the plain source reads.
                    this.to_id = object.isNull(TAG_TO_VIEW_UID) ? null : object.getString(TAG_TO_VIEW_UID);
                    this.to_type = object.isNull(TAG_TO_TYPE) ? 0 : object.getInt(TAG_TO_TYPE);
                    this.to_name = object.isNull(TAG_TO_NAME) ? null : object.getString(TAG_TO_NAME);
                    this.to_image = object.isNull(TAG_TO_IMAGE) ? null : object.getString(TAG_TO_IMAGE);
                    this.from_id = object.isNull(TAG_FROM_VIEW_UID) ? null : object.getString(TAG_FROM_VIEW_UID);
                    this.from_type = object.isNull(TAG_FROM_TYPE) ? 0 : object.getInt(TAG_FROM_TYPE);
                    this.from_name = object.isNull(TAG_FROM_NAME) ? null : object.getString(TAG_FROM_NAME);
                    this.from_image = object.isNull(TAG_FROM_IMAGE) ? null : object.getString(TAG_FROM_IMAGE);
                    this.unread = object.isNull(TAG_UNREAD) ? 0 : object.getInt(TAG_UNREAD);

                    // The message key is required. getJSONObject throws when it is absent or null,
                    // and the catch then leaves last_content, last_date and role unset, with
                    // is_admin still 0 because is_admin is read afterwards.
                    Message message = new Message(object.getJSONObject(TAG_MESSAGE), Message.FROM_MESSAGE_HEADER_ADMIN);
                    // The last content, date and role all come from the nested message, which the
                    // Message admin source parses without reading type or view_uid.
                    this.last_content = message.content;
                    this.last_date = message.creation_date;
                    this.role = message.role;

                    this.is_admin = object.isNull(TAG_IS_ADMIN) ? 0 : object.getInt(TAG_IS_ADMIN);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                break;
            }
        }
    }

    public static ArrayList<MessageHeader> fromJsonMessageHeader(ArrayList<MessageHeader> newArray, JSONArray array) {
        int length = array.length();

        for (int i = 0; i < length; i++) {
            try {
                // Elements that are not JSON objects are skipped with a printed error. The rest
                // are appended after whatever the list already holds, in input order.
                newArray.add(new MessageHeader(array.getJSONObject(i), MessageHeader.FROM_MESSAGE_HEADER));

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return newArray;
    }

    public static ArrayList<MessageHeader> fromJsonMessageHeaderAdmin(ArrayList<MessageHeader> newArray, JSONArray array) {
        int length = array.length();

        for (int i = 0; i < length; i++) {
            try {
                // Works like fromJsonMessageHeader but uses the admin source, so each element
                // needs a nested message object for its last message fields.
                newArray.add(new MessageHeader(array.getJSONObject(i), MessageHeader.FROM_MESSAGE_HEADER_ADMIN));

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return newArray;
    }
}
