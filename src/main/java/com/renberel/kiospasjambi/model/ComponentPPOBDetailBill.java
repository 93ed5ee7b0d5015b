/*
 * Parses bill detail rows into string-only fields, one object per element of a JSON array. Every
 * key is null-checked, so a missing or JSON-null key leaves its field null. Values are kept as
 * strings with no numeric conversion.
 */
package com.renberel.kiospasjambi.model;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ComponentPPOBDetailBill {

    /**
     * The only context code. The constructor does nothing for any other value, so every field
     * stays null.
     */
    public static final int FROM_CONFIRM_BILL_DETAIL = 0;


    private static final String TAG_PERIODE = "periode", TAG_NILAI_TAGIHAN = "nilai_tagihan",
                TAG_ADMIN = "admin", TAG_DENDA = "denda",TAG_METER_AWAL = "meter_awal",
                    TAG_METER_AKHIR = "meter_akhir", TAG_BIAYA_LAIN = "biaya_lain";

    public String periode, nilai_tagihan, admin, denda, meter_awal, meter_akhir, biaya_lain;


    public ComponentPPOBDetailBill(JSONObject obj, int from) {
        if(from == FROM_CONFIRM_BILL_DETAIL) {
            try {
                periode = obj.isNull(TAG_PERIODE) ? null:obj.getString(TAG_PERIODE);
                nilai_tagihan = obj.isNull(TAG_NILAI_TAGIHAN) ? null:obj.getString(TAG_NILAI_TAGIHAN);
                admin = obj.isNull(TAG_ADMIN) ? null:obj.getString(TAG_ADMIN);
                denda = obj.isNull(TAG_DENDA) ? null:obj.getString(TAG_DENDA);
                meter_awal = obj.isNull(TAG_METER_AWAL) ? null:obj.getString(TAG_METER_AWAL);
                meter_akhir = obj.isNull(TAG_METER_AKHIR) ? null:obj.getString(TAG_METER_AKHIR);
                biaya_lain = obj.isNull(TAG_BIAYA_LAIN) ? null:obj.getString(TAG_BIAYA_LAIN);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * ComponentPPOB uses this for the FROM_CONFIRM_BILL detail array. An element that is not a
     * JSON object is skipped, so the list can be shorter than the array.
     */
    public static ArrayList<ComponentPPOBDetailBill> fromJsonComponentPPOBDetailBill(JSONArray array) {
        ArrayList<ComponentPPOBDetailBill> mArrayList = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) {
            try {
                ComponentPPOBDetailBill mComponentPPOBDetailBill = new ComponentPPOBDetailBill(array.getJSONObject(i), FROM_CONFIRM_BILL_DETAIL);
                mArrayList.add(mComponentPPOBDetailBill);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return mArrayList;

    }

}
