package stubs.backend;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Part of the backend stand-in: a seller's (partner's) shop — its discounts (rows of "vouchers",
 * which the checkouts use and count down), dashboard and settings. Discounts follow the newer answer
 * shape that those screens read: {"success": true, "data": …} or {"success": false, "message": …}.
 */
final class PartnerRoutes {
    private PartnerRoutes() {
    }

    private static final String[] DISCOUNT_TEXT = {"code", "start_date", "end_date"};
    private static final String[] DISCOUNT_NUMBERS = {"value", "min_price", "max_price", "category", "payment_type",
            "style", "type", "quantity", "max_use"};

    static void register(StubServer server) {
        server.route("app_partner_discount", PartnerRoutes::discount);
        server.route("account_partner_view", PartnerRoutes::accountPartner);
        server.route("account_partner_update_order", PartnerRoutes::updateOrderSwitch);
        server.route("partner_view_sales", PartnerRoutes::sales);
        server.route("view_dashboard", PartnerRoutes::dashboard);
        server.route("partner_view_component_product", PartnerRoutes::components);
        server.route("list_sub_menu", PartnerRoutes::subMenus);
        server.route("list_product", PartnerRoutes::products);
        server.route("partner_product", PartnerRoutes::changeProduct);
        server.route("change_status_partner", PartnerRoutes::changeProductStatus);
        server.route("app_view_driver", PartnerRoutes::appRoles);
        server.route("account_partner_update", PartnerRoutes::becomePartner);
        server.route("account_partner_cancel", PartnerRoutes::cancelPartner);
        server.route("account_partner_setting_update", PartnerRoutes::updateSettings);
        server.route("detail_partner", PartnerRoutes::publicPartner);
        server.route("detail_partner_list", PartnerRoutes::publicItems);
        server.route("view_partner_detail", PartnerRoutes::partnerDetail);
    }

    /** The seller of an item (by the item's view_uid); refused ("Partner not found") when there is none. */
    private static JSONObject sellerOfItem(StubServer.Call call) throws Exception {
        JSONObject item = call.store.find("items", "view_uid", call.param("view_uid"));
        JSONObject user = item == null ? null : call.store.find("users", "view_uid", item.optString("partner_view_uid"));
        if (user == null || user.optInt("partner") != 1) {
            throw refusal("Partner not found");
        }
        return user;
    }

    /** A seller's public page: name, photo, city and rates, for the seller of the given item. */
    private static Object publicPartner(StubServer.Call call) throws Exception {
        JSONObject user = sellerOfItem(call);
        JSONObject shop = shop(call, user);
        JSONArray orders = partnerOrders(call, user);
        int done = 0;
        for (int i = 0; i < orders.length(); i++) {
            if (orders.getJSONObject(i).optInt("order_status") >= 3) {
                done++;
            }
        }
        return success(new JSONObject()
                .put("view_uid", user.getString("view_uid"))
                .put("name", shop.optString("name", user.optString("name")))
                .put("photo", shop.has("icon") ? shop.get("icon") : user.opt("photo"))
                .put("city_name", shop.opt("city_name"))
                .put("seller_rating", shop.optInt("seller_rating", 5))
                .put("seller_discussion_rate", orders.length() == 0 ? 0 : 100 * done / orders.length())
                .put("seller_message_rate", shop.optInt("seller_message_rate", 100)));
    }

