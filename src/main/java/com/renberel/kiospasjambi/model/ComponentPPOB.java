/*
 * Parses JSON objects from PPOB responses into one flat holder whose filled fields depend on a
 * context code passed with each object. The constructor branches on that code and reads only that
 * context's keys, so every field not read keeps its Java default of null or 0. Each guarded key is
 * checked with isNull first, so a missing or JSON-null key gives null or 0 instead of an error.
 * Nested arrays go to ComponentLinePPOB and ComponentPPOBDetailBill, and three static helpers turn
 * a JSONArray into a list by building one object per element with a fixed context code.
 */
package com.renberel.kiospasjambi.model;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ComponentPPOB {

    /**
     * Context codes that select the constructor branch. FROM_PRODUCT_DETAIL_HEADER,
     * FROM_PRODUCT_DETAIL_DETAIL, FROM_CONFIRM and FROM_CONFIRM_BILL have no list helper in this
     * class, so callers construct those objects directly. A code outside 0 to 6 matches no branch
     * and leaves every field at its default.
     */
    public static final int FROM_HEADER = 0, FROM_PRODUCT_DETAIL_HEADER = 1, FROM_PRODUCT_DETAIL_DETAILS = 2,
            FROM_PRODUCT_DETAIL_GAMES = 3, FROM_PRODUCT_DETAIL_DETAIL = 4, FROM_CONFIRM = 5,
            FROM_CONFIRM_BILL = 6;

    /**
     * JSON keys read by the constructor. The "lines" and "detail" array keys are written inline
     * instead.
     */
    private static final String TAG_NAME = "name", TAG_TYPE = "type", TAG_CATEGORY = "category",
            TAG_NOMINAL = "nominal", TAG_INPUT = "input", TAG_IMAGE = "image", TAG_COLUMN = "column",
            TAG_CODE = "code", TAG_TYPE_ID = "type_id", TAG_PPOB_ID = "ppob_id", TAG_DESC = "desc",
            TAG_PRODUCT_CODE = "product_code", TAG_PRICE = "price", TAG_MARKUP = "markup",
            TAG_STOCK = "stock", TAG_BRAND = "brand", TAG_ADMIN = "admin",
            TAG_COMMISSION = "commission", TAG_STATUS = "status", TAG_STANDARD_PRICE = "standard_price",
            TAG_PRODUCT_NAME = "product_name", TAG_CUSTOMER_NO = "customer_no",
            TAG_CUSTOMER_NAME = "customer_name", TAG_NUM = "num", TAG_SERVICE_CHARGE = "service_charge",
            TAG_TOTAL_PRICE = "total_price", TAG_NOMINAL_BEFORE = "nominal_before",
            TAG_PAY_ADMIN = "pay_admin", TAG_DISCLAIMER_HEADER = "disclaimer_header",
            TAG_DISCLAIMER_MESSAGE = "disclaimer_message", TAG_ADD_INFO = "add_info",
            TAG_LOGO = "logo";

    /**
     * Money and count values are ints read with getInt. The nominal, admin, commission and
     * standard_price fields keep the raw strings from the JSON.
     */
    public String name, type, nominal, image, code, desc;
    public int category, input, column, price, ppob_id, type_id, markup, stock, status;
    public String brand, admin, commission, standard_price;

    public String product_code;

    public String product_name, num;
    public String customer_no, customer_name, logo, disclaimer_header, disclaimer_message;
    public int service_charge, total_price;

    public  int nominal_before, pay_admin;

    public String add_info;
    /**
     * Set only in the FROM_HEADER branch, so it is null in every other context.
     */
    public  ArrayList<ComponentLinePPOB> lines;

    /**
     * Set only in the FROM_CONFIRM_BILL branch, and null otherwise.
     */
    public ArrayList<ComponentPPOBDetailBill> detail;


    /**
     * Every read sits inside one try. A JSONException stops the branch at that point: fields read
     * before it keep their values, later fields stay at their defaults, and the half-filled object
     * is still returned to the caller.
     */
    public ComponentPPOB(JSONObject obj, int from) {
        try {
            if(from == FROM_HEADER) {
                name = obj.isNull(TAG_NAME) ? null: obj.getString(TAG_NAME);
                // This read has no isNull guard. If "lines" is missing or is not an array,
                // getJSONArray throws, name is already set and column stays 0.
                lines = ComponentLinePPOB.fromJsonComponentLinePPOB(obj.getJSONArray("lines"));
                column = obj.isNull(TAG_COLUMN) ? 0 : obj.getInt(TAG_COLUMN);
            }else if(from == FROM_PRODUCT_DETAIL_HEADER) {
                name = obj.isNull(TAG_NAME) ? null: obj.getString(TAG_NAME);
                image = obj.isNull(TAG_IMAGE) ? null: obj.getString(TAG_IMAGE);
                add_info = obj.isNull(TAG_ADD_INFO) ? null: obj.getString(TAG_ADD_INFO);
            }else if(from == FROM_PRODUCT_DETAIL_DETAILS) {
                ppob_id = obj.isNull(TAG_PPOB_ID) ? 0 : obj.getInt(TAG_PPOB_ID);
                name = obj.isNull(TAG_NAME) ? null: obj.getString(TAG_NAME);
                desc = obj.isNull(TAG_DESC) ? null: obj.getString(TAG_DESC);
                product_code = obj.isNull(TAG_PRODUCT_CODE) ? null: obj.getString(TAG_PRODUCT_CODE);
                // getInt throws when the value cannot be read as a number, and that skips every
                // later key in this branch.
                price = obj.isNull(TAG_PRICE) ? 0 : obj.getInt(TAG_PRICE);
                markup = obj.isNull(TAG_MARKUP) ? 0 : obj.getInt(TAG_MARKUP);
                stock = obj.isNull(TAG_STOCK) ? 0 : obj.getInt(TAG_STOCK);
                brand= obj.isNull(TAG_BRAND) ? null: obj.getString(TAG_BRAND);
                type = obj.isNull(TAG_TYPE) ? null: obj.getString(TAG_TYPE);
                admin = obj.isNull(TAG_ADMIN) ? null: obj.getString(TAG_ADMIN);
                commission = obj.isNull(TAG_COMMISSION) ? null: obj.getString(TAG_COMMISSION);
                status = obj.isNull(TAG_STATUS) ? 0 : obj.getInt(TAG_STATUS);
                standard_price = obj.isNull(TAG_STANDARD_PRICE) ? null: obj.getString(TAG_STANDARD_PRICE);
            }else if(from == FROM_PRODUCT_DETAIL_GAMES) {
                category = obj.isNull(TAG_CATEGORY) ? 0 : obj.getInt(TAG_CATEGORY);
                name = obj.isNull(TAG_NAME) ? null: obj.getString(TAG_NAME);
                input = obj.isNull(TAG_INPUT) ? 0 : obj.getInt(TAG_INPUT);
                image= obj.isNull(TAG_IMAGE) ? null: obj.getString(TAG_IMAGE);
                column = obj.isNull(TAG_COLUMN) ? 0 : obj.getInt(TAG_COLUMN);
                code = obj.isNull(TAG_CODE) ? null: obj.getString(TAG_CODE);
                type_id = obj.isNull(TAG_TYPE_ID) ? 0 : obj.getInt(TAG_TYPE_ID);
            }else if(from == FROM_CONFIRM) {
                // The direct purchase confirmation reads the product, logo, nominal, the price
                // breakdown and both disclaimer texts. It reads no customer data and no bill
                // detail.
                num = obj.isNull(TAG_NUM) ? null : obj.getString(TAG_NUM);
                product_name = obj.isNull(TAG_PRODUCT_NAME) ? null: obj.getString(TAG_PRODUCT_NAME);
                logo = obj.isNull(TAG_LOGO) ? null: obj.getString(TAG_LOGO);
                nominal = obj.isNull(TAG_NOMINAL) ? null: obj.getString(TAG_NOMINAL);
                price = obj.isNull(TAG_PRICE) ? 0 : obj.getInt(TAG_PRICE);
                service_charge = obj.isNull(TAG_SERVICE_CHARGE) ? 0 : obj.getInt(TAG_SERVICE_CHARGE);
                total_price = obj.isNull(TAG_TOTAL_PRICE) ? 0 : obj.getInt(TAG_TOTAL_PRICE);
                disclaimer_header = obj.isNull(TAG_DISCLAIMER_HEADER) ? null : obj.getString(TAG_DISCLAIMER_HEADER);
                disclaimer_message = obj.isNull(TAG_DISCLAIMER_MESSAGE) ? null : obj.getString(TAG_DISCLAIMER_MESSAGE);
            }else if(from == FROM_PRODUCT_DETAIL_DETAIL) {
                ppob_id = obj.isNull(TAG_PPOB_ID) ? 0 : obj.getInt(TAG_PPOB_ID);
                name = obj.isNull(TAG_NAME) ? null: obj.getString(TAG_NAME);
                desc = obj.isNull(TAG_DESC) ? null: obj.getString(TAG_DESC);
                product_code = obj.isNull(TAG_PRODUCT_CODE) ? null: obj.getString(TAG_PRODUCT_CODE);
                price = obj.isNull(TAG_PRICE) ? 0 : obj.getInt(TAG_PRICE);
                markup = obj.isNull(TAG_MARKUP) ? 0 : obj.getInt(TAG_MARKUP);
                stock = obj.isNull(TAG_STOCK) ? 0 : obj.getInt(TAG_STOCK);
                brand= obj.isNull(TAG_BRAND) ? null: obj.getString(TAG_BRAND);
                type = obj.isNull(TAG_TYPE) ? null: obj.getString(TAG_TYPE);
                admin = obj.isNull(TAG_ADMIN) ? null: obj.getString(TAG_ADMIN);
                commission = obj.isNull(TAG_COMMISSION) ? null: obj.getString(TAG_COMMISSION);
                status = obj.isNull(TAG_STATUS) ? 0 : obj.getInt(TAG_STATUS);
                standard_price = obj.isNull(TAG_STANDARD_PRICE) ? null: obj.getString(TAG_STANDARD_PRICE);
            }else if(from == FROM_CONFIRM_BILL) {
                // The bill confirmation reads the FROM_CONFIRM keys plus customer_no,
                // customer_name, the detail array, nominal_before and pay_admin.
                num = obj.isNull(TAG_NUM) ? null : obj.getString(TAG_NUM);
                product_name = obj.isNull(TAG_PRODUCT_NAME) ? null: obj.getString(TAG_PRODUCT_NAME);
                customer_no = obj.isNull(TAG_CUSTOMER_NO) ? null: obj.getString(TAG_CUSTOMER_NO);
                customer_name = obj.isNull(TAG_CUSTOMER_NAME) ? null: obj.getString(TAG_CUSTOMER_NAME);
                logo = obj.isNull(TAG_LOGO) ? null: obj.getString(TAG_LOGO);
                // This read has no isNull guard. A missing "detail" array throws and leaves
                // nominal_before, pay_admin, nominal, all three amounts and both disclaimers at
                // their defaults.
                detail = ComponentPPOBDetailBill.fromJsonComponentPPOBDetailBill(obj.getJSONArray("detail"));
                nominal_before = obj.isNull(TAG_NOMINAL_BEFORE) ? 0: obj.getInt(TAG_NOMINAL_BEFORE);
                pay_admin = obj.isNull(TAG_PAY_ADMIN) ? 0: obj.getInt(TAG_PAY_ADMIN);
                nominal = obj.isNull(TAG_NOMINAL) ? null : obj.getString(TAG_NOMINAL);
                price = obj.isNull(TAG_PRICE) ? 0 : obj.getInt(TAG_PRICE);
                service_charge = obj.isNull(TAG_SERVICE_CHARGE) ? 0 : obj.getInt(TAG_SERVICE_CHARGE);
                total_price = obj.isNull(TAG_TOTAL_PRICE) ? 0 : obj.getInt(TAG_TOTAL_PRICE);
                disclaimer_header = obj.isNull(TAG_DISCLAIMER_HEADER) ? null : obj.getString(TAG_DISCLAIMER_HEADER);
                disclaimer_message = obj.isNull(TAG_DISCLAIMER_MESSAGE) ? null : obj.getString(TAG_DISCLAIMER_MESSAGE);
            }
        } catch (JSONException e) {
            // The error is only printed, so the caller gets no signal that parsing stopped early.
            e.printStackTrace();
        }
    }

    /**
     * Builds header components, one per array element, in array order. An empty array gives an
     * empty list.
     */
    public static ArrayList<ComponentPPOB> fromJsonComponentPPOB(JSONArray array) {
        ArrayList<ComponentPPOB> mArrayList = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) {
            try {
                ComponentPPOB mComponentPPOB = new ComponentPPOB(array.getJSONObject(i), FROM_HEADER);
                mArrayList.add(mComponentPPOB);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return mArrayList;

    }

    /**
     * Same loop as fromJsonComponentPPOB, but each element is parsed as a
     * FROM_PRODUCT_DETAIL_DETAILS entry.
     */
    public static ArrayList<ComponentPPOB> fromJsonComponentPPOBDetails(JSONArray array) {
        ArrayList<ComponentPPOB> mArrayList = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) {
            try {
                ComponentPPOB mComponentPPOB = new ComponentPPOB(array.getJSONObject(i), FROM_PRODUCT_DETAIL_DETAILS);
                mArrayList.add(mComponentPPOB);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return mArrayList;

    }

    /**
     * Same loop for the FROM_PRODUCT_DETAIL_GAMES context. That context reads category, input,
     * image, column, code and type_id alongside name.
     */
    public static ArrayList<ComponentPPOB> fromJsonComponentPPOBGames(JSONArray array) {
        ArrayList<ComponentPPOB> mArrayList = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) {
            try {
                ComponentPPOB mComponentPPOB = new ComponentPPOB(array.getJSONObject(i), FROM_PRODUCT_DETAIL_GAMES);
                mArrayList.add(mComponentPPOB);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return mArrayList;
    }

}
