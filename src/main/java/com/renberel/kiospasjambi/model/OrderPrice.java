/*
 * Turns a JSON array of price entries into OrderPrice records, each holding a type, label, format
 * string and integer price. fromJsonOrderPrice builds one record per element with FROM_PRICES.
 * Every key is optional, defaulting to null or 0.
 */
package com.renberel.kiospasjambi.model;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class OrderPrice {
    private static final String TAG_TYPE = "type";
    private static final String TAG_LABEL = "label";
    private static final String TAG_FORMAT = "format";
    private static final String TAG_PRICE = "price";
    public static final int FROM_PRICES = 0;
    public String type;
    public String label;
    public String format;
    public int price;

    /**
     * Any from value other than FROM_PRICES leaves all fields null or 0. Each field is
     * null-guarded, so a JSONException here comes from a value of the wrong type, such as a
     * non-numeric price, and it stops the remaining assignments.
     */
    public OrderPrice(JSONObject object, int from) {
        switch (from) {
            case FROM_PRICES:
                try {
                    this.type = (object.isNull(TAG_TYPE) ? null : object.getString(TAG_TYPE));
                    this.label = (object.isNull(TAG_LABEL) ? null : object.getString(TAG_LABEL));
                    this.format = (object.isNull(TAG_FORMAT) ? null : object.getString(TAG_FORMAT));
                    this.price = (object.isNull(TAG_PRICE) ? 0 : object.getInt(TAG_PRICE));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                break;
        }
    }

    public static ArrayList<OrderPrice> fromJsonOrderPrice(JSONArray jsonObjects) {
        ArrayList<OrderPrice> orders = new ArrayList<OrderPrice>();
        for (int i = 0; i < jsonObjects.length(); i++) {
            OrderPrice data = null;
            try {
                data = new OrderPrice(jsonObjects.getJSONObject(i), FROM_PRICES);
                orders.add(data);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return orders;
    }
}
