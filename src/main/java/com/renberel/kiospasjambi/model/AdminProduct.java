/*
 * Builds admin product objects from server JSON in one of two shapes. A menu entry holds only
 * identity, name and icon. A full product record holds pricing, partner and status, and ordinary
 * products also get a variant list. The two static helpers walk a JSONArray and call the
 * constructor once per element with the matching mode: the menu helper fills a new list, while the
 * product helper appends to a list the caller supplies. Missing or null keys become null, 0 or -1,
 * and JSONExceptions are printed rather than thrown.
 */
package com.renberel.kiospasjambi.model;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AdminProduct {

    /**
     * TYPE_PRODUCT and FROM_MENU are both 0 but are checked against different things. TYPE_PRODUCT
     * is compared with the parsed type field, and FROM_MENU with the constructor's mode argument.
     */
    public static final int TYPE_PRODUCT = 0,
            FROM_MENU = 0,
            FROM_PRODUCT = 1;
    private static final String TAG_UNIQUE_ID = "unique_id",
            TAG_VIEW_UID = "view_uid",
            TAG_NAME = "name",
            TAG_ICON = "icon",
            TAG_TITLE = "title",
            TAG_IMAGE = "image",
            TAG_PURCHASABLE = "purchasable",
            TAG_PRICE = "price",
            TAG_PRICE_BEFORE_DISCOUNT = "price_before_discount",
            TAG_TYPE = "type",
            TAG_CONTENT = "content",
            TAG_PARTNER_NAME = "partner_name",
            TAG_PARTNER_VIEW_UID = "partner_view_uid",
            TAG_CURRENCY = "currency",
            TAG_STATUS = "status",

            TAG_USE_VARIANT = "use_variant",
            TAG_QUANTITY = "quantity";

    public String unique_id, view_uid,
            name, icon,
            title, image,
            partner_name, partner_view_uid;

    public int purchasable, price,
            price_before_discount, type,
            status, quantity;

    public String content, currency;
    public boolean use_variant;

    /**
     * Stays null unless the record was read in product mode with type 0 and a non-null
     * list_product_variant array.
     */
    public ArrayList<ListProductVariant> listProductVariants;

    public AdminProduct(JSONObject jsonObject, int item) {
        if (item == FROM_MENU) {
            try {

                unique_id = !jsonObject.isNull(TAG_UNIQUE_ID) ? jsonObject.getString(TAG_UNIQUE_ID) : null;
                view_uid = !jsonObject.isNull(TAG_VIEW_UID) ? jsonObject.getString(TAG_VIEW_UID) : null;
                name = !jsonObject.isNull(TAG_NAME) ? jsonObject.getString(TAG_NAME) : null;
                icon = !jsonObject.isNull(TAG_ICON) ? jsonObject.getString(TAG_ICON) : null;
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else if (item == FROM_PRODUCT) {
            try {

                unique_id = !jsonObject.isNull(TAG_UNIQUE_ID) ? jsonObject.getString(TAG_UNIQUE_ID) : null;
                view_uid = !jsonObject.isNull(TAG_VIEW_UID) ? jsonObject.getString(TAG_VIEW_UID) : null;
                title = !jsonObject.isNull(TAG_TITLE) ? jsonObject.getString(TAG_TITLE) : null;
                image = !jsonObject.isNull(TAG_IMAGE) ? jsonObject.getString(TAG_IMAGE) : null;
                purchasable = !jsonObject.isNull(TAG_PURCHASABLE) ? jsonObject.getInt(TAG_PURCHASABLE) : 0;
                price = !jsonObject.isNull(TAG_PRICE) ? jsonObject.getInt(TAG_PRICE) : 0;
                type = !jsonObject.isNull(TAG_TYPE) ? jsonObject.getInt(TAG_TYPE) : 0;
                content = !jsonObject.isNull(TAG_CONTENT) ? jsonObject.getString(TAG_CONTENT) : null;
                partner_name = !jsonObject.isNull(TAG_PARTNER_NAME) ? jsonObject.getString(TAG_PARTNER_NAME) : null;
                partner_view_uid = !jsonObject.isNull(TAG_PARTNER_VIEW_UID) ? jsonObject.getString(TAG_PARTNER_VIEW_UID) : null;
                price_before_discount = !jsonObject.isNull(TAG_PRICE_BEFORE_DISCOUNT) ? jsonObject.getInt(TAG_PRICE_BEFORE_DISCOUNT) : 0;
                currency = !jsonObject.isNull(TAG_CURRENCY) ? jsonObject.getString(TAG_CURRENCY) : null;
                // Status defaults to -1 rather than 0, so a missing status can be told apart from
                // a status of 0.
                status = !jsonObject.isNull(TAG_STATUS) ? jsonObject.getInt(TAG_STATUS) : -1;

                // Because of short-circuit evaluation, getInt runs only when the key holds a
                // value. Only exactly 1 gives true, so 0, 2 or a missing key all give false.
                use_variant = !jsonObject.isNull(TAG_USE_VARIANT) && jsonObject.getInt(TAG_USE_VARIANT) == 1;

                quantity = !jsonObject.isNull(TAG_QUANTITY) ? jsonObject.getInt(TAG_QUANTITY) : 0;

                // When the type key is absent, type was set to 0 above. Such a record therefore
                // counts as TYPE_PRODUCT and still has its variants parsed.
                if (type == TYPE_PRODUCT) {
                    if (!jsonObject.isNull("list_product_variant")) {
                        listProductVariants = ListProductVariant.
                                fromJsonMyListUpdate(jsonObject.getJSONArray("list_product_variant"));
                    }
                }

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    public static ArrayList<AdminProduct> fromJsonAdminMenu(JSONArray jsonArray) {
        ArrayList<AdminProduct> adminProducts = new ArrayList<>();
        // An element that is not an object makes getJSONObject throw, and that element is skipped,
        // so the result can be shorter than the array. A failure inside the constructor does not
        // skip the element; it is still added, partly filled.
        for (int i = 0; i < jsonArray.length(); i++) {
            try {
                adminProducts.add(new AdminProduct(jsonArray.getJSONObject(i), FROM_MENU));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return adminProducts;
    }

    /**
     * Appends to adminProducts and returns that same list. The list must be non-null whenever the
     * array has elements, and entries already in it are kept ahead of the new ones.
     */
    public static ArrayList<AdminProduct> fromJsonAdminProduct(JSONArray jsonArray, ArrayList<AdminProduct> adminProducts) {
        for (int i = 0; i < jsonArray.length(); i++) {
            try {
                adminProducts.add(new AdminProduct(jsonArray.getJSONObject(i), FROM_PRODUCT));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return adminProducts;
    }


}
