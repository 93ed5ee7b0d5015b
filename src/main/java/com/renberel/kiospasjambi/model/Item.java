/*
 * Holds one catalogue, cart or app-menu entry as a mutable bag of public fields, filled from a
 * JSON object by the constructor. The constructor's second argument is a source code, one of the
 * FROM_ constants or LIST_SUB_MENU and LIST_PRODUCT, and it selects a single branch that reads
 * only the keys that source sends, with its own defaults for missing ones. The static fromJson
 * helpers run that constructor over each element of a JSONArray, either into a new list or
 * appended to a list the caller passes in. getCategory and getSubCategory turn server category ids
 * into positions in MainEnum.ItemCategoryEnum. Any JSONException is printed and swallowed, so a
 * failed parse leaves a partly filled Item rather than throwing.
 */
package com.renberel.kiospasjambi.model;

import android.net.Uri;

import com.renberel.kiospasjambi.helper.utility.ConstantsTag;
import com.renberel.kiospasjambi.helper.utility.MainEnum;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Fields not read by the chosen constructor branch keep their Java or declared defaults, so which
 * fields are meaningful depends on the source code the Item was built with. For example, an Item
 * built with FROM_MY_APP_LIST has only view_uid and title set, while one built with FROM_ITEM_VIEW
 * fills most of the class.
 */
public class Item {
    /**
     * JSON key names read by the constructor. Each TAG_ constant is the exact key string, so
     * renaming a field does not change the wire format, but changing a string here changes which
     * server key is read in every branch that uses it.
     */
    private static final String TAG_VIEW_UID = "view_uid";
    private static final String TAG_COMPONENT_NAME = "component_name";
    private static final String TAG_PARENT_VIEW_UID = "parent_view_uid";
    private static final String TAG_PARENT_VIEW_UID_2 = "parent_view_uid_2";
    private static final String TAG_PARENT_NAME = "parent_name";
    private static final String TAG_VARIANT_VIEW_UID = "variant_view_uid";
    private static final String TAG_VARIANT_NAME = "variant_name";
    private static final String TAG_COMPONENT_VIEW_UID = "component_view_uid";
    private static final String TAG_UNIQUE_ID = "unique_id";
    private static final String TAG_LIST_VIEW_UID = "list_view_uid";
    private static final String TAG_CART_UNIQUE_ID = "cart_unique_id";
    private static final String TAG_TYPE = "type";
    private static final String TAG_IMAGE = "image";
    /**
     * Key names for the five image slots, in the same order as the images array, so TAG_IMAGES[i]
     * fills images[i]. Its length must stay equal to N_IMAGES because the loops use N_IMAGES as
     * the bound and index this array with it.
     */
    private static final String[] TAG_IMAGES = {"image", "image2", "image3", "image4", "image5"};
    private static final String TAG_TITLE = "title";
    private static final String TAG_LABEL = "label";
    private static final String TAG_CONTENT = "content";
    private static final String TAG_CATEGORY = "category_id";
    private static final String TAG_SUB_CATEGORY = "sub_category_id";
    private static final String TAG_CHECKED = "checked";
    private static final String TAG_STYLE = "style";
    private static final String TAG_LINK_VIEW = "link_view";
    private static final String TAG_PURCHASABLE = "purchasable";

    /**
     * Courier, region and stock keys. Several are read in more than one branch, each with its own
     * default when the key is missing or JSON null.
     */
    private static final String TAG_COURRIER_OPERATOR = "courrier_operator";
    private static final String TAG_COURRIER_ICON = "courrier_icon";
    private static final String TAG_COURIER_MANY_ORDER_NUM = "courier_many_order_num";
    private static final String TAG_COURRIER_TYPE = "courrier_type";
    private static final String TAG_PROVINCE = "province";
    private static final String TAG_CITY = "city";
    private static final String TAG_DISTRICT = "district";
    private static final String TAG_QUANTITY = "quantity";
    private static final String TAG_WEIGHT = "weight";
    private static final String TAG_MAX_QTY = "max_qty";
    private static final String TAG_MAX_ORDER_QTY = "max_order_qty";
    private static final String TAG_CITY_NAME = "city_name";
    private static final String TAG_DISTRICT_NAME = "district_name";
    private static final String TAG_COURRIER_SHOW_WARNING = "courrier_show_warning";
    private static final String TAG_MIN_PRICE = "min_price";
    private static final String TAG_QTY = "qty";
    private static final String TAG_MAX_DISTANCE = "max_distance";
    private static final String TAG_PRICE_CUSTOM = "price_custom";
    private static final String TAG_HIDE_IMAGE_FLAG = "hide_image_flag";

    private static final String TAG_APP_ICON = "app_icon";
    private static final String TAG_APP_NAME = "app_name";
    private static final String TAG_SOLD = "sold";
    private static final String TAG_FLAG_LIKE = "flag_like";
    private static final String TAG_REVIEW_RATING = "review_rating";
    private static final String TAG_APP_VIEW_UID = "app_view_uid";
    private static final String TAG_PROVINCE_NAME = "province_name";
    private static final String TAG_SELLER_DISCUSSION_RATE = "seller_discussion_rate";
    private static final String TAG_SELLER_MESSAGE_RATE = "seller_message_rate";
    private static final String TAG_IS_OPEN = "is_open";
    private static final String TAG_CLOSE_STATUS = "close_status";
    private static final String TAG_REVIEW_COUNT = "review_count";
    private static final String TAG_DISCUSSION_COUNT = "discussion_count";
    private static final String TAG_SELLER_RATING = "seller_rating";
    private static final String TAG_TEXT_BUY = "text_buy";


    private static final String TAG_STATUS = "status";
    private static final String TAG_CURRENCY = "currency";
    private static final String TAG_PRICE = "price";
    private static final String TAG_BALANCE_TOTAL = "balance_total";
    private static final String TAG_SEEN = "seen";
    private static final String TAG_PARTNER_NAME = "partner_name";
    private static final String TAG_PARTNER_PHOTO = "partner_photo";
    private static final String TAG_USER_NAME = "user_name";
    private static final String TAG_USER_PHONE = "user_phone";
    private static final String TAG_PARTNER_VIEW_UID = "partner_view_uid";
    private static final String TAG_PRICE_BEFORE_DISCOUNT = "price_before_discount";
    private static final String TAG_PREMIUM_FLAG = "premium_flag";
    private static final String TAG_PLATINUM_FLAG = "platinum_flag";
    private static final String TAG_EXPEDITION = "expedition";
    private static final String TAG_REVIEWS = "reviews";
    private static final String TAG_DRIVER_FLAG = "driver_flag";
    private static final String TAG_HEADER = "header";
    private static final String TAG_HIDE_INFO_MESSAGE = "hide_info_message";
    private static final String TAG_HIDE_INFO = "hide_info";
    private static final String TAG_DISCOUNT_FLAG = "discount_flag";
    private static final String TAG_HIDE_INFO_LIKE = "hide_info_like";
    private static final String TAG_HIDE_INFO_SELLER = "hide_info_seller";
    private static final String TAG_HIDE_INFO_PRODUCT = "hide_info_product";
    private static final String TAG_HIDE_INFO_RATING = "hide_info_rating";
    private static final String TAG_HIDE_INFO_MENU = "hide_info_menu";

    /**
     * Keys of the nested arrays that are handed to ListCourrierService, ListCourrierPrice and
     * ListProductVariant for parsing, depending on the item type.
     */
    private static final String TAG_COURRIER_SERVICE = "list_courrier_service";
    private static final String TAG_COURRIER_PRICE = "list_courrier_price";
    private static final String TAG_LIST_PRODUCT_VARIANT = "list_product_variant";

    /**
     * Fee keys read only by the FROM_ITEM_VIEW branch, each defaulting to 0 when missing or null.
     */
    private static final String TAG_ORDER_FEE_PRODUCT = "order_fee_product";
    private static final String TAG_ORDER_FEE_SERVICE = "order_fee_service";
    private static final String TAG_ORDER_FEE_COURRIER = "order_fee_courrier";
    private static final String TAG_ORDER_FEE_PRODUCT_COURRIER = "order_fee_product_courrier";
    private static final String TAG_ORDER_FEE_TOPUP = "order_fee_topup";
    private static final String TAG_ORDER_FEE_WITHDRAW = "order_fee_withdraw";
    private static final String TAG_ORDER_FEE_PPOB = "order_fee_ppob";
    private static final String TAG_ORDER_FEE_PPOB_SYSTEM = "order_fee_ppob_system";


    /**
     * Values of the type field. The constructor compares type against these to decide which nested
     * lists to parse: product and service read variants, courier reads prices and services, and
     * place reads children with paging.
     */
    public static final int TYPE_PRODUCT = 0, TYPE_SERVICE = 1, TYPE_BLOG = 2, TYPE_COURRIER = 3, TYPE_PLACE = 4, TYPE_PPOB = 5, TYPE_LINK = 6, TYPE_WIDGET = 7, TYPE_CTA = 8;

    public String view_uid;
    public String app_view_uid;
    public String component_name;
    public String component_view_uid;
    public String component_unique_id;
    public String parent_view_uid;
    public String parent_view_uid_2;
    public String parent_name;
    public String parent_unique_id;
    public String variant_name;
    public String variant_view_uid;
    public String unique_id;
    public String cart_unique_id;
    public String title, label;
    public String content;
    public int type;
    /**
     * -1 is the "not resolved" value that getCategory and getSubCategory also return; a branch
     * that reads a null category key stores 0 instead, so 0 and -1 mean different things here.
     */
    public int category = -1;
    public int sub_category = -1;
    /**
     * Fixed five slots indexed by MAIN_IMAGE and the TAG_IMAGES keys. Most branches fill only slot
     * 0; FROM_UPDATE_MY_LIST and FROM_ITEM_VIEW read all five.
     */
    public String[] images = new String[5];
    /**
     * Same length as images, so each slot can pair with the image at the same index.
     */
    public Uri[] imagesUri = new Uri[5];
    /**
     * Filled only by the LIST_SUB_MENU branch; other branches put their image in
     * images[MAIN_IMAGE] instead.
     */
    public String image;
    public boolean purchasable;
    public String currency;
    public long price;
    public long balance_total;
    public int quantity;
    public int weight;
    /**
     * -1 until a branch reads the region keys; those branches store 0 when the key is null, so -1
     * marks an Item whose source never sent regions.
     */
    public int province = -1;
    public int city = -1;
    public int district = -1;
    public int use_quantity;
    /**
     * Holds the raw use_quantity integer. APP_USE_QUANTITY_YES and APP_USE_QUANTITY_NO are the
     * values it is meant to be compared with, and USE_EXPEDITION_YES is the matching value for
     * app_use_expedition.
     */
    public int app_use_quantity = 0, app_use_expedition = 0;
    public String partner_photo, partner_name, partner_view_uid;
    public String province_name;
    public String city_name;
    public String district_name;
    /**
     * Seven entries, one per TAG_DAYS key. They stay null unless the FROM_UPDATE_MY_LIST or
     * FROM_ITEM_VIEW branch runs, which creates a new WorkingHour for every slot.
     */
    public WorkingHour[] WorkingHours = new WorkingHour[7];
    /**
     * Filled only by FROM_ITEM_VIEW, from the same day keys as WorkingHours, but it keeps the raw
     * day integer in activeCheck instead of a boolean.
     */
    public WorkingHour[] activeWorkingHours = new WorkingHour[7];
    public boolean working_hour;
    public boolean by_appoinment;
    public long min_price;
    public boolean set_origin_flag;
    public double origin_lat;
    public double origin_lng;
    public String origin_address;
    public boolean set_expedition_flag;
    public boolean set_destination_flag;
    public double destination_lat;
    public double destination_lng;
    public String destination_address;
    public boolean price_custom;
    public int col_num;
    public int courrier_type;
    public boolean courrier_show_warning;
    public boolean change_menu, change_parent;
    public boolean negotiable_flag;
    public String app_icon, app_name;
    public int sold, seen;
    public int like;
    public boolean hide_image_flag;
    public boolean flag_like;
    public String label_search;
    public String label_default;
    public double review_rating;
    public int review_count;
    public double seller_rating;
    public int seller_discussion_rate;
    public int seller_message_rate;
    public int discussion_count;
    public int per_page;
    public int qty;
    public int max_qty;
    public int max_order_qty;
    public boolean checked;
    public String share, form_name, text_note, text_order;
    public String form_view_uid, form_driver_done_name, form_driver_done_view_uid, text_quantity;
    public String expired_date;
    public double distance;
    public String user_name;
    public String user_phone;
    public int multi_price, is_open, driver_flag, multi_flag, multi_limit;
    public String text_buy;
    public String close_status;
    public int negotiable_max;
    public ArrayList<String> imagesView;

