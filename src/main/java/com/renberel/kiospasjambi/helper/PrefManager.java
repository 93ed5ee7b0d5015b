/*
 * Stores session state, the app settings sent by the backend and the device's own choices as typed
 * key/value pairs. Each instance gets its preferences and one editor in the constructor. Setters
 * stage their changes on that editor and end with apply, so readers see a new value at once while
 * the disk write runs in the background. setSettings copies a backend JSON answer into typed keys
 * listed in four arrays. Each getter reads its key with the same type and returns a default when
 * the key is absent. setLogin opens a session and setLogout removes the session keys and the
 * choices tied to that user, but leaves settings, language and blocked lists in place.
 */
package com.renberel.kiospasjambi.helper;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;

import com.renberel.kiospasjambi.model.Item;

import org.json.JSONObject;

import java.util.HashSet;
import java.util.Set;

/**
 * Keeps the login state, the app settings served by the backend and a few device choices in one
 * SharedPreferences file, so every PrefManager made from any context reads the same values.
 */
public class PrefManager {

    /**
     * Name of the single preferences file. Renaming it leaves every earlier value in the old file,
     * so isLoggedIn would read false and every getter would fall back to its default.
     */
    private static final String PREF_NAME = "kiospasjambi";

    // login
    private static final String KEY_IS_LOGGED_IN = "is_logged_in";
    /**
     * These key strings are the names stored on disk. For the keys in the settings arrays below,
     * they are also the field names that setSettings looks up in the backend's JSON. Renaming a
     * key drops its stored value and stops setSettings from finding the field.
     */
    private static final String KEY_USER_TOKEN = "user_token";
    private static final String KEY_BEARER_TOKEN = "bearer_token";
    private static final String KEY_USER_LOGIN = "user_login";
    private static final String KEY_CLOSE_ACCOUNT = "close_account";
    private static final String KEY_INVOICE_FLAG = "invoice_flag";
    private static final String KEY_REFERRAL = "referral";

    // language and region
    private static final String KEY_LANGUAGE = "language";
    private static final String KEY_HL_DUAL = "hl_dual";
    private static final String KEY_COUNTRY = "country";
    private static final String KEY_CURRENCY = "currency";

    // layout
    private static final String KEY_LAYOUT_COLOR = "layout_color";
    private static final String KEY_LAYOUT_COLOR_CUSTOM_FLAG = "layout_color_custom_flag";
    private static final String KEY_LAYOUT_COLOR_CUSTOM = "layout_color_custom";
    private static final String KEY_LAYOUT_COLOR_FONT = "layout_color_font";
    private static final String KEY_LAYOUT_COLOR_ICON = "layout_color_icon";
    private static final String KEY_LAYOUT_PREMIUM_FLAG = "layout_premium_flag";
    private static final String KEY_LAYOUT_GOLD_FLAG = "layout_gold_flag";
    private static final String KEY_LAYOUT_PLATINUM_FLAG = "layout_platinum_flag";
    private static final String KEY_WHITE_LABEL_FLAG = "white_label_flag";

    // links and login screen
    private static final String KEY_URL_PRIVACY = "url_privacy";
    private static final String KEY_URL_TERM = "url_term";
    private static final String KEY_URL_FORGOT_PASSWORD = "url_forgot_password";
    private static final String KEY_PASSWORD_RESET_TYPE = "password_reset_type";
    private static final String KEY_LOGIN_CONTACT_FLAG = "login_contact_flag";
    private static final String KEY_LOGIN_CONTACT_NUMBER = "login_contact_number";

    // texts
    private static final String KEY_TEXT_DRIVER = "text_driver";
    private static final String KEY_TEXT_DRIVER_MODEL = "text_driver_model";
    private static final String KEY_TEXT_DRIVER_LICENSE_PLATE = "text_driver_license_plate";
    private static final String KEY_TEXT_COD = "text_cod";
    private static final String KEY_ORDER_NO_LABEL = "order_no_label";
    private static final String KEY_BALANCE_WITHDRAW_NOTE = "balance_withdraw_note";

