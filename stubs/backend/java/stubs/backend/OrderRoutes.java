package stubs.backend;

import static stubs.backend.Store.put;

import org.json.JSONArray;
import org.json.JSONObject;

import java.text.SimpleDateFormat;
import java.util.Locale;

/**
 * Part of the backend stand-in: orders seen by their buyer and their seller (detail, cancel,
 * seller's accept / reject / waybill / done). Rows of the "orders" table (seed: order.json) keep
 * the keys of the app's order detail: unique_id, order_no, order_status, customer_view_uid,
 * partner_view_uid, supplier_view_uid, supplier_name, lines, subtotal, freight_charge, discount,
 * order_fee, total_price, currency, address fields, expedition, service, waybill, note,
 * reject_note, payment_type, paid (1 once paid), creation_date. The admin (admin_status above 0)
 * opens, accepts and rejects any order (order_sell_admin_*, order_view_detail with admin_flag 1).
 *
 * Status: 0 waiting for the seller, 1 accepted (waiting for the payment), 2 paid, 3 sent,
 * 4 received, -1 rejected by the seller, -2 cancelled by the buyer.
 */
final class OrderRoutes {
    private OrderRoutes() {
    }

    static void register(StubServer server) {
        server.route("order_view_detail", OrderRoutes::detail);
        server.route("order_cancel", OrderRoutes::cancel);
        server.route("order_sell_partner_done", OrderRoutes::sellDone);
        server.route("order_sell_partner_reject", OrderRoutes::sellReject);
        server.route("order_sell_partner_submit_waybill", OrderRoutes::sellWaybill);
        server.route("order_view_track", OrderRoutes::track);
        server.route("order_view_check_payment", OrderRoutes::checkPayment);
        server.route("order_change_payment", OrderRoutes::changePayment);
        server.route("order_confirm_payment", OrderRoutes::confirmPayment);
        server.route("payment_info", OrderRoutes::paymentInfo);
        server.route("order_give_complain", OrderRoutes::complain);
        server.route("order_upload_complain_image", call -> complainImage(call, false));
        server.route("order_sell_partner_give_complain", OrderRoutes::sellComplain);
        server.route("order_sell_partner_upload_complain_image", call -> complainImage(call, true));
        server.route("order_sell_get_driver", OrderRoutes::sellDrivers);
        server.route("order_sell_send_notification_driver", OrderRoutes::sellNotifyDriver);
        server.route("order_sell_get_driver_notification", OrderRoutes::sellDriverNotifications);
        server.route("order_give_review", OrderRoutes::review);
        server.route("order_upload_review_image", OrderRoutes::reviewImage);
        server.route("order_give_tip", OrderRoutes::giveTip);
        server.route("order_sell_partner_request_pickup", OrderRoutes::sellRequestPickup);
        server.route("order_driver_find", OrderRoutes::driverFind);
        server.route("account_check_order", OrderRoutes::checkOrder);
        server.route("order_sell_admin_done", call -> sellDone(call, adminOrder(call)));
        server.route("order_sell_admin_reject", call -> sellReject(call, adminOrder(call)));
        server.route("order_sell_admin_view_detail_payment", call -> detailPayment(adminOrder(call)));
        server.route("order_sell_partner_view_detail_payment", call -> detailPayment(own(call, true)));
        server.route("order_view_detail_payment", call -> detailPayment(own(call, false)));
        server.route("order_sell_partner_view_track", call -> trackOf(own(call, true)));
    }

    /** Whether no driver has the order (its driver_view_uid is absent, null or empty). */
    static boolean noDriver(JSONObject order) {
        return order.isNull("driver_view_uid") || order.optString("driver_view_uid").isEmpty();
    }

    /** The order's driver (a users row), or null when it has none. */
    static JSONObject driverOf(Store store, JSONObject order) {
        return noDriver(order) ? null : store.find("users", "view_uid", order.optString("driver_view_uid"));
    }

    /** The number of the order of this sequence number, as the app reads one (Constants.PATTERN_ORDER_NO): "JJ", today's yyMMdd and the number. */
    static String orderNo(int n) {
        return "JJ" + StubServer.now("yyMMdd") + n;
    }

    /** A new order of the buyer at the shop, waiting for the seller. */
    static JSONObject newOrder(Store store, JSONObject user, JSONObject shop, JSONObject address) {
        int n = store.newId();
        JSONObject order = new JSONObject();
        put(order, "unique_id", "ord-" + n);
        put(order, "order_no", orderNo(n));
        put(order, "order_status", 0);
        put(order, "category", 0);
        put(order, "creation_date", StubServer.now());
        put(order, "customer_view_uid", user.optString("view_uid"));
        put(order, "customer_name", user.optString("name"));
        put(order, "customer_username", user.optString("username"));
        put(order, "partner_view_uid", shop.opt("partner_view_uid"));
        put(order, "partner_name", shop.optString("name"));
        put(order, "supplier_view_uid", shop.optString("view_uid"));
        put(order, "supplier_name", shop.optString("name"));
        put(order, "supplier_icon", shop.optString("icon"));
        for (String f : new String[]{"full_name", "phone_number", "address", "province_name", "city_name", "district_name"}) {
            put(order, f, address.opt(f));
        }
        put(order, "driver_flag", 0);
        return order;
    }

