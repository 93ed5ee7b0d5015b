package stubs.backend;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

/**
 * Part of the backend stand-in: drivers. A user's driver account is a row of the
 * "drivers" table ({user_id, driver_status 0 none / 1 registered / 2 accepted, driver_license_plate,
 * driver_model, driver_types "0,1", driver_order 1 when taking orders, driver_lat, driver_lng,
 * driver_points, …});
 * registering adds or updates it, the location updates (and the tracking hub stand-in,
 * TrackingHub) keep its last position, which the driver views read. The vehicle types are the
 * "courrier_icons" table. A driver's orders are the rows of the shared "orders" table whose
 * "driver_view_uid" is the driver's view_uid.
 *
 * The driver screens read {"error": bool, "error_msg": …} for the account and location and
 * {"success": bool, "message": …, "data": …} for the register, the vehicle types and the detail;
 * the driver's actions on an order (take it, adjust the price, cancel) read {"error", "error_msg", "order"}.
 */
final class DriverRoutes {
    /** Seconds between location updates that the backend asks of the drivers. */
    static final int CHECK_DURATION = 10;

    private DriverRoutes() {
    }

    static void register(StubServer server) {
        server.route("app_courrier_icon_view_all", DriverRoutes::courrierIcons);
        server.route("account_driver_view", DriverRoutes::accountDriverView);
        server.route("user_driver_register", DriverRoutes::driverRegister);
        server.route("account_driver_update_location", DriverRoutes::updateLocation);
        server.route("view_driver_detail", DriverRoutes::driverDetail);
        server.route("order_view_driver", DriverRoutes::dashboard);
        server.route("account_driver_update_order_new", DriverRoutes::updateOrderNew);
        server.route("order_view_driver_heatmap", DriverRoutes::heatmap);
        server.route("account_driver_waiting_view", DriverRoutes::waiting);
        server.route("account_driver_history_view", DriverRoutes::history);
        server.route("account_driver_update_order", DriverRoutes::updateOrder);
        server.route("order_driver_take_order", DriverRoutes::takeOrder);
        server.route("order_driver_adjust_price", DriverRoutes::adjustPrice);
        server.route("order_driver_cancel_order", DriverRoutes::cancelOrder);
        server.route("account_driver_cancel", DriverRoutes::cancelDriver);
    }

    static JSONObject ok(String message, Object data) throws Exception {
        return AuthRoutes.ok(message, data);
    }

    static JSONObject no(String message) throws Exception {
        return AuthRoutes.no(message);
    }

    /** The driver account of a user, or null when the user never applied. */
    static JSONObject driverOf(StubServer.Call call, JSONObject user) {
        return call.store.find("drivers", "user_id", user.optInt("id"));
    }

    /**
     * The orders given to the driver that are neither finished (driver_done) nor cancelled or
     * rejected, as copies with the keys of the driver's order rows (Order.fromJsonAccountDriverView):
     * the customer's photo and the currency as currency_temp.
     */
    static JSONArray activeOrders(StubServer.Call call, JSONObject user) throws Exception {
        String viewUid = user.optString("view_uid");
        JSONArray given = call.store.filter("orders", o -> viewUid.equals(o.optString("driver_view_uid"))
                && o.optInt("driver_done") == 0 && o.optInt("order_status") >= 0);
        JSONArray out = new JSONArray();
        for (int i = 0; i < given.length(); i++) {
            JSONObject order = Store.copy(given.getJSONObject(i));
            JSONObject customer = call.store.find("users", "view_uid", order.optString("customer_view_uid"));
            out.put(order.put("customer_photo", customer == null ? null : customer.opt("photo"))
                    .put("currency_temp", order.opt("currency")));
        }
        return out;
    }

    private static Object courrierIcons(StubServer.Call call) throws Exception {
        String app = call.arg(0);
        return ok(null, call.store.filter("courrier_icons", row -> app.equals(row.optString("app_view_uid"))));
    }

