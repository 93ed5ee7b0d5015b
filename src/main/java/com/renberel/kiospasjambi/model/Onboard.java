/*
 * Reads onboarding entries, each an image string and a seq number, from a JSONArray into a list in
 * array order. Elements that are not objects are skipped.
 */
package com.renberel.kiospasjambi.model;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Onboard {
    // region variables
    private static final String TAG_IMAGE = "image";
    private static final String TAG_SEQ = "seq";

    public String image;
    public int seq;
    // endregion

    public Onboard(JSONObject object) {
        try {
            // Both keys are read without isNull checks. If image is missing, the catch leaves
            // image null and seq 0; if only seq is missing, image is kept and seq stays 0.
            this.image = object.getString(TAG_IMAGE);
            this.seq = object.getInt(TAG_SEQ);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public static ArrayList<Onboard> fromJson(JSONArray jsonArray) {
        int length = jsonArray.length();
        ArrayList<Onboard> array = new ArrayList<>();
        for (int i = 0; i < length; i++) {
            try {
                Onboard onboard = new Onboard(jsonArray.getJSONObject(i));
                array.add(onboard);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return array;
    }
}
