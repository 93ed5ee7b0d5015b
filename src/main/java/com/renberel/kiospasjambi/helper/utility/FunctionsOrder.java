/*
 * Maps integer order codes and category ids to localized text from the app's string resources, and
 * computes a compass bearing between two map points. Eight status methods accept the same ten
 * codes (0, 1 to 4, -1 to -4 and -99). They differ only in which resource family they read:
 * order_status_* or order_sell_status_*, each in plain, title, header and detail variants. Every
 * other code falls to that family's *_null string. The driver method reads its own codes 0 to 3
 * plus two flags and formats the merchant name into the text. The bearing method is the only
 * caller of the two private angle converters.
 */
package com.renberel.kiospasjambi.helper.utility;

import android.content.Context;

import com.google.android.gms.maps.model.LatLng;
import com.renberel.kiospasjambi.R;

/**
 * All members are static and keep no state, so methods can be called in any order from any
 * component holding a Context. Each lookup goes through context.getResources() on every call, so
 * the text follows that Context's current resource configuration, and a null Context fails with a
 * NullPointerException before any string is chosen.
 */
public class FunctionsOrder {

    /**
     * Returns the plain order_status_* string for a status code; for example 3 gives
     * order_status_supplier_send and -4 gives order_status_customer_not_received. The same ten
     * codes appear in all eight status methods here, so adding a code means adding a case to each
     * of them or the new code shows the *_null text.
     */
    public static String getOrderStatus(int status, Context context) {
        String text;
        // A switch on int matches exact values, so case order has no effect; here positive and
        // negative codes are interleaved pairwise.
        switch (status) {
            case 0:
                text = context.getResources().getString(R.string.order_status_waiting_supplier_confirmation);
                break;
            case -1:
                text = context.getResources().getString(R.string.order_status_supplier_rejected);
                break;
            case 1:
                text = context.getResources().getString(R.string.order_status_supplier_confirm);
                break;
            case -2:
                text = context.getResources().getString(R.string.order_status_customer_canceled);
                break;
            case 2:
                text = context.getResources().getString(R.string.order_status_customer_confirm);
                break;
            case -99:
                text = context.getResources().getString(R.string.order_status_customer_waiting_process_payment);
                break;
            case -3:
                text = context.getResources().getString(R.string.order_status_supplier_canceled);
                break;
            case 3:
                text = context.getResources().getString(R.string.order_status_supplier_send);
                break;
            case -4:
                text = context.getResources().getString(R.string.order_status_customer_not_received);
                break;
            case 4:
                text = context.getResources().getString(R.string.order_status_customer_received);
                break;
            // Any code outside the ten, including large or unused negatives such as 5 or -5, lands
            // here rather than throwing.
            default:
                text = context.getResources().getString(R.string.order_status_null);
                break;
        }
        return text;
    }

    /**
     * Same ten-code mapping as getOrderStatus, but reads the order_status_title_* family; 0 gives
     * order_status_title_waiting_supplier_confirmation and any unknown code gives
     * order_status_title_null.
     */
    public static String getOrderStatusTitle(int status, Context context) {
        String text;
        switch (status) {
            case 0:
                text = context.getResources().getString(R.string.order_status_title_waiting_supplier_confirmation);
                break;
            case -1:
                text = context.getResources().getString(R.string.order_status_title_supplier_rejected);
                break;
            case 1:
                text = context.getResources().getString(R.string.order_status_title_supplier_confirm);
                break;
            case -2:
                text = context.getResources().getString(R.string.order_status_title_customer_canceled);
                break;
            case 2:
                text = context.getResources().getString(R.string.order_status_title_customer_confirm);
                break;
            case -99:
                text = context.getResources().getString(R.string.order_status_title_customer_waiting_process_payment);
                break;
            case -3:
                text = context.getResources().getString(R.string.order_status_title_supplier_canceled);
                break;
            case 3:
                text = context.getResources().getString(R.string.order_status_title_supplier_send);
                break;
            case -4:
                text = context.getResources().getString(R.string.order_status_title_customer_not_received);
                break;
            case 4:
                text = context.getResources().getString(R.string.order_status_title_customer_received);
                break;
            default:
                text = context.getResources().getString(R.string.order_status_title_null);
                break;
        }
        return text;
    }

