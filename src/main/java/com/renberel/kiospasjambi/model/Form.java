/*
 * Parses form definitions from JSON in one of three modes, chosen by the from code, and each mode
 * reads its own subset of keys. The list mode takes the ids, text and respondent count. The second
 * mode takes unique_id, text and lines. The third takes view_uid, text, form_mode and lines. Lines
 * go to one of two FormLine array readers, depending on the mode. fromJsonMyAppForm builds
 * list-mode forms from an array.
 */
package com.renberel.kiospasjambi.model;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Form {

    private static final String TAG_UNIQUE_ID = "unique_id";
    private static final String TAG_VIEW_UID = "view_uid";
    private static final String TAG_NAME = "name";
    private static final String TAG_DESCRIPTION = "description";
    private static final String TAG_FORM_MODE = "form_mode";
    private static final String TAG_LINES = "lines";
    private static final String TAG_RESPONDENT = "respondent";

    public static final int FROM_MY_APP_FORM = 0;
    public static final int FROM_MY_APP_FORM_FORM = 1;
    public static final int FROM_FORM_VIEW = 2;

    public String unique_id, view_uid, name, description;
    public ArrayList<FormLine> lines;
    public int respondent;
    public int form_mode;

    public Form() { lines = new ArrayList<>(); }

    /**
     * Unlike the no-arg constructor, this one leaves lines null unless the chosen mode finds a
     * lines key, so callers must allow for null. An unknown from value leaves every field at its
     * default. Integers become 0 when the key is missing or null. A JSONException ends parsing,
     * and the fields set before it are kept.
     */
    public Form(JSONObject jsonObject, int from) {

        try {
            if(from == FROM_MY_APP_FORM) {
                unique_id = jsonObject.isNull(TAG_UNIQUE_ID) ? null : jsonObject.getString(TAG_UNIQUE_ID);
                view_uid = jsonObject.isNull(TAG_VIEW_UID) ? null : jsonObject.getString(TAG_VIEW_UID);
                name = jsonObject.isNull(TAG_NAME) ? null : jsonObject.getString(TAG_NAME);
                description = jsonObject.isNull(TAG_DESCRIPTION) ? null : jsonObject.getString(TAG_DESCRIPTION);
                respondent = jsonObject.isNull(TAG_RESPONDENT) ? 0 : jsonObject.getInt(TAG_RESPONDENT);

            }else if(from == FROM_MY_APP_FORM_FORM) {
                unique_id = jsonObject.isNull(TAG_UNIQUE_ID) ? null : jsonObject.getString(TAG_UNIQUE_ID);
                name = jsonObject.isNull(TAG_NAME) ? null : jsonObject.getString(TAG_NAME);
                description = jsonObject.isNull(TAG_DESCRIPTION) ? null : jsonObject.getString(TAG_DESCRIPTION);
                // Only a present, non-null lines key is read. A value that is not an array throws
                // here, after the text fields are already set.
                if(!jsonObject.isNull(TAG_LINES)){
                    lines = FormLine.fromJsonMyAppFormForm(jsonObject.getJSONArray(TAG_LINES));
                }

            }else if(from == FROM_FORM_VIEW) {
                view_uid = jsonObject.isNull(TAG_VIEW_UID) ? null : jsonObject.getString(TAG_VIEW_UID);
                name = jsonObject.isNull(TAG_NAME) ? null : jsonObject.getString(TAG_NAME);
                description = jsonObject.isNull(TAG_DESCRIPTION) ? null : jsonObject.getString(TAG_DESCRIPTION);
                // form_mode is read only in this mode and is 0 elsewhere. respondent is read only
                // in list mode.
                form_mode = jsonObject.isNull(TAG_FORM_MODE) ? 0 : jsonObject.getInt(TAG_FORM_MODE);
                if(!jsonObject.isNull(TAG_LINES)){
                    lines = FormLine.fromJsonFormView(jsonObject.getJSONArray(TAG_LINES));
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Each element becomes a list-mode Form, in input order. An element that is not an object is
     * printed and skipped, so the result can be shorter than the array.
     */
    public static ArrayList<Form> fromJsonMyAppForm(JSONArray jsonArray) {
        ArrayList<Form> forms = new ArrayList<>();
        for(int x = 0; x < jsonArray.length(); x++) {
            try {
                JSONObject jsonObject = jsonArray.getJSONObject(x);
                Form t = new Form(jsonObject, FROM_MY_APP_FORM);
                forms.add(t);
            }catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return forms;
    }

}
