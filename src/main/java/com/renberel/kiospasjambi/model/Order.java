/*
 * Turns one JSON object from the server into an Order, and which fields get filled depends on the
 * screen or request the data came from. The constructor takes a mode code from the FROM_ constants
 * and copies only the keys that mode expects. Every other field keeps its declared default, so one
 * Order class carries many partial shapes. The static fromJson helpers walk a JSONArray and build
 * one Order per element, each helper in its own fixed mode. Callers should read only the fields
 * their mode fills: an Order parsed as FROM_ACCOUNT_SHOPPING, for example, always has a null lines
 * list and a zero total_price.
 */
package com.renberel.kiospasjambi.model;

import java.util.ArrayList;
import java.util.Collections;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Plain data holder with public mutable fields. Nothing is checked or recomputed after
 * construction, so callers may overwrite any field without other fields changing with it.
 */
public class Order {
    /**
     * Picks one branch by comparing item with the FROM_ constants; a code that matches no branch
     * gives an Order with every field at its default. Each branch follows one pattern. In
     * org.json, isNull is true for a missing key and for an explicit JSON null, and then the
     * default is stored: null for strings, 0 for numbers, -1 for hour and minute. Otherwise the
     * typed getter runs. In any matched branch json must not be null, because the first isNull
     * call would then throw a NullPointerException that no catch here handles.
     */
    public Order(JSONObject json, int item) {
        // Checkout mode reads the bank account fields, the rejection date and day, total_price,
        // confirmation_code, currency and category. Unlike FROM_DETAIL_PAYMENT it does not read
        // total_item or freight_charge.
        if(item == Order.FROM_CHECKOUT) {
            // A single try covers the whole branch, so the first value the getter cannot convert
            // stops all remaining reads. Fields read before the failure keep their parsed values
            // and later ones keep their defaults.
            try {
                this.unique_id = json.isNull("unique_id") ? null : json.getString("unique_id");
                this.bca_account_number = json.isNull("bca_account_number") ? null : json.getString("bca_account_number");
                this.bca_account_name = json.isNull("bca_account_name") ? null : json.getString("bca_account_name");
                this.reject_date = json.isNull("reject_date") ? null : json.getString("reject_date");
                // total_price is read with getLong, while most other numeric fields in every
                // branch use getInt.
                this.total_price = json.isNull("total_price") ? 0 : json.getLong("total_price");
                this.confirmation_code = json.isNull("confirmation_code") ? 0 : json.getInt("confirmation_code");
                this.reject_day = json.isNull("reject_day") ? 0 : json.getInt("reject_day");
                this.currency = json.isNull("currency") ? null : json.getString("currency");
                this.category = json.isNull("category") ? 0 : json.getInt("category");
            } catch (JSONException e) {
                // The exception is printed and swallowed, and the constructor returns normally
                // with whatever was assigned before the failure.
                e.printStackTrace();
            }
        } else if(item == Order.FROM_DETAIL_PAYMENT) {
            // Payment detail mode reads totals, total_item, freight_charge, payment_type, the
            // confirmation-code switch, the three discount values and driver_adjust_price. It
            // reads no bank account or rejection fields.
            try {
                this.unique_id = json.isNull("unique_id") ? null : json.getString("unique_id");
                this.total_price = json.isNull("total_price") ? 0 : json.getLong("total_price");
                this.confirmation_code = json.isNull("confirmation_code") ? 0 : json.getInt("confirmation_code");
                this.total_item = json.isNull("total_item") ? 0 : json.getInt("total_item");
                this.freight_charge = json.isNull("freight_charge") ? 0 : json.getInt("freight_charge");
                this.currency = json.isNull("currency") ? null : json.getString("currency");
                this.payment_type = json.isNull("payment_type") ? 0 : json.getInt("payment_type");
                // A missing use_confirmation_code defaults to 0, the value of
                // USE_CONFIRMATION_CODE_NO, so after parsing an absent key looks the same as an
                // explicit no.
                this.use_confirmation_code = json.isNull("use_confirmation_code") ? 0 : json.getInt("use_confirmation_code");
                this.discount = json.isNull("discount") ? 0 : json.getInt("discount");
                this.discount_cashback = json.isNull("discount_cashback") ? 0 : json.getInt("discount_cashback");
                this.discount_code = json.isNull("discount_code") ? null : json.getString("discount_code");
                this.driver_adjust_price = json.isNull("driver_adjust_price") ? 0 : json.getInt("driver_adjust_price");
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else if(item == Order.FROM_CHECK_PAYMENT) {
            // Payment check mode reads every key that FROM_CHECKOUT reads. It adds payment_type,
            // payment_seller_note, supplier name and view uid, change_payment_flag,
            // white_label_premium, payment_confirm_method, payment_jj and payment_seller.
            try {
                this.unique_id = json.isNull("unique_id") ? null : json.getString("unique_id");
                this.bca_account_number = json.isNull("bca_account_number") ? null : json.getString("bca_account_number");
                this.bca_account_name = json.isNull("bca_account_name") ? null : json.getString("bca_account_name");
                this.reject_date = json.isNull("reject_date") ? null : json.getString("reject_date");
                this.total_price = json.isNull("total_price") ? 0 : json.getLong("total_price");
                this.confirmation_code = json.isNull("confirmation_code") ? 0 : json.getInt("confirmation_code");
                this.reject_day = json.isNull("reject_day") ? 0 : json.getInt("reject_day");
                this.currency = json.isNull("currency") ? null : json.getString("currency");
                this.payment_type = json.isNull("payment_type") ? 0 : json.getInt("payment_type");
                this.payment_seller_note = json.isNull("payment_seller_note") ? null : json.getString("payment_seller_note");
                this.white_label_premium = json.isNull("white_label_premium") ? 0 : json.getInt("white_label_premium");
                this.supplier_name = json.isNull("supplier_name") ? null : json.getString("supplier_name");
                this.change_payment_flag = json.isNull("change_payment_flag") ? 0 : json.getInt("change_payment_flag");
                this.supplier_view_uid = json.isNull("supplier_view_uid") ? null : json.getString("supplier_view_uid");
                this.category = json.isNull("category") ? 0 : json.getInt("category");
                this.payment_confirm_method = json.isNull("payment_confirm_method") ? 0 : json.getInt("payment_confirm_method");
                // payment_jj and payment_seller are parsed as separate ints, independent of
                // payment_type, so each keeps its own server value.
                this.payment_jj = json.isNull("payment_jj") ? 0 : json.getInt("payment_jj");
                this.payment_seller = json.isNull("payment_seller") ? 0 : json.getInt("payment_seller");
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else if(item == Order.FROM_ACCEPTED_PAYMENT) {
            // Accepted-payment mode keeps only unique_id, total_price, currency and order_no.
            try{
                this.unique_id = json.isNull("unique_id") ? null : json.getString("unique_id");
                this.total_price = json.isNull("total_price") ? 0 : json.getLong("total_price");
                this.currency = json.isNull("currency") ? null : json.getString("currency");
                this.order_no = json.isNull("order_no") ? null : json.getString("order_no");
            }catch (JSONException e){
                e.printStackTrace();
            }
        } else if(item == Order.FROM_TRACK) {
            // Tracking mode reads no unique_id. The Order carries only the waybill, service and
            // expedition strings and the track list.
            try{
                this.waybill = json.isNull("waybill") ? null : json.getString("waybill");
                this.service = json.isNull("service") ? null : json.getString("service");
                this.expedition = json.isNull("expedition") ? null : json.getString("expedition");
                // Unlike every other key, tracks is read without an isNull guard. If the key is
                // missing or not an array, getJSONArray throws and the catch runs. Waybill,
                // service and expedition stay set, and Tracks stays null.
                this.Tracks = Track.fromJsonTrack(json.getJSONArray("tracks"));
                // Reverses the parsed list in place, so the last element of the JSON array comes
                // first: an array A, B, C becomes the list C, B, A.
                Collections.reverse(this.Tracks);
            }catch (JSONException e){
                e.printStackTrace();
            }
        } else if(item == Order.FROM_DETAIL) {
            // Buyer-side detail mode, the widest branch. It reads totals and line items, delivery
            // address and expedition data, booking time, driver and customer data, payment fields
            // and form references.
            try{
                this.unique_id = json.isNull("unique_id") ? null : json.getString("unique_id");
                this.subtotal = json.isNull("subtotal") ? 0 : json.getLong("subtotal");
                this.total_price = json.isNull("total_price") ? 0 : json.getLong("total_price");
                this.currency = json.isNull("currency") ? null : json.getString("currency");
                this.order_no = json.isNull("order_no") ? null : json.getString("order_no");
                this.order_status = json.isNull("order_status") ? 0 : json.getInt("order_status");
                this.supplier_icon = json.isNull("supplier_icon") ? null : json.getString("supplier_icon");
                this.supplier_name = json.isNull("supplier_name") ? null : json.getString("supplier_name");
                this.supplier_view_uid = json.isNull("supplier_view_uid") ? null : json.getString("supplier_view_uid");
                this.customer_view_uid = json.isNull("customer_view_uid") ? null : json.getString("customer_view_uid");
                // lines stays null when the key is missing or null. A present array, even an empty
                // one, goes to OrderLine.fromJsonDetail, so callers must handle a null list
                // separately from what that method returns.
                this.lines = json.isNull("lines") ? null : OrderLine.fromJsonDetail(json.getJSONArray("lines"));
                this.note = json.isNull("note") ? null : json.getString("note");
                this.waybill = json.isNull("waybill") ? null : json.getString("waybill");
                this.province_name = json.isNull("province_name") ? null : json.getString("province_name");
                this.city_name = json.isNull("city_name") ? null : json.getString("city_name");
                this.district_name = json.isNull("district_name") ? null : json.getString("district_name");
                this.phone_number = json.isNull("phone_number") ? null : json.getString("phone_number");
                this.full_name = json.isNull("full_name") ? null : json.getString("full_name");
                this.service = json.isNull("service") ? null : json.getString("service");
                this.expedition = json.isNull("expedition") ? null : json.getString("expedition");
                this.address = json.isNull("address") ? null : json.getString("address");
                this.review_flag = json.isNull("review_flag") ? 0 : json.getInt("review_flag");
                this.reject_note = json.isNull("reject_note") ? null : json.getString("reject_note");
                this.book_date = json.isNull("book_date") ? null : json.getString("book_date");
                // A missing hour or minute becomes -1 here instead of the field default 0, so 0
                // keeps meaning a real value. A null hour with minute 30 gives hour -1 and minute
                // 30.
                this.hour = json.isNull("hour") ? -1 : json.getInt("hour");
                this.minute = json.isNull("minute") ? -1 : json.getInt("minute");
                this.category = json.isNull("category") ? 0 : json.getInt("category");
                this.use_expedition = json.isNull("use_expedition") ? 0 : json.getInt("use_expedition");
                this.use_dropship_flag = json.isNull("use_dropship_flag") ? 0 : json.getInt("use_dropship_flag");
                this.dropship_name = json.isNull("dropship_name") ? null : json.getString("dropship_name");
                this.dropship_phone = json.isNull("dropship_phone") ? null : json.getString("dropship_phone");
                this.payment_type = json.isNull("payment_type") ? 0 : json.getInt("payment_type");
                this.freight_charge = json.isNull("freight_charge") ? 0 : json.getInt("freight_charge");
                this.driver_flag = json.isNull("driver_flag") ? 0 : json.getInt("driver_flag");
                // driver_assigned has to be read before the driver block below, because that block
                // tests it.
                this.driver_assigned = json.isNull("driver_assigned") ? null : json.getString("driver_assigned");
                this.customer_username = json.isNull("customer_username") ? null : json.getString("customer_username");
                this.driver_driver_cancel = json.isNull("driver_driver_cancel") ? 0 : json.getInt("driver_driver_cancel");
                this.driver_customer_cancel = json.isNull("driver_customer_cancel") ? 0 : json.getInt("driver_customer_cancel");
                // The nested driver object is parsed only when driver_assigned is set and the
                // driver key is non-null. With driver_assigned set but driver null, driver and
                // driver_emergency_number both stay null. The Account constructor gets the literal
                // 5 here, while FROM_DETAIL_SELL passes 4.
                if(this.driver_assigned != null && !json.isNull("driver")) {
                    this.driver = new Account(json.getJSONObject("driver"), 5);
                    // driver_emergency_number is read only inside this block, so without an
                    // assigned driver it stays null even when the JSON carries it.
                    this.driver_emergency_number = json.isNull("driver_emergency_number") ? null : json.getString("driver_emergency_number");
                }
                this.customer_name = json.isNull("customer_name") ? null : json.getString("customer_name");
                this.customer_image = json.isNull("customer_image") ? null : json.getString("customer_image");
                this.hide_order_message = json.isNull("hide_order_message") ? 0 : json.getInt("hide_order_message");
                this.directions = json.isNull("directions") ? null : json.getString("directions");
                this.partner_view_uid = json.isNull("partner_view_uid") ? null : json.getString("partner_view_uid");
                this.driver_done = json.isNull("driver_done") ? 0 : json.getInt("driver_done");
                this.payment_seller_note = json.isNull("payment_seller_note") ? null : json.getString("payment_seller_note");
                this.driver_adjust_flag = json.isNull("driver_adjust_flag") ? 0 : json.getInt("driver_adjust_flag");
                // total_order and num_order come from different keys and are stored in separate
                // fields.
                this.total_order = json.isNull("total_order") ? 0 : json.getInt("total_order");
                this.driver_adjust_price = json.isNull("driver_adjust_price") ? 0 : json.getInt("driver_adjust_price");
                this.driver_adjust_note = json.isNull("driver_adjust_note") ? null : json.getString("driver_adjust_note");
                this.driver_icon = json.isNull("driver_icon") ? null : json.getString("driver_icon");
                this.driver_operator = json.isNull("driver_operator") ? null : json.getString("driver_operator");
                this.service_flag = json.isNull("service_flag") ? 0 : json.getInt("service_flag");
                this.payment_text = json.isNull("payment_text") ? null : json.getString("payment_text");
                this.white_label_premium = json.isNull("white_label_premium") ? 0 : json.getInt("white_label_premium");
                this.courrier_type = json.isNull("courrier_type") ? 0 : json.getInt("courrier_type");
                this.driver_cancel_order = json.isNull("driver_cancel_order") ? null : json.getString("driver_cancel_order");
                this.va_number = json.isNull("va_number") ? null : json.getString("va_number");
                this.rtc_voice_flag = json.isNull("rtc_voice_flag") ? 0 : json.getInt("rtc_voice_flag");
                this.form_content_id = json.isNull("form_content_id") ? null : json.getString("form_content_id");
                this.form_driver_done_content_id = json.isNull("form_driver_done_content_id") ? null : json.getString("form_driver_done_content_id");
                this.end_date = json.isNull("end_date") ? null : json.getString("end_date");
                this.creation_date = json.isNull("creation_date") ? null : json.getString("creation_date");
                this.partner_phone = json.isNull("partner_phone") ? null : json.getString("partner_phone");
                // show_qr is kept as a string, not converted to a number or flag.
                this.show_qr = json.isNull("show_qr") ? null : json.getString("show_qr");
                this.ppob_note = json.isNull("ppob_note") ? null : json.getString("ppob_note");
                this.form_driver_done_view_uid = json.isNull("form_driver_done_view_uid") ? null : json.getString("form_driver_done_view_uid");
                this.driver_tip_flag = json.isNull("driver_tip_flag") ? 0 : json.getInt("driver_tip_flag");
                this.text_driver = json.isNull("text_driver") ? null : json.getString("text_driver");
                this.payment_confirm_method = json.isNull("payment_confirm_method") ? 0 : json.getInt("payment_confirm_method");
                this.num_order = json.isNull("num_order") ? 0 : json.getInt("num_order");
                this.customer_creation_date = json.isNull("customer_creation_date") ? null : json.getString("customer_creation_date");
                this.customer_verified_email = json.isNull("customer_verified_email") ? 0 : json.getInt("customer_verified_email");
                this.customer_verified_phone = json.isNull("customer_verified_phone") ? 0 : json.getInt("customer_verified_phone");
                this.balance_withdraw_detail = json.isNull("balance_withdraw_detail") ? null : json.getString("balance_withdraw_detail");
                // schedule_type is the last key read, so a conversion failure on any earlier key
                // in this long branch leaves it at 0.
                this.schedule_type = json.isNull("schedule_type") ? 0 : json.getInt("schedule_type");
            }catch (JSONException e){
                e.printStackTrace();
            }
        } else if(item == Order.FROM_ACCOUNT_SHOPPING) {
            // Shopping list mode reads the fields for a buyer's order row, including payment_text,
            // but no totals, currency or lines.
            try{
                this.unique_id = json.isNull("unique_id") ? null : json.getString("unique_id");
                this.creation_date = json.isNull("creation_date") ? null : json.getString("creation_date");
                this.order_no = json.isNull("order_no") ? null : json.getString("order_no");
                this.order_status = json.isNull("order_status") ? 0 : json.getInt("order_status");
                this.supplier_icon = json.isNull("supplier_icon") ? null : json.getString("supplier_icon");
                this.supplier_name = json.isNull("supplier_name") ? null : json.getString("supplier_name");
                this.category = json.isNull("category") ? 0 : json.getInt("category");
                this.payment_text = json.isNull("payment_text") ? null : json.getString("payment_text");
            }catch (JSONException e){
                e.printStackTrace();
            }
        } else if(item == Order.FROM_ACCOUNT_SALES) {
            // Sales list mode reads order row fields from the seller side: customer and partner
            // names, the int total with currency and currency_temp, driver status, service_flag
            // and schedule_type.
            try{
                this.unique_id = json.isNull("unique_id") ? null : json.getString("unique_id");
                this.creation_date = json.isNull("creation_date") ? null : json.getString("creation_date");
                this.order_no = json.isNull("order_no") ? null : json.getString("order_no");
                this.order_status = json.isNull("order_status") ? 0 : json.getInt("order_status");
                this.supplier_icon = json.isNull("supplier_icon") ? null : json.getString("supplier_icon");
                this.customer_name = json.isNull("customer_name") ? null : json.getString("customer_name");
                this.category = json.isNull("category") ? 0 : json.getInt("category");
                this.partner_view_uid = json.isNull("partner_view_uid") ? null : json.getString("partner_view_uid");
                this.partner_name = json.isNull("partner_name") ? null : json.getString("partner_name");
                // total is an int field separate from total_price. This mode fills only total, so
                // total_price stays 0.
                this.total = json.isNull("total") ? 0 : json.getInt("total");
                this.currency = json.isNull("currency") ? null : json.getString("currency");
                this.currency_temp = json.isNull("currency_temp") ? null : json.getString("currency_temp");
                this.driver_flag = json.isNull("driver_flag") ? 0 : json.getInt("driver_flag");
                this.driver_assigned = json.isNull("driver_assigned") ? null : json.getString("driver_assigned");
                // In this mode driver_operator is filled from the driver_operator_temp key, while
                // FROM_DETAIL and FROM_DETAIL_SELL read the driver_operator key into the same
                // field.
                this.driver_operator = json.isNull("driver_operator_temp") ? null : json.getString("driver_operator_temp");
                this.service_flag = json.isNull("service_flag") ? 0 : json.getInt("service_flag");
                this.schedule_type = json.isNull("schedule_type") ? 0 : json.getInt("schedule_type");
                this.driver_done = json.isNull("driver_done") ? 0 : json.getInt("driver_done");
            }catch (JSONException e){
                e.printStackTrace();
            }
        } else if(item == Order.FROM_DETAIL_SELL) {
            // Seller-side detail mode reads mostly the FROM_DETAIL fields. It reads
            // withdrawal_flag instead of review_flag, adds partner name, pickup and admin-confirm
            // fields, and skips customer_image, driver_emergency_number and several other
            // buyer-side extras.
            try{
                this.unique_id = json.isNull("unique_id") ? null : json.getString("unique_id");
                this.subtotal = json.isNull("subtotal") ? 0 : json.getLong("subtotal");
                this.total_price = json.isNull("total_price") ? 0 : json.getLong("total_price");
                this.currency = json.isNull("currency") ? null : json.getString("currency");
                this.order_no = json.isNull("order_no") ? null : json.getString("order_no");
                this.order_status = json.isNull("order_status") ? 0 : json.getInt("order_status");
                this.supplier_icon = json.isNull("supplier_icon") ? null : json.getString("supplier_icon");
                this.supplier_name = json.isNull("supplier_name") ? null : json.getString("supplier_name");
                this.supplier_view_uid = json.isNull("supplier_view_uid") ? null : json.getString("supplier_view_uid");
                this.customer_view_uid = json.isNull("customer_view_uid") ? null : json.getString("customer_view_uid");
                this.lines = json.isNull("lines") ? null : OrderLine.fromJsonDetail(json.getJSONArray("lines"));
                this.note = json.isNull("note") ? null : json.getString("note");
                this.waybill = json.isNull("waybill") ? null : json.getString("waybill");
                this.province_name = json.isNull("province_name") ? null : json.getString("province_name");
                this.city_name = json.isNull("city_name") ? null : json.getString("city_name");
                this.district_name = json.isNull("district_name") ? null : json.getString("district_name");
                this.phone_number = json.isNull("phone_number") ? null : json.getString("phone_number");
                this.full_name = json.isNull("full_name") ? null : json.getString("full_name");
                this.service = json.isNull("service") ? null : json.getString("service");
                this.expedition = json.isNull("expedition") ? null : json.getString("expedition");
                this.address = json.isNull("address") ? null : json.getString("address");
                this.withdrawal_flag = json.isNull("withdrawal_flag") ? 0 : json.getInt("withdrawal_flag");
                this.reject_note = json.isNull("reject_note") ? null : json.getString("reject_note");
                this.book_date = json.isNull("book_date") ? null : json.getString("book_date");
                this.hour = json.isNull("hour") ? -1 : json.getInt("hour");
                this.minute = json.isNull("minute") ? -1 : json.getInt("minute");
                this.category = json.isNull("category") ? 0 : json.getInt("category");
                this.use_expedition = json.isNull("use_expedition") ? 0 : json.getInt("use_expedition");
                this.use_dropship_flag = json.isNull("use_dropship_flag") ? 0 : json.getInt("use_dropship_flag");
                this.dropship_name = json.isNull("dropship_name") ? null : json.getString("dropship_name");
                this.dropship_phone = json.isNull("dropship_phone") ? null : json.getString("dropship_phone");
                this.payment_type = json.isNull("payment_type") ? 0 : json.getInt("payment_type");
                this.freight_charge = json.isNull("freight_charge") ? 0 : json.getInt("freight_charge");
                this.driver_flag = json.isNull("driver_flag") ? 0 : json.getInt("driver_flag");
                // Read before the driver check below, as in FROM_DETAIL.
                this.driver_assigned = json.isNull("driver_assigned") ? null : json.getString("driver_assigned");
                this.customer_username = json.isNull("customer_username") ? null : json.getString("customer_username");
                this.customer_name = json.isNull("customer_name") ? null : json.getString("customer_name");
                // Same guard as in FROM_DETAIL, but the Account gets 4 and no emergency number is
                // read in this mode.
                if(this.driver_assigned != null && !json.isNull("driver")) {
                    this.driver = new Account(json.getJSONObject("driver"), 4);
                }
                this.show_qr = json.isNull("show_qr") ? null : json.getString("show_qr");
                this.partner_view_uid = json.isNull("partner_view_uid") ? null : json.getString("partner_view_uid");
                this.directions = json.isNull("directions") ? null : json.getString("directions");
                this.driver_done = json.isNull("driver_done") ? 0 : json.getInt("driver_done");
                this.driver_adjust_price = json.isNull("driver_adjust_price") ? 0 : json.getInt("driver_adjust_price");
                this.driver_adjust_note = json.isNull("driver_adjust_note") ? null : json.getString("driver_adjust_note");
                this.driver_icon = json.isNull("driver_icon") ? null : json.getString("driver_icon");
                this.driver_operator = json.isNull("driver_operator") ? null : json.getString("driver_operator");
                this.service_flag = json.isNull("service_flag") ? 0 : json.getInt("service_flag");
                this.partner_view_uid = json.isNull("partner_view_uid") ? null : json.getString("partner_view_uid");
                this.partner_name = json.isNull("partner_name") ? null : json.getString("partner_name");
                this.white_label_premium = json.isNull("white_label_premium") ? 0 : json.getInt("white_label_premium");
                this.courrier_type = json.isNull("courrier_type") ? 0 : json.getInt("courrier_type");
                this.rtc_voice_flag = json.isNull("rtc_voice_flag") ? 0 : json.getInt("rtc_voice_flag");
                // pickup_flag and use_pickup_flag are filled only in this mode.
                this.pickup_flag = json.isNull("pickup_flag") ? 0 : json.getInt("pickup_flag");
                this.use_pickup_flag = json.isNull("use_pickup_flag") ? 0 : json.getInt("use_pickup_flag");
                this.form_content_id = json.isNull("form_content_id") ? null : json.getString("form_content_id");
                this.form_driver_done_content_id = json.isNull("form_driver_done_content_id") ? null : json.getString("form_driver_done_content_id");
                this.end_date = json.isNull("end_date") ? null : json.getString("end_date");
                this.creation_date = json.isNull("creation_date") ? null : json.getString("creation_date");
                this.ppob_note = json.isNull("ppob_note") ? null : json.getString("ppob_note");
                // allow_admin_confirm_payment is filled only here; every other mode leaves it at
                // 0.
                this.allow_admin_confirm_payment = json.isNull("allow_admin_confirm_payment") ? 0 : json.getInt("allow_admin_confirm_payment");
                this.balance_withdraw_detail = json.isNull("balance_withdraw_detail") ? null : json.getString("balance_withdraw_detail");
                this.schedule_type = json.isNull("schedule_type") ? 0 : json.getInt("schedule_type");
            } catch(JSONException e) {
                e.printStackTrace();
            }
        } else if(item == Order.FROM_ACCOUNT_DRIVER_VIEW) {
            // Driver account view mode reads unique_id, order_no, the int total, creation_date,
            // customer_photo and currency_temp. It never reads currency itself, so that field
            // stays null.
            try{
                this.unique_id = json.isNull("unique_id") ? null : json.getString("unique_id");
                this.order_no = json.isNull("order_no") ? null : json.getString("order_no");
                this.total = json.isNull("total") ? 0 : json.getInt("total");
                this.creation_date = json.isNull("creation_date") ? null : json.getString("creation_date");
                this.customer_photo = json.isNull("customer_photo") ? null : json.getString("customer_photo");
                this.currency_temp = json.isNull("currency_temp") ? null : json.getString("currency_temp");
            }catch (JSONException e){
                e.printStackTrace();
            }
        } else if(item == Order.FROM_DRIVER_WAITING) {
            try{
                // Driver waiting list mode reads the shopping row fields except payment_text, plus
                // total_price, currency, customer_name and address.
                this.unique_id = json.isNull("unique_id") ? null : json.getString("unique_id");
                this.creation_date = json.isNull("creation_date") ? null : json.getString("creation_date");
                this.order_no = json.isNull("order_no") ? null : json.getString("order_no");
                this.order_status = json.isNull("order_status") ? 0 : json.getInt("order_status");
                this.supplier_icon = json.isNull("supplier_icon") ? null : json.getString("supplier_icon");
                this.supplier_name = json.isNull("supplier_name") ? null : json.getString("supplier_name");
                this.total_price = json.isNull("total_price") ? 0 : json.getLong("total_price");
                this.currency = json.isNull("currency") ? null : json.getString("currency");
                this.category = json.isNull("category") ? 0 : json.getInt("category");
                this.customer_name = json.isNull("customer_name") ? null : json.getString("customer_name");
                this.address = json.isNull("address") ? null : json.getString("address");
            }catch (JSONException e){
                e.printStackTrace();
            }
        } else if(item == Order.FROM_DRIVER_HISTORY) {
            try{
                // Driver history mode reads the same keys as FROM_DRIVER_WAITING minus
                // customer_name and address.
                this.unique_id = json.isNull("unique_id") ? null : json.getString("unique_id");
                this.creation_date = json.isNull("creation_date") ? null : json.getString("creation_date");
                this.order_no = json.isNull("order_no") ? null : json.getString("order_no");
                this.order_status = json.isNull("order_status") ? 0 : json.getInt("order_status");
                this.supplier_icon = json.isNull("supplier_icon") ? null : json.getString("supplier_icon");
                this.supplier_name = json.isNull("supplier_name") ? null : json.getString("supplier_name");
                this.total_price = json.isNull("total_price") ? 0 : json.getLong("total_price");
                this.currency = json.isNull("currency") ? null : json.getString("currency");
                this.category = json.isNull("category") ? 0 : json.getInt("category");
            }catch (JSONException e){
                e.printStackTrace();
            }
        } else if(item == Order.FROM_PAYMENT_INFO) {
            // Payment info mode reads order identity and status, the int amounts total, admin_fee
            // and total_payment, va_number, payment_api, the strings payment_title, payment_icon
            // and payment_method, and currency.
            try{
                this.unique_id = json.isNull("unique_id") ? null : json.getString("unique_id");
                this.order_no = json.isNull("order_no") ? null : json.getString("order_no");
                this.order_status = json.isNull("order_status") ? 0 : json.getInt("order_status");
                this.total = json.isNull("total") ? 0 : json.getInt("total");
                this.admin_fee = json.isNull("admin_fee") ? 0 : json.getInt("admin_fee");
                this.va_number = json.isNull("va_number") ? null : json.getString("va_number");
                // payment_api is an int field parsed from the server. Nothing here compares it
                // with the PAYMENT_API constant of the same name.
                this.payment_api = json.isNull("payment_api") ? 0 : json.getInt("payment_api");
                this.total_payment = json.isNull("total_payment") ? 0 : json.getInt("total_payment");
                this.payment_title = json.isNull("payment_title") ? null : json.getString("payment_title");
                this.payment_icon = json.isNull("payment_icon") ? null : json.getString("payment_icon");
                this.payment_method = json.isNull("payment_method") ? null : json.getString("payment_method");
                this.currency = json.isNull("currency") ? null : json.getString("currency");
            }catch (JSONException e){
                e.printStackTrace();
            }
        } else if(item == Order.FROM_TRANSACTION_SUCCESS) {
            try{
                // Transaction success mode holds only category and cnt; every other field stays at
                // its default.
                this.category = json.isNull("category") ? 0 : json.getInt("category");
                this.cnt = json.isNull("cnt") ? 0 : json.getInt("cnt");
            }catch (JSONException e){
                e.printStackTrace();
            }
        }
    }

    /**
     * Builds one Order per array element in FROM_ACCOUNT_SHOPPING mode. For an element that is not
     * an object, getJSONObject throws, that element is skipped and the loop goes on, so the list
     * can be shorter than the array. An empty array gives an empty list, not null.
     */
    public static ArrayList<Order> fromJsonAccountShopping(JSONArray jsonObject) {
        ArrayList<Order> orders = new ArrayList<>();
        for (int i = 0; i < jsonObject.length(); i++) {
            try {
                // The constructor swallows its own parse errors, so an object with a bad field is
                // still added, partly filled.
                orders.add(new Order(jsonObject.getJSONObject(i), Order.FROM_ACCOUNT_SHOPPING));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return orders;
    }

    /**
     * Same loop as fromJsonAccountShopping, in FROM_DRIVER_WAITING mode, into a new list.
     */
    public static ArrayList<Order> fromJsonDriverWaiting(JSONArray jsonObject) {
        ArrayList<Order> orders = new ArrayList<>();
        for (int i = 0; i < jsonObject.length(); i++) {
            try {
                orders.add(new Order(jsonObject.getJSONObject(i), Order.FROM_DRIVER_WAITING));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return orders;
    }

    /**
     * Same loop in FROM_DRIVER_HISTORY mode, into a new list.
     */
    public static ArrayList<Order> fromJsonDriverHistory(JSONArray jsonObject) {
        ArrayList<Order> orders = new ArrayList<>();
        for (int i = 0; i < jsonObject.length(); i++) {
            try {
                orders.add(new Order(jsonObject.getJSONObject(i), Order.FROM_DRIVER_HISTORY));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return orders;
    }

    /**
     * Same loop in FROM_ACCOUNT_SALES mode, into a new list.
     */
    public static ArrayList<Order> fromJsonAccountSales(JSONArray jsonObject) {
        ArrayList<Order> orders = new ArrayList<>();
        for (int i = 0; i < jsonObject.length(); i++) {
            try {
                orders.add(new Order(jsonObject.getJSONObject(i), Order.FROM_ACCOUNT_SALES));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return orders;
    }

    /**
     * Appends to the caller's list instead of creating one, and returns that same list, so calls
     * with successive arrays pile up. A list of 10 plus an array of 5 objects ends at 15 entries.
     * orders must not be null when the array has an object element, or add throws a
     * NullPointerException.
     */
    public static ArrayList<Order> fromJsonAccountSalesAdmin(JSONArray jsonObject, ArrayList<Order> orders) {
        for (int i = 0; i < jsonObject.length(); i++) {
            try {
                orders.add(new Order(jsonObject.getJSONObject(i), Order.FROM_ACCOUNT_SALES));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return orders;
    }

    /**
     * Same loop in FROM_ACCOUNT_DRIVER_VIEW mode, into a new list.
     */
    public static ArrayList<Order> fromJsonAccountDriverView(JSONArray jsonObject) {
        ArrayList<Order> orders = new ArrayList<>();
        for (int i = 0; i < jsonObject.length(); i++) {
            try {
                orders.add(new Order(jsonObject.getJSONObject(i), Order.FROM_ACCOUNT_DRIVER_VIEW));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return orders;
    }

    /**
     * Same loop in FROM_TRANSACTION_SUCCESS mode; each resulting Order carries only category and
     * cnt.
     */
    public static ArrayList<Order> fromJsonTransactionSuccess(JSONArray jsonObject) {
        ArrayList<Order> orders = new ArrayList<>();
        for (int i = 0; i < jsonObject.length(); i++) {
            try {
                orders.add(new Order(jsonObject.getJSONObject(i), Order.FROM_TRANSACTION_SUCCESS));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return orders;
    }

    /**
     * order_status defaults to 0 when its key is missing, the value of STATUS_NEW. So parsing
     * cannot tell a missing status from a new one, and modes that never read order_status also
     * report 0.
     */
    public static final int STATUS_NEW = 0;
    public static final int STATUS_WAITING_PAYMENT = 1;
    public static final int STATUS_ACCEPTED_PAYMENT = 2;
    public static final int STATUS_SEND =3;
    public static final int STATUS_RECEIVE = 4;
    /**
     * STATUS_REVIEW_NEED_REVIEW and STATUS_WITHDRAW_PENDING share the value 1 with
     * STATUS_WAITING_PAYMENT. A bare 1 only gets its meaning from the field it is compared with.
     */
    public static final int STATUS_REVIEW_NEED_REVIEW = 1;
    public static final int STATUS_REJECTED = -1;
    public static final int STATUS_CANCELED = -2;
    public static final int STATUS_CANCEL = -3;
    public static final int STATUS_NOT_ACCEPTED = -4;
    /**
     * STATUS_PROCESS_PAYMENT is negative like the rejected and canceled codes, so a range test
     * such as order_status < 0 matches all five negative constants.
     */
    public static final int STATUS_PROCESS_PAYMENT = -99;

    /**
     * category defaults to 0, the value of CATEGORY_PRODUCT. An Order from a mode that never reads
     * category, or with the key missing, compares equal to CATEGORY_PRODUCT.
     */
    public static final int CATEGORY_PRODUCT = 0;
    public static final int CATEGORY_SERVICE = 1;
    public static final int CATEGORY_COURRIER = 2;
    public static final int CATEGORY_PRODUCT_COURRIER = 3;
    public static final int CATEGORY_TOPUP = 4;
    public static final int CATEGORY_WITHDRAW = 5;
    public static final int CATEGORY_PPOB = 6;
    public static final int CATEGORY_PPOB_SYSTEM = 7;

    public static  final int STATUS_WITHDRAW_PENDING = 1;

    /**
     * Each TAG_ constant holds the same key string the constructor passes as a literal. Editing a
     * constant alone does not change which key is parsed, so both must change together.
     */
    private static final String TAG_UNIQUE_ID = "unique_id";
    public String unique_id = null;

    private static final String TAG_LINES = "lines";
    /**
     * Filled only by FROM_DETAIL and FROM_DETAIL_SELL; null in every other mode and when the key
     * is absent or null.
     */
    public ArrayList<OrderLine> lines = null;

    private static final String TAG_SUBTOTAL = "subtotal";
    /**
     * subtotal is read with getLong, and only in FROM_DETAIL and FROM_DETAIL_SELL.
     */
    public long subtotal = 0;

    private static final String TAG_TOTAL_PRICE = "total_price";
    /**
     * Read as long in eight of the fourteen modes. FROM_ACCOUNT_SALES, FROM_ACCOUNT_DRIVER_VIEW
     * and FROM_PAYMENT_INFO fill the int total instead.
     */
    public long total_price = 0;

    private static final String TAG_ORDER_NO = "order_no";
    public String order_no = null;

    private static final String TAG_ORDER_STATUS = "order_status";
    public int order_status = 0;

    private static final String TAG_SUPPLIER_ICON = "supplier_icon";
    public String supplier_icon = null;

    private static final String TAG_SUPPLIER_NAME = "supplier_name";
    public String supplier_name = null;

    private static final String TAG_CURRENCY = "currency";
    public String currency = null;

    private static final String TAG_CUSTOMER_NAME = "customer_name";
    public String customer_name = null;

    private static final String TAG_CATEGORY = "category";
    public int category = 0;

    private static final String TAG_TOTAL = "total";
    /**
     * int counterpart of total_price, set by FROM_ACCOUNT_SALES, FROM_ACCOUNT_DRIVER_VIEW and
     * FROM_PAYMENT_INFO.
     */
    public int total = 0;

    private static final String TAG_BCA_ACCOUNT_NUMBER = "bca_account_number";
    /**
     * bca_account_number and bca_account_name are filled only by FROM_CHECKOUT and
     * FROM_CHECK_PAYMENT.
     */
    public String bca_account_number = null;

    private static final String TAG_BCA_ACCOUNT_NAME = "bca_account_name";
    public String bca_account_name = null;

    private static final String TAG_REJECT_DATE = "reject_date";
    public String reject_date = null;

    private static final String TAG_CONFIRMATION_CODE = "confirmation_code";
    /**
     * Filled by FROM_CHECKOUT, FROM_DETAIL_PAYMENT and FROM_CHECK_PAYMENT; 0 when the key is
     * absent or null.
     */
    public int confirmation_code = 0;

    private static final String TAG_REJECT_DAY = "reject_day";
    public int reject_day = 0;

    private static final String TAG_TOTAL_ITEM = "total_item";
    public int total_item = 0;

    private static final String TAG_FREIGHT_CHARGE = "freight_charge";
    /**
     * Filled by FROM_DETAIL_PAYMENT, FROM_DETAIL and FROM_DETAIL_SELL.
     */
    public int freight_charge = 0;

    private static final String TAG_PAYMENT_TYPE = "payment_type";
    /**
     * Set by FROM_DETAIL_PAYMENT, FROM_CHECK_PAYMENT, FROM_DETAIL and FROM_DETAIL_SELL. Its
     * default 0 equals PAYMENT_JJ, so a missing payment_type cannot be told apart from that code
     * after parsing.
     */
    public int payment_type = 0;

    private static final String TAG_USE_DROPSHIP_FLAG = "use_dropship_flag";
    public static final int USE_DROPSHIP_NO  = 0;
    public static final int USE_DROPSHIP_YES = 1;
    /**
     * The default 0 equals USE_DROPSHIP_NO. The two detail modes read dropship_name and
     * dropship_phone whatever this flag holds.
     */
    public int use_dropship_flag = 0;

    private static final String TAG_DROPSHIP_NAME = "dropship_name";
    public String dropship_name = null;

    private static final String TAG_DROPSHIP_PHONE = "dropship_phone";
    public String dropship_phone = null;

    private static final String TAG_USE_EXPEDITION = "use_expedition";
    public static final int USE_EXPEDITION_NO  = 0;
    public static final int USE_EXPEDITION_YES = 1;
    /**
     * The default 0 equals USE_EXPEDITION_NO. The expedition, service and waybill strings are read
     * independently of this flag.
     */
    public int use_expedition = 0;

    private static final String TAG_USE_CONFIRMATION_CODE = "use_confirmation_code";
    public static final int USE_CONFIRMATION_CODE_NO = 0;
    public static final int USE_CONFIRMATION_CODE_YES = 1;
    public int use_confirmation_code = 0;

    private static final String TAG_DISCOUNT = "discount";
    /**
     * discount, discount_cashback and discount_code are filled only by FROM_DETAIL_PAYMENT.
     */
    public int discount = 0;

    private static final String TAG_DISCOUNT_CASHBACK = "discount_cashback";
    public int discount_cashback = 0;

    private static final String TAG_DISCOUNT_CODE = "discount_code";
    public String discount_code = null;

    private static final String TAG_DRIVER_ADJUST_PRICE = "driver_adjust_price";
    /**
     * Filled by FROM_DETAIL_PAYMENT, FROM_DETAIL and FROM_DETAIL_SELL, while driver_adjust_flag is
     * read only in FROM_DETAIL.
     */
    public int driver_adjust_price = 0;

    private static final String TAG_PAYMENT_SELLER_NOTE = "payment_seller_note";
    public String payment_seller_note = null;

    private static final String TAG_WHITE_LABEL_PREMIUM = "white_label_premium";
    /**
     * Filled by FROM_CHECK_PAYMENT, FROM_DETAIL and FROM_DETAIL_SELL.
     */
    public int white_label_premium = 0;

    private static final String TAG_CHANGE_PAYMENT_FLAG = "change_payment_flag";
    public int change_payment_flag = 0;

    private static final String TAG_SUPPLIER_VIEW_UID = "supplier_view_uid";
    public String supplier_view_uid = null;

    private static final String TAG_PAYMENT_CONFIRM_METHOD = "payment_confirm_method";
    /**
     * Filled only by FROM_CHECK_PAYMENT and FROM_DETAIL.
     */
    public int payment_confirm_method = 0;

    private static final String TAG_PAYMENT_JJ = "payment_jj";
    public int payment_jj = 0;

    private static final String TAG_PAYMENT_SELLER = "payment_seller";
    public int payment_seller = 0;

    private static final String TAG_CUSTOMER_VIEW_UID = "customer_view_uid";
    public String customer_view_uid = null;

    private static final String TAG_NOTE = "note";
    public String note = null;

    private static final String TAG_WAYBILL = "waybill";
    public String waybill = null;

    private static final String TAG_PROVINCE_NAME = "province_name";
    public String province_name = null;

    private static final String TAG_CITY_NAME = "city_name";
    public String city_name = null;

    private static final String TAG_DISTRICT_NAME = "district_name";
    public String district_name = null;

    private static final String TAG_PHONE_NUMBER = "phone_number";
    public String phone_number = null;

    private static final String TAG_FULL_NAME = "full_name";
    public String full_name = null;

    private static final String TAG_SERVICE = "service";
    public String service = null;

    private static final String TAG_EXPEDITION = "expedition";
    public String expedition = null;

    private static final String TAG_ADDRESS = "address";
    public String address = null;

    private static final String TAG_REVIEW_FLAG = "review_flag";
    public int review_flag = 0;

    private static final String TAG_REJECT_NOTE = "reject_note";
    public String reject_note = null;

    private static final String TAG_BOOK_DATE = "book_date";
    public String book_date = null;

    private static final String TAG_HOUR = "hour";
    /**
     * Declared 0, but the two detail modes store -1 for a missing key. Every other mode leaves it
     * at 0 because it never reads hour.
     */
    public int hour = 0;

    private static final String TAG_MINUTE = "minute";
    /**
     * Same rule as hour: -1 when missing in the detail modes, 0 elsewhere.
     */
    public int minute = 0;

    private static final String TAG_DRIVER_FLAG = "driver_flag";
    /**
     * Set in FROM_DETAIL, FROM_ACCOUNT_SALES and FROM_DETAIL_SELL; the default 0 equals DRIVER_NO.
     */
    public int driver_flag = 0;

    private static final String TAG_DRIVER_ASSIGNED = "driver_assigned";
    public String driver_assigned = null;

    private static final String TAG_CUSTOMER_USERNAME = "customer_username";
    public String customer_username = null;

    private static final String TAG_DRIVER_DRIVER_CANCEL = "driver_driver_cancel";
    public int driver_driver_cancel = 0;

    private static final String TAG_DRIVER_CUSTOMER_CANCEL = "driver_customer_cancel";
    public int driver_customer_cancel = 0;

    private static final String TAG_DRIVER = "driver";
    /**
     * Nested Account, built only in the two detail modes and only when driver_assigned and the
     * driver object are both present.
     */
    public Account driver = null;

    private static final String TAG_DRIVER_EMERGENCY_NUMBER = "driver_emergency_number";
    public String driver_emergency_number = null;

    private static final String TAG_CUSTOMER_IMAGE = "customer_image";
    public String customer_image = null;

    private static final String TAG_HIDE_ORDER_MESSAGE = "hide_order_message";
    public int hide_order_message = 0;

    private static final String TAG_DIRECTIONS = "directions";
    public String directions = null;

    private static final String TAG_PARTNER_VIEW_UID = "partner_view_uid";
    public String partner_view_uid = null;

    private static final String TAG_DRIVER_DONE = "driver_done";
    public int driver_done = 0;

    private static final String TAG_DRIVER_ADJUST_FLAG = "driver_adjust_flag";
    public int driver_adjust_flag = 0;

    private static final String TAG_TOTAL_ORDER = "total_order";
    public int total_order = 0;

    private static final String TAG_DRIVER_ADJUST_NOTE = "driver_adjust_note";
    public String driver_adjust_note = null;

    private static final String TAG_DRIVER_ICON = "driver_icon";
    public String driver_icon = null;

    private static final String TAG_DRIVER_OPERATOR = "driver_operator";
    /**
     * Fed from two keys: driver_operator in the detail modes and driver_operator_temp in
     * FROM_ACCOUNT_SALES.
     */
    public String driver_operator = null;

    private static final String TAG_SERVICE_FLAG = "service_flag";
    public int service_flag = 0;

    private static final String TAG_PAYMENT_TEXT = "payment_text";
    public String payment_text = null;

    private static final String TAG_COURRIER_TYPE = "courrier_type";
    public int courrier_type = 0;

    private static final String TAG_DRIVER_CANCEL_ORDER = "driver_cancel_order";
    public String driver_cancel_order = null;

    private static final String TAG_VA_NUMBER = "va_number";
    public String va_number = null;

    private static final String TAG_RTC_VOICE_FLAG = "rtc_voice_flag";
    public int rtc_voice_flag = 0;

    private static final String TAG_FORM_CONTENT_ID = "form_content_id";
    public String form_content_id = null;

    private static final String TAG_FORM_DRIVER_DONE_CONTENT_ID = "form_driver_done_content_id";
    public String form_driver_done_content_id = null;

    private static final String TAG_END_DATE = "end_date";
    public String end_date = null;

    private static final String TAG_CREATION_DATE = "creation_date";
    /**
     * Set by seven modes and kept as the raw server string; nothing here parses it as a date.
     */
    public String creation_date = null;

    private static final String TAG_PARTNER_NAME = "partner_name";
    public String partner_name = null;

    private static final String TAG_PARTNER_PHONE = "partner_phone";
    public String partner_phone = null;

    private static final String TAG_SHOW_QR = "show_qr";
    public String show_qr = null;

    private static final String TAG_PPOB_NOTE = "ppob_note";
    public String ppob_note = null;

    private static final String TAG_FORM_DRIVER_DONE_VIEW_UID = "form_driver_done_view_uid";
    public String form_driver_done_view_uid = null;

    private static final String TAG_DRIVER_TIP_FLAG = "driver_tip_flag";
    public int driver_tip_flag = 0;

    private static final String TAG_TEXT_DRIVER = "text_driver";
    public String text_driver = null;

    private static final String TAG_NUM_ORDER = "num_order";
    public int num_order = 0;

    private static final String TAG_CUSTOMER_CREATION_DATE = "customer_creation_date";
    public String customer_creation_date = null;

    private static final String TAG_CUSTOMER_VERIFIED_EMAIL = "customer_verified_email";
    public int customer_verified_email = 0;

    private static final String TAG_CUSTOMER_VERIFIED_PHONE = "customer_verified_phone";
    public int customer_verified_phone = 0;

    private static final String TAG_BALANCE_WITHDRAW_DETAIL = "balance_withdraw_detail";
    public String balance_withdraw_detail = null;

    private static final String TAG_SCHEDULE_TYPE = "schedule_type";
    /**
     * Filled by FROM_DETAIL, FROM_ACCOUNT_SALES and FROM_DETAIL_SELL.
     */
    public int schedule_type = 0;

    private static final String TAG_WITHDRAWAL_FLAG = "withdrawal_flag";
    /**
     * Only FROM_DETAIL_SELL reads it, and FROM_DETAIL reads review_flag in its place.
     */
    public int withdrawal_flag = 0;

    private static final String TAG_PAYMENT_API = "payment_api";
    /**
     * payment_api, admin_fee, payment_method, payment_title, total_payment and payment_icon are
     * filled only by FROM_PAYMENT_INFO.
     */
    public int payment_api = 0;

    private static final String TAG_ADMIN_FEE = "admin_fee";
    public int admin_fee = 0;

    private static final String TAG_PAYMENT_METHOD = "payment_method";
    public String payment_method = null;

    private static final String TAG_PAYMENT_TITLE = "payment_title";
    public String payment_title = null;

    private static final String TAG_TOTAL_PAYMENT = "total_payment";
    public int total_payment = 0;

    private static final String TAG_PAYMENT_ICON = "payment_icon";
    public String payment_icon= null;

    private static final  String TAG_CURRENCY_TEMP = "currency_temp";
    /**
     * Set by FROM_ACCOUNT_SALES next to currency, and by FROM_ACCOUNT_DRIVER_VIEW in place of it.
     */
    public String currency_temp = null;

    /**
     * Has no field of its own; its key fills driver_operator in FROM_ACCOUNT_SALES.
     */
    private static final  String TAG_DRIVER_OPERATOR_TEMP = "driver_operator_temp";

    ///////////// Special tag for account driver view
    private static final String TAG_CUSTOMER_PHOTO = "customer_photo";
    /**
     * Stays null in every mode except FROM_ACCOUNT_DRIVER_VIEW.
     */
    public String customer_photo = null;

    ///////////// Special tag for Tracking
    private static final String TAG_TRACKS = "tracks";
    /**
     * Filled only by FROM_TRACK, in reverse of the JSON array order. It stays null when the tracks
     * key cannot be read as an array.
     */
    public ArrayList<Track> Tracks = null;

    private static final  String TAG_PICKUP_FLAG = "pickup_flag";
    /**
     * Both pickup fields keep 0 outside FROM_DETAIL_SELL.
     */
    public int pickup_flag = 0;

    private static final  String TAG_USE_PICKUP_FLAG = "use_pickup_flag";
    public int use_pickup_flag = 0;

    private static final String TAG_ALLOW_ADMIN_CONFIRM_PAYMENT = "allow_admin_confirm_payment";
    /**
     * 0 in every mode except FROM_DETAIL_SELL, whether the key is missing or the mode never reads
     * it.
     */
    public int allow_admin_confirm_payment = 0;

    private static final String TAG_CNT = "cnt";
    /**
     * Filled only by FROM_TRANSACTION_SUCCESS, together with category.
     */
    public int cnt = 0;

    /**
     * Values for the constructor's item argument; each fromJson helper passes one fixed code. A
     * value with no matching branch yields an Order with every field at its declared default.
     */
    public static final int FROM_CHECKOUT = 0;
    public static final int FROM_DETAIL_PAYMENT = 1;
    public static final int FROM_CHECK_PAYMENT = 2;
    public static final int FROM_ACCEPTED_PAYMENT = 3;
    public static final int FROM_DETAIL = 4;
    public static final int FROM_TRACK = 5;
    public static final int FROM_DETAIL_SELL = 6;
    public static final int FROM_ACCOUNT_SHOPPING = 7;
    public static final int FROM_ACCOUNT_SALES = 8;
    public static final int FROM_DRIVER = 9;
    public static final int FROM_ACCOUNT_DRIVER_VIEW = 10;
    public static final int FROM_DRIVER_WAITING = 11;
    public static final int FROM_DRIVER_HISTORY = 12;
    public static final int FROM_PAYMENT_INFO = 13;
    public static final int FROM_TRANSACTION_SUCCESS = 14;

    /**
     * Plain 0 and 1 pair, the same numbers as the USE_DROPSHIP, USE_EXPEDITION and
     * USE_CONFIRMATION_CODE pairs, so these flags are ordinary ints.
     */
    public static final int DRIVER_NO       = 0;
    public static final int DRIVER_YES      = 1;

    // Payment info
    public static final int PAYMENT_JJ      = 0;
    /**
     * Codes 0 to 4. payment_type defaults to 0, which matches PAYMENT_JJ, so a missing
     * payment_type compares equal to that code.
     */
    public static final int PAYMENT_SELLER  = 1;
    public static final int PAYMENT_DIRECT  = 2;
    public static final int PAYMENT_BALANCE = 3;
    public static final int PAYMENT_API     = 4;
}