    /**
     * Same ten-code mapping, reading order_status_header_*. Its null resource,
     * order_status_header_null, is also the fallback text of getOrderStatusDriver.
     */
    public static String getOrderStatusHeader(int status, Context context) {
        String text;
        switch (status) {
            case 0:
                text = context.getResources().getString(R.string.order_status_header_waiting_supplier_confirmation);
                break;
            case -1:
                text = context.getResources().getString(R.string.order_status_header_supplier_rejected);
                break;
            case 1:
                text = context.getResources().getString(R.string.order_status_header_supplier_confirm);
                break;
            case -2:
                text = context.getResources().getString(R.string.order_status_header_customer_canceled);
                break;
            case 2:
                text = context.getResources().getString(R.string.order_status_header_customer_confirm);
                break;
            case -99:
                text = context.getResources().getString(R.string.order_status_header_customer_waiting_process_payment);
                break;
            case -3:
                text = context.getResources().getString(R.string.order_status_header_supplier_canceled);
                break;
            case 3:
                text = context.getResources().getString(R.string.order_status_header_supplier_send);
                break;
            case -4:
                text = context.getResources().getString(R.string.order_status_header_customer_not_received);
                break;
            case 4:
                text = context.getResources().getString(R.string.order_status_header_customer_received);
                break;
            default:
                text = context.getResources().getString(R.string.order_status_header_null);
                break;
        }
        return text;
    }

    /**
     * Uses its own status scale, 0 to 3, separate from the ten-code set above, and returns
     * resource text with merchantName formatted in. For example, status 0 with waitPickupOrder 1
     * gives the order_detail_driver_wait_process text; status 0 with waitPickupOrder 0 gives
     * order_detail_driver_go_to_origin. Status 2 with deliveryStatus 1 gives
     * order_detail_driver_work; any other deliveryStatus gives order_detail_driver_send.
     */
    public static String getOrderStatusDriver(int status, Context context, String merchantName, int deliveryStatus, int waitPickupOrder) {
        String text;
        switch (status) {
            case 0:
                // Only the exact value 1 selects the waiting text; 0, 2 or any other value falls
                // to the go-to-origin text.
                if (waitPickupOrder == 1) {
                    // The resource string is the format pattern and merchantName its single
                    // argument; if a pattern has no placeholder the extra argument is ignored
                    // without error, while a malformed pattern throws from String.format.
                    text = String.format(context.getResources().getString(R.string.order_detail_driver_wait_process), merchantName);
                } else {
                    text = String.format(context.getResources().getString(R.string.order_detail_driver_go_to_origin), merchantName);
                }
                break;
            case 1:
                text = String.format(context.getResources().getString(R.string.order_detail_driver_reach_origin), merchantName);
                break;
            case 2:
                // deliveryStatus is read only in this branch and waitPickupOrder only in the
                // status-0 branch, so for statuses 1 and 3 both flags have no effect.
                if (deliveryStatus==1) {
                    text = String.format(context.getResources().getString(R.string.order_detail_driver_work), merchantName);
                } else {
                    text = String.format(context.getResources().getString(R.string.order_detail_driver_send), merchantName);
                }
                break;
            case 3:
                text = String.format(context.getResources().getString(R.string.order_detail_driver_done), merchantName);
                break;
            default:
                // Negative or out-of-range driver codes reuse the header null text unformatted, so
                // merchantName does not appear in it.
                text = context.getResources().getString(R.string.order_status_header_null);
                break;
        }
        return text;
    }

    /**
     * Ten-code mapping into the order_sell_status_* family; for example -99 gives
     * order_sell_status_customer_waiting_process_payment and an unknown code gives
     * order_sell_status_null.
     */
    public static String getOrderSellStatus(int status, Context context) {
        String text;
        switch (status) {
            case 0:
                text = context.getResources().getString(R.string.order_sell_status_waiting_supplier_confirmation);
                break;
            case -1:
                text = context.getResources().getString(R.string.order_sell_status_supplier_rejected);
                break;
            case 1:
                text = context.getResources().getString(R.string.order_sell_status_supplier_confirm);
                break;
            case -2:
                text = context.getResources().getString(R.string.order_sell_status_customer_canceled);
                break;
            case 2:
                text = context.getResources().getString(R.string.order_sell_status_customer_confirm);
                break;
            case -99:
                text = context.getResources().getString(R.string.order_sell_status_customer_waiting_process_payment);
                break;
            case -3:
                text = context.getResources().getString(R.string.order_sell_status_supplier_canceled);
                break;
            case 3:
                text = context.getResources().getString(R.string.order_sell_status_supplier_send);
                break;
            case -4:
                text = context.getResources().getString(R.string.order_sell_status_customer_not_received);
                break;
            case 4:
                text = context.getResources().getString(R.string.order_sell_status_customer_received);
                break;
            default:
                text = context.getResources().getString(R.string.order_sell_status_null);
                break;
        }
        return text;
    }

