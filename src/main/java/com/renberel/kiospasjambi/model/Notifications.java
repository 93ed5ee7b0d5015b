/*
 * Parses pending order notifications from JSON: order number, status, totals, category, currency
 * and an app icon. fromJsonNotifications walks a JSONArray and builds one entry per object using
 * FROM_PENDING_ORDER, the only source constant.
 */
package com.renberel.kiospasjambi.model;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Notifications {
    // region static variables
    public static final int FROM_PENDING_ORDER = 0;
    // endregion

    // region variables
    private static final String TAG_UNIQUE_ID = "unique_id";
    private static final String TAG_VIEW_UID = "view_uid";
    private static final String TAG_TOTAL = "total";
    private static final String TAG_SUBTOTAL = "subtotal";
    private static final String TAG_ORDER_STATUS = "order_status";
    private static final String TAG_ORDER_NO = "order_no";
    private static final String TAG_CATEGORY = "category";
    private static final String TAG_CREATION_DATE = "creation_date";
    private static final String TAG_APP_ICON = "app_icon";
    private static final String TAG_CURRENCY = "currency";
    private static final String TAG_CURRENCY_TEMP = "currency_temp";


    public String unique_id;
    public String view_uid;
    public int total;
    public int subtotal;
    public int order_status;
    public String order_no;
    public int category;
    public String creation_date;
    public String app_icon;
    public String currency;
    public String currency_temp;

    // endregion

    public Notifications(JSONObject object, int from) {
        // Only FROM_PENDING_ORDER is handled; any other from value leaves strings null and numbers
        // 0.
        switch (from) {
            case FROM_PENDING_ORDER: {
                try {
                    // isNull treats an absent key and a JSON null alike, giving null for strings
                    // and 0 for the amounts, status and category. getInt throws on a value it
                    // cannot convert, and the catch then leaves every later field at its default.
                    this.unique_id = object.isNull(TAG_UNIQUE_ID) ? null : object.getString(TAG_UNIQUE_ID);
                    this.view_uid = object.isNull(TAG_VIEW_UID) ? null : object.getString(TAG_VIEW_UID);
                    // total and subtotal are read as int, so getInt truncates a fractional JSON
                    // amount; for example, 1500.75 becomes 1500.
                    this.total = object.isNull(TAG_TOTAL) ? 0 : object.getInt(TAG_TOTAL);
                    this.subtotal = object.isNull(TAG_SUBTOTAL) ? 0 : object.getInt(TAG_SUBTOTAL);
                    this.order_status = object.isNull(TAG_ORDER_STATUS) ? 0 : object.getInt(TAG_ORDER_STATUS);
                    this.order_no = object.isNull(TAG_ORDER_NO) ? null : object.getString(TAG_ORDER_NO);
                    this.category = object.isNull(TAG_CATEGORY) ? 0 : object.getInt(TAG_CATEGORY);
                    this.creation_date = object.isNull(TAG_CREATION_DATE) ? null : object.getString(TAG_CREATION_DATE);
                    this.currency = object.isNull(TAG_CURRENCY) ? null : object.getString(TAG_CURRENCY);
                    this.app_icon = object.isNull(TAG_APP_ICON) ? null : object.getString(TAG_APP_ICON);
                    this.currency_temp = object.isNull(TAG_CURRENCY_TEMP) ? null : object.getString(TAG_CURRENCY_TEMP);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                break;
            }
        }
    }

    public static ArrayList<Notifications> fromJsonNotifications(JSONArray jsonArray) {
        int length = jsonArray.length();
        ArrayList<Notifications> array = new ArrayList<>();
        for (int i = 0; i < length; i++) {
            try {
                // An element that is not a JSON object throws here and is skipped with a printed
                // error. The list keeps the input order but may be shorter, and an empty array
                // gives an empty list.
                Notifications notifications = new Notifications(jsonArray.getJSONObject(i), FROM_PENDING_ORDER);
                array.add(notifications);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return array;
    }
}
