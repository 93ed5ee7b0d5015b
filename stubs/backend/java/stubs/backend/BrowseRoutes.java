package stubs.backend;

import static stubs.backend.Store.put;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/**
 * Part of the backend stand-in: browsing (search and near me, item views of every kind, related
 * items, vouchers of an item's seller, reviews, discussions, adding an item to the cart, QR codes).
 *
 * Tables (seed: browse.json, appended to the other areas' rows): "items" (the Item model's JSON
 * keys: view_uid, type, title, content, currency, price, image..image5, purchasable, quantity,
 * use_quantity, label (comma separated), parent_view_uid, app_view_uid, partner_view_uid,
 * origin_lat/origin_lng, sold, created, list_product_variant …; a missing key gets the default an
 * item view needs); "reviews" {item_view_uid, user_id, name, photo, rating, comment,
 * image..image5}; "discussions" {view_uid, item_view_uid, parent_view_uid (null for a question),
 * user_id, type, name, photo, comment, creation_date}; "carts" (shared with the cart area)
 * {unique_id, user_view_uid, list_view_uid, variant_view_uid, qty, checked}; "vouchers" (seeded by
 * the cart area) {code, partner_view_uid (null: app-wide), type, value, min_price, max_price,
 * quantity}; "qr_codes" {qr_text, category, unique_id} besides the "orders" rows.
 */
final class BrowseRoutes {
    private BrowseRoutes() {
    }

    static final int PER_PAGE = 10;
    static final int TYPE_PLACE = 4;
    static final String[] IMAGES = {"image", "image2", "image3", "image4", "image5"};

    static void register(StubServer server) {
        server.route("app_list_search", BrowseRoutes::search);
        server.route("item_view", BrowseRoutes::itemView);
        server.route("item_view_children", BrowseRoutes::children);
        server.route("related_list", BrowseRoutes::related);
        server.route("voucher_list", BrowseRoutes::vouchers);
        server.route("item_review", BrowseRoutes::reviews);
        server.route("item_discussion", call -> discussions(call, null));
        server.route("item_discussion_child", call -> discussions(call, call.required("discussion_view_uid")));
        server.route("item_discussion_add", call -> addDiscussion(call, null));
        server.route("item_discussion_child_add", call -> addDiscussion(call, call.required("discussion_view_uid")));
        server.route("item_add_cart", BrowseRoutes::addCart);
        server.route("item_add_cart_variant", BrowseRoutes::addCartVariant);
        server.route("app_check_qr_code", BrowseRoutes::checkQrCode);
        server.route("location_update_order", BrowseRoutes::locationUpdateOrder);
        server.route("item_view_service_variant", BrowseRoutes::serviceVariants);
    }

    // ---- items ----

    static JSONObject item(Store store, String viewUid) {
        JSONObject row = viewUid.isEmpty() ? null : store.find("items", "view_uid", viewUid);
        if (row == null) {
            throw new StubServer.Fail("Item not found");
        }
        return row;
    }

    static List<String> labels(String text) {
        List<String> out = new ArrayList<>();
        for (String part : text.split(",")) {
            String name = part.trim().toLowerCase(Locale.ROOT).replace("%20", " ");
            if (!name.isEmpty()) {
                out.add(name);
            }
        }
        return out;
    }

    static boolean listed(JSONObject row) {
        return row.optInt("search_hidden", 0) != 1 && row.optInt("status", 1) == 1;
    }

    static int stock(JSONObject row) {
        return row.has("quantity") ? row.optInt("quantity") : row.has("stock") ? row.optInt("stock") : row.optInt("max_qty");
    }

    static boolean hasPlace(JSONObject row) {
        return row.has("origin_lat") && row.has("origin_lng") && !row.isNull("origin_lat");
    }

    /** Distance in km on the earth's surface. */
    static double distance(double lat1, double lng1, double lat2, double lng2) {
        return 6371.0 * arc(lat1, lng1, lat2, lng2);
    }

    /** Distance in metres on the earth's surface. */
    static double metres(double lat1, double lng1, double lat2, double lng2) {
        return 6371000 * arc(lat1, lng1, lat2, lng2);
    }