    /** The signed-in user's driver account: {account: {driver_status, …, types: [..], order}}. */
    private static Object accountDriverView(StubServer.Call call) throws Exception {
        JSONObject user = call.user();
        JSONObject driver = driverOf(call, user);
        JSONObject account = new JSONObject().put("driver_status", 0).put("driver_order", 0);
        if (driver != null) {
            account = Store.copy(driver);
            account.remove("user_id");
            JSONArray types = new JSONArray();
            for (String type : driver.optString("driver_types").split(",")) {
                if (!type.trim().isEmpty()) types.put(Integer.parseInt(type.trim()));
            }
            account.put("types", types);
            JSONArray orders = activeOrders(call, user);
            if (orders.length() > 0) account.put("order", orders.getJSONObject(0));
        }
        JSONObject form = call.store.object("driver_settings");
        return new JSONObject().put("account", account)
                .put("driver_register_form_flag", form.optInt("driver_register_form_flag"))
                .put("driver_register_form_view_uid", form.opt("driver_register_form_view_uid"));
    }

    /** Records a driver application (or its change): plate, model and types are required. */
    private static Object driverRegister(StubServer.Call call) throws Exception {
        JSONObject user = call.user();
        String plate = call.param("driver_license_plate").trim();
        String model = call.param("driver_model").trim();
        String types = call.param("driver_types").trim();
        if (plate.isEmpty()) return no("License plate is required");
        if (model.isEmpty()) return no("Model is required");
        if (types.isEmpty()) return no("Vehicle type is required");
        JSONObject driver = driverOf(call, user);
        if (driver == null) {
            driver = call.store.insert("drivers", new JSONObject().put("user_id", user.getInt("id"))
                    .put("driver_order", 0).put("driver_date", StubServer.now()));
        }
        int status = call.param("driver_status").isEmpty() ? 1 : Integer.parseInt(call.param("driver_status"));
        // an accepted driver stays accepted when changing the details
        driver.put("driver_status", Math.max(status, driver.optInt("driver_status")))
                .put("driver_license_plate", plate).put("driver_model", model).put("driver_types", types);
        if (!call.param("driver_lat").isEmpty()) {
            driver.put("driver_lat", call.param("driver_lat")).put("driver_lng", call.param("driver_lng"));
        }
        user.put("driver", 1);
        return ok("Your driver application has been sent", Store.copy(driver));
    }

    /**
     * Keeps the driver's position; answers {result: {account: {view_uid, driver_lat, driver_lng,
     * orders (with need_order)}}, check_duration}.
     */
    private static Object updateLocation(StubServer.Call call) throws Exception {
        JSONObject user = call.user();
        JSONObject driver = driverOf(call, user);
        if (driver == null || driver.optInt("driver_status") != 2) {
            throw new StubServer.Fail("Not an accepted driver");
        }
        String lat = call.required("driver_lat");
        String lng = call.required("driver_lng");
        Double.parseDouble(lat);
        Double.parseDouble(lng);
        driver.put("driver_lat", lat).put("driver_lng", lng);
        call.store.insert("driver_locations", new JSONObject().put("user_id", user.getInt("id"))
                .put("driver_lat", lat).put("driver_lng", lng));
        JSONObject account = new JSONObject().put("view_uid", user.optString("view_uid"))
                .put("driver_lat", lat).put("driver_lng", lng);
        if ("1".equals(call.param("need_order"))) {
            account.put("orders", activeOrders(call, user));
        }
        return new JSONObject().put("result", new JSONObject().put("account", account))
                .put("check_duration", CHECK_DURATION);
    }

    /** A driver's details for an admin: {data: {view_uid, name, …, driver_*}}. */
    private static Object driverDetail(StubServer.Call call) throws Exception {
        JSONObject admin = call.user();
        if (admin.optInt("admin_status") <= 0) return no("Only an admin can see this");
        JSONObject user = call.store.find("users", "view_uid", call.required("view_uid"));
        JSONObject driver = user == null ? null : driverOf(call, user);
        if (driver == null) return no("Unknown driver");
        JSONObject data = Store.copy(driver);
        data.remove("user_id");
        for (String key : new String[]{"view_uid", "username", "name", "email", "phone", "photo"}) {
            if (user.has(key)) data.put(key, user.get(key));
        }
        return ok(null, data);
    }

    /** The signed-in user's accepted driver account; refuses anyone else. */
    static JSONObject acceptedDriver(StubServer.Call call, JSONObject user) {
        JSONObject driver = driverOf(call, user);
        if (driver == null || driver.optInt("driver_status") != 2) {
            throw new StubServer.Fail("Not an accepted driver");
        }
        return driver;
    }

    /** Whether the order looks for a driver (driver_flag 1, none assigned, not finished). */
    static boolean open(JSONObject order) {
        return order.optInt("driver_flag") == 1 && OrderRoutes.noDriver(order) && order.optInt("driver_done") == 0;
    }

