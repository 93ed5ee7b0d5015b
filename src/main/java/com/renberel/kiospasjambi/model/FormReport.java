/*
 * Parses form submissions from JSON in five modes, chosen by the from code. Each mode reads its
 * own subset of keys: the id, a submitter name from a nested user object, the creation date, the
 * raw data object and linked order identifiers. The data object is kept as a JSONObject and is not
 * unpacked. Two array readers build list-mode and order-mode reports, and the other modes are
 * built by calling the constructor directly.
 */
package com.renberel.kiospasjambi.model;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FormReport {

    private static final String TAG_ID = "_id";
    private static final String TAG_USER = "user";
    private static final String TAG_NAME = "name";
    private static final String TAG_CREATION_DATE = "creation_date";
    private static final String TAG_DATA = "data";
    private static final String TAG_ORDER_UNIQUE_ID = "order_unique_id";
    private static final String TAG_ORDER_ORDER_NO = "order_order_no";

    public String _id, name, creation_date, order_unique_id, order_order_no;
    public JSONObject jData;

    /**
     * Mode codes start at 1. A from of 0, or any unlisted value, matches no branch and leaves
     * every field null.
     */
    public static final int FROM_MY_APP_FORM_REPORT = 1;
    public static final int FROM_MY_APP_FORM_REPORT_DETAIL = 2;
    public static final int FROM_VIEW = 3;
    public static final int FROM_ORDER_DETAIL = 4;
    public static final int FROM_MY_APP_FORM_ORDER = 5;

    /**
     * Each mode reads inside its own try, so a JSONException is printed and the fields set before
     * it are kept. Missing or JSON-null keys give null. Only the list, detail and order modes read
     * creation_date. Only the detail, view and order-detail modes read data.
     */
    public FormReport(JSONObject jsonObject, int from) {
        if(from  == FROM_MY_APP_FORM_REPORT) {
            try {
                _id = jsonObject.isNull(TAG_ID) ? null : jsonObject.getString(TAG_ID);
                // name comes from user.name, not from the top level. With no user object, name
                // stays null. A user value that is not an object throws, and the fields read after
                // it are skipped.
                if(!jsonObject.isNull(TAG_USER)) {
                    JSONObject jUser = jsonObject.getJSONObject(TAG_USER);
                    name = jUser.isNull(TAG_NAME) ? null : jUser.getString(TAG_NAME);
                }
                creation_date = jsonObject.isNull(TAG_CREATION_DATE) ? null : jsonObject.getString(TAG_CREATION_DATE);

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }else if(from  == FROM_MY_APP_FORM_REPORT_DETAIL) {
            try {
                _id = jsonObject.isNull(TAG_ID) ? null : jsonObject.getString(TAG_ID);
                if(!jsonObject.isNull(TAG_USER)) {
                    JSONObject jUser = jsonObject.getJSONObject(TAG_USER);
                    name = jUser.isNull(TAG_NAME) ? null : jUser.getString(TAG_NAME);
                }
                // jData holds the data object unparsed. A data value that is not an object throws
                // here, and creation_date is then left unset.
                jData = jsonObject.isNull(TAG_DATA) ? null : jsonObject.getJSONObject(TAG_DATA);
                creation_date = jsonObject.isNull(TAG_CREATION_DATE) ? null : jsonObject.getString(TAG_CREATION_DATE);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }else if(from == FROM_VIEW) {
            try {
                _id = jsonObject.isNull(TAG_ID) ? null : jsonObject.getString(TAG_ID);
                if(!jsonObject.isNull(TAG_USER)) {
                    JSONObject jUser = jsonObject.getJSONObject(TAG_USER);
                    name = jUser.isNull(TAG_NAME) ? null : jUser.getString(TAG_NAME);
                }
                jData = jsonObject.isNull(TAG_DATA) ? null : jsonObject.getJSONObject(TAG_DATA);
            }catch (JSONException e) {
                e.printStackTrace();
            }
        }else if(from == FROM_ORDER_DETAIL) {
            try {
                _id = jsonObject.isNull(TAG_ID) ? null : jsonObject.getString(TAG_ID);
                // Order-detail mode reads only the id and the data object, so name and
                // creation_date stay null.
                jData = jsonObject.isNull("data") ? null : jsonObject.getJSONObject("data");
            }catch (JSONException e) {
                e.printStackTrace();
            }
        }else if(from == FROM_MY_APP_FORM_ORDER) {
            try {
                _id = jsonObject.isNull(TAG_ID) ? null : jsonObject.getString(TAG_ID);
                // Order mode adds the linked order's unique id and order number to the list-mode
                // fields.
                creation_date = jsonObject.isNull(TAG_CREATION_DATE) ? null : jsonObject.getString(TAG_CREATION_DATE);
                order_unique_id = jsonObject.isNull(TAG_ORDER_UNIQUE_ID) ? null : jsonObject.getString(TAG_ORDER_UNIQUE_ID);
                order_order_no = jsonObject.isNull(TAG_ORDER_ORDER_NO) ? null : jsonObject.getString(TAG_ORDER_ORDER_NO);
                if(!jsonObject.isNull(TAG_USER)) {
                    JSONObject jUser = jsonObject.getJSONObject(TAG_USER);
                    name = jUser.isNull(TAG_NAME) ? null : jUser.getString(TAG_NAME);
                }
            }catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Builds list-mode reports in array order. An element that is not an object is printed and
     * skipped, so the result can be shorter than the array.
     */
    public static ArrayList<FormReport> fromJsonMyAppFormReport(JSONArray jsonArray) {
        ArrayList<FormReport> reports = new ArrayList<>();
        for(int x = 0; x < jsonArray.length(); x++) {
            try {
                JSONObject jsonObject = jsonArray.getJSONObject(x);
                FormReport t = new FormReport(jsonObject, FROM_MY_APP_FORM_REPORT);
                reports.add(t);
            }catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return reports;
    }

    /**
     * Works like the list reader but uses order mode, so each report also carries order_unique_id
     * and order_order_no.
     */
    public static ArrayList<FormReport> fromJsonFormOrder(JSONArray jsonArray) {
        ArrayList<FormReport> reports = new ArrayList<>();
        for(int x = 0; x < jsonArray.length(); x++) {
            try {
                JSONObject jsonObject = jsonArray.getJSONObject(x);
                FormReport t = new FormReport(jsonObject, FROM_MY_APP_FORM_ORDER);
                reports.add(t);
            }catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return reports;
    }
}
