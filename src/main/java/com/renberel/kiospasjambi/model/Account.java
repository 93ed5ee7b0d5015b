/*
 * Turns JSON objects from the server into Account records, one per user, driver or partner. Which
 * keys get read depends on the mode passed to the JSON constructor, and the static list helpers
 * call that constructor with a fixed mode for each element of a JSONArray. Each mode fills only
 * its own subset of the public fields. Every other field keeps its Java default (null, 0 or 0.0),
 * unless its branch sets an explicit fallback. Nested data is handed on to other parsers: the
 * order and orders keys go to Order, and driver point entries come back into this class under the
 * FROM_DRIVER_POINTS mode.
 */
package com.renberel.kiospasjambi.model;

import com.renberel.kiospasjambi.helper.utility.FunctionsGlobal;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * One mutable class serves many server response shapes. A reader must know which mode built an
 * instance before trusting a field, because a field that mode never reads looks the same as one
 * the server left empty.
 */
public class Account {

    /**
     * These admin role codes and the driver type codes below are public static but not final. They
     * are therefore not compile-time constants, and a switch statement cannot use them as case
     * labels.
     */
    public static int ADMIN_CS = 1;
    public static int ADMIN_SPV = 2;
    public static int ADMIN_MANAGER = 3;

    /**
     * Vehicle category codes run from 1 to 8. The constructor stores 0 in driver_type when the key
     * is absent or null, so 0 means no type was given and matches none of these codes.
     */
    public static int DRIVER_TYPE_CAR = 1;
    public static int DRIVER_TYPE_MINI_TRUCK = 2;
    public static int DRIVER_TYPE_TRUCK = 3;
    public static int DRIVER_TYPE_MINI_BUS = 4;
    public static int DRIVER_TYPE_BUS = 5;
    public static int DRIVER_TYPE_TRICYCLE = 6;
    public static int DRIVER_TYPE_SERVICE = 7;
    public static int DRIVER_TYPE_OTHER = 8;

    /**
     * STATUS_ACTIVE is also the fallback for the status field in the three admin detail modes. A
     * record with no status key therefore reads as active, not blocked.
     */
    public static final int STATUS_BLOCKED = -1;
    public static final int STATUS_ACTIVE = 10;

    /**
     * EMAIL_VERIFIED and NEED_VERIFIED are both 1. The matching int fields default to 0 when their
     * key is missing, so a missing key never equals either value.
     */
    public static final int EMAIL_VERIFIED = 1;
    public static final int NEED_VERIFIED = 1;

    /**
     * JSON key names read by the constructor. Most match their field names one to one. Two do not:
     * TAG_ID maps the key "_id", and TAG_FORM_SUBMIT maps the camel-case key "formSubmit".
     * TAG_DRIVER_POINTS is read as an int in some modes and as an array in
     * FROM_ACCOUNT_DRIVER_VIEW_NEW.
     */
    private static final String TAG_STATUS = "status";
    private static final String TAG_PHOTO = "photo";
    private static final String TAG_USERNAME = "username";
    private static final String TAG_NAME = "name";
    private static final String TAG_PHONE = "phone";
    private static final String TAG_EMAIL = "email";
    private static final String TAG_BIO = "bio";
    private static final String TAG_CHANGE_USERNAME = "change_username";
    private static final String TAG_SUBSCRIBE = "subscribe";
    private static final String TAG_CURRENCY = "currency";
    private static final String TAG_VERIFIED_EMAIL = "verified_email";
    private static final String TAG_VERIFIED_PHONE = "verified_phone";
    private static final String TAG_DRIVER_STATUS = "driver_status";
    private static final String TAG_PARTNER_STATUS = "partner_status";
    private static final String TAG_INVOICE_FLAG = "invoice_flag";
    private static final String TAG_INVOICE_ICON = "invoice_icon";
    private static final String TAG_NEED_VERIFIED_EMAIL = "need_verified_email";
    private static final String TAG_NEED_VERIFIED_PHONE = "need_verified_phone";
    private static final String TAG_CNT_INVOICE_PENDING = "cnt_invoice_pending";
    private static final String TAG_INFOS = "infos";
    private static final String TAG_BALANCE = "balance";
    private static final String TAG_BALANCE_FLAG = "balance_flag";
    private static final String TAG_DRIVER_POINTS_FLAG = "driver_points_flag";
    private static final String TAG_DRIVER_POINTS = "driver_points";
    private static final String TAG_DRIVER_ORDER_FINISH = "driver_order_finish";
    private static final String TAG_DRIVER_RATING = "driver_rating";
    private static final String TAG_APP_NAME = "app_name";
    private static final String TAG_CUSTOMER_POINTS_FLAG = "customer_points_flag";
    private static final String TAG_CUSTOMER_POINTS = "customer_points";
    private static final String TAG_BALANCE_CUSTOMER_FLAG = "balance_customer_flag";
    private static final String TAG_DRIVER_LICENSE_PLATE = "driver_license_plate";
    private static final String TAG_DRIVER_MODEL = "driver_model";
    private static final String TAG_DRIVER_TYPE = "driver_type";
    private static final String TAG_DRIVER_AUTO_ACCEPT = "driver_auto_accept";
    private static final String TAG_DRIVER_AUTO_ACCEPT_FLAG = "driver_auto_accept_flag";
    private static final String TAG_ORDER = "order";
    private static final String TAG_ORDERS = "orders";
    private static final String TAG_TYPES = "types";
    private static final String TAG_BALANCE_TOTAL = "balance_total";
    private static final String TAG_DRIVER_ORDER = "driver_order";
    private static final String TAG_DRIVER_POINT = "driver_point";
    private static final String TAG_DRIVER_TYPES = "driver_types";
    private static final String TAG_DRIVER_TYPES_ACTIVE_FLAG = "driver_types_active_flag";
    private static final String TAG_DRIVER_POINTS_STYLE = "driver_points_style";
    private static final String TAG_DRIVER_POINT_NOTE = "driver_point_note";
    private static final String TAG_DRIVER_BUDGET_MIN = "driver_budget_min";
    private static final String TAG_DRIVER_BUDGET_MAX = "driver_budget_max";
    private static final String TAG_DRIVER_BUDGET_MIN_FLAG = "driver_budget_min_flag";
    private static final String TAG_DRIVER_BUDGET_MAX_FLAG = "driver_budget_max_flag";
    private static final String TAG_VIEW_UID = "view_uid";
    private static final String TAG_PARTNER_ORDER = "partner_order";
    private static final String TAG_PARTNER_EXPEDITIONS = "partner_expeditions";
    private static final String TAG_PARTNER_EXPEDITION_COD_COST = "partner_expedition_cod_cost";
    private static final String TAG_NUM_MESSAGES = "num_messages";
    private static final String TAG_APP_ICON = "app_icon";
    private static final String TAG_POINTS = "points";
    private static final String TAG_REFERRAL_COMMISION_CUSTOM_APP = "referral_commision_custom_app";
    private static final String TAG_SUSPEND_DATE = "suspend_date";
    private static final String TAG_TOTAL_BALANCE = "total_balance";
    private static final String TAG_SUSPEND_REASON = "suspend_reason";
    private static final String TAG_CREATION_DATE = "creation_date";
    private static final String TAG_DRIVER_DATE = "driver_date";
    private static final String TAG_FORM_SUBMIT = "formSubmit";
    private static final String TAG_PARTNER_DATE = "partner_date";
    private static final String TAG_DRIVER_DATE_ACCEPT = "driver_date_accept";
    private static final String TAG_PARTNER_DATE_ACCEPT = "partner_date_accept";
    private static final String TAG_ID = "_id";
    private static final String TAG_HEADER_UID = "header_uid";
    private static final String TAG_TOTAL_TRANSACTION = "total_transaction";
    private static final String TAG_TOTAL_PRODUCT = "total_product";
    private static final String TAG_PARTNER_NAME = "partner_name";
    private static final String TAG_COURRIER_TYPE = "courrier_type";
    private static final String TAG_ICON = "icon";
    private static final String TAG_DISTANCE = "distance";
    private static final String TAG_SUSPEND_FLAG = "suspend_flag";
    private static final String TAG_PARTNER_SUSPEND_DATE = "partner_suspend_date";
    private static final String TAG_PARTNER_SUSPEND_REASON = "partner_suspend_reason";
    private static final String TAG_PARTNER_SUSPEND_FLAG = "partner_suspend_flag";

