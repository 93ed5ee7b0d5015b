/*
 * Reads an app's settings from a backend JSON object into public fields, and the from argument
 * decides how much is read. FROM_MESSAGE_HEADER reads only the uid, name and icon, FROM_APP_VIEW
 * reads everything, and any other value leaves every field at its initial value. A missing or
 * JSON-null key gives the field's default: 0, null, -1 for the font colour, 3 columns and 5 for
 * the slider interval. The field initialisers repeat these defaults, so an App built from a header
 * has the same values as a full one missing those keys. selectedComponent and lastPosition start
 * at -1 and are only changed by the screen.
 */
package com.renberel.kiospasjambi.model;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;

/**
 * An app as the backend serves it: how its home screen is laid out, its components and sliders,
 * and the search settings.
 */
public class App {

    /**
     * These are the two values the constructor's from argument recognises.
     */
    public static final int FROM_MESSAGE_HEADER = 17;
    public static final int FROM_APP_VIEW = 34;

    /**
     * With this layout value the constructor keeps every component, not just the visible ones.
     */
    public static final int LAYOUT_LEFT = 2;

    private static final String TAG_VIEW_UID = "view_uid";
    private static final String TAG_NAME = "name";
    private static final String TAG_ICON = "icon";
    private static final String TAG_LAYOUT = "layout";
    private static final String TAG_HEADER = "header";
    private static final String TAG_FONT_TYPE = "font_type";
    private static final String TAG_COLOR_FONT = "color_font";
    private static final String TAG_COL_NUM = "col_num";
    private static final String TAG_NUM_LIST = "num_list";
    private static final String TAG_BORDER_TYPE = "border_type";
    private static final String TAG_PREMIUM_FLAG = "premium_flag";
    private static final String TAG_CURRENCY = "currency";
    private static final String TAG_BALANCE_TOTAL = "balance_total";
    private static final String TAG_ADMIN_STATUS = "admin_status";
    private static final String TAG_SLIDER_INTERVAL = "slider_interval";
    private static final String TAG_SLIDERS = "sliders";
    private static final String TAG_COMPONENTS = "components";
    private static final String TAG_USE_LABEL_FLAG = "use_label_flag";
    private static final String TAG_LABEL_DEFAULT = "label_default";
    private static final String TAG_SEARCH_HINT = "search_hint";

    public String view_uid;
    public String name;
    public String icon;
    public int layout;
    public int header;
    public int font_type;
    public int color_font = -1;
    public int col_num = 3;
    public int num_list;
    public int border_type;
    public boolean premium_flag;
    public String currency;
    public long balance_total;
    public int admin_status;
    public int slider_interval = 5;
    /**
     * Starts as an empty list, so a missing sliders key leaves it empty rather than null.
     */
    public ArrayList<Slider> sliders = new ArrayList<>();
    public ArrayList<Component> components = new ArrayList<>();
    public int use_label_flag;
    public String label_default;
    public String search_hint;

    // where the user is on the app's screen, not sent by the server
    public int selectedComponent = -1;
    public int lastPosition = -1;

    public App(JSONObject jsonObject, int from) {
        try {
            // A header needs only the identity of the app, so only the uid, name and icon are read
            // here.
            if (from == FROM_MESSAGE_HEADER) {
                // isNull is true both for an absent key and for an explicit JSON null, so both
                // give the default.
                this.view_uid = !jsonObject.isNull(TAG_VIEW_UID) ? jsonObject.getString(TAG_VIEW_UID) : null;
                this.name = !jsonObject.isNull(TAG_NAME) ? jsonObject.getString(TAG_NAME) : null;
                this.icon = !jsonObject.isNull(TAG_ICON) ? jsonObject.getString(TAG_ICON) : null;
            } else if (from == FROM_APP_VIEW) {
                this.view_uid = !jsonObject.isNull(TAG_VIEW_UID) ? jsonObject.getString(TAG_VIEW_UID) : null;
                this.name = !jsonObject.isNull(TAG_NAME) ? jsonObject.getString(TAG_NAME) : null;
                this.icon = !jsonObject.isNull(TAG_ICON) ? jsonObject.getString(TAG_ICON) : null;
                this.layout = !jsonObject.isNull(TAG_LAYOUT) ? jsonObject.getInt(TAG_LAYOUT) : 0;
                this.header = !jsonObject.isNull(TAG_HEADER) ? jsonObject.getInt(TAG_HEADER) : 0;
                this.font_type = !jsonObject.isNull(TAG_FONT_TYPE) ? jsonObject.getInt(TAG_FONT_TYPE) : 0;
                this.color_font = !jsonObject.isNull(TAG_COLOR_FONT) ? jsonObject.getInt(TAG_COLOR_FONT) : -1;
                this.col_num = !jsonObject.isNull(TAG_COL_NUM) ? jsonObject.getInt(TAG_COL_NUM) : 3;
                this.num_list = !jsonObject.isNull(TAG_NUM_LIST) ? jsonObject.getInt(TAG_NUM_LIST) : 0;
                this.border_type = !jsonObject.isNull(TAG_BORDER_TYPE) ? jsonObject.getInt(TAG_BORDER_TYPE) : 0;
                // The flag is true only for the value 1. A 0, any other number or a missing key
                // gives false.
                this.premium_flag = !jsonObject.isNull(TAG_PREMIUM_FLAG) && jsonObject.getInt(TAG_PREMIUM_FLAG) == 1;
                this.currency = !jsonObject.isNull(TAG_CURRENCY) ? jsonObject.getString(TAG_CURRENCY) : null;
                this.balance_total = !jsonObject.isNull(TAG_BALANCE_TOTAL) ? jsonObject.getLong(TAG_BALANCE_TOTAL) : 0;
                this.admin_status = !jsonObject.isNull(TAG_ADMIN_STATUS) ? jsonObject.getInt(TAG_ADMIN_STATUS) : 0;
                this.slider_interval = !jsonObject.isNull(TAG_SLIDER_INTERVAL) ? jsonObject.getInt(TAG_SLIDER_INTERVAL) : 5;

                if (!jsonObject.isNull(TAG_SLIDERS)) {
                    // When the key is absent, sliders keeps its initial empty list.
                    this.sliders = Slider.fromJsonAppSliderList(jsonObject.getJSONArray(TAG_SLIDERS));
                }

                // The drawer lists every component and hides the invisible rows itself; the other
                // layouts show each component they are given, so they get the visible ones only.
                if (!jsonObject.isNull(TAG_COMPONENTS)) {
                    // layout is parsed a few lines above this one, so the choice here sees the
                    // server's value. If this block ran first, layout would still be 0 and the
                    // components would always be filtered.
                    this.components = (layout == LAYOUT_LEFT)
                            ? Component.fromJsonAppView(jsonObject.getJSONArray(TAG_COMPONENTS))
                            : Component.fromJsonAppViewVisibleOnly(jsonObject.getJSONArray(TAG_COMPONENTS));
                }

                this.use_label_flag = !jsonObject.isNull(TAG_USE_LABEL_FLAG) ? jsonObject.getInt(TAG_USE_LABEL_FLAG) : 0;
                this.label_default = !jsonObject.isNull(TAG_LABEL_DEFAULT) ? jsonObject.getString(TAG_LABEL_DEFAULT) : null;
                this.search_hint = !jsonObject.isNull(TAG_SEARCH_HINT) ? jsonObject.getString(TAG_SEARCH_HINT) : null;
            }
        } catch (JSONException e) {
            // A value that cannot be read as the asked type ends parsing at that key. Fields read
            // before it keep their values, and all later ones stay at their defaults.
            e.printStackTrace();
        }
    }
}