    /** Orders that look for a driver (open). */
    static JSONArray openOrders(StubServer.Call call) {
        return call.store.filter("orders", DriverRoutes::open);
    }

    /**
     * Whether the order waits near the accepted driver: open, within the settings'
     * "waiting_radius" metres of the driver's last position, of a vehicle type that the driver has.
     */
    static boolean waitsFor(StubServer.Call call, JSONObject driver, JSONObject order) {
        if (driver == null || driver.optInt("driver_status") != 2 || driver.optString("driver_lat").isEmpty()
                || !open(order) || order.optString("lat").isEmpty()
                || !holds(driver, order.optInt("courrier_type"))) {
            return false;
        }
        double radius = call.store.object("driver_settings").optDouble("waiting_radius", 10000);
        return BrowseRoutes.metres(Double.parseDouble(driver.optString("driver_lat")), Double.parseDouble(driver.optString("driver_lng")),
                Double.parseDouble(order.optString("lat")), Double.parseDouble(order.optString("lng"))) <= radius;
    }

    /** Whether the driver account's driver_types ("0,1") hold the vehicle type; false for no account. */
    static boolean holds(JSONObject driver, int type) {
        return driver != null && ("," + driver.optString("driver_types") + ",").contains("," + type + ",");
    }

    /** The orders that wait near the driver (waitsFor). */
    static JSONArray waitingOrders(StubServer.Call call, JSONObject driver) {
        return call.store.filter("orders", o -> waitsFor(call, driver, o));
    }

    /**
     * The accepted drivers' points, most first, as the dashboard's list reads them (Account
     * FROM_DRIVER_POINTS): name, driver_points, the driver's (first) courrier_type and its icon.
     */
    private static JSONArray points(StubServer.Call call) throws Exception {
        List<JSONObject> rows = new ArrayList<>();
        JSONArray drivers = call.store.filter("drivers", d -> d.optInt("driver_status") == 2);
        for (int i = 0; i < drivers.length(); i++) {
            JSONObject d = drivers.getJSONObject(i);
            JSONObject user = call.store.find("users", "id", d.optInt("user_id"));
            int type = Integer.parseInt(d.optString("driver_types").split(",")[0].trim());
            JSONObject icon = call.store.find("courrier_icons", "courrier_type", type);
            rows.add(new JSONObject().put("name", user.optString("name")).put("driver_points", d.optInt("driver_points"))
                    .put("courrier_type", type).put("icon", icon == null ? null : icon.opt("icon")));
        }
        rows.sort(Comparator.comparingInt(r -> -r.optInt("driver_points")));
        return new JSONArray(rows);
    }

    /** The dashboard: {data: {account (driver, balance, points, orders), update_location_duration, …}}. */
    private static Object dashboard(StubServer.Call call) throws Exception {
        JSONObject user = call.user();
        JSONObject driver = driverOf(call, user);
        if (driver == null || driver.optInt("driver_status") != 2) return no("Not an accepted driver");
        JSONObject settings = call.store.object("driver_settings");
        JSONObject account = Store.copy(driver);
        account.remove("user_id");
        account.put("balance_total", user.optLong("balance")).put("balance_flag", settings.optInt("balance_flag"))
                .put("currency", "Rp").put("driver_points_flag", settings.optInt("driver_points_flag"))
                .put("driver_point", driver.optInt("driver_points")).put("driver_points", points(call))
                .put("driver_point_note", settings.optString("driver_point_note"))
                .put("orders", activeOrders(call, user));
        JSONObject data = new JSONObject().put("account", account)
                .put("update_location_duration", CHECK_DURATION)
                .put("highlight_message", settings.optString("highlight_message"))
                .put("guide_link", "").put("allow_qr", call.store.object("settings").optInt("allow_qr"));
        return ok(null, data);
    }

