/*
 * Builds a screen-component model from server JSON. One constructor reads a different subset of
 * keys depending on the `from` code, and static helpers turn a JSONArray into a list of components
 * for a given source. The category decides which nested collection is parsed: list items, CTA
 * buttons, map points or segments, each handed to that type's own static parser. App-view
 * components can be filled in place later by loadComponentFromAppView, which marks them loaded,
 * while changeList swaps only the item list. JSON errors are printed and swallowed, so a partly
 * read object is still returned to the caller.
 */
package com.renberel.kiospasjambi.model;

import android.webkit.WebView;
import android.widget.RelativeLayout;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Fields are public and mutable. Each parse path sets only some of them, so a field not read for a
 * given source keeps its Java default (null, 0 or false).
 */
public class Component {
    /**
     * JSON key names. Lookups are case-sensitive, so each string must match the server's key
     * exactly.
     */
    private static final String TAG_UNIQUE_ID = "unique_id";
    private static final String TAG_VIEW_UID = "view_uid";
    private static final String TAG_NAME = "name";
    private static final String TAG_ICON = "icon";
    private static final String TAG_SEQ = "seq";
    private static final String TAG_ATTR1 = "attr1";
    private static final String TAG_ATTR2 = "attr2";
    private static final String TAG_ATTR3 = "attr3";
    private static final String TAG_ATTR4 = "attr4";
    private static final String TAG_CATEGORY = "category";
    private static final String TAG_BACKGROUND = "background";
    private static final String TAG_LIST = "list";
    private static final String TAG_CTA = "cta";
    private static final String TAG_MAPS = "maps";
    private static final String TAG_ALPHA = "alpha";
    private static final String TAG_LIST_COUNT = "list_count";
    private static final String TAG_SIZE = "size";
    private static final String TAG_IS_LOADED = "is_loaded";
    private static final String TAG_THEME = "theme";

    /**
     * These keys are camelCase, unlike the rest. A snake_case key sent by the server would read as
     * missing here and fall back to the default.
     */
    private static final String TAG_NUM_PAGE = "numPage";
    private static final String TAG_CURRENT_PAGE = "currentPage";
    private static final String TAG_VISIBILITY = "visibility";
    private static final String TAG_SEGMENTS = "segments";

    /**
     * Layout style codes 0 to 4. The CTA_STYLE_* constants below use the same numbers in the same
     * order.
     */
    public static final int LIST_STYLE_LIST = 0;
    public static final int LIST_STYLE_GRID = 1;
    public static final int LIST_STYLE_GRID_INFO = 2;
    public static final int LIST_STYLE_GRID_SPACE = 3;
    public static final int LIST_STYLE_LIST_DETAIL = 4;

    /**
     * Matched against category to choose which nested collection is parsed. Only LIST, MAP, CTA
     * and CUSTOM trigger a nested parse, and the app-layout source handles only LIST and CTA.
     */
    public static final int CATEGORY_TEXT = 0;
    public static final int CATEGORY_LIST = 1;
    public static final int CATEGORY_MAP = 2;
    public static final int CATEGORY_LINK = 3;
    public static final int CATEGORY_CTA = 4;
    public static final int CATEGORY_HTML = 5;
    public static final int CATEGORY_PPOB = 6;
    public static final int CATEGORY_CUSTOM = 7;

    // Source of the JSON, selects which fields the constructor reads
    public static final int FROM_MY_APP_LAYOUT = 0;
    public static final int FROM_MY_COMPONENT_VIEW_TEXT = 1;
    public static final int FROM_MY_COMPONENT_VIEW_LINK = 2;
    public static final int FROM_MY_COMPONENT_VIEW_MAP = 3;
    public static final int FROM_MY_COMPONENT_VIEW_LIST = 4;
    public static final int FROM_APP_VIEW = 5;
    public static final int FROM_PARTNER_PRODUCT_VIEW = 6;
    /**
     * This source is the most lenient: every key, including seq and category, falls back to a
     * default instead of throwing.
     */
    public static final int FROM_MY_COMPONENT = 7;

    public static final int CTA_STYLE_LIST = 0;
    public static final int CTA_STYLE_GRID = 1;
    public static final int CTA_STYLE_GRID_INFO = 2;
    public static final int CTA_STYLE_GRID_SPACE = 3;
    public static final int CTA_STYLE_LIST_DETAIL = 4;


