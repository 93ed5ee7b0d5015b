/*
 * Reads one plugin record from JSON into a Plugin; there is no list helper. Top-level keys supply
 * dates, flags, status and names. Five fields, fb_app_id through web_client_id, come from a nested
 * metas object. Absent strings become null and absent ints 0, and errors are printed and
 * swallowed.
 */
package com.renberel.kiospasjambi.model;

import org.json.JSONException;
import org.json.JSONObject;

public class Plugin {
    private static final String TAG_PLUGIN_DATE = "plugin_date";
    private static final String TAG_ACTIVE_FLAG = "active_flag";
    private static final String TAG_METAS = "metas";
    private static final String TAG_FB_APP_ID = "fb_app_id";
    private static final String TAG_CLIENT_TOKEN = "client_token";
    private static final String TAG_SECRET_KEY = "secret_key";
    private static final String TAG_LOGIN_PROTOCOL = "login_protocol";
    private static final String TAG_WEB_CLIENT_ID = "web_client_id";
    private static final String TAG_CREATION_DATE = "creation_date";
    private static final String TAG_LAST_UPDATE_DATE = "last_update_date";
    private static final String TAG_STATUS = "status";
    private static final String TAG_UNIQUE_NAME = "unique_name";
    private static final String TAG_NAME = "name";
    private static final String TAG_ICON = "icon";
    public String plugin_date;
    public int active_flag;
    public String fb_app_id;
    public String client_token;
    public String secret_key;
    public String login_protocol;
    public String web_client_id;
    public String creation_date;
    public String last_update_date;
    public int status;
    public String unique_name;
    public String name;
    public String icon;

    public Plugin(JSONObject object) {
        try {
            // Left uninitialised and used only inside the metas branch.
            JSONObject jObjMetas;
            this.plugin_date = (object.isNull(TAG_PLUGIN_DATE) ? null : object.getString(TAG_PLUGIN_DATE));
            this.active_flag = (object.isNull(TAG_ACTIVE_FLAG) ? 0 : object.getInt(TAG_ACTIVE_FLAG));
            // When metas is absent or null, the five metas fields stay null and parsing continues
            // with the remaining top-level keys.
            if (!object.isNull(TAG_METAS)) {
                // If metas holds something other than an object, getJSONObject throws. The catch
                // then skips creation_date through icon as well, since they are read after this
                // block.
                jObjMetas = object.getJSONObject(TAG_METAS);
                this.fb_app_id = (jObjMetas.isNull(TAG_FB_APP_ID) ? null : jObjMetas.getString(TAG_FB_APP_ID));
                this.client_token = (jObjMetas.isNull(TAG_CLIENT_TOKEN) ? null : jObjMetas.getString(TAG_CLIENT_TOKEN));
                this.secret_key = (jObjMetas.isNull(TAG_SECRET_KEY) ? null : jObjMetas.getString(TAG_SECRET_KEY));
                this.login_protocol = (jObjMetas.isNull(TAG_LOGIN_PROTOCOL) ? null : jObjMetas.getString(TAG_LOGIN_PROTOCOL));
                this.web_client_id = (jObjMetas.isNull(TAG_WEB_CLIENT_ID) ? null : jObjMetas.getString(TAG_WEB_CLIENT_ID));

            }
            this.creation_date = (object.isNull(TAG_CREATION_DATE) ? null : object.getString(TAG_CREATION_DATE));
            this.last_update_date = (object.isNull(TAG_LAST_UPDATE_DATE) ? null : object.getString(TAG_LAST_UPDATE_DATE));
            // status, like active_flag, defaults to 0 when absent, so a missing status reads the
            // same as an explicit 0.
            this.status = (object.isNull(TAG_STATUS) ? 0 : object.getInt(TAG_STATUS));
            this.unique_name = (object.isNull(TAG_UNIQUE_NAME) ? null : object.getString(TAG_UNIQUE_NAME));
            this.name = (object.isNull(TAG_NAME) ? null : object.getString(TAG_NAME));
            this.icon = (object.isNull(TAG_ICON) ? null : object.getString(TAG_ICON));
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