    /**
     * Queues the order's push (MessageRoutes' "pushes", as helper/FirebaseMessagingService reads
     * them) to its buyer (category 4), seller (2) and driver (9), all but the user who made the change.
     */
    static void pushOrder(Store store, JSONObject order, String by, String message) {
        String[] fields = {"customer_view_uid", "partner_view_uid", "driver_view_uid"};
        int[] categories = {4, 2, 9};
        for (int i = 0; i < fields.length; i++) {
            if (!order.isNull(fields[i]) && !order.optString(fields[i]).isEmpty() && !order.optString(fields[i]).equals(by)) {
                pushTo(store, order, order.optString(fields[i]), categories[i], message);
            }
        }
    }

    /** Queues one order push of the category to the user; answers its data to add to. */
    static JSONObject pushTo(Store store, JSONObject order, String to, int category, String message) {
        JSONObject data = new JSONObject();
        put(data, "category", String.valueOf(category));
        put(data, "title", "Order " + order.optString("order_no"));
        put(data, "message", message);
        put(data, "view_uid", order.optString("unique_id"));
        put(data, "order_status", String.valueOf(order.optInt("order_status")));
        if (order.optInt("order_status") <= -1 && order.optInt("order_status") >= -3) {
            put(data, "cancel_flag", "1"); // rejected, cancelled by the buyer or by the driver
        }
        if (category == 2) {
            put(data, "partner_flag", "1");
        } else if (category == 9) {
            put(data, "driver_view_uid", to);
        }
        MessageRoutes.push(store, to, data);
        return data;
    }

    /**
     * The order, when the signed-in user is its buyer (or, as asked, its seller or its driver; a
     * driver whom a search offered the order while it has none, or whose waiting list shows it
     * (DriverRoutes.waitsFor), reads it too).
     */
    private static JSONObject own(StubServer.Call call, boolean seller) {
        JSONObject user = call.user();
        JSONObject order = call.store.find("orders", "unique_id", call.required("unique_id"));
        String field = seller ? "partner_view_uid"
                : "1".equals(call.param("driver_flag")) ? "driver_view_uid" : "customer_view_uid";
        boolean offered = order != null && field.equals("driver_view_uid") && noDriver(order)
                && (call.store.filter("driver_notifications", n -> order.optString("unique_id").equals(n.optString("order_unique_id"))
                && user.optString("view_uid").equals(n.optString("driver_view_uid"))).length() > 0
                || DriverRoutes.waitsFor(call, DriverRoutes.driverOf(call, user), order));
        if (order == null || !offered && !user.optString("view_uid").equals(order.optString(field))) {
            throw new StubServer.Fail("Order not found");
        }
        return order;
    }

    private static JSONObject price(String type, String label, String format, long price) {
        JSONObject p = new JSONObject();
        put(p, "type", type);
        put(p, "label", label);
        put(p, "format", format == null ? JSONObject.NULL : format);
        put(p, "price", price);
        return p;
    }

    /** The order as the detail screens read it, with its price lines computed from its lines. */
    static JSONObject view(JSONObject order, boolean seller) {
        JSONObject out = Store.copy(order);
        long subtotal = 0;
        JSONArray lines = order.optJSONArray("lines");
        JSONArray printProducts = new JSONArray();
        for (int i = 0; lines != null && i < lines.length(); i++) {
            JSONObject line = lines.optJSONObject(i);
            long lineTotal = line.optLong("price") * line.optInt("quantity");
            subtotal += lineTotal;
            JSONObject printProduct = new JSONObject();
            put(printProduct, "title", line.optString("title"));
            put(printProduct, "quantity", line.optInt("quantity"));
            put(printProduct, "price", String.valueOf(line.optLong("price")));
            put(printProduct, "total_line", String.valueOf(lineTotal));
            printProducts.put(printProduct);
        }
        long freight = order.optLong("freight_charge");
        long discount = order.optLong("discount");
        long fee = order.optLong("order_fee");
        // a driver's price change (driver_adjust_price, signed) comes on top of the order's total
        long adjust = order.optLong("driver_adjust_price");
        long total = subtotal + freight - discount + fee + adjust;
        put(out, "subtotal", subtotal);
        put(out, "total_order", total - adjust);
        put(out, "total_price", total);
        JSONArray prices = new JSONArray();
        prices.put(price("amount", "Subtotal", null, subtotal));
        if (freight > 0) {
            prices.put(price("amount", "Shipping", null, freight));
        }
        if (discount > 0) {
            prices.put(price("amount", "Discount", null, -discount));
        }
        if (fee > 0) {
            prices.put(price("amount", "Fee", null, fee));
        }
        if (adjust != 0) {
            prices.put(price("amount", "Adjustment", null, adjust));
        }
        prices.put(price("divider", null, null, 0));
        prices.put(price("amount", "Total", "bold", total));
        put(out, "prices", prices);
        if (seller) {
            put(out, "print_products", printProducts);
            JSONArray printPrices = new JSONArray();
            for (int i = 0; i < prices.length(); i++) {
                JSONObject p = prices.optJSONObject(i);
                if ("amount".equals(p.optString("type"))) {
                    JSONObject printPrice = new JSONObject();
                    put(printPrice, "label", p.optString("label"));
                    put(printPrice, "price", String.valueOf(p.optLong("price")));
                    printPrices.put(printPrice);
                }
            }
            put(out, "print_prices", printPrices);
            put(out, "use_pickup_flag", 1);
        }
        if (order.optInt("order_status") == 4 && order.optInt("reviewed") == 0) {
            put(out, "review_flag", 1);
        }
        put(out, "show_qr", showQr(order));
        return out;
    }

