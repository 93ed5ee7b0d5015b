/*
 * Turns order-detail JSON into OrderLine records. fromJsonDetail walks a JSONArray, builds one
 * OrderLine per element through the constructor with FROM_DETAIL, and collects them in an
 * ArrayList in array order. The constructor copies each key into a public field. It uses null, 0
 * or "-1" where a key is absent or JSON null. Parse errors are printed and swallowed rather than
 * thrown, so a caller may receive a partly filled line.
 */
package com.renberel.kiospasjambi.model;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class OrderLine {
    private static final String TAG_TITLE = "title";
    private static final String TAG_IMAGE = "image";
    private static final String TAG_CURRENCY = "currency";
    private static final String TAG_PRICE = "price";
    private static final String TAG_QUANTITY = "quantity";
    private static final String TAG_ORIGIN_ADDRESS = "origin_address";
    private static final String TAG_DESTINATION_ADDRESS = "destination_address";
    private static final String TAG_DISTANCE_TEXT = "distance_text";
    private static final String TAG_DISTANCE = "distance";
    private static final String TAG_ORIGIN_LAT = "origin_lat";
    private static final String TAG_ORIGIN_LNG = "origin_lng";
    private static final String TAG_DESTINATION_LAT = "destination_lat";
    private static final String TAG_DESTINATION_LNG = "destination_lng";
    private static final String TAG_CATEGORY = "category";
    private static final String TAG_SERVICE_ID = "service_id";
    private static final String TAG_TEXT_QUANTITY = "text_quantity";
    private static final String TAG_DESTINATION_DIRECTIONS = "destination_directions";
    private static final String TAG_LIST_ID = "list_id";
    private static final String TAG_VARIANT_ID = "variant_id";
    /**
     * The only value the constructor acts on. Any other from value leaves every field at its Java
     * default: null, 0 or 0.0.
     */
    public static final int FROM_DETAIL = 0;
    public String title;
    public String image;
    public String currency;
    public long price;
    public int quantity;
    public String origin_address;
    public String destination_address;
    public String distance_text;
    public int distance;
    public double origin_lat;
    public double origin_lng;
    public double destination_lat;
    public double destination_lng;
    public int category;
    public String text_quantity;
    public String destination_directions;
    public String list_id;
    public String variant_id;

    /**
     * Codes read into category. 0 is also the fallback when the key is null, so a line without a
     * category reads as CATEGORY_PRODUCT.
     */
    public static final int CATEGORY_PRODUCT = 0;
    public static final int CATEGORY_SERVICE = 1;
    public static final int CATEGORY_COURRIER = 2;
    public static final int CATEGORY_PLACE = 3;
    public static final int CATEGORY_COURRIER_SERVICE = 5;
    public static final int CATEGORY_PPOB = 7;
    public static final int CATEGORY_SERVICE_SERVICE = 8;

    /**
     * Kept as text. A missing id is stored as "-1", not null.
     */
    public String service_id;

    public OrderLine(JSONObject object, int from) {
        switch (from) {
            case FROM_DETAIL:
                try {
                    // title, image, price and quantity are read without an isNull guard. If any of
                    // them is absent, the getter throws, the catch below ends the parse, and every
                    // field after it keeps its default. For example, a missing image leaves title
                    // set but price 0 and currency null.
                    this.title = object.getString(TAG_TITLE);
                    this.image = object.getString(TAG_IMAGE);
                    this.currency = object.isNull(TAG_CURRENCY) ? null : object.getString(TAG_CURRENCY);
                    // price is a long, unlike the int quantity, so values above Integer.MAX_VALUE
                    // are kept.
                    this.price = object.getLong(TAG_PRICE);
                    this.quantity = object.getInt(TAG_QUANTITY);
                    this.origin_address = object.isNull(TAG_ORIGIN_ADDRESS) ? null : object.getString(TAG_ORIGIN_ADDRESS);
                    this.destination_address = object.isNull(TAG_DESTINATION_ADDRESS) ? null : object.getString(TAG_DESTINATION_ADDRESS);
                    this.distance_text = object.isNull(TAG_DISTANCE_TEXT) ? null : object.getString(TAG_DISTANCE_TEXT);
                    // distance is an int defaulting to 0. distance_text is stored separately and
                    // is not derived from it here.
                    this.distance = object.isNull(TAG_DISTANCE) ? 0 : object.getInt(TAG_DISTANCE);
                    // Coordinates default to 0.0 when null, so a missing point reads the same as
                    // one at latitude 0, longitude 0.
                    this.origin_lat = object.isNull(TAG_ORIGIN_LAT) ? 0 : object.getDouble(TAG_ORIGIN_LAT);
                    this.origin_lng = object.isNull(TAG_ORIGIN_LNG) ? 0 : object.getDouble(TAG_ORIGIN_LNG);
                    this.destination_lat = object.isNull(TAG_DESTINATION_LAT) ? 0 : object.getDouble(TAG_DESTINATION_LAT);
                    this.destination_lng = object.isNull(TAG_DESTINATION_LNG) ? 0 : object.getDouble(TAG_DESTINATION_LNG);
                    this.category = object.isNull(TAG_CATEGORY) ? 0 : object.getInt(TAG_CATEGORY);
                    this.service_id = object.isNull(TAG_SERVICE_ID) ? "-1" : object.getString(TAG_SERVICE_ID);
                    this.text_quantity = object.isNull(TAG_TEXT_QUANTITY) ? null : object.getString(TAG_TEXT_QUANTITY);
                    this.destination_directions = object.isNull(TAG_DESTINATION_DIRECTIONS) ? null : object.getString(TAG_DESTINATION_DIRECTIONS);
                    this.list_id = object.isNull(TAG_LIST_ID) ? null : object.getString(TAG_LIST_ID);
                    this.variant_id = object.isNull(TAG_VARIANT_ID) ? null : object.getString(TAG_VARIANT_ID);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                break;
        }
    }

    /**
     * Returns a new list, empty for an empty array, in array index order.
     */
    public static ArrayList<OrderLine> fromJsonDetail(JSONArray jsonObjects) {
        ArrayList<OrderLine> orders = new ArrayList<OrderLine>();
        for (int i = 0; i < jsonObjects.length(); i++) {
            OrderLine data = null;
            try {
                data = new OrderLine(jsonObjects.getJSONObject(i), FROM_DETAIL);
                orders.add(data);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return orders;
    }
}
