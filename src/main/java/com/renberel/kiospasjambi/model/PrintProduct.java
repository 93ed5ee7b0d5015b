/*
 * Converts JSON product rows into PrintProduct objects through fromJsonPrintProduct, one per array
 * element in order. quantity is parsed as an int, but price and total_line stay Strings. Nothing
 * here computes total_line from price and quantity or checks one against the other.
 */
package com.renberel.kiospasjambi.model;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PrintProduct {

    private static final String TAG_TITLE = "title";
    private static final String TAG_QUANTITY = "quantity";
    private static final String TAG_PRICE = "price";
    private static final String TAG_TOTAL_LINE = "total_line";
    public static final int FROM_PRODUCT = 0;

    public String title;
    public int quantity;
    public String price;
    public String total_line;

    /**
     * Only FROM_PRODUCT parses. A non-numeric quantity throws and stops the parse before price and
     * total_line are read.
     */
    public PrintProduct(JSONObject object, int from) {
        switch (from){
            case FROM_PRODUCT:
                try {
                    this.title = (object.isNull(TAG_TITLE) ? null : object.getString(TAG_TITLE));
                    this.quantity = (object.isNull(TAG_QUANTITY) ? 0 : object.getInt(TAG_QUANTITY));
                    this.price = (object.isNull(TAG_PRICE) ? null : object.getString(TAG_PRICE));
                    this.total_line = (object.isNull(TAG_TOTAL_LINE) ? null : object.getString(TAG_TOTAL_LINE));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                break;
        }


    }

    public static ArrayList<PrintProduct> fromJsonPrintProduct(JSONArray jsonObjects) {
        ArrayList<PrintProduct> products = new ArrayList<PrintProduct>();
        for (int i = 0; i < jsonObjects.length(); i++) {
            PrintProduct data = null;
            try {
                data = new PrintProduct(jsonObjects.getJSONObject(i),FROM_PRODUCT);
                products.add(data);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return products;
    }
}
