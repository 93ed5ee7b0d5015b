/*
 * Turns one JSON object, or each object of a JSON array, into a Segment whose public fields hold
 * the parsed values. The constructor reads the top-level keys first. It then reads an optional
 * nested "metas" object, and hands that object's optional "component" object to Component with the
 * FROM_MY_COMPONENT flag. All reads sit in one try block, so a type error stops parsing at that
 * key and leaves every later field at its default.
 */
package com.renberel.kiospasjambi.model;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Segment {

    /**
     * The only flag the constructor acts on; any other value leaves every field null or 0.
     */
    public static final int FROM_LIST_SEGMENT = 0;

    public String unique_id, desc, icon, title;
    public int category,
            seq,
            hide_title,
            status;

    public String name,
            color_background,
            color_text;

    public String component_id,
            color_button,
            style,
            link,
            description,
            color_text_button;

    public Component component;

    public String creation_date,
            last_update_date;


    private static final String TAG_UNIQUE_ID = "unique_id";
    private static final String TAG_CATEGORY = "category";
    private static final String TAG_SEQ = "seq";
    private static final String TAG_NAME = "name";
    private static final String TAG_HIDE_TITLE = "hide_title";
    private static final String TAG_COLOR_BACKGROUND = "color_background";
    private static final String TAG_COLOR_TEXT = "color_text";
    private static final String TAG_METAS = "metas";
    private static final String TAG_COMPONENT_ID = "component_id";
    private static final String TAG_COLOR_BUTTON = "color_button";
    private static final String TAG_STYLE = "style";
    private static final String TAG_LINK = "link";
    private static final String TAG_DESCRIPTION = "description";
    private static final String TAG_COLOR_TEXT_BUTTON = "color_text_button";
    private static final String TAG_COMPONENT = "component";
    private static final String TAG_CREATION_DATE = "creation_date";
    private static final String TAG_LAST_UPDATE_DATE = "last_update_date";
    private static final String TAG_STATUS = "status";

    /**
     * A key is read only when isNull is false, which in org.json covers both an absent key and an
     * explicit JSON null; such keys give null strings and 0 ints. Example: with "seq": "abc",
     * getInt throws after unique_id and category are set, the exception is printed and swallowed,
     * and seq, name and everything after it keep their defaults.
     */
    public Segment(JSONObject object, int flag) {

        if (flag == FROM_LIST_SEGMENT) {
            try {
                unique_id = !object.isNull(TAG_UNIQUE_ID) ? object.getString(TAG_UNIQUE_ID) : null;
                category = !object.isNull(TAG_CATEGORY) ? object.getInt(TAG_CATEGORY) : 0;
                seq = !object.isNull(TAG_SEQ) ? object.getInt(TAG_SEQ) : 0;
                name = !object.isNull(TAG_NAME) ? object.getString(TAG_NAME) : null;
                hide_title = !object.isNull(TAG_HIDE_TITLE) ? object.getInt(TAG_HIDE_TITLE) : 0;
                color_background = !object.isNull(TAG_COLOR_BACKGROUND) ? object.getString(TAG_COLOR_BACKGROUND) : null;
                color_text = !object.isNull(TAG_COLOR_TEXT) ? object.getString(TAG_COLOR_TEXT) : null;

                // Without metas, component_id through color_text_button and component stay null,
                // but the dates and status below are still read.
                if (!object.isNull(TAG_METAS)){
                    JSONObject jsonObject = object.getJSONObject(TAG_METAS);
                    component_id = !jsonObject.isNull(TAG_COMPONENT_ID) ? jsonObject.getString(TAG_COMPONENT_ID) : null;
                    color_button = !jsonObject.isNull(TAG_COLOR_BUTTON) ? jsonObject.getString(TAG_COLOR_BUTTON) : null;
                    style = !jsonObject.isNull(TAG_STYLE) ? jsonObject.getString(TAG_STYLE) : null;
                    link = !jsonObject.isNull(TAG_LINK) ? jsonObject.getString(TAG_LINK) : null;
                    description = !jsonObject.isNull(TAG_DESCRIPTION) ? jsonObject.getString(TAG_DESCRIPTION) : null;
                    color_text_button = !jsonObject.isNull(TAG_COLOR_TEXT_BUTTON) ? jsonObject.getString(TAG_COLOR_TEXT_BUTTON) : null;

                    if (!jsonObject.isNull(TAG_COMPONENT)) {
                        JSONObject jObj = jsonObject.getJSONObject(TAG_COMPONENT);
                        // Built only when metas holds a non-null component object; otherwise
                        // component stays null.
                        component = new Component(jObj, Component.FROM_MY_COMPONENT);
                    }

                }

                creation_date = !object.isNull(TAG_CREATION_DATE) ? object.getString(TAG_CREATION_DATE) : null;
                last_update_date = !object.isNull(TAG_LAST_UPDATE_DATE) ? object.getString(TAG_LAST_UPDATE_DATE) : null;
                status = !object.isNull(TAG_STATUS) ? object.getInt(TAG_STATUS) : 0;

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Parses the elements in array order. An element that is not a JSON object makes getJSONObject
     * throw and is skipped, so the list can be shorter than the array. An object with bad field
     * types is still added, partly filled, because the constructor catches its own errors.
     */
    public static ArrayList<Segment> fromJsonListSegment(JSONArray jsonObjects) {
        ArrayList<Segment> segments = new ArrayList<>();
        for (int i = 0; i < jsonObjects.length(); i++) {
            try {
                segments.add(new Segment(jsonObjects.getJSONObject(i), Segment.FROM_LIST_SEGMENT));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return segments;
    }

}
