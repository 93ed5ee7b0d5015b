/*
 * Turns server JSON into notification-log entries, each holding a username and a creation date.
 * fromJsonDriverNotificationDialog walks an array and builds one entry per element through the
 * constructor in dialog mode.
 */
package com.renberel.kiospasjambi.model;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DriverNotificationLog {

    private static final String TAG_USERNAME = "username";
    private static final String TAG_CREATION_DATE = "creation_date";

    public String username;
    public String creation_date;

    public static final int FROM_DRIVER_NOTIFICATION_DIALOG = 0;

    /**
     * Only the dialog mode fills fields, so any other from value leaves both null. A missing or
     * JSON-null key gives null. A JSONException is printed, and any field set before it is kept.
     */
    public DriverNotificationLog(JSONObject jsonObject, int from) {
        if(from == FROM_DRIVER_NOTIFICATION_DIALOG) {
            try {
                username = jsonObject.isNull(TAG_USERNAME) ? null : jsonObject.getString(TAG_USERNAME);
                creation_date = jsonObject.isNull(TAG_CREATION_DATE) ? null : jsonObject.getString(TAG_CREATION_DATE);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * An element that is not an object is printed and skipped, so the list can be shorter than the
     * array. An empty array gives an empty list.
     */
    public static ArrayList<DriverNotificationLog> fromJsonDriverNotificationDialog(JSONArray jsonArray) {
        ArrayList<DriverNotificationLog> logs = new ArrayList<>();
        for(int x = 0; x < jsonArray.length(); x++) {
            try {
                JSONObject jsonObject = jsonArray.getJSONObject(x);
                DriverNotificationLog log = new DriverNotificationLog(jsonObject, FROM_DRIVER_NOTIFICATION_DIALOG);
                logs.add(log);
            }catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return logs;
    }

}
