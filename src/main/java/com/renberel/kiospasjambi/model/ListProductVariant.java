/*
 * Builds product variant entries (name, price, quantity) from JSON for two sources, which differ
 * only in whether unique_id is read. Both factories walk a JSONArray and skip any element that is
 * not a JSON object, printing its error. The list keeps the input order but can be shorter than
 * the array.
 */
package com.renberel.kiospasjambi.model;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ListProductVariant {
    // region static variables
    public final static int FROM_MY_LIST_UPDATE = 0;
    public final static int FROM_ITEM_VIEW = 1;
    // endregion

    // region variables
    private static final String TAG_UNIQUE_ID = "unique_id";
    private static final String TAG_VIEW_UID = "view_uid";
    private static final String TAG_NAME = "name";
    private static final String TAG_PRICE = "price";
    private static final String TAG_QUANTITY = "quantity";

    /**
     * No code in this class sets qty, so it starts at 0 for both sources.
     */
    public int qty;
    public String unique_id;
    public String view_uid;
    public String name;
    public int price;
    public int quantity;
    // endregion

    public ListProductVariant(JSONObject object, int from) {
        // A from value other than the two constants leaves every field at its default.
        switch (from) {
            case FROM_MY_LIST_UPDATE: {
                try {
                    // A missing or null key gives null for strings and 0 for price and quantity. A
                    // value getInt cannot convert throws, and the catch leaves the remaining
                    // fields at their defaults.
                    this.unique_id = object.isNull(TAG_UNIQUE_ID) ? null : object.getString(TAG_UNIQUE_ID);
                    this.view_uid = object.isNull(TAG_VIEW_UID) ? null : object.getString(TAG_VIEW_UID);
                    this.name = object.isNull(TAG_NAME) ? null : object.getString(TAG_NAME);
                    this.price = object.isNull(TAG_PRICE) ? 0 : object.getInt(TAG_PRICE);
                    this.quantity = object.isNull(TAG_QUANTITY) ? 0 : object.getInt(TAG_QUANTITY);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                break;
            }

            case FROM_ITEM_VIEW: {
                try {
                    // This source does not read unique_id, so it stays null.
                    this.view_uid = object.isNull(TAG_VIEW_UID) ? null : object.getString(TAG_VIEW_UID);
                    this.name = object.isNull(TAG_NAME) ? null : object.getString(TAG_NAME);
                    this.price = object.isNull(TAG_PRICE) ? 0 : object.getInt(TAG_PRICE);
                    this.quantity = object.isNull(TAG_QUANTITY) ? 0 : object.getInt(TAG_QUANTITY);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                break;
            }


        }
    }

    public static ArrayList<ListProductVariant> fromJsonMyListUpdate(JSONArray array) {
        int length = array.length();
        ArrayList<ListProductVariant> newArray = new ArrayList<>();

        // An empty array returns an empty list; a null array throws NullPointerException at
        // length().
        for (int i = 0; i < length; i++) {
            try {
                newArray.add(new ListProductVariant(array.getJSONObject(i), ListProductVariant.FROM_MY_LIST_UPDATE));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return newArray;
    }

    public static ArrayList<ListProductVariant> fromJsonItemView(JSONArray array) {
        int length = array.length();
        ArrayList<ListProductVariant> newArray = new ArrayList<>();

        for (int i = 0; i < length; i++) {
            try {
                newArray.add(new ListProductVariant(array.getJSONObject(i), ListProductVariant.FROM_ITEM_VIEW));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return newArray;
    }
}
