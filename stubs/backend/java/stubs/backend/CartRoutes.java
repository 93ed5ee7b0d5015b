package stubs.backend;

import static stubs.backend.Store.put;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Part of the backend stand-in: the buyer's carts and checkout (cart headers, one seller's cart,
 * couriers and their services, payment types, vouchers, the order that checkout creates).
 *
 * Tables (seed: cart.json): "carts" rows {unique_id, user_view_uid, list_view_uid, qty, checked,
 * variant_view_uid?}; "items" rows (a seller's products, as the item screens keep them) {view_uid,
 * type, title, image, currency, price, weight, quantity (stock), max_order_qty, partner_view_uid,
 * app_view_uid}; "shops" {view_uid,
 * partner_view_uid, name, icon, province/city/district ids and names, couriers}; "addresses"
 * {user_view_uid, full_name, phone_number, address, province/city/district ids and names};
 * "couriers" {expedition_name, type (0 with services, 1 the app's courier: view_uid its item, 2 fetched
 * by the buyer), code, view_uid, services [{service, rate_per_kg, etd}], cost};
 * "payment_types" {id, title, detail, type (3: from the balance), info, icon}; "vouchers" (see
 * voucher()); "cart_settings" object {order_fee_product}.
 * Every price, weight, freight, discount and total is computed here from these tables.
 */
final class CartRoutes {
    private CartRoutes() {
    }

    static final int PAYMENT_BALANCE = 3;

    static void register(StubServer server) {
        server.route("cart_header_view", CartRoutes::headerView);
        server.route("cart_checkout", CartRoutes::headerCheckout);
        server.route("cart_delete", CartRoutes::delete);
        server.route("cart_header_delete", CartRoutes::headerDelete);
        server.route("cart_view", CartRoutes::view);
        server.route("cart_view_address", CartRoutes::viewAddress);
        server.route("view_expedition_courrier", CartRoutes::couriers);
        server.route("view_expedition_type", CartRoutes::expeditionTypes);
        server.route("cart_payment_type", CartRoutes::paymentTypes);
        server.route("cart_check_discount", CartRoutes::checkDiscount);
        server.route("order_checkout", CartRoutes::checkout);
        server.route("cart_view_app", CartRoutes::viewApp);
        server.route("order_checkout_service", CartRoutes::checkoutService);
        server.route("list_header_ppob", CartRoutes::ppobMenu);
        server.route("product_detail", CartRoutes::ppobProducts);
        server.route("confirm_ppob", CartRoutes::ppobConfirm);
        server.route("order_ppob", CartRoutes::ppobOrder);
        server.route("confirm_ppob_bill", CartRoutes::billConfirm);
        server.route("order_ppob_bill", CartRoutes::billOrder);
        server.route("check_discount_prepaid", CartRoutes::ppobDiscountPrepaid);
        server.route("cart_view_item", CartRoutes::ppobItem);
        server.route("order_checkout_ppob", CartRoutes::checkoutPPOBItem);
        server.route("check_discount_postpaid", CartRoutes::ppobDiscountPostpaid);
        server.route("item_add_bulk_cart", CartRoutes::addBulkCart);
        server.route("payment_type", CartRoutes::invoicePaymentTypes);
    }

    // ---- helpers shared with OrderRoutes ----

    static String uid(JSONObject user) {
        return user.optString("view_uid");
    }

    /** The item a cart row holds. */
    static JSONObject itemOf(Store store, JSONObject cartRow) {
        String id = cartRow.optString("list_view_uid", cartRow.optString("view_uid", ""));
        return store.find("items", "view_uid", id);
    }

    /** Units of an item in stock ("quantity", as the item screens read it). */
    static int stock(JSONObject item) {
        return item.optInt("quantity", item.optInt("stock", 0));
    }

    /** The shop that sells an item: its partner's shop, else the app's own. */
    static JSONObject shopOf(Store store, JSONObject item) {
        if (!item.isNull("partner_view_uid")) {
            JSONObject shop = store.find("shops", "partner_view_uid", item.optString("partner_view_uid"));
            if (shop != null) {
                return shop;
            }
        }
        return store.find("shops", "view_uid", item.optString("app_view_uid"));
    }

    /**
     * The shop a cart call names by app_view_uid and partner_view_uid: the seller's when partner_view_uid
     * names one (an item's Buy sends the item's app_view_uid, the app's, with its seller), else the shop of
     * app_view_uid (the cart list's seller, or the app's own for its items, whose partner goes as "null").
     */
    static JSONObject cartShop(StubServer.Call call) {
        String partner = call.param("partner_view_uid");
        JSONObject shop = partner.isEmpty() || "null".equals(partner) ? null : call.store.find("shops", "partner_view_uid", partner);
        return shop != null ? shop : call.store.find("shops", "view_uid", call.param("app_view_uid"));
    }

    static JSONArray userCarts(Store store, JSONObject user) {
        String me = uid(user);
        return store.filter("carts", row -> me.equals(row.optString("user_view_uid")));
    }

    /** The user's cart rows of one shop; checkedOnly leaves out the ones unticked in the header. */
    static JSONArray shopCarts(Store store, JSONObject user, String shopUid, boolean checkedOnly) {
        JSONArray all = userCarts(store, user);
        JSONArray out = new JSONArray();
        for (int i = 0; i < all.length(); i++) {
            JSONObject row = all.optJSONObject(i);
            JSONObject item = itemOf(store, row);
            JSONObject shop = item == null ? null : shopOf(store, item);
            if (shop != null && shop.optString("view_uid").equals(shopUid)
                    && (!checkedOnly || row.optInt("checked", 1) == 1)) {
                out.put(row);
            }
        }
        return out;
    }

    static JSONObject address(Store store, JSONObject user) {
        return store.find("addresses", "user_view_uid", uid(user));
    }

    static JSONObject courier(Store store, String name) {
        JSONArray all = store.table("couriers");
        for (int i = 0; i < all.length(); i++) {
            JSONObject c = all.optJSONObject(i);
            if (c != null && (c.optString("expedition_name").equalsIgnoreCase(name) || c.optString("code").equalsIgnoreCase(name))) {
                return c;
            }
        }
        return null;
    }

    /** Freight of one service: rate a kg (rounded up, at least 1 kg), more between districts. */
    static int freight(JSONObject service, int weight, String origin, String destination) {
        int kg = Math.max(1, (weight + 999) / 1000);
        int rate = service.optInt("rate_per_kg");
        if (!origin.equals(destination)) {
            rate += service.optInt("inter_district_per_kg", 0);
        }
        return rate * kg;
    }

    static JSONObject service(JSONObject courier, String name) {
        JSONArray services = courier.optJSONArray("services");
        for (int i = 0; services != null && i < services.length(); i++) {
            if (services.optJSONObject(i).optString("service").equals(name)) {
                return services.optJSONObject(i);
            }
        }
        return null;
    }

    /**
     * The voucher's value for a subtotal; refuses unknown or unusable codes. Rows (shared with the
     * item screens and the seller's discount screens, PartnerRoutes.discount, which add unique_id,
     * currency …): {code, partner_view_uid (null: any seller), type 1 percent (as the app shows it) / 0 amount, value,
     * min_price (least subtotal), max_price (cap of a percent, 0 none), quantity (uses left)}.
     */
    static JSONObject voucher(Store store, String code, long subtotal, JSONObject shop) {
        JSONObject voucher = null;
        JSONArray all = store.table("vouchers");
        for (int i = 0; i < all.length(); i++) {
            if (all.optJSONObject(i).optString("code").equalsIgnoreCase(code.trim())) {
                voucher = all.optJSONObject(i);
            }
        }
        if (voucher == null) {
            throw new StubServer.Fail("Voucher " + code + " is not known");
        }
        if (!voucher.isNull("partner_view_uid") && voucher.has("partner_view_uid")
                && !voucher.optString("partner_view_uid").equals(shop.optString("partner_view_uid"))) {
            throw new StubServer.Fail("Voucher " + code + " is not valid for this seller");
        }
        if (voucher.has("quantity") && voucher.optInt("quantity") <= 0) {
            throw new StubServer.Fail("Voucher " + code + " has run out");
        }
        if (subtotal < voucher.optLong("min_price", 0)) {
            throw new StubServer.Fail("Voucher " + code + " needs a purchase of at least " + voucher.optLong("min_price"));
        }
        return voucher;
    }

