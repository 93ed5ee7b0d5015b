package stubs.backend;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.Base64;

/**
 * Part of the backend stand-in: a seller's (partner's) own lists — products, services, blogs,
 * places and PPOB items in the shared "items" table, their images, their sub-menus ("submenus")
 * and the seller's list settings ("partner_settings").
 */
final class MyListRoutes {
    private MyListRoutes() {
    }

    /** Item types as the app numbers them (model/Item.TYPE_*). */
    static final int TYPE_PRODUCT = 0, TYPE_SERVICE = 1, TYPE_BLOG = 2, TYPE_PLACE = 4, TYPE_PPOB = 5;

    /** Fields an item keeps from a create or update form. */
    private static final String[] TEXT_FIELDS = {"title", "content", "label", "text_quantity", "link_view", "text_buy",
            "text_note", "text_order", "origin_address", "destination_address", "expired_date"};
    private static final String[] NUMBER_FIELDS = {"purchasable", "price", "weight", "quantity", "province", "city", "district",
            "use_variant", "price_before_discount", "working_hour", "by_appointment", "min_price", "max_distance",
            "set_origin_flag", "set_expedition_flag", "set_destination_flag", "price_custom", "add_service",
            "courrier_type", "negotiable_flag", "negotiable_max", "additional_fee", "category_id", "sub_category_id",
            "origin_lat", "origin_lng", "destination_lat", "destination_lng", "hide_image_flag", "style"};

    /** The working-hour fields of a service (day_N, dayN_start_hour …), kept as numbers. */
    private static final String[] WORKING_HOUR_FIELDS = new String[35];

    static {
        for (int d = 1; d <= 7; d++) {
            String[] f = {"day_" + d, "day" + d + "_start_hour", "day" + d + "_start_minute", "day" + d + "_end_hour",
                    "day" + d + "_end_minute"};
            System.arraycopy(f, 0, WORKING_HOUR_FIELDS, (d - 1) * 5, 5);
        }
    }

    static void register(StubServer server) {
        server.route("partner_info", MyListRoutes::info);
        server.route("partner_view_component_submenu", MyListRoutes::submenus);
        server.route("partner_create_product", call -> create(call, TYPE_PRODUCT));
        server.route("partner_create_service", call -> create(call, TYPE_SERVICE));
        server.route("partner_create_blog", call -> create(call, TYPE_BLOG));
        server.route("partner_create_place", call -> create(call, TYPE_PLACE));
        server.route("partner_create_ppob", call -> create(call, TYPE_PPOB));
        server.route("partner_update_product", MyListRoutes::update);
        server.route("partner_update_service", MyListRoutes::update);
        server.route("partner_update_blog", MyListRoutes::update);
        server.route("partner_update_place", MyListRoutes::update);
        server.route("partner_update_ppob", MyListRoutes::update);
        server.route("partner_view", MyListRoutes::view);
        server.route("partner_delete", MyListRoutes::delete);
        server.route("partner_upload_image", MyListRoutes::uploadImage);
        server.route("partner_image_delete", MyListRoutes::deleteImage);
        server.route("partner_product_variant_create", MyListRoutes::saveVariant);
        server.route("partner_product_variant_update", MyListRoutes::saveVariant);
        server.route("partner_product_variant_delete", MyListRoutes::deleteVariant);
        server.route("my_list_courrier_service_create", MyListRoutes::saveCourierService);
        server.route("my_list_courrier_service_update", MyListRoutes::saveCourierService);
        server.route("my_list_courrier_service_delete", MyListRoutes::deleteCourierService);
        server.route("get_children", MyListRoutes::children);
    }