    // feature flags
    private static final String KEY_BALANCE_FLAG = "balance_flag";
    private static final String KEY_USE_QUANTITY = "use_quantity";
    private static final String KEY_HIDE_MESSAGE = "hide_message";
    private static final String KEY_HIDE_ACCOUNT_SHOPPING = "hide_account_shopping";
    private static final String KEY_HIDE_ACCOUNT_DISCUSSION = "hide_account_discussion";
    private static final String KEY_SHOW_PARTNER_MESSAGE = "show_partner_message";
    private static final String KEY_ALLOW_SEND_FILE = "allow_send_file";
    private static final String KEY_ORDER_FEE_TOPUP = "order_fee_topup";
    private static final String KEY_ORDER_FEE_WITHDRAW = "order_fee_withdraw";
    private static final String KEY_ADMIN_PRODUCTS = "admin_products";

    // partner
    private static final String KEY_PARTNER_ALL_FLAG = "partner_all_flag";
    private static final String KEY_PARTNER_HIDE_MAIN_FLAG = "partner_hide_main_flag";
    private static final String KEY_PARTNER_LIST_RULE = "partner_list_rule";
    private static final String KEY_PARTNER_PRODUCTS = "partner_products";
    private static final String KEY_PARTNER_NOTIFICATION_URI = "partner_notification_uri";

    // driver
    private static final String KEY_DRIVER_HIDE_MAIN_FLAG = "driver_hide_main_flag";
    private static final String KEY_DRIVER_WAITING_FLAG = "driver_waiting_flag";
    private static final String KEY_DRIVER_NOTIFICATION_URI = "driver_notification_uri";
    private static final String KEY_DRIVER_LAT = "driver_lat";
    private static final String KEY_DRIVER_LNG = "driver_lng";
    private static final String KEY_DRIVER_LOCATION_UPDATE_TIME = "driver_location_update_time";
    private static final String KEY_UPDATE_LOCATION_ACTIVE = "update_location_active";
    private static final String KEY_UPDATE_LOCATION_DURATION = "update_location_duration";

    // origin of the seller's lists
    private static final String KEY_ORIGIN_PROVINCE = "origin_province";
    private static final String KEY_ORIGIN_PROVINCE_NAME = "origin_province_name";
    private static final String KEY_ORIGIN_CITY = "origin_city";
    private static final String KEY_ORIGIN_CITY_NAME = "origin_city_name";
    private static final String KEY_ORIGIN_DISTRICT = "origin_district";
    private static final String KEY_ORIGIN_DISTRICT_NAME = "origin_district_name";

    // blocked by the user
    private static final String KEY_BLOCKED_USERS = "blocked_users";
    private static final String KEY_BLOCKED_CONTENTS = "blocked_contents";

