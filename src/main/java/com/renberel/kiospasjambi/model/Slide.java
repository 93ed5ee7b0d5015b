/*
 * Parses image and type from JSON objects into Slide values, either one object at a time or a
 * whole array through fromJson.
 */
package com.renberel.kiospasjambi.model;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Slide {

    public String image;
    public int type;

    private static final String TAG_IMAGE = "image";
    private static final String TAG_TYPE = "type";

    /**
     * No isNull check guards these reads: if "image" is missing, getString throws, so type stays 0
     * even when "type" is present, and fromJson still adds the slide.
     */
    public Slide(JSONObject object){
        try {
            this.image = object.getString(TAG_IMAGE);
            this.type = object.getInt(TAG_TYPE);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public static ArrayList<Slide> fromJson(JSONArray jsonObjects) {
        ArrayList<Slide> slide = new ArrayList<Slide>();
        for (int i = 0; i < jsonObjects.length(); i++) {
            try {
                slide.add(new Slide(jsonObjects.getJSONObject(i)));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return slide;
    }

}