    /** The text of the order's QR code (show_qr), which app_check_qr_code recognises: its unique_id behind a prefix. */
    static String showQr(JSONObject order) {
        return "kiospasjambi-order:" + order.optString("unique_id");
    }

    private static Object detail(StubServer.Call call) {
        // the admin's sales open any order as its seller sees it (admin_flag 1)
        boolean admin = "1".equals(call.param("admin_flag"));
        boolean seller = admin || "1".equals(call.param("partner_flag"));
        JSONObject order = admin ? adminOrder(call) : own(call, seller);
        JSONObject out = new JSONObject();
        put(out, "order", withDriver(call.store, view(order, seller)));
        // the answers of a form sent with the order (form_submits), which the order detail shows
        JSONObject submit = call.store.find("form_submits", "order_unique_id", order.optString("unique_id"));
        put(out.optJSONObject("order"), "form_content_id", submit == null ? JSONObject.NULL : submit.optString("_id"));
        return out;
    }

    /** Gives a paid order's money back to its buyer. */
    private static void refund(Store store, JSONObject order) {
        if (order.optInt("paid") == 1) {
            JSONObject buyer = store.find("users", "view_uid", order.optString("customer_view_uid"));
            put(buyer, "balance", buyer.optLong("balance") + order.optLong("total_price"));
            put(order, "paid", 0);
        }
    }

    /** The buyer cancels an order that is not paid or not yet accepted. */
    private static Object cancel(StubServer.Call call) {
        JSONObject order = own(call, false);
        int status = order.optInt("order_status");
        if (status != 0 && status != 1) {
            throw new StubServer.Fail("This order can no longer be cancelled");
        }
        refund(call.store, order);
        put(order, "order_status", -2);
        pushOrder(call.store, order, call.user().optString("view_uid"), "The buyer cancelled the order");
        JSONObject out = new JSONObject();
        put(out, "order", view(order, false));
        return out;
    }

    /** The seller accepts a new order (paid already: it is ready to send) or closes a paid one without courier. */
    private static Object sellDone(StubServer.Call call) {
        return sellDone(call, own(call, true));
    }

    private static Object sellDone(StubServer.Call call, JSONObject order) {
        int status = order.optInt("order_status");
        if (status == 0) {
            put(order, "order_status", order.optInt("paid") == 1 ? 2 : 1);
        } else if (status == 2 && order.optInt("use_expedition") == 0) {
            put(order, "order_status", 3);
        } else {
            throw new StubServer.Fail("This order can not be marked done now");
        }
        pushOrder(call.store, order, call.user().optString("view_uid"), status == 0 ? "The order was accepted" : "The order was sent");
        return new JSONObject();
    }

    private static Object sellReject(StubServer.Call call) {
        return sellReject(call, own(call, true));
    }

    private static Object sellReject(StubServer.Call call, JSONObject order) {
        String note = call.required("note");
        int status = order.optInt("order_status");
        if (status != 0 && status != 1 && status != 2) {
            throw new StubServer.Fail("This order can no longer be rejected");
        }
        refund(call.store, order);
        put(order, "order_status", -1);
        put(order, "reject_note", note);
        pushOrder(call.store, order, call.user().optString("view_uid"), "The order was rejected: " + note);
        return new JSONObject();
    }

    /** The seller sends a paid order: its waybill number is stored and the order is sent. */
    private static Object sellWaybill(StubServer.Call call) {
        JSONObject order = own(call, true);
        String waybill = call.required("note");
        if (order.optInt("order_status") != 2) {
            throw new StubServer.Fail("Only a paid order can be sent");
        }
        if (!validWaybill(waybill)) {
            return invalidWaybill();
        }
        send(call, order, waybill, "Handed to " + order.optString("expedition") + " " + order.optString("service"));
        return new JSONObject();
    }

    /** A waybill number as the couriers write them. */
    private static boolean validWaybill(String waybill) {
        return waybill.matches("[A-Za-z0-9]{8,20}");
    }

