/*
 * Maps payment-method JSON to PaymentMethod objects; fromJsonPaymentMethod creates one per array
 * element, in order. The constructor takes no source selector, so every object passed in is parsed
 * the same way. Absent strings become null, and an absent id or type becomes 0.
 */
package com.renberel.kiospasjambi.model;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PaymentMethod {
    private static final String TAG_TITLE = "title";
    private static final String TAG_TYPE = "type";
    private static final String TAG_ICON = "icon";
    private static final String TAG_INFO = "info";
    private static final String TAG_DETAIL = "detail";
    private static final String TAG_ID = "id";
    public String title;
    public String icon;
    public String info;
    public String detail;
    public int id;
    public int type;

    /**
     * A JSONException, for example from a non-numeric id, is printed and ends parsing, leaving
     * type at its default.
     */
    public PaymentMethod(JSONObject object) {
        try {
            this.title = (object.isNull(TAG_TITLE) ? null : object.getString(TAG_TITLE));
            this.icon = (object.isNull(TAG_ICON) ? null : object.getString(TAG_ICON));
            this.info = (object.isNull(TAG_INFO) ? null : object.getString(TAG_INFO));
            this.detail = (object.isNull(TAG_DETAIL) ? null : object.getString(TAG_DETAIL));
            this.id = (object.isNull(TAG_ID) ? 0 : object.getInt(TAG_ID));
            this.type = (object.isNull(TAG_TYPE) ? 0 : object.getInt(TAG_TYPE));
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public static ArrayList<PaymentMethod> fromJsonPaymentMethod(JSONArray jsonObjects) {
        ArrayList<PaymentMethod> paymentMethods = new ArrayList<PaymentMethod>();
        for (int i = 0; i < jsonObjects.length(); i++) {
            PaymentMethod paymentMethod = null;
            try {
                paymentMethod = new PaymentMethod(jsonObjects.getJSONObject(i));
                paymentMethods.add(paymentMethod);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return paymentMethods;
    }
}