    // the app settings that the backend serves (setSettings), by the type that their getters read
    private static final String[] BOOLEAN_SETTINGS = {KEY_HL_DUAL, KEY_LAYOUT_COLOR_ICON, KEY_LAYOUT_PREMIUM_FLAG,
            KEY_LAYOUT_GOLD_FLAG, KEY_LAYOUT_PLATINUM_FLAG};
    /**
     * Each key must sit in the array whose type matches its getter. SharedPreferences throws
     * ClassCastException when a key stored as one type is read as another, for example
     * getLayoutColor calling getInt on a value that was put as a String.
     */
    private static final String[] INT_SETTINGS = {KEY_LAYOUT_COLOR, KEY_LAYOUT_COLOR_CUSTOM_FLAG, KEY_LAYOUT_COLOR_CUSTOM,
            KEY_LAYOUT_COLOR_FONT, KEY_WHITE_LABEL_FLAG, KEY_PASSWORD_RESET_TYPE, KEY_LOGIN_CONTACT_FLAG, KEY_BALANCE_FLAG,
            KEY_USE_QUANTITY, KEY_HIDE_MESSAGE, KEY_HIDE_ACCOUNT_SHOPPING, KEY_HIDE_ACCOUNT_DISCUSSION,
            KEY_SHOW_PARTNER_MESSAGE, KEY_ALLOW_SEND_FILE, KEY_PARTNER_ALL_FLAG, KEY_PARTNER_HIDE_MAIN_FLAG,
            KEY_DRIVER_HIDE_MAIN_FLAG, KEY_DRIVER_WAITING_FLAG};
    /**
     * The two fees are read back with getLong, so they must stay in this array and not in
     * INT_SETTINGS.
     */
    private static final String[] LONG_SETTINGS = {KEY_ORDER_FEE_TOPUP, KEY_ORDER_FEE_WITHDRAW};
    /**
     * KEY_LANGUAGE appears in no array, so a backend answer never overrides the language chosen
     * through setLanguage.
     */
    private static final String[] STRING_SETTINGS = {KEY_COUNTRY, KEY_CURRENCY, KEY_URL_PRIVACY, KEY_URL_TERM,
            KEY_URL_FORGOT_PASSWORD, KEY_LOGIN_CONTACT_NUMBER, KEY_TEXT_DRIVER, KEY_TEXT_DRIVER_MODEL,
            KEY_TEXT_DRIVER_LICENSE_PLATE, KEY_TEXT_COD, KEY_ORDER_NO_LABEL, KEY_BALANCE_WITHDRAW_NOTE, KEY_ADMIN_PRODUCTS};

    /**
     * Used until setLanguage is called. LocaleHelper and MyContextWrapper pass the stored language
     * to new Locale; "in" is the code java.util.Locale uses for Indonesian.
     */
    private static final String DEFAULT_LANGUAGE = "in";
    private static final String DEFAULT_CURRENCY = "Rp";
    private static final String DEFAULT_PARTNER_LIST_RULE = "0";
    private static final String DEFAULT_TEXT_DRIVER = "Driver";
    private static final String DEFAULT_TEXT_DRIVER_MODEL = "Model";
    private static final String DEFAULT_TEXT_DRIVER_LICENSE_PLATE = "License plate";
    /**
     * Measured in seconds. The backend does not send this value, so only setUpdateLocationDuration
     * changes it, and it survives setLogout.
     */
    private static final int DEFAULT_UPDATE_LOCATION_DURATION = 10;
    /**
     * Font colour when the backend sends none: opaque white, as an ARGB int from
     * android.graphics.Color.
     */
    private static final int DEFAULT_LAYOUT_COLOR_FONT = Color.WHITE;

    /**
     * Every PrefManager made with the same name shares one in-process SharedPreferences object, so
     * a value applied through one instance is read at once by the others.
     */
    private final SharedPreferences pref;
    /**
     * Created once per instance and reused by every setter. Edits stay pending on it until apply,
     * which commits all of them together.
     */
    private final SharedPreferences.Editor editor;

    public PrefManager(Context context) {
        // MODE_PRIVATE keeps the file readable only by this app.
        this.pref = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        this.editor = pref.edit();
    }

    /**
     * Keeps each app setting that the backend's answer holds (the app definition's settings, the
     * admin's role), under its getter's key and type; a setting the answer leaves out stays as it was.
     */
    public void setSettings(JSONObject settings) {
        // optBoolean accepts only true/false or the strings "true"/"false" and turns anything else
        // into false. For example, {"hl_dual":1} stores false.
        for (String key : BOOLEAN_SETTINGS) if (settings.has(key)) editor.putBoolean(key, settings.optBoolean(key));
        // optInt converts numbers and numeric strings, dropping any fraction, and gives 0 for
        // anything else. {"layout_color":"12"} stores 12, {"balance_flag":1.9} stores 1 and
        // {"use_quantity":"yes"} stores 0.
        for (String key : INT_SETTINGS) if (settings.has(key)) editor.putInt(key, settings.optInt(key));
        // Converts values the same way as optInt, but into a long, so large fee amounts are not
        // cut to int range.
        for (String key : LONG_SETTINGS) if (settings.has(key)) editor.putLong(key, settings.optLong(key));
        // A JSON null is stored as null, and putString with null removes the key, so the getter
        // returns its default again: {"currency":null} makes getCurrency return "Rp". A number is
        // kept as its text, so 5 becomes "5".
        for (String key : STRING_SETTINGS) if (settings.has(key)) editor.putString(key, settings.isNull(key) ? null : settings.optString(key));
        // A single apply covers the whole answer, so other readers see all of its settings change
        // together rather than one key at a time.
        editor.apply();
    }