    /** The refusal of a waybill number that the waybill screens read (error_code 23). */
    private static JSONObject invalidWaybill() {
        JSONObject out = new JSONObject();
        put(out, "error", true);
        put(out, "error_msg", "Invalid waybill");
        put(out, "error_code", 23);
        return out;
    }

    /** The order is sent with its waybill number; its history gets the step. */
    private static void send(StubServer.Call call, JSONObject order, String waybill, String step) {
        put(order, "waybill", waybill.toUpperCase());
        put(order, "order_status", 3);
        addTrack(order, step);
        pushOrder(call.store, order, call.user().optString("view_uid"), step);
    }

    /** Adds a step to the order's shipping history, dated now. */
    static void addTrack(JSONObject order, String description) {
        JSONArray tracks = order.optJSONArray("tracks");
        if (tracks == null) {
            tracks = new JSONArray();
            put(order, "tracks", tracks);
        }
        String now = StubServer.now();
        JSONObject track = new JSONObject();
        put(track, "manifest_description", description);
        put(track, "manifest_date", now.substring(0, 10));
        put(track, "manifest_time", now.substring(11));
        tracks.put(track);
    }

    /** The shipping history of a sent order. */
    private static Object track(StubServer.Call call) {
        return trackOf(own(call, "1".equals(call.param("partner_flag"))));
    }

    private static Object trackOf(JSONObject order) {
        if (order.isNull("waybill") || !order.has("waybill")) {
            throw new StubServer.Fail("This order has no waybill yet");
        }
        JSONObject out = new JSONObject();
        put(out, "waybill", order.optString("waybill"));
        put(out, "service", order.opt("service"));
        put(out, "expedition", order.opt("expedition"));
        put(out, "tracks", order.has("tracks") ? order.optJSONArray("tracks") : new JSONArray());
        JSONObject result = new JSONObject();
        put(result, "order", out);
        return result;
    }

    /** Keeps an uploaded picture (base64 "image", "image_type") and gives its file name. */
    static String storeImage(StubServer.Call call, String prefix) {
        return storeImage(call, prefix, java.util.Base64.getMimeDecoder().decode(call.required("image")));
    }

    /** Keeps a picture as prefix-N.type ("image_type", jpg when none) and gives its file name. */
    static String storeImage(StubServer.Call call, String prefix, byte[] data) {
        String name = prefix + "-" + call.store.newId() + "." + (call.param("image_type").isEmpty() ? "jpg" : call.param("image_type"));
        call.store.putFile(name, data);
        return name;
    }

    /** The buyer complains about a sent order: it stands as not received until the seller answers. */
    private static Object complain(StubServer.Call call) {
        JSONObject order = own(call, false);
        String note = call.required("note");
        int status = order.optInt("order_status");
        if (status != 3 && status != 4) {
            throw new StubServer.Fail("Only a sent order can get a complaint");
        }
        JSONObject out = addComplaint(call, order, "customer", note);
        put(order, "order_status", -4);
        pushOrder(call.store, order, call.user().optString("view_uid"), "The buyer complained: " + note);
        return out;
    }

    /** The seller complains about a sent (or disputed) order; the complaint waits for the admin. */
    private static Object sellComplain(StubServer.Call call) {
        JSONObject order = own(call, true);
        String note = call.required("note");
        int status = order.optInt("order_status");
        if (status != 3 && status != 4 && status != -4) {
            throw new StubServer.Fail("Only a sent order can get a complaint");
        }
        JSONObject out = addComplaint(call, order, "seller", note);
        put(order, "seller_complain", 1);
        return out;
    }

    /** Keeps a complaint about the order from its "customer" or "seller"; answers its view_uid. */
    private static JSONObject addComplaint(StubServer.Call call, JSONObject order, String from, String note) {
        JSONObject complaint = new JSONObject();
        put(complaint, "view_uid", "complain-" + call.store.newId());
        put(complaint, "order_unique_id", order.optString("unique_id"));
        put(complaint, "from", from);
        put(complaint, "note", note);
        put(complaint, "images", new JSONArray());
        call.store.insert("complaints", complaint);
        JSONObject out = new JSONObject();
        put(out, "view_uid", complaint.optString("view_uid"));
        return out;
    }

    /** A picture of a complaint, sent by the order's buyer or (seller) its seller. */
    private static Object complainImage(StubServer.Call call, boolean seller) {
        own(call, seller);
        JSONObject complaint = call.store.find("complaints", "view_uid", call.required("view_uid"));
        if (complaint == null) {
            throw new StubServer.Fail("Complaint not found");
        }
        complaint.optJSONArray("images").put(storeImage(call, "complain"));
        return new JSONObject();
    }