    static int voucherValue(JSONObject voucher, long subtotal) {
        long value;
        if (voucher.optInt("type") == 1) {
            value = subtotal * voucher.optInt("value") / 100;
            if (voucher.optLong("max_price") > 0) {
                value = Math.min(value, voucher.optLong("max_price"));
            }
        } else {
            value = Math.min(voucher.optLong("value"), subtotal);
        }
        return (int) value;
    }

    static int orderFee(Store store) {
        return store.object("cart_settings").optInt("order_fee_product", 0);
    }

    /** The app's fee on a cart delivered by the app's courier (before the courier item's additional_fee). */
    static int courierFee(Store store) {
        return store.object("cart_settings").optInt("order_fee_product_courrier", 0);
    }

    static int ppobFee(Store store) {
        return store.object("cart_settings").optInt("order_fee_ppob", 0);
    }

    /** 1 when there are vouchers to choose from. */
    static int discountFlag(Store store) {
        return store.table("vouchers").length() > 0 ? 1 : 0;
    }

    /** The payment type with this id; refuses an unknown one. */
    static JSONObject payment(Store store, Object id) {
        JSONObject payment = store.find("payment_types", "id", id);
        if (payment == null) {
            throw new StubServer.Fail("Choose a payment method");
        }
        return payment;
    }

    /** A cart line as the cart screens read it, with one more field (extra) before max_order_qty. */
    private static JSONObject cartLine(JSONObject row, JSONObject item, String extra, Object value) {
        JSONObject line = new JSONObject();
        put(line, "type", item.optInt("type"));
        put(line, "cart_unique_id", row.optString("unique_id"));
        put(line, "title", item.optString("title"));
        put(line, "image", item.optString("image"));
        put(line, "currency", item.optString("currency", "Rp"));
        put(line, "price", item.optLong("price"));
        put(line, "qty", row.optInt("qty"));
        put(line, "max_qty", stock(item));
        put(line, "weight", item.optInt("weight"));
        put(line, "list_view_uid", item.optString("view_uid"));
        put(line, extra, value);
        put(line, "max_order_qty", item.optInt("max_order_qty"));
        return line;
    }

    /** An order line: the item at its price. */
    private static JSONObject orderLine(JSONObject item, int quantity, int category) {
        JSONObject line = new JSONObject();
        put(line, "title", item.optString("title"));
        put(line, "image", item.optString("image"));
        put(line, "currency", item.optString("currency", "Rp"));
        put(line, "price", item.optLong("price"));
        put(line, "quantity", quantity);
        put(line, "category", category);
        put(line, "list_id", item.optString("view_uid"));
        return line;
    }

    /** The answer of a checkout: the new order's unique_id and status. */
    private static JSONObject orderAnswer(JSONObject order) {
        JSONObject result = new JSONObject();
        put(result, "unique_id", order.optString("unique_id"));
        put(result, "status", order.optInt("order_status"));
        put(result, "driver_flag", order.optInt("driver_flag"));
        JSONObject out = new JSONObject();
        put(out, "order", result);
        return out;
    }

    // ---- routes ----

    private static Object headerView(StubServer.Call call) {
        JSONObject user = call.user();
        Map<String, JSONObject> groups = new LinkedHashMap<>();
        JSONArray carts = userCarts(call.store, user);
        for (int i = 0; i < carts.length(); i++) {
            JSONObject row = carts.optJSONObject(i);
            JSONObject item = itemOf(call.store, row);
            if (item == null) {
                continue;
            }
            JSONObject shop = shopOf(call.store, item);
            String key = shop.optString("view_uid");
            JSONObject group = groups.get(key);
            if (group == null) {
                group = new JSONObject();
                put(group, "supplier_name", shop.optString("name"));
                for (String f : new String[]{"province_name", "city_name", "district_name", "province", "city", "district"}) {
                    put(group, f, shop.opt(f));
                }
                put(group, "supplier_icon", shop.optString("icon"));
                put(group, "supplier_view_uid", key);
                put(group, "partner_view_uid", shop.optString("partner_view_uid"));
                put(group, "items", new JSONArray());
                groups.put(key, group);
            }
            group.optJSONArray("items").put(cartLine(row, sold(call.store, item, row.optString("variant_view_uid")), "checked", row.optInt("checked", 1)));
        }
        JSONObject out = new JSONObject();
        put(out, "text_checkout", "Checkout");
        put(out, "cart", new JSONArray(groups.values()));
        return out;
    }

    /** The header's checkout: stores each line's quantity and tick; a quantity over the stock is refused. */
    private static Object headerCheckout(StubServer.Call call) throws JSONException {
        JSONObject user = call.user();
        JSONArray lines = new JSONArray(call.required("cart"));
        int checked = 0;
        for (int i = 0; i < lines.length(); i++) {
            JSONObject line = lines.getJSONObject(i);
            JSONObject row = call.store.find("carts", "unique_id", line.optString("cart_unique_id"));
            if (row == null || !uid(user).equals(row.optString("user_view_uid"))) {
                throw new StubServer.Fail("Cart item not found");
            }
            JSONObject item = itemOf(call.store, row);
            int qty = line.optInt("qty");
            if (qty > stock(item)) {
                throw new StubServer.Fail("Only " + stock(item) + " of " + item.optString("title") + " left");
            }
            boolean on = "1".equals(line.optString("checked")) && qty > 0;
            put(row, "qty", qty);
            put(row, "checked", on ? 1 : 0);
            checked += on ? 1 : 0;
        }
        if (checked == 0) {
            throw new StubServer.Fail("No item chosen");
        }
        return new JSONObject();
    }

    private static Object delete(StubServer.Call call) {
        JSONObject user = call.user();
        String id = call.required("unique_id");
        int removed = call.store.remove("carts", row -> id.equals(row.optString("unique_id"))
                && uid(user).equals(row.optString("user_view_uid")));
        if (removed == 0) {
            throw new StubServer.Fail("Cart item not found");
        }
        return new JSONObject();
    }

    /** Removes every line of one seller; this screen reads "message" on an error. */
    private static Object headerDelete(StubServer.Call call) {
        JSONObject user = call.user();
        String shop = call.param("supplier_view_uid");
        JSONArray rows = shopCarts(call.store, user, shop, false);
        if (rows.length() == 0) {
            JSONObject out = new JSONObject();
            put(out, "error", true);
            put(out, "message", "Cart not found");
            return out;
        }
        call.store.remove("carts", row -> {
            for (int i = 0; i < rows.length(); i++) {
                if (rows.optJSONObject(i) == row) {
                    return true;
                }
            }
            return false;
        });
        return new JSONObject();
    }

    /** One seller's cart (the lines ticked in the header) with the buyer's address. */
    private static Object view(StubServer.Call call) {
        JSONObject user = call.user();
        JSONObject shop = cartShop(call);
        if (shop == null) {
            throw new StubServer.Fail("Seller not found");
        }
        JSONArray rows = shopCarts(call.store, user, shop.optString("view_uid"), true);
        JSONObject cart = new JSONObject();
        JSONObject address = address(call.store, user);
        if (address != null) {
            for (String f : new String[]{"full_name", "address", "phone_number", "province_name", "city_name",
                    "district_name", "province", "city", "district"}) {
                put(cart, f, address.opt(f));
            }
        }
        JSONArray items = new JSONArray();
        String currency = "Rp";
        for (int i = 0; i < rows.length(); i++) {
            JSONObject row = rows.optJSONObject(i);
            JSONObject item = itemOf(call.store, row);
            currency = item.optString("currency", "Rp");
            JSONObject line = cartLine(row, sold(call.store, item, row.optString("variant_view_uid")), "use_quantity", 1);
            if (row.has("variant_view_uid")) {
                put(line, "variant_view_uid", row.opt("variant_view_uid"));
            }
            items.put(line);
        }
        put(cart, "items", items);
        put(cart, "currency", currency);
        put(cart, "use_expedition", 1);
        put(cart, "use_dropship", shop.optInt("use_dropship", 0));
        put(cart, "supplier_view_uid", shop.optString("view_uid"));
        put(cart, "discount_flag", discountFlag(call.store));
        put(cart, "partner_view_uid", shop.optString("partner_view_uid"));
        put(cart, "partner_name", shop.optString("name"));
        put(cart, "partner_photo", shop.optString("icon"));
        put(cart, "partner_city_name", shop.optString("city_name"));
        put(cart, "order_fee_product", orderFee(call.store));
        put(cart, "order_fee_product_courrier", courierFee(call.store));
        put(cart, "text_checkout", "Buy");
        JSONObject out = new JSONObject();
        put(out, "cart", cart);
        return out;
    }

