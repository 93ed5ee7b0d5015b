/*
 * Parses discussion entries from JSON into holders for either an item's discussion or an account's
 * discussion list. Both contexts read the same keys. view_uid, photo and name are read without
 * null checks, then comment, type, creation_date and the list_ fields are read with them. Two
 * static helpers turn a JSONArray into a list, one helper per context.
 */
package com.renberel.kiospasjambi.model;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Discussion {

    // From Item Discussion
    private static final String TAG_VIEW_UID = "view_uid", TAG_PHOTO = "photo", TAG_NAME = "name",
            TAG_COMMENT = "comment", TAG_TYPE = "type", TAG_CREATION_DATE = "creation_date";


    // From Account Discussion
    private static final String TAG_LIST_TITLE = "list_title", TAG_LIST_IMAGE = "list_image",
            TAG_LIST_VIEW_UID = "list_view_uid";


    public static final int FROM_ITEM_DISCUSSION = 0,
                            FROM_ACCOUNT_DISCUSSION = 1;

    /**
     * Named values for type. A missing type key defaults to 0, which equals TYPE_USER.
     */
    public static final int TYPE_USER = 0, TYPE_APP = 1;

    public String view_uid, photo, name, comment, creation_date;
    public int type;

    // For Account
    public String list_title, list_image, list_view_uid;

    /**
     * The two branches are identical. The context code matters only in that any other code leaves
     * every string null and type 0.
     */
    public Discussion(JSONObject obj, int from) {
        if(from == FROM_ITEM_DISCUSSION) {
            try {
                // These three reads use getString without isNull. A missing key throws, the catch
                // below prints it, and every later field stays null or 0.
                this.view_uid = obj.getString(TAG_VIEW_UID);
                this.photo = obj.getString(TAG_PHOTO);
                this.name = obj.getString(TAG_NAME);
                this.comment = obj.isNull(TAG_COMMENT)? null : obj.getString(TAG_COMMENT);
                this.type = obj.isNull(TAG_TYPE)? 0 : obj.getInt(TAG_TYPE);
                this.creation_date = obj.isNull(TAG_CREATION_DATE)? null : obj.getString(TAG_CREATION_DATE);
                // The list_ keys are read in the item context too. They stay null there unless the
                // JSON includes them.
                this.list_title = obj.isNull(TAG_LIST_TITLE)? null : obj.getString(TAG_LIST_TITLE);
                this.list_image = obj.isNull(TAG_LIST_IMAGE)? null : obj.getString(TAG_LIST_IMAGE);
                this.list_view_uid = obj.isNull(TAG_LIST_VIEW_UID)? null : obj.getString(TAG_LIST_VIEW_UID);

            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else if(from == FROM_ACCOUNT_DISCUSSION) {
            try {
                this.view_uid = obj.getString(TAG_VIEW_UID);
                this.photo = obj.getString(TAG_PHOTO);
                this.name = obj.getString(TAG_NAME);
                this.comment = obj.isNull(TAG_COMMENT)? null : obj.getString(TAG_COMMENT);
                this.type = obj.isNull(TAG_TYPE)? 0 : obj.getInt(TAG_TYPE);
                this.creation_date = obj.isNull(TAG_CREATION_DATE)? null : obj.getString(TAG_CREATION_DATE);
                this.list_title = obj.isNull(TAG_LIST_TITLE)? null : obj.getString(TAG_LIST_TITLE);
                this.list_image = obj.isNull(TAG_LIST_IMAGE)? null : obj.getString(TAG_LIST_IMAGE);
                this.list_view_uid = obj.isNull(TAG_LIST_VIEW_UID)? null : obj.getString(TAG_LIST_VIEW_UID);

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Mendapatkan info diskusi
     * @param array data diskusi
     * @return array diskusi
     */
    public static ArrayList<Discussion> fromItemDiscussion(JSONArray array) {

        // Elements are parsed in array order. An element that is not a JSON object is skipped, and
        // an empty array gives an empty list.
        ArrayList<Discussion> mArrayList = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) {
            try {
                Discussion mDiscussion = new Discussion(array.getJSONObject(i), FROM_ITEM_DISCUSSION);
                mArrayList.add(mDiscussion);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return mArrayList;

    }

    /**
     * Same loop as fromItemDiscussion, but in the account context.
     */
    public static ArrayList<Discussion> fromAccountDiscussion(JSONArray array) {

        ArrayList<Discussion> mArrayList = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) {
            try {
                Discussion mDiscussion = new Discussion(array.getJSONObject(i), FROM_ACCOUNT_DISCUSSION);
                mArrayList.add(mDiscussion);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return mArrayList;

    }
}