    //constant variables
    public static final int MAIN_IMAGE = 0, N_IMAGES = 5, N_WORKING_HOURS = 7;
    /**
     * Source codes for the constructor's from argument. They are checked with an if-else chain, so
     * each must be distinct among the codes that have branches. CREATE and UPDATE reuse 0 and 1,
     * and USE_EXPEDITION_YES reuses 1: passing CREATE or UPDATE to the constructor runs the
     * FROM_HOME or FROM_VIEW_MY_COMPONENT_LIST branch.
     */
    public static final int FROM_HOME = 0, FROM_VIEW_MY_COMPONENT_LIST = 1, FROM_UPDATE_MY_LIST = 2, FROM_FEED_PRODUCT_POPULAR = 3, FROM_FEED_PRODUCT_RECOMMENDATION = 4, FROM_FEED_PRODUCT_OTHER = 5,
            FROM_CATEGORY_PRODUCT = 8, FROM_VIEW_MY_APP_LAYOUT = 9, FROM_SEARCH_PRODUCT = 10, FROM_CART_HEADER = 11, FROM_APP_VIEW = 12, FROM_APP_LIST_VIEW = 13, FROM_MY_LIST_SUBMENU = 14,
            FROM_PARTNER_PRODUCT_VIEW = 16, FROM_MY_APP_LIST = 20, FROM_RELATED_PRODUCT = 21, FROM_GET_CHILDREN = 22,
            CREATE = 0, UPDATE = 1, FROM_ITEM_VIEW = 6, FROM_CART_VIEW = 7, FROM_CART_PPOB_VIEW = 15, FROM_CART_SERVICE_VIEW = 19, USE_EXPEDITION_YES = 1;
    private static final String TAG_SET_ORIGIN_FLAG = "set_origin_flag";
    private static final String TAG_SET_EXPEDITION_FLAG = "set_expedition_flag";
    private static final String TAG_SET_DESTINATION_FLAG = "set_destination_flag";
    private static final String TAG_ORIGIN_ADDRESS = "origin_address";
    private static final String TAG_DESTINATION_ADDRESS = "destination_address";
    private static final String TAG_ORIGIN_LAT = "origin_lat";
    private static final String TAG_ORIGIN_LNG = "origin_lng";
    private static final String TAG_DESTINATION_LAT = "destination_lat";
    private static final String TAG_DESTINATION_LNG = "destination_lng";
    private static final String TAG_PRODUCT_SHOW_DISCOUNT = "product_show_discount";
    private static final String TAG_PRODUCT_SHOW_RELATED = "product_show_related";
    private static final String TAG_LABEL_SEARCH = "label_search";
    private static final String TAG_LABEL_DEFAULT = "label_default";
    private static final String TAG_USE_LABEL_FLAG = "use_label_flag";
    private static final String TAG_EXPIRED_DATE = "expired_date";
    private static final String TAG_TEXT_QUANTITY = "text_quantity";
    private static final String TAG_FORM_NAME = "form_name";
    private static final String TAG_FORM_VIEW_UID = "form_view_uid";
    private static final String TAG_FORM_DRIVER_DONE_NAME = "form_driver_done_name";
    private static final String TAG_FORM_DRIVER_DONE_VIEW_UID = "form_driver_done_view_uid";
    private static final String TAG_TEXT_NOTE = "text_note";
    private static final String TAG_TEXT_ORDER = "text_order";
    private static final String TAG_LIKE = "num_like";

    /**
     * Per-day keys indexed 0 to 6, used in parallel. Day i reads TAG_DAYS[i], TAG_START_HOURS[i],
     * TAG_START_MINUTES[i], TAG_END_HOURS[i] and TAG_END_MINUTES[i], so all five arrays must keep
     * seven entries in the same day order.
     */
    private static final String[] TAG_DAYS = {"day_1", "day_2", "day_3", "day_4", "day_5", "day_6", "day_7"};
    private static final String[] TAG_START_HOURS = {"day1_start_hour", "day2_start_hour", "day3_start_hour", "day4_start_hour", "day5_start_hour", "day6_start_hour", "day7_start_hour"};
    private static final String[] TAG_START_MINUTES = {"day1_start_minute", "day2_start_minute", "day3_start_minute", "day4_start_minute", "day5_start_minute", "day6_start_minute", "day7_start_minute"};
    private static final String[] TAG_END_HOURS = {"day1_end_hour", "day2_end_hour", "day3_end_hour", "day4_end_hour", "day5_end_hour", "day6_end_hour", "day7_end_hour"};
    private static final String[] TAG_END_MINUTES = {"day1_end_minute", "day2_end_minute", "day3_end_minute", "day4_end_minute", "day5_end_minute", "day6_end_minute", "day7_end_minute"};

    private static final String TAG_WORKING_HOUR = "working_hour";
    private static final String TAG_BY_APPOINTMENT = "by_appointment";

    /**
     * Holds either a plain array of children or an object wrapping a data array; the
     * FROM_UPDATE_MY_LIST branch accepts both shapes.
     */
    private static final String TAG_LIST_CHILDREN = "list_children";
    private static final String TAG_ADD_SERVICE = "add_service";

    /**
     * Paging keys read only for place items. numPage and currentPage use camel-case key strings
     * while per_page does not, and the server must send them exactly as written here.
     */
    private static final String TAG_NUM_PAGE = "numPage";
    private static final String TAG_PER_PAGE = "per_page";
    private static final String TAG_CURRENT_PAGE = "currentPage";

    private static final String TAG_DISTANCE = "distance";
    private static final String TAG_DISABLE_PARTNER_FLAG = "disable_partner_flag";
    private static final String TAG_REGION_FLAG = "region_flag";
    private static final String TAG_SCHEDULE_FLAG = "schedule_flag";
    private static final String TAG_USE_VARIANT = "use_variant";
    private static final String TAG_MULTI_PRICE = "multi_price";
    private static final String TAG_MULTI_FLAG = "multi_flag";
    private static final String TAG_MULTI_LIMIT = "multi_limit";
    private static final String TAG_SHARE = "share";
    private static final String TAG_MAP_KEY_VERSION = "map_key_version";
    private static final String TAG_USE_QUANTITY = "use_quantity";
    private static final String TAG_USE_EXPEDITION = "use_expedition";
    private static final String TAG_NEGOTIABLE_FLAG = "negotiable_flag";
    private static final String TAG_NEGOTIABLE_MAX = "negotiable_max";
    private static final String TAG_ADDITIONAL_FEE = "additional_fee";
    private static final String TAG_SEARCH_FLAG = "search_flag";
    private static final String TAG_COL_NUM = "col_num";

    public boolean use_variant;
    public int style;
    public String link_view;
    public int max_distance;
    /**
     * Nested lists stay null unless the branch and item type call for them, so readers must
     * null-check before iterating.
     */
    public ArrayList<ListCourrierService> listCourrierServices;
    public ArrayList<ListCourrierPrice> listCourrierPrices;
    public ArrayList<ListProductVariant> listProductVariants;

    /**
     * Can end up null, empty or filled. FROM_UPDATE_MY_LIST sets null when list_children is JSON
     * null and an empty list for non-place items; FROM_ITEM_VIEW sets it only for place items.
     */
    public ArrayList<Item> listChildren;
    public boolean region_flag;
    public boolean disable_partner_flag;
    public int status;

    public boolean premium_flag;
    public boolean platinum_flag;

    public String expedition;
    public int hide_info_like;
    public int hide_info;
    public int hide_info_seller;
    public int hide_info_product;
    public int hide_info_rating;
    public int hide_info_message;
    public int hide_info_menu;
    public int discount_flag;
    public int header;

    /**
     * Set only by FROM_ITEM_VIEW through Review.fromItemView; null for every other source.
     */
    public ArrayList<Review> Reviews;

    public String courrier_icon;
    public boolean add_service;
    public int numPage;
    public int currentPage;

    public String courrier_operator;

    public boolean schedule_flag;
    public int use_label_flag;
    public int price_before_discount;

    public int product_show_discount;
    public int product_show_related;
    public int order_fee_product;
    public int order_fee_service;
    public int order_fee_courrier;
    public int order_fee_product_courrier;
    public int order_fee_topup;
    public int order_fee_withdraw;
    public int order_fee_ppob;
    public int order_fee_ppob_system;
    public int search_flag;
    public int courier_many_order_num;

    public String map_key_version;

    /**
     * Values for courrier_type. Since the constructor stores 0 when courrier_type is missing, a
     * missing value reads as COURRIER_TYPE_MOTOR.
     */
    public static int COURRIER_TYPE_MOTOR = 0, COURRIER_TYPE_CAR = 1, COURRIER_TYPE_MINI_TRUCK = 2, COURRIER_TYPE_TRUCK = 3, COURRIER_TYPE_MINI_BUS = 4, COURRIER_TYPE_BUS = 5,
            COURRIER_TYPE_TRICYCLE = 6, COURRIER_TYPE_SERVICE = 7, COURRIER_TYPE_OTHER = 8;

    /**
     * Two more source codes for the constructor. They are 17 and 18, which no FROM_ constant uses,
     * so their branches never collide with the others.
     */
    public static int LIST_SUB_MENU = 17, LIST_PRODUCT = 18;

    public static int APP_USE_QUANTITY_YES = 1, APP_USE_QUANTITY_NO = 0;

    public boolean[] uploadFlag;

    public int additional_fee;

    /**
     * Leaves every field at its declared default, for code that fills an Item by hand instead of
     * from JSON.
     */
    public Item() {

    }

