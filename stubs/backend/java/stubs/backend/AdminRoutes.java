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
}