    //region login
    public boolean isLoggedIn() {
        // Reads false until setLogin is called, and again after setLogout, which writes false
        // instead of removing the key.
        return pref.getBoolean(KEY_IS_LOGGED_IN, false);
    }

    /** Keeps the session of a user who just signed in: the user token and the user's id. */
    public void setLogin(String userToken, String userLogin) {
        // setLogin does not touch the bearer token; setBearerToken stores it separately.
        editor.putBoolean(KEY_IS_LOGGED_IN, true);
        editor.putString(KEY_USER_TOKEN, userToken);
        editor.putString(KEY_USER_LOGIN, userLogin);
        editor.apply();
    }

    public String getUserToken() {
        // An absent token reads as an empty string, while getUserLogin returns null when absent.
        // Callers must therefore test the token for emptiness and the login id for null.
        return pref.getString(KEY_USER_TOKEN, "");
    }

    public String getBearerToken() {
        return pref.getString(KEY_BEARER_TOKEN, "");
    }

    public void setBearerToken(String bearerToken) {
        editor.putString(KEY_BEARER_TOKEN, bearerToken);
        editor.apply();
    }

    public String getUserLogin() {
        return pref.getString(KEY_USER_LOGIN, null);
    }

    /**
     * Forgets the signed-in user: the login flag, tokens, user id and the user's own choices.
     * The app settings served by the backend stay.
     */
    public void setLogout() {
        editor.putBoolean(KEY_IS_LOGGED_IN, false);
        editor.remove(KEY_USER_TOKEN);
        editor.remove(KEY_BEARER_TOKEN);
        editor.remove(KEY_USER_LOGIN);
        // Along with the session keys, this removes the invoice flag, the partner info, the
        // location-update switch and the saved origin. The close-account value, language, blocked
        // lists, notification URIs, driver position, update duration and every backend setting are
        // kept.
        editor.remove(KEY_INVOICE_FLAG);
        editor.remove(KEY_PARTNER_LIST_RULE);
        editor.remove(KEY_PARTNER_PRODUCTS);
        editor.remove(KEY_UPDATE_LOCATION_ACTIVE);
        editor.remove(KEY_ORIGIN_PROVINCE);
        editor.remove(KEY_ORIGIN_PROVINCE_NAME);
        editor.remove(KEY_ORIGIN_CITY);
        editor.remove(KEY_ORIGIN_CITY_NAME);
        editor.remove(KEY_ORIGIN_DISTRICT);
        editor.remove(KEY_ORIGIN_DISTRICT_NAME);
        editor.apply();
    }

    public int getCloseAccount() {
        return pref.getInt(KEY_CLOSE_ACCOUNT, 0);
    }

    public void setCloseAccount(int closeAccount) {
        editor.putInt(KEY_CLOSE_ACCOUNT, closeAccount);
        editor.apply();
    }

    public int getInvoiceFlag() {
        return pref.getInt(KEY_INVOICE_FLAG, 0);
    }

    public void setInvoiceFlag(int invoiceFlag) {
        editor.putInt(KEY_INVOICE_FLAG, invoiceFlag);
        editor.apply();
    }

    public String getReferral() {
        return pref.getString(KEY_REFERRAL, null);
    }
    //endregion

    //region language and region
    public String getLanguage() {
        return pref.getString(KEY_LANGUAGE, DEFAULT_LANGUAGE);
    }

    public void setLanguage(String language) {
        editor.putString(KEY_LANGUAGE, language);
        editor.apply();
    }

    public boolean isHLDual() {
        return pref.getBoolean(KEY_HL_DUAL, false);
    }