    private static Object viewAddress(StubServer.Call call) {
        JSONObject address = address(call.store, call.user());
        if (address == null) {
            throw new StubServer.Fail("No address yet");
        }
        JSONObject out = new JSONObject();
        put(out, "address", address);
        return out;
    }

    /** The couriers the seller ships with; the partner's courier choice (partner_version) lists them all. */
    private static Object couriers(StubServer.Call call) {
        call.user();
        JSONObject shop = call.param("partner_version").isEmpty() ? cartShop(call) : null;
        JSONArray names = shop == null ? null : shop.optJSONArray("couriers");
        JSONArray out = new JSONArray();
        JSONArray all = call.store.table("couriers");
        for (int i = 0; i < all.length(); i++) {
            JSONObject c = all.optJSONObject(i);
            boolean used = names == null;
            for (int j = 0; names != null && j < names.length(); j++) {
                used |= names.optString(j).equals(c.optString("expedition_name"));
            }
            if (used) {
                JSONObject e = new JSONObject();
                put(e, "expedition_name", c.optString("expedition_name"));
                put(e, "type", c.optInt("type"));
                put(e, "view_uid", c.opt("view_uid"));
                put(e, "cost", c.optInt("cost"));
                out.put(e);
            }
        }
        JSONObject result = new JSONObject();
        put(result, "expedition", out);
        return result;
    }

    /** A courier's services priced for the weight, origin and destination. */
    private static Object expeditionTypes(StubServer.Call call) {
        JSONObject c = courier(call.store, call.required("courier"));
        if (c == null) {
            throw new StubServer.Fail("Courier not known");
        }
        if (call.param("destination").isEmpty() || "0".equals(call.param("destination"))) {
            throw new StubServer.Fail("Destination is required");
        }
        int weight = Integer.parseInt(call.param("weight").isEmpty() ? "0" : call.param("weight"));
        JSONArray costs = new JSONArray();
        JSONArray services = c.optJSONArray("services");
        for (int i = 0; services != null && i < services.length(); i++) {
            JSONObject s = services.optJSONObject(i);
            JSONObject cost = new JSONObject();
            put(cost, "value", freight(s, weight, call.param("origin"), call.param("destination")));
            put(cost, "etd", s.optString("etd"));
            JSONObject entry = new JSONObject();
            put(entry, "service", s.optString("service"));
            put(entry, "cost", new JSONArray().put(cost));
            costs.put(entry);
        }
        JSONObject type = new JSONObject();
        put(type, "code", c.optString("code"));
        put(type, "costs", costs);
        JSONObject out = new JSONObject();
        put(out, "expedition_type", new JSONArray().put(type));
        return out;
    }

    private static Object paymentTypes(StubServer.Call call) {
        call.user();
        JSONArray out = new JSONArray();
        JSONArray all = call.store.table("payment_types");
        for (int i = 0; i < all.length(); i++) {
            JSONObject p = all.optJSONObject(i);
            // cash on delivery only goes with a courier of type 2 (pick up / own delivery)
            if (p.optInt("type") == 2 && !"2".equals(call.param("expedition_type"))) {
                continue;
            }
            out.put(p);
        }
        JSONObject result = new JSONObject();
        put(result, "payment_type", out);
        return result;
    }

    /** Values a voucher against the subtotal of the seller's ticked cart lines (category 0), else the subtotal sent. */
    private static Object checkDiscount(StubServer.Call call) {
        JSONObject user = call.user();
        String code = call.required("voucher_code");
        JSONObject shop = cartShop(call);
        JSONArray rows = shop == null || !"0".equals(call.param("category")) ? new JSONArray()
                : shopCarts(call.store, user, shop.optString("view_uid"), true);
        long subtotal = 0;
        for (int i = 0; i < rows.length(); i++) {
            JSONObject item = sold(call.store, itemOf(call.store, rows.optJSONObject(i)), rows.optJSONObject(i).optString("variant_view_uid"));
            subtotal += item.optLong("price") * rows.optJSONObject(i).optInt("qty");
        }
        if (rows.length() == 0) {
            subtotal = Long.parseLong(call.param("subtotal").isEmpty() ? "0" : call.param("subtotal"));
        }
        if (shop == null) {
            throw new StubServer.Fail("Seller not found");
        }
        int value = voucherValue(voucher(call.store, code, subtotal, shop), subtotal);
        JSONObject discount = new JSONObject();
        put(discount, "voucher_code", code.trim().toUpperCase());
        put(discount, "voucher_note", "Discount " + value);
        put(discount, "voucher_value", value);
        JSONObject out = new JSONObject();
        put(out, "discount", discount);
        return out;
    }

    /**
     * Creates the order from the posted lines, pricing everything from the tables; the total the
     * app shows must match (but for the app's own courier, whose route the cart does not price: its
     * fare is what the total leaves after its fee, order_fee_product_courrier and its item's
     * additional_fee; the order goes to the route's destination, needs no saved address, and looks
     * for a driver). A balance payment is taken
     * from the buyer's balance at once. The app's courier ordered from its own screen (category 2, no
     * cart) is checkoutCourier.
     */
    private static Object checkout(StubServer.Call call) throws JSONException {
        JSONObject user = call.user();
        if ("2".equals(call.param("category")) && call.param("cart").isEmpty()) {
            return checkoutCourier(call, user);
        }
        JSONArray lines = new JSONArray(call.required("cart"));
        if (lines.length() == 0) {
            throw new StubServer.Fail("The cart is empty");
        }
        JSONObject shop = null;
        long subtotal = 0;
        int weight = 0;
        String currency = "Rp";
        JSONArray orderLines = new JSONArray();
        for (int i = 0; i < lines.length(); i++) {
            JSONObject line = lines.getJSONObject(i);
            JSONObject item = call.store.find("items", "view_uid", line.optString("view_uid"));
            if (item == null) {
                throw new StubServer.Fail("Item not found");
            }
            JSONObject itemShop = shopOf(call.store, item);
            item = sold(call.store, item, line.optString("variant_view_uid"));
            if (shop != null && shop != itemShop) {
                throw new StubServer.Fail("One order holds the items of one seller");
            }
            shop = itemShop;
            int qty = line.optInt("qty");
            if (qty <= 0 || qty > stock(item)) {
                throw new StubServer.Fail("Not enough stock of " + item.optString("title"));
            }
            subtotal += item.optLong("price") * qty;
            weight += item.optInt("weight") * qty;
            currency = item.optString("currency", "Rp");
            orderLines.put(orderLine(item, qty, 0));
        }
        String courierName = call.param("courier");
        String serviceName = call.param("expedition_type");
        JSONObject c = courierName.isEmpty() ? null : courier(call.store, courierName);
        if (!courierName.isEmpty() && c == null) {
            throw new StubServer.Fail("Courier not known");
        }
        int expType = c == null ? 0 : c.optInt("type");
        JSONObject courierItem = expType == 1 ? BrowseRoutes.item(call.store, c.optString("view_uid")) : null;
        // the app's courier takes the cart to the route's destination that its screen gave the cart
        JSONObject address = expType == 1 ? new JSONObject().put("full_name", user.optString("name"))
                .put("phone_number", user.optString("phone")).put("address", call.param("destination_address"))
                : address(call.store, user);
        if (address == null) {
            throw new StubServer.Fail("Add an address first");
        }
        int freight = 0;
        if (c != null) {
            if (expType == 0) {
                JSONObject s = service(c, serviceName);
                if (s == null) {
                    throw new StubServer.Fail("Choose a courier service");
                }
                freight = freight(s, weight, shop.optString("district"), address.optString("district"));
            } else {
                freight = c.optInt("cost");
            }
        }
        int paymentType = Integer.parseInt(call.param("payment_type").isEmpty() ? "-1" : call.param("payment_type"));
        JSONObject payment = payment(call.store, paymentType);
        String code = call.param("voucher_code");
        JSONObject voucher = code.isEmpty() ? null : voucher(call.store, code, subtotal, shop);
        int discount = voucher == null ? 0 : voucherValue(voucher, subtotal);
        int fee = expType == 1 ? courierFee(call.store) + courierItem.optInt("additional_fee") : orderFee(call.store);
        if (expType == 1) {
            if (call.param("origin_lat").isEmpty() || call.param("origin_lng").isEmpty()) {
                throw new StubServer.Fail("Choose the destination");
            }
            // the app's own courier: the price of the route that its screen gave the cart is the rest of the total
            freight = (int) (Long.parseLong(call.required("total")) - subtotal + discount - fee);
            if (freight < 0) {
                throw new StubServer.Fail("The prices changed, total is now " + (subtotal - discount + fee));
            }
        }
        long total = subtotal + freight - discount + fee;
        if (!call.param("total").isEmpty() && Long.parseLong(call.param("total")) != total) {
            throw new StubServer.Fail("The prices changed, total is now " + total);
        }
        boolean paid = pay(call.store, user, payment, total);
        useVoucher(call, discount);
        // stock is held for the order
        for (int i = 0; i < lines.length(); i++) {
            JSONObject item = call.store.find("items", "view_uid", lines.getJSONObject(i).optString("view_uid"));
            put(item, "quantity", stock(item) - lines.getJSONObject(i).optInt("qty"));
            JSONObject variant = variantOf(call.store, item, lines.getJSONObject(i).optString("variant_view_uid"));
            if (variant != null) {
                put(variant, "quantity", variant.optInt("quantity") - lines.getJSONObject(i).optInt("qty"));
            }
        }
        JSONObject order = OrderRoutes.newOrder(call.store, user, shop, address);
        put(order, "lines", orderLines);
        put(order, "currency", currency);
        put(order, "subtotal", subtotal);
        put(order, "freight_charge", freight);
        put(order, "discount", discount);
        put(order, "discount_code", code.isEmpty() ? JSONObject.NULL : code.toUpperCase());
        put(order, "order_fee", fee);
        put(order, "total_price", total);
        put(order, "total", total);
        put(order, "weight", weight);
        put(order, "use_expedition", courierName.isEmpty() ? 0 : 1);
        put(order, "expedition", courierName.isEmpty() ? JSONObject.NULL : courierName.toUpperCase());
        put(order, "service", serviceName.isEmpty() ? JSONObject.NULL : serviceName);
        put(order, "exp_type", expType);
        put(order, "note", call.param("note").isEmpty() ? JSONObject.NULL : call.param("note"));
        put(order, "payment_type", paymentType);
        put(order, "payment_title", payment.optString("title"));
        put(order, "paid", paid ? 1 : 0);
        if (expType == 1) {
            // a product cart delivered by the app's courier (category 3)
            driverRoute(call, order, courierItem, 3);
        }
        call.store.insert("orders", order);
        OrderRoutes.pushOrder(call.store, order, uid(user), "New order from " + user.optString("name"));

        String me = uid(user);
        for (int i = 0; i < lines.length(); i++) {
            String itemUid = lines.getJSONObject(i).optString("view_uid");
            call.store.remove("carts", row -> me.equals(row.optString("user_view_uid"))
                    && itemUid.equals(row.optString("list_view_uid")) && row.optInt("checked", 1) == 1);
        }
        return orderAnswer(order);
    }

