/*
 * Reads an admin's permission settings from one JSON object into thirty-one public string fields.
 * The fields are grouped as cs, spv and manager entries for each feature area, plus one
 * admin_products entry. Only the FROM_ADMIN_ROLE mode reads anything, and each value is kept as
 * the string the server sent; keys that are absent or JSON null are left null. Reading stops at
 * the first JSONException, which is printed, so the object can come back with its later fields
 * still null.
 */
package com.renberel.kiospasjambi.model;

import org.json.JSONException;
import org.json.JSONObject;

public class AdminRole {

    /**
     * The only mode the constructor acts on. With any other item value it returns with every field
     * still null.
     */
    public static final int FROM_ADMIN_ROLE = 0;
    /**
     * Holds "1" as a String, the same type as the role fields, so comparisons with them must use
     * equals, because == tests identity.
     */
    public static String STATUS_ACTIVE = "1";
    /**
     * Each key has the same name as the field it fills and follows the same three groups. The
     * admin_products key sits among the manager keys but has no admin_role_ prefix.
     */
    private static final String TAG_ADMIN_ROLE_CS_CHAT = "admin_role_cs_chat",
            TAG_ADMIN_ROLE_CS_SALES = "admin_role_cs_sales",
            TAG_ADMIN_ROLE_CS_BALANCE = "admin_role_cs_balance",
            TAG_ADMIN_ROLE_CS_BROADCAST = "admin_role_cs_broadcast",
            TAG_ADMIN_ROLE_CS_DRIVER = "admin_role_cs_driver",
            TAG_ADMIN_ROLE_CS_PARTNER = "admin_role_cs_partner",
            TAG_ADMIN_ROLE_CS_CONFIRM_PAYMENT = "admin_role_cs_confirm_payment",
            TAG_ADMIN_ROLE_CS_BALANCE_MANAGE = "admin_role_cs_balance_manage",
            TAG_ADMIN_ROLE_CS_PRODUCT = "admin_role_cs_product",
            TAG_ADMIN_ROLE_CS_FORM = "admin_role_cs_form",
            TAG_ADMIN_ROLE_SPV_CHAT = "admin_role_spv_chat",
            TAG_ADMIN_ROLE_SPV_SALES = "admin_role_spv_sales",
            TAG_ADMIN_ROLE_SPV_BALANCE = "admin_role_spv_balance",
            TAG_ADMIN_ROLE_SPV_BROADCAST = "admin_role_spv_broadcast",
            TAG_ADMIN_ROLE_SPV_DRIVER = "admin_role_spv_driver",
            TAG_ADMIN_ROLE_SPV_PARTNER = "admin_role_spv_partner",
            TAG_ADMIN_ROLE_SPV_CONFIRM_PAYMENT = "admin_role_spv_confirm_payment",
            TAG_ADMIN_ROLE_SPV_BALANCE_MANAGE = "admin_role_spv_balance_manage",
            TAG_ADMIN_ROLE_SPV_PRODUCT = "admin_role_spv_product",
            TAG_ADMIN_ROLE_SPV_FORM = "admin_role_spv_form",
            TAG_ADMIN_ROLE_MANAGER_CHAT = "admin_role_manager_chat",
            TAG_ADMIN_ROLE_MANAGER_SALES = "admin_role_manager_sales",
            TAG_ADMIN_ROLE_MANAGER_BALANCE = "admin_role_manager_balance",
            TAG_ADMIN_ROLE_MANAGER_BROADCAST = "admin_role_manager_broadcast",
            TAG_ADMIN_ROLE_MANAGER_DRIVER = "admin_role_manager_driver",
            TAG_ADMIN_ROLE_MANAGER_PARTNER = "admin_role_manager_partner",
            TAG_ADMIN_ROLE_MANAGER_CONFIRM_PAYMENT = "admin_role_manager_confirm_payment",
            TAG_ADMIN_ROLE_MANAGER_BALANCE_MANAGE = "admin_role_manager_balance_manage",
            TAG_ADMIN_ROLE_MANAGER_PRODUCT = "admin_role_manager_product",
            TAG_ADMIN_PRODUCTS = "admin_products",
            TAG_ADMIN_ROLE_MANAGER_FORM = "admin_role_manager_form";

    /**
     * The cs group. The spv and manager groups below repeat the same ten feature suffixes, so
     * adding a feature means adding a field, a key and a read line in each group.
     */
    public String
            admin_role_cs_chat,
            admin_role_cs_sales,
            admin_role_cs_balance,
            admin_role_cs_broadcast,
            admin_role_cs_driver,
            admin_role_cs_partner,
            admin_role_cs_confirm_payment,
            admin_role_cs_balance_manage,
            admin_role_cs_product,
            admin_role_cs_form;

