/*
 * Parses map points from JSON, each with a name, address, coordinates and a main-address flag.
 * Component uses fromJsonMyComponentMaps for map-category components. The constructor reads fields
 * only for the FROM_COMPONENT_VIEW source, which the list helper always passes.
 */
package com.renberel.kiospasjambi.model;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ComponentMaps {
    private static final String TAG_VIEW_UID = "view_uid";
    private static final String TAG_DESCRIPTION = "description";
    private static final String TAG_NAME = "name";
    private static final String TAG_ICON = "icon";
    private static final String TAG_ADDRESS = "address";
    private static final String TAG_LIST_VIEW_UID = "list_view_uid";
    private static final String TAG_MAIN_ADDRESS = "main_address";
    private static final String TAG_LAT = "lat";
    private static final String TAG_LNG = "lng";

    /**
     * The only source code the constructor handles. Any other from value yields an object whose
     * fields are all null or 0.
     */
    public static final int FROM_COMPONENT_VIEW = 0;

    public String view_uid;
    public String description;
    public String name;
    public String icon;
    public String address;
    public String list_view_uid;
    /**
     * Integer flag read from JSON, 0 when the key is absent or null.
     */
    public int main_address;
    public double lat;
    public double lng;

    public ComponentMaps(JSONObject jsonObject, int from) {
        if (from == ComponentMaps.FROM_COMPONENT_VIEW) {
            try {
                this.view_uid  = !jsonObject.isNull(TAG_VIEW_UID) ? jsonObject.getString(TAG_VIEW_UID) : null;
                this.description  = !jsonObject.isNull(TAG_DESCRIPTION) ? jsonObject.getString(TAG_DESCRIPTION) : null;
                this.name = !jsonObject.isNull(TAG_NAME) ? jsonObject.getString(TAG_NAME) : null;
                this.icon = !jsonObject.isNull(TAG_ICON) ? jsonObject.getString(TAG_ICON) : null;
                this.address = !jsonObject.isNull(TAG_ADDRESS) ? jsonObject.getString(TAG_ADDRESS) : null;
                this.list_view_uid = !jsonObject.isNull(TAG_LIST_VIEW_UID) ? jsonObject.getString(TAG_LIST_VIEW_UID) : null;
                this.main_address = !jsonObject.isNull(TAG_MAIN_ADDRESS) ? jsonObject.getInt(TAG_MAIN_ADDRESS) : 0;
                // Missing or null coordinates become 0.0, which these fields alone cannot tell
                // apart from a real coordinate of 0.
                this.lat = !jsonObject.isNull(TAG_LAT) ? jsonObject.getDouble(TAG_LAT) : 0;
                this.lng = !jsonObject.isNull(TAG_LNG) ? jsonObject.getDouble(TAG_LNG) : 0;
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Creates one map point per element. Elements that are not objects are skipped, so the result
     * can be shorter than the array.
     */
    public static ArrayList<ComponentMaps> fromJsonMyComponentMaps(JSONArray jsonObjects) {
        ArrayList<ComponentMaps> componentMapss = new ArrayList<>();
        for (int i = 0; i < jsonObjects.length(); i++) {
            try {
                componentMapss.add(new ComponentMaps(jsonObjects.getJSONObject(i), ComponentMaps.FROM_COMPONENT_VIEW));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return componentMapss;
    }

}
