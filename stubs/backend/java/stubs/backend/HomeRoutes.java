package stubs.backend;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * Part of the backend stand-in: the home screen. The app definition (URL_APP_APP_VIEW), one
 * component of it (URL_APP_VIEW) and the next page of a list component (URL_APP_VIEW_LIST),
 * computed from the "apps", "components" and "items" tables of home.json and the "settings" object
 * of seed.json (the app's settings, which the app keeps). Sliders and icons are images (FileRoutes).
 *
 * A component row belongs to its app by "app_view_uid"; an item row to its list component by
 * "component_view_uid". A list component carries its first page of items; the app asks for the
 * page after "currentPage" when the user wants more.
 */
final class HomeRoutes {
    private HomeRoutes() {
    }

    /** Items on one page of a list component. */
    static final int PAGE_SIZE = 4;

    /** Keys of an item row that the list answers carry (model/Item's FROM_APP_VIEW keys). */
    private static final String[] ITEM_KEYS = {
            "view_uid", "title", "image", "currency", "price", "purchasable", "type", "content", "max_qty",
            "use_quantity", "app_view_uid", "use_variant", "partner_view_uid", "style", "label_search", "is_open",
            "close_status", "text_buy", "price_before_discount", "max_order_qty", "list_product_variant",
    };

    static void register(StubServer server) {
        // GET app_app_view/{app view uid}: the app's definition, as AppViewActivity and SearchActivity read it
        server.route("app_app_view", call -> {
            String uid = call.arg(0);
            JSONObject app = call.store.find("apps", "view_uid", uid);
            if (uid.isEmpty() || app == null) {
                return new JSONObject().put("error", true).put("success", false)
                        .put("message", "App " + uid + " is not available");
            }
            return new JSONObject().put("success", true).put("data", appView(call, app));
        });

        // POST app_view: one component of an app, with its first page of items
        server.route("app_view", call -> {
            String componentUid = call.required("component_view_uid");
            JSONObject row = call.store.find("components", "view_uid", componentUid);
            String appUid = call.param("view_uid");
            if (row == null || (!appUid.isEmpty() && !appUid.equals(row.optString("app_view_uid")))) {
                throw new StubServer.Fail("Component " + componentUid + " is not available");
            }
            JSONObject component = component(call.store, row);
            component.put("is_loaded", true);
            return new JSONObject().put("component", component);
        });

        // POST app_view_list: the page after currentPage of a list component
        server.route("app_view_list", call -> {
            String componentUid = call.required("component_view_uid");
            JSONObject row = call.store.find("components", "view_uid", componentUid);
            if (row == null || row.optInt("category") != 1) {
                throw new StubServer.Fail("List " + componentUid + " is not available");
            }
            int currentPage = StubServer.parseInt(call.param("currentPage"), 0);
            JSONArray items = items(call.store, componentUid);
            int page = currentPage + 1;
            return new JSONObject().put("lists", new JSONObject()
                    .put("list", page(items, page))
                    .put("currentPage", Math.min(page, numPage(items)))
                    .put("numPage", numPage(items)));
        });
    }

    /** The app's row with its visible-or-not components (the app filters them), the app's settings and, for the signed-in user, the balance. */
    static JSONObject appView(StubServer.Call call, JSONObject app) throws Exception {
        JSONObject data = Store.copy(app);
        JSONObject user = call.userOrNull();
        data.put("balance_total", user != null ? user.optLong("balance") : 0);
        data.put("admin_status", user != null ? user.optInt("admin_status") : 0);
        if (user != null && user.optInt("admin_status") > 0) data.put("admin_role", call.store.object("admin_role"));
        data.put("settings", call.store.object("settings"));

        final String uid = app.getString("view_uid");
        JSONArray components = new JSONArray();
        for (JSONObject row : bySeq(call.store.filter("components", c -> uid.equals(c.optString("app_view_uid"))))) {
            JSONObject component = component(call.store, row);
            if (!row.optBoolean("is_loaded")) {
                // only the heading: the app asks app_view for the rest when it shows it
                for (String key : new String[]{"list", "cta", "segments"}) {
                    if (component.has(key)) {
                        component.put(key, new JSONArray());
                    }
                }
                component.remove("maps");
                component.remove("numPage");
                component.remove("currentPage");
            }
            components.put(component);
        }
        data.put("components", components);
        return data;
    }

    /** A component as the app reads it: its row, and for a list the first page of its items. */
    static JSONObject component(Store store, JSONObject row) throws Exception {
        JSONObject component = Store.copy(row);
        component.remove("app_view_uid");
        if (row.optInt("category") == 1) {
            JSONArray items = items(store, row.getString("view_uid"));
            component.put("list", page(items, 1));
            component.put("list_count", items.length());
            component.put("currentPage", Math.min(1, numPage(items)));
            component.put("numPage", numPage(items));
        } else if (row.optInt("category") == 4 && !row.has("cta")) {
            component.put("cta", new JSONArray());
        }
        return component;
    }

    /** The items of a list component, in their order ("seq"). */
    static JSONArray items(Store store, String componentUid) throws Exception {
        return new JSONArray(bySeq(store.filter("items", row -> componentUid.equals(row.optString("component_view_uid")))));
    }

    /** The rows in their order ("seq"). */
    static List<JSONObject> bySeq(JSONArray matching) throws Exception {
        List<JSONObject> rows = new ArrayList<>();
        for (int i = 0; i < matching.length(); i++) {
            rows.add(matching.getJSONObject(i));
        }
        rows.sort((a, b) -> Integer.compare(a.optInt("seq"), b.optInt("seq")));
        return rows;
    }

    static int numPage(JSONArray items) {
        return (items.length() + PAGE_SIZE - 1) / PAGE_SIZE;
    }

    /** Page n (from 1) of the items, each with the keys that the app's list reads. */
    static JSONArray page(JSONArray items, int n) throws Exception {
        JSONArray out = new JSONArray();
        for (int i = (n - 1) * PAGE_SIZE; i >= 0 && i < items.length() && i < n * PAGE_SIZE; i++) {
            JSONObject row = items.getJSONObject(i);
            JSONObject item = new JSONObject();
            for (String key : ITEM_KEYS) {
                if (row.has(key)) {
                    item.put(key, row.get(key));
                }
            }
            if (!item.has("currency")) {
                item.put("currency", "Rp");
            }
            if (!item.has("purchasable")) {
                item.put("purchasable", 0);
            }
            if (!item.has("image")) {
                item.put("image", "");
            }
            out.put(item);
        }
        return out;
    }
}
