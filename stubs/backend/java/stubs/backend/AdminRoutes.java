package stubs.backend;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * Part of the backend stand-in: the admin's screens, for a signed-in user whose
 * "admin_status" is above 0. Sales are the rows of the shared "orders" table (all of the app's
 * orders), by page, category and status; the successful transactions are the paid orders
 * (order_status 2 paid, 3 sent, 4 received), counted by category. Users: the drivers ("drivers"
 * table), the partners (users' "partner" 1 accepted, "partner_status" 1 waiting) and balances.
 * Products: the shared "items" table (an admin's list editors make and change any menu's items;
 * "visibility" 1 shown / -1 hidden, "seq" the order in the menu), with "courrier_prices",
 * "courrier_services" and "price_regions" for courier items.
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
        server.route("partner_report", AdminRoutes::partnerReport);
        server.route("admin_partner_change_status", AdminRoutes::partnerChangeStatus);
        server.route("my_list", AdminRoutes::myList);
        server.route("my_list_info", AdminRoutes::myListInfo);
        server.route("my_list_upload", AdminRoutes::myListUpload);
        server.route("my_list_visible", AdminRoutes::myListVisible);
        server.route("my_list_duplicate", AdminRoutes::myListDuplicate);
        server.route("my_list_juggle", AdminRoutes::myListJuggle);
        server.route("my_list_courrier_price_admin", AdminRoutes::courrierPrice);
        server.route("my_list_courrier_service_admin", AdminRoutes::courrierService);
        server.route("list_city", AdminRoutes::listCity);
        server.route("price_region", AdminRoutes::priceRegion);
        server.route("change_partner", AdminRoutes::changePartner);
        server.route("my_list_image_delete", AdminRoutes::myListImageDelete);
        server.route("my_list_product_variant_admin", AdminRoutes::productVariant);
        server.route("view_component_product", AdminRoutes::componentsToMoveTo);
        server.route("view_component_submenu", AdminRoutes::componentSubmenus);
        server.route("admin_product", AdminRoutes::changeStock);
        server.route("my_app_courrier_icon_view_all", AdminRoutes::courrierIcons);
        server.route("my_app_list", AdminRoutes::appList);
        server.route("suspend", AdminRoutes::suspend);
    }

    static JSONObject ok(String message, Object data) throws Exception {
        return AuthRoutes.ok(message, data);
    }

    static JSONObject no(String message) throws Exception {
        return AuthRoutes.no(message);
    }

    static final String NOT_ADMIN = "Only an admin can do this";

    /** The signed-in user when an admin, else null (the routes answer no(NOT_ADMIN)). */
    static JSONObject admin(StubServer.Call call) {
        JSONObject user = call.user();
        return user.optInt("admin_status") > 0 ? user : null;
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
        int page = Math.min(Math.max(1, StubServer.parseInt(call.param("page"), 1)), lastPage);
        JSONArray data = new JSONArray();
        for (int i = (page - 1) * PER_PAGE; i < Math.min(rows.size(), page * PER_PAGE); i++) {
            JSONObject row = Store.copy(rows.get(i));
            if (!row.has("total")) row.put("total", row.optLong("total_price"));
            row.put("currency_temp", row.optString("currency", "Rp"));
            data.put(row);
        }
        JSONObject sales = new JSONObject().put("current_page", page).put("last_page", lastPage)
                .put("per_page", PER_PAGE).put("total", rows.size()).put("data", data);
        return ok(null, new JSONObject().put("sales", sales).put("allow_qr", call.store.object("settings").optInt("allow_qr")));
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
        List<JSONObject> rows = HomeRoutes.bySeq(matching);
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
        List<JSONObject> rows = HomeRoutes.bySeq(matching);
        int lastPage = Math.max(1, (rows.size() + PER_PAGE - 1) / PER_PAGE);
        int page = Math.min(Math.max(1, StubServer.parseInt(call.param("page"), 1)), lastPage);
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
            rows.add(row.put("formSubmit", formSubmit(call.store, user, "driver_flag")));
        }
        int lastPage = Math.max(1, (rows.size() + PER_PAGE - 1) / PER_PAGE);
        int page = Math.min(Math.max(1, StubServer.parseInt(call.param("page"), 1)), lastPage);
        JSONArray data = new JSONArray();
        for (int i = (page - 1) * PER_PAGE; i < Math.min(rows.size(), page * PER_PAGE); i++) {
            data.put(rows.get(i));
        }
        return ok(null, new JSONObject().put("total", rows.size()).put("current_page", page)
                .put("last_page", lastPage).put("data", data));
    }

    /**
     * The form that the user registered through (the last "form_submits" row of the user with this
     * flag) as the admin's detail opens it: {_id, header_uid (the form)}; null when none.
     */
    static Object formSubmit(Store store, JSONObject user, String flag) throws Exception {
        JSONArray sent = store.filter("form_submits", f -> user.optString("view_uid").equals(f.optString("user_view_uid"))
                && f.optInt(flag) == 1);
        if (sent.length() == 0) return JSONObject.NULL;
        JSONObject last = sent.getJSONObject(sent.length() - 1);
        return new JSONObject().put("_id", last.optString("_id")).put("header_uid", last.optString("form_unique_id"));
    }

    /** The item (any menu's, for an admin) that the path names: my_list…/{unique_id}. */
    static JSONObject listedItem(StubServer.Call call) {
        String uid = call.arg(0);
        JSONObject row = call.store.find("items", "unique_id", uid);
        if (row == null) row = call.store.find("items", "view_uid", uid);
        if (row == null) throw new StubServer.Fail("Item not found");
        return row;
    }

    /** What the admin's new-item form needs of the app: {data: {use_quantity, premium_flag, …}}. */
    private static Object myListInfo(StubServer.Call call) throws Exception {
        if (admin(call) == null) return no(NOT_ADMIN);
        JSONObject settings = call.store.object("partner_settings");
        return ok(null, new JSONObject().put("use_quantity", settings.optInt("use_quantity", 1))
                .put("premium_flag", 1).put("platinum_flag", 1).put("courrier_show_warning", 0)
                .put("use_label_flag", settings.optInt("use_label_flag", 0)));
    }

    /** The form fields that the stub keeps as numbers (none when left empty), as the editors read them back. */
    static final java.util.Set<String> NUMBERS = new java.util.HashSet<>(java.util.Arrays.asList("type", "purchasable",
            "price", "weight", "province", "city", "district", "quantity", "use_variant", "style", "category",
            "sub_category", "price_before_discount", "min_price", "courrier_type", "max_distance", "col_num", "multi_price",
            "multi_limit", "additional_fee", "courier_many_order_num", "negotiable_max"));

    /** Copies the form's fields (all but the session's) into the item row. */
    static void copyForm(StubServer.Call call, JSONObject row) throws Exception {
        for (java.util.Map.Entry<String, String> field : call.params.entrySet()) {
            String key = field.getKey();
            if (key.equals("token") || key.equals("hl") || key.equals("appuid")) continue;
            String value = field.getValue().trim();
            // no expiry date is kept as none
            if ((NUMBERS.contains(key) || key.equals("expired_date")) && value.isEmpty()) {
                row.put(key, JSONObject.NULL);
            } else if (NUMBERS.contains(key)) {
                try {
                    row.put(key, Long.parseLong(value));
                } catch (NumberFormatException e) {
                    throw new StubServer.Fail(key + " is not a number");
                }
            } else {
                row.put(key, value);
            }
        }
    }

    /**
     * my_list: GET my_list/{uid} the item as the admin editors read it ({success, data: {…}});
     * POST creates an item of the form's "type" in its menu (a purchasable product needs a price),
     * answering {data: {unique_id, view_uid, title}}; PUT my_list/{uid} changes its fields.
     */
    private static Object myList(StubServer.Call call) throws Exception {
        if (admin(call) == null) return no(NOT_ADMIN);
        if (call.method.equals("POST")) {
            String title = call.param("title").trim();
            if (title.isEmpty()) return no("title is required");
            String menu = call.param("component_view_uid");
            JSONObject comp = call.store.find("components", "view_uid", menu);
            if (comp == null) return no("Menu not found");
            if (call.param("type").trim().isEmpty()) return no("type is required");
            if ("1".equals(call.param("purchasable")) && call.param("price").trim().isEmpty()) return no("price is required");
            String uid = "item-" + call.store.newId();
            JSONObject row = new JSONObject().put("view_uid", uid).put("unique_id", uid)
                    .put("app_view_uid", comp.optString("app_view_uid", "kiospasjambi")).put("visibility", 1)
                    .put("currency", "Rp").put("seq", call.store.filter("items", i -> menu.equals(i.optString("component_view_uid"))).length() + 1);
            for (int i = 1; i <= 5; i++) row.put(i == 1 ? "image" : "image" + i, "");
            copyForm(call, row);
            call.store.insert("items", row);
            return ok("The item is saved", new JSONObject().put("unique_id", uid).put("view_uid", uid).put("title", title));
        }
        if (call.method.equals("PUT")) {
            JSONObject row = listedItem(call);
            if (call.params.containsKey("title") && call.param("title").trim().isEmpty()) return no("title is required");
            copyForm(call, row);
            return ok("The item is saved", new JSONObject().put("unique_id", row.optString("unique_id", row.optString("view_uid")))
                    .put("view_uid", row.optString("view_uid")).put("title", row.optString("title")));
        }
        JSONObject row = listedItem(call);
        JSONObject data = Store.copy(row);
        String uid = row.optString("view_uid");
        JSONObject comp = call.store.find("components", "view_uid", row.optString("component_view_uid"));
        data.put("component_name", comp == null ? JSONObject.NULL : comp.opt("name"));
        JSONObject partner = call.store.find("users", "view_uid", row.optString("partner_view_uid"));
        data.put("partner_name", partner == null ? JSONObject.NULL : partner.opt("name"));
        // the name of the item's form, which the editors show (and send back) with its view_uid
        JSONObject form = call.store.find("forms", "view_uid", row.optString("form_view_uid"));
        data.put("form_name", form == null ? JSONObject.NULL : form.opt("name"));
        JSONObject driverForm = call.store.find("forms", "view_uid", row.optString("form_driver_done_view_uid"));
        data.put("form_driver_done_name", driverForm == null ? JSONObject.NULL : driverForm.opt("name"));
        data.put("status", row.optInt("visibility", 1));
        // what the app allows the admin's forms, as my_list_info answers it
        data.put("premium_flag", 1).put("platinum_flag", 1);
        // the names of the place the item ships from (the account area's place tables)
        JSONObject province = call.store.find("provinces", "province_id", row.optInt("province"));
        JSONObject city = call.store.find("cities", "city_id", row.optInt("city"));
        JSONObject district = call.store.find("districts", "subdistrict_id", row.optInt("district"));
        if (province != null) data.put("province_name", province.opt("province"));
        if (city != null) data.put("city_name", city.opt("city_name"));
        if (district != null) data.put("district_name", district.opt("subdistrict_name"));
        for (int i = 1; i <= 5; i++) {
            String key = i == 1 ? "image" : "image" + i;
            if (!data.has(key)) data.put(key, "");
        }
        for (String flag : new String[]{"purchasable", "working_hour", "by_appointment", "set_origin_flag",
                "set_expedition_flag", "set_destination_flag", "price_custom", "add_service", "use_variant",
                "disable_partner_flag", "region_flag", "schedule_flag", "hide_image_flag", "negotiable_flag"}) {
            if (!data.has(flag)) data.put(flag, 0);
        }
        data.put("list_product_variant", call.store.filter("product_variants", v -> uid.equals(v.optString("list_view_uid"))));
        data.put("list_courrier_service", call.store.filter("courrier_services", v -> uid.equals(v.optString("list_view_uid"))));
        data.put("list_courrier_price", call.store.filter("courrier_prices", v -> uid.equals(v.optString("list_view_uid"))));
        return ok(null, data);
    }

    /** An item's picture (multipart "image") at "position" 0-4 of the item "view_uid". */
    private static Object myListUpload(StubServer.Call call) throws Exception {
        if (admin(call) == null) return no(NOT_ADMIN);
        JSONObject row = call.store.find("items", "view_uid", call.required("view_uid"));
        if (row == null) return no("Item not found");
        int position = StubServer.parseInt(call.required("position"), -1);
        if (position < 0 || position > 4) return no("Wrong image position");
        byte[] data = call.files.get("image");
        if (data == null) return no("image is required");
        String name = row.getString("view_uid") + "-" + position + "-" + call.store.newId() + ".png";
        call.store.putFile(name, data);
        row.put(position == 0 ? "image" : "image" + (position + 1), name);
        return ok(null, new JSONObject().put("image", name));
    }

    /**
     * A courier item's price steps ("courrier_prices": {unique_id, view_uid, list_view_uid,
     * greater_than, price}): POST adds one to the item "list_vuid", PUT …/{view_uid} changes it,
     * DELETE …/{view_uid} removes it. Distances and prices are whole numbers, one step a distance.
     */
    private static Object courrierPrice(StubServer.Call call) throws Exception {
        if (admin(call) == null) return no(NOT_ADMIN);
        JSONObject row;
        if (call.method.equals("POST")) {
            String list = call.required("list_vuid");
            if (call.store.find("items", "view_uid", list) == null) return no("Item not found");
            String uid = "cp-" + call.store.newId();
            row = new JSONObject().put("unique_id", uid).put("view_uid", uid).put("list_view_uid", list);
        } else {
            JSONObject found = call.store.find("courrier_prices", "view_uid", call.arg(0));
            if (found == null) return no("Price not found");
            row = found;
            if (call.method.equals("DELETE")) {
                call.store.remove("courrier_prices", r -> r == found);
                return ok("The price is deleted", null);
            }
        }
        int greaterThan = StubServer.parseInt(call.required("greater_than"), -1);
        int price = StubServer.parseInt(call.required("price"), -1);
        if (greaterThan < 0 || price < 0) return no("Distance and price must be whole numbers");
        String list = row.getString("list_view_uid");
        String uid = row.getString("view_uid");
        if (call.store.filter("courrier_prices", r -> list.equals(r.optString("list_view_uid"))
                && !uid.equals(r.optString("view_uid")) && r.optInt("greater_than") == greaterThan).length() > 0) {
            return no("There is already a price from this distance");
        }
        row.put("greater_than", greaterThan).put("price", price);
        if (call.method.equals("POST")) call.store.insert("courrier_prices", row);
        return ok("The price is saved", Store.copy(row));
    }

    /**
     * A courier item's extra services ("courrier_services": {unique_id, view_uid, list_view_uid,
     * name, price, required, max_qty, exclude_region}): POST adds one to the item "list_vuid",
     * PUT …/{view_uid} changes it, DELETE …/{view_uid} removes it. A name and a whole price needed.
     */
    private static Object courrierService(StubServer.Call call) throws Exception {
        if (admin(call) == null) return no(NOT_ADMIN);
        JSONObject row;
        if (call.method.equals("POST")) {
            String list = call.required("list_vuid");
            if (call.store.find("items", "view_uid", list) == null) return no("Item not found");
            String uid = "cs-" + call.store.newId();
            row = new JSONObject().put("unique_id", uid).put("view_uid", uid).put("list_view_uid", list);
        } else {
            JSONObject found = call.store.find("courrier_services", "view_uid", call.arg(0));
            if (found == null) return no("Service not found");
            row = found;
            if (call.method.equals("DELETE")) {
                call.store.remove("courrier_services", r -> r == found);
                return ok("The service is deleted", null);
            }
        }
        String name = call.required("name").trim();
        int price = StubServer.parseInt(call.required("price"), -1);
        if (name.isEmpty() || price < 0) return no("A name and a whole price are needed");
        row.put("name", name).put("price", price)
                .put("required", "1".equals(call.param("required")) ? 1 : 0)
                .put("max_qty", Math.max(1, StubServer.parseInt(call.param("max_qty"), 1)))
                .put("exclude_region", "1".equals(call.param("exclude_region")) ? 1 : 0);
        if (call.method.equals("POST")) call.store.insert("courrier_services", row);
        return ok("The service is saved", Store.copy(row));
    }

    /** The cities (the account area's "cities" with their province's name): {success, data: [..]}. */
    private static Object listCity(StubServer.Call call) throws Exception {
        call.user();
        JSONArray cities = call.store.table("cities");
        JSONArray data = new JSONArray();
        for (int i = 0; i < cities.length(); i++) {
            JSONObject city = Store.copy(cities.getJSONObject(i));
            JSONObject province = call.store.find("provinces", "province_id", city.optInt("province_id"));
            city.put("province_name", province == null ? JSONObject.NULL : province.opt("province"));
            data.put(city);
        }
        return ok(null, data);
    }

    /** A price region as the screens read it: {id, list_id, city_id, city_name, adjustment, title}. */
    static JSONObject region(StubServer.Call call, JSONObject row) throws Exception {
        JSONObject out = Store.copy(row);
        JSONObject city = call.store.find("cities", "city_id", row.optInt("city_id"));
        out.put("city_name", city == null ? JSONObject.NULL : city.opt("city_name"));
        JSONObject item = call.store.find("items", "id", row.optInt("list_id"));
        out.put("title", item == null ? JSONObject.NULL : item.opt("title"));
        return out;
    }

    /**
     * A courier item's price adjustment for a destination city ("price_regions": {id, list_id,
     * city_id, adjustment}): GET ?list_uid= lists an item's, GET/PUT/DELETE …/{id} one; POST adds
     * one to the item "list_vuid" (one a city).
     */
    private static Object priceRegion(StubServer.Call call) throws Exception {
        if (admin(call) == null) return no(NOT_ADMIN);
        if (call.method.equals("GET") && call.args.isEmpty()) {
            String uid = call.required("list_uid");
            JSONObject item = call.store.find("items", "unique_id", uid);
            if (item == null) item = call.store.find("items", "view_uid", uid);
            if (item == null) return no("Item not found");
            int listId = item.optInt("id");
            JSONArray rows = call.store.filter("price_regions", r -> r.optInt("list_id") == listId);
            JSONArray data = new JSONArray();
            for (int i = 0; i < rows.length(); i++) data.put(region(call, rows.getJSONObject(i)));
            return ok(null, data);
        }
        JSONObject row;
        if (call.method.equals("POST")) {
            JSONObject item = call.store.find("items", "view_uid", call.required("list_vuid"));
            if (item == null || !item.has("id")) return no("Item not found");
            row = new JSONObject().put("id", call.store.newId()).put("list_id", item.getInt("id"));
        } else {
            int id = StubServer.parseInt(call.arg(0), -1);
            JSONObject found = call.store.find("price_regions", "id", id);
            if (found == null) return no("Price region not found");
            row = found;
            if (call.method.equals("GET")) return ok(null, region(call, row));
            if (call.method.equals("DELETE")) {
                call.store.remove("price_regions", r -> r == found);
                return ok("The price region is deleted", null);
            }
        }
        int cityId = StubServer.parseInt(call.required("city_id"), -1);
        if (call.store.find("cities", "city_id", cityId) == null) return no("City not found");
        int adjustment;
        try {
            adjustment = Integer.parseInt(call.required("adjustment").trim());
        } catch (NumberFormatException e) {
            return no("The adjustment must be a whole number");
        }
        int listId = row.getInt("list_id");
        int id = row.getInt("id");
        if (call.store.filter("price_regions", r -> r.optInt("list_id") == listId && r.optInt("id") != id
                && r.optInt("city_id") == cityId).length() > 0) {
            return no("This city has a price already");
        }
        row.put("city_id", cityId).put("adjustment", adjustment);
        if (call.method.equals("POST")) call.store.insert("price_regions", row);
        return ok("The price region is saved", region(call, row));
    }

    /** PUT my_list_visible/{uid} with status 1 (shown) or -1 (hidden). */
    private static Object myListVisible(StubServer.Call call) throws Exception {
        if (admin(call) == null) return no(NOT_ADMIN);
        JSONObject row = listedItem(call);
        int status = StubServer.parseInt(call.param("status"), 0);
        if (status != 1 && status != -1) return no("Unknown status");
        row.put("visibility", status);
        return ok(status == 1 ? "The item is shown" : "The item is hidden", null);
    }

    /** POST my_list_duplicate/{uid}: a hidden copy at the end of its menu; answers its view_uid and unique_id. */
    private static Object myListDuplicate(StubServer.Call call) throws Exception {
        if (admin(call) == null) return no(NOT_ADMIN);
        JSONObject row = listedItem(call);
        String menu = row.optString("component_view_uid");
        JSONArray siblings = call.store.filter("items", i -> menu.equals(i.optString("component_view_uid")));
        int seq = 0;
        for (int i = 0; i < siblings.length(); i++) seq = Math.max(seq, siblings.getJSONObject(i).optInt("seq"));
        String uid = row.optString("view_uid") + "-copy";
        for (int n = 2; call.store.find("items", "view_uid", uid) != null; n++) uid = row.optString("view_uid") + "-copy" + n;
        JSONObject copy = Store.copy(row).put("view_uid", uid).put("unique_id", uid).put("seq", seq + 1).put("visibility", -1);
        call.store.insert("items", copy);
        return ok("The item is duplicated", new JSONObject().put("view_uid", uid).put("unique_id", uid));
    }

    /** GET my_list_juggle/{uid}: pulls the item up to the top of its menu. */
    private static Object myListJuggle(StubServer.Call call) throws Exception {
        if (admin(call) == null) return no(NOT_ADMIN);
        JSONObject row = listedItem(call);
        String menu = row.optString("component_view_uid");
        JSONArray siblings = call.store.filter("items", i -> menu.equals(i.optString("component_view_uid")));
        int seq = row.optInt("seq");
        for (int i = 0; i < siblings.length(); i++) seq = Math.min(seq, siblings.getJSONObject(i).optInt("seq"));
        if (siblings.length() > 1) row.put("seq", seq - 1);
        return ok("The item is at the top", null);
    }

    /**
     * A user's standing as a partner, as the admin partner screens read it: 2 accepted (users'
     * "partner" 1, as the account routes report it), 1 waiting (asked, "partner_status" 1), 0 none.
     */
    static int partnerStatus(JSONObject user) {
        if (user.optInt("partner") == 1) return 2;
        return user.optInt("partner_status") == 1 ? 1 : 0;
    }

    /** The partners by "partner_status" (1 waiting, 2 accepted), searched by "query", by page. */
    private static Object partnerReport(StubServer.Call call) throws Exception {
        if (admin(call) == null) return no(NOT_ADMIN);
        String status = call.param("partner_status").trim();
        String query = call.param("query").trim().toLowerCase();
        JSONArray users = call.store.filter("users", u -> partnerStatus(u) > 0
                && (status.isEmpty() || status.equals(String.valueOf(partnerStatus(u))))
                && (u.optString("name").toLowerCase().contains(query) || u.optString("username").toLowerCase().contains(query)));
        int lastPage = Math.max(1, (users.length() + PER_PAGE - 1) / PER_PAGE);
        int page = Math.min(Math.max(1, StubServer.parseInt(call.param("page"), 1)), lastPage);
        JSONArray data = new JSONArray();
        for (int i = (page - 1) * PER_PAGE; i < Math.min(users.length(), page * PER_PAGE); i++) {
            JSONObject user = users.getJSONObject(i);
            JSONObject row = new JSONObject().put("partner_status", partnerStatus(user)).put("status", user.optInt("status", 1));
            for (String key : new String[]{"view_uid", "username", "name", "email", "phone", "photo", "creation_date",
                    "partner_date", "partner_date_accept", "verified_email", "verified_phone",
                    "partner_suspend_flag", "partner_suspend_date", "partner_suspend_reason"}) {
                if (user.has(key)) row.put(key, user.get(key));
            }
            data.put(row.put("formSubmit", formSubmit(call.store, user, "partner_flag")));
        }
        return ok(null, new JSONObject().put("total", users.length()).put("current_page", page)
                .put("last_page", lastPage).put("data", data));
    }

    /** Accepts (2), sends back to waiting (1) or cancels (0) a user's partner application. */
    private static Object partnerChangeStatus(StubServer.Call call) throws Exception {
        if (admin(call) == null) return no(NOT_ADMIN);
        JSONObject user = call.store.find("users", "view_uid", call.required("view_uid"));
        if (user == null || partnerStatus(user) == 0) return no("Unknown partner");
        int status = StubServer.parseInt(call.param("partner_status"), -1);
        if (status < 0 || status > 2) return no("Unknown partner status");
        user.put("partner_status", status).put("partner", status == 2 ? 1 : 0);
        if (status == 2 && !user.has("partner_date_accept")) user.put("partner_date_accept", StubServer.now());
        return ok(null, null);
    }

    /** Accepts (2), sends back to registered (1) or cancels (0) a driver's application. */
    private static Object driverChangeStatus(StubServer.Call call) throws Exception {
        if (admin(call) == null) return no(NOT_ADMIN);
        JSONObject user = call.store.find("users", "view_uid", call.required("view_uid"));
        JSONObject driver = user == null ? null : call.store.find("drivers", "user_id", user.optInt("id"));
        if (driver == null) return no("Unknown driver");
        int status = StubServer.parseInt(call.param("driver_status"), -1);
        if (status < 0 || status > 2) return no("Unknown driver status");
        driver.put("driver_status", status);
        if (status == 2 && !driver.has("driver_date_accept")) driver.put("driver_date_accept", StubServer.now());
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
        int status = StubServer.parseInt(call.param("balance_status"), 2);
        String query = call.param("query").trim().toLowerCase();
        JSONArray users = call.store.filter("users", u -> {
            boolean blocked = u.optInt("suspend_flag") == 1;
            boolean match = u.optString("name").toLowerCase().contains(query)
                    || u.optString("username").toLowerCase().contains(query);
            return match && (status == 2 || (status == 0 && !blocked) || (status == 1 && blocked)
                    || (status == 3 && u.optLong("balance") > 0));
        });
        int lastPage = Math.max(1, (users.length() + PER_PAGE - 1) / PER_PAGE);
        int page = Math.min(Math.max(1, StubServer.parseInt(call.param("page"), 1)), lastPage);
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

    /** The category of an admin's balance change among the balance movements ("balances"). */
    static final int ADJUSTED = 6;

    /**
     * Adds (type 0) or takes (type 1) "value" from a user's balance, a movement of the balances
     * ("balances", category ADJUSTED, as the balance report reads them); answers {error: false,
     * balance} or refuses a balance below 0 ({error: true, error_msg}).
     */
    private static Object balanceAdjust(StubServer.Call call) throws Exception {
        JSONObject admin = admin(call);
        if (admin == null) throw new StubServer.Fail(NOT_ADMIN);
        JSONObject user = call.store.find("users", "view_uid", call.required("account_view_uid"));
        if (user == null) throw new StubServer.Fail("Unknown user");
        long value = StubServer.parseInt(call.required("value"), -1);
        if (value <= 0) throw new StubServer.Fail("The value must be above 0");
        long amount = "1".equals(call.param("type")) ? -value : value;
        if (user.optLong("balance") + amount < 0) throw new StubServer.Fail("The balance can't go below 0");
        String note = call.param("note").trim();
        AccountRoutes.addBalance(call.store, user, amount, ADJUSTED, note.isEmpty() ? "Adjusted by " + admin.optString("name") : note);
        return new JSONObject().put("balance", user.optLong("balance"));
    }

    /**
     * Gives the item "list_uid" to the partner "username" (none when empty): {data: {partner_name,
     * partner_view_uid}}; a username that is no partner's is answered 404, as the screen reads it.
     */
    private static Object changePartner(StubServer.Call call) throws Exception {
        if (admin(call) == null) return no(NOT_ADMIN);
        JSONObject row = call.store.find("items", "unique_id", call.required("list_uid"));
        if (row == null) row = call.store.find("items", "view_uid", call.param("list_uid"));
        if (row == null) return no("Item not found");
        String username = call.param("username").trim();
        if (username.isEmpty()) {
            row.put("partner_view_uid", JSONObject.NULL).put("partner_name", JSONObject.NULL);
            return ok(null, new JSONObject().put("partner_name", "").put("partner_view_uid", JSONObject.NULL));
        }
        JSONObject partner = call.store.find("users", "username", username);
        if (partner == null || partner.optInt("partner") != 1) {
            throw new StubServer.Status(404, no("No partner " + username));
        }
        row.put("partner_view_uid", partner.getString("view_uid")).put("partner_name", partner.optString("name"));
        return ok(null, new JSONObject().put("partner_name", partner.optString("name"))
                .put("partner_view_uid", partner.getString("view_uid")));
    }

    /** DELETE my_list_image_delete/{view_uid}?position=1-4: empties that picture (the main one stays). */
    private static Object myListImageDelete(StubServer.Call call) throws Exception {
        if (admin(call) == null) return no(NOT_ADMIN);
        JSONObject row = call.store.find("items", "view_uid", call.arg(0));
        if (row == null) return no("Item not found");
        int position = StubServer.parseInt(call.required("position"), -1);
        if (position < 1 || position > 4) return no("Wrong image position");
        row.put("image" + (position + 1), "");
        return ok(null, null);
    }

    /**
     * A product's variants (the shared "product_variants"): POST adds one to the item "list_vuid",
     * PUT …/{view_uid} changes its name, price and stock, DELETE …/{view_uid} removes it; the
     * item's stock is then its variants' sum.
     */
    private static Object productVariant(StubServer.Call call) throws Exception {
        if (admin(call) == null) return no(NOT_ADMIN);
        JSONObject variant;
        if (call.method.equals("POST")) {
            String uid = "var-" + call.store.newId();
            variant = new JSONObject().put("view_uid", uid).put("unique_id", uid).put("list_view_uid", call.required("list_vuid"));
        } else {
            variant = call.store.find("product_variants", "view_uid", call.arg(0));
            if (variant == null) return no("Variant not found");
        }
        JSONObject item = call.store.find("items", "view_uid", variant.getString("list_view_uid"));
        if (item == null) return no("Item not found");
        if (call.method.equals("DELETE")) {
            JSONObject gone = variant;
            call.store.remove("product_variants", r -> r == gone);
            MyListRoutes.sumVariants(call, item);
            return ok("The variant is deleted", null);
        }
        String name = call.required("name");
        long price;
        int quantity;
        try {
            price = Long.parseLong(call.required("price").trim());
            quantity = call.param("quantity").trim().isEmpty() ? 0 : Integer.parseInt(call.param("quantity").trim());
        } catch (NumberFormatException e) {
            return no("price and quantity must be numbers");
        }
        variant.put("name", name).put("price", price).put("quantity", quantity);
        if (call.method.equals("POST")) call.store.insert("product_variants", variant);
        MyListRoutes.sumVariants(call, item);
        return ok("The variant is saved", Store.copy(variant));
    }

    /** The list menus (category 1) of the app of the menu "component_vuid", an item may move to: {data: [{view_uid, name}]}. */
    private static Object componentsToMoveTo(StubServer.Call call) throws Exception {
        if (admin(call) == null) return no(NOT_ADMIN);
        JSONObject menu = call.store.find("components", "view_uid", call.required("component_vuid"));
        if (menu == null) return no("Menu not found");
        String app = menu.optString("app_view_uid");
        JSONArray data = new JSONArray();
        for (JSONObject row : HomeRoutes.bySeq(call.store.filter("components",
                c -> app.equals(c.optString("app_view_uid")) && c.optInt("category") == 1))) {
            data.put(new JSONObject().put("view_uid", row.optString("view_uid")).put("name", row.optString("name")));
        }
        return ok(null, data);
    }

    /** The sub-menus (every partner's) of the menu "component_vuid": {data: [{view_uid, title}]}. */
    private static Object componentSubmenus(StubServer.Call call) throws Exception {
        if (admin(call) == null) return no(NOT_ADMIN);
        String menu = call.required("component_vuid");
        JSONArray data = new JSONArray();
        JSONArray rows = call.store.filter("submenus", r -> menu.equals(r.optString("component_view_uid")));
        for (int i = 0; i < rows.length(); i++) {
            data.put(new JSONObject().put("view_uid", rows.getJSONObject(i).optString("view_uid"))
                    .put("title", rows.getJSONObject(i).optString("title")));
        }
        return ok(null, data);
    }

    /**
     * PUT admin_product/{view_uid}/update: a product's "status" (1 shown, -1 hidden, kept as its
     * visibility), its stock "quantity" and its variants' stocks ("variants", a JSON list).
     */
    private static Object changeStock(StubServer.Call call) throws Exception {
        if (admin(call) == null) return no(NOT_ADMIN);
        JSONObject item = call.store.find("items", "view_uid", call.arg(0));
        if (item == null) return no("Product not found");
        int status = StubServer.parseInt(call.param("status"), 0);
        if (status == 1 || status == -1) item.put("visibility", status);
        String quantity = call.param("quantity").trim();
        if (!quantity.isEmpty()) {
            int value = StubServer.parseInt(quantity, -1);
            if (value < 0) return no("The stock must be a whole number, 0 or more");
            item.put("quantity", value).put("max_qty", value);
        }
        JSONArray variants = new JSONArray(call.param("variants").trim().isEmpty() ? "[]" : call.param("variants"));
        for (int i = 0; i < variants.length(); i++) {
            JSONObject sent = variants.getJSONObject(i);
            JSONObject variant = call.store.find("product_variants", "view_uid", sent.optString("view_uid"));
            if (variant != null && item.getString("view_uid").equals(variant.optString("list_view_uid"))) {
                variant.put("quantity", sent.optInt("quantity"));
            }
        }
        if (variants.length() > 0) MyListRoutes.sumVariants(call, item);
        return ok("The product is changed", null);
    }

    /** GET my_app_courrier_icon_view_all/{item view_uid}: the vehicle types ("courrier_icons") of the item's app. */
    private static Object courrierIcons(StubServer.Call call) throws Exception {
        if (admin(call) == null) return no(NOT_ADMIN);
        JSONObject item = call.store.find("items", "view_uid", call.arg(0));
        if (item == null) return no("Item not found");
        String app = item.optString("app_view_uid");
        return ok(null, call.store.filter("courrier_icons", r -> app.equals(r.optString("app_view_uid"))));
    }

    /** The items of the admin's app, by title, to pick one for a button: {data: [{view_uid, title}]}. */
    private static Object appList(StubServer.Call call) throws Exception {
        if (admin(call) == null) return no(NOT_ADMIN);
        String app = call.store.object("admin_settings").optString("app_view_uid", "kiospasjambi");
        JSONArray rows = call.store.filter("items", i -> app.equals(i.optString("app_view_uid")));
        List<JSONObject> sorted = new ArrayList<>();
        for (int i = 0; i < rows.length(); i++) sorted.add(rows.getJSONObject(i));
        sorted.sort((a, b) -> a.optString("title").compareToIgnoreCase(b.optString("title")));
        JSONArray data = new JSONArray();
        for (JSONObject row : sorted) {
            data.put(new JSONObject().put("view_uid", row.optString("view_uid")).put("title", row.optString("title")));
        }
        return ok(null, data);
    }

    /**
     * POST suspend: suspends the driver ("suspend_date", "suspend_reason") or the partner
     * ("partner_suspend_date", "partner_suspend_reason") "user_vuid" until that date, kept on the
     * user's row where the driver, partner and balance lists read it ("suspend_flag" /
     * "partner_suspend_flag" 1); an empty date lifts the suspension.
     */
    private static Object suspend(StubServer.Call call) throws Exception {
        if (admin(call) == null) return no(NOT_ADMIN);
        JSONObject user = call.store.find("users", "view_uid", call.required("user_vuid"));
        boolean partner = call.params.containsKey("partner_suspend_date");
        if (user == null || (partner ? partnerStatus(user) == 0
                : call.store.find("drivers", "user_id", user.optInt("id")) == null)) {
            return no(partner ? "Unknown partner" : "Unknown driver");
        }
        String key = partner ? "partner_suspend_" : "suspend_";
        String date = call.param(key + "date").trim();
        user.put(key + "flag", date.isEmpty() ? 0 : 1)
                .put(key + "date", date.isEmpty() ? JSONObject.NULL : date)
                .put(key + "reason", date.isEmpty() ? JSONObject.NULL : call.param(key + "reason").trim());
        return ok(date.isEmpty() ? "The suspension is lifted" : "Suspended until " + date, null);
    }
}
