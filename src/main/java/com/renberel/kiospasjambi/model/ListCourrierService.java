/*
 * Parses courier service options from JSON and keeps their prices adjustable on the client. Both
 * factories build a list from a JSONArray; with the item view source each entry also keeps its
 * parsed price in originalPrice and gets a starting qty. updateOriginalPrice and
 * fromJsonItemViewUpdateAdjustment then work on that same list: the first puts every price back to
 * its original, and the second overwrites the price of each entry whose view_uid matches a new
 * JSON entry.
 */
package com.renberel.kiospasjambi.model;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ListCourrierService {
    // region static variables
    public static final int FROM_MY_LIST_UPDATE = 0;
    public static final int FROM_ITEM_VIEW = 1;
    // endregion

    // region variables
    private static final String TAG_UNIQUE_ID = "unique_id";
    private static final String TAG_VIEW_UID = "view_uid";
    private static final String TAG_NAME = "name";
    private static final String TAG_PRICE = "price";
    private static final String TAG_REQUIRED = "required";
    private static final String TAG_MAX_QTY = "max_qty";
    private static final String TAG_EXCLUDE_REGION = "exclude_region";

    /**
     * Price as first parsed by the item view source. Only updateOriginalPrice copies it back, and
     * adjustments never change it; it stays 0 for the my-list-update source.
     */
    public int originalPrice;
    public int qty;
    public String unique_id;
    public String view_uid;
    public String name;
    public int price;
    public int required;
    public int max_qty, exclude_region;
    // endregion

    public ListCourrierService(JSONObject object, int from) {
        switch (from) {
            case FROM_MY_LIST_UPDATE: {
                try {
                    this.unique_id = object.isNull(TAG_UNIQUE_ID) ? null : object.getString(TAG_UNIQUE_ID);
                    this.view_uid = object.isNull(TAG_VIEW_UID) ? null : object.getString(TAG_VIEW_UID);
                    this.name = object.isNull(TAG_NAME) ? null : object.getString(TAG_NAME);
                    this.price = object.isNull(TAG_PRICE) ? 0 : object.getInt(TAG_PRICE);
                    this.required = object.isNull(TAG_REQUIRED) ? 0 : object.getInt(TAG_REQUIRED);
                    // A missing or null max_qty defaults to 1 rather than 0, unlike the other int
                    // fields.
                    this.max_qty = object.isNull(TAG_MAX_QTY) ? 1 : object.getInt(TAG_MAX_QTY);
                    this.exclude_region = object.isNull(TAG_EXCLUDE_REGION) ? 0 : object.getInt(TAG_EXCLUDE_REGION);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                break;
            }

            // Unlike the my-list-update source, this one does not read unique_id or
            // exclude_region.
            case FROM_ITEM_VIEW: {
                try {
                    this.view_uid = object.isNull(TAG_VIEW_UID) ? null : object.getString(TAG_VIEW_UID);
                    this.name = object.isNull(TAG_NAME) ? null : object.getString(TAG_NAME);
                    this.price = object.isNull(TAG_PRICE) ? 0 : object.getInt(TAG_PRICE);
                    this.originalPrice = this.price;
                    this.required = object.isNull(TAG_REQUIRED) ? 0 : object.getInt(TAG_REQUIRED);
                    this.max_qty = object.isNull(TAG_MAX_QTY) ? 1 : object.getInt(TAG_MAX_QTY);
                    // Required services start selected with qty 1 and all others with 0. This runs
                    // after required is parsed, so a missing required value gives qty 0.
                    this.qty = this.required == 1 ? 1 : 0;
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                break;
            }
        }
    }

    public static ArrayList<ListCourrierService> fromJsonMyListUpdate(JSONArray array) {
        int length = array.length();
        ArrayList<ListCourrierService> newArray = new ArrayList<>();

        for (int i = 0; i < length; i++) {
            try {
                newArray.add(new ListCourrierService(array.getJSONObject(i), ListCourrierService.FROM_MY_LIST_UPDATE));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return newArray;
    }

    public static ArrayList<ListCourrierService> fromJsonItemView(JSONArray array) {
        int length = array.length();
        ArrayList<ListCourrierService> newArray = new ArrayList<>();

        for (int i = 0; i < length; i++) {
            try {
                newArray.add(new ListCourrierService(array.getJSONObject(i), ListCourrierService.FROM_ITEM_VIEW));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return newArray;
    }

    /**
     * Undoes earlier adjustments. Call it before fromJsonItemViewUpdateAdjustment, so that entries
     * missing from the new data return to their original price instead of keeping a stale adjusted
     * one.
     */
    public static void updateOriginalPrice(ArrayList<ListCourrierService> array) {
        for (ListCourrierService listCourrierService : array) {
            listCourrierService.price = listCourrierService.originalPrice;
        }
    }

    /**
     * Each JSON entry is parsed with the item view source, and its price is copied to every list
     * entry with the same view_uid; originalPrice is left alone. Example: an entry parsed at 5000
     * and adjusted by data giving 7000 shows price 7000 while originalPrice stays 5000. If data
     * holds the same view_uid twice, the later entry wins.
     */
    public static void fromJsonItemViewUpdateAdjustment(ArrayList<ListCourrierService> array, JSONArray data) {
        int length = data.length();

        for (int i = 0; i < length; i++) {
            try {
                ListCourrierService newData = new ListCourrierService(data.getJSONObject(i), ListCourrierService.FROM_ITEM_VIEW);

                for (ListCourrierService listCourrierService : array) {
                    if (listCourrierService.view_uid.equals(newData.view_uid)) {
                        listCourrierService.price = newData.price;
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }
}