    /** The buyer rates a sent or received order: one review a line's item (the item screens show them). */
    private static Object review(StubServer.Call call) {
        JSONObject user = call.user();
        JSONObject order = own(call, false);
        int rating = Integer.parseInt(call.param("rating").isEmpty() ? "0" : call.param("rating"));
        if (rating < 1 || rating > 5) {
            throw new StubServer.Fail("Give 1 to 5 stars");
        }
        if (order.optInt("order_status") != 3 && order.optInt("order_status") != 4) {
            throw new StubServer.Fail("Only a sent or received order can be reviewed");
        }
        if (order.optInt("reviewed") == 1) {
            throw new StubServer.Fail("This order has been reviewed");
        }
        JSONArray lines = order.optJSONArray("lines");
        for (int i = 0; lines != null && i < lines.length(); i++) {
            JSONObject line = lines.optJSONObject(i);
            JSONObject review = new JSONObject();
            put(review, "item_view_uid", line.optString("list_id", line.optString("title")));
            put(review, "order_unique_id", order.optString("unique_id"));
            put(review, "user_id", user.optInt("id"));
            put(review, "name", user.optString("name"));
            put(review, "rating", rating);
            put(review, "comment", call.param("note"));
            call.store.insert("reviews", review);
        }
        put(order, "reviewed", 1);
        put(order, "review_flag", 0);
        return new JSONObject();
    }

    /** A review picture: the order's reviews show it (image, image2 … by position). */
    private static Object reviewImage(StubServer.Call call) {
        JSONObject order = own(call, false);
        String name = storeImage(call, "review");
        int position = Integer.parseInt(call.param("position").isEmpty() ? "0" : call.param("position"));
        String field = position == 0 ? "image" : "image" + (position + 1);
        JSONArray reviews = call.store.filter("reviews", r -> order.optString("unique_id").equals(r.optString("order_unique_id")));
        if (reviews.length() == 0) {
            throw new StubServer.Fail("Review the order first");
        }
        for (int i = 0; i < reviews.length(); i++) {
            put(reviews.optJSONObject(i), field, name);
        }
        return new JSONObject();
    }

    private static JSONObject unpaid(StubServer.Call call) {
        JSONObject order = own(call, false);
        if (order.optInt("order_status") != 1 || order.optInt("paid") == 1) {
            throw new StubServer.Fail("This order is not waiting for its payment");
        }
        return order;
    }

    /** What to pay for an order the seller accepted: the amount, the bank account and the deadline. */
    private static Object checkPayment(StubServer.Call call) {
        JSONObject order = unpaid(call);
        JSONObject payment = call.store.find("payment_types", "id", order.optInt("payment_type"));
        JSONObject out = new JSONObject();
        put(out, "unique_id", order.optString("unique_id"));
        put(out, "total_price", order.optLong("total_price"));
        put(out, "currency", order.optString("currency", "Rp"));
        put(out, "category", order.optInt("category"));
        // 0: paid to the platform's bank account (the app's "JJ" payment)
        put(out, "payment_type", 0);
        put(out, "bca_account_number", payment == null ? JSONObject.NULL : payment.opt("bca_account_number"));
        put(out, "bca_account_name", payment == null ? JSONObject.NULL : payment.opt("bca_account_name"));
        put(out, "reject_day", 2);
        put(out, "reject_date", java.time.LocalDate.parse(order.optString("creation_date").substring(0, 10)).plusDays(2).toString());
        put(out, "supplier_name", order.optString("supplier_name"));
        put(out, "supplier_view_uid", order.optString("supplier_view_uid"));
        put(out, "change_payment_flag", 1);
        put(out, "payment_confirm_method", 1);
        put(out, "payment_jj", 1);
        put(out, "payment_seller", 0);
        JSONObject result = new JSONObject();
        put(result, "order", out);
        return result;
    }

    /** Pays the order another way; the balance pays it at once. */
    private static Object changePayment(StubServer.Call call) {
        JSONObject user = call.user();
        JSONObject order = unpaid(call);
        JSONObject payment = CartRoutes.payment(call.store, call.required("payment_type"));
        put(order, "payment_type", payment.optInt("id"));
        put(order, "payment_title", payment.optString("title"));
        if (CartRoutes.pay(call.store, user, payment, order.optLong("total_price"))) {
            put(order, "paid", 1);
            put(order, "order_status", 2);
            pushOrder(call.store, order, user.optString("view_uid"), "The order was paid");
        }
        return new JSONObject();
    }

    /** The buyer says the transfer is made (its proof went to the admin): the payment is checked now. */
    private static Object confirmPayment(StubServer.Call call) {
        JSONObject order = unpaid(call);
        put(order, "order_status", -99);
        put(order, "payment_confirmed", 1);
        pushOrder(call.store, order, call.user().optString("view_uid"), "The payment is being checked");
        return new JSONObject();
    }