    public String getCountry() {
        // Falls back to an empty string, unlike the URL getters, which return null.
        return pref.getString(KEY_COUNTRY, "");
    }

    public String getCurrency() {
        // Also returns "Rp" after the backend sends a JSON null for currency, because setSettings
        // removed the key.
        return pref.getString(KEY_CURRENCY, DEFAULT_CURRENCY);
    }
    //endregion

    //region layout
    public int getLayoutColor() {
        return pref.getInt(KEY_LAYOUT_COLOR, 0);
    }

    public int getLayoutColorCustomFlag() {
        return pref.getInt(KEY_LAYOUT_COLOR_CUSTOM_FLAG, 0);
    }

    public int getLayoutColorCustom() {
        // Unlike the other layout ints, this falls back to -1 instead of 0 when the backend never
        // sent a value.
        return pref.getInt(KEY_LAYOUT_COLOR_CUSTOM, -1);
    }

    public int getLayoutColorFont() {
        return pref.getInt(KEY_LAYOUT_COLOR_FONT, DEFAULT_LAYOUT_COLOR_FONT);
    }

    public boolean getLayoutColorIcon() {
        return pref.getBoolean(KEY_LAYOUT_COLOR_ICON, false);
    }

    public boolean getLayoutPremiumFlag() {
        return pref.getBoolean(KEY_LAYOUT_PREMIUM_FLAG, false);
    }

    public boolean getLayoutGoldFlag() {
        return pref.getBoolean(KEY_LAYOUT_GOLD_FLAG, false);
    }

    public boolean getLayoutPlatinumFlag() {
        return pref.getBoolean(KEY_LAYOUT_PLATINUM_FLAG, false);
    }

    public int getWhiteLabelFlag() {
        return pref.getInt(KEY_WHITE_LABEL_FLAG, 0);
    }
    //endregion

    //region links and login screen
    public String getUrlPrivacy() {
        // Returns null both when the field was never sent and when it was sent as JSON null, so
        // callers must check before opening the link.
        return pref.getString(KEY_URL_PRIVACY, null);
    }

    public String getUrlTerm() {
        return pref.getString(KEY_URL_TERM, null);
    }

    public String getUrlForgotPassword() {
        return pref.getString(KEY_URL_FORGOT_PASSWORD, null);
    }

    public int getPasswordResetType() {
        return pref.getInt(KEY_PASSWORD_RESET_TYPE, 0);
    }

    public int getLoginContactFlag() {
        return pref.getInt(KEY_LOGIN_CONTACT_FLAG, 0);
    }

    public String getLoginContactNumber() {
        return pref.getString(KEY_LOGIN_CONTACT_NUMBER, null);
    }
    //endregion

    //region texts
    public String getTextDriver() {
        // Returns the English default word until the backend sends its own text; a later JSON null
        // brings the default back.
        return pref.getString(KEY_TEXT_DRIVER, DEFAULT_TEXT_DRIVER);
    }

    public String getTextDriverModel() {
        return pref.getString(KEY_TEXT_DRIVER_MODEL, DEFAULT_TEXT_DRIVER_MODEL);
    }

    public String getTextDriverLicensePlate() {
        return pref.getString(KEY_TEXT_DRIVER_LICENSE_PLATE, DEFAULT_TEXT_DRIVER_LICENSE_PLATE);
    }

    public String getTextCod() {
        return pref.getString(KEY_TEXT_COD, null);
    }

    public String getOrderNoLabel() {
        return pref.getString(KEY_ORDER_NO_LABEL, null);
    }

    public String getBalanceWithdrawNote() {
        return pref.getString(KEY_BALANCE_WITHDRAW_NOTE, null);
    }
    //endregion

    //region feature flags
    public int getBalanceFlag() {
        return pref.getInt(KEY_BALANCE_FLAG, 0);
    }

    public int getUseQuantity() {
        return pref.getInt(KEY_USE_QUANTITY, 0);
    }

    public int getHideMessage() {
        return pref.getInt(KEY_HIDE_MESSAGE, 0);
    }