    /** Goes active (driver_order) with the active vehicle types, budget and position; not while suspended. */
    private static Object updateOrderNew(StubServer.Call call) throws Exception {
        JSONObject user = call.user();
        JSONObject driver = driverOf(call, user);
        if (driver == null || driver.optInt("driver_status") != 2) return no("Not an accepted driver");
        int order = call.param("driver_order").isEmpty() ? driver.optInt("driver_order")
                : Integer.parseInt(call.param("driver_order"));
        if (order == 1 && user.optInt("suspend_flag") == 1) {
            // a suspended driver stays inactive; the dashboard shows this message in a dialog of its own
            driver.put("driver_order", 0);
            return ok("Akun ditangguhkan sampai " + user.optString("suspend_date") + ": " + user.optString("suspend_reason"), null);
        }
        driver.put("driver_order", order);
        for (String key : new String[]{"driver_auto_accept", "driver_budget_min", "driver_budget_max"}) {
            if (!call.param(key).isEmpty()) driver.put(key, Integer.parseInt(call.param(key)));
        }
        String active = call.param("driver_types_active_flag").trim();
        driver.put("driver_types_active_flag", active.equals(",") ? "" : active);
        if (!call.param("driver_lat").isEmpty()) {
            driver.put("driver_lat", call.param("driver_lat")).put("driver_lng", call.param("driver_lng"));
        }
        JSONObject data = Store.copy(driver);
        data.remove("user_id");
        data.put("driver_orders", activeOrders(call, user));
        return ok(order == 1 ? "You are active" : "You are inactive", data);
    }

    /** The places of the orders that look for a driver: {data: {cut_limit: [{lat, lng}]}}. */
    private static Object heatmap(StubServer.Call call) throws Exception {
        acceptedDriver(call, call.user());
        JSONArray points = new JSONArray();
        JSONArray open = openOrders(call);
        for (int i = 0; i < open.length(); i++) {
            JSONObject order = open.getJSONObject(i);
            if (!order.optString("lat").isEmpty()) {
                points.put(new JSONObject().put("lat", Double.parseDouble(order.getString("lat")))
                        .put("lng", Double.parseDouble(order.getString("lng"))));
            }
        }
        return ok(null, new JSONObject().put("cut_limit", points));
    }

    /** The orders waiting near the driver: {error: false, order: [..]}. */
    private static Object waiting(StubServer.Call call) throws Exception {
        JSONObject driver = acceptedDriver(call, call.user());
        return new JSONObject().put("order", waitingOrders(call, driver));
    }

    /** The driver's finished orders, newest first: {error: false, order: [..]}. */
    private static Object history(StubServer.Call call) throws Exception {
        JSONObject user = call.user();
        acceptedDriver(call, user);
        String viewUid = user.optString("view_uid");
        JSONArray done = call.store.filter("orders", o -> viewUid.equals(o.optString("driver_view_uid"))
                && o.optInt("driver_done") == 1);
        JSONArray out = new JSONArray();
        for (int i = done.length() - 1; i >= 0; i--) {
            out.put(done.get(i));
        }
        return new JSONObject().put("order", out);
    }

    /**
     * An accepted driver takes orders or stops (driver_order) from the register screen, at the
     * position sent: {message, result: {account: {view_uid, driver_order, driver_lat, driver_lng}}}.
     */
    private static Object updateOrder(StubServer.Call call) throws Exception {
        JSONObject user = call.user();
        JSONObject driver = acceptedDriver(call, user);
        int order = Integer.parseInt(call.required("driver_order"));
        driver.put("driver_order", order);
        if (!call.param("driver_lat").isEmpty()) {
            driver.put("driver_lat", call.param("driver_lat")).put("driver_lng", call.param("driver_lng"));
        }
        JSONObject account = new JSONObject().put("view_uid", user.optString("view_uid")).put("driver_order", order)
                .put("driver_lat", driver.opt("driver_lat")).put("driver_lng", driver.opt("driver_lng"));
        return new JSONObject().put("message", order == 1 ? "You take orders now" : "You take no orders now")
                .put("result", new JSONObject().put("account", account));
    }

    /** The order of the given unique_id when the signed-in user is its driver; refuses any other. */
    private static JSONObject driversOrder(StubServer.Call call, JSONObject user) {
        JSONObject order = call.store.find("orders", "unique_id", call.required("unique_id"));
        if (order == null || !user.optString("view_uid").equals(order.optString("driver_view_uid"))) {
            throw new StubServer.Fail("Order not found");
        }
        return order;
    }

