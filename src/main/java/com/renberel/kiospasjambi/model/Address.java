/*
 * Turns one address JSON object from the server into public fields, and the constructor's mode
 * argument decides which keys are read. Both modes read the same contact and region keys, and the
 * shipment-setting mode also reads the bank details and the subscribe flag. A key that is absent
 * or JSON null gives null for strings and a fixed default for numbers. Any JSONException is
 * printed and swallowed, so the constructor still returns a partly filled object.
 */
package com.renberel.kiospasjambi.model;

import org.json.JSONException;
import org.json.JSONObject;

public class Address {

    /**
     * Mode codes for the constructor's item argument. Any other value reads nothing, so every
     * field keeps its initial value.
     */
    public static final int FROM_UPDATE_ADDRESS = 0,
            FROM_ACCOUNT_SETTING_SHIPMENT = 1;

    private static final String
            TAG_NAME = "full_name",
            TAG_ADDRESS = "address",
            TAG_PHONE_NUMBER = "phone_number",
            TAG_PROVINCE = "province",
            TAG_CITY = "city",
            TAG_DISTRICT = "district",
            TAG_PROVINCE_NAME = "province_name",
            TAG_CITY_NAME = "city_name",
            TAG_DISTRICT_NAME = "district_name",
            TAG_SUBSCRIBE = "subscribe",
    /* Bank Info */
            TAG_BANK_ACCOUNT_NAME = "bank_account_name",
            TAG_BANK_ACCOUNT_NUMBER = "bank_account_number";

    public String name,
            address,
            phone_number;

    public String
            province_name,
            city_name,
            district_name,
            bank_account_name,
            bank_account_number;

    /**
     * The -1 values remain only when nothing reached these keys: an unknown mode, or an exception
     * thrown while reading name, address or phone_number. When a read finds the key absent or null
     * it stores 0 instead, so -1 and 0 tell these two cases apart.
     */
    public int province = -1,
            city = -1,
            district = -1,
            subscribe;

    public Address(JSONObject jsonObject, int item) {
        if (item == FROM_UPDATE_ADDRESS) {
            try {

                // isNull is true both for a missing key and for an explicit JSON null, so the
                // getter runs only when a value is present. A value the getter rejects throws and
                // ends the whole block, which leaves every later field unset.
                name = !jsonObject.isNull(TAG_NAME) ? jsonObject.getString(TAG_NAME) : null;
                address = !jsonObject.isNull(TAG_ADDRESS) ? jsonObject.getString(TAG_ADDRESS) : null;
                phone_number = !jsonObject.isNull(TAG_PHONE_NUMBER) ? jsonObject.getString(TAG_PHONE_NUMBER) : null;

                province = !jsonObject.isNull(TAG_PROVINCE) ? jsonObject.getInt(TAG_PROVINCE) : 0;
                city = !jsonObject.isNull(TAG_CITY) ? jsonObject.getInt(TAG_CITY) : 0;
                district = !jsonObject.isNull(TAG_DISTRICT) ? jsonObject.getInt(TAG_DISTRICT) : 0;

                province_name = !jsonObject.isNull(TAG_PROVINCE_NAME) ? jsonObject.getString(TAG_PROVINCE_NAME) : null;
                city_name = !jsonObject.isNull(TAG_CITY_NAME) ? jsonObject.getString(TAG_CITY_NAME) : null;
                district_name = !jsonObject.isNull(TAG_DISTRICT_NAME) ? jsonObject.getString(TAG_DISTRICT_NAME) : null;

            } catch (JSONException e) {
                // The constructor only prints the exception and still completes, so callers get an
                // object whose unread fields keep their initial values.
                e.printStackTrace();
            }
        } else if (item == FROM_ACCOUNT_SETTING_SHIPMENT) {
            try {

                name = !jsonObject.isNull(TAG_NAME) ? jsonObject.getString(TAG_NAME) : null;
                address = !jsonObject.isNull(TAG_ADDRESS) ? jsonObject.getString(TAG_ADDRESS) : null;
                phone_number = !jsonObject.isNull(TAG_PHONE_NUMBER) ? jsonObject.getString(TAG_PHONE_NUMBER) : null;

                province = !jsonObject.isNull(TAG_PROVINCE) ? jsonObject.getInt(TAG_PROVINCE) : 0;
                city = !jsonObject.isNull(TAG_CITY) ? jsonObject.getInt(TAG_CITY) : 0;
                district = !jsonObject.isNull(TAG_DISTRICT) ? jsonObject.getInt(TAG_DISTRICT) : 0;

                province_name = !jsonObject.isNull(TAG_PROVINCE_NAME) ? jsonObject.getString(TAG_PROVINCE_NAME) : null;
                city_name = !jsonObject.isNull(TAG_CITY_NAME) ? jsonObject.getString(TAG_CITY_NAME) : null;
                district_name = !jsonObject.isNull(TAG_DISTRICT_NAME) ? jsonObject.getString(TAG_DISTRICT_NAME) : null;
                bank_account_name = !jsonObject.isNull(TAG_BANK_ACCOUNT_NAME) ? jsonObject.getString(TAG_BANK_ACCOUNT_NAME) : null;
                bank_account_number = !jsonObject.isNull(TAG_BANK_ACCOUNT_NUMBER) ? jsonObject.getString(TAG_BANK_ACCOUNT_NUMBER) : null;
                // A missing subscribe defaults to 1, unlike the numeric region fields. In
                // update-address mode subscribe is never read and stays 0.
                subscribe = !jsonObject.isNull(TAG_SUBSCRIBE) ? jsonObject.getInt(TAG_SUBSCRIBE) : 1;


            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }
}