    /**
     * Dispatches on from through an if-else chain; a code with no branch, for example 17 before
     * LIST_SUB_MENU is reached is fine but 23 matches nothing, leaves the Item at its defaults.
     * Each branch has its own try block. A getter without an isNull guard throws when its key is
     * absent, which skips every later assignment in that branch while keeping the earlier ones.
     * The resulting partial Item is still returned and callers are not told.
     */
    public Item(JSONObject jsonobj, int from) {
        // Lightest product card: five keys, all required except price, which becomes 0 when null.
        if (from == FROM_HOME){
            try {
                this.view_uid = jsonobj.getString(TAG_VIEW_UID);
                this.title = jsonobj.getString(TAG_TITLE);
                this.images[MAIN_IMAGE] = jsonobj.getString(TAG_IMAGE);
                this.currency = jsonobj.getString(TAG_CURRENCY);
                this.price = jsonobj.isNull(TAG_PRICE) ? 0 : jsonobj.getLong(TAG_PRICE);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else if (from == FROM_VIEW_MY_COMPONENT_LIST){
            // Every read here except purchasable is guarded by isNull, so only a missing
            // purchasable key can stop this branch early. Children of place items in
            // FROM_UPDATE_MY_LIST are parsed through this branch.
            try {
                this.unique_id = jsonobj.isNull(TAG_UNIQUE_ID) ? null : jsonobj.getString(TAG_UNIQUE_ID);
                this.view_uid = jsonobj.isNull(TAG_VIEW_UID) ? null : jsonobj.getString(TAG_VIEW_UID);
                this.title = jsonobj.isNull(TAG_TITLE) ? null : jsonobj.getString(TAG_TITLE);
                this.images[MAIN_IMAGE] = jsonobj.isNull(TAG_IMAGE) ? null : jsonobj.getString(TAG_IMAGE);
                this.currency = jsonobj.isNull(TAG_CURRENCY) ? null : jsonobj.getString(TAG_CURRENCY);
                this.price = jsonobj.isNull(TAG_PRICE) ? 0 : jsonobj.getLong(TAG_PRICE);
                // Boolean flags arrive as integers; only exactly 1 counts as true, so 2 or -1 give
                // false.
                this.purchasable = jsonobj.getInt(TAG_PURCHASABLE) == 1;
                this.content = jsonobj.isNull(TAG_CONTENT) ? null : jsonobj.getString(TAG_CONTENT);
                this.partner_name = jsonobj.isNull(TAG_PARTNER_NAME) ? null : jsonobj.getString(TAG_PARTNER_NAME);
                this.partner_view_uid = jsonobj.isNull(TAG_PARTNER_VIEW_UID) ? null : jsonobj.getString(TAG_PARTNER_VIEW_UID);
                this.price_before_discount = jsonobj.isNull(TAG_PRICE_BEFORE_DISCOUNT) ? 0 : jsonobj.getInt(TAG_PRICE_BEFORE_DISCOUNT);
                // Guarded flag: missing or null gives false; otherwise only 1 gives true.
                this.premium_flag = !jsonobj.isNull(TAG_PREMIUM_FLAG) && jsonobj.getInt(TAG_PREMIUM_FLAG) == 1;
                this.platinum_flag = !jsonobj.isNull(TAG_PLATINUM_FLAG) && jsonobj.getInt(TAG_PLATINUM_FLAG) == 1;
                // -1 stands for "no status sent"; the FROM_UPDATE_MY_LIST branch uses 1 for the
                // same case.
                this.status = jsonobj.isNull(TAG_STATUS) ? -1 : jsonobj.getInt(TAG_STATUS);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else if (from == FROM_UPDATE_MY_LIST){
            // Full edit form of one list entry. It reads every setting an owner can change,
            // including images, schedule, origin and destination, variants, courier data and
            // children. Many keys are required here, such as view_uid, title, purchasable, type,
            // all five image keys and every set_ or _flag integer, so the server must send them
            // all for the later fields to be filled.
            try {
                this.view_uid = jsonobj.getString(TAG_VIEW_UID);
                this.component_view_uid = jsonobj.isNull(TAG_COMPONENT_VIEW_UID) ? null : jsonobj.getString(TAG_COMPONENT_VIEW_UID);
                this.component_name = jsonobj.isNull(TAG_COMPONENT_NAME) ? null : jsonobj.getString(TAG_COMPONENT_NAME);
                this.parent_view_uid = jsonobj.isNull(TAG_PARENT_VIEW_UID) ? null : jsonobj.getString(TAG_PARENT_VIEW_UID);
                this.parent_name = jsonobj.isNull(TAG_PARENT_NAME) ? null : jsonobj.getString(TAG_PARENT_NAME);
                this.title = jsonobj.getString(TAG_TITLE);
                this.content = jsonobj.isNull(TAG_CONTENT) ? null : jsonobj.getString(TAG_CONTENT);
                // Converts the server id into the enum position the form uses. A null key gives 0,
                // the first category, while an id no enum constant has gives -1.
                this.category = jsonobj.isNull(TAG_CATEGORY) ? 0 : getCategory(jsonobj.getInt(TAG_CATEGORY));
                // Depends on the line above, so category must be set first. A category of -1 makes
                // getSubCategory return -1 without looking at the enum.
                this.sub_category = jsonobj.isNull(TAG_SUB_CATEGORY) ? 0 : getSubCategory(this.category, jsonobj.getInt(TAG_SUB_CATEGORY));
                this.purchasable = jsonobj.getInt(TAG_PURCHASABLE) == 1;
                this.currency = jsonobj.isNull(TAG_CURRENCY) ? null : jsonobj.getString(TAG_CURRENCY);
                this.price = jsonobj.isNull(TAG_PRICE) ? 0 : jsonobj.getLong(TAG_PRICE);
                this.quantity = jsonobj.isNull(TAG_QUANTITY) ? 0 : jsonobj.getInt(TAG_QUANTITY);
                this.weight = jsonobj.isNull(TAG_WEIGHT) ? 0 : jsonobj.getInt(TAG_WEIGHT);
                // Region ids become 0 when null here, replacing the field default of -1.
                this.province = jsonobj.isNull(TAG_PROVINCE) ? 0 : jsonobj.getInt(TAG_PROVINCE);
                this.city = jsonobj.isNull(TAG_CITY) ? 0 : jsonobj.getInt(TAG_CITY);
                this.district = jsonobj.isNull(TAG_DISTRICT) ? 0 : jsonobj.getInt(TAG_DISTRICT);
                this.province_name = jsonobj.isNull(TAG_PROVINCE_NAME) ? null : jsonobj.getString(TAG_PROVINCE_NAME);
                this.city_name = jsonobj.isNull(TAG_CITY_NAME) ? null : jsonobj.getString(TAG_CITY_NAME);
                this.district_name = jsonobj.isNull(TAG_DISTRICT_NAME) ? null : jsonobj.getString(TAG_DISTRICT_NAME);
                this.app_use_quantity = jsonobj.isNull(TAG_USE_QUANTITY) ? 0 : jsonobj.getInt(TAG_USE_QUANTITY);
                this.type = jsonobj.getInt(TAG_TYPE);
                // All five image keys must exist. A missing one throws and ends the branch,
                // leaving later slots and every later field at their defaults.
                for(int i = 0; i < Item.N_IMAGES; i++)
                    this.images[i] = jsonobj.getString(TAG_IMAGES[i]);
                this.working_hour = jsonobj.getInt(TAG_WORKING_HOUR) == 1;
                this.by_appoinment = jsonobj.getInt(TAG_BY_APPOINTMENT) == 1;
                // Builds a fresh WorkingHour for each day. When a time key is null the day falls
                // back to 08:00 to 17:00, so a day with only day_3 = 1 set shows as open
                // 8:00–17:00. dayCheck is true only for a value of exactly 1.
                for(int i = 0; i < Item.N_WORKING_HOURS; i++) {
                    this.WorkingHours[i] = new WorkingHour();
                    this.WorkingHours[i].dayCheck = !jsonobj.isNull(TAG_DAYS[i]) && jsonobj.getInt(TAG_DAYS[i]) == 1;
                    this.WorkingHours[i].startTimeHour = jsonobj.isNull(TAG_START_HOURS[i]) ? 8 : jsonobj.getInt(TAG_START_HOURS[i]);
                    this.WorkingHours[i].startTimeMinute = jsonobj.isNull(TAG_START_MINUTES[i]) ? 0 : jsonobj.getInt(TAG_START_MINUTES[i]);
                    this.WorkingHours[i].endTimeHour = jsonobj.isNull(TAG_END_HOURS[i]) ? 17 : jsonobj.getInt(TAG_END_HOURS[i]);
                    this.WorkingHours[i].endTimeMinute = jsonobj.isNull(TAG_END_MINUTES[i]) ? 0 : jsonobj.getInt(TAG_END_MINUTES[i]);
                }
                this.min_price = jsonobj.isNull(TAG_MIN_PRICE) ? 0 : jsonobj.getLong(TAG_MIN_PRICE);
                // Origin and destination coordinates default to 0.0 and addresses to null. The
                // three set_ flags have no guard and must be present.
                this.set_origin_flag = jsonobj.getInt(TAG_SET_ORIGIN_FLAG) == 1;
                this.origin_lat = jsonobj.isNull(TAG_ORIGIN_LAT) ? 0.0 : jsonobj.getDouble(TAG_ORIGIN_LAT);
                this.origin_lng = jsonobj.isNull(TAG_ORIGIN_LNG) ? 0.0 : jsonobj.getDouble(TAG_ORIGIN_LNG);
                this.origin_address = jsonobj.isNull(TAG_ORIGIN_ADDRESS) ? null : jsonobj.getString(TAG_ORIGIN_ADDRESS);
                this.set_expedition_flag = jsonobj.getInt(TAG_SET_EXPEDITION_FLAG) == 1;
                this.set_destination_flag = jsonobj.getInt(TAG_SET_DESTINATION_FLAG) == 1;
                this.destination_lat = jsonobj.isNull(TAG_DESTINATION_LAT) ? 0.0 : jsonobj.getDouble(TAG_DESTINATION_LAT);
                this.destination_lng = jsonobj.isNull(TAG_DESTINATION_LNG) ? 0.0 : jsonobj.getDouble(TAG_DESTINATION_LNG);
                this.destination_address = jsonobj.isNull(TAG_DESTINATION_ADDRESS) ? null : jsonobj.getString(TAG_DESTINATION_ADDRESS);
                this.premium_flag = !jsonobj.isNull(TAG_PREMIUM_FLAG) && jsonobj.getInt(TAG_PREMIUM_FLAG) == 1;
                this.courrier_show_warning = !jsonobj.isNull(TAG_COURRIER_SHOW_WARNING) && jsonobj.getInt(TAG_COURRIER_SHOW_WARNING) == 1;
                this.courrier_type = jsonobj.isNull(TAG_COURRIER_TYPE) ? 0 : jsonobj.getInt(TAG_COURRIER_TYPE);
                this.price_custom = jsonobj.getInt(TAG_PRICE_CUSTOM) == 1;
                this.add_service = jsonobj.getInt(TAG_ADD_SERVICE) == 1;
                this.use_variant = jsonobj.getInt(TAG_USE_VARIANT) == 1;
                // 10000 is used when the server sends no limit, and col_num below falls back to 3
                // in the same way.
                this.max_distance = jsonobj.isNull(TAG_MAX_DISTANCE) ? 10000 : jsonobj.getInt(TAG_MAX_DISTANCE);
                this.style = jsonobj.isNull(TAG_STYLE) ? 0 : jsonobj.getInt(TAG_STYLE);

                // Product and service items must carry a variant array, since getJSONArray is not
                // guarded here; its absence throws and ends the branch.
                if(this.type == TYPE_PRODUCT || this.type == TYPE_SERVICE)
                    this.listProductVariants = ListProductVariant.fromJsonMyListUpdate(jsonobj.getJSONArray(TAG_LIST_PRODUCT_VARIANT));
                // Courier items need a price array and courier or service items need a service
                // array, both unguarded. A service item therefore gets variants and courier
                // services but no courier prices.
                if(this.type == TYPE_COURRIER)
                    this.listCourrierPrices = ListCourrierPrice.fromJsonMyListUpdate(jsonobj.getJSONArray(TAG_COURRIER_PRICE));
                if(this.type == TYPE_COURRIER || this.type == TYPE_SERVICE)
                    this.listCourrierServices = ListCourrierService.fromJsonMyListUpdate(jsonobj.getJSONArray(TAG_COURRIER_SERVICE));

                // Only place items page their children. The child list is parsed in three ways:
                // JSON null gives null; an object uses its data array, or an empty list if data is
                // null; a plain array is parsed directly. Children go through the
                // FROM_VIEW_MY_COMPONENT_LIST branch, which never reads list_children, so nesting
                // stops at one level.
                if(this.type == TYPE_PLACE) {
                    this.per_page = jsonobj.isNull(TAG_PER_PAGE) ? 0 : jsonobj.getInt(TAG_PER_PAGE);
                    this.currentPage = jsonobj.isNull(TAG_CURRENT_PAGE) ? 0 : jsonobj.getInt(TAG_CURRENT_PAGE);
                    this.numPage = jsonobj.isNull(TAG_NUM_PAGE) ? 0 : jsonobj.getInt(TAG_NUM_PAGE);
                    // children come either wrapped in an object with a data array or as a plain array
                    this.listChildren = jsonobj.isNull(TAG_LIST_CHILDREN)? null : (jsonobj.get(TAG_LIST_CHILDREN) instanceof JSONObject) ?
                            (jsonobj.getJSONObject(TAG_LIST_CHILDREN).isNull(ConstantsTag.TAG_DATA) ? new ArrayList<>() : fromJsonMyComponentList(jsonobj.getJSONObject(TAG_LIST_CHILDREN).getJSONArray(ConstantsTag.TAG_DATA), new ArrayList<>())) : fromJsonMyComponentList(jsonobj.getJSONArray(TAG_LIST_CHILDREN), new ArrayList<>());
                } else {
                    // Non-place items get an empty list and paging fixed at 1 of 1 with per_page
                    // 1, so paging code can run without null checks.
                    this.listChildren = new ArrayList<>();
                    this.per_page = 1;
                    this.currentPage = 1;
                    this.numPage = 1;
                }
                // Unguarded integer flags; a missing key here throws after the children are
                // already parsed, leaving the later text fields null.
                this.disable_partner_flag = jsonobj.getInt(TAG_DISABLE_PARTNER_FLAG) == 1;
                this.region_flag = jsonobj.getInt(TAG_REGION_FLAG) == 1;
                this.schedule_flag = jsonobj.getInt(TAG_SCHEDULE_FLAG) == 1;
                this.multi_price = jsonobj.isNull(TAG_MULTI_PRICE) ? 0 : jsonobj.getInt(TAG_MULTI_PRICE);
                this.text_buy = jsonobj.isNull(TAG_TEXT_BUY) ? null : jsonobj.getString(TAG_TEXT_BUY);
                this.link_view = jsonobj.isNull(TAG_LINK_VIEW) ? null : jsonobj.getString(TAG_LINK_VIEW);
                // Null status becomes 1 in this branch, unlike the -1 the component-list and
                // LIST_PRODUCT branches use.
                this.status = jsonobj.isNull(TAG_STATUS) ? 1 : jsonobj.getInt(TAG_STATUS);
                this.hide_image_flag = jsonobj.getInt(TAG_HIDE_IMAGE_FLAG) == 1;
                this.label_search = jsonobj.isNull(TAG_LABEL_SEARCH) ? null : jsonobj.getString(TAG_LABEL_SEARCH);
                this.label_default = jsonobj.isNull(TAG_LABEL_DEFAULT) ? null : jsonobj.getString(TAG_LABEL_DEFAULT);
                this.use_label_flag = jsonobj.isNull(TAG_USE_LABEL_FLAG) ? 0 : jsonobj.getInt(TAG_USE_LABEL_FLAG);
                this.partner_name = jsonobj.isNull(TAG_PARTNER_NAME) ? null : jsonobj.getString(TAG_PARTNER_NAME);
                this.partner_view_uid = jsonobj.isNull(TAG_PARTNER_VIEW_UID) ? null : jsonobj.getString(TAG_PARTNER_VIEW_UID);
                this.label = jsonobj.isNull(TAG_LABEL) ? null : jsonobj.getString(TAG_LABEL);
                this.price_before_discount = jsonobj.isNull(TAG_PRICE_BEFORE_DISCOUNT) ? 0 : jsonobj.getInt(TAG_PRICE_BEFORE_DISCOUNT);
                this.text_quantity = jsonobj.isNull(TAG_TEXT_QUANTITY) ? null : jsonobj.getString(TAG_TEXT_QUANTITY);
                this.form_name = jsonobj.isNull(TAG_FORM_NAME) ? null : jsonobj.getString(TAG_FORM_NAME);
                this.form_view_uid = jsonobj.isNull(TAG_FORM_VIEW_UID) ? null : jsonobj.getString(TAG_FORM_VIEW_UID);
                this.form_driver_done_name = jsonobj.isNull(TAG_FORM_DRIVER_DONE_NAME) ? null : jsonobj.getString(TAG_FORM_DRIVER_DONE_NAME);
                this.form_driver_done_view_uid = jsonobj.isNull(TAG_FORM_DRIVER_DONE_VIEW_UID) ? null : jsonobj.getString(TAG_FORM_DRIVER_DONE_VIEW_UID);
                this.expired_date = jsonobj.isNull(TAG_EXPIRED_DATE) ? null : jsonobj.getString(TAG_EXPIRED_DATE);
                this.text_note = jsonobj.isNull(TAG_TEXT_NOTE) ? null : jsonobj.getString(TAG_TEXT_NOTE);
                this.text_order = jsonobj.isNull(TAG_TEXT_ORDER) ? null : jsonobj.getString(TAG_TEXT_ORDER);
                this.col_num = jsonobj.isNull(TAG_COL_NUM) ? 3 : jsonobj.getInt(TAG_COL_NUM);

                // The fields from here to the end of the branch are all guarded except
                // negotiable_flag, so that key alone can cut off negotiable_max and
                // additional_fee.
                this.courier_many_order_num = jsonobj.isNull(TAG_COURIER_MANY_ORDER_NUM) ? 0: jsonobj.getInt(TAG_COURIER_MANY_ORDER_NUM);
                this.negotiable_flag = jsonobj.getInt(TAG_NEGOTIABLE_FLAG) == 1;
                this.negotiable_max = jsonobj.isNull(TAG_NEGOTIABLE_MAX) ? 0 : jsonobj.getInt(TAG_NEGOTIABLE_MAX);

                this.additional_fee = jsonobj.isNull(TAG_ADDITIONAL_FEE) ? 0 : jsonobj.getInt(TAG_ADDITIONAL_FEE);

            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else if (from == FROM_FEED_PRODUCT_POPULAR){
            // Same five reads and the same price default as FROM_HOME; the popular, recommendation
            // and other feed branches differ only in their source code.
            try {
                this.view_uid = jsonobj.getString(TAG_VIEW_UID);
                this.title = jsonobj.getString(TAG_TITLE);
                this.images[MAIN_IMAGE] = jsonobj.getString(TAG_IMAGE);
                this.currency = jsonobj.getString(TAG_CURRENCY);
                this.price = jsonobj.isNull(TAG_PRICE) ? 0 : jsonobj.getLong(TAG_PRICE);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else if (from == FROM_FEED_PRODUCT_RECOMMENDATION){
            try {
                this.view_uid = jsonobj.getString(TAG_VIEW_UID);
                this.title = jsonobj.getString(TAG_TITLE);
                this.images[MAIN_IMAGE] = jsonobj.getString(TAG_IMAGE);
                this.currency = jsonobj.getString(TAG_CURRENCY);
                this.price = jsonobj.isNull(TAG_PRICE) ? 0 : jsonobj.getLong(TAG_PRICE);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else if (from == FROM_FEED_PRODUCT_OTHER){
            try {
                this.view_uid = jsonobj.getString(TAG_VIEW_UID);
                this.title = jsonobj.getString(TAG_TITLE);
                this.images[MAIN_IMAGE] = jsonobj.getString(TAG_IMAGE);
                this.currency = jsonobj.getString(TAG_CURRENCY);
                this.price = jsonobj.isNull(TAG_PRICE) ? 0 : jsonobj.getLong(TAG_PRICE);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else if (from == FROM_VIEW_MY_APP_LAYOUT){
            // unique_id, view_uid, title, image, currency and purchasable are all required here,
            // unlike the component-list branch, which guards the same keys.
            try {
                this.unique_id = jsonobj.getString(TAG_UNIQUE_ID);
                this.view_uid = jsonobj.getString(TAG_VIEW_UID);
                this.title = jsonobj.getString(TAG_TITLE);
                this.images[MAIN_IMAGE] = jsonobj.getString(TAG_IMAGE);
                this.currency = jsonobj.getString(TAG_CURRENCY);
                this.price = jsonobj.isNull(TAG_PRICE) ? 0 : jsonobj.getLong(TAG_PRICE);
                this.currency = jsonobj.getString(TAG_CURRENCY);
                this.purchasable = jsonobj.getInt(TAG_PURCHASABLE) == 1;
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else if (from == FROM_CATEGORY_PRODUCT){
            // Category listing card, reading the same required keys as the feed branches.
            try {
                this.view_uid = jsonobj.getString(TAG_VIEW_UID);
                this.title = jsonobj.getString(TAG_TITLE);
                this.images[MAIN_IMAGE] = jsonobj.getString(TAG_IMAGE);
                this.currency = jsonobj.getString(TAG_CURRENCY);
                this.price = jsonobj.isNull(TAG_PRICE) ? 0 : jsonobj.getLong(TAG_PRICE);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else if (from == FROM_SEARCH_PRODUCT) {
            // Search result card. Every key is guarded, so this branch does not stop early;
            // missing values become null, 0 or 0.0.
            try {
                this.view_uid = jsonobj.isNull(TAG_VIEW_UID) ? null : jsonobj.getString(TAG_VIEW_UID);
                this.title = jsonobj.isNull(TAG_TITLE) ? null : jsonobj.getString(TAG_TITLE);
                this.images[MAIN_IMAGE] = jsonobj.isNull(TAG_IMAGE) ? null : jsonobj.getString(TAG_IMAGE);
                this.currency = jsonobj.isNull(TAG_CURRENCY) ? null : jsonobj.getString(TAG_CURRENCY);
                this.price = jsonobj.isNull(TAG_PRICE) ? 0 : jsonobj.getLong(TAG_PRICE);
                // A missing or null is_open counts as open (1), so only an explicit 0 or other
                // value marks a closed seller.
                this.is_open = jsonobj.isNull(TAG_IS_OPEN) ? 1 : jsonobj.getInt(TAG_IS_OPEN);
                this.close_status = jsonobj.isNull(TAG_CLOSE_STATUS) ? null : jsonobj.getString(TAG_CLOSE_STATUS);
                this.distance = jsonobj.isNull(TAG_DISTANCE) ? 0 : jsonobj.getDouble(TAG_DISTANCE);
                this.content = jsonobj.isNull(TAG_CONTENT) ? null : jsonobj.getString(TAG_CONTENT);
                this.price_before_discount = jsonobj.isNull(TAG_PRICE_BEFORE_DISCOUNT) ? 0 : jsonobj.getInt(TAG_PRICE_BEFORE_DISCOUNT);
            }catch(JSONException e) {
                e.printStackTrace();
            }
        } else if(from == FROM_CART_HEADER) {
            // Cart header row. cart_unique_id is the only required key. view_uid is reused to hold
            // the list_view_uid value, so code reading view_uid from a cart row gets the list id,
            // not the product id.
            try {
                this.type = jsonobj.isNull(TAG_TYPE) ? 0 : jsonobj.getInt(TAG_TYPE);
                this.cart_unique_id = jsonobj.getString(TAG_CART_UNIQUE_ID);
                this.title = jsonobj.isNull(TAG_TITLE) ? null : jsonobj.getString(TAG_TITLE);
                this.images[MAIN_IMAGE] = jsonobj.isNull(TAG_IMAGE) ? null : jsonobj.getString(TAG_IMAGE);
                this.currency = jsonobj.isNull(TAG_CURRENCY) ? null : jsonobj.getString(TAG_CURRENCY);
                this.price = jsonobj.isNull(TAG_PRICE) ? 0 : jsonobj.getLong(TAG_PRICE);
                this.qty = jsonobj.isNull(TAG_QTY) ? 0 : jsonobj.getInt(TAG_QTY);
                this.max_qty = jsonobj.isNull(TAG_MAX_QTY) ? 0 : jsonobj.getInt(TAG_MAX_QTY);
                this.weight = jsonobj.isNull(TAG_WEIGHT) ? 0 : jsonobj.getInt(TAG_WEIGHT);
                this.view_uid = jsonobj.isNull(TAG_LIST_VIEW_UID) ? null : jsonobj.getString(TAG_LIST_VIEW_UID); // use as list_view_uid
                // Rows start checked unless the server sends a value other than 1; a null or
                // missing key counts as checked.
                this.checked = jsonobj.isNull(TAG_CHECKED) || jsonobj.getInt(TAG_CHECKED) == 1; // default checked
                this.max_order_qty = jsonobj.isNull(TAG_MAX_ORDER_QTY) ? 0 : jsonobj.getInt(TAG_MAX_ORDER_QTY);
            }catch (JSONException e) {
                e.printStackTrace();
            }
        } else if(from == FROM_CART_VIEW) {
            try {
                // Cart detail row. title, image, currency and cart_unique_id are required here,
                // and, as in the header, view_uid holds list_view_uid.
                this.type = jsonobj.isNull(TAG_TYPE) ? 0 : jsonobj.getInt(TAG_TYPE);
                this.cart_unique_id = jsonobj.getString(TAG_CART_UNIQUE_ID);
                this.title = jsonobj.getString(TAG_TITLE);
                this.images[MAIN_IMAGE] = jsonobj.getString(TAG_IMAGE);
                this.currency = jsonobj.getString(TAG_CURRENCY);
                this.price = jsonobj.isNull(TAG_PRICE) ? 0 : jsonobj.getLong(TAG_PRICE);
                this.qty = jsonobj.isNull(TAG_QTY) ? 0 : jsonobj.getInt(TAG_QTY);
                this.max_qty = jsonobj.isNull(TAG_MAX_QTY) ? 0 : jsonobj.getInt(TAG_MAX_QTY);
                this.weight = jsonobj.isNull(TAG_WEIGHT) ? 0 : jsonobj.getInt(TAG_WEIGHT);
                this.view_uid = jsonobj.isNull(TAG_LIST_VIEW_UID) ? null : jsonobj.getString(TAG_LIST_VIEW_UID); // use as list_view_uid
                this.app_use_quantity = jsonobj.isNull(TAG_USE_QUANTITY) ? 0 : jsonobj.getInt(TAG_USE_QUANTITY);
                this.variant_view_uid = jsonobj.isNull(TAG_VARIANT_VIEW_UID) ? null : jsonobj.getString(TAG_VARIANT_VIEW_UID);
                this.max_order_qty = jsonobj.isNull(TAG_MAX_ORDER_QTY) ? 0 : jsonobj.getInt(TAG_MAX_ORDER_QTY);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else if(from == FROM_APP_VIEW) {
            // Product as shown inside an app. Variants are parsed whenever list_product_variant is
            // present and not null, even when use_variant is false.
            try {
                this.view_uid = jsonobj.getString(TAG_VIEW_UID);
                this.title = jsonobj.getString(TAG_TITLE);
                this.images[MAIN_IMAGE] = jsonobj.getString(TAG_IMAGE);
                this.currency = jsonobj.getString(TAG_CURRENCY);
                this.price = jsonobj.isNull(TAG_PRICE) ? 0 : jsonobj.getLong(TAG_PRICE);
                this.currency = jsonobj.getString(TAG_CURRENCY);
                this.purchasable = jsonobj.getInt(TAG_PURCHASABLE) == 1;
                this.type = jsonobj.isNull(TAG_TYPE) ? 0 : jsonobj.getInt(TAG_TYPE);
                this.content = jsonobj.isNull(TAG_CONTENT) ? null : jsonobj.getString(TAG_CONTENT);
                this.max_qty = jsonobj.isNull(TAG_MAX_QTY) ? 0 : jsonobj.getInt(TAG_MAX_QTY);
                this.app_use_quantity = jsonobj.isNull(TAG_USE_QUANTITY) ? 0 : jsonobj.getInt(TAG_USE_QUANTITY);
                this.app_view_uid = jsonobj.isNull(TAG_APP_VIEW_UID) ? null : jsonobj.getString(TAG_APP_VIEW_UID);
                // Guarded flag, so a missing use_variant means no variants rather than an
                // exception.
                this.use_variant = !jsonobj.isNull(TAG_USE_VARIANT) && jsonobj.getInt(TAG_USE_VARIANT) == 1;
                this.partner_view_uid = jsonobj.isNull(TAG_PARTNER_VIEW_UID) ? null : jsonobj.getString(TAG_PARTNER_VIEW_UID);
                this.style = jsonobj.isNull(TAG_STYLE) ? 0 : jsonobj.getInt(TAG_STYLE);
                this.label_search = jsonobj.isNull(TAG_LABEL_SEARCH) ? null : jsonobj.getString(TAG_LABEL_SEARCH);
                this.is_open = jsonobj.isNull(TAG_IS_OPEN) ? 1 : jsonobj.getInt(TAG_IS_OPEN);
                this.close_status = jsonobj.isNull(TAG_CLOSE_STATUS) ? null : jsonobj.getString(TAG_CLOSE_STATUS);
                this.text_buy  = jsonobj.isNull(TAG_TEXT_BUY) ? null : jsonobj.getString(TAG_TEXT_BUY);
                this.price_before_discount = jsonobj.isNull(TAG_PRICE_BEFORE_DISCOUNT) ? 0 : jsonobj.getInt(TAG_PRICE_BEFORE_DISCOUNT);
                this.max_order_qty = jsonobj.isNull(TAG_MAX_ORDER_QTY) ? 0 : jsonobj.getInt(TAG_MAX_ORDER_QTY);
                if(!jsonobj.isNull(TAG_LIST_PRODUCT_VARIANT)) this.listProductVariants = ListProductVariant.fromJsonItemView(jsonobj.getJSONArray(TAG_LIST_PRODUCT_VARIANT));
            }catch(JSONException e) {
                e.printStackTrace();
            }
        } else if(from == FROM_APP_LIST_VIEW) {
            // Same reads as FROM_APP_VIEW minus max_order_qty, but variants are parsed only when
            // use_variant is 1, and then the array is required.
            try {
                this.view_uid = jsonobj.getString(TAG_VIEW_UID);
                this.title = jsonobj.getString(TAG_TITLE);
                this.images[MAIN_IMAGE] = jsonobj.getString(TAG_IMAGE);
                this.currency = jsonobj.getString(TAG_CURRENCY);
                this.price = jsonobj.isNull(TAG_PRICE) ? 0 : jsonobj.getLong(TAG_PRICE);
                this.currency = jsonobj.getString(TAG_CURRENCY);
                this.purchasable = jsonobj.getInt(TAG_PURCHASABLE) == 1;
                this.type = jsonobj.isNull(TAG_TYPE) ? 0 : jsonobj.getInt(TAG_TYPE);
                this.content = jsonobj.isNull(TAG_CONTENT) ? null : jsonobj.getString(TAG_CONTENT);
                this.max_qty = jsonobj.isNull(TAG_MAX_QTY) ? 0 : jsonobj.getInt(TAG_MAX_QTY);
                this.app_use_quantity = jsonobj.isNull(TAG_USE_QUANTITY) ? 0 : jsonobj.getInt(TAG_USE_QUANTITY);
                this.app_view_uid = jsonobj.isNull(TAG_APP_VIEW_UID) ? null : jsonobj.getString(TAG_APP_VIEW_UID);
                this.partner_view_uid = jsonobj.isNull(TAG_PARTNER_VIEW_UID) ? null : jsonobj.getString(TAG_PARTNER_VIEW_UID);
                this.style = jsonobj.isNull(TAG_STYLE) ? 0 : jsonobj.getInt(TAG_STYLE);
                this.label_search = jsonobj.isNull(TAG_LABEL_SEARCH) ? null : jsonobj.getString(TAG_LABEL_SEARCH);
                this.is_open = jsonobj.isNull(TAG_IS_OPEN) ? 1 : jsonobj.getInt(TAG_IS_OPEN);
                this.close_status = jsonobj.isNull(TAG_CLOSE_STATUS) ? null : jsonobj.getString(TAG_CLOSE_STATUS);
                this.text_buy  = jsonobj.isNull(TAG_TEXT_BUY) ? null : jsonobj.getString(TAG_TEXT_BUY);
                this.price_before_discount = jsonobj.isNull(TAG_PRICE_BEFORE_DISCOUNT) ? 0 : jsonobj.getInt(TAG_PRICE_BEFORE_DISCOUNT);
                this.use_variant = !jsonobj.isNull(TAG_USE_VARIANT) && jsonobj.getInt(TAG_USE_VARIANT) == 1;
                // An Item with use_variant set but no list_product_variant key throws here,
                // leaving listProductVariants null after the flag was already set true.
                if(use_variant) this.listProductVariants = ListProductVariant.fromJsonItemView(jsonobj.getJSONArray(TAG_LIST_PRODUCT_VARIANT));
            }catch(JSONException e) {
                e.printStackTrace();
            }
        } else if(from == FROM_MY_LIST_SUBMENU) {
            // Submenu entries need only view_uid and title.
            try {
                this.view_uid = jsonobj.getString(TAG_VIEW_UID);
                this.title = jsonobj.getString(TAG_TITLE);
            }catch(JSONException e) {
                e.printStackTrace();
            }
        } else if(from == FROM_CART_PPOB_VIEW)  {
            // Pay-bill cart row. No id is read, so view_uid and cart_unique_id stay null; title,
            // image and currency are required.
            try {
                this.title = jsonobj.getString(TAG_TITLE);
                this.images[MAIN_IMAGE] = jsonobj.getString(TAG_IMAGE);
                this.currency = jsonobj.getString(TAG_CURRENCY);
                this.price = jsonobj.isNull(TAG_PRICE) ? 0 : jsonobj.getLong(TAG_PRICE);
                this.content = jsonobj.isNull(TAG_CONTENT) ? null : jsonobj.getString(TAG_CONTENT);
                this.price_before_discount = jsonobj.isNull(TAG_PRICE_BEFORE_DISCOUNT) ? 0 : jsonobj.getInt(TAG_PRICE_BEFORE_DISCOUNT);
                this.text_note = jsonobj.isNull(TAG_TEXT_NOTE) ? null : jsonobj.getString(TAG_TEXT_NOTE);
                this.text_buy  = jsonobj.isNull(TAG_TEXT_BUY) ? null : jsonobj.getString(TAG_TEXT_BUY);
            }catch(JSONException e) {
                e.printStackTrace();
            }
        } else if(from == FROM_PARTNER_PRODUCT_VIEW) {
            // Partner product card; component_view_uid links the product to its component when
            // sent.
            try {
                this.view_uid = jsonobj.getString(TAG_VIEW_UID);
                this.component_view_uid = jsonobj.isNull(TAG_COMPONENT_VIEW_UID) ? null : jsonobj.getString(TAG_COMPONENT_VIEW_UID);
                this.title = jsonobj.getString(TAG_TITLE);
                this.images[MAIN_IMAGE] = jsonobj.getString(TAG_IMAGE);
                this.currency = jsonobj.getString(TAG_CURRENCY);
                this.price = jsonobj.isNull(TAG_PRICE) ? 0 : jsonobj.getLong(TAG_PRICE);
                this.type = jsonobj.isNull(TAG_TYPE) ? 0 : jsonobj.getInt(TAG_TYPE);
                this.content = jsonobj.isNull(TAG_CONTENT) ? null : jsonobj.getString(TAG_CONTENT);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else if(from == FROM_MY_APP_LIST) {
            // App list entry with just view_uid and title, both required.
            try {
                this.view_uid = jsonobj.getString(TAG_VIEW_UID);
                this.title = jsonobj.getString(TAG_TITLE);
            }catch(JSONException e) {
                e.printStackTrace();
            }
        } else if (from == FROM_GET_CHILDREN){
            // Same reads as FROM_VIEW_MY_COMPONENT_LIST except status, which stays 0 here rather
            // than -1.
            try {
                this.unique_id = jsonobj.isNull(TAG_UNIQUE_ID) ? null : jsonobj.getString(TAG_UNIQUE_ID);
                this.view_uid = jsonobj.isNull(TAG_VIEW_UID) ? null : jsonobj.getString(TAG_VIEW_UID);
                this.title = jsonobj.isNull(TAG_TITLE) ? null : jsonobj.getString(TAG_TITLE);
                this.images[MAIN_IMAGE] = jsonobj.isNull(TAG_IMAGE) ? null : jsonobj.getString(TAG_IMAGE);
                this.currency = jsonobj.isNull(TAG_CURRENCY) ? null : jsonobj.getString(TAG_CURRENCY);
                this.price = jsonobj.isNull(TAG_PRICE) ? 0 : jsonobj.getLong(TAG_PRICE);
                this.purchasable = jsonobj.getInt(TAG_PURCHASABLE) == 1;
                this.content = jsonobj.isNull(TAG_CONTENT) ? null : jsonobj.getString(TAG_CONTENT);
                this.partner_name = jsonobj.isNull(TAG_PARTNER_NAME) ? null : jsonobj.getString(TAG_PARTNER_NAME);
                this.partner_view_uid = jsonobj.isNull(TAG_PARTNER_VIEW_UID) ? null : jsonobj.getString(TAG_PARTNER_VIEW_UID);
                this.price_before_discount = jsonobj.isNull(TAG_PRICE_BEFORE_DISCOUNT) ? 0 : jsonobj.getInt(TAG_PRICE_BEFORE_DISCOUNT);
                this.premium_flag = !jsonobj.isNull(TAG_PREMIUM_FLAG) && jsonobj.getInt(TAG_PREMIUM_FLAG) == 1;
                this.platinum_flag = !jsonobj.isNull(TAG_PLATINUM_FLAG) && jsonobj.getInt(TAG_PLATINUM_FLAG) == 1;
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else if (from == FROM_RELATED_PRODUCT) {
            try {
                // Related product card, guarded exactly like FROM_SEARCH_PRODUCT, so it never
                // stops early.
                this.view_uid = jsonobj.isNull(TAG_VIEW_UID) ? null : jsonobj.getString(TAG_VIEW_UID);
                this.title = jsonobj.isNull(TAG_TITLE) ? null : jsonobj.getString(TAG_TITLE);
                this.images[MAIN_IMAGE] = jsonobj.isNull(TAG_IMAGE) ? null : jsonobj.getString(TAG_IMAGE);
                this.currency = jsonobj.isNull(TAG_CURRENCY) ? null : jsonobj.getString(TAG_CURRENCY);
                this.price = jsonobj.isNull(TAG_PRICE) ? 0 : jsonobj.getLong(TAG_PRICE);
                this.is_open = jsonobj.isNull(TAG_IS_OPEN) ? 1 : jsonobj.getInt(TAG_IS_OPEN);
                this.close_status = jsonobj.isNull(TAG_CLOSE_STATUS) ? null : jsonobj.getString(TAG_CLOSE_STATUS);
                this.distance = jsonobj.isNull(TAG_DISTANCE) ? 0 : jsonobj.getDouble(TAG_DISTANCE);
                this.content = jsonobj.isNull(TAG_CONTENT) ? null : jsonobj.getString(TAG_CONTENT);
                this.price_before_discount = jsonobj.isNull(TAG_PRICE_BEFORE_DISCOUNT) ? 0 : jsonobj.getInt(TAG_PRICE_BEFORE_DISCOUNT);
            }catch(JSONException e) {
                e.printStackTrace();
            }
        } else if(from == FROM_ITEM_VIEW) {
            // Full product detail page, the largest branch. Required keys include view_uid, title,
            // content, currency, purchasable, type, flag_like, schedule_flag, the five image keys,
            // working_hour, by_appointment, the set_ flags, reviews, price_custom, add_service,
            // hide_image_flag and negotiable_flag. A missing one ends the branch with the fields
            // after it left at their defaults.
            try {
                this.view_uid = jsonobj.getString(TAG_VIEW_UID);
                this.title = jsonobj.getString(TAG_TITLE);
                this.content = jsonobj.getString(TAG_CONTENT);
                this.currency = jsonobj.getString(TAG_CURRENCY);
                // Same mapping as the update form: null gives 0, an unknown id gives -1, and the
                // sub-category lookup depends on the category just set.
                this.category = jsonobj.isNull(TAG_CATEGORY) ? 0 : getCategory(jsonobj.getInt(TAG_CATEGORY));
                this.sub_category = jsonobj.isNull(TAG_SUB_CATEGORY) ? 0 : getSubCategory(this.category, jsonobj.getInt(TAG_SUB_CATEGORY));
                this.purchasable = jsonobj.getInt(TAG_PURCHASABLE) == 1;
                this.price = jsonobj.isNull(TAG_PRICE) ? 0 : jsonobj.getLong(TAG_PRICE);
                this.quantity = jsonobj.isNull(TAG_QUANTITY) ? 0 : jsonobj.getInt(TAG_QUANTITY);
                this.weight = jsonobj.isNull(TAG_WEIGHT) ? 0 : jsonobj.getInt(TAG_WEIGHT);
                this.province = jsonobj.isNull(TAG_PROVINCE) ? 0 : jsonobj.getInt(TAG_PROVINCE);
                this.city = jsonobj.isNull(TAG_CITY) ? 0 : jsonobj.getInt(TAG_CITY);
                this.district = jsonobj.isNull(TAG_DISTRICT) ? 0 : jsonobj.getInt(TAG_DISTRICT);
                this.province_name = jsonobj.isNull(TAG_PROVINCE_NAME) ? null : jsonobj.getString(TAG_PROVINCE_NAME);
                this.city_name = jsonobj.isNull(TAG_CITY_NAME) ? null : jsonobj.getString(TAG_CITY_NAME);
                this.district_name = jsonobj.isNull(TAG_DISTRICT_NAME) ? null : jsonobj.getString(TAG_DISTRICT_NAME);
                this.app_use_quantity = jsonobj.isNull(TAG_USE_QUANTITY) ? 0 : jsonobj.getInt(TAG_USE_QUANTITY);
                this.app_use_expedition = jsonobj.isNull(TAG_USE_EXPEDITION) ? 0 : jsonobj.getInt(TAG_USE_EXPEDITION);
                this.type = jsonobj.getInt(TAG_TYPE);
                this.expedition = jsonobj.isNull(TAG_EXPEDITION) ? null : jsonobj.getString(TAG_EXPEDITION);
                this.app_name = jsonobj.isNull(TAG_APP_NAME) ? null : jsonobj.getString(TAG_APP_NAME);
                this.app_icon = jsonobj.isNull(TAG_APP_ICON) ? null : jsonobj.getString(TAG_APP_ICON);
                this.sold = jsonobj.isNull(TAG_SOLD) ? 0 : jsonobj.getInt(TAG_SOLD);
                this.seen = jsonobj.isNull(TAG_SEEN) ? 0 : jsonobj.getInt(TAG_SEEN);
                this.like = jsonobj.isNull(TAG_LIKE) ? 0 : jsonobj.getInt(TAG_LIKE);
                // Any positive flag_like counts as liked, unlike the other integer flags, which
                // need exactly 1.
                this.flag_like = jsonobj.getInt(TAG_FLAG_LIKE) > 0;
                this.review_rating = jsonobj.isNull(TAG_REVIEW_RATING) ? 0 : jsonobj.getDouble(TAG_REVIEW_RATING);
                this.review_count = jsonobj.isNull(TAG_REVIEW_COUNT) ? 0 : jsonobj.getInt(TAG_REVIEW_COUNT);
                this.seller_rating = jsonobj.isNull(TAG_SELLER_RATING) ? 0 : jsonobj.getDouble(TAG_SELLER_RATING);
                this.seller_discussion_rate = jsonobj.isNull(TAG_SELLER_DISCUSSION_RATE) ? 0 : jsonobj.getInt(TAG_SELLER_DISCUSSION_RATE);
                this.seller_message_rate = jsonobj.isNull(TAG_SELLER_MESSAGE_RATE) ? 0 : jsonobj.getInt(TAG_SELLER_MESSAGE_RATE);
                this.app_view_uid = jsonobj.isNull(TAG_APP_VIEW_UID) ? null : jsonobj.getString(TAG_APP_VIEW_UID);
                this.discussion_count = jsonobj.isNull(TAG_DISCUSSION_COUNT) ? 0 : jsonobj.getInt(TAG_DISCUSSION_COUNT);
                this.purchasable = jsonobj.getInt(TAG_PURCHASABLE) == 1;
                this.share = jsonobj.isNull(TAG_SHARE) ? null : jsonobj.getString(TAG_SHARE);
                this.schedule_flag = jsonobj.getInt(TAG_SCHEDULE_FLAG) == 1;
                // imagesView collects only the non-null image slots, in slot order, so its size
                // ranges from 0 to 5. For example, with image and image3 set and the other three
                // null, imagesView holds two entries and imagesView.get(1) is images[2], not
                // images[1].
                this.imagesView = new ArrayList<>();
                for(int i = 0; i < Item.N_IMAGES; i++) {
                    if(!jsonobj.isNull(TAG_IMAGES[i])) this.imagesView.add(jsonobj.getString(TAG_IMAGES[i]));
                    this.images[i] = jsonobj.getString(TAG_IMAGES[i]);
                }
                this.working_hour = jsonobj.getInt(TAG_WORKING_HOUR) == 1;
                this.by_appoinment = jsonobj.getInt(TAG_BY_APPOINTMENT) == 1;
                // Same defaults as in the update form, 08:00 to 17:00, plus position, which
                // records the day index 0 to 6 on each entry.
                for(int i = 0; i < Item.N_WORKING_HOURS; i++) {
                    this.WorkingHours[i] = new WorkingHour();
                    this.WorkingHours[i].position = i;
                    this.WorkingHours[i].dayCheck = !jsonobj.isNull(TAG_DAYS[i]) && jsonobj.getInt(TAG_DAYS[i]) == 1;
                    this.WorkingHours[i].startTimeHour = jsonobj.isNull(TAG_START_HOURS[i]) ? 8 : jsonobj.getInt(TAG_START_HOURS[i]);
                    this.WorkingHours[i].startTimeMinute = jsonobj.isNull(TAG_START_MINUTES[i]) ? 0 : jsonobj.getInt(TAG_START_MINUTES[i]);
                    this.WorkingHours[i].endTimeHour = jsonobj.isNull(TAG_END_HOURS[i]) ? 17 : jsonobj.getInt(TAG_END_HOURS[i]);
                    this.WorkingHours[i].endTimeMinute = jsonobj.isNull(TAG_END_MINUTES[i]) ? 0 : jsonobj.getInt(TAG_END_MINUTES[i]);
                }
                // A second set of seven entries from the same keys. activeCheck keeps the raw day
                // value, 0 when null, so values other than 1 are kept instead of collapsing to
                // false.
                for(int i = 0; i < Item.N_WORKING_HOURS; i++) {
                    this.activeWorkingHours[i] = new WorkingHour();
                    this.activeWorkingHours[i].activeCheck = jsonobj.isNull(TAG_DAYS[i]) ? 0 : jsonobj.getInt(TAG_DAYS[i]);
                    this.activeWorkingHours[i].startTimeHour = jsonobj.isNull(TAG_START_HOURS[i]) ? 8 : jsonobj.getInt(TAG_START_HOURS[i]);
                    this.activeWorkingHours[i].startTimeMinute = jsonobj.isNull(TAG_START_MINUTES[i]) ? 0 : jsonobj.getInt(TAG_START_MINUTES[i]);
                    this.activeWorkingHours[i].endTimeHour = jsonobj.isNull(TAG_END_HOURS[i]) ? 17 : jsonobj.getInt(TAG_END_HOURS[i]);
                    this.activeWorkingHours[i].endTimeMinute = jsonobj.isNull(TAG_END_MINUTES[i]) ? 0 : jsonobj.getInt(TAG_END_MINUTES[i]);
                }
                this.min_price = jsonobj.isNull(TAG_MIN_PRICE) ? 0 : jsonobj.getLong(TAG_MIN_PRICE);
                this.user_name = jsonobj.isNull(TAG_USER_NAME) ? null : jsonobj.getString(TAG_USER_NAME);
                this.user_phone = jsonobj.isNull(TAG_USER_PHONE) ? null : jsonobj.getString(TAG_USER_PHONE);
                this.set_origin_flag = jsonobj.getInt(TAG_SET_ORIGIN_FLAG) == 1;
                this.origin_lat = jsonobj.isNull(TAG_ORIGIN_LAT) ? 0.0 : jsonobj.getDouble(TAG_ORIGIN_LAT);
                this.origin_lng = jsonobj.isNull(TAG_ORIGIN_LNG) ? 0.0 : jsonobj.getDouble(TAG_ORIGIN_LNG);
                this.origin_address = jsonobj.isNull(TAG_ORIGIN_ADDRESS) ? null : jsonobj.getString(TAG_ORIGIN_ADDRESS);
                this.set_destination_flag = jsonobj.getInt(TAG_SET_DESTINATION_FLAG) == 1;
                this.destination_lat = jsonobj.isNull(TAG_DESTINATION_LAT) ? 0.0 : jsonobj.getDouble(TAG_DESTINATION_LAT);
                this.destination_lng = jsonobj.isNull(TAG_DESTINATION_LNG) ? 0.0 : jsonobj.getDouble(TAG_DESTINATION_LNG);
                this.destination_address = jsonobj.isNull(TAG_DESTINATION_ADDRESS) ? null : jsonobj.getString(TAG_DESTINATION_ADDRESS);

                // The reviews array is required; Review.fromItemView turns it into the Reviews
                // list.
                this.Reviews = Review.fromItemView(jsonobj.getJSONArray(TAG_REVIEWS));
                this.premium_flag = !jsonobj.isNull(TAG_PREMIUM_FLAG) && jsonobj.getInt(TAG_PREMIUM_FLAG) == 1;

                this.hide_info_like = jsonobj.isNull(TAG_HIDE_INFO_LIKE) ? 0 : jsonobj.getInt(TAG_HIDE_INFO_LIKE);
                this.hide_info = jsonobj.isNull(TAG_HIDE_INFO) ? 0 : jsonobj.getInt(TAG_HIDE_INFO);
                this.hide_info_seller = jsonobj.isNull(TAG_HIDE_INFO_SELLER) ? 0 : jsonobj.getInt(TAG_HIDE_INFO_SELLER);
                this.hide_info_product = jsonobj.isNull(TAG_HIDE_INFO_PRODUCT) ? 0 : jsonobj.getInt(TAG_HIDE_INFO_PRODUCT);
                this.hide_info_rating = jsonobj.isNull(TAG_HIDE_INFO_RATING) ? 0 : jsonobj.getInt(TAG_HIDE_INFO_RATING);
                this.hide_info_message = jsonobj.isNull(TAG_HIDE_INFO_MESSAGE) ? 0 : jsonobj.getInt(TAG_HIDE_INFO_MESSAGE);
                this.hide_info_menu = jsonobj.isNull(TAG_HIDE_INFO_MENU) ? 0 : jsonobj.getInt(TAG_HIDE_INFO_MENU);
                this.driver_flag = jsonobj.isNull(TAG_DRIVER_FLAG) ? 0 : jsonobj.getInt(TAG_DRIVER_FLAG);

                this.courrier_type = jsonobj.isNull(TAG_COURRIER_TYPE) ? 0 : jsonobj.getInt(TAG_COURRIER_TYPE);
                this.price_custom = jsonobj.getInt(TAG_PRICE_CUSTOM) == 1;
                this.add_service = jsonobj.getInt(TAG_ADD_SERVICE) == 1;
                this.max_distance = jsonobj.isNull(TAG_MAX_DISTANCE) ? 10000 : jsonobj.getInt(TAG_MAX_DISTANCE);
                this.style = jsonobj.isNull(TAG_STYLE) ? 0 : jsonobj.getInt(TAG_STYLE);
                this.col_num = jsonobj.isNull(TAG_COL_NUM) ? 3 : jsonobj.getInt(TAG_COL_NUM);
                this.header = jsonobj.isNull(TAG_HEADER) ? 0 : jsonobj.getInt(TAG_HEADER);

                // Courier prices and services are read only for courier items and, unlike the
                // update form, only when present, so a courier item without them keeps null lists.
                if(this.type == TYPE_COURRIER && !jsonobj.isNull(TAG_COURRIER_PRICE)) this.listCourrierPrices = ListCourrierPrice.fromJsonItemView(jsonobj.getJSONArray(TAG_COURRIER_PRICE));         // for courier price
                if(this.type == TYPE_COURRIER && !jsonobj.isNull(TAG_COURRIER_SERVICE)) this.listCourrierServices = ListCourrierService.fromJsonItemView(jsonobj.getJSONArray(TAG_COURRIER_SERVICE));         // for courier service

                // Place items read paging and a required list_children array. fromJsonListChildren
                // parses each child with the FROM_APP_LIST_VIEW branch, which does not read
                // list_children, so children have no children.
                if(this.type == TYPE_PLACE) {
                    this.numPage = jsonobj.isNull(TAG_NUM_PAGE) ? 0 : jsonobj.getInt(TAG_NUM_PAGE);
                    this.currentPage = jsonobj.isNull(TAG_CURRENT_PAGE) ? 0 : jsonobj.getInt(TAG_CURRENT_PAGE);
                    this.listChildren = fromJsonListChildren(jsonobj.getJSONArray(TAG_LIST_CHILDREN), new ArrayList<>());
                }
                this.parent_view_uid = jsonobj.isNull(TAG_PARENT_VIEW_UID) ? null : jsonobj.getString(TAG_PARENT_VIEW_UID);
                this.parent_view_uid_2 = jsonobj.isNull(TAG_PARENT_VIEW_UID_2) ? null : jsonobj.getString(TAG_PARENT_VIEW_UID_2);
                this.parent_name = jsonobj.isNull(TAG_PARENT_NAME) ? null : jsonobj.getString(TAG_PARENT_NAME);
                // Variants are parsed only when use_variant is 1, and the array is then required.
                this.use_variant = !jsonobj.isNull(TAG_USE_VARIANT) && jsonobj.getInt(TAG_USE_VARIANT) == 1;
                if(this.use_variant) this.listProductVariants = ListProductVariant.fromJsonItemView(jsonobj.getJSONArray(TAG_LIST_PRODUCT_VARIANT));
                this.partner_view_uid = jsonobj.isNull(TAG_PARTNER_VIEW_UID) ? null : jsonobj.getString(TAG_PARTNER_VIEW_UID);
                this.hide_image_flag = jsonobj.getInt(TAG_HIDE_IMAGE_FLAG) == 1;
                this.discount_flag = jsonobj.isNull(TAG_DISCOUNT_FLAG) ? 0 : jsonobj.getInt(TAG_DISCOUNT_FLAG);
                this.label_search = jsonobj.isNull(TAG_LABEL_SEARCH) ? null : jsonobj.getString(TAG_LABEL_SEARCH);
                this.is_open = jsonobj.isNull(TAG_IS_OPEN) ? 1 : jsonobj.getInt(TAG_IS_OPEN);
                this.close_status = jsonobj.isNull(TAG_CLOSE_STATUS) ? null : jsonobj.getString(TAG_CLOSE_STATUS);
                this.text_buy = jsonobj.isNull(TAG_TEXT_BUY) ? null : jsonobj.getString(TAG_TEXT_BUY);
                this.price_before_discount = jsonobj.isNull(TAG_PRICE_BEFORE_DISCOUNT) ? 0 : jsonobj.getInt(TAG_PRICE_BEFORE_DISCOUNT);
                this.text_quantity = jsonobj.isNull(TAG_TEXT_QUANTITY) ? null : jsonobj.getString(TAG_TEXT_QUANTITY);
                this.courrier_icon = jsonobj.isNull(TAG_COURRIER_ICON) ? null : jsonobj.getString(TAG_COURRIER_ICON);
                this.courrier_operator = jsonobj.isNull(TAG_COURRIER_OPERATOR) ? null : jsonobj.getString(TAG_COURRIER_OPERATOR);
                this.multi_flag = jsonobj.isNull(TAG_MULTI_FLAG) ? 0 : jsonobj.getInt(TAG_MULTI_FLAG);
                this.multi_limit = jsonobj.isNull(TAG_MULTI_LIMIT) ? 0 : jsonobj.getInt(TAG_MULTI_LIMIT);
                this.form_view_uid = jsonobj.isNull(TAG_FORM_VIEW_UID) ? null : jsonobj.getString(TAG_FORM_VIEW_UID);
                this.expired_date = jsonobj.isNull(TAG_EXPIRED_DATE) ? null : jsonobj.getString(TAG_EXPIRED_DATE);
                this.product_show_discount = jsonobj.isNull(TAG_PRODUCT_SHOW_DISCOUNT) ? 0 : jsonobj.getInt(TAG_PRODUCT_SHOW_DISCOUNT);
                this.product_show_related = jsonobj.isNull(TAG_PRODUCT_SHOW_RELATED) ? 0 : jsonobj.getInt(TAG_PRODUCT_SHOW_RELATED);
                this.negotiable_flag = jsonobj.getInt(TAG_NEGOTIABLE_FLAG) == 1;
                this.order_fee_product = jsonobj.isNull(TAG_ORDER_FEE_PRODUCT) ? 0 : jsonobj.getInt(TAG_ORDER_FEE_PRODUCT);
                this.order_fee_service = jsonobj.isNull(TAG_ORDER_FEE_SERVICE) ? 0 : jsonobj.getInt(TAG_ORDER_FEE_SERVICE);
                this.order_fee_courrier = jsonobj.isNull(TAG_ORDER_FEE_COURRIER) ? 0 : jsonobj.getInt(TAG_ORDER_FEE_COURRIER);
                this.order_fee_product_courrier = jsonobj.isNull(TAG_ORDER_FEE_PRODUCT_COURRIER) ? 0 : jsonobj.getInt(TAG_ORDER_FEE_PRODUCT_COURRIER);
                this.order_fee_topup = jsonobj.isNull(TAG_ORDER_FEE_TOPUP) ? 0 : jsonobj.getInt(TAG_ORDER_FEE_TOPUP);
                this.order_fee_withdraw = jsonobj.isNull(TAG_ORDER_FEE_WITHDRAW) ? 0 : jsonobj.getInt(TAG_ORDER_FEE_WITHDRAW);
                this.order_fee_ppob = jsonobj.isNull(TAG_ORDER_FEE_PPOB) ? 0 : jsonobj.getInt(TAG_ORDER_FEE_PPOB);
                this.order_fee_ppob_system = jsonobj.isNull(TAG_ORDER_FEE_PPOB_SYSTEM) ? 0 : jsonobj.getInt(TAG_ORDER_FEE_PPOB_SYSTEM);
                this.additional_fee = jsonobj.isNull(TAG_ADDITIONAL_FEE) ? 0 : jsonobj.getInt(TAG_ADDITIONAL_FEE);
                this.search_flag = jsonobj.isNull(TAG_SEARCH_FLAG) ? 0 : jsonobj.getInt(TAG_SEARCH_FLAG);
                // Defaults to the string "1" when the key is missing or null; the other text
                // fields default to null.
                this.map_key_version = jsonobj.isNull(TAG_MAP_KEY_VERSION) ? "1" : jsonobj.getString(TAG_MAP_KEY_VERSION);
            }catch(JSONException e) {
                e.printStackTrace();
            }
        } else if(from == FROM_CART_SERVICE_VIEW) {
            // Service cart row. title, image, currency and add_service are required; courier
            // services are parsed for courier or service types when present.
            try {
                this.title = jsonobj.getString(TAG_TITLE);
                this.images[MAIN_IMAGE] = jsonobj.getString(TAG_IMAGE);
                this.currency = jsonobj.getString(TAG_CURRENCY);
                this.price = jsonobj.isNull(TAG_PRICE) ? 0 : jsonobj.getLong(TAG_PRICE);
                this.content = jsonobj.isNull(TAG_CONTENT) ? null : jsonobj.getString(TAG_CONTENT);
                this.type = jsonobj.isNull(TAG_TYPE) ? 0 : jsonobj.getInt(TAG_TYPE);
                this.price_before_discount = jsonobj.isNull(TAG_PRICE_BEFORE_DISCOUNT) ? 0 : jsonobj.getInt(TAG_PRICE_BEFORE_DISCOUNT);
                this.variant_name = jsonobj.isNull(TAG_VARIANT_NAME) ? null : jsonobj.getString(TAG_VARIANT_NAME);
                this.partner_name = jsonobj.isNull(TAG_PARTNER_NAME) ? null : jsonobj.getString(TAG_PARTNER_NAME);
                this.partner_photo = jsonobj.isNull(TAG_PARTNER_PHOTO) ? null : jsonobj.getString(TAG_PARTNER_PHOTO);
                this.partner_view_uid = jsonobj.isNull(TAG_PARTNER_VIEW_UID) ? null : jsonobj.getString(TAG_PARTNER_VIEW_UID);
                this.app_use_quantity = jsonobj.isNull(TAG_USE_QUANTITY) ? 0 : jsonobj.getInt(TAG_USE_QUANTITY);
                this.style = jsonobj.isNull(TAG_STYLE) ? 0 : jsonobj.getInt(TAG_STYLE);
                this.form_view_uid = jsonobj.isNull(TAG_FORM_VIEW_UID) ? null : jsonobj.getString(TAG_FORM_VIEW_UID);
                this.add_service = jsonobj.getInt(TAG_ADD_SERVICE) == 1;
                if((this.type == TYPE_COURRIER || this.type == TYPE_SERVICE) && !jsonobj.isNull(TAG_COURRIER_SERVICE)) this.listCourrierServices = ListCourrierService.fromJsonItemView(jsonobj.getJSONArray(TAG_COURRIER_SERVICE));         // for courier service
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else if(from == LIST_SUB_MENU){
            // Submenu with balance. The image goes into the image field, not images[MAIN_IMAGE],
            // and every key is guarded.
            try {
                this.view_uid = jsonobj.isNull(TAG_VIEW_UID) ? null : jsonobj.getString(TAG_VIEW_UID);
                this.title = jsonobj.isNull(TAG_TITLE) ? null : jsonobj.getString(TAG_TITLE);
                this.component_view_uid = jsonobj.isNull(TAG_COMPONENT_VIEW_UID) ? null : jsonobj.getString(TAG_COMPONENT_VIEW_UID);
                this.component_name = jsonobj.isNull(TAG_COMPONENT_NAME) ? null : jsonobj.getString(TAG_COMPONENT_NAME);
                this.balance_total = jsonobj.isNull(TAG_BALANCE_TOTAL) ? 0 : jsonobj.getLong(TAG_BALANCE_TOTAL);
                this.currency = jsonobj.isNull(TAG_CURRENCY) ? null : jsonobj.getString(TAG_CURRENCY);
                this.image = jsonobj.isNull(TAG_IMAGE) ? null : jsonobj.getString(TAG_IMAGE);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else if(from == LIST_PRODUCT){
            // Owner's product list row. view_uid, title, image, currency and use_variant are
            // required, and null status becomes -1.
            try {
                this.view_uid = jsonobj.getString(TAG_VIEW_UID);
                this.title = jsonobj.getString(TAG_TITLE);
                this.price = jsonobj.isNull(TAG_PRICE) ? 0 : jsonobj.getLong(TAG_PRICE);
                this.type = jsonobj.isNull(TAG_TYPE) ? 0 : jsonobj.getInt(TAG_TYPE);
                this.content = jsonobj.isNull(TAG_CONTENT) ? null : jsonobj.getString(TAG_CONTENT);
                this.images[MAIN_IMAGE] = jsonobj.getString(TAG_IMAGE);
                this.quantity = jsonobj.isNull(TAG_QUANTITY) ? 0 : jsonobj.getInt(TAG_QUANTITY);
                this.component_view_uid = jsonobj.isNull(TAG_COMPONENT_VIEW_UID) ? null : jsonobj.getString(TAG_COMPONENT_VIEW_UID);
                this.currency = jsonobj.getString(TAG_CURRENCY);
                this.use_variant = jsonobj.getInt(TAG_USE_VARIANT) == 1;
                this.status = jsonobj.isNull(TAG_STATUS) ? -1 : jsonobj.getInt(TAG_STATUS);
                // Variants are parsed for product types only, and only when the array is present,
                // using the same parser as the update form.
                if(this.type == TYPE_PRODUCT && !jsonobj.isNull(TAG_LIST_PRODUCT_VARIANT)) this.listProductVariants = ListProductVariant.fromJsonMyListUpdate(jsonobj.getJSONArray(TAG_LIST_PRODUCT_VARIANT));

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }



    /**
     * Builds a new list with one Item per array element. A getJSONObject failure skips that
     * element, but an Item whose own parse failed is still added, so the list size matches the
     * number of object elements.
     */
    public static ArrayList<Item> fromJsonHome(JSONArray jsonResponse){
        ArrayList<Item> items = new ArrayList<>();
        for(int i = 0; i < jsonResponse.length(); i++){
            try {
                items.add(new Item(jsonResponse.getJSONObject(i), FROM_HOME));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return items;
    }

    /**
     * Returns a fresh list; the overload below appends to the caller's list instead.
     */
    public static ArrayList<Item> fromJsonMyComponentList(JSONArray jsonResponse){
        ArrayList<Item> items = new ArrayList<>();
        for(int i = 0; i < jsonResponse.length(); i++){
            try {
                items.add(new Item(jsonResponse.getJSONObject(i), FROM_VIEW_MY_COMPONENT_LIST));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return items;
    }

    /**
     * Appends to and returns the same list the caller passes, so repeated calls with one list grow
     * it across pages. The constructor uses this with a new list when it parses children.
     */
    public static ArrayList<Item> fromJsonMyComponentList(JSONArray jsonResponse, ArrayList<Item> items){
        for(int i = 0; i < jsonResponse.length(); i++){
            try {
                items.add(new Item(jsonResponse.getJSONObject(i), FROM_VIEW_MY_COMPONENT_LIST));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return items;
    }

    /**
     * Fresh list parsed with FROM_VIEW_MY_APP_LAYOUT; one element without purchasable still yields
     * an Item whose earlier fields are filled.
     */
    public static ArrayList<Item> fromJsonMyAppLayout(JSONArray jsonResponse) {
        ArrayList<Item> items = new ArrayList<>();
        for(int i = 0; i < jsonResponse.length(); i++){
            try {
                items.add(new Item(jsonResponse.getJSONObject(i), FROM_VIEW_MY_APP_LAYOUT));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return items;
    }

    /**
     * Fresh list parsed with FROM_APP_VIEW.
     */
    public static ArrayList<Item> fromJsonAppView(JSONArray jsonResponse) {
        ArrayList<Item> items = new ArrayList<>();
        for(int i = 0; i < jsonResponse.length(); i++){
            try {
                items.add(new Item(jsonResponse.getJSONObject(i), FROM_APP_VIEW));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return items;
    }

    /**
     * Fresh list parsed with FROM_FEED_PRODUCT_POPULAR.
     */
    public static ArrayList<Item> fromJsonFeedProductPopular(JSONArray jsonResponse){
        ArrayList<Item> items = new ArrayList<>();
        for(int i = 0; i < jsonResponse.length(); i++){
            try {
                items.add(new Item(jsonResponse.getJSONObject(i), FROM_FEED_PRODUCT_POPULAR));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return items;
    }


    /**
     * Fresh list parsed with FROM_FEED_PRODUCT_RECOMMENDATION.
     */
    public static ArrayList<Item> fromJsonFeedProductRecommendation(JSONArray jsonResponse){
        ArrayList<Item> items = new ArrayList<>();
        for(int i = 0; i < jsonResponse.length(); i++){
            try {
                items.add(new Item(jsonResponse.getJSONObject(i), FROM_FEED_PRODUCT_RECOMMENDATION));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return items;
    }

    /**
     * Appends to the given list, which lets a feed load more pages into one list; the list
     * argument comes first here, unlike fromJsonMyComponentList.
     */
    public static ArrayList<Item> fromJsonFeedProductOther(ArrayList<Item> items, JSONArray jsonResponse){
        for(int i = 0; i < jsonResponse.length(); i++){
            try {
                items.add(new Item(jsonResponse.getJSONObject(i), FROM_FEED_PRODUCT_OTHER));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return items;
    }

    /**
     * Appends category results to the caller's list and returns that same list.
     */
    public static ArrayList<Item> fromJsonCategoryProduct(ArrayList<Item> items, JSONArray jsonResponse){
        for(int i = 0; i < jsonResponse.length(); i++){
            try {
                items.add(new Item(jsonResponse.getJSONObject(i), FROM_CATEGORY_PRODUCT));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return items;
    }

    /**
     * Appends search results to the caller's list; an empty array returns it unchanged.
     */
    public static ArrayList<Item> fromJsonSearchProduct(ArrayList<Item> items, JSONArray jsonResponse){
        for(int i = 0; i < jsonResponse.length(); i++){
            try {
                items.add(new Item(jsonResponse.getJSONObject(i), FROM_SEARCH_PRODUCT));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return items;
    }


    /**
     * Appends related products to the caller's list.
     */
    public static ArrayList<Item> fromJsonRelatedProduct(ArrayList<Item> items, JSONArray jsonResponse){
        for(int i = 0; i < jsonResponse.length(); i++){
            try {
                items.add(new Item(jsonResponse.getJSONObject(i), FROM_RELATED_PRODUCT));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return items;
    }

    /**
     * Fresh list of cart detail rows.
     */
    public static ArrayList<Item> fromJsonCartView(JSONArray jsonResponse) {
        ArrayList<Item> items = new ArrayList<>();
        for(int i = 0; i < jsonResponse.length(); i++){
            try {
                items.add(new Item(jsonResponse.getJSONObject(i), FROM_CART_VIEW));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return items;
    }

    /**
     * Fresh list of cart header rows, each checked unless the server says otherwise.
     */
    public static ArrayList<Item> fromJsonCartHeader(JSONArray jsonResponse) {
        ArrayList<Item> items = new ArrayList<>();
        for(int i = 0; i < jsonResponse.length(); i++){
            try {
                items.add(new Item(jsonResponse.getJSONObject(i), FROM_CART_HEADER));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return items;
    }


    /**
     * Appends to the caller's list using FROM_APP_LIST_VIEW, the same branch fromJsonListChildren
     * uses.
     */
    public static ArrayList<Item> fromJsonAppListView(ArrayList<Item> items, JSONArray jsonResponse){
        for(int i = 0; i < jsonResponse.length(); i++){
            try {
                items.add(new Item(jsonResponse.getJSONObject(i), FROM_APP_LIST_VIEW));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return items;
    }

    /**
     * Appends partner products to the caller's list.
     */
    public static ArrayList<Item> fromJsonPartnerProductView(ArrayList<Item> items, JSONArray jsonResponse){
        for(int i = 0; i < jsonResponse.length(); i++){
            try {
                items.add(new Item(jsonResponse.getJSONObject(i), FROM_PARTNER_PRODUCT_VIEW));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return items;
    }

    /**
     * Linear scan over the enum constants, returning the position of the first whose getCategoryId
     * equals the id, or -1 when none does. For example, if the third constant has id 12,
     * getCategory(12) returns 2, and that position is what the category field stores.
     */
    private int getCategory(int categoryId){
        for(int i = 0; i < MainEnum.ItemCategoryEnum.values().length; i++){
            if(MainEnum.ItemCategoryEnum.values()[i].getCategoryId() == (categoryId)){
                return i;
            }
        }
        return -1;
    }

    /**
     * Returns the position of the sub-category with the given id inside the category at that
     * position, or -1. A negative category skips the lookup; a category at or past the number of
     * enum constants would throw ArrayIndexOutOfBoundsException, and only getCategory's results
     * are passed in here.
     */
    private int getSubCategory(int category, int subCategoryId){
        if(category >= 0){
            for(int i = 0; i < MainEnum.ItemCategoryEnum.values()[category].getItemSubCategory().length; i++){
                if(MainEnum.ItemCategoryEnum.values()[category].getItemSubCategory()[i].getSubCategoryId() == subCategoryId){
                    return i;
                }
            }
        }
        return -1;
    }

    /**
     * Appends children parsed with the FROM_APP_LIST_VIEW branch. FROM_ITEM_VIEW calls it with a
     * new list for place items.
     */
    public static ArrayList<Item> fromJsonListChildren(JSONArray jsonResponse, ArrayList<Item> items){
        for(int i = 0; i < jsonResponse.length(); i++){
            try {
                items.add(new Item(jsonResponse.getJSONObject(i), FROM_APP_LIST_VIEW));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return items;
    }

    /**
     * Appends submenu entries; the list argument comes second, as in fromJsonMyComponentList.
     */
    public static ArrayList<Item> fromJsonMylistSubmenu(JSONArray jsonResponse, ArrayList<Item> items) {
        for(int i = 0; i < jsonResponse.length(); i++){
            try {
                items.add(new Item(jsonResponse.getJSONObject(i), FROM_MY_LIST_SUBMENU));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return items;
    }

    /**
     * Fresh list parsed with the LIST_SUB_MENU code, whose items carry a balance and the image
     * field.
     */
    public static ArrayList<Item> fromJsonSubMenu(JSONArray jsonResponse) {
        ArrayList<Item> items = new ArrayList<>();
        for(int i = 0; i < jsonResponse.length(); i++){
            try {
                items.add(new Item(jsonResponse.getJSONObject(i), LIST_SUB_MENU));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return  items;
    }

    /**
     * Appends owner product rows parsed with the LIST_PRODUCT code.
     */
    public static ArrayList<Item> fromJsonProduct(ArrayList<Item> items, JSONArray jsonResponse) {
        for(int i = 0; i < jsonResponse.length(); i++){
            try {
                items.add(new Item(jsonResponse.getJSONObject(i), LIST_PRODUCT));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return  items;
    }

    /**
     * Fresh list of app entries with only view_uid and title.
     */
    public static ArrayList<Item> fromJsonMyAppList(JSONArray jsonResponse) {
        ArrayList<Item> items = new ArrayList<>();
        for(int i = 0; i < jsonResponse.length(); i++){
            try {
                items.add(new Item(jsonResponse.getJSONObject(i), FROM_MY_APP_LIST));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return  items;
    }

    /**
     * Appends children parsed with FROM_GET_CHILDREN, so each child leaves status at 0 instead of
     * the -1 the component-list parse gives.
     */
    public static ArrayList<Item> fromJsonGetChildren(JSONArray jsonResponse, ArrayList<Item> items){
        for(int i = 0; i < jsonResponse.length(); i++){
            try {
                items.add(new Item(jsonResponse.getJSONObject(i), FROM_GET_CHILDREN));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return items;
    }
}