    /**
     * Public fields are written directly by the constructor and read by callers. String fields
     * default to null, except points, which defaults to the text "0" in
     * FROM_ACCOUNT_PROFILE_BALANCE.
     */
    public String photo;
    public String username;
    public String name;
    public String phone;
    public String email;
    public String bio;
    public String currency;
    public int verified_email;
    public int verified_phone;
    public int driver_status;
    public int partner_status;
    public int invoice_flag;
    public int cnt_invoice_pending;
    public int need_verified_email;
    public int need_verified_phone;
    public String invoice_icon;
    /**
     * balance and balance_total are longs, read with getLong. total_balance, declared further
     * down, is a String, because FROM_PARTNER_DASHBOARD reads that key with getString.
     */
    public long balance;
    public int balance_flag;
    public int driver_points_flag;
    public int driver_points;
    public int customer_points_flag;
    public int customer_points;
    public int balance_customer_flag;
    public int driver_order_finish;
    /**
     * driver_rating and distance are doubles. When the key is missing, driver_rating falls back to
     * 0. distance falls back to the sentinel 10000 in FROM_SELECT_DRIVER.
     */
    public double driver_rating;
    public String app_name;
    public String driver_license_plate;
    public String driver_model;
    public int driver_type;
    public int driver_auto_accept_flag;
    public int driver_auto_accept;
    public long balance_total;
    public int driver_order;
    public int driver_point;
    public String driver_points_style;
    public String driver_point_note;
    public int driver_budget_min;
    public int driver_budget_max;
    public int driver_budget_min_flag;
    public int driver_budget_max_flag;
    public String view_uid;
    public int num_messages;
    public String app_icon;
    /**
     * points is kept as text, not a number. FROM_ACCOUNT_PROFILE_BALANCE stores getString output
     * here, or "0" when the key is absent.
     */
    public String points;
    public int referral_commision_custom_app;
    public int change_username;
    public String suspend_date;
    public String suspend_reason;
    public int subscribe;
    public String creation_date;
    public int status;
    public String total_balance;
    public String driver_date;
    public String formSubmit;
    public String partner_date;
    public String driver_date_accept;
    public String partner_date_accept;
    public String _id;
    public String header_uid;
    public int total_transaction;
    public int total_product;
    public String partner_name;
    public int courrier_type;
    public String partner_suspend_date;
    public String partner_suspend_reason;
    public int partner_suspend_flag;
    public String icon;
    public double distance;
    public int suspend_flag;
    /**
     * Parsed vehicle type codes. In FROM_ACCOUNT_DRIVER_VIEW this is null when the types key is
     * absent. In FROM_ACCOUNT_DRIVER_VIEW_NEW the list is always created before parsing, so it is
     * never null there.
     */
    public ArrayList<Integer> driverTypes;
    public ArrayList<App> apps;
    /**
     * Child Account objects, each built in FROM_DRIVER_POINTS mode, so only courrier_type, icon,
     * name and driver_points are set on them.
     */
    public ArrayList<Account> driverPoints;
    public Order order;
    public ArrayList<Order> orders;
    /**
     * Active driver type codes parsed from the comma-separated driver_types_active_flag string.
     * Only FROM_ACCOUNT_DRIVER_VIEW_NEW fills it.
     */
    public ArrayList<Integer> driverTypesActive;
    /**
     * These two arrays hold the raw pieces from splitting the comma-separated strings. They can
     * include pieces that were not turned into integers in the parsed lists.
     */
    public String[] driverTypesActiveStr;
    public String[] driverTypesStr;
    public String partner_expeditions;
    public int partner_expedition_cod_cost;
    public int partner_order;


    /**
     * Builds an empty Account with every field at its Java default, for callers that fill the
     * fields by hand.
     */
    public Account() {

    }

