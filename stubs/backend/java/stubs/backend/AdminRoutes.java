package stubs.backend;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * Part of the backend stand-in: the admin's screens (issue 13), for a signed-in user whose
 * "admin_status" is above 0. Sales are the rows of the shared "orders" table (all of the app's
 * orders), by page, category and status; the successful transactions are the paid orders
 * (order_status 2 paid, 3 sent, 4 received), counted by category.
 *
 * These screens read {"success": bool, "message": …, "data": …} (and "error_msg" on a refusal).
 */
final class AdminRoutes {
    /** Orders on one page of the admin's sales list. */
    static final int PER_PAGE = 10;

    private AdminRoutes() {
    }

    static void register(StubServer server) {
        server.route("admin_view_sales", AdminRoutes::sales);
        server.route("success_transaction", AdminRoutes::successTransaction);
        server.route("show_menu_admin", AdminRoutes::menus);
        server.route("show_product_admin", AdminRoutes::products);
        server.route("driver_report", AdminRoutes::driverReport);
        server.route("admin_driver_change_status", AdminRoutes::driverChangeStatus);
        server.route("balance_report", AdminRoutes::balanceReport);
        server.route("balance_adjust", AdminRoutes::balanceAdjust);
    }

    static JSONObject ok(String message, Object data) throws Exception {
        JSONObject out = new JSONObject().put("success", true).put("error", false);
        if (message != null) out.put("message", message);
        if (data != null) out.put("data", data);
        return out;
    }

    static JSONObject no(String message) throws Exception {
        return new JSONObject().put("success", false).put("error", true)
                .put("message", message).put("error_msg", message);
    }

    static final String NOT_ADMIN = "Only an admin can do this";

    /** The signed-in user when an admin, else null (the routes answer no(NOT_ADMIN)). */
    static JSONObject admin(StubServer.Call call) {
        JSONObject user = call.user();
        return user.optInt("admin_status") > 0 ? user : null;
    }

    static int parseInt(String value, int fallback) {
        try {
            return Integer.parseInt(value.trim());
        } catch (NumberFormatException e) {
            return fallback;
        }
    }

    static boolean paid(JSONObject order) {
        int status = order.optInt("order_status");
        return status >= 2 && status <= 4;
    }

    /** The app's orders, newest first, filtered by "category" and "order_status" when given. */
    private static Object sales(StubServer.Call call) throws Exception {
        if (admin(call) == null) return no(NOT_ADMIN);
        String category = call.param("category").trim();
        String status = call.param("order_status").trim();
        JSONArray matching = call.store.filter("orders", o ->
                (category.isEmpty() || category.equals(String.valueOf(o.optInt("category"))))
                        && (status.isEmpty() || status.equals(String.valueOf(o.optInt("order_status")))));
        List<JSONObject> rows = new ArrayList<>();
        for (int i = 0; i < matching.length(); i++) {
            rows.add(matching.getJSONObject(i));
        }
        rows.sort((a, b) -> b.optString("creation_date").compareTo(a.optString("creation_date")));
        int lastPage = Math.max(1, (rows.size() + PER_PAGE - 1) / PER_PAGE);
        int page = Math.min(Math.max(1, parseInt(call.param("page"), 1)), lastPage);
        JSONArray data = new JSONArray();
        for (int i = (page - 1) * PER_PAGE; i < Math.min(rows.size(), page * PER_PAGE); i++) {
            JSONObject row = Store.copy(rows.get(i));
            if (!row.has("total")) row.put("total", row.optLong("total_price"));
            row.put("currency_temp", row.optString("currency", "Rp"));
            data.put(row);
        }
        JSONObject sales = new JSONObject().put("current_page", page).put("last_page", lastPage)
                .put("per_page", PER_PAGE).put("total", rows.size()).put("data", data);
        return ok(null, new JSONObject().put("sales", sales).put("allow_qr", 0));
    }

    /** Counts of the paid orders: {cnt_all, cnt_category: [{category, cnt}]}. */
    private static Object successTransaction(StubServer.Call call) throws Exception {
        if (admin(call) == null) return no(NOT_ADMIN);
        JSONArray paid = call.store.filter("orders", AdminRoutes::paid);
        List<Integer> categories = new ArrayList<>();
        List<Integer> counts = new ArrayList<>();
        for (int i = 0; i < paid.length(); i++) {
            int category = paid.getJSONObject(i).optInt("category");
            int at = categories.indexOf(category);
            if (at < 0) {
                categories.add(category);
                counts.add(1);
            } else {
                counts.set(at, counts.get(at) + 1);
            }
        }
        JSONArray byCategory = new JSONArray();
        for (int i = 0; i < categories.size(); i++) {
            byCategory.put(new JSONObject().put("category", categories.get(i)).put("cnt", counts.get(i)));
        }
        return ok(null, new JSONObject().put("cnt_all", paid.length()).put("cnt_category", byCategory));
    }