    /**
     * Ten-code mapping into order_sell_status_title_*, parallel to getOrderStatusTitle but with
     * the sell-side resources.
     */
    public static String getOrderSellStatusTitle(int status, Context context) {
        String text;
        switch (status) {
            case 0:
                text = context.getResources().getString(R.string.order_sell_status_title_waiting_supplier_confirmation);
                break;
            case -1:
                text = context.getResources().getString(R.string.order_sell_status_title_supplier_rejected);
                break;
            case 1:
                text = context.getResources().getString(R.string.order_sell_status_title_supplier_confirm);
                break;
            case -2:
                text = context.getResources().getString(R.string.order_sell_status_title_customer_canceled);
                break;
            case 2:
                text = context.getResources().getString(R.string.order_sell_status_title_customer_confirm);
                break;
            case -99:
                text = context.getResources().getString(R.string.order_sell_status_title_customer_waiting_process_payment);
                break;
            case -3:
                text = context.getResources().getString(R.string.order_sell_status_title_supplier_canceled);
                break;
            case 3:
                text = context.getResources().getString(R.string.order_sell_status_title_supplier_send);
                break;
            case -4:
                text = context.getResources().getString(R.string.order_sell_status_title_customer_not_received);
                break;
            case 4:
                text = context.getResources().getString(R.string.order_sell_status_title_customer_received);
                break;
            default:
                text = context.getResources().getString(R.string.order_sell_status_title_null);
                break;
        }
        return text;
    }

    /**
     * Ten-code mapping into order_sell_status_header_*, with order_sell_status_header_null for
     * unknown codes.
     */
    public static String getOrderSellStatusHeader(int status, Context context) {
        String text;
        switch (status) {
            case 0:
                text = context.getResources().getString(R.string.order_sell_status_header_waiting_supplier_confirmation);
                break;
            case -1:
                text = context.getResources().getString(R.string.order_sell_status_header_supplier_rejected);
                break;
            case 1:
                text = context.getResources().getString(R.string.order_sell_status_header_supplier_confirm);
                break;
            case -2:
                text = context.getResources().getString(R.string.order_sell_status_header_customer_canceled);
                break;
            case 2:
                text = context.getResources().getString(R.string.order_sell_status_header_customer_confirm);
                break;
            case -99:
                text = context.getResources().getString(R.string.order_sell_status_header_customer_waiting_process_payment);
                break;
            case -3:
                text = context.getResources().getString(R.string.order_sell_status_header_supplier_canceled);
                break;
            case 3:
                text = context.getResources().getString(R.string.order_sell_status_header_supplier_send);
                break;
            case -4:
                text = context.getResources().getString(R.string.order_sell_status_header_customer_not_received);
                break;
            case 4:
                text = context.getResources().getString(R.string.order_sell_status_header_customer_received);
                break;
            default:
                text = context.getResources().getString(R.string.order_sell_status_header_null);
                break;
        }
        return text;
    }

    /**
     * Ten-code mapping into order_sell_status_detail_*, parallel to getOrderStatusDetail.
     */
    public static String getOrderSellStatusDetail(int status, Context context) {
        String text;
        switch (status) {
            case 0:
                text = context.getResources().getString(R.string.order_sell_status_detail_waiting_supplier_confirmation);
                break;
            case -1:
                text = context.getResources().getString(R.string.order_sell_status_detail_supplier_rejected);
                break;
            case 1:
                text = context.getResources().getString(R.string.order_sell_status_detail_supplier_confirm);
                break;
            case -2:
                text = context.getResources().getString(R.string.order_sell_status_detail_customer_canceled);
                break;
            case 2:
                text = context.getResources().getString(R.string.order_sell_status_detail_customer_confirm);
                break;
            case -99:
                text = context.getResources().getString(R.string.order_sell_status_detail_customer_waiting_process_payment);
                break;
            case -3:
                text = context.getResources().getString(R.string.order_sell_status_detail_supplier_canceled);
                break;
            case 3:
                text = context.getResources().getString(R.string.order_sell_status_detail_supplier_send);
                break;
            case -4:
                text = context.getResources().getString(R.string.order_sell_status_detail_customer_not_received);
                break;
            case 4:
                text = context.getResources().getString(R.string.order_sell_status_detail_customer_received);
                break;
            default:
                text = context.getResources().getString(R.string.order_sell_status_detail_null);
                break;
        }
        return text;
    }

