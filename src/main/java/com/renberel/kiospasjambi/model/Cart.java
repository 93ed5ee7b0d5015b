/*
 * Maps a shopping cart payload from org.json into public fields, filling a different subset
 * depending on the mode given to the constructor. FROM_CART_VIEW reads the delivery address,
 * items, flags, partner data and fee amounts. FROM_CART_HEADER reads supplier and location data
 * with its own item parser. FROM_CART_VIEW_APP reads totals, a day count and fees.
 * fromJsonCartHeader turns an array into header-mode carts, and updateAddress later overwrites
 * just the address fields using the same keys as the view branch.
 */
package com.renberel.kiospasjambi.model;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Cart {
    public String name;
    public String partner_view_uid;
    public int use_dropship;
    /**
     * Filled by Item.fromJsonCartView in view mode and Item.fromJsonCartHeader in header mode; the
     * app-view mode leaves it null.
     */
    public ArrayList<Item> Items;
    public int use_expedition;
    public int weight;
    public int origin;
    public String origin_name;
    public Expedition expeditionType;
    public String expedition;
    public String expedition_type;
    public String address;
    public String phone_number;
    public String province_name;
    public String city_name;
    public String district_name;
    public int province;
    public int city;
    public int district;
    public String supplier_name;
    public String supplier_icon;
    public String currency;
    public String supplier_view_uid;
    public int payment_type_id;
    public String payment_type_title;
    public int payment_type_type;
    public int discount_flag;
    public String note;
    public String partner_name;
    public String partner_photo;
    public String partner_city_name;
    public String text_buy;
    public int order_fee_product;
    public int order_fee_service;
    public int order_fee_courrier;
    public int order_fee_product_courrier;
    public int order_fee_topup;
    public int order_fee_withdraw;
    public int order_fee_ppob;
    public int order_fee_ppob_system;
    public int total_item;
    /**
     * The only amount held as a long, filled only by the app-view mode.
     */
    public long total_price;
    /**
     * Day count, set only by the app-view mode.
     */
    public int days;
    public String parent_view_uid;

    private static final String TAG_USE_DROPSHIP = "use_dropship";
    private static final String TAG_SUPPLIER_NAME = "supplier_name";
    /**
     * The name field is read from the full_name key, not from a key called name.
     */
    private static final String TAG_NAME = "full_name";
    private static final String TAG_ADDRESS = "address";
    private static final String TAG_PHONE_NUMBER = "phone_number";
    private static final String TAG_PROVINCE_NAME = "province_name";
    private static final String TAG_CITY_NAME = "city_name";
    private static final String TAG_DISTRICT_NAME = "district_name";
    private static final String TAG_PROVINCE = "province";
    private static final String TAG_CITY = "city";
    private static final String TAG_DISTRICT = "district";
    private static final String TAG_SUPPLIER_ICON = "supplier_icon";
    private static final String TAG_ITEMS = "items";
    private static final String TAG_CURRENCY = "currency";
    private static final String TAG_USE_EXPEDITION = "use_expedition";
    private static final String TAG_SUPPLIER_VIEW_UID = "supplier_view_uid";
    private static final String TAG_DISCOUNT_FLAG ="discount_flag";
    private static final String TAG_NOTE ="note";
    private static final String TAG_PARTNER_VIEW_UID ="partner_view_uid";
    private static final String TAG_PARTNER_NAME ="partner_name";
    private static final String TAG_PARTNER_PHOTO ="partner_photo";
    private static final String TAG_PARTNER_CITY_NAME ="partner_city_name";
    private static final String TAG_ORDER_FEE_PRODUCT ="order_fee_product";
    private static final String TAG_ORDER_FEE_SERVICE ="order_fee_service";
    private static final String TAG_ORDER_FEE_COURRIER ="order_fee_courrier";
    private static final String TAG_ORDER_FEE_PRODUCT_COURRIER ="order_fee_product_courrier";
    private static final String TAG_ORDER_FEE_TOPUP ="order_fee_topup";
    private static final String TAG_ORDER_FEE_WITHDRAW ="order_fee_withdraw";
    private static final String TAG_ORDER_FEE_PPOB ="order_fee_ppob";
    private static final String TAG_ORDER_FEE_PPOB_SYSTEM ="order_fee_ppob_system";
    private static final String TAG_TOTAL_PRICE =  "total_price";
    private static final String TAG_TOTAL_ITEM = "total_item";
    private static final String TAG_PARENT_VIEW_UID = "parent_view_uid";
    private static final String TAG_TEXT_BUY = "text_buy";
    private static final String TAG_DAYS = "days";
    private static final String TAG_APP_VIEW_UID = "app_view_uid";

    /**
     * Source modes for the constructor; any other value leaves every field at its default.
     */
    public final static int FROM_CART_VIEW = 0;
    public final static int FROM_CART_HEADER = 1;
    public final static int FROM_CART_VIEW_APP = 2;


    /**
     * Leaves every field null or 0 for callers that fill a cart by hand.
     */
    public Cart(){}

    /**
     * Selects one branch by from; each branch reads its own subset of keys and stores null, 0 or,
     * for days, 1 when a key is absent or JSON null.
     */
    public Cart(JSONObject object, int from){
        if (from == FROM_CART_VIEW){
            try {
                // isNull covers both a missing key and JSON null, so these optional keys never
                // throw for being absent.
                name = !object.isNull(TAG_NAME) ? object.getString(TAG_NAME) : null;
                address = !object.isNull(TAG_ADDRESS) ? object.getString(TAG_ADDRESS) : null;
                phone_number = !object.isNull(TAG_PHONE_NUMBER) ? object.getString(TAG_PHONE_NUMBER) : null;
                province_name = !object.isNull(TAG_PROVINCE_NAME) ? object.getString(TAG_PROVINCE_NAME) : null;
                city_name = !object.isNull(TAG_CITY_NAME) ? object.getString(TAG_CITY_NAME) : null;
                district_name = !object.isNull(TAG_DISTRICT_NAME) ? object.getString(TAG_DISTRICT_NAME) : null;
                province = !object.isNull(TAG_PROVINCE) ? object.getInt(TAG_PROVINCE) : 0;
                city = !object.isNull(TAG_CITY) ? object.getInt(TAG_CITY) : 0;
                district = !object.isNull(TAG_DISTRICT) ? object.getInt(TAG_DISTRICT) : 0;
                // getJSONArray has no isNull guard, so a missing or null items key throws and,
                // through the catch below, skips every later assignment in this branch, such as
                // currency, the flags, the partner fields and all fees.
                Items = Item.fromJsonCartView(object.getJSONArray(TAG_ITEMS));
                currency = !object.isNull(TAG_CURRENCY) ? object.getString(TAG_CURRENCY) : null;
                use_expedition = !object.isNull(TAG_USE_EXPEDITION) ? object.getInt(TAG_USE_EXPEDITION) : 0;
                use_dropship = !object.isNull(TAG_USE_DROPSHIP) ? object.getInt(TAG_USE_DROPSHIP) : 0;
                supplier_view_uid = !object.isNull(TAG_SUPPLIER_VIEW_UID) ? object.getString(TAG_SUPPLIER_VIEW_UID) : null;
                discount_flag = !object.isNull(TAG_DISCOUNT_FLAG) ? object.getInt(TAG_DISCOUNT_FLAG) : 0;
                note = !object.isNull(TAG_NOTE) ? object.getString(TAG_NOTE) : null;
                partner_view_uid = !object.isNull(TAG_PARTNER_VIEW_UID) ? object.getString(TAG_PARTNER_VIEW_UID) : null;
                partner_name = !object.isNull(TAG_PARTNER_NAME) ? object.getString(TAG_PARTNER_NAME) : null;
                partner_photo = !object.isNull(TAG_PARTNER_PHOTO) ? object.getString(TAG_PARTNER_PHOTO): null;
                partner_city_name = !object.isNull(TAG_PARTNER_CITY_NAME) ? object.getString(TAG_PARTNER_CITY_NAME): null;
                // Fee amounts are ints that default to 0; getInt throws on a non-numeric value,
                // which likewise ends the branch at that key.
                order_fee_product = !object.isNull(TAG_ORDER_FEE_PRODUCT) ? object.getInt(TAG_ORDER_FEE_PRODUCT): 0;
                order_fee_service = !object.isNull(TAG_ORDER_FEE_SERVICE) ? object.getInt(TAG_ORDER_FEE_SERVICE): 0;
                order_fee_courrier = !object.isNull(TAG_ORDER_FEE_COURRIER) ? object.getInt(TAG_ORDER_FEE_COURRIER): 0;
                order_fee_product_courrier = !object.isNull(TAG_ORDER_FEE_PRODUCT_COURRIER) ? object.getInt(TAG_ORDER_FEE_PRODUCT_COURRIER): 0;
                order_fee_topup = !object.isNull(TAG_ORDER_FEE_TOPUP) ? object.getInt(TAG_ORDER_FEE_TOPUP): 0;
                order_fee_withdraw = !object.isNull(TAG_ORDER_FEE_WITHDRAW) ? object.getInt(TAG_ORDER_FEE_WITHDRAW): 0;
                order_fee_ppob = !object.isNull(TAG_ORDER_FEE_PPOB) ? object.getInt(TAG_ORDER_FEE_PPOB): 0;
                order_fee_ppob_system = !object.isNull(TAG_ORDER_FEE_PPOB_SYSTEM) ? object.getInt(TAG_ORDER_FEE_PPOB_SYSTEM): 0;
            } catch (JSONException e) {
                // The exception is printed and the constructor still returns, so fields set before
                // the failing key keep their values and the rest keep defaults.
                e.printStackTrace();

            }
        }else if(from == FROM_CART_HEADER){
            try {
                // Header mode reads supplier identity and location but no buyer address, note or
                // fees.
                supplier_name = !object.isNull(TAG_SUPPLIER_NAME) ? object.getString(TAG_SUPPLIER_NAME) : null;
                province_name = !object.isNull(TAG_PROVINCE_NAME) ? object.getString(TAG_PROVINCE_NAME) : null;
                city_name = !object.isNull(TAG_CITY_NAME) ? object.getString(TAG_CITY_NAME) : null;
                district_name = !object.isNull(TAG_DISTRICT_NAME) ? object.getString(TAG_DISTRICT_NAME) : null;
                province = !object.isNull(TAG_PROVINCE) ? object.getInt(TAG_PROVINCE) : 0;
                city = !object.isNull(TAG_CITY) ? object.getInt(TAG_CITY) : 0;
                district = !object.isNull(TAG_DISTRICT) ? object.getInt(TAG_DISTRICT) : 0;

                supplier_icon = !object.isNull(TAG_SUPPLIER_ICON) ? object.getString(TAG_SUPPLIER_ICON) : null;
                supplier_view_uid = !object.isNull(TAG_SUPPLIER_VIEW_UID) ? object.getString(TAG_SUPPLIER_VIEW_UID) : null;
                // Same unguarded items read as the view branch; a missing key here leaves
                // parent_view_uid and partner_view_uid null.
                Items = Item.fromJsonCartHeader(object.getJSONArray(TAG_ITEMS));
                parent_view_uid = !object.isNull(TAG_PARENT_VIEW_UID) ? object.getString(TAG_PARENT_VIEW_UID) : null;
                partner_view_uid = !object.isNull(TAG_PARTNER_VIEW_UID) ? object.getString(TAG_PARTNER_VIEW_UID) : null;
            } catch (JSONException e) {
                e.printStackTrace();

            }
        }else if(from == FROM_CART_VIEW_APP){

                try {
                    // App-view mode reads totals, text and fees only; Items and the address fields
                    // stay null.
                    discount_flag = !object.isNull(TAG_DISCOUNT_FLAG) ? object.getInt(TAG_DISCOUNT_FLAG) : 0;
                    total_item = !object.isNull(TAG_TOTAL_ITEM) ? object.getInt(TAG_TOTAL_ITEM) : 0;
                    // Read with getLong into a long, so a total such as 3000000000, above the int
                    // maximum of 2147483647, still fits.
                    total_price = !object.isNull(TAG_TOTAL_PRICE) ? object.getLong(TAG_TOTAL_PRICE) : 0;
                    partner_view_uid = !object.isNull(TAG_PARTNER_VIEW_UID) ? object.getString(TAG_PARTNER_VIEW_UID) : null;

                    text_buy = !object.isNull(TAG_TEXT_BUY) ? object.getString(TAG_TEXT_BUY) : null;
                    // A missing or null days key yields 1, not the 0 used by every other numeric
                    // field.
                    days = !object.isNull(TAG_DAYS) ? object.getInt(TAG_DAYS) : 1;
                    currency = !object.isNull(TAG_CURRENCY) ? object.getString(TAG_CURRENCY) : null;
                    order_fee_product = !object.isNull(TAG_ORDER_FEE_PRODUCT) ? object.getInt(TAG_ORDER_FEE_PRODUCT): 0;
                    order_fee_service = !object.isNull(TAG_ORDER_FEE_SERVICE) ? object.getInt(TAG_ORDER_FEE_SERVICE): 0;
                    order_fee_courrier = !object.isNull(TAG_ORDER_FEE_COURRIER) ? object.getInt(TAG_ORDER_FEE_COURRIER): 0;
                    order_fee_product_courrier = !object.isNull(TAG_ORDER_FEE_PRODUCT_COURRIER) ? object.getInt(TAG_ORDER_FEE_PRODUCT_COURRIER): 0;
                    order_fee_topup = !object.isNull(TAG_ORDER_FEE_TOPUP) ? object.getInt(TAG_ORDER_FEE_TOPUP): 0;
                    order_fee_withdraw = !object.isNull(TAG_ORDER_FEE_WITHDRAW) ? object.getInt(TAG_ORDER_FEE_WITHDRAW): 0;
                    order_fee_ppob = !object.isNull(TAG_ORDER_FEE_PPOB) ? object.getInt(TAG_ORDER_FEE_PPOB): 0;
                    order_fee_ppob_system = !object.isNull(TAG_ORDER_FEE_PPOB_SYSTEM) ? object.getInt(TAG_ORDER_FEE_PPOB_SYSTEM): 0;
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

    }

    /**
     * Builds one header-mode cart per array element, in order; an element that is not an object is
     * printed and skipped, so the list may be shorter than the array and is empty for an empty
     * one.
     */
    public static ArrayList<Cart> fromJsonCartHeader(JSONArray jsonObjects) {
        ArrayList<Cart> carts = new ArrayList<>();
        for (int i = 0; i < jsonObjects.length(); i++) {
            try {

                // The constructor catches its own parse errors, so a cart that fails on its items
                // is still added and does not stop the loop.
                carts.add(new Cart(jsonObjects.getJSONObject(i), FROM_CART_HEADER));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        return carts;
    }

    /**
     * Overwrites only the nine address fields, using the view-mode keys, and leaves items, fees
     * and supplier data untouched; a key absent from object clears its field to null or 0 instead
     * of keeping the old value.
     */
    public void updateAddress(JSONObject object){
        try {
            name = !object.isNull(TAG_NAME) ? object.getString(TAG_NAME) : null;
            address = !object.isNull(TAG_ADDRESS) ? object.getString(TAG_ADDRESS) : null;
            phone_number = !object.isNull(TAG_PHONE_NUMBER) ? object.getString(TAG_PHONE_NUMBER) : null;
            province_name = !object.isNull(TAG_PROVINCE_NAME) ? object.getString(TAG_PROVINCE_NAME) : null;
            city_name = !object.isNull(TAG_CITY_NAME) ? object.getString(TAG_CITY_NAME) : null;
            district_name = !object.isNull(TAG_DISTRICT_NAME) ? object.getString(TAG_DISTRICT_NAME) : null;
            province = !object.isNull(TAG_PROVINCE) ? object.getInt(TAG_PROVINCE) : 0;
            city = !object.isNull(TAG_CITY) ? object.getInt(TAG_CITY) : 0;
            district = !object.isNull(TAG_DISTRICT) ? object.getInt(TAG_DISTRICT) : 0;
        } catch (JSONException e) {
            // A non-numeric province stops the update there, so the name and text fields already
            // hold new values while city and district keep their old ones.
            e.printStackTrace();

        }
    }
}