    /**
     * Each field mirrors the JSON key of the same name. Items, ctas, maps and segments stay null
     * unless the parse path for the given source fills them.
     */
    public String unique_id;
    public String view_uid;
    public String name;
    public String icon;
    /**
     * Read with an unguarded getInt on the app-layout and app-view paths, so a missing seq throws
     * and stops parsing there.
     */
    public int seq;
    public String attr1;
    public String attr2;
    public String attr3;
    public String attr4;
    public int category;
    public String background;
    public ArrayList<Item> Items;
    public ArrayList<CTAButton> ctas;
    public ArrayList<ComponentMaps> maps;
    public ArrayList<Segment> segments;
    public int alpha;
    public int list_count;
    /**
     * Defaults to 1 on the app-view paths, but to 0 on FROM_MY_COMPONENT when the key is absent.
     */
    public int size;
    /**
     * False after most constructions. It becomes true once loadComponentFromAppView runs, or when
     * app-view JSON carries is_loaded true.
     */
    public boolean isLoaded;
    public int theme;
    public int numPage;
    public int currentPage;
    /**
     * Only set on the app-view constructor path. fromJsonAppViewVisibleOnly keeps a component only
     * when this is exactly 1.
     */
    public int visibility;

    /**
     * Not filled from JSON; every parse path in this class leaves webView and loadingLayout null.
     */
    public WebView webView;
    public RelativeLayout loadingLayout;