    /**
     * Makes the order one of the app's courier (its item), which looks for a driver: the route as the
     * courier's screen sends it (pick-up point, destinations, distance, the customer's place, schedule),
     * the vehicle type, and the pick-up point as the order's place for the driver search.
     */
    private static void driverRoute(StubServer.Call call, JSONObject order, JSONObject courierItem, int category) {
        put(order, "category", category);
        put(order, "driver_flag", 1);
        put(order, "driver_done", 0);
        put(order, "courrier_type", call.param("courrier_type").isEmpty() ? courierItem.optInt("courrier_type")
                : Integer.parseInt(call.param("courrier_type")));
        for (String f : new String[]{"origin_address", "destination_lat", "destination_lng", "destination_address", "destinations",
                "distance", "customer_lat", "customer_lng", "schedule_flag", "date", "hour", "minute", "timezone"}) {
            if (!call.param(f).isEmpty()) {
                put(order, f, call.param(f));
            }
        }
        put(order, "lat", call.required("origin_lat"));
        put(order, "lng", call.required("origin_lng"));
        // what its driver may do with it, as the operator's driver settings allow
        JSONObject settings = call.store.object("driver_settings");
        for (String f : new String[]{"driver_adjust_flag", "driver_driver_cancel", "driver_cancel_order"}) {
            put(order, f, settings.opt(f));
        }
    }

    /**
     * The route of a courier order as its detail reads it: one line (category 2) a leg, from the
     * pick-up point to the destination and on to each further destination ("destinations"); the
     * first line holds the price.
     */
    private static JSONArray routeLines(StubServer.Call call, JSONObject item, long price) throws JSONException {
        JSONArray stops = new JSONArray().put(new JSONObject().put("address", call.param("origin_address"))
                .put("lat", call.required("origin_lat")).put("lng", call.required("origin_lng")));
        if (!call.param("destination_lat").isEmpty()) {
            stops.put(new JSONObject().put("address", call.param("destination_address"))
                    .put("lat", call.param("destination_lat")).put("lng", call.param("destination_lng")));
        }
        JSONArray further = new JSONArray(call.param("destinations").isEmpty() ? "[]" : call.param("destinations"));
        for (int i = 0; i < further.length(); i++) {
            stops.put(further.getJSONObject(i));
        }
        JSONArray lines = new JSONArray();
        for (int i = 0; i == 0 || i < stops.length() - 1; i++) {
            JSONObject line = put(orderLine(item, 1, 2), "price", i == 0 ? price : 0);
            JSONObject from = stops.getJSONObject(i);
            line.put("origin_address", from.opt("address")).put("origin_lat", from.opt("lat")).put("origin_lng", from.opt("lng"));
            JSONObject to = stops.optJSONObject(i + 1);
            if (to != null) {
                line.put("destination_address", to.opt("address")).put("destination_lat", to.opt("lat")).put("destination_lng", to.opt("lng"));
            }
            lines.put(line);
        }
        return lines;
    }

    /**
     * Orders the app's courier (an item of type 3) from its screen (category 2, no cart): the trip at
     * the price the screen sends (an offered one when negotiated) with the item's additional fee, less
     * a voucher; the order looks for a driver.
     */
    private static Object checkoutCourier(StubServer.Call call, JSONObject user) throws JSONException {
        JSONObject item = BrowseRoutes.item(call.store, call.required("view_uid"));
        if (item.optInt("type") != 3) {
            throw new StubServer.Fail("Only a courier can be ordered here");
        }
        String offer = call.param("negotiable").isEmpty() ? call.required("price") : call.param("negotiable");
        long price = offer.matches("[0-9]{1,9}") ? Long.parseLong(offer) : 0;
        if (price <= 0) {
            throw new StubServer.Fail("Choose a route");
        }
        JSONObject shop = shopOf(call.store, item);
        long subtotal = price + item.optLong("additional_fee");
        String code = call.param("voucher_code");
        int discount = code.isEmpty() ? 0 : voucherValue(voucher(call.store, code, subtotal, shop), subtotal);
        long total = subtotal - discount;
        if (!call.param("total").isEmpty() && Long.parseLong(call.param("total")) != total) {
            throw new StubServer.Fail("The prices changed, total is now " + total);
        }
        JSONObject payment = payment(call.store, call.param("payment_type"));
        JSONArray route = routeLines(call, item, subtotal);
        boolean paid = pay(call.store, user, payment, total);
        JSONObject address = address(call.store, user);
        JSONObject order = OrderRoutes.newOrder(call.store, user, shop, address == null ? new JSONObject() : address);
        put(order, "lines", route);
        put(order, "currency", item.optString("currency", "Rp"));
        put(order, "subtotal", subtotal);
        put(order, "freight_charge", 0);
        put(order, "discount", discount);
        put(order, "discount_code", code.isEmpty() ? JSONObject.NULL : code.toUpperCase());
        put(order, "order_fee", 0);
        put(order, "total_price", total);
        put(order, "total", total);
        put(order, "use_expedition", 0);
        put(order, "expedition", item.optString("title"));
        put(order, "note", call.param("note").isEmpty() ? JSONObject.NULL : call.param("note"));
        put(order, "payment_type", payment.optInt("id"));
        put(order, "payment_title", payment.optString("title"));
        put(order, "paid", paid ? 1 : 0);
        driverRoute(call, order, item, 2);
        call.store.insert("orders", order);
        OrderRoutes.pushOrder(call.store, order, uid(user), "New order from " + user.optString("name"));
        return orderAnswer(order);
    }

