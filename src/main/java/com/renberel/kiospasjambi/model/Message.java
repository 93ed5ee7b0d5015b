/*
 * Parses chat messages from JSON. The conversation source reads content, date, role, type and
 * view_uid; the admin header source reads only content, date and role, and its result supplies a
 * header's last message. fromJsonMessageConversation adds the parsed messages to a list the caller
 * owns.
 */
package com.renberel.kiospasjambi.model;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Message {

    /**
     * ROLE_TO is also what a missing role parses to, since the default is 0.
     */
    public static final int ROLE_TO = 0;
    public static final int ROLE_FROM = 1;
    public static final int FROM_MESSAGE_CONVERSATION = 0;
    public static final int FROM_MESSAGE_HEADER_ADMIN = 1;
    public static final int MSG_MESSAGE = 0;
    public static final int MSG_IMAGE = 1;
    public static final int MSG_FILE = 2;

    public static final int TYPE_USER = 0;
    public static final int TYPE_APP = 1;
    public static final int TYPE_LOGIN_USER = 2;

    private static final String TAG_CONTENT = "content";
    private static final String TAG_CREATION_DATE = "creation_date";
    private static final String TAG_ROLE = "role";
    private static final String TAG_TYPE = "type";
    private static final String TAG_VIEW_UID = "view_uid";

    public String content;
    public String creation_date;
    public String view_uid;
    public int role;
    public int type;

    public Message(JSONObject object, int from) {
        switch (from) {
            case FROM_MESSAGE_CONVERSATION: {
                try {
                    this.content = object.isNull(TAG_CONTENT) ? null : object.getString(TAG_CONTENT);
                    this.creation_date = object.isNull(TAG_CREATION_DATE) ? null : object.getString(TAG_CREATION_DATE);
                    this.role = object.isNull(TAG_ROLE) ? 0 : object.getInt(TAG_ROLE);
                    this.type = object.isNull(TAG_TYPE) ? TYPE_USER : object.getInt(TAG_TYPE);
                    this.view_uid = object.isNull(TAG_VIEW_UID) ? null : object.getString(TAG_VIEW_UID);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                break;
            }
            case FROM_MESSAGE_HEADER_ADMIN: {
                try {
                    this.content = object.isNull(TAG_CONTENT) ? null : object.getString(TAG_CONTENT);
                    this.creation_date = object.isNull(TAG_CREATION_DATE) ? null : object.getString(TAG_CREATION_DATE);
                    // This source does not read type or view_uid, so they stay 0 (TYPE_USER) and
                    // null.
                    this.role = object.isNull(TAG_ROLE) ? 0 : object.getInt(TAG_ROLE);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                break;
            }
        }
    }

    public static ArrayList<Message> fromJsonMessageConversation(JSONArray array, ArrayList<Message> newArray) {
        int length = array.length();

        for (int i = 0; i < length; i++) {
            try {

                // Each message is inserted at index 0, so the batch ends up reversed and ahead of
                // what the list already holds. Example: input [a, b, c] added to [x] gives [c, b,
                // a, x]. The same list that was passed in is returned.
                newArray.add(0, new Message(array.getJSONObject(i), Message.FROM_MESSAGE_CONVERSATION));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return newArray;
    }
}
