/*
 * Parses discount entries from JSON in one of two contexts, chosen by a code passed to the
 * constructor. Both contexts read the identity, category, type, style, value, price bounds,
 * quantity and end date. The partner-info context also reads currency. The discount-view context
 * instead reads payment_type, start_date and max_use. Missing or JSON-null keys fall back to
 * defaults rather than failing, and the static helper turns a JSON array into a list of
 * partner-info entries.
 */
package com.renberel.kiospasjambi.model;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Discount {

    // ======================
    // TAG FOR ALL
    // ======================
    private static final String TAG_UNIQUE_ID = "unique_id", TAG_TYPE = "type", TAG_CODE = "code",
            TAG_CATEGORY = "category", TAG_STYLE = "style", TAG_VALUE = "value",
            TAG_MIN_PRICE = "min_price", TAG_MAX_PRICE = "max_price", TAG_QUANTITY = "quantity",
            TAG_CURRENCY = "currency", TAG_END_DATE = "end_date";


    // ======================
    // TAG FOR DISCOUNT VIEW
    // ======================
    private static final String 	    TAG_MAX_USE = "max_use", TAG_START_DATE = "start_date",
            TAG_PAYMENT_TYPE = "payment_type";


    /**
     * Any other code leaves every field at its Java default.
     */
    public static final int FROM_PARTNER_INFO_DISCOUNT = 0, FROM_DISCOUNT_VIEW = 1;

    public String unique_id, code, end_date, currency, start_date;
    /**
     * An int that is not read stays 0, unless a branch supplies its own default.
     */
    public int max_price, min_price, type, value, category, style, quantity, max_use, payment_type;


    public Discount(JSONObject obj, int from) {
        if(from == FROM_PARTNER_INFO_DISCOUNT) {
            try {
                unique_id = obj.isNull(TAG_UNIQUE_ID) ? null : obj.getString(TAG_UNIQUE_ID);
                code = obj.isNull(TAG_CODE) ? null : obj.getString(TAG_CODE);
                category = obj.isNull(TAG_CATEGORY) ? 0 : obj.getInt(TAG_CATEGORY);
                type = obj.isNull(TAG_TYPE) ? 0 : obj.getInt(TAG_TYPE);
                style = obj.isNull(TAG_STYLE) ? 0 : obj.getInt(TAG_STYLE);
                value = obj.isNull(TAG_VALUE) ? 0 : obj.getInt(TAG_VALUE);
                min_price = obj.isNull(TAG_MIN_PRICE) ? 0 : obj.getInt(TAG_MIN_PRICE);
                max_price = obj.isNull(TAG_MAX_PRICE) ? 0 : obj.getInt(TAG_MAX_PRICE);
                // In both contexts, a missing quantity defaults to 10000, not 0.
                quantity = obj.isNull(TAG_QUANTITY) ? 10000 : obj.getInt(TAG_QUANTITY);
                end_date = obj.isNull(TAG_END_DATE) ? null : obj.getString(TAG_END_DATE);
                currency = obj.isNull(TAG_CURRENCY) ? null : obj.getString(TAG_CURRENCY);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else if(from == FROM_DISCOUNT_VIEW) {
            try {
                unique_id = obj.isNull(TAG_UNIQUE_ID) ? null : obj.getString(TAG_UNIQUE_ID);
                code = obj.isNull(TAG_CODE) ? null : obj.getString(TAG_CODE);
                category = obj.isNull(TAG_CATEGORY) ? 0 : obj.getInt(TAG_CATEGORY);
                // payment_type becomes -1 when absent, and max_use below defaults to 99. The
                // partner-info context sets neither, so both are 0 there.
                payment_type = obj.isNull(TAG_PAYMENT_TYPE) ? -1 : obj.getInt(TAG_PAYMENT_TYPE);
                type = obj.isNull(TAG_TYPE) ? 0 : obj.getInt(TAG_TYPE);
                style = obj.isNull(TAG_STYLE) ? 0 : obj.getInt(TAG_STYLE);
                value = obj.isNull(TAG_VALUE) ? 0 : obj.getInt(TAG_VALUE);
                min_price = obj.isNull(TAG_MIN_PRICE) ? 0 : obj.getInt(TAG_MIN_PRICE);
                max_price = obj.isNull(TAG_MAX_PRICE) ? 0 : obj.getInt(TAG_MAX_PRICE);
                start_date = obj.isNull(TAG_START_DATE) ? null : obj.getString(TAG_START_DATE);
                end_date = obj.isNull(TAG_END_DATE) ? null : obj.getString(TAG_END_DATE);
                quantity = obj.isNull(TAG_QUANTITY) ? 10000 : obj.getInt(TAG_QUANTITY);
                max_use = obj.isNull(TAG_MAX_USE) ? 99 : obj.getInt(TAG_MAX_USE);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Mendapatkan info diskon
     * @param array data diskon
     * @return array diskon
     */
    public static ArrayList<Discount> fromJsonPartnerInfoDiscount(JSONArray array) {

        ArrayList<Discount> mArrayList = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) {
            try {
                // The literal 0 equals FROM_PARTNER_INFO_DISCOUNT, so every element is parsed in
                // the partner-info context. An element that is not an object is skipped.
                Discount mDiscount = new Discount(array.getJSONObject(i), 0);
                mArrayList.add(mDiscount);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return mArrayList;

    }
}