    /** The angle (radians) between two places, seen from the earth's centre (great circle). */
    private static double arc(double lat1, double lng1, double lat2, double lng2) {
        double dLat = Math.toRadians(lat2 - lat1);
        double dLng = Math.toRadians(lng2 - lng1);
        double a = Math.sin(dLat / 2) * Math.sin(dLat / 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.sin(dLng / 2) * Math.sin(dLng / 2);
        return 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
    }

    /** An item as the lists read it (search, near me, related). */
    static JSONObject summary(JSONObject row) {
        JSONObject out = new JSONObject();
        for (String key : new String[]{"view_uid", "title", "image", "currency", "price", "content", "price_before_discount", "type", "close_status"}) {
            put(out, key, row.opt(key));
        }
        put(out, "is_open", row.optInt("is_open", 1));
        return out;
    }

    /** Search by word, labels and menu, sorted by the tab's code; or near me (type=nearme). */
    static Object search(StubServer.Call call) {
        String word = call.param("param").trim().toLowerCase(Locale.ROOT);
        List<String> wanted = labels(call.param("label"));
        String parent = call.param("parent_view_uid");
        boolean nearMe = "nearme".equals(call.param("type"));
        double lat = 0, lng = 0;
        if (nearMe) {
            try {
                lat = Double.parseDouble(call.required("latitude"));
                lng = Double.parseDouble(call.required("longitude"));
            } catch (NumberFormatException e) {
                throw new StubServer.Fail("Unknown location");
            }
        }
        JSONArray found = call.store.filter("items", row -> {
            if (!listed(row) || (nearMe && !hasPlace(row))) {
                return false;
            }
            if (!parent.isEmpty() && !parent.equals(row.optString("parent_view_uid"))) {
                return false;
            }
            if (!word.isEmpty() && !row.optString("title").toLowerCase(Locale.ROOT).contains(word)
                    && !row.optString("content").toLowerCase(Locale.ROOT).contains(word)) {
                return false;
            }
            return labels(row.optString("label")).containsAll(wanted);
        });
        List<JSONObject> rows = new ArrayList<>();
        for (int i = 0; i < found.length(); i++) {
            JSONObject row = Store.copy(found.optJSONObject(i));
            if (nearMe) {
                put(row, "distance", distance(lat, lng, row.optDouble("origin_lat"), row.optDouble("origin_lng")));
            }
            rows.add(row);
        }
        Comparator<JSONObject> order;
        if (nearMe) {
            order = Comparator.comparingDouble(r -> r.optDouble("distance"));
        } else {
            switch (call.param("code")) {
                case "1": // latest
                    order = Comparator.comparing((JSONObject r) -> r.optString("created")).reversed();
                    break;
                case "2": // cheapest
                    order = Comparator.comparingLong(r -> r.optLong("price"));
                    break;
                case "3": // most expensive
                    order = Comparator.comparingLong((JSONObject r) -> r.optLong("price")).reversed();
                    break;
                default: // popular
                    order = Comparator.comparingInt((JSONObject r) -> r.optInt("sold")).reversed();
            }
        }
        rows.sort(order);
        int page = Math.max(1, StubServer.parseInt(call.param("page"), 1));
        int lastPage = Math.max(1, (rows.size() + PER_PAGE - 1) / PER_PAGE);
        JSONArray data = new JSONArray();
        for (int i = (page - 1) * PER_PAGE; i < Math.min(rows.size(), page * PER_PAGE); i++) {
            JSONObject out = summary(rows.get(i));
            if (nearMe) {
                put(out, "distance", rows.get(i).optDouble("distance"));
            }
            data.put(out);
        }
        JSONObject pageObj = new JSONObject();
        put(pageObj, "current_page", page);
        put(pageObj, "last_page", lastPage);
        put(pageObj, "data", data);
        return success(pageObj);
    }

    static JSONObject success(Object data) {
        JSONObject out = new JSONObject();
        put(out, "success", true);
        put(out, "data", data);
        return out;
    }

    static JSONArray itemReviews(Store store, String viewUid) {
        return store.filter("reviews", r -> viewUid.equals(r.optString("item_view_uid")));
    }

    static JSONObject reviewOut(JSONObject row) {
        JSONObject out = new JSONObject();
        put(out, "name", row.optString("name"));
        put(out, "photo", row.optString("photo"));
        put(out, "rating", row.optInt("rating"));
        put(out, "comment", row.optString("comment", ""));
        for (String key : IMAGES) {
            put(out, key, row.isNull(key) ? JSONObject.NULL : row.opt(key));
        }
        return out;
    }

    static double rating(JSONArray reviews) {
        double sum = 0;
        for (int i = 0; i < reviews.length(); i++) {
            sum += reviews.optJSONObject(i).optInt("rating");
        }
        return reviews.length() == 0 ? 0 : sum / reviews.length();
    }

    /** The full item as ItemViewActivity (Item FROM_ITEM_VIEW) reads it. */
    static JSONObject view(Store store, JSONObject row, JSONObject user) {
        JSONObject out = Store.copy(row);
        String viewUid = row.optString("view_uid");
        def(out, "content", "");
        def(out, "currency", "Rp");
        def(out, "purchasable", 0);
        def(out, "price", 0);
        def(out, "quantity", stock(row));
        def(out, "use_quantity", 0);
        // the seller's name: the shop that sells the item, as the cart and the orders name it
        JSONObject shop = CartRoutes.shopOf(store, row);
        put(out, "app_name", shop == null ? "" : shop.optString("name"));
        // its origin, the shop's place, which Buy hands the cart to price the freight from
        for (String f : new String[]{"province", "city", "district", "province_name", "city_name", "district_name"}) {
            if (shop != null && shop.has(f)) {
                def(out, f, shop.opt(f));
            }
        }
        def(out, "app_icon", "");
        for (String key : IMAGES) {
            def(out, key, JSONObject.NULL);
        }
        def(out, "working_hour", 0);
        def(out, "by_appointment", 0);
        for (int d = 1; d <= 7; d++) {
            def(out, "day_" + d, 1);
            def(out, "day" + d + "_start_hour", 8);
            def(out, "day" + d + "_start_minute", 0);
            def(out, "day" + d + "_end_hour", 17);
            def(out, "day" + d + "_end_minute", 0);
        }
        def(out, "set_origin_flag", hasPlace(row) ? 1 : 0);
        def(out, "set_destination_flag", 0);
        def(out, "schedule_flag", 0);
        def(out, "price_custom", 0);
        def(out, "add_service", 0);
        def(out, "hide_image_flag", 0);
        def(out, "negotiable_flag", 0);
        def(out, "premium_flag", 0);
        // the variants kept on the item, else the seller's (product_variants), as CartRoutes.variantOf reads them
        JSONArray kept = row.optJSONArray("list_product_variant");
        JSONArray variants = kept != null && kept.length() > 0 ? kept
                : store.filter("product_variants", r -> viewUid.equals(r.optString("list_view_uid")));
        put(out, "list_product_variant", variants);
        def(out, "use_variant", variants.length() > 0 ? 1 : 0);
        def(out, "share", MessageRoutes.BASE + "item/" + viewUid);
        String me = user == null ? "" : user.optString("view_uid");
        put(out, "flag_like", !me.isEmpty() && store.find("likes", "key", me + "|" + viewUid) != null ? 1 : 0);
        JSONArray reviews = itemReviews(store, viewUid);
        JSONArray shown = new JSONArray();
        for (int i = 0; i < Math.min(3, reviews.length()); i++) {
            shown.put(reviewOut(reviews.optJSONObject(i)));
        }
        put(out, "reviews", shown);
        put(out, "review_count", reviews.length());
        put(out, "review_rating", rating(reviews));
        put(out, "discussion_count", store.filter("discussions",
                d -> viewUid.equals(d.optString("item_view_uid")) && d.isNull("parent_view_uid")).length());
        if (row.optInt("type") == TYPE_PLACE) {
            JSONArray children = childrenOf(store, viewUid);
            put(out, "list_children", page(children, 1));
            put(out, "currentPage", 1);
            put(out, "numPage", Math.max(1, (children.length() + PER_PAGE - 1) / PER_PAGE));
        }
        return out;
    }

    static void def(JSONObject out, String key, Object value) {
        if (!out.has(key)) {
            put(out, key, value);
        }
    }

    static JSONArray childrenOf(Store store, String viewUid) {
        return store.filter("items", r -> viewUid.equals(r.optString("parent_view_uid")));
    }

    /** One page of a place's children as Item FROM_APP_LIST_VIEW reads them. */
    static JSONArray page(JSONArray rows, int page) {
        JSONArray out = new JSONArray();
        for (int i = (page - 1) * PER_PAGE; i < Math.min(rows.length(), page * PER_PAGE); i++) {
            JSONObject row = rows.optJSONObject(i);
            JSONObject child = summary(row);
            put(child, "purchasable", row.optInt("purchasable"));
            put(child, "app_view_uid", row.opt("app_view_uid"));
            put(child, "partner_view_uid", row.opt("partner_view_uid"));
            put(child, "max_qty", stock(row));
            put(child, "use_quantity", row.optInt("use_quantity"));
            put(child, "use_variant", 0);
            out.put(child);
        }
        return out;
    }

    static Object itemView(StubServer.Call call) {
        String viewUid = call.param("view_uid");
        JSONObject row;
        if (viewUid.isEmpty()) {
            // an item reached by its app's codename and its number
            String codename = call.required("codename");
            String listId = call.required("list_id");
            row = null;
            JSONArray rows = call.store.filter("items", r -> codename.equals(r.optString("app_view_uid")) && listId.equals(r.optString("id")));
            if (rows.length() > 0) {
                row = rows.optJSONObject(0);
            }
            if (row == null) {
                throw new StubServer.Fail("Item not found");
            }
        } else {
            row = item(call.store, viewUid);
        }
        put(row, "seen", row.optInt("seen") + 1);
        JSONObject out = new JSONObject();
        put(out, "item", view(call.store, row, call.userOrNull()));
        return out;
    }

    /** The next page of a place's children (ItemViewPlaceFragment sends the page it has). */
    static Object children(StubServer.Call call) {
        JSONObject row = item(call.store, call.param("view_uid"));
        JSONArray children = childrenOf(call.store, row.optString("view_uid"));
        int next = StubServer.parseInt(call.param("currentPage"), 0) + 1;
        JSONObject out = new JSONObject();
        put(out, "list_children", page(children, next));
        put(out, "currentPage", next);
        put(out, "numPage", Math.max(1, (children.length() + PER_PAGE - 1) / PER_PAGE));
        return out;
    }

    /** Items of the same menu, or sharing a label, but the item itself. */
    static Object related(StubServer.Call call) {
        JSONObject row = item(call.store, call.required("view_uid"));
        String self = row.optString("view_uid");
        String parent = row.optString("parent_view_uid", "");
        Set<String> mine = new HashSet<>(labels(row.optString("label")));
        JSONArray found = call.store.filter("items", r -> {
            if (self.equals(r.optString("view_uid")) || !listed(r)) {
                return false;
            }
            if (!parent.isEmpty() && parent.equals(r.optString("parent_view_uid"))) {
                return true;
            }
            for (String label : labels(r.optString("label"))) {
                if (mine.contains(label)) {
                    return true;
                }
            }
            return false;
        });
        JSONArray data = new JSONArray();
        for (int i = 0; i < found.length(); i++) {
            data.put(summary(found.optJSONObject(i)));
        }
        return success(data);
    }

    /** The vouchers that hold for a seller's items: the seller's own and the app-wide ones (no seller). */
    static Object vouchers(StubServer.Call call) {
        String partner = call.param("view_uid");
        JSONArray found = call.store.filter("vouchers", v -> v.isNull("partner_view_uid")
                || (!partner.isEmpty() && partner.equals(v.optString("partner_view_uid"))));
        JSONArray data = new JSONArray();
        for (int i = 0; i < found.length(); i++) {
            JSONObject v = found.optJSONObject(i);
            if (v.has("quantity") && v.optInt("quantity") <= 0) {
                continue;
            }
            JSONObject out = new JSONObject();
            for (String key : new String[]{"code", "category", "type", "style", "value", "min_price", "max_price",
                    "unique_id", "view_uid", "payment_type", "start_date", "end_date", "quantity"}) {
                if (v.has(key)) {
                    put(out, key, v.opt(key));
                }
            }
            data.put(out);
        }
        return success(data);
    }

    static Object reviews(StubServer.Call call) {
        JSONObject row = item(call.store, call.param("view_uid"));
        JSONArray reviews = itemReviews(call.store, row.optString("view_uid"));
        JSONObject review = new JSONObject();
        put(review, "review_count", reviews.length());
        put(review, "review_rating", (int) Math.round(rating(reviews)));
        int[] stars = new int[6];
        JSONArray list = new JSONArray();
        for (int i = 0; i < reviews.length(); i++) {
            JSONObject r = reviews.optJSONObject(i);
            stars[Math.max(1, Math.min(5, r.optInt("rating")))]++;
            list.put(reviewOut(r));
        }
        for (int s = 1; s <= 5; s++) {
            put(review, "review_" + s, stars[s]);
        }
        put(review, "reviews", list);
        JSONObject out = new JSONObject();
        put(out, "item", view(call.store, row, call.userOrNull()));
        put(out, "review", review);
        return out;
    }

    static JSONObject discussionOut(JSONObject d) {
        JSONObject out = new JSONObject();
        for (String key : new String[]{"view_uid", "photo", "name", "comment", "type", "creation_date"}) {
            put(out, key, d.opt(key));
        }
        return out;
    }

    /** An item's questions, or one question's thread (the question and its replies). */
    static Object discussions(StubServer.Call call, String thread) {
        JSONObject row = item(call.store, call.param("view_uid"));
        String viewUid = row.optString("view_uid");
        JSONArray list = new JSONArray();
        if (thread == null) {
            JSONArray found = call.store.filter("discussions",
                    d -> viewUid.equals(d.optString("item_view_uid")) && d.isNull("parent_view_uid"));
            for (int i = 0; i < found.length(); i++) {
                list.put(discussionOut(found.optJSONObject(i)));
            }
        } else {
            JSONObject question = call.store.find("discussions", "view_uid", thread);
            if (question == null || !viewUid.equals(question.optString("item_view_uid"))) {
                throw new StubServer.Fail("Discussion not found");
            }
            list.put(discussionOut(question));
            JSONArray found = call.store.filter("discussions", d -> thread.equals(d.optString("parent_view_uid")));
            for (int i = 0; i < found.length(); i++) {
                list.put(discussionOut(found.optJSONObject(i)));
            }
        }
        JSONObject discussion = new JSONObject();
        put(discussion, "discussions", list);
        JSONObject out = new JSONObject();
        put(out, "item", view(call.store, row, call.userOrNull()));
        put(out, "discussion", discussion);
        return out;
    }

    static Object addDiscussion(StubServer.Call call, String thread) {
        JSONObject user = call.user();
        JSONObject row = item(call.store, call.param("view_uid"));
        if (thread != null) {
            JSONObject question = call.store.find("discussions", "view_uid", thread);
            if (question == null || !row.optString("view_uid").equals(question.optString("item_view_uid"))) {
                throw new StubServer.Fail("Discussion not found");
            }
        }
        String comment = call.required("comment");
        int id = call.store.newId();
        JSONObject d = new JSONObject();
        put(d, "id", id);
        put(d, "view_uid", "disc-" + id);
        put(d, "item_view_uid", row.optString("view_uid"));
        put(d, "parent_view_uid", thread == null ? JSONObject.NULL : thread);
        put(d, "user_id", user.opt("id"));
        put(d, "type", 0);
        put(d, "name", user.optString("name"));
        put(d, "photo", user.optString("photo", user.optString("view_uid") + ".jpg"));
        put(d, "comment", comment);
        put(d, "creation_date", StubServer.now("yyyy-MM-dd HH:mm"));
        call.store.insert("discussions", d);
        JSONObject out = new JSONObject();
        put(out, "discussion_view_uid", d.optString("view_uid"));
        return out;
    }

    // ---- cart ----

    static JSONObject cartRow(Store store, JSONObject user, String listViewUid, String variantViewUid) {
        String me = user.optString("view_uid");
        JSONArray rows = store.filter("carts", c -> me.equals(c.optString("user_view_uid"))
                && listViewUid.equals(c.optString("list_view_uid"))
                && variantViewUid.equals(c.optString("variant_view_uid", "")));
        return rows.length() > 0 ? rows.optJSONObject(0) : null;
    }

    /** Puts qty more of the item (or of one variant) in the user's cart; one row an item/variant. */
    static JSONObject addToCart(Store store, JSONObject user, JSONObject item, String variantViewUid, int qty, int stock) {
        JSONObject row = cartRow(store, user, item.optString("view_uid"), variantViewUid);
        int now = row == null ? 0 : row.optInt("qty");
        if (item.optInt("use_quantity", 0) == 1 && now + qty > stock) {
            throw new StubServer.Fail("Stock is not enough");
        }
        if (row == null) {
            row = new JSONObject();
            put(row, "unique_id", "cart-" + store.newId());
            put(row, "user_view_uid", user.optString("view_uid"));
            put(row, "list_view_uid", item.optString("view_uid"));
            if (!variantViewUid.isEmpty()) {
                put(row, "variant_view_uid", variantViewUid);
            }
            put(row, "qty", qty);
            put(row, "checked", 1);
            store.insert("carts", row);
        } else {
            put(row, "qty", now + qty);
        }
        return row;
    }

    static JSONObject buyable(StubServer.Call call) {
        JSONObject item = item(call.store, call.param("view_uid"));
        if (item.optInt("purchasable") != 1) {
            throw new StubServer.Fail("This item can't be bought");
        }
        if (item.optInt("is_open", 1) != 1) {
            throw new StubServer.Fail("The shop is closed");
        }
        return item;
    }

    static Object addCart(StubServer.Call call) {
        JSONObject user = call.user();
        JSONObject item = buyable(call);
        JSONObject row = addToCart(call.store, user, item, "", 1, stock(item));
        JSONObject out = new JSONObject();
        put(out, "cart_unique_id", row.optString("unique_id"));
        return out;
    }

    static Object addCartVariant(StubServer.Call call) throws JSONException {
        JSONObject user = call.user();
        JSONObject item = buyable(call);
        JSONArray chosen = new JSONArray(call.param("variant").isEmpty() ? "[]" : call.param("variant"));
        List<Object[]> adds = new ArrayList<>();
        for (int i = 0; i < chosen.length(); i++) {
            JSONObject c = chosen.optJSONObject(i);
            int qty = c.optInt("qty");
            if (qty <= 0) {
                continue;
            }
            JSONObject variant = CartRoutes.variantOf(call.store, item, c.optString("variant_view_uid"));
            if (variant == null) {
                throw new StubServer.Fail("Unknown variant");
            }
            adds.add(new Object[]{variant, qty});
        }
        if (adds.isEmpty()) {
            throw new StubServer.Fail("Choose a variant");
        }
        JSONArray ids = new JSONArray();
        for (Object[] add : adds) {
            JSONObject variant = (JSONObject) add[0];
            JSONObject row = addToCart(call.store, user, item, variant.optString("view_uid"), (Integer) add[1], variant.optInt("quantity"));
            ids.put(row.optString("unique_id"));
        }
        JSONObject out = new JSONObject();
        put(out, "cart_unique_id", ids);
        return out;
    }

    // ---- order tracking (LocationActivity) ----

    /**
     * Keeps the buyer's position on the order and answers where its driver is: the driver is the
     * user whose view_uid the order's driver_view_uid holds, with the last position of the
     * "drivers" row (driver area).
     */
    static Object locationUpdateOrder(StubServer.Call call) {
        JSONObject user = call.user();
        JSONObject order = call.store.find("orders", "unique_id", call.required("order_unique_id"));
        String me = user.optString("view_uid");
        if (order == null || (!me.equals(order.optString("customer_view_uid")) && !me.equals(order.optString("driver_view_uid")))) {
            throw new StubServer.Fail("Order not found");
        }
        if (me.equals(order.optString("customer_view_uid"))) {
            put(order, "customer_lat", call.required("lat"));
            put(order, "customer_lng", call.required("lng"));
        }
        JSONObject out = new JSONObject();
        put(out, "customer_lat", order.opt("customer_lat"));
        put(out, "customer_lng", order.opt("customer_lng"));
        put(out, "courrier_type", order.optInt("courrier_type"));
        JSONObject driverUser = OrderRoutes.driverOf(call.store, order);
        JSONObject driver = driverUser == null ? null : DriverRoutes.driverOf(call, driverUser);
        put(out, "driver_assigned_flag", driverUser == null ? 0 : 1);
        put(out, "driver_lat", driver == null ? JSONObject.NULL : driver.opt("driver_lat"));
        put(out, "driver_lng", driver == null ? JSONObject.NULL : driver.opt("driver_lng"));
        JSONObject answer = new JSONObject();
        put(answer, "order", out);
        put(answer, "check_duration", 5); // the interval the app's location screens start with
        return answer;
    }

    // ---- QR codes ----

    /** category 1 with the order's unique_id for an order's code (its show_qr, its unique_id or a printed code of qr_codes); category 0 for any other text. */
    static Object checkQrCode(StubServer.Call call) {
        call.user();
        String text = call.required("qr_text");
        JSONObject result = new JSONObject();
        JSONObject order = call.store.filter("orders", o -> OrderRoutes.showQr(o).equals(text)).optJSONObject(0);
        if (order == null) {
            order = call.store.find("orders", "unique_id", text);
        }
        JSONObject code = call.store.find("qr_codes", "qr_text", text);
        if (order != null) {
            put(result, "category", 1);
            put(result, "unique_id", order.optString("unique_id"));
        } else if (code != null) {
            put(result, "category", code.optInt("category"));
            put(result, "unique_id", code.opt("unique_id"));
        } else {
            put(result, "category", 0);
        }
        JSONObject out = new JSONObject();
        put(out, "result", result);
        return out;
    }

    // ---- a service's variants (rooms, units …) for the chosen dates or hour ----

    /** The date part (yyyy-MM-dd) of a date the app sends (yyyy-MM-dd HH:mm:ss). */
    static java.time.LocalDate day(String text) {
        try {
            return java.time.LocalDate.parse(text.trim().substring(0, Math.min(10, text.trim().length())));
        } catch (RuntimeException e) {
            throw new StubServer.Fail("Choose a date");
        }
    }

    /**
     * A service's variants with the units left for the chosen time: each variant's quantity less its
     * bookings ("orders" of category 1 with its variant_view_uid, not rejected or cancelled) that meet
     * the time. Style 1 books nights (start_date to end_date, the end day free), style 2 days (both
     * ends), style 3 an hour of one day; other styles have no time. An end before the start is refused.
     */
    static Object serviceVariants(StubServer.Call call) {
        call.user();
        JSONObject item = item(call.store, call.param("view_uid"));
        JSONObject result = new JSONObject();
        put(result, "app_use_quantity", item.optInt("use_quantity"));
        put(result, "style", item.optInt("style"));
        put(result, "list_product_variant", variantsLeft(call.store, item, call.param("start_date"), call.param("end_date"), call.param("hour")));
        JSONObject answer = new JSONObject();
        put(answer, "item", result);
        return answer;
    }

    /** The service's variants {view_uid, name, price, quantity (units left)} for the time (see serviceVariants). */
    static JSONArray variantsLeft(Store store, JSONObject item, String startDate, String endDate, String hour) {
        int style = item.optInt("style");
        java.time.LocalDate from = null, to = null;
        if (style == 1 || style == 2 || style == 3) {
            from = day(startDate);
            to = style == 3 ? from : day(endDate);
            if (to.isBefore(from)) {
                throw new StubServer.Fail("The end date is before the start date");
            }
            if (style == 1 && to.isAfter(from)) {
                to = to.minusDays(1);
            }
        }
        JSONArray kept = item.optJSONArray("list_product_variant");
        JSONArray variants = kept != null && kept.length() > 0 ? kept
                : store.filter("product_variants", r -> item.optString("view_uid").equals(r.optString("list_view_uid")));
        JSONArray list = new JSONArray();
        for (int i = 0; i < variants.length(); i++) {
            JSONObject v = variants.optJSONObject(i);
            String uid = v.optString("view_uid");
            java.time.LocalDate start = from, end = to;
            int booked = store.filter("orders", o -> {
                if (o.optInt("category") != 1 || !uid.equals(o.optString("variant_view_uid")) || o.optInt("order_status") < 0) {
                    return false;
                }
                if (start == null) {
                    return true;
                }
                java.time.LocalDate oFrom = day(o.optString("book_date"));
                java.time.LocalDate oTo = o.isNull("end_date") || o.optString("end_date").isEmpty() ? oFrom : day(o.optString("end_date"));
                if (style == 1 && oTo.isAfter(oFrom)) {
                    oTo = oTo.minusDays(1);
                }
                boolean sameTime = style != 3 || hour.isEmpty() || hour.equals(o.optString("hour"));
                return sameTime && !oFrom.isAfter(end) && !oTo.isBefore(start);
            }).length();
            JSONObject out = new JSONObject();
            put(out, "view_uid", uid);
            put(out, "name", v.optString("name"));
            put(out, "price", v.optLong("price"));
            put(out, "quantity", Math.max(0, v.optInt("quantity") - booked));
            list.put(out);
        }
        return list;
    }
}
