/*
 * Maps JSON objects to Slider values, and the flag passed in decides which keys are read.
 * FROM_MY_APP_SLIDER_LIST and FROM_UPDATE_MY_SLIDER read the same four keys. FROM_APP_SLIDER_LIST
 * reads component_view_uid instead of unique_id and component_unique_id. The two static list
 * builders pass each array element through the constructor with a fixed flag.
 */
package com.renberel.kiospasjambi.model;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Slider {

    public static final int FROM_MY_APP_SLIDER_LIST = 0;
    public static final int FROM_UPDATE_MY_SLIDER = 1;
    public static final int FROM_APP_SLIDER_LIST = 2;
    public static final int CREATE = 0;
    public static final int UPDATE = 1;

    public String view_uid,
            image,
            unique_id,
            component_unique_id,
            app_unique_id,
            component_view_uid;

    private static final String TAG_VIEW_UID = "view_uid";
    private static final String TAG_IMAGE = "image";
    private static final String TAG_UNIQUE_ID = "unique_id";
    private static final String TAG_COMPONENT_UNIQUE_ID = "component_unique_id";
    private static final String TAG_COMPONENT_VIEW_UID = "component_view_uid";

    /**
     * Leaves every field null; values can be assigned afterwards through the public fields.
     */
    public Slider(){

    }

    /**
     * Absent or null keys give null fields. A flag outside 0 to 2 matches no branch and yields an
     * all-null Slider. Fields the chosen branch skips also stay null: with FROM_APP_SLIDER_LIST,
     * for example, unique_id and component_unique_id are never set. A JSONException is printed,
     * and parsing stops at the failing key.
     */
    public Slider(JSONObject object, int flag){
        try {
            if (flag == FROM_MY_APP_SLIDER_LIST){

                this.view_uid = !object.isNull(TAG_VIEW_UID) ? object.getString(TAG_VIEW_UID) : null;
                this.unique_id = !object.isNull(TAG_UNIQUE_ID) ? object.getString(TAG_UNIQUE_ID) : null;
                this.image = !object.isNull(TAG_IMAGE) ? object.getString(TAG_IMAGE) : null;
                this.component_unique_id = !object.isNull(TAG_COMPONENT_UNIQUE_ID) ? object.getString(TAG_COMPONENT_UNIQUE_ID) : null;

            }else if (flag == FROM_UPDATE_MY_SLIDER){

                this.view_uid = !object.isNull(TAG_VIEW_UID) ? object.getString(TAG_VIEW_UID) : null;
                this.unique_id = !object.isNull(TAG_UNIQUE_ID) ? object.getString(TAG_UNIQUE_ID) : null;
                this.image = !object.isNull(TAG_IMAGE) ? object.getString(TAG_IMAGE) : null;
                this.component_unique_id = !object.isNull(TAG_COMPONENT_UNIQUE_ID) ? object.getString(TAG_COMPONENT_UNIQUE_ID) : null;

            }else if (flag == FROM_APP_SLIDER_LIST){

                this.view_uid = !object.isNull(TAG_VIEW_UID) ? object.getString(TAG_VIEW_UID) : null;
                this.image = !object.isNull(TAG_IMAGE) ? object.getString(TAG_IMAGE) : null;
                this.component_view_uid = !object.isNull(TAG_COMPONENT_VIEW_UID) ? object.getString(TAG_COMPONENT_VIEW_UID) : null;

            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Keeps array order, skips elements that are not JSON objects and parses the rest with
     * FROM_MY_APP_SLIDER_LIST.
     */
    public static ArrayList<Slider> fromJsonMyAppSliderList(JSONArray jsonObjects){
        ArrayList<Slider> slider = new ArrayList<>();
        for (int i=0; i<jsonObjects.length(); i++){
            try {
                slider.add(new Slider(jsonObjects.getJSONObject(i), Slider.FROM_MY_APP_SLIDER_LIST));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return slider;
    }

    /**
     * Same loop as fromJsonMyAppSliderList but with FROM_APP_SLIDER_LIST, so each result carries
     * view_uid, image and component_view_uid.
     */
    public static ArrayList<Slider> fromJsonAppSliderList(JSONArray jsonObjects){
        ArrayList<Slider> slider = new ArrayList<>();
        for (int i=0; i<jsonObjects.length(); i++){
            try {
                slider.add(new Slider(jsonObjects.getJSONObject(i), Slider.FROM_APP_SLIDER_LIST));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return slider;
    }

}