    /**
     * The signed-in active driver (accepted, driver_order 1) takes an order that looks for a driver
     * (open), as a driver search gives it to one who accepts on his own (OrderRoutes.giveToDriver):
     * it joins his active orders and leaves the waiting lists. Refused when another driver holds it
     * or it was cancelled; the order's own driver's take is answered as done. Answers {order} as
     * the detail reads it.
     */
    private static Object takeOrder(StubServer.Call call) throws Exception {
        JSONObject user = call.user();
        JSONObject order = call.store.find("orders", "unique_id", call.required("unique_id"));
        if (order == null) {
            throw new StubServer.Fail("Order not found");
        }
        boolean own = user.optString("view_uid").equals(order.optString("driver_view_uid"));
        if (!OrderRoutes.noDriver(order) && !own) {
            throw new StubServer.Fail("This order has been taken by another driver");
        }
        if (order.optInt("order_status") < 0) {
            throw new StubServer.Fail("This order has been cancelled");
        }
        if (!own) {
            if (acceptedDriver(call, user).optInt("driver_order") != 1) {
                throw new StubServer.Fail("Go active to take orders");
            }
            if (!open(order)) {
                throw new StubServer.Fail("This order no longer looks for a driver");
            }
            OrderRoutes.giveToDriver(call.store, order, user, user.optString("view_uid"));
        }
        return new JSONObject().put("order", OrderRoutes.withDriver(call.store, OrderRoutes.view(order, false)));
    }

    /**
     * The order's driver changes the price of a new order (order_status 0) that allows it
     * (driver_adjust_flag 1): "value" added (type 0) or taken off (type 1) the order's total, with
     * a note. Answers {order} as the detail reads it; an order that another driver has taken is
     * answered without "order".
     */
    private static Object adjustPrice(StubServer.Call call) throws Exception {
        JSONObject user = call.user();
        JSONObject order = call.store.find("orders", "unique_id", call.required("unique_id"));
        if (order != null && !OrderRoutes.noDriver(order)
                && !user.optString("view_uid").equals(order.optString("driver_view_uid"))) {
            return new JSONObject();
        }
        order = driversOrder(call, user);
        if (order.optInt("driver_adjust_flag") != 1 || order.optInt("order_status") != 0) {
            throw new StubServer.Fail("The price of this order can no longer be changed");
        }
        long value = Long.parseLong(call.required("value"));
        long adjust = "1".equals(call.param("type")) ? -value : value;
        long total = OrderRoutes.view(order, false).optLong("total_order");
        if (value < 0 || total + adjust < 0) {
            throw new StubServer.Fail("Invalid price");
        }
        long now = total + adjust;
        order.put("driver_adjust_price", adjust).put("driver_adjust_note", call.param("note"))
                .put("total_price", now).put("total", now);
        return new JSONObject().put("order", OrderRoutes.withDriver(call.store, OrderRoutes.view(order, false)));
    }

    /**
     * The order's driver cancels an order that lets its driver do so (driver_cancel_order "1")
     * before it is received: the order is cancelled (-3) with the driver's note, a paid order's
     * money goes back to the buyer, and it leaves the driver's active orders.
     */
    private static Object cancelOrder(StubServer.Call call) throws Exception {
        JSONObject order = driversOrder(call, call.user());
        int status = order.optInt("order_status");
        if (!"1".equals(order.optString("driver_cancel_order")) || status < 0 || status >= 4) {
            throw new StubServer.Fail("This order can no longer be cancelled");
        }
        if (order.optInt("paid") == 1) {
            JSONObject buyer = call.store.find("users", "view_uid", order.optString("customer_view_uid"));
            buyer.put("balance", buyer.optLong("balance") + order.optLong("total_price"));
            order.put("paid", 0);
        }
        order.put("order_status", -3).put("driver_cancel_note", call.param("note"));
        OrderRoutes.pushOrder(call.store, order, order.optString("driver_view_uid"), "The driver cancelled the order");
        return new JSONObject();
    }

    /**
     * A driver stops being one (the account screen's driver item, the "driver_cancel" button): the
     * account loses its driver state (users.driver 0, the drivers row's driver_status 0) and takes
     * no more orders. Answers {message}; refuses an account that is no driver.
     */
    private static Object cancelDriver(StubServer.Call call) throws Exception {
        JSONObject user = call.user();
        JSONObject driver = driverOf(call, user);
        if (driver == null || driver.optInt("driver_status") == 0) {
            throw new StubServer.Fail("You are not a driver");
        }
        driver.put("driver_status", 0).put("driver_order", 0);
        user.put("driver", 0);
        return new JSONObject().put("message", "You are no longer a driver");
    }
}
