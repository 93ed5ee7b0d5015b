/*
 * Converts JSON label and price pairs into PrintPrice rows through fromJsonPrintPrice, one per
 * array element in order. price is held as a String, so no numeric parsing happens here.
 */
package com.renberel.kiospasjambi.model;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PrintPrice {

    private static final String TAG_LABEL = "label";
    private static final String TAG_PRICE = "price";
    public static final int FROM_PRICE = 0;

    public String label;
    public String price;

    /**
     * Only FROM_PRICE triggers parsing. Both keys are optional and default to null.
     */
    public PrintPrice(JSONObject object, int from) {
        switch (from){
            case FROM_PRICE:
                try {
                    this.label = (object.isNull(TAG_LABEL) ? null : object.getString(TAG_LABEL));
                    this.price = (object.isNull(TAG_PRICE) ? null : object.getString(TAG_PRICE));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                break;
        }


    }

    public static ArrayList<PrintPrice> fromJsonPrintPrice(JSONArray jsonObjects) {
        ArrayList<PrintPrice> prices = new ArrayList<PrintPrice>();
        for (int i = 0; i < jsonObjects.length(); i++) {
            PrintPrice data = null;
            try {
                data = new PrintPrice(jsonObjects.getJSONObject(i),FROM_PRICE);
                prices.add(data);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return prices;
    }
}
