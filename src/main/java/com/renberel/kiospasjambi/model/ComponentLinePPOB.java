/*
 * Parses one row of a PPOB layout from JSON into public fields, and turns a JSONArray of such rows
 * into a list. Every key is optional: a missing or null key gives 0 for numbers and null for
 * strings.
 */
package com.renberel.kiospasjambi.model;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ComponentLinePPOB {
    private static final String TAG_CATEGORY = "category";
    private static final String TAG_NAME = "name";
    private static final String TAG_IMAGE = "image";
    private static final String TAG_COLUMN = "column";
    private static final String TAG_INPUT = "input";
    private static final String TAG_LABEL = "label";
    private static final String TAG_CODE = "code";

    public int category;
    public String name;
    public String image;
    public int column;
    public int input;
    public String label;
    public String code;

    /**
     * A value that cannot be read as an int, such as a non-numeric string in column, throws. That
     * field and all later ones then keep their defaults, and the error is only printed.
     */
    public ComponentLinePPOB(JSONObject jsonObject) {
        try {
            this.category = !jsonObject.isNull(TAG_CATEGORY) ? jsonObject.getInt(TAG_CATEGORY) : 0;
            this.name = !jsonObject.isNull(TAG_NAME) ? jsonObject.getString(TAG_NAME) : null;
            this.image = !jsonObject.isNull(TAG_IMAGE) ? jsonObject.getString(TAG_IMAGE) : null;
            this.column = !jsonObject.isNull(TAG_COLUMN) ? jsonObject.getInt(TAG_COLUMN) : 0;
            this.input = !jsonObject.isNull(TAG_INPUT) ? jsonObject.getInt(TAG_INPUT) : 0;
            this.label = !jsonObject.isNull(TAG_LABEL) ? jsonObject.getString(TAG_LABEL) : null;
            this.code = !jsonObject.isNull(TAG_CODE) ? jsonObject.getString(TAG_CODE) : null;
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }


    /**
     * Builds one object per element, in array order. An element that is not a JSONObject is
     * skipped, so the result may be shorter than the input, and an empty array gives an empty
     * list.
     */
    public static ArrayList<ComponentLinePPOB> fromJsonComponentLinePPOB(JSONArray jsonObjects) {
        ArrayList<ComponentLinePPOB> componentLinePPOBS = new ArrayList<>();
        for (int i = 0; i < jsonObjects.length(); i++) {
            try {
                componentLinePPOBS.add(new ComponentLinePPOB(jsonObjects.getJSONObject(i)));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return componentLinePPOBS;
    }
}
