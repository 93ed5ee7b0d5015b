/*
 * Parses courier icon entries from JSON and arranges them in a list indexed by courier type. The
 * list starts with one slot per entry in the vehicle_type string array resource. Each known type
 * therefore has a fixed position, which stays null when the JSON has no entry for it. The first
 * constructor builds an entry from a name and type only, leaving icon and operator null.
 */
package com.renberel.kiospasjambi.model;

import android.content.Context;

import com.renberel.kiospasjambi.R;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CourrierIcon {

    public static final int FROM_COURRIER_ICON_ALL = 0;

    public static final String TAG_ICON = "icon", TAG_NAME = "name", TAG_OPERATOR = "operator",
            TAG_COURRIER_TYPE = "courrier_type";

    public String name;
    public String icon;
    public String operator;
    public int courrier_type;

    public CourrierIcon(String courrierName, int courrierType) {
        this.name = courrierName;
        this.courrier_type = courrierType;
    }

    /**
     * A missing or JSON-null courrier_type becomes 0, so that entry lands in slot 0.
     */
    public CourrierIcon(JSONObject obj, int from) {
        if(from == FROM_COURRIER_ICON_ALL) {
            try {
                icon = obj.isNull(TAG_ICON)? null : obj.getString(TAG_ICON);
                name = obj.isNull(TAG_NAME)? null : obj.getString(TAG_NAME);
                operator = obj.isNull(TAG_OPERATOR)? null : obj.getString(TAG_OPERATOR);
                courrier_type = obj.isNull(TAG_COURRIER_TYPE)? 0 : obj.getInt(TAG_COURRIER_TYPE);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    public static ArrayList<CourrierIcon> fromJsonCourrierIcon(JSONArray array, Context mContext) {
        ArrayList<CourrierIcon> mArrayList = new ArrayList<>();
        int courrierCount = mContext.getResources().getStringArray(R.array.vehicle_type).length;
        // Filling with null first lets set() place entries by type. Calling set() on an empty list
        // would throw.
        for(int i=0; i < courrierCount; i++) {
            mArrayList.add(null);
        }
        for (int i = 0; i < array.length(); i++) {
            try {
                CourrierIcon mCourrierIcon = new CourrierIcon(array.getJSONObject(i), CourrierIcon.FROM_COURRIER_ICON_ALL);
                // An entry with a known type overwrites its slot, so among duplicates the last one
                // in the array wins. Other entries are appended after the fixed slots. For
                // example, with three vehicle types and JSON types [1, 5, 1], the result is [null,
                // third entry, null, second entry].
                if(mCourrierIcon.courrier_type < courrierCount) {
                    mArrayList.set(mCourrierIcon.courrier_type, mCourrierIcon);
                } else {
                    mArrayList.add(mCourrierIcon);
                }

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return mArrayList;

    }

    /**
     * Builds the list exactly as fromJsonCourrierIcon does.
     */
    public static ArrayList<CourrierIcon> fromJsonMyCourrierIcon(JSONArray array, Context mContext) {
        ArrayList<CourrierIcon> mArrayList = new ArrayList<>();
        int courrierCount = mContext.getResources().getStringArray(R.array.vehicle_type).length;
        for(int i=0; i < courrierCount; i++) {
            mArrayList.add(null);
        }
        for (int i = 0; i < array.length(); i++) {
            try {
                CourrierIcon mCourrierIcon = new CourrierIcon(array.getJSONObject(i), CourrierIcon.FROM_COURRIER_ICON_ALL);
                if(mCourrierIcon.courrier_type < courrierCount) {
                    mArrayList.set(mCourrierIcon.courrier_type, mCourrierIcon);
                } else {
                    mArrayList.add(mCourrierIcon);
                }

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return mArrayList;

    }

}