    /** An extra service offered with a seller's service item (name, price, required, max_qty). */
    private static Object saveCourierService(StubServer.Call call) throws Exception {
        JSONObject row;
        if (call.name.endsWith("create")) {
            JSONObject item = ownItem(call, call.required("list_view_uid"));
            String uid = "cs-" + call.store.newId();
            row = new JSONObject().put("unique_id", uid).put("view_uid", uid).put("list_view_uid", item.getString("view_uid"));
        } else {
            row = ownCourierService(call);
        }
        String name = call.required("name");
        try {
            row.put("name", name).put("price", Long.parseLong(call.required("price")))
                    .put("required", call.param("required").isEmpty() ? 0 : Integer.parseInt(call.param("required")))
                    .put("max_qty", call.param("max_qty").trim().isEmpty() ? 1 : Integer.parseInt(call.param("max_qty").trim()));
        } catch (NumberFormatException e) {
            throw new StubServer.Fail("price and max_qty must be numbers");
        }
        if (call.name.endsWith("create")) {
            call.store.insert("courrier_services", row);
        }
        return new JSONObject().put("list", row);
    }

    private static JSONObject ownCourierService(StubServer.Call call) throws Exception {
        JSONObject row = call.store.find("courrier_services", "unique_id", call.required("unique_id"));
        if (row == null) {
            throw new StubServer.Fail("Service not found");
        }
        ownItem(call, row.optString("list_view_uid"));
        return row;
    }

    private static Object deleteCourierService(StubServer.Call call) throws Exception {
        JSONObject row = ownCourierService(call);
        call.store.remove("courrier_services", r -> r == row);
        return new JSONObject();
    }

    /** The item's stock is the sum of its variants' while it has any. */
    static void sumVariants(StubServer.Call call, JSONObject item) throws Exception {
        String uid = item.getString("view_uid");
        JSONArray variants = call.store.filter("product_variants", r -> uid.equals(r.optString("list_view_uid")));
        int total = 0;
        for (int i = 0; i < variants.length(); i++) {
            total += variants.getJSONObject(i).optInt("quantity");
        }
        item.put("use_variant", variants.length() > 0 ? 1 : 0);
        if (variants.length() > 0) {
            item.put("quantity", total).put("max_qty", total);
        }
    }

    /** A variant of the seller's product (name, price, stock): new, or changed when view_uid is sent. */
    private static Object saveVariant(StubServer.Call call) throws Exception {
        JSONObject item = ownItem(call, call.required("list_view_uid"));
        String name = call.required("name");
        long price;
        int quantity;
        try {
            price = Long.parseLong(call.required("price"));
            quantity = call.param("quantity").trim().isEmpty() ? 0 : Integer.parseInt(call.param("quantity").trim());
        } catch (NumberFormatException e) {
            throw new StubServer.Fail("price and quantity must be numbers");
        }
        JSONObject variant;
        if (call.name.endsWith("update")) {
            variant = call.store.find("product_variants", "view_uid", call.required("view_uid"));
            if (variant == null || !item.getString("view_uid").equals(variant.optString("list_view_uid"))) {
                throw new StubServer.Fail("Variant not found");
            }
        } else {
            String uid = "var-" + call.store.newId();
            variant = new JSONObject().put("view_uid", uid).put("unique_id", uid).put("list_view_uid", item.getString("view_uid"));
            call.store.insert("product_variants", variant);
        }
        variant.put("name", name).put("price", price).put("quantity", quantity);
        sumVariants(call, item);
        return new JSONObject().put("list", variant);
    }

    private static Object deleteVariant(StubServer.Call call) throws Exception {
        JSONObject item = ownItem(call, call.required("list_view_uid"));
        String uid = call.required("view_uid");
        if (call.store.remove("product_variants", r -> uid.equals(r.optString("view_uid"))
                && item.optString("view_uid").equals(r.optString("list_view_uid"))) == 0) {
            throw new StubServer.Fail("Variant not found");
        }
        sumVariants(call, item);
        return new JSONObject();
    }

    /** The partner row of a signed-in user; refused when the user is no partner. */
    static JSONObject partner(StubServer.Call call) throws Exception {
        JSONObject user = call.user();
        if (user.optInt("partner") != 1) {
            throw new StubServer.Fail("You are not a partner");
        }
        return user;
    }