    /** How an order is paid (success/data answer, read by the payment info screen). */
    private static Object paymentInfo(StubServer.Call call) {
        JSONObject order = own(call, false);
        JSONObject payment = call.store.find("payment_types", "id", order.optInt("payment_type"));
        JSONObject data = new JSONObject();
        put(data, "unique_id", order.optString("unique_id"));
        put(data, "order_no", order.optString("order_no"));
        put(data, "order_status", order.optInt("order_status"));
        put(data, "total", order.optLong("total_price"));
        put(data, "admin_fee", 0);
        put(data, "total_payment", order.optLong("total_price"));
        put(data, "payment_api", 0);
        put(data, "va_number", payment == null ? JSONObject.NULL : payment.opt("bca_account_number"));
        put(data, "payment_title", payment == null ? JSONObject.NULL : payment.optString("title"));
        put(data, "payment_icon", payment == null ? JSONObject.NULL : payment.optString("icon"));
        put(data, "payment_method", payment == null ? JSONObject.NULL : payment.optString("detail"));
        put(data, "currency", order.optString("currency", "Rp"));
        JSONObject out = new JSONObject();
        put(out, "success", true);
        put(out, "data", data);
        return out;
    }

    private static JSONObject refusal(String message) {
        JSONObject out = new JSONObject();
        put(out, "success", false);
        put(out, "message", message);
        return out;
    }

    /** The seller's order that "order_header_uid" names; it must want a driver and have none. */
    private static JSONObject driverOrder(StubServer.Call call) {
        JSONObject user = call.user();
        JSONObject order = call.store.find("orders", "unique_id", call.required("order_header_uid"));
        if (order == null || !user.optString("view_uid").equals(order.optString("partner_view_uid"))) {
            throw new StubServer.Status(404, refusal("Order not found"));
        }
        if (order.optInt("driver_flag") != 1 || !noDriver(order)) {
            throw new StubServer.Status(422, refusal("This order needs no driver"));
        }
        return order;
    }

    /** The user of a "drivers" row whose driver is accepted (driver_status 2) and taking orders, else null. */
    private static JSONObject activeDriver(Store store, JSONObject driver) {
        JSONObject user = store.find("users", "id", driver.optInt("user_id"));
        boolean active = user != null && user.optInt("driver") == 1 && driver.optInt("driver_status") == 2
                && driver.optInt("driver_order") == 1;
        return active ? user : null;
    }

    /**
     * Active drivers ("drivers" rows of users with driver 1, driver_status 2, driver_order 1 = taking
     * orders, as the driver screens set it) nearest first, with their distance in km from the
     * order's shop ("shops" lat/lng).
     */
    private static Object sellDrivers(StubServer.Call call) throws Exception {
        JSONObject order = driverOrder(call);
        JSONObject shop = call.store.find("shops", "view_uid", order.optString("supplier_view_uid"));
        java.util.List<JSONObject> found = new java.util.ArrayList<>();
        JSONArray drivers = call.store.table("drivers");
        for (int i = 0; i < drivers.length(); i++) {
            JSONObject d = drivers.optJSONObject(i);
            JSONObject u = activeDriver(call.store, d);
            if (u == null) {
                continue;
            }
            JSONObject row = new JSONObject();
            put(row, "view_uid", u.optString("view_uid"));
            put(row, "username", u.optString("username"));
            put(row, "name", u.optString("name"));
            put(row, "phone", u.optString("phone"));
            if (shop != null && shop.has("lat") && !d.optString("driver_lat").isEmpty()) {
                put(row, "distance", Math.round(BrowseRoutes.metres(shop.optDouble("lat"), shop.optDouble("lng"),
                        d.optDouble("driver_lat"), d.optDouble("driver_lng")) / 10.0) / 100.0);
            }
            found.add(row);
        }
        found.sort(java.util.Comparator.comparingDouble(r -> r.optDouble("distance", 10000)));
        return new JSONObject().put("success", true).put("data", new JSONArray(found));
    }

    /** Tells the driver (a users row) about the order: a row of "driver_notifications". */
    private static void notifyDriver(Store store, JSONObject order, JSONObject driver) {
        JSONObject note = new JSONObject();
        put(note, "order_unique_id", order.optString("unique_id"));
        put(note, "driver_view_uid", driver.optString("view_uid"));
        put(note, "creation_date", StubServer.now());
        store.insert("driver_notifications", note);
        JSONObject row = store.find("drivers", "user_id", driver.optInt("id"));
        JSONObject offer = pushTo(store, order, driver.optString("view_uid"), 9, "A new order for you");
        put(offer, "duration", "30"); // seconds the driver has to answer
        put(offer, "driver_auto_accept", String.valueOf(row == null ? 0 : row.optInt("driver_auto_accept")));
    }

    /** Tells a driver about the order (kept in "driver_notifications"). */
    private static Object sellNotifyDriver(StubServer.Call call) throws Exception {
        JSONObject order = driverOrder(call);
        JSONObject driver = call.store.find("users", "view_uid", call.required("driver_vuid"));
        if (driver == null || driver.optInt("driver") != 1) {
            throw new StubServer.Status(422, refusal("Not a driver"));
        }
        notifyDriver(call.store, order, driver);
        return new JSONObject().put("success", true).put("data", "Sent to " + driver.optString("name"));
    }