    /** The seller's visible items (of the seller of the given item), paged by 10. */
    private static Object publicItems(StubServer.Call call) throws Exception {
        JSONObject user = sellerOfItem(call);
        JSONObject shop = shop(call, user);
        JSONArray all = partnerItems(call, user);
        JSONArray visible = new JSONArray();
        for (int i = 0; i < all.length(); i++) {
            if (all.getJSONObject(i).optInt("status", 1) == 1) {
                visible.put(all.getJSONObject(i));
            }
        }
        int perPage = 10;
        int page = Math.max(1, call.param("page").isEmpty() ? 1 : Integer.parseInt(call.param("page")));
        int last = Math.max(1, (visible.length() + perPage - 1) / perPage);
        JSONArray data = new JSONArray();
        for (int i = (page - 1) * perPage; i < Math.min(visible.length(), page * perPage); i++) {
            JSONObject item = visible.getJSONObject(i);
            data.put(new JSONObject().put("view_uid", item.getString("view_uid")).put("title", item.optString("title"))
                    .put("type", item.optInt("type")).put("content", item.opt("content"))
                    .put("image", item.optString("image", "")).put("price", item.optLong("price"))
                    .put("price_before", item.optLong("price_before_discount"))
                    .put("purchasable", item.optInt("purchasable")).put("currency", item.optString("currency", "Rp"))
                    .put("partner_id", user.optInt("id")).put("set_origin_flag", item.optInt("set_origin_flag"))
                    .put("is_open", shop.optInt("partner_order", 1)).put("text_buy", item.opt("text_buy")));
        }
        return success(new JSONObject().put("current_page", page).put("last_page", last).put("per_page", perPage)
                .put("data", data));
    }

    /** A partner's account as an admin sees it (view_uid of the user). */
    private static Object partnerDetail(StubServer.Call call) throws Exception {
        JSONObject viewer = call.userOrNull();
        if (viewer == null) {
            return refused("Unauthenticated");
        }
        if (viewer.optInt("admin_status") == 0) {
            return refused("Only admins may see this");
        }
        JSONObject user = call.store.find("users", "view_uid", call.param("view_uid"));
        if (user == null || user.optInt("partner") == 0) {
            return refused("Partner not found");
        }
        return success(new JSONObject().put("view_uid", user.getString("view_uid"))
                .put("username", user.opt("username")).put("name", user.opt("name"))
                .put("email", user.opt("email")).put("phone", user.opt("phone")).put("photo", user.opt("photo"))
                .put("partner_status", user.optInt("partner") == 1 ? 2 : 0).put("status", user.optInt("status", 1)));
    }

    /** The signed-in partner (users row), or null when nobody or no partner is signed in. */
    static JSONObject partnerOrNull(StubServer.Call call) {
        JSONObject user = call.userOrNull();
        return user != null && user.optInt("partner") == 1 ? user : null;
    }

    /** The partner's shop ("shops" row by partner_view_uid); made when missing. */
    static JSONObject shop(StubServer.Call call, JSONObject user) throws Exception {
        JSONObject shop = call.store.find("shops", "partner_view_uid", user.getString("view_uid"));
        if (shop == null) {
            shop = new JSONObject().put("view_uid", "shop-" + user.getString("username"))
                    .put("partner_view_uid", user.getString("view_uid"))
                    .put("name", user.optString("name"));
            call.store.insert("shops", shop);
        }
        return shop;
    }

    private static JSONArray partnerOrders(StubServer.Call call, JSONObject user) {
        String owner = user.optString("view_uid");
        return call.store.filter("orders", r -> owner.equals(r.optString("partner_view_uid")));
    }

    private static JSONArray partnerItems(StubServer.Call call, JSONObject user) {
        String owner = user.optString("view_uid");
        return call.store.filter("items", r -> owner.equals(r.optString("partner_view_uid")));
    }

    /** The partner's account settings: status, order switch, couriers, list rules. */
    private static Object accountPartner(StubServer.Call call) throws Exception {
        JSONObject user = call.user();
        if (user.optInt("partner") == 0) {
            return new JSONObject().put("account", JSONObject.NULL);
        }
        JSONObject shop = shop(call, user);
        JSONObject account = new JSONObject()
                .put("partner_status", user.optInt("partner") == 1 ? 2 : 0)
                .put("partner_order", shop.optInt("partner_order", 1))
                .put("partner_expeditions", shop.has("partner_expeditions") ? shop.get("partner_expeditions") : JSONObject.NULL)
                .put("partner_expedition_cod_cost", shop.optInt("partner_expedition_cod_cost"))
                .put("num_messages", 0)
                .put("discount_flag", 1)
                .put("partner_list_rule", shop.optString("partner_list_rule", "0"))
                .put("partner_products", shop.optString("partner_products", "0,1,2,4,5"));
        return new JSONObject().put("account", account);
    }