    /** The seller's own item with this view_uid; refused when it is someone else's or unknown. */
    static JSONObject ownItem(StubServer.Call call, String viewUid) throws Exception {
        JSONObject user = partner(call);
        JSONObject row = call.store.find("items", "view_uid", viewUid);
        if (row == null || !user.optString("view_uid").equals(row.optString("partner_view_uid"))) {
            throw new StubServer.Fail("Item not found");
        }
        return row;
    }

    /** The list settings that the forms read (quantity, currency, labels). */
    private static Object info(StubServer.Call call) throws Exception {
        partner(call);
        JSONObject settings = call.store.object("partner_settings");
        JSONObject list = new JSONObject()
                .put("use_quantity", settings.optInt("use_quantity", 1))
                .put("currency", settings.optString("currency", "Rp"))
                .put("use_label_flag", settings.optInt("use_label_flag", 0))
                .put("label_default", settings.optString("label_default", ""));
        return new JSONObject().put("list", list);
    }

    /** The sub-menus of a component, as {view_uid, title}. */
    private static Object submenus(StubServer.Call call) throws Exception {
        String owner = partner(call).getString("view_uid");
        String component = call.param("component_view_uid");
        JSONArray items = new JSONArray();
        JSONArray rows = call.store.filter("submenus", r -> component.equals(r.optString("component_view_uid"))
                && owner.equals(r.optString("partner_view_uid")));
        for (int i = 0; i < rows.length(); i++) {
            JSONObject row = rows.getJSONObject(i);
            items.put(new JSONObject().put("view_uid", row.getString("view_uid")).put("title", row.getString("title")));
        }
        return new JSONObject().put("items", items);
    }

    private static void copyFields(StubServer.Call call, JSONObject row) throws Exception {
        for (String field : TEXT_FIELDS) {
            if (call.params.containsKey(field)) {
                // no expiry date is kept as none
                boolean none = field.equals("expired_date") && call.param(field).trim().isEmpty();
                row.put(field, none ? JSONObject.NULL : call.param(field));
            }
        }
        java.util.List<String> numbers = new java.util.ArrayList<>(java.util.Arrays.asList(NUMBER_FIELDS));
        numbers.addAll(java.util.Arrays.asList(WORKING_HOUR_FIELDS));
        for (String field : numbers) {
            String value = call.param(field).trim();
            if (!value.isEmpty()) {
                try {
                    row.put(field, value.contains(".") ? (Object) Double.parseDouble(value) : (Object) Long.parseLong(value));
                } catch (NumberFormatException e) {
                    throw new StubServer.Fail(field + " is not a number");
                }
            }
        }
        if (row.has("quantity")) {
            row.put("max_qty", row.get("quantity"));
        }
        // the names of the chosen regions, from the region tables (provinces, cities, districts)
        String[][] regions = {{"province", "provinces", "province_id", "province"}, {"city", "cities", "city_id", "city_name"},
                {"district", "districts", "subdistrict_id", "subdistrict_name"}};
        for (String[] r : regions) {
            if (call.params.containsKey(r[0])) {
                JSONObject region = call.store.find(r[1], r[2], row.opt(r[0]));
                row.put(r[0] + "_name", region == null ? JSONObject.NULL : region.opt(r[3]));
            }
        }
        if (call.params.containsKey("parent_view_uid")) {
            JSONObject parent = call.store.find("submenus", "view_uid", call.param("parent_view_uid"));
            // or the seller's own place (a child made from the place form)
            JSONObject place = call.store.find("items", "view_uid", call.param("parent_view_uid"));
            if (parent == null && place != null && place.optInt("type") == TYPE_PLACE
                    && call.user().optString("view_uid").equals(place.optString("partner_view_uid"))) {
                parent = place;
            }
            row.put("parent_view_uid", parent == null ? JSONObject.NULL : parent.getString("view_uid"));
            row.put("parent_name", parent == null ? JSONObject.NULL : parent.getString("title"));
        }
    }

