/*
 * Holds fixed strings and one number: notification channel ids with their names and descriptions,
 * link and action path fragments, result extra keys, order number patterns, a rating length, and
 * voice call action and role words.
 */
package com.renberel.kiospasjambi.helper.utility;

public class Constants {
    /**
     * Each channel is a triple of id, visible name and description; the id must stay stable, since
     * Android identifies an already created channel by its id.
     */
    public static final String CHANNEL_ID = "CUSTOM_NOTIFICATION";
    public static final String CHANNEL_NAME = "Custom Notification";
    public static final String CHANNEL_DESCRIPTION = "Custom Channel";
    public static final String CHANNEL_PARTNER_ID = "CUSTOM_PARTNER_NOTIFICATION";
    public static final String CHANNEL_PARTNER_NAME = "Custom PARTNER Notification";
    public static final String CHANNEL_PARTNER_DESCRIPTION = "Custom PARTNER Channel";
    public static final String CHANNEL_CALL_ID = "CUSTOM_CALL_NOTIFICATION";
    public static final String CHANNEL_CALL_NAME = "Custom Call Notification";
    public static final String CHANNEL_CALL_DESCRIPTION = "Custom Call Channel";
    public static final String CHANNEL_DRIVER_ID = "CUSTOM_DRIVER_NOTIFICATION";
    public static final String CHANNEL_DRIVER_NAME = "Custom DRIVER Notification";
    public static final String CHANNEL_DRIVER_DESCRIPTION = "Custom DRIVER Channel";

    // Android Link
    public static String PATTERN_LINK_ACTION = "https://shortlink.example/";
    /**
     * These fragments carry no scheme or host of their own; m/, p/, f/ and the act/ paths are
     * relative pieces.
     */
    public static String PATTERN_COMPONENT_VIEW = "m/";
    public static String PATTERN_LINK_VIEW = "p/";
    public static String PATTERN_FORM_VIEW = "f/";
    public static String PATTERN_ACTION_REGISTER_PARTNER= "act/partner";
    public static String PATTERN_ACTION_REGISTER_DRIVER = "act/driver";
    public static String PATTERN_ACTION_ACCOUNT = "act/account";
    public static String PATTERN_ACTION_CART = "act/cart";
    public static String PATTERN_ACTION_SEARCH = "act/search";
    public static String PATTERN_ACTION_NEARME = "act/nearme";
    /**
     * This field and the next both equal "act/", which also begins every act/... pattern, so a
     * prefix test against them matches all of those unless the longer patterns are tested first.
     */
    public static String PATTERN_ACTION_BASIC = "act/";
    public static String PATTERN_ACTION_VIEW = "act/";
    public static String PATTERN_ACTION_ADMIN = "act/admin";
    public static String PATTERN_PROTOCOL_ACTION = "action://";
    public static String PATTERN_ACTION_SHOPPING = "act/shopping";
    public static String PATTERN_ACTION_TOPUP = "act/topup";
    public static String PATTERN_ACTION_WITHDRAW = "act/withdraw";
    public static String RESULT_PIN_CODE = "PIN_CODE";
    public static String RESULT_MENU_VIEW_UID = "MENU_VIEW_UID";
    public static String RESULT_MY_COMPONENT_PREVIEW_URL = "result_preview_url";
    public static String IMAGE_TYPE_PNG = "png";

    /**
     * Matches JJ followed by seven or more digits, so JJ1234567 fits and JJ123456 does not; the
     * doubled backslash yields the regex token \d.
     */
    public static String PATTERN_ORDER_NO = "JJ\\d{7,}";
    /**
     * Formatting this with a prefix gives the same shape for other codes, for example "AB" becomes
     * AB\d{7,}; the prefix is inserted unescaped, so any regex characters in it act as regex.
     */
    public static String PATTERN_ORDER_NO_CUSTOM = "%s\\d{7,}";
    public static String RESULT_QR_TEXT = "QR_TEXT";

    public static final int STAR_LENGTH = 5;

    public static String VOICE_ACTION_CALL = "CALL";
    public static String VOICE_ACTION_INCOMING = "INCOMING";
    public static String VOICE_ACTION_ACCEPT = "ACCEPT";
    public static String VOICE_ACTION_REJECT = "REJECT";
    public static String VOICE_ACTION_STOPPED = "STOPPED";
    public static String VOICE_ROLE_CALLER = "caller";
    public static String VOICE_ROLE_RECEIVER = "receiver";
}