    /**
     * What the account screen offers: whether the app takes drivers and partners (from the
     * "partner_settings" object) and the signed-in user's standing (0 none, 1 applied, 2 accepted;
     * a driver's from the drivers row).
     */
    private static Object appRoles(StubServer.Call call) throws Exception {
        JSONObject user = call.user();
        JSONObject settings = call.store.object("partner_settings");
        JSONObject driver = DriverRoutes.driverOf(call, user);
        return new JSONObject().put("app", new JSONObject()
                .put("driver_flag", settings.optInt("driver_flag", 1))
                .put("driver_status", driver == null ? 0 : driver.optInt("driver_status"))
                .put("partner_flag", settings.optInt("partner_flag", 1))
                .put("partner_all_flag", settings.optInt("partner_all_flag", 0))
                .put("partner_status", user.optInt("partner") == 1 ? 2 : 0));
    }

    /** A user asks to become a partner (partner_status 1): the stub's app accepts at once and opens a shop. */
    private static Object becomePartner(StubServer.Call call) throws Exception {
        JSONObject user = call.user();
        if (!call.required("partner_status").equals("1")) {
            throw new StubServer.Fail("Wrong partner status");
        }
        if (user.optInt("partner") == 1) {
            throw new StubServer.Fail("You are already a partner");
        }
        user.put("partner", 1);
        JSONObject shop = shop(call, user);
        shop.put("partner_order", 1);
        JSONObject settings = call.store.object("partner_settings");
        return new JSONObject().put("message", "You are now a partner")
                .put("partner_register_form_flag", settings.optInt("partner_register_form_flag"))
                .put("partner_register_form_view_uid", settings.opt("partner_register_form_view_uid"));
    }

    /** A partner stops selling: no longer a partner, the shop takes no orders and its items are hidden. */
    private static Object cancelPartner(StubServer.Call call) throws Exception {
        JSONObject user = MyListRoutes.partner(call);
        user.put("partner", 0);
        shop(call, user).put("partner_order", 0);
        JSONArray items = partnerItems(call, user);
        for (int i = 0; i < items.length(); i++) {
            items.getJSONObject(i).put("status", -1);
        }
        return new JSONObject().put("message", "The partnership was cancelled");
    }

    /** The partner's couriers (view_uids comma separated, "," for none; the shop's "couriers" follow) and cash-on-delivery cost. */
    private static Object updateSettings(StubServer.Call call) throws Exception {
        JSONObject user = MyListRoutes.partner(call);
        int cod;
        try {
            cod = Integer.parseInt(call.required("partner_expedition_cod_cost"));
        } catch (NumberFormatException e) {
            throw new StubServer.Fail("The COD cost must be a number");
        }
        if (cod < 0) {
            throw new StubServer.Fail("The COD cost can't be negative");
        }
        String expeditions = call.param("partner_expeditions");
        JSONObject shop = shop(call, user);
        shop.put("partner_expedition_cod_cost", cod);
        shop.put("partner_expeditions", expeditions.equals(",") ? "" : expeditions);
        // checkout offers the couriers chosen (by their view_uid)
        JSONArray couriers = new JSONArray();
        JSONArray all = call.store.table("couriers");
        for (int i = 0; i < all.length(); i++) {
            if (("," + expeditions + ",").contains("," + all.getJSONObject(i).optString("view_uid") + ",")) {
                couriers.put(all.getJSONObject(i).optString("expedition_name"));
            }
        }
        shop.put("couriers", couriers);
        return new JSONObject().put("message", "Saved");
    }