    /** The item bought at once (a service or a PPOB product) and the shop that offers it. */
    static JSONObject directItem(StubServer.Call call) {
        return BrowseRoutes.item(call.store, call.required("item_view_uid"));
    }

    /** Days a booking lasts: nights from start_date to end_date (yyyy-MM-dd[ HH:mm:ss]; style 2: days, both ends) or 1. */
    static int days(StubServer.Call call, JSONObject item) {
        if (call.param("start_date").isEmpty() || call.param("end_date").isEmpty()) {
            return 1;
        }
        long from = BrowseRoutes.day(call.param("start_date")).toEpochDay();
        long to = BrowseRoutes.day(call.param("end_date")).toEpochDay();
        if (to < from) {
            throw new StubServer.Fail("The end date is before the start date");
        }
        return (int) Math.max(1, to - from + (item.optInt("style") == 2 ? 1 : 0));
    }

    /** The service's variant booked (variant_view_uid; its price and units left for the time) or null; unknown or booked-out ones are refused. */
    static JSONObject bookedVariant(StubServer.Call call, JSONObject item) {
        String uid = call.param("variant_view_uid");
        JSONArray left = uid.isEmpty() ? new JSONArray()
                : BrowseRoutes.variantsLeft(call.store, item, call.param("start_date"), call.param("end_date"), call.param("hour"));
        for (int i = 0; i < left.length(); i++) {
            JSONObject v = left.optJSONObject(i);
            if (uid.equals(v.optString("view_uid"))) {
                if (item.optInt("use_quantity") == 1 && v.optInt("quantity") < 1) {
                    throw new StubServer.Fail(v.optString("name") + " is fully booked for this time");
                }
                return v;
            }
        }
        if (!uid.isEmpty()) {
            throw new StubServer.Fail("Unknown variant");
        }
        return null;
    }

    /** The settings and price of buying one item at once (service booking, PPOB). */
    private static Object viewApp(StubServer.Call call) {
        call.user();
        JSONObject item = directItem(call);
        JSONObject shop = shopOf(call.store, item);
        JSONObject variant = bookedVariant(call, item);
        int days = days(call, item);
        long unit = (variant == null ? item : variant).optLong("price");
        long total = unit * days;
        JSONObject cart = new JSONObject();
        put(cart, "discount_flag", discountFlag(call.store));
        put(cart, "total_item", unit);
        put(cart, "total_price", total);
        put(cart, "partner_view_uid", shop == null ? JSONObject.NULL : shop.opt("partner_view_uid"));
        put(cart, "text_buy", JSONObject.NULL);
        put(cart, "days", days);
        put(cart, "currency", item.optString("currency", "Rp"));
        put(cart, "order_fee_product", orderFee(call.store));
        put(cart, "order_fee_service", orderFee(call.store));
        put(cart, "order_fee_ppob", ppobFee(call.store));
        JSONObject shown = new JSONObject();
        for (String f : new String[]{"title", "image", "currency", "content", "type", "style", "use_quantity", "form_view_uid"}) {
            put(shown, f, item.has(f) ? item.opt(f) : JSONObject.NULL);
        }
        put(shown, "add_service", item.optInt("add_service"));
        put(shown, "price", unit);
        put(shown, "variant_name", variant == null ? JSONObject.NULL : variant.optString("name"));
        put(shown, "partner_name", shop == null ? JSONObject.NULL : shop.optString("name"));
        put(shown, "partner_photo", shop == null ? JSONObject.NULL : shop.optString("icon"));
        put(shown, "partner_view_uid", shop == null ? JSONObject.NULL : shop.opt("partner_view_uid"));
        JSONObject out = new JSONObject();
        put(out, "cart", cart);
        put(out, "item", shown);
        return out;
    }

    /** Takes the payment: a balance payment leaves the buyer's balance at once; returns whether paid. */
    static boolean pay(Store store, JSONObject user, JSONObject payment, long total) {
        if (payment.optInt("type") != PAYMENT_BALANCE) {
            return false;
        }
        long balance = user.optLong("balance");
        if (balance < total) {
            throw new StubServer.Fail("Balance too low");
        }
        put(user, "balance", balance - total);
        return true;
    }

    /**
     * Books a service on a date and hour; the order waits for the seller. The answers to the
     * service's form (its item's form_view_uid), sent with the booking, are the order's form submission.
     */
    private static Object checkoutService(StubServer.Call call) throws JSONException {
        JSONObject user = call.user();
        JSONObject item = directItem(call);
        if (item.optInt("type") != MyListRoutes.TYPE_SERVICE) {
            throw new StubServer.Fail("Only a service can be booked");
        }
        // a variant is booked on its dates (start_date, end_date) and, style 3, an hour
        JSONObject variant = bookedVariant(call, item);
        String date = variant == null ? call.required("date") : BrowseRoutes.day(call.param("start_date")).toString();
        int hour = Integer.parseInt(call.param("hour").isEmpty() ? "-1" : call.param("hour"));
        int minute = Integer.parseInt(call.param("minute").isEmpty() ? "-1" : call.param("minute"));
        if ((variant == null || item.optInt("style") == 3) && (hour < 0 || hour > 23 || minute < 0 || minute > 59)) {
            throw new StubServer.Fail("Choose a time");
        }
        JSONObject payment = payment(call.store, call.param("payment_type"));
        JSONObject shop = shopOf(call.store, item);
        int days = days(call, item);
        long unit = (variant == null ? item : variant).optLong("price");
        long subtotal = unit * days;
        String code = call.param("voucher_code");
        int discount = code.isEmpty() ? 0 : voucherValue(voucher(call.store, code, subtotal, shop), subtotal);
        int fee = orderFee(call.store);
        long total = subtotal - discount + fee;
        boolean paid = pay(call.store, user, payment, total);
        useVoucher(call, discount);

        JSONObject address = address(call.store, user);
        JSONObject order = OrderRoutes.newOrder(call.store, user, shop, address == null ? new JSONObject() : address);
        put(order, "lines", new JSONArray().put(put(orderLine(item, days, 1), "price", unit)));
        put(order, "category", 1);
        put(order, "currency", item.optString("currency", "Rp"));
        put(order, "subtotal", subtotal);
        put(order, "freight_charge", 0);
        put(order, "discount", discount);
        put(order, "discount_code", code.isEmpty() ? JSONObject.NULL : code.toUpperCase());
        put(order, "order_fee", fee);
        put(order, "total_price", total);
        put(order, "use_expedition", 0);
        put(order, "book_date", date);
        put(order, "end_date", call.param("end_date").isEmpty() ? JSONObject.NULL : BrowseRoutes.day(call.param("end_date")).toString());
        put(order, "variant_view_uid", variant == null ? JSONObject.NULL : variant.optString("view_uid"));
        put(order, "variant_name", variant == null ? JSONObject.NULL : variant.optString("name"));
        put(order, "hour", hour);
        put(order, "minute", minute);
        put(order, "phone_number", call.param("phone"));
        put(order, "note", call.param("note").isEmpty() ? JSONObject.NULL : call.param("note"));
        put(order, "payment_type", payment.optInt("id"));
        put(order, "paid", paid ? 1 : 0);
        call.store.insert("orders", order);
        JSONObject form = call.store.find("forms", "view_uid", item.optString("form_view_uid"));
        if (form != null && !call.param("form_data").isEmpty()) {
            JSONObject submit = FormRoutes.insertSubmit(call.store, form, user, new JSONObject(call.param("form_data")));
            put(submit, "order_unique_id", order.optString("unique_id"));
            put(submit, "order_order_no", order.optString("order_no"));
        }
        OrderRoutes.pushOrder(call.store, order, uid(user), "New order from " + user.optString("name"));
        return orderAnswer(order);
    }

    // ---- PPOB (prepaid top-ups): "ppob_operators" {brand, image, prefixes}, "ppob_products"
    // {product_code, category, brand, name, nominal, price, markup, stock, status}; the fee is
    // cart_settings.order_fee_ppob. Answers use the success/message/data convention. ----

    private static JSONObject ppobAnswer(boolean success, String message, Object data) {
        JSONObject out = new JSONObject();
        put(out, "success", success);
        put(out, "message", message == null ? JSONObject.NULL : message);
        put(out, "data", data == null ? JSONObject.NULL : data);
        return out;
    }

