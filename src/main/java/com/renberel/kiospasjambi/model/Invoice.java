/*
 * Maps invoice JSON into one flat class that serves five shapes, picked by the from code: list
 * rows, full detail, line items, checkout and payment. Each shape reads its own set of keys, and
 * fields outside that set keep Java defaults (null or 0). The detail, checkout and payment shapes
 * read a lines array through fromJsonInvoiceLines. That method builds each line as an Invoice in
 * line-item mode, so line items reuse this class. fromJsonInvoice builds list rows from an array.
 */
package com.renberel.kiospasjambi.model;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Invoice {

    /**
     * These mode codes are passed as from to the constructor, and each one selects which keys are
     * read. A value outside 0 to 4 matches no branch and yields an object with every field at its
     * default.
     */
    public static final int VIEW_INVOICE = 0;
    public static final int DETAIL_INVOICE = 1;
    public static final int LINES_INVOICE = 2;
    public static final int CHECKOUT_INVOICE = 3;
    public static final int PAYMENT_INVOICE = 4;

    private static final String TAG_UNIQUE_ID = "unique_id";
    private static final String TAG_INVOICE_DATE = "invoice_date";
    private static final String TAG_DUE_DATE = "due_date";
    private static final String TAG_TITLE = "title";
    private static final String TAG_INVOICE_NO = "invoice_no";
    private static final String TAG_BILL_NAME = "bill_name";
    private static final String TAG_BILL_EMAIL = "bill_email";
    private static final String TAG_PAID_DATE = "paid_date";
    private static final String TAG_INVOICE_NUMBER = "invoice_number";
    private static final String TAG_PAYMENT_CODE = "payment_code";
    private static final String TAG_TRX_ID = "trx_id";
    private static final String TAG_API_NOTE = "api_note";
    private static final String TAG_CREATION_DATE = "creation_date";
    private static final String TAG_LAST_UPDATE_DATE = "last_update_date";
    private static final String TAG_TOTAL = "total";
    private static final String TAG_CONFIRMATION_ADMIN = "confirmation_admin";
    private static final String TAG_CONFIRMATION_CODE = "confirmation_code";
    private static final String TAG_WITHDRAWAL_FLAG = "withdrawal_flag";
    private static final String TAG_ORDER_STATUS = "order_status";
    private static final String TAG_PAYMENT_TYPE = "payment_type";
    private static final String TAG_PAYMENT_METHOD = "payment_method";
    private static final String TAG_ADMIN_FEE = "admin_fee";
    private static final String TAG_STATUS = "status";
    private static final String TAG_STATUS_TEXT = "status_text";
    private static final String TAG_APP_NAME = "app_name";
    private static final String TAG_APP_EMAIL = "app_email";
    private static final String TAG_DESCRIPTION = "description";
    private static final String TAG_PRICE = "price";
    private static final String TAG_QUANTITY = "quantity";
    private static final String TAG_LINES = "lines";
    private static final String TAG_CURRENCY = "currency";

    /**
     * The keys below are read only by the checkout and payment modes, and some by just one of
     * them.
     */
    private static final String TAG_PAYMENT_NAME = "payment_name";
    private static final String TAG_PAYMENT_ICON = "payment_icon";
    private static final String TAG_INFO_TEXT = "info_text";
    private static final String TAG_TOTAL_PAYMENT = "total_payment";
    private static final String TAG_PAYMENT_ACCOUNT_NAME = "payment_account_name";
    private static final String TAG_PAYMENT_INFO_TEXT = "payment_info_text"; //TAG PAYMENT_INFO_TEXT FOR PAYMENT_INVOICE MODE

    public String unique_id;
    public String invoice_date;
    public String due_date;
    public String title;
    public String invoice_no;
    public String bill_name;
    public String bill_email;
    /**
     * Every mode reads total with getLong, so amounts beyond int range are kept. A missing or null
     * key gives 0.
     */
    public long total;
    public int confirmation_code;
    public int confirmation_admin;
    public String paid_date;
    public int order_status;
    public String invoice_number;
    public int payment_method;
    public String payment_code;
    public String trx_id;
    public String api_note;
    public int admin_fee;
    public String creation_date, last_update_date;
    public int status;
    public String app_name, app_email, status_text;
    /**
     * Holds this invoice's line items, each parsed in LINES_INVOICE mode. Only the detail,
     * checkout and payment modes fill it. It stays null in the other modes, and also when parsing
     * fails before the lines step.
     */
    public ArrayList<Invoice> lines;
    public String description;
    /**
     * Set only in line-item mode. A line's total is read from JSON, not computed. So price 5000
     * with quantity 3 gives total 15000 only if the server sends that.
     */
    public long price, quantity;
    public int payment_type;
    public int withdrawal_flag;
    public String payment_name;
    public String payment_icon;
    public String info_text;
    public long total_payment;
    public String payment_account_name;
    public String payment_info_text;
    public String currency;

    /**
     * Every read is guarded by isNull, so a missing or JSON-null key gives null for text and 0 for
     * numbers instead of throwing. A JSONException, such as a non-numeric string under a number
     * key, is printed and ends that branch. Later fields then keep their defaults, while earlier
     * ones stay set.
     */
    public Invoice(JSONObject jsonObject, int from) {

        // List-row mode, used by fromJsonInvoice. It reads the header, billing, payment and status
        // fields, but not lines, app_name, app_email or currency.
        if(from == VIEW_INVOICE) {
            try {

                unique_id = jsonObject.isNull(TAG_UNIQUE_ID) ? null : jsonObject.getString(TAG_UNIQUE_ID);
                invoice_date = jsonObject.isNull(TAG_INVOICE_DATE) ? null : jsonObject.getString(TAG_INVOICE_DATE);
                due_date = jsonObject.isNull(TAG_DUE_DATE) ? null : jsonObject.getString(TAG_DUE_DATE);
                title = jsonObject.isNull(TAG_TITLE) ? null : jsonObject.getString(TAG_TITLE);
                invoice_no = jsonObject.isNull(TAG_INVOICE_NO) ? null : jsonObject.getString(TAG_INVOICE_NO);
                bill_name = jsonObject.isNull(TAG_BILL_NAME) ? null : jsonObject.getString(TAG_BILL_NAME);
                bill_email = jsonObject.isNull(TAG_BILL_EMAIL) ? null : jsonObject.getString(TAG_BILL_EMAIL);
                paid_date = jsonObject.isNull(TAG_PAID_DATE) ? null : jsonObject.getString(TAG_PAID_DATE);
                invoice_number = jsonObject.isNull(TAG_INVOICE_NUMBER) ? null : jsonObject.getString(TAG_INVOICE_NUMBER);
                payment_code = jsonObject.isNull(TAG_PAYMENT_CODE) ? null : jsonObject.getString(TAG_PAYMENT_CODE);
                trx_id = jsonObject.isNull(TAG_TRX_ID) ? null : jsonObject.getString(TAG_TRX_ID);
                api_note = jsonObject.isNull(TAG_API_NOTE) ? null : jsonObject.getString(TAG_API_NOTE);
                creation_date = jsonObject.isNull(TAG_CREATION_DATE) ? null : jsonObject.getString(TAG_CREATION_DATE);
                last_update_date = jsonObject.isNull(TAG_LAST_UPDATE_DATE) ? null : jsonObject.getString(TAG_LAST_UPDATE_DATE);
                total = jsonObject.isNull(TAG_TOTAL) ? 0 : jsonObject.getLong(TAG_TOTAL);;
                confirmation_admin = jsonObject.isNull(TAG_CONFIRMATION_ADMIN) ? 0 : jsonObject.getInt(TAG_CONFIRMATION_ADMIN);
                confirmation_code = jsonObject.isNull(TAG_CONFIRMATION_CODE) ? 0 : jsonObject.getInt(TAG_CONFIRMATION_CODE);
                order_status = jsonObject.isNull(TAG_ORDER_STATUS) ? 0 : jsonObject.getInt(TAG_ORDER_STATUS);
                payment_type = jsonObject.isNull(TAG_PAYMENT_TYPE) ? 0 : jsonObject.getInt(TAG_PAYMENT_TYPE);
                withdrawal_flag = jsonObject.isNull(TAG_WITHDRAWAL_FLAG) ? 0 : jsonObject.getInt(TAG_WITHDRAWAL_FLAG);
                payment_method = jsonObject.isNull(TAG_PAYMENT_METHOD) ? 0 : jsonObject.getInt(TAG_PAYMENT_METHOD);
                admin_fee = jsonObject.isNull(TAG_ADMIN_FEE) ? 0 : jsonObject.getInt(TAG_ADMIN_FEE);
                status = jsonObject.isNull(TAG_STATUS) ? 0 : jsonObject.getInt(TAG_STATUS);
                status_text = jsonObject.isNull(TAG_STATUS_TEXT) ? null : jsonObject.getString(TAG_STATUS_TEXT);

            } catch (JSONException e) {
                e.printStackTrace();
            }

        }else if(from == DETAIL_INVOICE) {
            // Detail mode reads every field that list-row mode reads, plus app_name, app_email and
            // currency, and then the lines.
            try {

                unique_id = jsonObject.isNull(TAG_UNIQUE_ID) ? null : jsonObject.getString(TAG_UNIQUE_ID);
                invoice_date = jsonObject.isNull(TAG_INVOICE_DATE) ? null : jsonObject.getString(TAG_INVOICE_DATE);
                due_date = jsonObject.isNull(TAG_DUE_DATE) ? null : jsonObject.getString(TAG_DUE_DATE);
                title = jsonObject.isNull(TAG_TITLE) ? null : jsonObject.getString(TAG_TITLE);
                invoice_no = jsonObject.isNull(TAG_INVOICE_NO) ? null : jsonObject.getString(TAG_INVOICE_NO);
                bill_name = jsonObject.isNull(TAG_BILL_NAME) ? null : jsonObject.getString(TAG_BILL_NAME);
                bill_email = jsonObject.isNull(TAG_BILL_EMAIL) ? null : jsonObject.getString(TAG_BILL_EMAIL);
                total = jsonObject.isNull(TAG_TOTAL) ? 0 : jsonObject.getLong(TAG_TOTAL);;
                confirmation_code = jsonObject.isNull(TAG_CONFIRMATION_CODE) ? 0 : jsonObject.getInt(TAG_CONFIRMATION_CODE);
                confirmation_admin = jsonObject.isNull(TAG_CONFIRMATION_ADMIN) ? 0 : jsonObject.getInt(TAG_CONFIRMATION_ADMIN);
                paid_date = jsonObject.isNull(TAG_PAID_DATE) ? null : jsonObject.getString(TAG_PAID_DATE);
                order_status = jsonObject.isNull(TAG_ORDER_STATUS) ? 0 : jsonObject.getInt(TAG_ORDER_STATUS);
                payment_type = jsonObject.isNull(TAG_PAYMENT_TYPE) ? 0 : jsonObject.getInt(TAG_PAYMENT_TYPE);
                withdrawal_flag = jsonObject.isNull(TAG_WITHDRAWAL_FLAG) ? 0 : jsonObject.getInt(TAG_WITHDRAWAL_FLAG);
                invoice_number = jsonObject.isNull(TAG_INVOICE_NUMBER) ? null : jsonObject.getString(TAG_INVOICE_NUMBER);
                payment_method = jsonObject.isNull(TAG_PAYMENT_METHOD) ? 0 : jsonObject.getInt(TAG_PAYMENT_METHOD);
                payment_code = jsonObject.isNull(TAG_PAYMENT_CODE) ? null : jsonObject.getString(TAG_PAYMENT_CODE);
                trx_id = jsonObject.isNull(TAG_TRX_ID) ? null : jsonObject.getString(TAG_TRX_ID);
                api_note = jsonObject.isNull(TAG_API_NOTE) ? null : jsonObject.getString(TAG_API_NOTE);
                admin_fee = jsonObject.isNull(TAG_ADMIN_FEE) ? 0 : jsonObject.getInt(TAG_ADMIN_FEE);
                creation_date = jsonObject.isNull(TAG_CREATION_DATE) ? null : jsonObject.getString(TAG_CREATION_DATE);
                last_update_date = jsonObject.isNull(TAG_LAST_UPDATE_DATE) ? null : jsonObject.getString(TAG_LAST_UPDATE_DATE);
                status = jsonObject.isNull(TAG_STATUS) ? 0 : jsonObject.getInt(TAG_STATUS);
                app_name = jsonObject.isNull(TAG_APP_NAME) ? null : jsonObject.getString(TAG_APP_NAME);
                app_email = jsonObject.isNull(TAG_APP_EMAIL) ? null : jsonObject.getString(TAG_APP_EMAIL);
                status_text = jsonObject.isNull(TAG_STATUS_TEXT) ? null : jsonObject.getString(TAG_STATUS_TEXT);
                currency = jsonObject.isNull(TAG_CURRENCY) ? null : jsonObject.getString(TAG_CURRENCY);

                // This read is not guarded by isNull. A missing or null lines key throws and is
                // printed, which leaves lines null while every field above is already set.
                lines = fromJsonInvoiceLines(jsonObject.getJSONArray(TAG_LINES));

            } catch (JSONException e) {
                e.printStackTrace();
            }

        }else if(from == LINES_INVOICE) {
            // Line-item mode, also reached through fromJsonInvoiceLines, reads one line's title,
            // description, price, quantity, total, status and dates. It reads no nested lines, so
            // nesting stops at one level.
            try {

                unique_id = jsonObject.isNull(TAG_UNIQUE_ID) ? null : jsonObject.getString(TAG_UNIQUE_ID);
                title = jsonObject.isNull(TAG_TITLE) ? null : jsonObject.getString(TAG_TITLE);
                description =jsonObject.isNull(TAG_DESCRIPTION) ? null : jsonObject.getString(TAG_DESCRIPTION);
                price = jsonObject.isNull(TAG_PRICE) ? 0 : jsonObject.getLong(TAG_PRICE);
                quantity = jsonObject.isNull(TAG_QUANTITY) ? 0 : jsonObject.getLong(TAG_QUANTITY);
                creation_date = jsonObject.isNull(TAG_CREATION_DATE) ? null : jsonObject.getString(TAG_CREATION_DATE);
                last_update_date = jsonObject.isNull(TAG_LAST_UPDATE_DATE) ? null : jsonObject.getString(TAG_LAST_UPDATE_DATE);
                status = jsonObject.isNull(TAG_STATUS) ? 0 : jsonObject.getInt(TAG_STATUS);
                total = jsonObject.isNull(TAG_TOTAL) ? 0 : jsonObject.getLong(TAG_TOTAL);

            } catch (JSONException e) {
                e.printStackTrace();
            }

        }else if(from == CHECKOUT_INVOICE) {
            // Checkout mode reads the totals, the payment choice, info_text and currency. It reads
            // no billing contact and no dates.
            try {

                unique_id = jsonObject.isNull(TAG_UNIQUE_ID) ? null : jsonObject.getString(TAG_UNIQUE_ID);
                invoice_no = jsonObject.isNull(TAG_INVOICE_NO) ? null : jsonObject.getString(TAG_INVOICE_NO);
                total = jsonObject.isNull(TAG_TOTAL) ? 0 : jsonObject.getLong(TAG_TOTAL);
                order_status = jsonObject.isNull(TAG_ORDER_STATUS) ? 0 : jsonObject.getInt(TAG_ORDER_STATUS);
                payment_method = jsonObject.isNull(TAG_PAYMENT_METHOD) ? 0 : jsonObject.getInt(TAG_PAYMENT_METHOD);
                payment_type = jsonObject.isNull(TAG_PAYMENT_TYPE) ? 0 : jsonObject.getInt(TAG_PAYMENT_TYPE);
                admin_fee = jsonObject.isNull(TAG_ADMIN_FEE) ? 0 : jsonObject.getInt(TAG_ADMIN_FEE);
                status = jsonObject.isNull(TAG_STATUS) ? 0 : jsonObject.getInt(TAG_STATUS);
                payment_name = jsonObject.isNull(TAG_PAYMENT_NAME) ? null : jsonObject.getString(TAG_PAYMENT_NAME);
                payment_icon = jsonObject.isNull(TAG_PAYMENT_ICON) ? null : jsonObject.getString(TAG_PAYMENT_ICON);
                info_text = jsonObject.isNull(TAG_INFO_TEXT) ? null : jsonObject.getString(TAG_INFO_TEXT);
                total_payment = jsonObject.isNull(TAG_TOTAL_PAYMENT) ? 0 : jsonObject.getLong(TAG_TOTAL_PAYMENT);
                currency = jsonObject.isNull(TAG_CURRENCY) ? null : jsonObject.getString(TAG_CURRENCY);

                // This read is unguarded, as in detail mode. Without a lines array, lines stays
                // null and the fields above are kept.
                lines = fromJsonInvoiceLines(jsonObject.getJSONArray(TAG_LINES));

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }else if(from == PAYMENT_INVOICE) {
            // Payment mode is like checkout mode but adds billing name and email, payment code,
            // account name, confirmation code and payment_info_text. It does not read info_text.
            try {

                unique_id = jsonObject.isNull(TAG_UNIQUE_ID) ? null : jsonObject.getString(TAG_UNIQUE_ID);
                invoice_no = jsonObject.isNull(TAG_INVOICE_NO) ? null : jsonObject.getString(TAG_INVOICE_NO);
                total = jsonObject.isNull(TAG_TOTAL) ? 0 : jsonObject.getLong(TAG_TOTAL);
                bill_name = jsonObject.isNull(TAG_BILL_NAME) ? null : jsonObject.getString(TAG_BILL_NAME);
                bill_email = jsonObject.isNull(TAG_BILL_EMAIL) ? null : jsonObject.getString(TAG_BILL_EMAIL);
                order_status = jsonObject.isNull(TAG_ORDER_STATUS) ? 0 : jsonObject.getInt(TAG_ORDER_STATUS);
                payment_method = jsonObject.isNull(TAG_PAYMENT_METHOD) ? 0 : jsonObject.getInt(TAG_PAYMENT_METHOD);
                payment_type = jsonObject.isNull(TAG_PAYMENT_TYPE) ? 0 : jsonObject.getInt(TAG_PAYMENT_TYPE);
                payment_code = jsonObject.isNull(TAG_PAYMENT_CODE) ? null : jsonObject.getString(TAG_PAYMENT_CODE);
                admin_fee = jsonObject.isNull(TAG_ADMIN_FEE) ? 0 : jsonObject.getInt(TAG_ADMIN_FEE);
                status = jsonObject.isNull(TAG_STATUS) ? 0 : jsonObject.getInt(TAG_STATUS);
                payment_name = jsonObject.isNull(TAG_PAYMENT_NAME) ? null : jsonObject.getString(TAG_PAYMENT_NAME);
                payment_account_name = jsonObject.isNull(TAG_PAYMENT_ACCOUNT_NAME) ? null : jsonObject.getString(TAG_PAYMENT_ACCOUNT_NAME);
                payment_icon = jsonObject.isNull(TAG_PAYMENT_ICON) ? null : jsonObject.getString(TAG_PAYMENT_ICON);
                payment_info_text = jsonObject.isNull(TAG_PAYMENT_INFO_TEXT) ? null : jsonObject.getString(TAG_PAYMENT_INFO_TEXT);
                total_payment = jsonObject.isNull(TAG_TOTAL_PAYMENT) ? 0 : jsonObject.getLong(TAG_TOTAL_PAYMENT);
                confirmation_code = jsonObject.isNull(TAG_CONFIRMATION_CODE) ? 0 : jsonObject.getInt(TAG_CONFIRMATION_CODE);
                currency = jsonObject.isNull(TAG_CURRENCY) ? null : jsonObject.getString(TAG_CURRENCY);

                // Lines are read last, so a missing lines array costs only the lines, and every
                // other payment field is already parsed.
                lines = fromJsonInvoiceLines(jsonObject.getJSONArray(TAG_LINES));

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Builds list-row invoices in array order. An element that is not an object is printed and
     * skipped, so the result can be shorter than the array. The array must not be null, since its
     * length is read.
     */
    public static ArrayList<Invoice> fromJsonInvoice(JSONArray jsonArray) {
        ArrayList<Invoice> invoices = new ArrayList<>();
        for (int x = 0; x < jsonArray.length(); x++) {
            try {
                JSONObject jsonObject = jsonArray.getJSONObject(x);
                Invoice invoice = new Invoice(jsonObject, VIEW_INVOICE);
                invoices.add(invoice);
            }catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return invoices;
    }

    /**
     * Builds the line items for the three modes that carry lines, with the same skip-on-error
     * rule. Each element is built in LINES_INVOICE mode, whatever the mode of the enclosing
     * invoice. An empty array gives an empty, non-null list.
     */
    public static ArrayList<Invoice> fromJsonInvoiceLines(JSONArray jsonArray) {
        ArrayList<Invoice> invoices = new ArrayList<>();
        for (int x = 0; x < jsonArray.length(); x++) {
            try {
                JSONObject jsonObject = jsonArray.getJSONObject(x);
                Invoice invoice = new Invoice(jsonObject, LINES_INVOICE);
                invoices.add(invoice);
            }catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return invoices;
    }
}
