/*
 * Turns JSON objects from the server into price tier entries, each with a greater_than threshold
 * and a price. Each static factory walks a JSONArray and calls the constructor with a source
 * constant that decides which keys are read. An object that cannot be read is skipped and its
 * error printed, so the returned list can be shorter than the input.
 */
package com.renberel.kiospasjambi.model;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ListCourrierPrice {
    // region static variables
    public static final int FROM_MY_LIST_UPDATE = 0;
    public static final int FROM_ITEM_VIEW = 1;
    // endregion

    // region variables
    private static final String TAG_UNIQUE_ID = "unique_id";
    private static final String TAG_VIEW_UID = "view_uid";
    private static final String TAG_GREATER_THAN = "greater_than";
    private static final String TAG_PRICE = "price";


    public String unique_id;
    public String view_uid;
    public int greater_than, price;
    // endregion

    public ListCourrierPrice(JSONObject object, int from) {
        switch (from) {
            case FROM_MY_LIST_UPDATE: {
                try {
                    // isNull is true both for an absent key and for an explicit JSON null, so
                    // either case gives null here and 0 for the int fields below. A value getInt
                    // cannot convert throws, and every field after it keeps its default.
                    this.unique_id = object.isNull(TAG_UNIQUE_ID) ? null : object.getString(TAG_UNIQUE_ID);
                    this.view_uid = object.isNull(TAG_VIEW_UID) ? null : object.getString(TAG_VIEW_UID);
                    this.greater_than = object.isNull(TAG_GREATER_THAN) ? 0 : object.getInt(TAG_GREATER_THAN);
                    this.price = object.isNull(TAG_PRICE) ? 0 : object.getInt(TAG_PRICE);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                break;
            }

            case FROM_ITEM_VIEW: {
                try {
                    // This source reads only the threshold and the price, so unique_id and
                    // view_uid stay null.
                    this.greater_than = object.isNull(TAG_GREATER_THAN) ? 0 : object.getInt(TAG_GREATER_THAN);
                    this.price = object.isNull(TAG_PRICE) ? 0 : object.getInt(TAG_PRICE);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                break;
            }
        }
    }

    public static ArrayList<ListCourrierPrice> fromJsonMyListUpdate(JSONArray array) {
        int length = array.length();
        ArrayList<ListCourrierPrice> newArray = new ArrayList<>();

        for (int i = 0; i < length; i++) {
            try {
                // getJSONObject throws when element i is not an object, so that element is dropped
                // and the loop carries on; an empty array gives an empty list.
                newArray.add(new ListCourrierPrice(array.getJSONObject(i), FROM_MY_LIST_UPDATE));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return newArray;
    }

    public static ArrayList<ListCourrierPrice> fromJsonItemView(JSONArray array) {
        int length = array.length();
        ArrayList<ListCourrierPrice> newArray = new ArrayList<>();

        for (int i = 0; i < length; i++) {
            try {
                newArray.add(new ListCourrierPrice(array.getJSONObject(i), FROM_ITEM_VIEW));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return newArray;
    }
}