    /** A new item of the seller's: title required; price too for what can be bought. */
    private static Object create(StubServer.Call call, int type) throws Exception {
        JSONObject user = partner(call);
        call.required("title");
        String component = call.required("component_view_uid");
        JSONObject row = new JSONObject()
                .put("view_uid", "item-" + call.store.newId())
                .put("component_view_uid", component)
                .put("type", type)
                .put("status", 1)
                .put("currency", call.store.object("partner_settings").optString("currency", "Rp"))
                .put("partner_view_uid", user.getString("view_uid"))
                .put("partner_name", user.optString("shop_name", user.optString("name")))
                .put("app_view_uid", call.param("appuid").isEmpty() ? "kiospasjambi" : call.param("appuid"))
                .put("seq", call.store.filter("items", r -> component.equals(r.optString("component_view_uid"))).length() + 1)
                .put("sold", 0)
                .put("list_product_variant", new JSONArray())
                .put("list_courrier_service", new JSONArray());
        JSONObject comp = call.store.find("components", "view_uid", component);
        row.put("component_name", comp == null ? JSONObject.NULL : comp.optString("name"));
        for (int i = 1; i <= 5; i++) {
            row.put(i == 1 ? "image" : "image" + i, "");
        }
        copyFields(call, row);
        if (row.optInt("purchasable") == 1 && (type == TYPE_PRODUCT || type == TYPE_SERVICE)
                && call.param("price").trim().isEmpty()) {
            throw new StubServer.Fail("price is required");
        }
        call.store.insert("items", row);
        return new JSONObject().put("list", new JSONObject()
                .put("view_uid", row.getString("view_uid")).put("title", row.getString("title")));
    }

    private static Object update(StubServer.Call call) throws Exception {
        JSONObject row = ownItem(call, call.required("view_uid"));
        if (call.params.containsKey("title")) {
            call.required("title");
        }
        if (call.param("change_component_view_uid").equals("1")) {
            // moved under another component: its sub-menu is the one sent, or none
            JSONObject comp = call.store.find("components", "view_uid", call.required("component_view_uid"));
            if (comp == null) {
                throw new StubServer.Fail("Menu not found");
            }
            row.put("component_view_uid", comp.getString("view_uid")).put("component_name", comp.optString("name"));
            if (!call.params.containsKey("parent_view_uid")) {
                row.put("parent_view_uid", JSONObject.NULL).put("parent_name", JSONObject.NULL);
            }
        }
        copyFields(call, row);
        return new JSONObject().put("list", new JSONObject()
                .put("view_uid", row.getString("view_uid")).put("title", row.getString("title")));
    }

    /** One of the seller's items, with every field that the update forms read. */
    private static Object view(StubServer.Call call) throws Exception {
        JSONObject row = ownItem(call, call.required("view_uid"));
        JSONObject list = Store.copy(row);
        JSONObject comp = call.store.find("components", "view_uid", row.optString("component_view_uid"));
        list.put("component_name", comp == null ? JSONObject.NULL : comp.opt("name"));
        JSONObject submenu = call.store.find("submenus", "view_uid", PartnerRoutes.subMenuOf(call, row));
        list.put("parent_view_uid", submenu == null ? JSONObject.NULL : submenu.opt("view_uid"));
        list.put("parent_name", submenu == null ? JSONObject.NULL : submenu.opt("title"));
        JSONObject shop = call.store.find("shops", "partner_view_uid", row.optString("partner_view_uid"));
        for (String field : new String[]{"province", "city", "district"}) {
            if (!list.has(field) && shop != null) {
                // what the seller made before keeping an origin ships from the shop
                list.put(field, shop.opt(field));
                list.put(field + "_name", shop.opt(field + "_name"));
            }
        }
        if (!list.has("quantity")) {
            list.put("quantity", row.optInt("max_qty"));
        }
        for (int i = 1; i <= 5; i++) {
            if (!list.has(i == 1 ? "image" : "image" + i)) {
                list.put(i == 1 ? "image" : "image" + i, "");
            }
        }
        String[] flags = {"purchasable", "working_hour", "by_appointment", "set_origin_flag", "set_expedition_flag",
                "set_destination_flag", "price_custom", "add_service", "use_variant", "disable_partner_flag",
                "region_flag", "schedule_flag", "hide_image_flag", "negotiable_flag"};
        for (String flag : flags) {
            if (!list.has(flag)) {
                list.put(flag, 0);
            }
        }
        list.put("list_product_variant", call.store.filter("product_variants",
                r -> row.optString("view_uid").equals(r.optString("list_view_uid"))));
        list.put("list_courrier_service", call.store.filter("courrier_services",
                r -> row.optString("view_uid").equals(r.optString("list_view_uid"))));
        list.put("use_quantity", call.store.object("partner_settings").optInt("use_quantity", 1));
        return new JSONObject().put("list", list);
    }