    /** Opens (1) or closes (0) the shop for new orders. */
    private static Object updateOrderSwitch(StubServer.Call call) throws Exception {
        JSONObject user = MyListRoutes.partner(call);
        String value = call.required("partner_order");
        if (!value.equals("0") && !value.equals("1")) {
            throw new StubServer.Fail("Wrong value");
        }
        shop(call, user).put("partner_order", Integer.parseInt(value));
        return new JSONObject().put("message", value.equals("1") ? "The shop takes orders" : "The shop takes no orders");
    }

    /** The partner's sales, newest first. */
    private static Object sales(StubServer.Call call) throws Exception {
        JSONObject user = MyListRoutes.partner(call);
        JSONArray rows = partnerOrders(call, user);
        JSONArray out = new JSONArray();
        for (int i = rows.length() - 1; i >= 0; i--) {
            JSONObject order = Store.copy(rows.getJSONObject(i));
            order.put("total", order.optInt("total_price"));
            out.put(order);
        }
        return new JSONObject().put("order", out).put("allow_qr", call.store.object("settings").optInt("allow_qr"));
    }

    /** Totals of the partner's shop. */
    private static Object dashboard(StubServer.Call call) throws Exception {
        JSONObject user = signedInPartner(call);
        JSONObject shop = shop(call, user);
        JSONArray orders = partnerOrders(call, user);
        return success(new JSONObject()
                .put("partner_name", shop.optString("name", user.optString("name")))
                .put("partner_order", shop.optInt("partner_order", 1))
                .put("total_balance", String.valueOf(user.optLong("balance")))
                .put("total_transaction", orders.length())
                .put("total_product", partnerItems(call, user).length())
                .put("currency", "Rp"));
    }

    /** The components of the app that a partner may list items under (list components). */
    private static Object components(StubServer.Call call) throws Exception {
        MyListRoutes.partner(call);
        String app = call.param("appuid").isEmpty() ? "kiospasjambi" : call.param("appuid");
        JSONArray rows = call.store.filter("components",
                r -> app.equals(r.optString("app_view_uid")) && r.optInt("category") == 1 && r.optInt("visibility", 1) == 1);
        JSONArray out = new JSONArray();
        for (int i = 0; i < rows.length(); i++) {
            out.put(new JSONObject().put("view_uid", rows.getJSONObject(i).getString("view_uid"))
                    .put("name", rows.getJSONObject(i).optString("name")));
        }
        return new JSONObject().put("component", out).put("info", JSONObject.NULL);
    }

    /**
     * The partner's sub-menus (its lists under the components, then its places: the store that the
     * dashboard makes when there is none), with the shop's balance.
     */
    private static Object subMenus(StubServer.Call call) throws Exception {
        JSONObject user = signedInPartner(call);
        String owner = user.getString("view_uid");
        JSONArray rows = call.store.filter("submenus", r -> owner.equals(r.optString("partner_view_uid")));
        JSONArray places = call.store.filter("items", r -> owner.equals(r.optString("partner_view_uid"))
                && r.optInt("type") == MyListRoutes.TYPE_PLACE);
        for (int i = 0; i < places.length(); i++) {
            rows.put(places.getJSONObject(i));
        }
        JSONArray out = new JSONArray();
        for (int i = 0; i < rows.length(); i++) {
            JSONObject row = rows.getJSONObject(i);
            JSONObject comp = call.store.find("components", "view_uid", row.optString("component_view_uid"));
            out.put(new JSONObject().put("view_uid", row.getString("view_uid")).put("title", row.optString("title"))
                    .put("component_view_uid", row.optString("component_view_uid"))
                    .put("component_name", comp == null ? JSONObject.NULL : comp.optString("name"))
                    .put("balance_total", user.optLong("balance")).put("currency", "Rp")
                    .put("image", row.opt("image")));
        }
        return success(out);
    }