    /**
     * A JSONException at any getter aborts the rest of the branch: fields assigned earlier keep
     * their values and later ones keep defaults. For example, a list-category app-view object with
     * no list key sets category to 1, then throws at getJSONArray. That leaves background null,
     * size 0 rather than 1, and visibility 0.
     */
    public Component(JSONObject jsonObject, int from) {
        try {
            // Reset first so that a source which never reads is_loaded still yields an unloaded
            // component.
            isLoaded = false;
            if (from == Component.FROM_MY_APP_LAYOUT) {
                // isNull is true both for a missing key and for an explicit JSON null, so each
                // guarded field falls back to null or 0 in either case.
                this.unique_id = !jsonObject.isNull(TAG_UNIQUE_ID) ? jsonObject.getString(TAG_UNIQUE_ID) : null;
                this.view_uid = !jsonObject.isNull(TAG_VIEW_UID) ? jsonObject.getString(TAG_VIEW_UID) : null;
                this.name = !jsonObject.isNull(TAG_NAME) ? jsonObject.getString(TAG_NAME) : null;
                this.icon = !jsonObject.isNull(TAG_ICON) ? jsonObject.getString(TAG_ICON) : null;
                // Unguarded: a missing or null seq throws here, so attr1, category and everything
                // after stay unset for this object.
                this.seq = jsonObject.getInt(TAG_SEQ);
                this.attr1 = !jsonObject.isNull(TAG_ATTR1) ? jsonObject.getString(TAG_ATTR1) : null;
                this.attr2 = !jsonObject.isNull(TAG_ATTR2) ? jsonObject.getString(TAG_ATTR2) : null;
                // Also unguarded. Category must be present for the nested list or CTA parse below
                // to run.
                this.category = jsonObject.getInt(TAG_CATEGORY);
                if (category  == Component.CATEGORY_LIST) {
                    // The list key is required when the category is list. Without it the exception
                    // skips background and alpha.
                    this.Items = Item.fromJsonMyAppLayout(jsonObject.getJSONArray(TAG_LIST));
                }
                else if (category == Component.CATEGORY_CTA) {
                    this.ctas = CTAButton.fromJsonMyComponentCTAList(jsonObject.getJSONArray(TAG_CTA));
                }
                this.background = !jsonObject.isNull(TAG_BACKGROUND) ? jsonObject.getString(TAG_BACKGROUND) : null;
                this.alpha = !jsonObject.isNull(TAG_ALPHA) ? jsonObject.getInt(TAG_ALPHA) : 0;

            }
            else if (from == Component.FROM_MY_COMPONENT_VIEW_TEXT) {
                // The text, link and map sources read the same flat fields, except that map also
                // reads attr2. None of them reads seq or category, so category stays 0
                // (CATEGORY_TEXT).
                this.unique_id = !jsonObject.isNull(TAG_UNIQUE_ID) ? jsonObject.getString(TAG_UNIQUE_ID) : null;
                this.view_uid = !jsonObject.isNull(TAG_VIEW_UID) ? jsonObject.getString(TAG_VIEW_UID) : null;
                this.name = !jsonObject.isNull(TAG_NAME) ? jsonObject.getString(TAG_NAME) : null;
                this.icon = !jsonObject.isNull(TAG_ICON) ? jsonObject.getString(TAG_ICON) : null;

                this.attr1 = !jsonObject.isNull(TAG_ATTR1) ? jsonObject.getString(TAG_ATTR1) : null;

                this.background = !jsonObject.isNull(TAG_BACKGROUND) ? jsonObject.getString(TAG_BACKGROUND) : null;
                this.alpha = !jsonObject.isNull(TAG_ALPHA) ? jsonObject.getInt(TAG_ALPHA) : 0;
            } else if (from == Component.FROM_MY_COMPONENT_VIEW_LINK) {
                this.unique_id = !jsonObject.isNull(TAG_UNIQUE_ID) ? jsonObject.getString(TAG_UNIQUE_ID) : null;
                this.view_uid = !jsonObject.isNull(TAG_VIEW_UID) ? jsonObject.getString(TAG_VIEW_UID) : null;
                this.name = !jsonObject.isNull(TAG_NAME) ? jsonObject.getString(TAG_NAME) : null;
                this.icon = !jsonObject.isNull(TAG_ICON) ? jsonObject.getString(TAG_ICON) : null;
                this.attr1 = !jsonObject.isNull(TAG_ATTR1) ? jsonObject.getString(TAG_ATTR1) : null;

                this.background = !jsonObject.isNull(TAG_BACKGROUND) ? jsonObject.getString(TAG_BACKGROUND) : null;
                this.alpha = !jsonObject.isNull(TAG_ALPHA) ? jsonObject.getInt(TAG_ALPHA) : 0;
            }
            else if (from == Component.FROM_MY_COMPONENT_VIEW_MAP) {
                this.unique_id = !jsonObject.isNull(TAG_UNIQUE_ID) ? jsonObject.getString(TAG_UNIQUE_ID) : null;
                this.view_uid = !jsonObject.isNull(TAG_VIEW_UID) ? jsonObject.getString(TAG_VIEW_UID) : null;
                this.name = !jsonObject.isNull(TAG_NAME) ? jsonObject.getString(TAG_NAME) : null;
                this.icon = !jsonObject.isNull(TAG_ICON) ? jsonObject.getString(TAG_ICON) : null;
                this.attr1 = !jsonObject.isNull(TAG_ATTR1) ? jsonObject.getString(TAG_ATTR1) : null;
                this.attr2 = !jsonObject.isNull(TAG_ATTR2) ? jsonObject.getString(TAG_ATTR2) : null;

                this.background = !jsonObject.isNull(TAG_BACKGROUND) ? jsonObject.getString(TAG_BACKGROUND) : null;
                this.alpha = !jsonObject.isNull(TAG_ALPHA) ? jsonObject.getInt(TAG_ALPHA) : 0;
            }
            else if (from == Component.FROM_MY_COMPONENT_VIEW_LIST) {
                this.unique_id = !jsonObject.isNull(TAG_UNIQUE_ID) ? jsonObject.getString(TAG_UNIQUE_ID) : null;
                this.view_uid = !jsonObject.isNull(TAG_VIEW_UID) ? jsonObject.getString(TAG_VIEW_UID) : null;
                this.name = !jsonObject.isNull(TAG_NAME) ? jsonObject.getString(TAG_NAME) : null;
                this.icon = !jsonObject.isNull(TAG_ICON) ? jsonObject.getString(TAG_ICON) : null;
                this.attr1 = !jsonObject.isNull(TAG_ATTR1) ? jsonObject.getString(TAG_ATTR1) : null;

                // On this source Items is parsed regardless of category. The list key must exist,
                // or background and alpha are skipped.
                this.Items = Item.fromJsonMyComponentList(jsonObject.getJSONArray(TAG_LIST));
                this.background = !jsonObject.isNull(TAG_BACKGROUND) ? jsonObject.getString(TAG_BACKGROUND) : null;
                this.alpha = !jsonObject.isNull(TAG_ALPHA) ? jsonObject.getInt(TAG_ALPHA) : 0;
            }
            else if (from == Component.FROM_APP_VIEW) {
                // The app-view source reads no unique_id, so it stays null.
                this.view_uid = !jsonObject.isNull(TAG_VIEW_UID) ? jsonObject.getString(TAG_VIEW_UID) : null;
                this.name = !jsonObject.isNull(TAG_NAME) ? jsonObject.getString(TAG_NAME) : null;
                this.icon = !jsonObject.isNull(TAG_ICON) ? jsonObject.getString(TAG_ICON) : null;
                this.seq = jsonObject.getInt(TAG_SEQ);
                this.attr1 = !jsonObject.isNull(TAG_ATTR1) ? jsonObject.getString(TAG_ATTR1) : null;
                this.attr2 = !jsonObject.isNull(TAG_ATTR2) ? jsonObject.getString(TAG_ATTR2) : null;
                this.attr3 = !jsonObject.isNull(TAG_ATTR3) ? jsonObject.getString(TAG_ATTR3) : null;
                this.attr4 = !jsonObject.isNull(TAG_ATTR4) ? jsonObject.getString(TAG_ATTR4) : null;
                this.category = jsonObject.getInt(TAG_CATEGORY);
                // Paging values fall back to 0 when absent.
                this.numPage = !jsonObject.isNull(TAG_NUM_PAGE) ? jsonObject.getInt(TAG_NUM_PAGE) : 0;
                this.currentPage = !jsonObject.isNull(TAG_CURRENT_PAGE) ? jsonObject.getInt(TAG_CURRENT_PAGE) : 0;

                if (category  == Component.CATEGORY_LIST) {
                    this.Items = Item.fromJsonAppView(jsonObject.getJSONArray(TAG_LIST));
                }
                else if (category == Component.CATEGORY_MAP) {
                    // Maps are optional: a missing or null maps key leaves maps null without
                    // throwing. By contrast, list, cta and segments are required for their
                    // categories.
                    if (!jsonObject.isNull(TAG_MAPS))
                        this.maps = ComponentMaps.fromJsonMyComponentMaps(jsonObject.getJSONArray(TAG_MAPS));
                }
                else if (category == Component.CATEGORY_CTA) {
                    this.ctas = CTAButton.fromJsonMyComponentCTAList(jsonObject.getJSONArray(TAG_CTA));
                }
                else if (category == Component.CATEGORY_CUSTOM) {
                    this.segments = Segment.fromJsonListSegment(jsonObject.getJSONArray(TAG_SEGMENTS));
                }

                this.background = !jsonObject.isNull(TAG_BACKGROUND) ? jsonObject.getString(TAG_BACKGROUND) : null;
                this.alpha = !jsonObject.isNull(TAG_ALPHA) ? jsonObject.getInt(TAG_ALPHA) : 0;
                this.list_count = !jsonObject.isNull(TAG_LIST_COUNT) ? jsonObject.getInt(TAG_LIST_COUNT) : 0;
                // Defaults to 1 here, but stays 0 if an earlier getter threw and this line never
                // ran.
                this.size = !jsonObject.isNull(TAG_SIZE) ? jsonObject.getInt(TAG_SIZE) : 1;
                // Short-circuit: getBoolean is reached only when is_loaded is present and not
                // null; otherwise isLoaded stays false.
                this.isLoaded = !jsonObject.isNull(TAG_IS_LOADED) && jsonObject.getBoolean(TAG_IS_LOADED);
                this.theme = !jsonObject.isNull(TAG_THEME) ? jsonObject.getInt(TAG_THEME) : 0;
                // Absent visibility gives 0, which the visible-only loader treats as hidden.
                this.visibility = !jsonObject.isNull(TAG_VISIBILITY) ? jsonObject.getInt(TAG_VISIBILITY) : 0;
            } else if (from == Component.FROM_PARTNER_PRODUCT_VIEW) {
                // This source reads only view_uid and name; all other fields keep their defaults.
                this.view_uid = !jsonObject.isNull(TAG_VIEW_UID) ? jsonObject.getString(TAG_VIEW_UID) : null;
                this.name = !jsonObject.isNull(TAG_NAME) ? jsonObject.getString(TAG_NAME) : null;
            } else if (from == Component.FROM_MY_COMPONENT) {
                this.unique_id = !jsonObject.isNull(TAG_UNIQUE_ID) ? jsonObject.getString(TAG_UNIQUE_ID) : null;
                this.view_uid = !jsonObject.isNull(TAG_VIEW_UID) ? jsonObject.getString(TAG_VIEW_UID) : null;
                this.name = !jsonObject.isNull(TAG_NAME) ? jsonObject.getString(TAG_NAME) : null;
                this.icon = !jsonObject.isNull(TAG_ICON) ? jsonObject.getString(TAG_ICON) : null;
                this.theme = !jsonObject.isNull(TAG_THEME) ? jsonObject.getInt(TAG_THEME) : 0;
                // Unlike the other paths, seq and category are guarded here, so a missing value
                // gives 0 instead of stopping the parse. A missing category means CATEGORY_TEXT,
                // so no nested collection is parsed.
                this.seq = !jsonObject.isNull(TAG_SEQ) ? jsonObject.getInt(TAG_SEQ) : 0;
                this.attr1 = !jsonObject.isNull(TAG_ATTR1) ? jsonObject.getString(TAG_ATTR1) : null;
                this.attr2 = !jsonObject.isNull(TAG_ATTR2) ? jsonObject.getString(TAG_ATTR2) : null;
                this.attr3 = !jsonObject.isNull(TAG_ATTR3) ? jsonObject.getString(TAG_ATTR3) : null;
                this.attr4 = !jsonObject.isNull(TAG_ATTR4) ? jsonObject.getString(TAG_ATTR4) : null;
                this.category = !jsonObject.isNull(TAG_CATEGORY) ? jsonObject.getInt(TAG_CATEGORY) : 0;

                if (category  == Component.CATEGORY_LIST) {
                    this.Items = Item.fromJsonAppView(jsonObject.getJSONArray(TAG_LIST));
                }
                else if (category == Component.CATEGORY_MAP) {
                    if (!jsonObject.isNull(TAG_MAPS))
                        this.maps = ComponentMaps.fromJsonMyComponentMaps(jsonObject.getJSONArray(TAG_MAPS));
                }
                else if (category == Component.CATEGORY_CTA) {
                    this.ctas = CTAButton.fromJsonMyComponentCTAList(jsonObject.getJSONArray(TAG_CTA));
                }
                else if (category == Component.CATEGORY_CUSTOM) {
                    this.segments = Segment.fromJsonListSegment(jsonObject.getJSONArray(TAG_SEGMENTS));
                }

                this.background = !jsonObject.isNull(TAG_BACKGROUND) ? jsonObject.getString(TAG_BACKGROUND) : null;
                this.alpha = !jsonObject.isNull(TAG_ALPHA) ? jsonObject.getInt(TAG_ALPHA) : 0;
                // Falls back to 0 on this source, not 1 as on the app-view paths. Neither
                // visibility nor is_loaded is read here.
                this.size = !jsonObject.isNull(TAG_SIZE) ? jsonObject.getInt(TAG_SIZE) : 0;
                this.list_count = !jsonObject.isNull(TAG_LIST_COUNT) ? jsonObject.getInt(TAG_LIST_COUNT) : 0;

            }
        }
        catch (JSONException e) {
            // The exception is only printed. The caller receives the partly filled object with no
            // signal that parsing stopped.
            e.printStackTrace();
        }
    }