    /**
     * The from argument picks exactly one branch of the if-else chain. A value that matches no
     * FROM_ constant leaves the object as empty as the no-arg constructor would. Each key is read
     * with the same guard: isNull is true both for a missing key and for an explicit JSON null,
     * and in either case the field gets a fallback value. A JSONException, for example from a
     * value of the wrong type, stops the branch at that key. The fields already assigned keep
     * their values and the exception does not reach the caller.
     */
    public Account(JSONObject jo, int from) {
        try {
            // The own-profile mode reads identity and verification keys from the top level.
            // Balance, points, rating and app_name come from a nested "infos" object instead.
            if (from == FROM_ACCOUNT_PROFILE) {
                this.photo = !jo.isNull(TAG_PHOTO) ? jo.getString(TAG_PHOTO) : null;
                this.username = !jo.isNull(TAG_USERNAME) ? jo.getString(TAG_USERNAME) : null;
                this.name = !jo.isNull(TAG_NAME) ? jo.getString(TAG_NAME) : null;
                this.phone = !jo.isNull(TAG_PHONE) ? jo.getString(TAG_PHONE) : null;
                this.email = !jo.isNull(TAG_EMAIL) ? jo.getString(TAG_EMAIL) : null;
                this.bio = !jo.isNull(TAG_BIO) ? jo.getString(TAG_BIO) : null;
                this.currency = !jo.isNull(TAG_CURRENCY) ? jo.getString(TAG_CURRENCY) : null;
                this.verified_email = !jo.isNull(TAG_VERIFIED_EMAIL) ? jo.getInt(TAG_VERIFIED_EMAIL) : 0;
                this.verified_phone = !jo.isNull(TAG_VERIFIED_PHONE) ? jo.getInt(TAG_VERIFIED_PHONE) : 0;
                this.driver_status = !jo.isNull(TAG_DRIVER_STATUS) ? jo.getInt(TAG_DRIVER_STATUS) : 0;
                this.partner_status = !jo.isNull(TAG_PARTNER_STATUS) ? jo.getInt(TAG_PARTNER_STATUS) : 0;
                this.invoice_flag = !jo.isNull(TAG_INVOICE_FLAG) ? jo.getInt(TAG_INVOICE_FLAG) : 0;
                this.invoice_icon = !jo.isNull(TAG_INVOICE_ICON) ? jo.getString(TAG_INVOICE_ICON) : null;
                this.cnt_invoice_pending = !jo.isNull(TAG_CNT_INVOICE_PENDING) ? jo.getInt(TAG_CNT_INVOICE_PENDING) : 0;
                // When infos is missing or null, every field in this block stays at 0 or null. If
                // infos is present but is not an object, getJSONObject throws and the outer catch
                // ends parsing here.
                if (!jo.isNull(TAG_INFOS)) {
                    JSONObject joinfos = jo.getJSONObject(TAG_INFOS);

                    this.balance = !joinfos.isNull(TAG_BALANCE) ? joinfos.getLong(TAG_BALANCE) : 0;
                    this.balance_flag = !joinfos.isNull(TAG_BALANCE_FLAG) ? joinfos.getInt(TAG_BALANCE_FLAG) : 0;
                    this.driver_points_flag = !joinfos.isNull(TAG_DRIVER_POINTS_FLAG) ? joinfos.getInt(TAG_DRIVER_POINTS_FLAG) : 0;
                    this.driver_points = !joinfos.isNull(TAG_DRIVER_POINTS) ? joinfos.getInt(TAG_DRIVER_POINTS) : 0;
                    this.customer_points_flag = !joinfos.isNull(TAG_CUSTOMER_POINTS_FLAG) ? joinfos.getInt(TAG_CUSTOMER_POINTS_FLAG) : 0;
                    this.customer_points = !joinfos.isNull(TAG_CUSTOMER_POINTS) ? joinfos.getInt(TAG_CUSTOMER_POINTS) : 0;
                    this.driver_order_finish = !joinfos.isNull(TAG_DRIVER_ORDER_FINISH) ? joinfos.getInt(TAG_DRIVER_ORDER_FINISH) : 0;
                    this.driver_rating = !joinfos.isNull(TAG_DRIVER_RATING) ? joinfos.getDouble(TAG_DRIVER_RATING) : 0;
                    this.app_name = !joinfos.isNull(TAG_APP_NAME) ? joinfos.getString(TAG_APP_NAME) : null;
                    this.need_verified_email = !joinfos.isNull(TAG_NEED_VERIFIED_EMAIL) ? joinfos.getInt(TAG_NEED_VERIFIED_EMAIL) : 0;
                    this.need_verified_phone = !joinfos.isNull(TAG_NEED_VERIFIED_PHONE) ? joinfos.getInt(TAG_NEED_VERIFIED_PHONE) : 0;
                    this.balance_customer_flag = !joinfos.isNull(TAG_BALANCE_CUSTOMER_FLAG) ? joinfos.getInt(TAG_BALANCE_CUSTOMER_FLAG) : 0;
                }

            } else if (from == FROM_ACCOUNT_PROFILE_VIEW) {
                // Public profile view. Beyond identity fields it reads only change_username and
                // subscribe, and both default to 0.
                this.photo = !jo.isNull(TAG_PHOTO) ? jo.getString(TAG_PHOTO) : null;
                this.username = !jo.isNull(TAG_USERNAME) ? jo.getString(TAG_USERNAME) : null;
                this.name = !jo.isNull(TAG_NAME) ? jo.getString(TAG_NAME) : null;
                this.bio = !jo.isNull(TAG_BIO) ? jo.getString(TAG_BIO) : null;
                this.email = !jo.isNull(TAG_EMAIL) ? jo.getString(TAG_EMAIL) : null;
                this.phone = !jo.isNull(TAG_PHONE) ? jo.getString(TAG_PHONE) : null;
                this.change_username = !jo.isNull(TAG_CHANGE_USERNAME) ? jo.getInt(TAG_CHANGE_USERNAME) : 0;

                this.subscribe = !jo.isNull(TAG_SUBSCRIBE) ? jo.getInt(TAG_SUBSCRIBE) : 0;

            } else if (from == FROM_ACCOUNT_DRIVER_VIEW) {
                // Older driver view. It reads driver settings, one embedded order, an order list
                // and a JSON array of type codes.
                this.driver_status = !jo.isNull(TAG_DRIVER_STATUS) ? jo.getInt(TAG_DRIVER_STATUS) : 0;
                this.driver_license_plate = !jo.isNull(TAG_DRIVER_LICENSE_PLATE) ? jo.getString(TAG_DRIVER_LICENSE_PLATE) : null;
                this.driver_model = !jo.isNull(TAG_DRIVER_MODEL) ? jo.getString(TAG_DRIVER_MODEL) : null;
                this.driver_type = !jo.isNull(TAG_DRIVER_TYPE) ? jo.getInt(TAG_DRIVER_TYPE) : 0;
                this.driver_order = !jo.isNull(TAG_DRIVER_ORDER) ? jo.getInt(TAG_DRIVER_ORDER) : 0;
                this.driver_auto_accept = !jo.isNull(TAG_DRIVER_AUTO_ACCEPT) ? jo.getInt(TAG_DRIVER_AUTO_ACCEPT) : 0;
                this.driver_auto_accept_flag = !jo.isNull(TAG_DRIVER_AUTO_ACCEPT_FLAG) ? jo.getInt(TAG_DRIVER_AUTO_ACCEPT_FLAG) : 0;

                // The single order is parsed by Order's JSON constructor and the array by
                // Order.fromJsonAccountDriverView. Each stays null when its key is absent, so
                // callers must check for null before use.
                this.order = !jo.isNull(TAG_ORDER) ? new Order(jo.getJSONObject(TAG_ORDER), 10) : null;
                this.orders = !jo.isNull(TAG_ORDERS) ? Order.fromJsonAccountDriverView(jo.getJSONArray(TAG_ORDERS)) : null;

                // Each array element is read on its own inside the inner try. An element that
                // getInt cannot convert is printed and skipped, and the loop goes on. For example,
                // [1, "x", 3] yields driverTypes [1, 3].
                if (!jo.isNull(TAG_TYPES)) {
                    this.driverTypes = new ArrayList<Integer>();
                    JSONArray jsonArray = jo.getJSONArray(TAG_TYPES);
                    for (int i = 0; i < jsonArray.length(); i++) {
                        try {
                            this.driverTypes.add(jsonArray.getInt(i));
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                } else this.driverTypes = null;
            } else if (from == FROM_ACCOUNT_DRIVER_VIEW_NEW) {
                // Newer driver view. It adds balance, points and budget fields. Vehicle types
                // arrive as comma-separated strings here, not as a JSON array.
                this.driver_status = !jo.isNull(TAG_DRIVER_STATUS) ? jo.getInt(TAG_DRIVER_STATUS) : 0;
                this.driver_license_plate = !jo.isNull(TAG_DRIVER_LICENSE_PLATE) ? jo.getString(TAG_DRIVER_LICENSE_PLATE) : null;
                this.driver_model = !jo.isNull(TAG_DRIVER_MODEL) ? jo.getString(TAG_DRIVER_MODEL) : null;
                this.driver_type = !jo.isNull(TAG_DRIVER_TYPE) ? jo.getInt(TAG_DRIVER_TYPE) : 0;
                this.driver_order = !jo.isNull(TAG_DRIVER_ORDER) ? jo.getInt(TAG_DRIVER_ORDER) : 0;
                this.driver_auto_accept = !jo.isNull(TAG_DRIVER_AUTO_ACCEPT) ? jo.getInt(TAG_DRIVER_AUTO_ACCEPT) : 0;
                this.driver_auto_accept_flag = !jo.isNull(TAG_DRIVER_AUTO_ACCEPT_FLAG) ? jo.getInt(TAG_DRIVER_AUTO_ACCEPT_FLAG) : 0;
                this.balance_total = !jo.isNull(TAG_BALANCE_TOTAL) ? jo.getLong(TAG_BALANCE_TOTAL) : 0;
                this.balance_flag = !jo.isNull(TAG_BALANCE_FLAG) ? jo.getInt(TAG_BALANCE_FLAG) : 0;
                this.driver_point = !jo.isNull(TAG_DRIVER_POINT) ? jo.getInt(TAG_DRIVER_POINT) : 0;
                this.driver_points_flag = !jo.isNull(TAG_DRIVER_POINTS_FLAG) ? jo.getInt(TAG_DRIVER_POINTS_FLAG) : 0;
                this.driver_points_style = !jo.isNull(TAG_DRIVER_POINTS_STYLE) ? jo.getString(TAG_DRIVER_POINTS_STYLE) : null;
                this.currency = !jo.isNull(TAG_CURRENCY) ? jo.getString(TAG_CURRENCY) : null;
                // In this mode driver_points must be a JSON array. Each entry becomes a child
                // Account through fromJsonAccountDriverPoints. If the key holds a plain number
                // instead, getJSONArray throws and every field after this line keeps its default.
                this.driverPoints = !jo.isNull(TAG_DRIVER_POINTS) ? Account.fromJsonAccountDriverPoints(jo.getJSONArray(TAG_DRIVER_POINTS)) : null;

                this.driver_point_note = !jo.isNull(TAG_DRIVER_POINT_NOTE) ? jo.getString(TAG_DRIVER_POINT_NOTE) : null;
                // The budget limits and their on/off flags are separate ints, and each defaults to
                // 0 when absent.
                this.driver_budget_min = !jo.isNull(TAG_DRIVER_BUDGET_MIN) ? jo.getInt(TAG_DRIVER_BUDGET_MIN) : 0;
                this.driver_budget_max = !jo.isNull(TAG_DRIVER_BUDGET_MAX) ? jo.getInt(TAG_DRIVER_BUDGET_MAX) : 0;
                this.driver_budget_min_flag = !jo.isNull(TAG_DRIVER_BUDGET_MIN_FLAG) ? jo.getInt(TAG_DRIVER_BUDGET_MIN_FLAG) : 0;
                this.driver_budget_max_flag = !jo.isNull(TAG_DRIVER_BUDGET_MAX_FLAG) ? jo.getInt(TAG_DRIVER_BUDGET_MAX_FLAG) : 0;

                this.order = !jo.isNull(TAG_ORDER) ? new Order(jo.getJSONObject(TAG_ORDER), 10) : null;
                this.orders = !jo.isNull(TAG_ORDERS) ? Order.fromJsonAccountDriverView(jo.getJSONArray(TAG_ORDERS)) : null;

                // The list is created before the key check, so code reading driverTypes in this
                // mode never meets null, only an empty list.
                this.driverTypes = new ArrayList<Integer>();
                if (!jo.isNull(TAG_DRIVER_TYPES)) {
                    // split(",") breaks the string into pieces. Only pieces that
                    // FunctionsGlobal.isInteger accepts are passed to Integer.parseInt. For
                    // example, "2,5" gives driverTypesStr ["2","5"] and, when both pieces are
                    // accepted, driverTypes [2, 5].
                    this.driverTypesStr = jo.getString(TAG_DRIVER_TYPES).split(",");
                    for (String x : driverTypesStr) {
                        if (x != null && FunctionsGlobal.isInteger(x))
                            this.driverTypes.add(Integer.parseInt(x));
                    }
                } else this.driverTypesStr = null;
                // fall back to the single driver_type when no type list was sent
                if (this.driverTypes.size() == 0 && !jo.isNull(TAG_DRIVER_TYPE)) {
                    // This reuses driver_type, which was read from the same JSON a few lines
                    // above, so this step must stay after that read. For example, if driver_types
                    // is absent and driver_type is 3, driverTypes becomes [3]. An empty
                    // driver_types string that yields no accepted piece also ends up here.
                    this.driverTypes.add(driver_type);
                }

                // Unlike driverTypes, the active list has no fallback. It stays empty when the
                // flag string is absent or none of its pieces is accepted.
                this.driverTypesActive = new ArrayList<Integer>();
                if (!jo.isNull(TAG_DRIVER_TYPES_ACTIVE_FLAG)) {
                    this.driverTypesActiveStr = jo.getString(TAG_DRIVER_TYPES_ACTIVE_FLAG).split(",");
                    for (String x : driverTypesActiveStr) {
                        if (x != null && FunctionsGlobal.isInteger(x))
                            this.driverTypesActive.add(Integer.parseInt(x));
                    }
                } else this.driverTypesActiveStr = null;
            } else if (from == FROM_ACCOUNT_PARTNER_VIEW) {
                // Partner settings view. partner_expeditions is kept as raw text and is not split,
                // unlike the driver type strings.
                this.partner_status = !jo.isNull(TAG_PARTNER_STATUS) ? jo.getInt(TAG_PARTNER_STATUS) : 0;
                this.partner_order = !jo.isNull(TAG_PARTNER_ORDER) ? jo.getInt(TAG_PARTNER_ORDER) : 0;
                this.partner_expeditions = !jo.isNull(TAG_PARTNER_EXPEDITIONS) ? jo.getString(TAG_PARTNER_EXPEDITIONS) : null;
                this.partner_expedition_cod_cost = !jo.isNull(TAG_PARTNER_EXPEDITION_COD_COST) ? jo.getInt(TAG_PARTNER_EXPEDITION_COD_COST) : 0;
                this.num_messages = !jo.isNull(TAG_NUM_MESSAGES) ? jo.getInt(TAG_NUM_MESSAGES) : 0;
            } else if (from == FROM_ORDER_DRIVER) {
                // These three order and courier driver modes read the same seven keys. The driver
                // card they produce has no status, balance or rating fields.
                this.view_uid = !jo.isNull(TAG_VIEW_UID) ? jo.getString(TAG_VIEW_UID) : null;
                this.name = !jo.isNull(TAG_NAME) ? jo.getString(TAG_NAME) : null;
                this.photo = !jo.isNull(TAG_PHOTO) ? jo.getString(TAG_PHOTO) : null;
                this.phone = !jo.isNull(TAG_PHONE) ? jo.getString(TAG_PHONE) : null;
                this.driver_license_plate = !jo.isNull(TAG_DRIVER_LICENSE_PLATE) ? jo.getString(TAG_DRIVER_LICENSE_PLATE) : null;
                this.driver_model = !jo.isNull(TAG_DRIVER_MODEL) ? jo.getString(TAG_DRIVER_MODEL) : null;
                this.driver_type = !jo.isNull(TAG_DRIVER_TYPE) ? jo.getInt(TAG_DRIVER_TYPE) : 0;
            } else if (from == FROM_ORDER_SELL_DRIVER) {
                this.view_uid = !jo.isNull(TAG_VIEW_UID) ? jo.getString(TAG_VIEW_UID) : null;
                this.name = !jo.isNull(TAG_NAME) ? jo.getString(TAG_NAME) : null;
                this.photo = !jo.isNull(TAG_PHOTO) ? jo.getString(TAG_PHOTO) : null;
                this.phone = !jo.isNull(TAG_PHONE) ? jo.getString(TAG_PHONE) : null;
                this.driver_license_plate = !jo.isNull(TAG_DRIVER_LICENSE_PLATE) ? jo.getString(TAG_DRIVER_LICENSE_PLATE) : null;
                this.driver_model = !jo.isNull(TAG_DRIVER_MODEL) ? jo.getString(TAG_DRIVER_MODEL) : null;
                this.driver_type = !jo.isNull(TAG_DRIVER_TYPE) ? jo.getInt(TAG_DRIVER_TYPE) : 0;
            } else if (from == FROM_ITEM_COURRIER_DRIVER) {
                this.view_uid = !jo.isNull(TAG_VIEW_UID) ? jo.getString(TAG_VIEW_UID) : null;

                this.name = !jo.isNull(TAG_NAME) ? jo.getString(TAG_NAME) : null;
                this.photo = !jo.isNull(TAG_PHOTO) ? jo.getString(TAG_PHOTO) : null;
                this.phone = !jo.isNull(TAG_PHONE) ? jo.getString(TAG_PHONE) : null;
                this.driver_license_plate = !jo.isNull(TAG_DRIVER_LICENSE_PLATE) ? jo.getString(TAG_DRIVER_LICENSE_PLATE) : null;
                this.driver_model = !jo.isNull(TAG_DRIVER_MODEL) ? jo.getString(TAG_DRIVER_MODEL) : null;
                this.driver_type = !jo.isNull(TAG_DRIVER_TYPE) ? jo.getInt(TAG_DRIVER_TYPE) : 0;
            } else if (from == FROM_ACCOUNT_PROFILE_BALANCE) {
                // Balance-screen profile mode. Unlike FROM_ACCOUNT_PROFILE, it reads balance,
                // points and verification keys from the top level, with no nested infos object. It
                // also fills balance_total rather than balance.
                this.view_uid = !jo.isNull(TAG_VIEW_UID) ? jo.getString(TAG_VIEW_UID) : null;

                this.photo = !jo.isNull(TAG_PHOTO) ? jo.getString(TAG_PHOTO) : null;
                this.username = !jo.isNull(TAG_USERNAME) ? jo.getString(TAG_USERNAME) : null;
                this.name = !jo.isNull(TAG_NAME) ? jo.getString(TAG_NAME) : null;
                this.phone = !jo.isNull(TAG_PHONE) ? jo.getString(TAG_PHONE) : null;
                this.email = !jo.isNull(TAG_EMAIL) ? jo.getString(TAG_EMAIL) : null;
                this.bio = !jo.isNull(TAG_BIO) ? jo.getString(TAG_BIO) : null;
                this.balance_flag = !jo.isNull(TAG_BALANCE_FLAG) ? jo.getInt(TAG_BALANCE_FLAG) : 0;
                this.balance_total = !jo.isNull(TAG_BALANCE_TOTAL) ? jo.getLong(TAG_BALANCE_TOTAL) : 0;
                this.app_name = !jo.isNull(TAG_APP_NAME) ? jo.getString(TAG_APP_NAME) : null;
                this.app_icon = !jo.isNull(TAG_APP_ICON) ? jo.getString(TAG_APP_ICON) : null;
                this.currency = !jo.isNull(TAG_CURRENCY) ? jo.getString(TAG_CURRENCY) : null;

                this.verified_email = !jo.isNull(TAG_VERIFIED_EMAIL) ? jo.getInt(TAG_VERIFIED_EMAIL) : 0;
                this.need_verified_email = !jo.isNull(TAG_NEED_VERIFIED_EMAIL) ? jo.getInt(TAG_NEED_VERIFIED_EMAIL) : 0;
                this.verified_phone = !jo.isNull(TAG_VERIFIED_PHONE) ? jo.getInt(TAG_VERIFIED_PHONE) : 0;
                this.need_verified_phone = !jo.isNull(TAG_NEED_VERIFIED_PHONE) ? jo.getInt(TAG_NEED_VERIFIED_PHONE) : 0;

                this.driver_status = !jo.isNull(TAG_DRIVER_STATUS) ? jo.getInt(TAG_DRIVER_STATUS) : 0;
                this.driver_order_finish = !jo.isNull(TAG_DRIVER_ORDER_FINISH) ? jo.getInt(TAG_DRIVER_ORDER_FINISH) : 0;
                this.driver_rating = !jo.isNull(TAG_DRIVER_RATING) ? jo.getDouble(TAG_DRIVER_RATING) : 0;
                this.driver_points_flag = !jo.isNull(TAG_DRIVER_POINTS_FLAG) ? jo.getInt(TAG_DRIVER_POINTS_FLAG) : 0;
                this.driver_points = !jo.isNull(TAG_DRIVER_POINTS) ? jo.getInt(TAG_DRIVER_POINTS) : 0;

                this.partner_status = !jo.isNull(TAG_PARTNER_STATUS) ? jo.getInt(TAG_PARTNER_STATUS) : 0;

                // points falls back to the string "0", not null, so display code can show it
                // without a null check.
                this.points = !jo.isNull(TAG_POINTS) ? jo.getString(TAG_POINTS) : "0";

            } else if (from == FROM_LIST_REFERRAL) {
                // Referral list row. It holds identity fields plus the per-user commission value,
                // which defaults to 0.
                this.photo = !jo.isNull(TAG_PHOTO) ? jo.getString(TAG_PHOTO) : null;
                this.username = !jo.isNull(TAG_USERNAME) ? jo.getString(TAG_USERNAME) : null;
                this.name = !jo.isNull(TAG_NAME) ? jo.getString(TAG_NAME) : null;
                this.view_uid = !jo.isNull(TAG_VIEW_UID) ? jo.getString(TAG_VIEW_UID) : null;
                this.referral_commision_custom_app = !jo.isNull(TAG_REFERRAL_COMMISION_CUSTOM_APP) ? jo.getInt(TAG_REFERRAL_COMMISION_CUSTOM_APP) : 0;

            } else if (from == FROM_ADMIN_DRIVER_DETAIL) {
                // Admin driver detail mode. status falls back to STATUS_ACTIVE, and driver_types
                // is only split into driverTypesStr; driverTypes is not built in this mode.
                this.view_uid = !jo.isNull(TAG_VIEW_UID) ? jo.getString(TAG_VIEW_UID) : null;
                this.username = !jo.isNull(TAG_USERNAME) ? jo.getString(TAG_USERNAME) : null;
                this.name = !jo.isNull(TAG_NAME) ? jo.getString(TAG_NAME) : null;
                this.bio = !jo.isNull(TAG_BIO) ? jo.getString(TAG_BIO) : null;
                this.email = !jo.isNull(TAG_EMAIL) ? jo.getString(TAG_EMAIL) : null;
                this.suspend_date = !jo.isNull(TAG_SUSPEND_DATE) ? jo.getString(TAG_SUSPEND_DATE) : null;
                this.suspend_reason = !jo.isNull(TAG_SUSPEND_REASON) ? jo.getString(TAG_SUSPEND_REASON) : null;
                this.phone = !jo.isNull(TAG_PHONE) ? jo.getString(TAG_PHONE) : null;
                this.creation_date = !jo.isNull(TAG_CREATION_DATE) ? jo.getString(TAG_CREATION_DATE) : null;
                this.status = !jo.isNull(TAG_STATUS) ? jo.getInt(TAG_STATUS) : STATUS_ACTIVE;
                this.driver_status = !jo.isNull(TAG_DRIVER_STATUS) ? jo.getInt(TAG_DRIVER_STATUS) : 0;
                this.driver_license_plate = !jo.isNull(TAG_DRIVER_LICENSE_PLATE) ? jo.getString(TAG_DRIVER_LICENSE_PLATE) : null;
                this.driver_model = !jo.isNull(TAG_DRIVER_MODEL) ? jo.getString(TAG_DRIVER_MODEL) : null;
                this.driver_date = !jo.isNull(TAG_DRIVER_DATE) ? jo.getString(TAG_DRIVER_DATE) : null;
                this.driver_date_accept = !jo.isNull(TAG_DRIVER_DATE_ACCEPT) ? jo.getString(TAG_DRIVER_DATE_ACCEPT) : null;
                this.driver_order = !jo.isNull(TAG_DRIVER_ORDER) ? jo.getInt(TAG_DRIVER_ORDER) : 0;
                this.driver_type = !jo.isNull(TAG_DRIVER_TYPE) ? jo.getInt(TAG_DRIVER_TYPE) : 0;
                this.verified_email = !jo.isNull(TAG_VERIFIED_EMAIL) ? jo.getInt(TAG_VERIFIED_EMAIL) : 0;
                this.verified_phone = !jo.isNull(TAG_VERIFIED_PHONE) ? jo.getInt(TAG_VERIFIED_PHONE) : 0;
                this.driver_rating = !jo.isNull(TAG_DRIVER_RATING) ? jo.getDouble(TAG_DRIVER_RATING) : 0;
                this.photo = !jo.isNull(TAG_PHOTO) ? jo.getString(TAG_PHOTO) : null;
                if (!jo.isNull(TAG_DRIVER_TYPES)) this.driverTypesStr = jo.getString(TAG_DRIVER_TYPES).split(",");
                this.app_name = !jo.isNull(TAG_APP_NAME) ? jo.getString(TAG_APP_NAME) : null;
                // The formSubmit key is read twice. It is first stored as a string, then read
                // again as an object whose _id and header_uid fill the matching fields. Both stay
                // null when the key is absent.
                this.formSubmit = !jo.isNull(TAG_FORM_SUBMIT) ? jo.getString(TAG_FORM_SUBMIT) : null;
                if (!jo.isNull(TAG_FORM_SUBMIT)) {
                    JSONObject joinfos = jo.getJSONObject(TAG_FORM_SUBMIT);
                    this._id = !joinfos.isNull(TAG_ID) ? joinfos.getString(TAG_ID) : null;
                    this.header_uid = !joinfos.isNull(TAG_HEADER_UID) ? joinfos.getString(TAG_HEADER_UID) : null;
                }
                // suspend_flag defaults to 0 when absent, and the branch stores suspend_date and
                // suspend_reason independently of it.
                this.suspend_flag = !jo.isNull(TAG_SUSPEND_FLAG) ? jo.getInt(TAG_SUSPEND_FLAG) : 0;
            } else if (from == FROM_ADMIN_PARTNER_DETAIL) {
                // Admin partner detail mode. It mirrors the driver detail mode but reads
                // partner-specific dates and suspension fields, and it has no vehicle data.
                this.view_uid = !jo.isNull(TAG_VIEW_UID) ? jo.getString(TAG_VIEW_UID) : null;
                this.username = !jo.isNull(TAG_USERNAME) ? jo.getString(TAG_USERNAME) : null;
                this.name = !jo.isNull(TAG_NAME) ? jo.getString(TAG_NAME) : null;
                this.email = !jo.isNull(TAG_EMAIL) ? jo.getString(TAG_EMAIL) : null;
                this.phone = !jo.isNull(TAG_PHONE) ? jo.getString(TAG_PHONE) : null;
                this.photo = !jo.isNull(TAG_PHOTO) ? jo.getString(TAG_PHOTO) : null;
                this.creation_date = !jo.isNull(TAG_CREATION_DATE) ? jo.getString(TAG_CREATION_DATE) : null;
                this.partner_date = !jo.isNull(TAG_PARTNER_DATE) ? jo.getString(TAG_PARTNER_DATE) : null;
                this.partner_date_accept = !jo.isNull(TAG_PARTNER_DATE_ACCEPT) ? jo.getString(TAG_PARTNER_DATE_ACCEPT) : null;
                this.status = !jo.isNull(TAG_STATUS) ? jo.getInt(TAG_STATUS) : STATUS_ACTIVE;
                this.partner_status = !jo.isNull(TAG_PARTNER_STATUS) ? jo.getInt(TAG_PARTNER_STATUS) : 0;
                this.verified_email = !jo.isNull(TAG_VERIFIED_EMAIL) ? jo.getInt(TAG_VERIFIED_EMAIL) : 0;
                this.verified_phone = !jo.isNull(TAG_VERIFIED_PHONE) ? jo.getInt(TAG_VERIFIED_PHONE) : 0;
                this.formSubmit = !jo.isNull(TAG_FORM_SUBMIT) ? jo.getString(TAG_FORM_SUBMIT) : null;
                if (!jo.isNull(TAG_FORM_SUBMIT)) {
                    JSONObject joinfos = jo.getJSONObject(TAG_FORM_SUBMIT);
                    this._id = !joinfos.isNull(TAG_ID) ? joinfos.getString(TAG_ID) : null;
                    this.header_uid = !joinfos.isNull(TAG_HEADER_UID) ? joinfos.getString(TAG_HEADER_UID) : null;
                }
                // Partner suspension uses its own three keys, separate from suspend_date,
                // suspend_reason and suspend_flag in the driver detail mode.
                this.partner_suspend_date = !jo.isNull(TAG_PARTNER_SUSPEND_DATE) ? jo.getString(TAG_PARTNER_SUSPEND_DATE) : null;
                this.partner_suspend_reason = !jo.isNull(TAG_PARTNER_SUSPEND_REASON) ? jo.getString(TAG_PARTNER_SUSPEND_REASON) : null;
                this.partner_suspend_flag = !jo.isNull(TAG_PARTNER_SUSPEND_FLAG) ? jo.getInt(TAG_PARTNER_SUSPEND_FLAG) : 0;
            } else if (from == FROM_ADMIN_BALANCE_DETAIL) {
                // Admin balance detail mode. Here balance is read from the top level with getLong,
                // next to the driver and verification fields.
                this.view_uid = !jo.isNull(TAG_VIEW_UID) ? jo.getString(TAG_VIEW_UID) : null;
                this.username = !jo.isNull(TAG_USERNAME) ? jo.getString(TAG_USERNAME) : null;
                this.name = !jo.isNull(TAG_NAME) ? jo.getString(TAG_NAME) : null;
                this.email = !jo.isNull(TAG_EMAIL) ? jo.getString(TAG_EMAIL) : null;
                this.phone = !jo.isNull(TAG_PHONE) ? jo.getString(TAG_PHONE) : null;
                this.photo = !jo.isNull(TAG_PHOTO) ? jo.getString(TAG_PHOTO) : null;
                this.creation_date = !jo.isNull(TAG_CREATION_DATE) ? jo.getString(TAG_CREATION_DATE) : null;
                this.driver_date = !jo.isNull(TAG_DRIVER_DATE) ? jo.getString(TAG_DRIVER_DATE) : null;
                this.driver_date_accept = !jo.isNull(TAG_DRIVER_DATE_ACCEPT) ? jo.getString(TAG_DRIVER_DATE_ACCEPT) : null;
                this.status = !jo.isNull(TAG_STATUS) ? jo.getInt(TAG_STATUS) : STATUS_ACTIVE;
                this.driver_status = !jo.isNull(TAG_DRIVER_STATUS) ? jo.getInt(TAG_DRIVER_STATUS) : 0;
                this.driver_license_plate = !jo.isNull(TAG_DRIVER_LICENSE_PLATE) ? jo.getString(TAG_DRIVER_LICENSE_PLATE) : null;
                this.driver_model = !jo.isNull(TAG_DRIVER_MODEL) ? jo.getString(TAG_DRIVER_MODEL) : null;
                this.driver_order = !jo.isNull(TAG_DRIVER_ORDER) ? jo.getInt(TAG_DRIVER_ORDER) : 0;
                this.driver_type = !jo.isNull(TAG_DRIVER_TYPE) ? jo.getInt(TAG_DRIVER_TYPE) : 0;
                this.balance = !jo.isNull(TAG_BALANCE) ? jo.getLong(TAG_BALANCE) : 0;
                this.currency = !jo.isNull(TAG_CURRENCY) ? jo.getString(TAG_CURRENCY) : null;
                this.verified_email = !jo.isNull(TAG_VERIFIED_EMAIL) ? jo.getInt(TAG_VERIFIED_EMAIL) : 0;
                this.verified_phone = !jo.isNull(TAG_VERIFIED_PHONE) ? jo.getInt(TAG_VERIFIED_PHONE) : 0;

            } else if (from == FROM_PARTNER_DASHBOARD) {
                // Partner dashboard totals. total_balance stays text, while the order, transaction
                // and product counts are ints that default to 0.
                this.partner_name = !jo.isNull(TAG_PARTNER_NAME) ? jo.getString(TAG_PARTNER_NAME) : null;
                this.partner_order = !jo.isNull(TAG_PARTNER_ORDER) ? jo.getInt(TAG_PARTNER_ORDER) : 0;
                this.total_balance = !jo.isNull(TAG_TOTAL_BALANCE) ? jo.getString(TAG_TOTAL_BALANCE) : null;
                this.total_transaction = !jo.isNull(TAG_TOTAL_TRANSACTION) ? jo.getInt(TAG_TOTAL_TRANSACTION) : 0;
                this.total_product = !jo.isNull(TAG_TOTAL_PRODUCT) ? jo.getInt(TAG_TOTAL_PRODUCT) : 0;
                this.currency = !jo.isNull(TAG_CURRENCY) ? jo.getString(TAG_CURRENCY) : null;
            } else if (from == FROM_DRIVER_POINTS) {

                // A single driver points entry, used for the children built by
                // fromJsonAccountDriverPoints. In this mode driver_points is an int, not an array.
                this.courrier_type = !jo.isNull(TAG_COURRIER_TYPE) ? jo.getInt(TAG_COURRIER_TYPE) : 0;
                this.icon = !jo.isNull(TAG_ICON) ? jo.getString(TAG_ICON) : null;
                this.name = !jo.isNull(TAG_NAME) ? jo.getString(TAG_NAME) : null;
                this.driver_points = !jo.isNull(TAG_DRIVER_POINTS) ? jo.getInt(TAG_DRIVER_POINTS) : 0;
            } else if (from == FROM_SELECT_DRIVER) {
                // Driver picker row. It holds identity fields plus a distance value.
                this.view_uid = !jo.isNull(TAG_VIEW_UID) ? jo.getString(TAG_VIEW_UID) : null;
                this.username = !jo.isNull(TAG_USERNAME) ? jo.getString(TAG_USERNAME) : null;
                this.name = !jo.isNull(TAG_NAME) ? jo.getString(TAG_NAME) : null;
                this.phone = !jo.isNull(TAG_PHONE) ? jo.getString(TAG_PHONE) : null;
                // distance falls back to the sentinel 10000 in three cases: the key is missing, it
                // is a JSON null, or its text is the word "null". Otherwise getDouble parses it.
                // For example, 2.5 gives 2.5, and "null" gives 10000.
                if (!jo.isNull(TAG_DISTANCE)) {
                    if (!jo.getString(TAG_DISTANCE).equals("null")) {
                        this.distance = jo.getDouble(TAG_DISTANCE);
                    } else {
                        this.distance = 10000;
                    }
                } else
                    this.distance = 10000;
            }

        } catch (JSONException e) {
            // This is the only handler for failures in the whole chain. Construction finishes
            // normally with the fields read before the failing key, so a half-filled Account can
            // reach callers.
            e.printStackTrace();
        }
    }

    /**
     * Builds a new list with one FROM_LIST_REFERRAL Account per array element. An element that is
     * not a JSON object is printed and skipped, and an empty array returns an empty list.
     */
    public static ArrayList<Account> fromJsonListReferral(JSONArray jsonObjects) {
        ArrayList<Account> users = new ArrayList<Account>();
        for (int i = 0; i < jsonObjects.length(); i++) {
            try {
                users.add(new Account(jsonObjects.getJSONObject(i), Account.FROM_LIST_REFERRAL));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return users;
    }

    /**
     * Appends to the caller's list and returns that same instance, so repeated calls gather
     * results into one list. The list must not be null: with a non-empty array, users.add would
     * throw NullPointerException.
     */
    public static ArrayList<Account> fromJsonAdminDriverDetail(JSONArray jsonObjects, ArrayList<Account> users) {
        for (int i = 0; i < jsonObjects.length(); i++) {
            try {
                users.add(new Account(jsonObjects.getJSONObject(i), Account.FROM_ADMIN_DRIVER_DETAIL));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return users;
    }

    /**
     * Same append-and-return contract as fromJsonAdminDriverDetail, but each element is parsed in
     * FROM_ADMIN_PARTNER_DETAIL mode.
     */
    public static ArrayList<Account> fromJsonAdminPartnerDetail(JSONArray jsonObjects, ArrayList<Account> users) {
        for (int i = 0; i < jsonObjects.length(); i++) {
            try {
                users.add(new Account(jsonObjects.getJSONObject(i), Account.FROM_ADMIN_PARTNER_DETAIL));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return users;

    }

    /**
     * Same append-and-return contract, but each element is parsed in FROM_ADMIN_BALANCE_DETAIL
     * mode, so balance and currency are filled.
     */
    public static ArrayList<Account> fromJsonAdminBalanceDetail(JSONArray jsonObjects, ArrayList<Account> users) {
        for (int i = 0; i < jsonObjects.length(); i++) {
            try {
                users.add(new Account(jsonObjects.getJSONObject(i), Account.FROM_ADMIN_BALANCE_DETAIL));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return users;
    }

    /**
     * Called by the FROM_ACCOUNT_DRIVER_VIEW_NEW branch to fill driverPoints. Each element becomes
     * an Account in FROM_DRIVER_POINTS mode, and elements that are not objects are skipped.
     */
    public static ArrayList<Account> fromJsonAccountDriverPoints(JSONArray jsonObjects) {
        ArrayList<Account> accounts = new ArrayList<Account>();
        for (int i = 0; i < jsonObjects.length(); i++) {
            try {
                accounts.add(new Account(jsonObjects.getJSONObject(i), Account.FROM_DRIVER_POINTS));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return accounts;
    }

    /**
     * Builds a fresh list of driver picker rows, one FROM_SELECT_DRIVER Account per element. Each
     * row's distance is 10000 whenever the server sent no usable value.
     */
    public static ArrayList<Account> fromJsonSelectDriver(JSONArray jsonObjects) {
        ArrayList<Account> accounts = new ArrayList<Account>();
        for (int i = 0; i < jsonObjects.length(); i++) {
            try {
                accounts.add(new Account(jsonObjects.getJSONObject(i), Account.FROM_SELECT_DRIVER));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return accounts;
    }

    /**
     * Mode codes for the JSON constructor, 0 to 15, all distinct. The order of the branches in the
     * constructor does not follow these numbers, so adding a mode needs both a new constant and a
     * new else-if branch.
     */
    public static final int FROM_ACCOUNT_PROFILE = 0;
    public static final int FROM_ACCOUNT_PROFILE_VIEW = 1;
    public static final int FROM_ACCOUNT_DRIVER_VIEW = 2;
    public static final int FROM_ACCOUNT_DRIVER_VIEW_NEW = 3;
    public static final int FROM_ORDER_SELL_DRIVER = 4;
    public static final int FROM_ORDER_DRIVER = 5;
    public static final int FROM_ACCOUNT_PARTNER_VIEW = 6;
    public static final int FROM_ITEM_COURRIER_DRIVER = 7;
    public static final int FROM_ACCOUNT_PROFILE_BALANCE = 8;
    public static final int FROM_DRIVER_POINTS = 9;
    public static final int FROM_LIST_REFERRAL = 10;
    public static final int FROM_ADMIN_DRIVER_DETAIL = 11;
    public static final int FROM_ADMIN_PARTNER_DETAIL = 12;
    public static final int FROM_ADMIN_BALANCE_DETAIL = 13;
    public static final int FROM_PARTNER_DASHBOARD = 14;
    public static final int FROM_SELECT_DRIVER = 15;
    /**
     * DRIVER_NOT is 0, the same value the constructor stores in driver_status when the key is
     * missing. An absent status therefore reads the same as not registered.
     */
    public static final int DRIVER_NOT = 0;
    public static final int DRIVER_REGISTER = 1;
    public static final int DRIVER_ACCEPTED = 2;
    /**
     * PARTNER_NOT is likewise 0, the default for partner_status, so a missing key compares equal
     * to it.
     */
    public static final int PARTNER_NOT = 0;
    public static final int PARTNER_REGISTER = 1;
    public static final int PARTNER_ACCEPTED = 2;
    /**
     * PHONE_VERIFIED is 1, while verified_phone defaults to 0 when its key is absent.
     */
    public static final int PHONE_VERIFIED = 1;

}
