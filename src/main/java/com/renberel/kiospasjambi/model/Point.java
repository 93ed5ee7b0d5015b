/*
 * Parses exchange-reward JSON into Point records, each pairing a points count with a reward
 * amount, an id and a currency. fromJsonPoint applies the constructor with FROM_EXCHANGE_REWARD to
 * each array element and returns the records in order.
 */
package com.renberel.kiospasjambi.model;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Point {

    private static final String TAG_POINTS = "points";
    private static final String TAG_REWARD = "reward";
    private static final String TAG_UNIQUE_ID = "unique_id";
    private static final String TAG_CURRENCY = "currency";
    public static final int FROM_EXCHANGE_REWARD = 0;

    public int points;
    public int reward;
    public String unique_id;
    public String currency;

    /**
     * Any other from value leaves all fields at defaults. Absent keys give 0 or null, so a Point
     * with points 0 may mean the key was missing. A non-numeric points value throws before reward,
     * unique_id and currency are read.
     */
    public Point(JSONObject object, int from) {
        switch (from){
            case FROM_EXCHANGE_REWARD:
                try {
                    this.points = (object.isNull(TAG_POINTS) ? 0 : object.getInt(TAG_POINTS));
                    this.reward = (object.isNull(TAG_REWARD) ? 0 : object.getInt(TAG_REWARD));
                    this.unique_id = (object.isNull(TAG_UNIQUE_ID) ? null : object.getString(TAG_UNIQUE_ID));
                    this.currency = (object.isNull(TAG_CURRENCY) ? null : object.getString(TAG_CURRENCY));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                break;
        }

    }

    public static ArrayList<Point> fromJsonPoint(JSONArray jsonObjects) {
        ArrayList<Point> points = new ArrayList<Point>();
        for (int i = 0; i < jsonObjects.length(); i++) {
            Point point = null;
            try {
                point = new Point(jsonObjects.getJSONObject(i),FROM_EXCHANGE_REWARD);
                points.add(point);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return points;
    }
}