    /**
     * The drivers told about the seller's order ("driver_notifications", by the seller or by a
     * driver search), in the order they were told: {logs: [{username, creation_date}]}.
     */
    private static Object sellDriverNotifications(StubServer.Call call) {
        JSONObject order = own(call, true);
        JSONArray sent = call.store.filter("driver_notifications",
                n -> order.optString("unique_id").equals(n.optString("order_unique_id")));
        JSONArray logs = new JSONArray();
        for (int i = 0; i < sent.length(); i++) {
            JSONObject note = sent.optJSONObject(i);
            JSONObject driver = call.store.find("users", "view_uid", note.optString("driver_view_uid"));
            JSONObject log = new JSONObject();
            put(log, "username", driver == null ? null : driver.optString("username"));
            put(log, "creation_date", note.opt("creation_date"));
            logs.put(log);
        }
        JSONObject out = new JSONObject();
        put(out, "logs", logs);
        return out;
    }

    /**
     * The driver of a delivered order as the order screens read it ("driver", with "driver_assigned");
     * a tip can be given once the driver has delivered and none was given yet.
     */
    static JSONObject withDriver(Store store, JSONObject view) {
        JSONObject driver = driverOf(store, view);
        if (driver == null) {
            return view;
        }
        JSONObject d = new JSONObject();
        for (String f : new String[]{"view_uid", "username", "name", "phone", "photo"}) {
            put(d, f, driver.has(f) ? driver.opt(f) : JSONObject.NULL);
        }
        put(view, "driver", d);
        if (view.isNull("driver_assigned")) {
            put(view, "driver_assigned", driver.optString("view_uid"));
        }
        put(view, "text_driver", driver.optString("name"));
        put(view, "driver_tip_flag", view.optInt("order_status") == 4 && !view.has("tip") ? 1 : 0);
        return view;
    }

    /** The buyer tips the driver of a delivered order from the balance; one tip an order. */
    private static Object giveTip(StubServer.Call call) {
        JSONObject user = call.user();
        JSONObject order = own(call, false);
        JSONObject driver = driverOf(call.store, order);
        if (driver == null || order.optInt("order_status") != 4) {
            throw new StubServer.Fail("Only a delivered order's driver can get a tip");
        }
        if (order.has("tip")) {
            throw new StubServer.Fail("This order's driver has been tipped");
        }
        long amount = call.param("amount").matches("[0-9]{1,9}") ? Long.parseLong(call.param("amount")) : 0;
        if (amount <= 0) {
            throw new StubServer.Fail("Give an amount");
        }
        if (user.optLong("balance") < amount) {
            throw new StubServer.Fail("Balance too low for a tip of " + amount);
        }
        put(user, "balance", user.optLong("balance") - amount);
        put(driver, "balance", driver.optLong("balance") + amount);
        put(order, "tip", amount);
        put(order, "tip_note", call.param("note"));
        return new JSONObject();
    }