    public int getHideAccountShopping() {
        return pref.getInt(KEY_HIDE_ACCOUNT_SHOPPING, 0);
    }

    public int getHideAccountDiscussion() {
        return pref.getInt(KEY_HIDE_ACCOUNT_DISCUSSION, 0);
    }

    public int getShowPartnerMessage() {
        return pref.getInt(KEY_SHOW_PARTNER_MESSAGE, 0);
    }

    public int getAllowSendFile() {
        return pref.getInt(KEY_ALLOW_SEND_FILE, 0);
    }

    public long getOrderFeeTopup() {
        // Defaults to 0 when the backend has not sent a fee.
        return pref.getLong(KEY_ORDER_FEE_TOPUP, 0);
    }

    public long getOrderFeeWithdraw() {
        return pref.getLong(KEY_ORDER_FEE_WITHDRAW, 0);
    }

    public String getAdminProducts() {
        return pref.getString(KEY_ADMIN_PRODUCTS, null);
    }
    //endregion

    //region partner
    public int getPartnerAllFlag() {
        return pref.getInt(KEY_PARTNER_ALL_FLAG, 0);
    }

    public int getPartnerHideMainFlag() {
        return pref.getInt(KEY_PARTNER_HIDE_MAIN_FLAG, 0);
    }

    public String getPartnerListRule() {
        // Stored as a String, as setPartnerInfo writes it. It reads "0" before that call, after
        // setLogout, or after setPartnerInfo is given null.
        return pref.getString(KEY_PARTNER_LIST_RULE, DEFAULT_PARTNER_LIST_RULE);
    }

    public String getPartnerProducts() {
        return pref.getString(KEY_PARTNER_PRODUCTS, null);
    }

    /**
     * Keeps the partner's list rule and product types; a null value drops the stored one, so the
     * getters fall back to their defaults.
     */
    public void setPartnerInfo(String partnerListRule, String partnerProducts) {
        editor.putString(KEY_PARTNER_LIST_RULE, partnerListRule);
        editor.putString(KEY_PARTNER_PRODUCTS, partnerProducts);
        editor.apply();
    }

    public String getPartnerNotificationUri() {
        return pref.getString(KEY_PARTNER_NOTIFICATION_URI, null);
    }

    public void setPartnerNotificationUri(String uri) {
        // A null uri removes the key, so the getter returns null. This value survives setLogout.
        editor.putString(KEY_PARTNER_NOTIFICATION_URI, uri);
        editor.apply();
    }
    //endregion

    //region driver
    public int getDriverHideMainFlag() {
        return pref.getInt(KEY_DRIVER_HIDE_MAIN_FLAG, 0);
    }

    public int getDriverWaitingFlag() {
        return pref.getInt(KEY_DRIVER_WAITING_FLAG, 0);
    }

    public String getDriverNotificationUri() {
        return pref.getString(KEY_DRIVER_NOTIFICATION_URI, null);
    }

    public void setDriverNotificationUri(String uri) {
        editor.putString(KEY_DRIVER_NOTIFICATION_URI, uri);
        editor.apply();
    }

    /**
     * Keeps the driver's last position as sent back by the server, stamped with the time it was
     * kept, so a screen can tell whether a newer position arrived since it last looked.
     */
    public void setDriverLocation(String lat, String lng) {
        editor.putString(KEY_DRIVER_LAT, lat);
        editor.putString(KEY_DRIVER_LNG, lng);
        // The stamp is the device's wall-clock time when the position was stored, not the server's
        // time. Comparing it with a stamp read earlier shows whether a new position arrived; equal
        // stamps mean none did.
        editor.putLong(KEY_DRIVER_LOCATION_UPDATE_TIME, System.currentTimeMillis());
        editor.apply();
    }

    public String getDriverLat() {
        return pref.getString(KEY_DRIVER_LAT, null);
    }

    public String getDriverLng() {
        return pref.getString(KEY_DRIVER_LNG, null);
    }