    /** The app's list menus (components of category 1), in order: {data: [{unique_id, view_uid, name, icon}]}. */
    private static Object menus(StubServer.Call call) throws Exception {
        if (admin(call) == null) return no(NOT_ADMIN);
        String app = call.store.object("admin_settings").optString("app_view_uid", "kiospasjambi");
        JSONArray matching = call.store.filter("components", c -> app.equals(c.optString("app_view_uid"))
                && c.optInt("category") == 1);
        List<JSONObject> rows = new ArrayList<>();
        for (int i = 0; i < matching.length(); i++) {
            rows.add(matching.getJSONObject(i));
        }
        rows.sort((a, b) -> Integer.compare(a.optInt("seq"), b.optInt("seq")));
        JSONArray data = new JSONArray();
        for (JSONObject row : rows) {
            data.put(new JSONObject().put("unique_id", row.optString("view_uid")).put("view_uid", row.optString("view_uid"))
                    .put("name", row.optString("name")).put("icon", row.opt("icon")));
        }
        return ok(null, data);
    }

    /** A menu's items whose title holds "search", by page: {data: {list: {current_page, last_page, per_page, data}}}. */
    private static Object products(StubServer.Call call) throws Exception {
        if (admin(call) == null) return no(NOT_ADMIN);
        String menu = call.param("component_view_uid");
        String search = call.param("search").trim().toLowerCase();
        JSONArray matching = call.store.filter("items", item -> menu.equals(item.optString("component_view_uid"))
                && item.optString("title").toLowerCase().contains(search));
        List<JSONObject> rows = new ArrayList<>();
        for (int i = 0; i < matching.length(); i++) {
            rows.add(matching.getJSONObject(i));
        }
        rows.sort((a, b) -> Integer.compare(a.optInt("seq"), b.optInt("seq")));
        int lastPage = Math.max(1, (rows.size() + PER_PAGE - 1) / PER_PAGE);
        int page = Math.min(Math.max(1, parseInt(call.param("page"), 1)), lastPage);
        JSONArray data = new JSONArray();
        for (int i = (page - 1) * PER_PAGE; i < Math.min(rows.size(), page * PER_PAGE); i++) {
            JSONObject row = Store.copy(rows.get(i));
            if (!row.has("unique_id")) row.put("unique_id", row.optString("view_uid"));
            row.put("status", row.optInt("visibility", 1));
            // the product's variants (the seller list area's "product_variants" table)
            String uid = row.optString("view_uid");
            row.put("list_product_variant", call.store.filter("product_variants",
                    v -> uid.equals(v.optString("list_view_uid"))));
            data.put(row);
        }
        JSONObject list = new JSONObject().put("current_page", page).put("last_page", lastPage)
                .put("per_page", PER_PAGE).put("data", data);
        return ok(null, new JSONObject().put("list", list));
    }

    /**
     * The drivers of a "driver_status" (1 registered, 2 accepted) whose name or username holds
     * "query", by page: {data: {total, current_page, last_page, data: [user and driver fields]}}.
     */
    private static Object driverReport(StubServer.Call call) throws Exception {
        if (admin(call) == null) return no(NOT_ADMIN);
        String status = call.param("driver_status").trim();
        String query = call.param("query").trim().toLowerCase();
        JSONArray drivers = call.store.filter("drivers", d -> d.optInt("driver_status") > 0
                && (status.isEmpty() || status.equals(String.valueOf(d.optInt("driver_status")))));
        List<JSONObject> rows = new ArrayList<>();
        for (int i = 0; i < drivers.length(); i++) {
            JSONObject driver = drivers.getJSONObject(i);
            JSONObject user = call.store.find("users", "id", driver.optInt("user_id"));
            if (user == null || !(user.optString("name").toLowerCase().contains(query)
                    || user.optString("username").toLowerCase().contains(query))) {
                continue;
            }
            JSONObject row = Store.copy(driver);
            row.remove("user_id");
            for (String key : new String[]{"view_uid", "username", "name", "email", "phone", "photo",
                    "suspend_flag", "suspend_date", "suspend_reason"}) {
                if (user.has(key)) row.put(key, user.get(key));
            }
            rows.add(row);
        }
        int lastPage = Math.max(1, (rows.size() + PER_PAGE - 1) / PER_PAGE);
        int page = Math.min(Math.max(1, parseInt(call.param("page"), 1)), lastPage);
        JSONArray data = new JSONArray();
        for (int i = (page - 1) * PER_PAGE; i < Math.min(rows.size(), page * PER_PAGE); i++) {
            data.put(rows.get(i));
        }
        return ok(null, new JSONObject().put("total", rows.size()).put("current_page", page)
                .put("last_page", lastPage).put("data", data));
    }

