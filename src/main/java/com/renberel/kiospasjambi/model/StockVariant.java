/*
 * Reads a stock variant's view_uid, name, price and quantity from JSON, either for one object or
 * for a whole array.
 */
package com.renberel.kiospasjambi.model;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class StockVariant {

    public String view_uid,
            name;

    public int quantity,
            price;

    private static final String TAG_VIEW_UID = "view_uid";
    private static final String TAG_NAME = "name";
    private static final String TAG_PRICE = "price";
    private static final String TAG_QUANTITY = "quantity";

    /**
     * Missing or null strings become null and missing or null numbers become 0. price is read
     * before quantity, so a non-numeric price makes getInt throw and leaves quantity at 0 as well.
     */
    public StockVariant(JSONObject object){
        try {
            this.view_uid = !object.isNull(TAG_VIEW_UID) ? object.getString(TAG_VIEW_UID) : null;
            this.name = !object.isNull(TAG_NAME) ? object.getString(TAG_NAME) : null;
            this.price = !object.isNull(TAG_PRICE) ? object.getInt(TAG_PRICE) : 0;
            this.quantity = !object.isNull(TAG_QUANTITY) ? object.getInt(TAG_QUANTITY) : 0;

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Elements that are not JSON objects are skipped, so the list may be shorter than the array;
     * an empty array gives an empty list.
     */
    public static ArrayList<StockVariant> fromJsonStockVariant(JSONArray jsonObjects){
        ArrayList<StockVariant> items = new ArrayList<>();
        for (int i=0; i<jsonObjects.length(); i++){
            try {
                items.add(new StockVariant(jsonObjects.getJSONObject(i)));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return items;
    }

}