    /**
     * The seller has the courier fetch a paid order: its waybill number ("note", checked as on the
     * waybill screen), when and where to fetch it; the order is sent.
     */
    private static Object sellRequestPickup(StubServer.Call call) {
        JSONObject order = own(call, true);
        String waybill = call.required("note");
        String date = call.required("pickup_date");
        String address = call.required("pickup_address");
        if (order.optInt("order_status") != 2 || order.optInt("use_expedition") != 1) {
            throw new StubServer.Fail("Only a paid order sent by courier can be picked up");
        }
        if (!validWaybill(waybill)) {
            return invalidWaybill();
        }
        try {
            new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US).parse(date);
        } catch (java.text.ParseException e) {
            throw new StubServer.Fail("Pickup date " + date + " is not a date");
        }
        JSONObject pickup = new JSONObject();
        put(pickup, "date", date);
        put(pickup, "address", address);
        put(pickup, "lat", call.param("pickup_lat"));
        put(pickup, "lng", call.param("pickup_lng"));
        put(order, "pickup", pickup);
        send(call, order, waybill, "Pickup by " + order.optString("expedition") + " at " + address + " on " + date);
        return new JSONObject();
    }

    /** Seconds after which the driver search screen asks again whether a driver took the order. */
    static final int ORDER_CHECK_SECONDS = 3;

    /** A driver order of the user: its buyer, its seller (partner_flag 1) or its driver (driver_flag 1). */
    private static JSONObject driverSearchOrder(StubServer.Call call) {
        JSONObject order = own(call, !"1".equals(call.param("driver_flag")) && "1".equals(call.param("partner_flag")));
        if (order.optInt("driver_flag") != 1) {
            throw new StubServer.Fail("This order needs no driver");
        }
        return order;
    }

    /**
     * Looks for a driver: the active drivers (accepted, driver_order 1) within the driver settings'
     * waiting_radius metres of the order's place (its lat/lng, else its shop's), of the order's
     * vehicle type. The nearest who accepts on his own (driver_auto_accept 1) takes it at once; the
     * others are told ("driver_notifications") and take it from their screens. A driver who gives an
     * order back (driver_flag 1) is left out of its new search.
     */
    private static Object driverFind(StubServer.Call call) throws Exception {
        JSONObject order = driverSearchOrder(call);
        String givenBack = null;
        if ("1".equals(call.param("driver_flag"))) {
            givenBack = order.optString("driver_view_uid");
            put(order, "driver_view_uid", JSONObject.NULL);
            put(order, "driver_assigned", JSONObject.NULL);
        } else if (!noDriver(order)) {
            throw new StubServer.Fail("A driver has taken this order");
        }
        double lat;
        double lng;
        if (!order.optString("lat").isEmpty()) {
            lat = Double.parseDouble(order.optString("lat"));
            lng = Double.parseDouble(order.optString("lng"));
        } else {
            JSONObject shop = call.store.find("shops", "view_uid", order.optString("supplier_view_uid"));
            if (shop == null || !shop.has("lat")) {
                throw new StubServer.Fail("This order has no place to start from");
            }
            lat = shop.optDouble("lat");
            lng = shop.optDouble("lng");
        }
        double radius = call.store.object("driver_settings").optDouble("waiting_radius", 10000);
        java.util.List<JSONObject> found = new java.util.ArrayList<>();
        JSONArray drivers = call.store.table("drivers");
        for (int i = 0; i < drivers.length(); i++) {
            JSONObject d = drivers.optJSONObject(i);
            JSONObject u = activeDriver(call.store, d);
            if (u == null || d.optString("driver_lat").isEmpty() || u.optString("view_uid").equals(givenBack)
                    || !DriverRoutes.holds(d, order.optInt("courrier_type"))) {
                continue;
            }
            double m = BrowseRoutes.metres(lat, lng, Double.parseDouble(d.optString("driver_lat")), Double.parseDouble(d.optString("driver_lng")));
            if (m <= radius) {
                found.add(new JSONObject().put("driver", d).put("user", u).put("metres", m));
            }
        }
        if (found.isEmpty()) {
            throw new StubServer.Fail("No driver near this order");
        }
        found.sort(java.util.Comparator.comparingDouble(r -> r.optDouble("metres")));
        JSONObject nearest = found.get(0);
        if (nearest.getJSONObject("driver").optInt("driver_auto_accept") == 1) {
            giveToDriver(call.store, order, nearest.getJSONObject("user"), call.user().optString("view_uid"));
        } else {
            for (JSONObject f : found) {
                notifyDriver(call.store, order, f.getJSONObject("user"));
            }
        }
        JSONObject out = new JSONObject();
        put(out, "check_duration", ORDER_CHECK_SECONDS);
        return out;
    }

    /**
     * Gives the order to the driver (a users row), as a driver who accepts it does: it is his
     * (driver_view_uid, driver_assigned), and all but the user who gave it (by) are told.
     */
    static void giveToDriver(Store store, JSONObject order, JSONObject driver, String by) {
        put(order, "driver_view_uid", driver.optString("view_uid"));
        put(order, "driver_assigned", 1);
        pushOrder(store, order, by, "A driver takes the order");
    }

    /** Whether a driver has taken the order; if not, when to ask again. */
    private static Object checkOrder(StubServer.Call call) {
        JSONObject order = driverSearchOrder(call);
        JSONObject out = new JSONObject();
        boolean assigned = !noDriver(order);
        put(out, "driver_assigned_flag", assigned ? 1 : 0);
        if (!assigned) {
            put(out, "check_duration", ORDER_CHECK_SECONDS);
        }
        return out;
    }

    /** Any order of the app ("unique_id"), for an admin. */
    private static JSONObject adminOrder(StubServer.Call call) {
        if (AdminRoutes.admin(call) == null) {
            throw new StubServer.Fail(AdminRoutes.NOT_ADMIN);
        }
        JSONObject order = call.store.find("orders", "unique_id", call.required("unique_id"));
        if (order == null) {
            throw new StubServer.Fail("Order not found");
        }
        return order;
    }

    /** How the order's total is made (the payment detail screens): items, shipping, discount, adjustment, total. */
    private static Object detailPayment(JSONObject order) {
        JSONObject view = view(order, false);
        JSONObject out = new JSONObject();
        put(out, "unique_id", order.optString("unique_id"));
        put(out, "total_item", view.optLong("subtotal"));
        put(out, "freight_charge", order.optLong("freight_charge"));
        put(out, "total_price", view.optLong("total_price"));
        put(out, "currency", order.optString("currency", "Rp"));
        put(out, "payment_type", order.optInt("payment_type"));
        for (String f : new String[]{"discount", "discount_code", "driver_adjust_price", "use_confirmation_code", "confirmation_code"}) {
            put(out, f, order.has(f) ? order.opt(f) : JSONObject.NULL);
        }
        JSONObject result = new JSONObject();
        put(result, "order", out);
        return result;
    }
}