    /** A PPOB list: its header (name, image, add_info, shown when not empty) and its details. */
    private static JSONObject ppobList(Object name, Object image, Object addInfo, Object details) {
        JSONObject header = new JSONObject();
        put(header, "name", name);
        put(header, "image", image);
        put(header, "add_info", addInfo);
        JSONObject data = new JSONObject();
        put(data, "header", header);
        put(data, "details", details);
        return ppobAnswer(true, null, data);
    }

    /** A PPOB product's price to the buyer: its price and the markup. */
    private static int sellingPrice(JSONObject product) {
        return product.optInt("price") + product.optInt("markup");
    }

    /** A PPOB product as the product lists read it. */
    private static JSONObject ppobDetail(JSONObject product) {
        JSONObject d = Store.copy(product);
        put(d, "price", sellingPrice(product));
        put(d, "standard_price", product.optString("nominal"));
        put(d, "desc", product.optString("desc", product.optString("name")));
        return d;
    }

    /** The app's own shop, which sells the PPOB products. */
    private static JSONObject appShop(Store store) {
        return store.find("shops", "view_uid", "kiospasjambi");
    }

    /** The PPOB component's menu ("ppob_menu" rows: name, column, lines), with the user's phone. */
    private static Object ppobMenu(StubServer.Call call) {
        JSONObject user = call.user();
        JSONObject data = new JSONObject();
        put(data, "phone", user.optString("phone"));
        put(data, "discount_flag", discountFlag(call.store));
        put(data, "header", call.store.table("ppob_menu"));
        return ppobAnswer(true, null, data);
    }

    /** The operator of a phone number, from its first four digits; null when not known. */
    static JSONObject operator(Store store, String number) {
        if (number == null || !number.matches("08[0-9]{2,}")) {
            return null;
        }
        JSONArray all = store.table("ppob_operators");
        for (int i = 0; i < all.length(); i++) {
            JSONArray prefixes = all.optJSONObject(i).optJSONArray("prefixes");
            for (int j = 0; prefixes != null && j < prefixes.length(); j++) {
                if (number.startsWith(prefixes.optString(j))) {
                    return all.optJSONObject(i);
                }
            }
        }
        return null;
    }

    /** The products of the number's operator in a category (the number's first digits suffice). */
    private static Object ppobProducts(StubServer.Call call) {
        call.user();
        if (BILL_CATEGORY.equals(call.param("category"))) {
            return billProducts(call);
        }
        if (GAMES_CATEGORY.equals(call.param("category"))) {
            return gameList(call);
        }
        JSONObject game = call.store.find("ppob_games", "code", call.param("code"));
        if (game != null || WALLET_CATEGORY.equals(call.param("category")) || PREPAID_CATEGORY.equals(call.param("category"))) {
            return brandProducts(call, game);
        }
        JSONObject operator = operator(call.store, call.param("code"));
        if (operator == null) {
            return ppobAnswer(false, "Number " + call.param("code") + " is not known", null);
        }
        String category = call.param("category").isEmpty() ? "0" : call.param("category");
        JSONArray details = new JSONArray();
        JSONArray all = call.store.table("ppob_products");
        for (int i = 0; i < all.length(); i++) {
            JSONObject p = all.optJSONObject(i);
            if (p.optString("brand").equals(operator.optString("brand")) && p.optString("category").equals(category)
                    && p.optInt("status") == 1) {
                details.put(ppobDetail(p));
            }
        }
        return ppobList(operator.optString("brand"), operator.optString("image"), JSONObject.NULL, details);
    }

    /** Prices a product for a full customer number: product, fee, voucher. */
    private static JSONObject ppobPrice(StubServer.Call call, String number, String productCode, String voucherCode) {
        return ppobPrice(call, number, productCode, voucherCode, true);
    }

    /**
     * Prices a product; a game's confirm screen sends no player id yet ("1"), so it is checked
     * (against the game's customer_pattern) only when paying.
     */
    private static JSONObject ppobPrice(StubServer.Call call, String number, String productCode, String voucherCode, boolean paying) {
        JSONObject product = call.store.find("ppob_products", "product_code", productCode);
        if (product == null || product.optInt("status") != 1) {
            throw new StubServer.Status(422, ppobAnswer(false, "Product " + productCode + " is not available", null));
        }
        JSONObject game = call.store.find("ppob_games", "code", product.optString("brand"));
        JSONObject operator = operator(call.store, number);
        if (game != null) {
            if (paying && !number.matches(game.optString("customer_pattern"))) {
                throw new StubServer.Status(200, ppobAnswer(false, "Player id " + number + " is not valid for " + game.optString("name"), null));
            }
            operator = game;
        } else if (WALLET_CATEGORY.equals(product.optString("category")) || PREPAID_CATEGORY.equals(product.optString("category"))) {
            // a wallet is topped up on any phone number; a token is bought for a meter number: 11 digits
            // (the meter id) or 12 (the customer id), never starting with 0, so that no phone number fits
            if (!number.matches(PREPAID_CATEGORY.equals(product.optString("category")) ? "[1-9][0-9]{10,11}" : "08[0-9]{8,11}")) {
                throw new StubServer.Status(422, ppobAnswer(false, "Number " + number + " does not fit " + product.optString("name"), null));
            }
            operator = product;
        } else if (!number.matches("08[0-9]{8,11}") || operator == null
                || !operator.optString("brand").equals(product.optString("brand"))) {
            throw new StubServer.Status(422, ppobAnswer(false, "Number " + number + " does not fit " + product.optString("name"), null));
        }
        int price = sellingPrice(product);
        int fee = ppobFee(call.store);
        int discount = 0;
        if (voucherCode != null && !voucherCode.isEmpty() && !"null".equals(voucherCode)) {
            discount = ppobVoucher(call, voucherCode, price);
        }
        JSONObject out = new JSONObject();
        put(out, "num", number);
        put(out, "product_name", product.optString("name"));
        put(out, "logo", operator.optString("image"));
        put(out, "nominal", product.optString("nominal"));
        put(out, "price", price);
        put(out, "service_charge", fee);
        put(out, "discount", discount);
        put(out, "total_price", price + fee - discount);
        put(out, "disclaimer_header", "Check the number");
        put(out, "disclaimer_message", "A top-up sent to a wrong number can not be returned.");
        return out;
    }

    private static Object ppobConfirm(StubServer.Call call) {
        call.user();
        return ppobAnswer(true, null, ppobPrice(call, call.param("code"), call.param("product_code"), call.param("voucher_code"), false));
    }

    /** Pays a top-up from the buyer's balance; a balance too small is refused (HTTP 422). */
    private static Object ppobOrder(StubServer.Call call) {
        JSONObject user = call.user();
        JSONObject price = ppobPrice(call, call.param("customer_no"), call.param("code_ppob"), call.param("voucher_code"));
        return ppobPaidOrder(call, user, price, price.optLong("price"), true);
    }

    /**
     * Pays a priced top-up or bill (ppobPrice, billPrice: num, product_name, logo, discount,
     * service_charge, total_price) from the buyer's balance, a balance too small refused (HTTP 422),
     * and keeps its order, done at once; subtotal is its price before the fee. A top-up's order
     * gets the provider's serial number (ppob_note).
     */
    private static JSONObject ppobPaidOrder(StubServer.Call call, JSONObject user, JSONObject price, long subtotal, boolean serial) {
        long total = price.optLong("total_price");
        long balance = user.optLong("balance");
        if (balance < total) {
            throw new StubServer.Status(422, ppobAnswer(false, "Balance too low: " + balance + " of " + total, null));
        }
        put(user, "balance", balance - total);
        JSONObject order = OrderRoutes.newOrder(call.store, user, appShop(call.store), new JSONObject());
        JSONObject line = new JSONObject();
        put(line, "title", price.optString("product_name") + " " + price.optString("num"));
        put(line, "image", price.optString("logo"));
        put(line, "currency", "Rp");
        put(line, "price", subtotal);
        put(line, "quantity", 1);
        put(line, "category", 6);
        put(order, "lines", new JSONArray().put(line));
        put(order, "category", 6);
        put(order, "currency", "Rp");
        put(order, "subtotal", subtotal);
        put(order, "freight_charge", 0);
        put(order, "discount", price.optLong("discount"));
        useVoucher(call, price.optLong("discount"));
        put(order, "order_fee", price.optLong("service_charge"));
        put(order, "total_price", total);
        put(order, "use_expedition", 0);
        put(order, "paid", 1);
        put(order, "payment_type", PAYMENT_BALANCE);
        put(order, "order_status", 4);
        if (serial) {
            put(order, "ppob_note", "SN " + call.store.newId() + " for " + price.optString("num"));
        }
        put(order, "customer_no", price.optString("num"));
        call.store.insert("orders", order);
        JSONObject data = new JSONObject();
        put(data, "order_header", order.optString("unique_id"));
        return ppobAnswer(true, null, data);
    }