    /**
     * Ten-code mapping into order_status_detail_*; for example -1 gives
     * order_status_detail_supplier_rejected.
     */
    public static String getOrderStatusDetail(int status, Context context) {
        String text;
        switch (status) {
            case 0:
                text = context.getResources().getString(R.string.order_status_detail_waiting_supplier_confirmation);
                break;
            case -1:
                text = context.getResources().getString(R.string.order_status_detail_supplier_rejected);
                break;
            case 1:
                text = context.getResources().getString(R.string.order_status_detail_supplier_confirm);
                break;
            case -2:
                text = context.getResources().getString(R.string.order_status_detail_customer_canceled);
                break;
            case 2:
                text = context.getResources().getString(R.string.order_status_detail_customer_confirm);
                break;
            case -99:
                text = context.getResources().getString(R.string.order_status_detail_customer_waiting_process_payment);
                break;
            case -3:
                text = context.getResources().getString(R.string.order_status_detail_supplier_canceled);
                break;
            case 3:
                text = context.getResources().getString(R.string.order_status_detail_supplier_send);
                break;
            case -4:
                text = context.getResources().getString(R.string.order_status_detail_customer_not_received);
                break;
            case 4:
                text = context.getResources().getString(R.string.order_status_detail_customer_received);
                break;
            default:
                text = context.getResources().getString(R.string.order_status_detail_null);
                break;
        }
        return text;
    }

    /**
     * Computes the initial great-circle bearing from latLng1 toward latLng2 in degrees, clockwise
     * from north, in the range -180 to 180 and not normalized to 0 to 360. From (0,0) to (0,1):
     * dLon is about 0.01745 rad, y is about 0.01745, x is 0, so atan2 gives pi/2 and the result is
     * 90 (east). From (0,0) to (1,0): y is 0, x is sin(1 degree) > 0, so the result is 0 (north).
     * From (0,0) to (0,-1) the result is -90 (west).
     */
    public static double getBearingBetweenTwoPoints(LatLng latLng1, LatLng latLng2) {

        double lat1 = degreesToRadians(latLng1.latitude);
        double long1 = degreesToRadians(latLng1.longitude);
        double lat2 = degreesToRadians(latLng2.latitude);
        double long2 = degreesToRadians(latLng2.longitude);
        // dLon is not wrapped into -pi to pi, but sin and cos repeat every 2 pi, so a 359-degree
        // difference across the antimeridian gives the same bearing as -1 degree.
        double dLon = (long2 - long1);
        double y = Math.sin(dLon) * Math.cos(lat2);
        // x and y are the north and east components of the direction at the starting point; their
        // ratio alone fixes the angle, so no Earth radius is needed.
        double x = Math.cos(lat1) * Math.sin(lat2) - Math.sin(lat1)
                * Math.cos(lat2) * Math.cos(dLon);
        // atan2 uses the signs of both y and x to pick the quadrant. For identical points both are
        // 0, and atan2(0, 0) returns 0, so the method reports a bearing of 0 instead of failing.
        double brng = Math.atan2(y, x);
        brng = radiansToDegrees(brng);
        return brng;
    }

    /**
     * Maps a category id 0 to 7 to its order_category_* string, for example 2 to
     * order_category_courrier and 7 to order_category_ppob. This scale is separate from the status
     * codes, and any other id gives order_category_null.
     */
    public static String getOrderCategory(int id, Context context) {
        String text;
        switch (id) {
            case 0:
                text = context.getResources().getString(R.string.order_category_product);
                break;
            case 1:
                text = context.getResources().getString(R.string.order_category_service);
                break;
            case 2:
                text = context.getResources().getString(R.string.order_category_courrier);
                break;
            case 3:
                text = context.getResources().getString(R.string.order_category_product_courrier);
                break;
            case 4:
                text = context.getResources().getString(R.string.order_category_topup);
                break;
            case 5:
                text = context.getResources().getString(R.string.order_category_withdraw);
                break;
            case 6:
                text = context.getResources().getString(R.string.order_category_digital);
                break;
            case 7:
                text = context.getResources().getString(R.string.order_category_ppob);
                break;
            default:
                text = context.getResources().getString(R.string.order_category_null);
                break;
        }
        return text;
    }

    /**
     * Scales by pi/180, so 180.0 becomes pi and 90.0 becomes about 1.5708.
     */
    private static double degreesToRadians(double degrees) {
        return degrees * Math.PI / 180.0;
    }

    /**
     * Inverse of degreesToRadians: pi/2 becomes 90.0 and -pi/2 becomes -90.0, which keeps the sign
     * that atan2 returned.
     */
    private static double radiansToDegrees(double radians) {
        return radians * 180.0 / Math.PI;
    }
}