    public String
            admin_role_spv_chat,
            admin_role_spv_sales,
            admin_role_spv_balance,
            admin_role_spv_broadcast,
            admin_role_spv_driver,
            admin_role_spv_partner,
            admin_role_spv_confirm_payment,
            admin_role_spv_balance_manage,
            admin_role_spv_product,
            admin_role_spv_form;

    /**
     * The manager group has eleven fields because admin_products is declared here. It is read from
     * its own key between manager_product and manager_form.
     */
    public String
            admin_role_manager_chat,
            admin_role_manager_sales,
            admin_role_manager_balance,
            admin_role_manager_broadcast,
            admin_role_manager_driver,
            admin_role_manager_partner,
            admin_role_manager_confirm_payment,
            admin_role_manager_balance_manage,
            admin_role_manager_product,
            admin_products,
            admin_role_manager_form;

    /**
     * When item is FROM_ADMIN_ROLE, jsonObject must be non-null: isNull is called on it directly,
     * and only JSONException is caught.
     */
    public AdminRole(JSONObject jsonObject, int item) {
        if (item == FROM_ADMIN_ROLE) {
            try {
                // A missing or JSON-null key gives null here. So null means the key carried no
                // value, which is different from any string the server did send.
                admin_role_cs_chat = !jsonObject.isNull(TAG_ADMIN_ROLE_CS_CHAT) ? jsonObject.getString(TAG_ADMIN_ROLE_CS_CHAT) : null;
                admin_role_cs_sales = !jsonObject.isNull(TAG_ADMIN_ROLE_CS_SALES) ? jsonObject.getString(TAG_ADMIN_ROLE_CS_SALES) : null;
                admin_role_cs_balance = !jsonObject.isNull(TAG_ADMIN_ROLE_CS_BALANCE) ? jsonObject.getString(TAG_ADMIN_ROLE_CS_BALANCE) : null;
                admin_role_cs_broadcast = !jsonObject.isNull(TAG_ADMIN_ROLE_CS_BROADCAST) ? jsonObject.getString(TAG_ADMIN_ROLE_CS_BROADCAST) : null;
                admin_role_cs_driver = !jsonObject.isNull(TAG_ADMIN_ROLE_CS_DRIVER) ? jsonObject.getString(TAG_ADMIN_ROLE_CS_DRIVER) : null;
                admin_role_cs_partner = !jsonObject.isNull(TAG_ADMIN_ROLE_CS_PARTNER) ? jsonObject.getString(TAG_ADMIN_ROLE_CS_PARTNER) : null;
                admin_role_cs_confirm_payment = !jsonObject.isNull(TAG_ADMIN_ROLE_CS_CONFIRM_PAYMENT) ? jsonObject.getString(TAG_ADMIN_ROLE_CS_CONFIRM_PAYMENT) : null;
                admin_role_cs_balance_manage = !jsonObject.isNull(TAG_ADMIN_ROLE_CS_BALANCE_MANAGE) ? jsonObject.getString(TAG_ADMIN_ROLE_CS_BALANCE_MANAGE) : null;
                admin_role_cs_product = !jsonObject.isNull(TAG_ADMIN_ROLE_CS_PRODUCT) ? jsonObject.getString(TAG_ADMIN_ROLE_CS_PRODUCT) : null;
                admin_role_cs_form = !jsonObject.isNull(TAG_ADMIN_ROLE_CS_FORM) ? jsonObject.getString(TAG_ADMIN_ROLE_CS_FORM) : null;
                // The spv reads come after all ten cs reads, inside one shared try block. An
                // exception here leaves every remaining spv field and every manager field null,
                // while the cs fields already read stay set.
                admin_role_spv_chat = !jsonObject.isNull(TAG_ADMIN_ROLE_SPV_CHAT) ? jsonObject.getString(TAG_ADMIN_ROLE_SPV_CHAT) : null;
                admin_role_spv_sales = !jsonObject.isNull(TAG_ADMIN_ROLE_SPV_SALES) ? jsonObject.getString(TAG_ADMIN_ROLE_SPV_SALES) : null;
                admin_role_spv_balance = !jsonObject.isNull(TAG_ADMIN_ROLE_SPV_BALANCE) ? jsonObject.getString(TAG_ADMIN_ROLE_SPV_BALANCE) : null;
                admin_role_spv_broadcast = !jsonObject.isNull(TAG_ADMIN_ROLE_SPV_BROADCAST) ? jsonObject.getString(TAG_ADMIN_ROLE_SPV_BROADCAST) : null;
                admin_role_spv_driver = !jsonObject.isNull(TAG_ADMIN_ROLE_SPV_DRIVER) ? jsonObject.getString(TAG_ADMIN_ROLE_SPV_DRIVER) : null;
                admin_role_spv_partner = !jsonObject.isNull(TAG_ADMIN_ROLE_SPV_PARTNER) ? jsonObject.getString(TAG_ADMIN_ROLE_SPV_PARTNER) : null;
                admin_role_spv_confirm_payment = !jsonObject.isNull(TAG_ADMIN_ROLE_SPV_CONFIRM_PAYMENT) ? jsonObject.getString(TAG_ADMIN_ROLE_SPV_CONFIRM_PAYMENT) : null;
                admin_role_spv_balance_manage = !jsonObject.isNull(TAG_ADMIN_ROLE_SPV_BALANCE_MANAGE) ? jsonObject.getString(TAG_ADMIN_ROLE_SPV_BALANCE_MANAGE) : null;
                admin_role_spv_product = !jsonObject.isNull(TAG_ADMIN_ROLE_SPV_PRODUCT) ? jsonObject.getString(TAG_ADMIN_ROLE_SPV_PRODUCT) : null;
                admin_role_spv_form = !jsonObject.isNull(TAG_ADMIN_ROLE_SPV_FORM) ? jsonObject.getString(TAG_ADMIN_ROLE_SPV_FORM) : null;

                admin_role_manager_chat = !jsonObject.isNull(TAG_ADMIN_ROLE_MANAGER_CHAT) ? jsonObject.getString(TAG_ADMIN_ROLE_MANAGER_CHAT) : null;
                admin_role_manager_sales = !jsonObject.isNull(TAG_ADMIN_ROLE_MANAGER_SALES) ? jsonObject.getString(TAG_ADMIN_ROLE_MANAGER_SALES) : null;
                admin_role_manager_balance = !jsonObject.isNull(TAG_ADMIN_ROLE_MANAGER_BALANCE) ? jsonObject.getString(TAG_ADMIN_ROLE_MANAGER_BALANCE) : null;
                admin_role_manager_broadcast = !jsonObject.isNull(TAG_ADMIN_ROLE_MANAGER_BROADCAST) ? jsonObject.getString(TAG_ADMIN_ROLE_MANAGER_BROADCAST) : null;
                admin_role_manager_driver = !jsonObject.isNull(TAG_ADMIN_ROLE_MANAGER_DRIVER) ? jsonObject.getString(TAG_ADMIN_ROLE_MANAGER_DRIVER) : null;
                admin_role_manager_partner = !jsonObject.isNull(TAG_ADMIN_ROLE_MANAGER_PARTNER) ? jsonObject.getString(TAG_ADMIN_ROLE_MANAGER_PARTNER) : null;
                admin_role_manager_confirm_payment = !jsonObject.isNull(TAG_ADMIN_ROLE_MANAGER_CONFIRM_PAYMENT) ? jsonObject.getString(TAG_ADMIN_ROLE_MANAGER_CONFIRM_PAYMENT) : null;
                admin_role_manager_balance_manage = !jsonObject.isNull(TAG_ADMIN_ROLE_MANAGER_BALANCE_MANAGE) ? jsonObject.getString(TAG_ADMIN_ROLE_MANAGER_BALANCE_MANAGE) : null;
                admin_role_manager_product = !jsonObject.isNull(TAG_ADMIN_ROLE_MANAGER_PRODUCT) ? jsonObject.getString(TAG_ADMIN_ROLE_MANAGER_PRODUCT) : null;
                // Read by the same missing-or-null rule as the role keys, even though its key
                // lacks the admin_role_ prefix.
                admin_products = !jsonObject.isNull(TAG_ADMIN_PRODUCTS) ? jsonObject.getString(TAG_ADMIN_PRODUCTS) : null;
                admin_role_manager_form = !jsonObject.isNull(TAG_ADMIN_ROLE_MANAGER_FORM) ? jsonObject.getString(TAG_ADMIN_ROLE_MANAGER_FORM) : null;
            } catch (JSONException e) {
                // The exception is printed and swallowed. A caller cannot tell from the returned
                // object whether reading finished, except by which fields are still null.
                e.printStackTrace();
            }
        }
    }
}