    // ---- PPOB bills (postpaid): "ppob_products" rows of category 4 with the bill's "code" (PL, PD,
    // INP, GASN …; markup is the admin fee), "ppob_bills" {product_code, customer_no, customer_name,
    // periode, nilai_tagihan, denda, biaya_lain, paid}. ----

    static final String BILL_CATEGORY = "4";

    /** A bill line's products: PD (regions) and INP list them all, other codes give their one product. */
    private static Object billProducts(StubServer.Call call) {
        String code = call.param("code");
        JSONArray products = call.store.filter("ppob_products", p -> BILL_CATEGORY.equals(p.optString("category"))
                && code.equals(p.optString("code")) && p.optInt("status") == 1);
        if (products.length() == 0) {
            return ppobAnswer(false, "No bill of " + code, null);
        }
        JSONObject first = products.optJSONObject(0);
        return ppobList(first.optString("brand"), first.optString("image"), first.optString("add_info", ""),
                "PD".equals(code) || "INP".equals(code) ? products : first);
    }

    /** The unpaid bill of a customer number for a product with its admin fee and voucher; unknown numbers are refused (HTTP 422). */
    private static JSONObject billPrice(StubServer.Call call, String productCode, String number, String voucherCode) {
        JSONObject product = call.store.find("ppob_products", "product_code", productCode);
        if (product == null || product.optInt("status") != 1 || !BILL_CATEGORY.equals(product.optString("category"))) {
            throw new StubServer.Status(422, ppobAnswer(false, "Product " + productCode + " is not available", null));
        }
        JSONObject bill = null;
        JSONArray bills = call.store.table("ppob_bills");
        for (int i = 0; i < bills.length(); i++) {
            JSONObject b = bills.optJSONObject(i);
            if (b.optString("product_code").equals(productCode) && b.optString("customer_no").equals(number)) {
                bill = b;
            }
        }
        if (bill == null) {
            throw new StubServer.Status(422, ppobAnswer(false, "Customer number " + number + " is not known", null));
        }
        if (bill.optInt("paid") == 1) {
            throw new StubServer.Status(422, ppobAnswer(false, "The bill of " + number + " is paid already", null));
        }
        int amount = bill.optInt("nilai_tagihan") + bill.optInt("denda") + bill.optInt("biaya_lain");
        int admin = product.optInt("markup");
        int discount = 0;
        if (voucherCode != null && !voucherCode.isEmpty() && !"null".equals(voucherCode)) {
            discount = ppobVoucher(call, voucherCode, amount);
        }
        JSONObject detail = new JSONObject();
        for (String f : new String[]{"periode", "nilai_tagihan", "denda", "biaya_lain"}) {
            put(detail, f, bill.isNull(f) ? JSONObject.NULL : bill.optString(f));
        }
        put(detail, "admin", String.valueOf(admin));
        JSONObject out = new JSONObject();
        put(out, "num", number);
        put(out, "product_name", product.optString("name"));
        put(out, "customer_no", number);
        put(out, "customer_name", bill.optString("customer_name"));
        put(out, "logo", product.optString("image"));
        put(out, "detail", new JSONArray().put(detail));
        put(out, "nominal_before", amount);
        put(out, "pay_admin", admin);
        put(out, "nominal", String.valueOf(amount));
        put(out, "price", amount + admin);
        put(out, "service_charge", admin);
        put(out, "discount", discount);
        put(out, "total_price", amount + admin - discount);
        put(out, "disclaimer_header", "Check the customer number");
        put(out, "disclaimer_message", "A bill paid for a wrong number can not be returned.");
        put(out, "bill", bill);
        return out;
    }

    private static Object billConfirm(StubServer.Call call) {
        call.user();
        JSONObject price = billPrice(call, call.param("code_ppob"), call.param("customer_no"), call.param("voucher_code"));
        price.remove("bill");
        return ppobAnswer(true, null, price);
    }

    /** Pays a bill from the buyer's balance; the bill is then paid. */
    private static Object billOrder(StubServer.Call call) {
        JSONObject user = call.user();
        JSONObject price = billPrice(call, call.param("code_ppob"), call.param("customer_no"), call.param("voucher_code"));
        JSONObject answer = ppobPaidOrder(call, user, price, price.optLong("nominal_before"), false);
        put(price.optJSONObject("bill"), "paid", 1);
        return answer;
    }

    // ---- PPOB games, wallets and prepaid lines: "ppob_games" {category (of its products), name, input
    // (2: user and server id), image, column, code, type_id, customer_pattern}; a game's products have
    // its code as brand; wallet products are category 2 and prepaid products (PLN tokens) category 5,
    // each with its line's code as brand and the list's title in wallet_name. ----

    static final String WALLET_CATEGORY = "2";
    static final String GAMES_CATEGORY = "3";
    static final String PREPAID_CATEGORY = "5";

    /** The games of the games line. */
    private static Object gameList(StubServer.Call call) {
        JSONArray games = new JSONArray();
        JSONArray all = call.store.table("ppob_games");
        for (int i = 0; i < all.length(); i++) {
            JSONObject g = Store.copy(all.optJSONObject(i));
            g.remove("customer_pattern");
            games.put(g);
        }
        return ppobList(call.param("code"), JSONObject.NULL, "", games);
    }

    /** The products of one game, wallet or prepaid line (brand = its code). */
    private static Object brandProducts(StubServer.Call call, JSONObject game) {
        String code = call.param("code");
        JSONArray details = new JSONArray();
        JSONArray all = call.store.table("ppob_products");
        for (int i = 0; i < all.length(); i++) {
            JSONObject p = all.optJSONObject(i);
            if (p.optString("brand").equals(code) && p.optInt("status") == 1) {
                details.put(ppobDetail(p));
            }
        }
        if (game == null && details.length() == 0) {
            return ppobAnswer(false, "No product of " + code, null);
        }
        return ppobList(game != null ? game.optString("name") : details.optJSONObject(0).optString("wallet_name", code),
                game != null ? game.optString("image") : details.optJSONObject(0).optString("image"), "", details);
    }

    // ---- PPOB vouchers: the app's own vouchers (partner_view_uid null) on the product's price or
    // the bill; refusals in the success/message shape (HTTP 422), as the confirm screens read them. ----

    /** The voucher's value on a PPOB amount, refused in the PPOB shape. */
    private static int ppobVoucher(StubServer.Call call, String code, long amount) {
        try {
            return voucherValue(voucher(call.store, code, amount, appShop(call.store)), amount);
        } catch (StubServer.Fail refused) {
            throw new StubServer.Status(422, ppobAnswer(false, refused.getMessage(), null));
        }
    }

    private static JSONObject voucherAnswer(String code, int value) {
        JSONObject data = new JSONObject();
        put(data, "voucher_code", code.trim().toUpperCase());
        put(data, "voucher_note", "Voucher " + code.trim().toUpperCase() + ": -" + value);
        return ppobAnswer(true, null, data);
    }

    /** A voucher on a top-up, game or wallet product. */
    private static Object ppobDiscountPrepaid(StubServer.Call call) {
        call.user();
        JSONObject product = call.store.find("ppob_products", "product_code", call.param("product_code"));
        if (product == null || product.optInt("status") != 1) {
            throw new StubServer.Status(422, ppobAnswer(false, "Product " + call.param("product_code") + " is not available", null));
        }
        String code = call.required("voucher_code");
        return voucherAnswer(code, ppobVoucher(call, code, sellingPrice(product)));
    }

    /** A voucher on a customer's bill. */
    private static Object ppobDiscountPostpaid(StubServer.Call call) {
        call.user();
        String code = call.required("voucher_code");
        JSONObject price = billPrice(call, call.param("product_code"), call.param("customer_no"), null);
        return voucherAnswer(code, ppobVoucher(call, code, price.optLong("nominal_before")));
    }