    /** The sub-menu an item is listed under: its parent, or its component's first sub-menu. */
    static String subMenuOf(StubServer.Call call, JSONObject item) {
        String parent = item.optString("parent_view_uid", "");
        if (!parent.isEmpty() && !parent.equals("null")) {
            return parent;
        }
        String component = item.optString("component_view_uid");
        String owner = item.optString("partner_view_uid");
        JSONArray first = call.store.filter("submenus",
                r -> component.equals(r.optString("component_view_uid")) && owner.equals(r.optString("partner_view_uid")));
        return first.length() == 0 ? "" : first.optJSONObject(0).optString("view_uid");
    }

    /** The partner's items under a sub-menu (all when none is given), searched and paged by 10. */
    private static Object products(StubServer.Call call) throws Exception {
        JSONObject user = signedInPartner(call);
        String parent = call.param("parent_view_uid");
        String search = call.param("search").trim().toLowerCase();
        int page = Math.max(1, call.param("page").isEmpty() ? 1 : Integer.parseInt(call.param("page")));
        JSONArray all = partnerItems(call, user);
        JSONArray matched = new JSONArray();
        for (int i = 0; i < all.length(); i++) {
            JSONObject item = all.getJSONObject(i);
            if ((parent.isEmpty() || parent.equals(subMenuOf(call, item)))
                    && (search.isEmpty() || item.optString("title").toLowerCase().contains(search))) {
                matched.put(item);
            }
        }
        int perPage = 10;
        int last = Math.max(1, (matched.length() + perPage - 1) / perPage);
        JSONArray data = new JSONArray();
        for (int i = (page - 1) * perPage; i < Math.min(matched.length(), page * perPage); i++) {
            JSONObject item = matched.getJSONObject(i);
            String uid = item.getString("view_uid");
            data.put(new JSONObject().put("view_uid", uid).put("title", item.optString("title"))
                    .put("price", item.optLong("price")).put("type", item.optInt("type"))
                    .put("content", item.opt("content")).put("image", item.optString("image", ""))
                    .put("quantity", item.has("quantity") ? item.optInt("quantity") : item.optInt("max_qty"))
                    .put("component_view_uid", item.opt("component_view_uid"))
                    .put("currency", item.optString("currency", "Rp"))
                    .put("use_variant", item.optInt("use_variant"))
                    .put("status", item.optInt("status", 1))
                    .put("list_product_variant", call.store.filter("product_variants", r -> uid.equals(r.optString("list_view_uid")))));
        }
        return success(new JSONObject().put("current_page", page).put("last_page", last).put("data", data));
    }

    /** PUT partner_product/{view_uid}/update: a product's stock, status and variant stocks. */
    private static Object changeProduct(StubServer.Call call) throws Exception {
        JSONObject item = pathItem(call, "Product not found");
        String status = call.param("status");
        if (!status.isEmpty()) {
            item.put("status", Integer.parseInt(status));
        }
        String quantity = call.param("quantity").trim();
        if (!quantity.isEmpty()) {
            int value;
            try {
                value = Integer.parseInt(quantity);
            } catch (NumberFormatException e) {
                return refused("quantity is not a number");
            }
            if (value < 0) {
                return refused("quantity can't be negative");
            }
            item.put("quantity", value).put("max_qty", value);
        }
        String variants = call.param("variants").trim();
        if (!variants.isEmpty()) {
            JSONArray list = new JSONArray(variants);
            for (int i = 0; i < list.length(); i++) {
                JSONObject sent = list.getJSONObject(i);
                JSONObject variant = call.store.find("product_variants", "view_uid", sent.optString("view_uid"));
                if (variant != null && item.getString("view_uid").equals(variant.optString("list_view_uid"))) {
                    variant.put("quantity", sent.optInt("quantity")).put("price", sent.optLong("price"));
                }
            }
        }
        return success(null).put("message", "The product was changed");
    }