    public long getDriverLocationUpdateTime() {
        // Returns 0 when no position was ever stored, which is below any real stamp.
        return pref.getLong(KEY_DRIVER_LOCATION_UPDATE_TIME, 0);
    }

    public boolean getUpdateLocationActive() {
        // Reads false until set, and setLogout clears it back to false.
        return pref.getBoolean(KEY_UPDATE_LOCATION_ACTIVE, false);
    }

    public void setUpdateLocationActive(boolean active) {
        editor.putBoolean(KEY_UPDATE_LOCATION_ACTIVE, active);
        editor.apply();
    }

    /** Seconds between two location updates. */
    public int getUpdateLocationDuration() {
        return pref.getInt(KEY_UPDATE_LOCATION_DURATION, DEFAULT_UPDATE_LOCATION_DURATION);
    }

    public void setUpdateLocationDuration(int seconds) {
        editor.putInt(KEY_UPDATE_LOCATION_DURATION, seconds);
        editor.apply();
    }
    //endregion

    //region origin
    /**
     * Fills the item's province, city and district (ids and names) with the last ones kept by
     * setOrigin; ids stay -1 and names null when none were kept.
     */
    public void getOrigin(Item item) {
        // A value of -1 marks an origin that was never chosen or was cleared by setLogout. For
        // example, after setLogout this sets province, city and district to -1 and their names to
        // null.
        item.province = pref.getInt(KEY_ORIGIN_PROVINCE, -1);
        item.province_name = pref.getString(KEY_ORIGIN_PROVINCE_NAME, null);
        item.city = pref.getInt(KEY_ORIGIN_CITY, -1);
        item.city_name = pref.getString(KEY_ORIGIN_CITY_NAME, null);
        item.district = pref.getInt(KEY_ORIGIN_DISTRICT, -1);
        item.district_name = pref.getString(KEY_ORIGIN_DISTRICT_NAME, null);
    }

    /** Keeps the item's province, city and district as the origin of the next list made. */
    public void setOrigin(Item item) {
        // A null name removes its key, so getOrigin reads it back as null. Ids are stored exactly
        // as given, including -1.
        editor.putInt(KEY_ORIGIN_PROVINCE, item.province);
        editor.putString(KEY_ORIGIN_PROVINCE_NAME, item.province_name);
        editor.putInt(KEY_ORIGIN_CITY, item.city);
        editor.putString(KEY_ORIGIN_CITY_NAME, item.city_name);
        editor.putInt(KEY_ORIGIN_DISTRICT, item.district);
        editor.putString(KEY_ORIGIN_DISTRICT_NAME, item.district_name);
        editor.apply();
    }
    //endregion

    //region blocked
    /** The blocked users, as a copy the caller may change; null when none were blocked. */
    public Set<String> getBlockedUsers() {
        // The set returned by getStringSet belongs to SharedPreferences and must not be changed,
        // so a copy is returned. An empty stored set comes back empty, not null.
        Set<String> set = pref.getStringSet(KEY_BLOCKED_USERS, null);
        return set != null ? new HashSet<>(set) : null;
    }

    public void setBlockedUsers(Set<String> blockedUsers) {
        // Stores a copy, so later changes to the caller's set do not alter the stored one. Passing
        // null throws NullPointerException from the HashSet constructor.
        editor.putStringSet(KEY_BLOCKED_USERS, new HashSet<>(blockedUsers));
        editor.apply();
    }

    /** The blocked contents, as a copy the caller may change; null when none were blocked. */
    public Set<String> getBlockedContents() {
        Set<String> set = pref.getStringSet(KEY_BLOCKED_CONTENTS, null);
        // Copied for the same reason as getBlockedUsers; null means nothing was ever stored.
        return set != null ? new HashSet<>(set) : null;
    }

    public void setBlockedContents(Set<String> blockedContents) {
        // Same copy rule as setBlockedUsers: the set must not be null, and later changes to it are
        // not stored.
        editor.putStringSet(KEY_BLOCKED_CONTENTS, new HashSet<>(blockedContents));
        editor.apply();
    }
    //endregion
}
