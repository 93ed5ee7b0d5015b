/*
 * Maps city and regional-price entries from org.json into public fields, choosing the keys by the
 * mode passed to the constructor. FROM_LIST_CITY reads city and province identifiers, names and
 * postal code. Both price-region modes read the same id, list_id, city_id, adjustment, title and
 * city_name keys. fromJsonListCity and fromJsonListPriceRegion turn arrays into lists using the
 * first two modes, absent or null keys become 0 or null, and parse errors are printed rather than
 * thrown.
 */
package com.renberel.kiospasjambi.model;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class City {

    public int city_id;
    public int id;
    public int adjustment;
    public int list_id;
    public int province_id;
    /**
     * Kept as the string from the JSON rather than parsed into a number.
     */
    public String postal_code;
    public String city_name;
    public String province_name;
    public String title;

    private static final String TAG_CITY_ID = "city_id";
    private static final String TAG_PROVINCE_ID = "province_id";
    private static final String TAG_CITY_NAME = "city_name";
    private static final String TAG_POSTAL_CODE = "postal_code";
    private static final String TAG_PROVINCE_NAME = "province_name";
    private static final String TAG_ID = "id";
    private static final String TAG_ADJUSTMENT = "adjustment";
    private static final String TAG_LIST_ID= "list_id";
    private static final String TAG_TITLE= "title";

    /**
     * Modes start at 1, so a from of 0 or any other unlisted value matches no branch and leaves
     * every field at its default.
     */
    public final static int FROM_LIST_CITY = 1;
    public final static int FROM_LIST_PRICE_REGION = 2;
    public final static int FROM_VIEW_PRICE_REGION = 3;

    /**
     * There is no no-arg constructor, so every City is built from a JSON object.
     */
    public City(JSONObject object, int from){
        if (from == FROM_LIST_CITY){
            try {
                city_id = !object.isNull(TAG_CITY_ID) ? object.getInt(TAG_CITY_ID) : 0;
                province_id = !object.isNull(TAG_PROVINCE_ID) ? object.getInt(TAG_PROVINCE_ID) : 0;
                city_name = !object.isNull(TAG_CITY_NAME) ? object.getString(TAG_CITY_NAME) : null;
                postal_code = !object.isNull(TAG_POSTAL_CODE) ? object.getString(TAG_POSTAL_CODE) : null;
                province_name = !object.isNull(TAG_PROVINCE_NAME) ? object.getString(TAG_PROVINCE_NAME) : null;
            } catch (JSONException e) {
                e.printStackTrace();

            }
        }else if (from == FROM_LIST_PRICE_REGION){
            try {
                // Price-region modes leave province_id, postal_code and province_name at defaults,
                // while the list-city mode leaves id, list_id, adjustment and title unset.
                id = !object.isNull(TAG_ID) ? object.getInt(TAG_ID) : 0;
                list_id = !object.isNull(TAG_LIST_ID) ? object.getInt(TAG_LIST_ID) : 0;
                city_id = !object.isNull(TAG_CITY_ID) ? object.getInt(TAG_CITY_ID) : 0;
                adjustment = !object.isNull(TAG_ADJUSTMENT) ? object.getInt(TAG_ADJUSTMENT) : 0;
                title = !object.isNull(TAG_TITLE) ? object.getString(TAG_TITLE) : null;
                city_name = !object.isNull(TAG_CITY_NAME) ? object.getString(TAG_CITY_NAME) : null;
            } catch (JSONException e) {
                // A non-numeric value stops the branch at that key; for example a bad adjustment
                // leaves title and city_name null.
                e.printStackTrace();

            }
        }else if (from == FROM_VIEW_PRICE_REGION){
            // Reads the identical key set to the list price-region branch.
            try {
                id = !object.isNull(TAG_ID) ? object.getInt(TAG_ID) : 0;
                list_id = !object.isNull(TAG_LIST_ID) ? object.getInt(TAG_LIST_ID) : 0;
                city_id = !object.isNull(TAG_CITY_ID) ? object.getInt(TAG_CITY_ID) : 0;
                adjustment = !object.isNull(TAG_ADJUSTMENT) ? object.getInt(TAG_ADJUSTMENT) : 0;
                title = !object.isNull(TAG_TITLE) ? object.getString(TAG_TITLE) : null;
                city_name = !object.isNull(TAG_CITY_NAME) ? object.getString(TAG_CITY_NAME) : null;

            } catch (JSONException e) {
                e.printStackTrace();

            }
        }
    }

    /**
     * Creates one list-city entry per array element in order; non-object elements are printed and
     * skipped, so the list can be shorter than the array.
     */
    public static ArrayList<City> fromJsonListCity(JSONArray jsonObjects) {
        ArrayList<City> cities = new ArrayList<>();
        for (int i = 0; i < jsonObjects.length(); i++) {
            try {

                cities.add(new City(jsonObjects.getJSONObject(i), FROM_LIST_CITY));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        return cities;
    }

    /**
     * Same loop as fromJsonListCity but in FROM_LIST_PRICE_REGION mode.
     */
    public static ArrayList<City> fromJsonListPriceRegion(JSONArray jsonObjects) {
        ArrayList<City> cities = new ArrayList<>();
        for (int i = 0; i < jsonObjects.length(); i++) {
            try {

                cities.add(new City(jsonObjects.getJSONObject(i), FROM_LIST_PRICE_REGION));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        return cities;
    }
}
