/*
 * Parses balance history entries from JSON, and a mode constant decides whether the username key
 * is also read. Two static helpers convert a JSONArray one element at a time: one into a new list,
 * the other appending to a list the caller supplies. Absent or null keys become null or 0, and
 * JSONExceptions are printed, not thrown.
 */
package com.renberel.kiospasjambi.model;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Balance {

    /**
     * The modes start at 1, so item 0, or any value other than 1 or 2, leaves every field null or
     * 0.
     */
    public static final int
            FROM_ACCOUNT_BALANCE = 1,
            FROM_MY_APP_BALANCE_REPORT = 2;

    private static final String
            TAG_CREATION_DATE = "creation_date",
            TAG_NOTE = "note",
            TAG_CATEGORY = "category",
            TAG_AMOUNT = "amount",
            TAG_CURRENCY = "currency",
            TAG_USERNAME = "username";

    public String creation_date,
            note,
            currency,
            username;

    public int category;

    /**
     * A long, read with getLong, so amounts past the int limit of 2147483647, such as 3000000000,
     * are kept whole.
     */
    public long amount;

    public Balance(JSONObject jsonObject, int item) {
        if (item == FROM_ACCOUNT_BALANCE) {
            try {
                creation_date = !jsonObject.isNull(TAG_CREATION_DATE) ? jsonObject.getString(TAG_CREATION_DATE) : null;
                note = !jsonObject.isNull(TAG_NOTE) ? jsonObject.getString(TAG_NOTE) : null;
                category = !jsonObject.isNull(TAG_CATEGORY) ? jsonObject.getInt(TAG_CATEGORY) : 0;
                amount = !jsonObject.isNull(TAG_AMOUNT) ? jsonObject.getLong(TAG_AMOUNT) : 0;
                currency = !jsonObject.isNull(TAG_CURRENCY) ? jsonObject.getString(TAG_CURRENCY) : null;
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else if (item == FROM_MY_APP_BALANCE_REPORT) {
            try {
                creation_date = !jsonObject.isNull(TAG_CREATION_DATE) ? jsonObject.getString(TAG_CREATION_DATE) : null;
                note = !jsonObject.isNull(TAG_NOTE) ? jsonObject.getString(TAG_NOTE) : null;
                category = !jsonObject.isNull(TAG_CATEGORY) ? jsonObject.getInt(TAG_CATEGORY) : 0;
                amount = !jsonObject.isNull(TAG_AMOUNT) ? jsonObject.getLong(TAG_AMOUNT) : 0;
                currency = !jsonObject.isNull(TAG_CURRENCY) ? jsonObject.getString(TAG_CURRENCY) : null;
                // This is the only difference between the modes: in account-balance mode username
                // stays null.
                username = !jsonObject.isNull(TAG_USERNAME) ? jsonObject.getString(TAG_USERNAME) : null;
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    public static ArrayList<Balance> fromJsonAccountBalance(JSONArray jsonArray) {
        ArrayList<Balance> balances = new ArrayList<>();
        // An element that is not an object makes getJSONObject throw and is skipped, so the list
        // can end up shorter than the array.
        for (int i = 0; i < jsonArray.length(); i++) {
            try {
                balances.add(new Balance(jsonArray.getJSONObject(i), FROM_ACCOUNT_BALANCE));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return balances;
    }

    /**
     * Appends to the given list and returns it. The list must be non-null when the array has
     * elements, and entries already in it stay ahead of the new ones.
     */
    public static ArrayList<Balance> fromJsonMyAppBalanceReport(JSONArray jsonArray,
                                                                ArrayList<Balance> balances) {
        for (int i = 0; i < jsonArray.length(); i++) {
            try {
                balances.add(new Balance(jsonArray.getJSONObject(i), FROM_MY_APP_BALANCE_REPORT));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return balances;
    }

}
