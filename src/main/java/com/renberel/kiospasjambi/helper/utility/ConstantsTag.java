/*
 * Holds app-wide string constants in static fields, grouped by prefix: TAG_ keys,
 * BROADCAST_FILTER_ values, FIREBASE_TYPE, and the TAG_LOG_ values.
 */
package com.renberel.kiospasjambi.helper.utility;

public class ConstantsTag {
    public static String TAG_FIREBASE_TYPE = "firebase_type";
    /**
     * The topic value is kept exactly as written; any code that matches against it compares the
     * literal string, so changing it here changes every place that reads the field.
     */
    public static String TAG_FIREBASE_TOPIC = "jgjk";
    ///Firebase
    public static String FIREBASE_TYPE = "1";


    public static String TAG_CHANGE_STOCK = "change_stock";

    public static String TAG_CROP_IMAGE = "crop_image";

    public static String TAG_WORKING_HOUR = "working_hour";

    public static String TAG_CHANGE_STOCK_VARIANT = "change_stock_variant";

    public static String TAG_DESCRIPTION = "description";

    public static String TAG_PLACE_NAME = "place_name";

    public static String TAG_PLACE_LAT = "place_lat";

    public static String TAG_PLACE_LNG = "place_lng";

    /**
     * Each constant is compared by string value, so two constants given the same text could not be
     * told apart by code that matches on them.
     */
    public static String BROADCAST_FILTER_CALL = "call";

    public static String BROADCAST_FILTER_MESSAGE = "message_broadcast";

    public static String TAG_TOKEN = "token";

    public static String BROADCAST_FILTER_ORDER = "order_detail";

    public static String BROADCAST_FILTER_ORDER_SELL = "order_sell_detail";

    public static String TAG_ORDER_CANCEL = "order_cancel";

    public static String TAG_DRIVER_SUSPEND = "driver_suspend";

    public static String TAG_PARTNER_SUSPEND = "partner_suspend";

    public static String TAG_DRIVER_FIND = "driver_find";

    public static String TAG_DETAIL_DATA_PLAN = "detail_data_plan";

    ///TAG Response
    public static String TAG_SUCCESS = "success";
    /**
     * TAG_ERROR and TAG_ERROR_MESSAGE hold different strings ("error" and "error_msg"), so they
     * can name two separate keys in the same object.
     */
    public static String TAG_ERROR = "error";
    public static String TAG_MESSAGE = "message";
    public static String TAG_ERROR_MESSAGE = "error_msg";
    public static String TAG_DATA = "data";

    ///App type
    public static String TAG_APPTYPE = "apptype";
    public static String TAG_APPUID = "appuid";

    /**
     * Unlike the lower-case keys above, these two values are upper case.
     */
    public static String TAG_LOG_ERROR = "ERROR";
    public static String TAG_LOG_RESPONSE = "RESPONSE";
    public static String TAG_HTML_CODE = "html_code";
    public static String TAG_HL = "hl";
}
