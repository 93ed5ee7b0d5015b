/*
 * Parses call-to-action button data from org.json objects into public fields that callers read
 * directly. fromJsonMyComponentCTAList passes FROM_MY_COMPONENT_CTA_LIST to the constructor. Its
 * value 0 equals CREATE, so list parsing runs the CREATE branch. Both branches read the same keys
 * and store null, or 0 for type, when a key is absent or JSON null. A JSONException is printed
 * rather than thrown, so a partly filled button can still be returned.
 */
package com.renberel.kiospasjambi.model;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CTAButton {

    /**
     * Holds one of the TYPE_ constants; a missing or null type key yields 0, the same value as
     * TYPE_WA.
     */
    public int type;
    public String label;
    public String icon;
    public String description;
    public String value;
    public String unique_id;
    public String view_uid;
    public String component_unique_id;


    /**
     * Source modes for the constructor; they share the values 0 and 1 with CREATE and UPDATE,
     * which are the values the constructor actually compares against.
     */
    public final static int FROM_MY_COMPONENT_CTA_LIST = 0;
    public final static int FROM_UPDATE_MY_COMPONENT_CTA = 1;
    /**
     * JSON key names looked up in the source object.
     */
    private static final String TAG_ICON = "icon";
    private static final String TAG_LABEL = "label";
    private static final String TAG_TYPE = "type";
    private static final String TAG_UNIQUE_ID = "unique_id";
    private static final String TAG_VIEW_UID = "view_uid";
    private static final String TAG_DESCRIPTION = "description";
    private static final String TAG_VALUE = "value";
    private static final String TAG_COMPONENT_UNIQUE_ID = "component_unique_id";

    /**
     * Button kinds for the type field, numbered consecutively from 0 to 43.
     */
    public static final int TYPE_WA = 0 ;
    public static final int TYPE_LINE = 1 ;
    public static final int TYPE_PHONE = 2 ;
    public static final int TYPE_EMAIL = 3 ;
    public static final int TYPE_FACEBOOK = 4 ;
    public static final int TYPE_TWITTER = 5 ;
    public static final int TYPE_INSTAGRAM = 6 ;
    public static final int TYPE_LINK = 7 ;
    public static final int TYPE_TOPUP = 8 ;
    public static final int TYPE_WITHDRAW = 9 ;
    public static final int TYPE_MESSAGE = 10 ;
    public static final int TYPE_PRODUCT = 11 ;
    public static final int TYPE_NEAR_ME = 12 ;
    public static final int TYPE_CART = 13 ;
    public static final int TYPE_ACCOUNT = 14 ;
    public static final int TYPE_SEARCH = 15 ;
    public static final int TYPE_REGISTER_DRIVER = 16 ;
    public static final int TYPE_REGISTER_PARTNER = 17 ;
    public static final int TYPE_FORM = 18 ;
    public static final int TYPE_SHOPPING = 19 ;
    public static final int TYPE_DISCUSSION = 20 ;
    public static final int TYPE_BALANCE = 21 ;
    public static final int TYPE_MESSAGE_LIST = 22 ;
    public static final int TYPE_PROFILE = 23 ;
    public static final int TYPE_ADDRESS = 24 ;
    public static final int TYPE_PASSWORD = 25 ;
    public static final int TYPE_REFERRAL = 26 ;
    public static final int TYPE_REFERRAL_LIST = 27 ;
    public static final int TYPE_BACK = 28 ;
    public static final int TYPE_LOGOUT = 29 ;
    public static final int TYPE_DRIVER_MAPS = 30 ;
    public static final int TYPE_DRIVER_WAITING = 31 ;
    public static final int TYPE_DRIVER_DONE = 32 ;
    public static final int TYPE_DRIVER_CANCEL = 33 ;
    public static final int TYPE_PARTNER_SALES = 34 ;
    public static final int TYPE_PARTNER_PRODUCT = 35 ;
    public static final int TYPE_PARTNER_DISCOUNT = 36 ;
    public static final int TYPE_PARTNER_CANCEL = 37 ;
    public static final int TYPE_CUSTOMER_POINTS = 38 ;
    public static final int TYPE_EXIT = 39 ;
    public static final int TYPE_VERIFIED_EMAIL = 40 ;
    public static final int TYPE_VERIFIED_PHONE = 41 ;
    public static final int TYPE_PARTNER_SETTING = 42 ;
    public static final int TYPE_OPEN_MENU = 43 ;

    /**
     * Constructor modes; any other value matches neither branch and leaves every field at its
     * default.
     */
    public final static int CREATE = 0;
    public final static int UPDATE = 1;

    /**
     * Leaves all fields null or 0 so a caller can fill them in directly.
     */
    public CTAButton(){}

    public CTAButton(JSONObject object, int from){
        if (from == CREATE){
            try {
                // isNull is true both for an absent key and for JSON null, so either case stores
                // null instead of throwing.
                unique_id = !object.isNull(TAG_UNIQUE_ID) ? object.getString(TAG_UNIQUE_ID) : null;
                view_uid = !object.isNull(TAG_VIEW_UID) ? object.getString(TAG_VIEW_UID) : null;
                description = !object.isNull(TAG_DESCRIPTION) ? object.getString(TAG_DESCRIPTION) : null;
                value = !object.isNull(TAG_VALUE) ? object.getString(TAG_VALUE) : null;
                type = !object.isNull(TAG_TYPE) ? object.getInt(TAG_TYPE) : 0;
                label = !object.isNull(TAG_LABEL) ? object.getString(TAG_LABEL) : null;
                icon = !object.isNull(TAG_ICON) ? object.getString(TAG_ICON) : null;

            } catch (JSONException e) {
                // A value that cannot be converted throws partway through, so fields assigned
                // before it keep their values and the rest stay default; for example a non-numeric
                // type leaves label and icon null while unique_id through value are already set.
                e.printStackTrace();

            }
        }else if (from == UPDATE){
            // Reads exactly the same keys as the CREATE branch, so both modes build identical
            // objects from the same input.
            try {
                unique_id = !object.isNull(TAG_UNIQUE_ID) ? object.getString(TAG_UNIQUE_ID) : null;
                view_uid = !object.isNull(TAG_VIEW_UID) ? object.getString(TAG_VIEW_UID) : null;
                description = !object.isNull(TAG_DESCRIPTION) ? object.getString(TAG_DESCRIPTION) : null;
                value = !object.isNull(TAG_VALUE) ? object.getString(TAG_VALUE) : null;
                type = !object.isNull(TAG_TYPE) ? object.getInt(TAG_TYPE) : 0;
                label = !object.isNull(TAG_LABEL) ? object.getString(TAG_LABEL) : null;
                icon = !object.isNull(TAG_ICON) ? object.getString(TAG_ICON) : null;
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Builds one button per array element in order; an element that is not an object is skipped
     * after its stack trace is printed, so the result can be shorter than the input and is empty
     * for an empty array.
     */
    public static ArrayList<CTAButton> fromJsonMyComponentCTAList(JSONArray jsonObjects) {
        ArrayList<CTAButton> buttons = new ArrayList<>();
        for (int i = 0; i < jsonObjects.length(); i++) {
            try {

                buttons.add(new CTAButton(jsonObjects.getJSONObject(i), FROM_MY_COMPONENT_CTA_LIST));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        return buttons;
    }
}