    private static Object delete(StubServer.Call call) throws Exception {
        String viewUid = call.required("view_uid");
        ownItem(call, viewUid);
        call.store.remove("items", r -> viewUid.equals(r.optString("view_uid")));
        call.store.remove("product_variants", r -> viewUid.equals(r.optString("list_view_uid")));
        call.store.remove("courrier_services", r -> viewUid.equals(r.optString("list_view_uid")));
        return new JSONObject();
    }

    /** An item image, sent as base64 text with its position (0 is the main image). */
    private static Object uploadImage(StubServer.Call call) throws Exception {
        JSONObject row = ownItem(call, call.required("view_uid"));
        int position = Integer.parseInt(call.required("position"));
        if (position < 0 || position > 4) {
            throw new StubServer.Fail("Wrong image position");
        }
        byte[] data = call.files.get("image");
        if (data == null) {
            data = Base64.getMimeDecoder().decode(call.required("image"));
        }
        String type = call.param("image_type").isEmpty() ? "png" : call.param("image_type");
        String name = row.getString("view_uid") + "-" + position + "-" + call.store.newId() + "." + type;
        call.store.putFile(name, data);
        row.put(position == 0 ? "image" : "image" + (position + 1), name);
        return new JSONObject().put("image", name);
    }

    private static Object deleteImage(StubServer.Call call) throws Exception {
        JSONObject row = ownItem(call, call.required("view_uid"));
        int position = Integer.parseInt(call.required("position"));
        if (position == 0) {
            throw new StubServer.Fail("The main image can't be deleted");
        }
        row.put("image" + (position + 1), "");
        return new JSONObject();
    }

    /**
     * A page of the child listings of the seller's (or, for the admin, any) place (get_children/<view_uid>?page&search): the
     * items whose parent_view_uid is the place, the search in their titles; in the success/data shape
     * with current_page, last_page and per_page.
     */
    private static Object children(StubServer.Call call) throws Exception {
        // the admin's place editor asks for any place's children
        JSONObject place = AdminRoutes.admin(call) != null ? AdminRoutes.listedItem(call) : ownItem(call, call.arg(0));
        String search = call.param("search").trim().toLowerCase(java.util.Locale.ROOT);
        JSONArray rows = call.store.filter("items", r -> place.optString("view_uid").equals(r.optString("parent_view_uid"))
                && r.optString("title").toLowerCase(java.util.Locale.ROOT).contains(search));
        int perPage = BrowseRoutes.PER_PAGE;
        int lastPage = Math.max(1, (rows.length() + perPage - 1) / perPage);
        int page = Math.min(lastPage, Math.max(1, StubServer.parseInt(call.param("page"), 1)));
        JSONArray data = new JSONArray();
        for (int i = (page - 1) * perPage; i < Math.min(rows.length(), page * perPage); i++) {
            JSONObject row = rows.getJSONObject(i);
            JSONObject child = new JSONObject();
            for (String f : new String[]{"unique_id", "view_uid", "title", "image", "currency", "price", "content",
                    "partner_name", "partner_view_uid", "price_before_discount"}) {
                child.put(f, row.has(f) ? row.get(f) : JSONObject.NULL);
            }
            child.put("purchasable", row.optInt("purchasable")).put("premium_flag", row.optInt("premium_flag"))
                    .put("platinum_flag", row.optInt("platinum_flag"));
            data.put(child);
        }
        JSONObject pageObj = new JSONObject().put("data", data).put("current_page", page)
                .put("last_page", lastPage).put("per_page", perPage);
        return new JSONObject().put("success", true).put("data", pageObj);
    }
}