    /** Accepts (2), sends back to registered (1) or cancels (0) a driver's application. */
    private static Object driverChangeStatus(StubServer.Call call) throws Exception {
        if (admin(call) == null) return no(NOT_ADMIN);
        JSONObject user = call.store.find("users", "view_uid", call.required("view_uid"));
        JSONObject driver = user == null ? null : call.store.find("drivers", "user_id", user.optInt("id"));
        if (driver == null) return no("Unknown driver");
        int status = parseInt(call.param("driver_status"), -1);
        if (status < 0 || status > 2) return no("Unknown driver status");
        driver.put("driver_status", status);
        if (status == 2 && !driver.has("driver_date_accept")) driver.put("driver_date_accept", "2026-12-18 12:00:00");
        if (status == 0) {
            driver.put("driver_order", 0);
            user.put("driver", 0);
        }
        return ok(null, null);
    }

    /**
     * The users by "balance_status" (0 active, 1 blocked (suspend_flag 1), 2 all, 3 with a balance)
     * whose name or username holds "query", by page: {data: {total, current_page, last_page, data}}.
     */
    private static Object balanceReport(StubServer.Call call) throws Exception {
        if (admin(call) == null) return no(NOT_ADMIN);
        int status = parseInt(call.param("balance_status"), 2);
        String query = call.param("query").trim().toLowerCase();
        JSONArray users = call.store.filter("users", u -> {
            boolean blocked = u.optInt("suspend_flag") == 1;
            boolean match = u.optString("name").toLowerCase().contains(query)
                    || u.optString("username").toLowerCase().contains(query);
            return match && (status == 2 || (status == 0 && !blocked) || (status == 1 && blocked)
                    || (status == 3 && u.optLong("balance") > 0));
        });
        int lastPage = Math.max(1, (users.length() + PER_PAGE - 1) / PER_PAGE);
        int page = Math.min(Math.max(1, parseInt(call.param("page"), 1)), lastPage);
        JSONArray data = new JSONArray();
        for (int i = (page - 1) * PER_PAGE; i < Math.min(users.length(), page * PER_PAGE); i++) {
            JSONObject user = users.getJSONObject(i);
            JSONObject row = new JSONObject();
            for (String key : new String[]{"view_uid", "username", "name", "email", "phone", "photo", "balance"}) {
                if (user.has(key)) row.put(key, user.get(key));
            }
            row.put("currency", "Rp");
            data.put(row);
        }
        return ok(null, new JSONObject().put("total", users.length()).put("current_page", page)
                .put("last_page", lastPage).put("data", data));
    }

    /**
     * Adds (type 0) or takes (type 1) "value" from a user's balance, kept in "balance_adjustments";
     * answers {error: false, balance} or refuses a balance below 0 ({error: true, error_msg}).
     */
    private static Object balanceAdjust(StubServer.Call call) throws Exception {
        JSONObject admin = admin(call);
        if (admin == null) throw new StubServer.Fail(NOT_ADMIN);
        JSONObject user = call.store.find("users", "view_uid", call.required("account_view_uid"));
        if (user == null) throw new StubServer.Fail("Unknown user");
        long value = parseInt(call.required("value"), -1);
        if (value <= 0) throw new StubServer.Fail("The value must be above 0");
        long balance = user.optLong("balance") + ("1".equals(call.param("type")) ? -value : value);
        if (balance < 0) throw new StubServer.Fail("The balance can't go below 0");
        user.put("balance", balance);
        call.store.insert("balance_adjustments", new JSONObject().put("user_id", user.getInt("id"))
                .put("admin_id", admin.getInt("id")).put("type", parseInt(call.param("type"), 0))
                .put("value", value).put("note", call.param("note"))
                .put("adjust_balance_admin", call.param("adjust_balance_admin")));
        return new JSONObject().put("balance", balance);
    }
}