    /**
     * Builds one component per array element using the app-layout source. getJSONObject throws for
     * an element that is not an object, and that element is skipped, so the result can be shorter
     * than the array. An empty array gives an empty list.
     */
    public static ArrayList<Component> fromJsonMyAppLayout(JSONArray jsonObjects) {
        ArrayList<Component> components = new ArrayList<>();
        for (int i = 0; i < jsonObjects.length(); i++) {
            try {
                components.add(new Component(jsonObjects.getJSONObject(i), Component.FROM_MY_APP_LAYOUT));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return components;
    }

    /**
     * Same per-element loop, using the app-view source, with the same skipping of non-object
     * elements.
     */
    public static ArrayList<Component> fromJsonAppView(JSONArray jsonObjects) {
        ArrayList<Component> components = new ArrayList<>();
        for (int i = 0; i < jsonObjects.length(); i++) {
            try {
                components.add(new Component(jsonObjects.getJSONObject(i), Component.FROM_APP_VIEW));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return components;
    }

    /**
     * Same parse as fromJsonAppView, then a component is kept only when visibility equals 1. A
     * missing visibility gives 0 and drops it, as does any other value such as 2.
     */
    public static ArrayList<Component> fromJsonAppViewVisibleOnly(JSONArray jsonObjects) {
        ArrayList<Component> components = new ArrayList<>();
        for (int i = 0; i < jsonObjects.length(); i++) {
            try {
                Component component = new Component(jsonObjects.getJSONObject(i), Component.FROM_APP_VIEW);
                if (component.visibility  == 1)
                    components.add(component);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return components;
    }

    /**
     * Each element yields a component carrying only view_uid and name.
     */
    public static ArrayList<Component> fromJsonPartnerProductView(JSONArray jsonObjects) {
        ArrayList<Component> components = new ArrayList<>();
        for (int i = 0; i < jsonObjects.length(); i++) {
            try {
                components.add(new Component(jsonObjects.getJSONObject(i), Component.FROM_PARTNER_PRODUCT_VIEW));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return components;
    }

    /**
     * Replaces Items using the my-component list parser. If list is missing or not an array, Items
     * keeps its previous value, because the exception is thrown before the assignment.
     */
    public void changeList(JSONObject jsonObject) {
        try {
            this.Items = Item.fromJsonMyComponentList(jsonObject.getJSONArray(TAG_LIST));
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Fills an existing component in place from app-view JSON, with the same reads as the app-view
     * constructor path apart from theme, visibility and is_loaded.
     */
    public void loadComponentFromAppView(JSONObject jsonObject) {
        try {
            // Set before parsing, so the component counts as loaded even when a later getter
            // throws and leaves fields half updated.
            isLoaded = true;
            // unique_id, theme and visibility are not touched here and keep their values from
            // construction.
            this.view_uid = !jsonObject.isNull(TAG_VIEW_UID) ? jsonObject.getString(TAG_VIEW_UID) : null;
            this.name = !jsonObject.isNull(TAG_NAME) ? jsonObject.getString(TAG_NAME) : null;
            this.icon = !jsonObject.isNull(TAG_ICON) ? jsonObject.getString(TAG_ICON) : null;
            this.seq = jsonObject.getInt(TAG_SEQ);
            this.attr1 = !jsonObject.isNull(TAG_ATTR1) ? jsonObject.getString(TAG_ATTR1) : null;
            this.attr2 = !jsonObject.isNull(TAG_ATTR2) ? jsonObject.getString(TAG_ATTR2) : null;
            this.attr3 = !jsonObject.isNull(TAG_ATTR3) ? jsonObject.getString(TAG_ATTR3) : null;
            this.attr4 = !jsonObject.isNull(TAG_ATTR4) ? jsonObject.getString(TAG_ATTR4) : null;
            this.category = jsonObject.getInt(TAG_CATEGORY);
            this.numPage = !jsonObject.isNull(TAG_NUM_PAGE) ? jsonObject.getInt(TAG_NUM_PAGE) : 0;
            this.currentPage = !jsonObject.isNull(TAG_CURRENT_PAGE) ? jsonObject.getInt(TAG_CURRENT_PAGE) : 0;


            // Only the collection for the new category is reassigned; the other collections keep
            // whatever they held before.
            if (category  == Component.CATEGORY_LIST) {
                this.Items = Item.fromJsonAppView(jsonObject.getJSONArray(TAG_LIST));
            }
            else if (category == Component.CATEGORY_MAP) {
                // If maps is missing, the field keeps its old value instead of being cleared.
                if (!jsonObject.isNull(TAG_MAPS))
                    this.maps = ComponentMaps.fromJsonMyComponentMaps(jsonObject.getJSONArray(TAG_MAPS));
            }
            else if (category == Component.CATEGORY_CTA) {
                this.ctas = CTAButton.fromJsonMyComponentCTAList(jsonObject.getJSONArray(TAG_CTA));
            }
            else if (category == Component.CATEGORY_CUSTOM) {
                this.segments = Segment.fromJsonListSegment(jsonObject.getJSONArray(TAG_SEGMENTS));
            }

            this.background = !jsonObject.isNull(TAG_BACKGROUND) ? jsonObject.getString(TAG_BACKGROUND) : null;
            this.alpha = !jsonObject.isNull(TAG_ALPHA) ? jsonObject.getInt(TAG_ALPHA) : 0;
            this.list_count = !jsonObject.isNull(TAG_LIST_COUNT) ? jsonObject.getInt(TAG_LIST_COUNT) : 0;
            // Defaults to 1, matching the app-view constructor path.
            this.size = !jsonObject.isNull(TAG_SIZE) ? jsonObject.getInt(TAG_SIZE) : 1;
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