    /** An order with a discount (a cart, a booking, a PPOB order) uses one of its voucher's uses. */
    private static void useVoucher(StubServer.Call call, long discount) {
        String code = call.param("voucher_code").trim();
        if (discount <= 0 || code.isEmpty()) {
            return;
        }
        JSONArray all = call.store.table("vouchers");
        for (int i = 0; i < all.length(); i++) {
            JSONObject v = all.optJSONObject(i);
            if (v.optString("code").equalsIgnoreCase(code) && v.has("quantity")) {
                put(v, "quantity", v.optInt("quantity") - 1);
            }
        }
    }

    // ---- a PPOB item of the item lists (type 5: a digital product with a fixed price) bought at
    // once; the buyer writes the customer number in the note. ----

    static final int TYPE_PPOB = 5;

    private static JSONObject ppobItemOf(StubServer.Call call) {
        JSONObject item = directItem(call);
        if (item.optInt("type") != TYPE_PPOB || item.optInt("purchasable", 1) != 1) {
            throw new StubServer.Fail("This item can not be bought here");
        }
        return item;
    }

    private static Object ppobItem(StubServer.Call call) {
        JSONObject item = ppobItemOf(call);
        JSONObject out = new JSONObject();
        for (String f : new String[]{"title", "image", "currency", "price", "content", "price_before_discount", "text_note", "text_buy"}) {
            put(out, f, item.has(f) ? item.opt(f) : JSONObject.NULL);
        }
        JSONObject result = new JSONObject();
        put(result, "item", out);
        return result;
    }

    /** Buys a PPOB item: price, voucher and the PPOB fee; a balance payment pays it at once. */
    private static Object checkoutPPOBItem(StubServer.Call call) {
        JSONObject user = call.user();
        JSONObject item = ppobItemOf(call);
        JSONObject payment = payment(call.store, call.param("payment_type"));
        JSONObject shop = shopOf(call.store, item);
        long price = item.optLong("price");
        String code = call.param("voucher_code").trim();
        int discount = code.isEmpty() ? 0 : voucherValue(voucher(call.store, code, price, shop), price);
        int fee = ppobFee(call.store);
        long total = price - discount + fee;
        boolean paid = pay(call.store, user, payment, total);
        JSONObject order = OrderRoutes.newOrder(call.store, user, shop, new JSONObject());
        put(order, "lines", new JSONArray().put(orderLine(item, 1, 6)));
        put(order, "category", 6);
        put(order, "currency", item.optString("currency", "Rp"));
        put(order, "subtotal", price);
        put(order, "freight_charge", 0);
        put(order, "discount", discount);
        put(order, "discount_code", code.isEmpty() ? JSONObject.NULL : code.toUpperCase());
        put(order, "order_fee", fee);
        put(order, "total_price", total);
        put(order, "use_expedition", 0);
        put(order, "note", call.param("note").isEmpty() ? JSONObject.NULL : call.param("note"));
        put(order, "payment_type", payment.optInt("id"));
        put(order, "payment_title", payment.optString("title"));
        put(order, "paid", paid ? 1 : 0);
        // the app's own item: no seller to accept it, it waits for the payment or is paid
        put(order, "order_status", paid ? 2 : 1);
        put(order, "session_code", call.param("session_code"));
        call.store.insert("orders", order);
        useVoucher(call, discount);
        JSONObject result = new JSONObject();
        put(result, "unique_id", order.optString("unique_id"));
        put(result, "status", order.optInt("order_status"));
        JSONObject out = new JSONObject();
        put(out, "order", result);
        return out;
    }

    // ---- the quantities chosen on an item list (a home list, a place's children), put in the cart at once ----

    /**
     * Sets each line's quantity ({view_uid, variant_view_uid?, qty}) in the buyer's cart, as the list
     * keeps its counts; a line over the stock, an item that can't be bought or an unknown variant
     * is refused. Answers the seller of the first line (shop, origin, parent, partner) for the cart.
     */
    private static Object addBulkCart(StubServer.Call call) throws JSONException {
        JSONObject user = call.user();
        JSONArray lines = new JSONArray(call.param("cart").isEmpty() ? "[]" : call.param("cart"));
        if (lines.length() == 0) {
            throw new StubServer.Fail("No item chosen");
        }
        JSONObject first = null;
        for (int i = 0; i < lines.length(); i++) {
            JSONObject line = lines.getJSONObject(i);
            JSONObject item = BrowseRoutes.item(call.store, line.optString("view_uid"));
            if (item.optInt("purchasable") != 1 || item.optInt("is_open", 1) != 1) {
                throw new StubServer.Fail(item.optString("title") + " can't be bought now");
            }
            String variantUid = line.optString("variant_view_uid", "");
            int stock = stock(item);
            if (!variantUid.isEmpty()) {
                JSONObject variant = variantOf(call.store, item, variantUid);
                if (variant == null) {
                    throw new StubServer.Fail("Unknown variant");
                }
                stock = variant.optInt("quantity");
            }
            int qty = line.optInt("qty");
            if (item.optInt("use_quantity", 0) == 1 && qty > stock) {
                throw new StubServer.Fail("Only " + stock + " of " + item.optString("title") + " left");
            }
            JSONObject row = BrowseRoutes.cartRow(call.store, user, item.optString("view_uid"), variantUid);
            if (row == null) {
                row = BrowseRoutes.addToCart(call.store, user, item, variantUid, qty, stock);
            }
            put(row, "qty", qty);
            put(row, "checked", 1);
            first = first == null ? item : first;
        }
        JSONObject shop = shopOf(call.store, first);
        if (shop == null) {
            throw new StubServer.Fail("Seller not found");
        }
        JSONObject out = new JSONObject();
        put(out, "app_view_uid", shop.optString("view_uid"));
        for (String f : new String[]{"province", "city", "district"}) {
            put(out, f, shop.optInt(f));
        }
        put(out, "district_name", shop.optString("district_name"));
        put(out, "parent_view_uid", first.isNull("parent_view_uid") ? JSONObject.NULL : first.opt("parent_view_uid"));
        put(out, "partner_view_uid", shop.isNull("partner_view_uid") ? JSONObject.NULL : shop.opt("partner_view_uid"));
        JSONObject answer = new JSONObject();
        put(answer, "item", out);
        return answer;
    }

    /** The item as a cart or order line sells it: one of its variants under its name, price and stock. */
    static JSONObject sold(Store store, JSONObject item, String variantUid) {
        JSONObject variant = variantOf(store, item, variantUid);
        if (variant == null) {
            return item;
        }
        JSONObject line = Store.copy(item);
        put(line, "title", item.optString("title") + " - " + variant.optString("name"));
        put(line, "price", variant.optLong("price"));
        put(line, "quantity", variant.optInt("quantity"));
        return line;
    }

    /** A variant of an item: kept on the item (list_product_variant) or by its seller (product_variants). */
    static JSONObject variantOf(Store store, JSONObject item, String variantUid) {
        JSONArray kept = item.optJSONArray("list_product_variant");
        for (int i = 0; kept != null && i < kept.length(); i++) {
            if (variantUid.equals(kept.optJSONObject(i).optString("view_uid"))) {
                return kept.optJSONObject(i);
            }
        }
        JSONObject row = store.find("product_variants", "view_uid", variantUid);
        return row != null && item.optString("view_uid").equals(row.optString("list_view_uid")) ? row : null;
    }

    // ---- the payment methods of an invoice (the invoice checkout's dialog): the "payment_methods"
    // rows {payment_method (the gateway's channel), payment_name, admin_fee, icon?} that
    // customer_invoice takes, as payment types {id, title, type (the channel), info, icon, detail}. ----

    private static Object invoicePaymentTypes(StubServer.Call call) {
        call.user();
        JSONArray out = new JSONArray();
        JSONArray all = call.store.table("payment_methods");
        for (int i = 0; i < all.length(); i++) {
            JSONObject m = all.optJSONObject(i);
            int fee = m.optInt("admin_fee");
            JSONObject p = new JSONObject();
            put(p, "id", m.optInt("payment_method"));
            put(p, "title", m.optString("payment_name"));
            put(p, "type", m.optInt("payment_method"));
            put(p, "info", fee == 0 ? "No admin fee" : "Admin fee " + fee);
            put(p, "icon", m.isNull("icon") ? JSONObject.NULL : m.opt("icon"));
            put(p, "detail", JSONObject.NULL);
            out.put(p);
        }
        JSONObject result = new JSONObject();
        put(result, "success", true);
        put(result, "data", out);
        return result;
    }
}