    /** PUT change_status_partner/{view_uid}/change-status: shows (1) or hides (-1) an item. */
    private static Object changeProductStatus(StubServer.Call call) throws Exception {
        JSONObject item = pathItem(call, "Item not found");
        item.put("status", Integer.parseInt(call.required("status")));
        return success(null).put("message", "The status was changed");
    }

    static JSONObject success(Object data) throws Exception {
        JSONObject out = new JSONObject().put("success", true).put("message", "OK");
        if (data != null) {
            out.put("data", data);
        }
        return out;
    }

    static JSONObject refused(String message) throws Exception {
        return new JSONObject().put("success", false).put("message", message).put("error_msg", message);
    }

    /** Ends the request with refused(message), answered as if the route had returned it (with "error": false). */
    private static StubServer.Status refusal(String message) throws Exception {
        return new StubServer.Status(200, refused(message).put("error", false));
    }

    /** The signed-in partner; anyone else is refused ("Unauthenticated"). */
    private static JSONObject signedInPartner(StubServer.Call call) throws Exception {
        JSONObject user = partnerOrNull(call);
        if (user == null) {
            throw refusal("Unauthenticated");
        }
        return user;
    }

    /** The signed-in partner's item named in the path (…/{view_uid}/…); refused with notFound when unknown or not the partner's. */
    private static JSONObject pathItem(StubServer.Call call, String notFound) throws Exception {
        JSONObject user = signedInPartner(call);
        JSONObject item = call.store.find("items", "view_uid", call.arg(0));
        if (item == null || !user.optString("view_uid").equals(item.optString("partner_view_uid"))) {
            throw refusal(notFound);
        }
        return item;
    }

    /** GET: the partner's discounts (or one by unique_id); POST: new; PUT: change; DELETE: remove. */
    private static Object discount(StubServer.Call call) throws Exception {
        JSONObject user = call.userOrNull();
        if (user == null || user.optInt("partner") != 1) {
            return refused(user == null ? "Please log in" : "You are not a partner");
        }
        String owner = user.getString("view_uid");
        String id = call.arg(0);
        JSONObject row = id.isEmpty() ? null : call.store.find("vouchers", "unique_id", id);
        if (!id.isEmpty() && (row == null || !owner.equals(row.optString("partner_view_uid")))) {
            return refused("Discount not found");
        }
        switch (call.method) {
            case "GET":
                if (row != null) {
                    return success(row);
                }
                return success(call.store.filter("vouchers", r -> owner.equals(r.optString("partner_view_uid"))));
            case "POST":
            case "PUT":
                if (call.method.equals("PUT") && row == null) {
                    return refused("Discount not found");
                }
                for (String field : new String[]{"code", "value", "min_price", "quantity"}) {
                    if (call.param(field).trim().isEmpty()) {
                        return refused(field + " is required");
                    }
                }
                String code = call.param("code").trim();
                JSONObject same = call.store.find("vouchers", "code", code);
                if (same != null && same != row) {
                    return refused("The code " + code + " is already used");
                }
                if (row == null) {
                    row = new JSONObject()
                            .put("unique_id", "disc-" + call.store.newId())
                            .put("partner_view_uid", owner)
                            .put("currency", "Rp")
                            .put("used", 0);
                    call.store.insert("vouchers", row);
                }
                for (String field : DISCOUNT_TEXT) {
                    if (call.params.containsKey(field)) {
                        row.put(field, call.param(field).trim());
                    }
                }
                for (String field : DISCOUNT_NUMBERS) {
                    String value = call.param(field).trim();
                    if (!value.isEmpty()) {
                        try {
                            row.put(field, Long.parseLong(value));
                        } catch (NumberFormatException e) {
                            return refused(field + " is not a number");
                        }
                    }
                }
                return success(row);
            case "DELETE":
                if (row == null) {
                    return refused("Discount not found");
                }
                call.store.remove("vouchers", r -> id.equals(r.optString("unique_id")));
                return success(null);
            default:
                return refused("Method not allowed");
        }
    }
}
