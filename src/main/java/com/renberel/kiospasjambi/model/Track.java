/*
 * Turns JSON objects into Track entries, mapping the keys manifest_description, manifest_date and
 * manifest_time onto the fields description, date and time.
 */
package com.renberel.kiospasjambi.model;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Track {

    public static final int FROM_TRACK = 0;

    public String description,
            date,
            time;

    private static final String TAG_DESCRIPTION = "manifest_description";
    private static final String TAG_DATE = "manifest_date";
    private static final String TAG_TIME = "manifest_time";


    /**
     * Only FROM_TRACK fills the fields; any other flag returns a Track whose three fields are all
     * null. Date and time stay the raw strings from JSON and are not parsed. Absent or null keys
     * give null.
     */
    public Track(JSONObject object, int flag){
        if (flag == FROM_TRACK){
            try {
                this.description = !object.isNull(TAG_DESCRIPTION) ? object.getString(TAG_DESCRIPTION) : null;
                this.date = !object.isNull(TAG_DATE) ? object.getString(TAG_DATE) : null;
                this.time = !object.isNull(TAG_TIME) ? object.getString(TAG_TIME) : null;
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Keeps array order and skips elements that are not JSON objects; an empty array gives an
     * empty list.
     */
    public static ArrayList<Track> fromJsonTrack(JSONArray jsonObjects){
        ArrayList<Track> track = new ArrayList<>();
        for (int i=0; i<jsonObjects.length(); i++){
            try {
                track.add(new Track(jsonObjects.getJSONObject(i), Track.FROM_TRACK));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return track;
    }

}
