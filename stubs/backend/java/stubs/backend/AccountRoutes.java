/*
 * Binds each account route name to a handler that reads and updates JSON rows of the stub store in
 * place, mostly the calling user's row from call.user() and the addresses, balances, orders,
 * user_points and invoices tables. Money moves on two paths: a top-up only creates an unpaid
 * order, and balanceView credits it later through settleTopups and addBalance, while a withdrawal
 * debits the balance at once. Invoices step from unpaid (0) to waiting (1) when a payment method
 * is chosen, back to 0 on cancel, and to paid (3) through paymentCheck. Refusals come three ways:
 * a thrown StubServer.Fail, a thrown StubServer.Status carrying an HTTP code and body, or a
 * returned object with success false.
 */
package stubs.backend;

import static stubs.backend.CartRoutes.uid;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Part of the backend stand-in: the account screens: the profile and its form, the
 * addresses with the province, city and district lists, the balance and its history, top-up and
 * withdrawal, the invoices, the referral and the rewards, the shopping and discussion lists, and
 * the log-out of all devices. Answers are computed from the "users" table and this area's tables.
 */
final class AccountRoutes {
    private AccountRoutes() {
    }

    /**
     * Each route name maps to one handler; the my_user_address and account_setting_shipment pairs
     * share address() and saveAddress, and differ only in the settings flag, which also saves
     * language and newsletter choice.
     */
    static void register(StubServer server) {
        server.route("account_profile_new", AccountRoutes::profile);
        server.route("account_profile_view", AccountRoutes::profileView);
        server.route("account_profile_update", AccountRoutes::profileUpdate);
        server.route("account_profile_upload_photo", AccountRoutes::uploadPhoto);
        server.route("view_province", call -> new JSONObject().put("province", call.store.table("provinces")));
        // The parent id is compared as text: optString turns a numeric province_id of 12 into
        // "12", so it still matches the "12" sent in the province parameter.
        server.route("view_city", call -> new JSONObject().put("city",
                call.store.filter("cities", row -> row.optString("province_id").equals(call.param("province")))));
        server.route("view_district", call -> new JSONObject().put("district",
                call.store.filter("districts", row -> row.optString("city_id").equals(call.param("city")))));
        server.route("my_user_address_view", call -> new JSONObject().put("user_address", address(call)));
        server.route("my_user_address_update", call -> saveAddress(call, false));
        server.route("account_setting_shipment_view", call -> new JSONObject().put("user_address", address(call)));
        server.route("account_setting_shipment_update", call -> saveAddress(call, true));
        server.route("account_check_address", AccountRoutes::checkAddress);
        server.route("logout_all", AccountRoutes::logoutAll);
        server.route("account_balance_view", AccountRoutes::balanceView);
        server.route("order_checkout_topup", AccountRoutes::topup);
        server.route("order_checkout_withdraw", AccountRoutes::withdraw);
        server.route("referral_note", AccountRoutes::referralNote);
        server.route("input_referral", AccountRoutes::inputReferral);
        server.route("list_referral", AccountRoutes::listReferral);
        server.route("account_exchange_reward", AccountRoutes::rewards);
        server.route("exchange_reward", AccountRoutes::exchangeReward);
        server.route("account_shopping_view", AccountRoutes::shopping);
        server.route("account_discussion_view", AccountRoutes::discussions);
        server.route("customer_invoice", AccountRoutes::invoice);
        server.route("app_order_payment_api_check", AccountRoutes::paymentCheck);
        server.route("account_profile", AccountRoutes::profileBalance);
    }

    /** The account screen's profile: the user and the app's account settings ("infos"). */
    private static Object profile(StubServer.Call call) throws Exception {
        JSONObject user = call.user();
        JSONObject settings = call.store.object("account_settings");
        // Copied into a local so the invoice filter lambda below can capture it.
        int userId = user.getInt("id");
        // customer_points goes through points(), which inserts a zero-point user_points row when
        // the user has none, so opening the profile can add a row; referral_flag is passed as text
        // and defaults to "0".
        JSONObject infos = new JSONObject()
                .put("balance", user.optLong("balance"))
                .put("balance_flag", settings.optInt("balance_flag"))
                .put("balance_customer_flag", settings.optInt("balance_customer_flag"))
                .put("customer_points_flag", settings.optInt("customer_points_flag"))
                .put("customer_points", points(call.store, user).optInt("points"))
                .put("need_verified_email", settings.optInt("need_verified_email"))
                .put("need_verified_phone", settings.optInt("need_verified_phone"))
                .put("referral_flag", settings.optString("referral_flag", "0"))
                .put("app_name", settings.optString("app_name"));
        // A user with no photo gets "user-<id>.png", e.g. id 7 gives "user-7.png". The driver and
        // partner flags of 1 become status 2, anything else 0. cnt_invoice_pending counts every
        // invoice not in status 3 (INVOICE_PAID), so both unpaid and waiting invoices count.
        JSONObject data = new JSONObject()
                .put("photo", user.optString("photo", "user-" + userId + ".png"))
                .put("username", user.optString("username"))
                .put("name", user.optString("name"))
                .put("phone", user.optString("phone"))
                .put("email", user.optString("email"))
                .put("bio", user.optString("bio"))
                .put("currency", settings.optString("currency"))
                .put("verified_email", user.optInt("verified_email"))
                .put("verified_phone", user.optInt("verified_phone"))
                .put("driver_status", user.optInt("driver") == 1 ? 2 : 0)
                .put("partner_status", user.optInt("partner") == 1 ? 2 : 0)
                .put("invoice_flag", settings.optInt("invoice_flag"))
                .put("cnt_invoice_pending", call.store.filter("invoices",
                        row -> row.optInt("user_id") == userId && row.optInt("order_status") != 3).length())
                .put("infos", infos);
        return AuthRoutes.ok(null, data);
    }

    /** The profile form's account. */
    private static Object profileView(StubServer.Call call) throws Exception {
        JSONObject user = call.user();
        // photo is taken with opt, so a user row without one yields null, and org.json's put with
        // a null value leaves the key out of the answer instead of writing an empty string.
        JSONObject account = new JSONObject()
                .put("view_uid", user.optString("view_uid"))
                .put("photo", user.opt("photo"))
                .put("username", user.optString("username"))
                .put("name", user.optString("name"))
                .put("bio", user.optString("bio"))
                .put("email", user.optString("email"))
                .put("phone", user.optString("phone"))
                .put("change_username", user.optInt("change_username"))
                .put("subscribe", user.optInt("subscribe"));
        return new JSONObject().put("account", account);
    }

    /**
     * Saves the name, username and phone. A new email is not taken here: the app then asks for it
     * through app_change_email, which waits for the code mailed to it.
     */
    private static Object profileUpdate(StubServer.Call call) throws Exception {
        JSONObject user = call.user();
        String name = call.required("name");
        String username = call.required("username");
        String phone = call.param("phone").trim();
        // The uniqueness check skips the caller's own row, so resubmitting the current username
        // passes.
        JSONObject other = call.store.find("users", "username", username);
        // Both refusals are thrown before any put, so a refused update leaves the user row
        // untouched.
        if (other != null && other.getInt("id") != user.getInt("id")) {
            throw new StubServer.Fail("The username " + username + " is already taken");
        }
        // A username may change once: the first change sets change_username to 1 and the next one
        // is refused; saving the same username again does not count as a change.
        if (!username.equals(user.optString("username"))) {
            if (user.optInt("change_username") > 0) {
                throw new StubServer.Fail("The username can be changed only once");
            }
            user.put("username", username).put("change_username", 1);
        }
        // Phone is optional here and may be blank after trimming; any change, including to blank,
        // clears verified_phone, while resending the same number keeps its verification.
        if (!phone.equals(user.optString("phone"))) {
            user.put("phone", phone).put("verified_phone", 0);
        }
        user.put("name", name);
        // The bio is overwritten only when the form sends the key, so a form without it leaves the
        // stored bio as it is.
        if (call.params.containsKey("bio")) {
            user.put("bio", call.param("bio"));
        }
        return new JSONObject().put("message", "Profile saved")
                .put("account", new JSONObject().put("view_uid", user.optString("view_uid")).put("name", name));
    }

    /** The photo, sent as base64 text ("image") with its extension ("image_type"). */
    private static Object uploadPhoto(StubServer.Call call) throws Exception {
        JSONObject user = call.user();
        String image = call.required("image");
        // The MIME decoder accepts base64 broken into lines; text that decodes to no bytes, such
        // as an empty string, is refused just below.
        byte[] bytes = java.util.Base64.getMimeDecoder().decode(image);
        if (bytes.length == 0) {
            throw new StubServer.Fail("The photo is empty");
        }
        // The name storeImage returns becomes the user's photo and is echoed back to the app.
        String name = OrderRoutes.storeImage(call, uid(user), bytes);
        user.put("photo", name);
        return new JSONObject().put("message", "Photo saved").put("photo", name);
    }

    //region addresses
    /**
     * The user's shipping address (one a user, in the "addresses" table that the cart reads), or
     * the user's name and phone when there is none yet.
     */
    private static JSONObject address(StubServer.Call call) throws Exception {
        JSONObject user = call.user();
        JSONObject address = CartRoutes.address(call.store, user);
        // With no saved address yet, the account's name and phone stand in for the address's
        // full_name and phone_number.
        JSONObject out = address != null ? Store.copy(address)
                : new JSONObject().put("full_name", user.optString("name")).put("phone_number", user.optString("phone"));
        // subscribe defaults to 1 and language to "in" when the user row has neither.
        return out.put("subscribe", user.optInt("subscribe", 1))
                .put("language", user.optString("language", "in"));
    }

    /**
     * Saves the address; the province, city and district must be one inside the other in the
     * stub's lists. The settings form also sends the language and the newsletter choice.
     */
    private static Object saveAddress(StubServer.Call call, boolean settings) throws Exception {
        JSONObject user = call.user();
        String name = call.required("full_name");
        String phone = call.required("phone_number");
        String street = call.required("address");
        // All three lookups and checks run before any row is written, so a refused call inserts no
        // empty address.
        JSONObject province = call.store.find("provinces", "province_id", call.param("province"));
        JSONObject city = call.store.find("cities", "city_id", call.param("city"));
        JSONObject district = call.store.find("districts", "subdistrict_id", call.param("district"));
        if (province == null) {
            throw new StubServer.Fail("Choose a province");
        }
        // The chain must nest: a city whose province_id is 6 under province 5 is refused with that
        // province's name, and likewise a district must carry its city's city_id.
        if (city == null || city.getInt("province_id") != province.getInt("province_id")) {
            throw new StubServer.Fail("Choose a city of " + province.getString("province"));
        }
        if (district == null || district.getInt("city_id") != city.getInt("city_id")) {
            throw new StubServer.Fail("Choose a district of " + city.getString("city_name"));
        }
        // One address a user: an existing row is updated in place, otherwise a row keyed by the
        // user's view uid is inserted first and filled below.
        JSONObject address = CartRoutes.address(call.store, user);
        if (address == null) {
            address = call.store.insert("addresses", new JSONObject().put("user_view_uid", uid(user)));
        }
        // Ids are stored as ints next to display names; city_name joins the city's type and name
        // with a space, the same form checkAddress answers.
        address.put("full_name", name).put("phone_number", phone).put("address", street)
                .put("province", province.getInt("province_id")).put("province_name", province.getString("province"))
                .put("city", city.getInt("city_id")).put("city_name", city.getString("type") + " " + city.getString("city_name"))
                .put("district", district.getInt("subdistrict_id")).put("district_name", district.getString("subdistrict_name"));
        if (settings) {
            // An empty language keeps the current one; subscribe becomes 1 only for exactly "1",
            // so an absent or other value unsubscribes.
            if (!call.param("language").isEmpty()) {
                user.put("language", call.param("language"));
            }
            user.put("subscribe", "1".equals(call.param("subscribe")) ? 1 : 0);
        }
        return new JSONObject().put("message", "Address saved");
    }

    /** How far (metres) from a district's centre a place still counts as in that district. */
    static final double DISTRICT_RADIUS = 20000;

    /**
     * The province, city and district of the place the phone is at (lat, lng): the district of the
     * stub's list whose centre is nearest, within DISTRICT_RADIUS; refuses a place outside them all.
     * Answers {result: {data: {address, province_id, province_name, city_id, city_name, district_id,
     * district_name}, user: {full_name, phone_number}}}, the name and phone being the address's (or
     * the account's) and the street the one the phone found for the place (or the saved one).
     */
    private static Object checkAddress(StubServer.Call call) throws Exception {
        JSONObject user = call.user();
        double lat;
        double lng;
        // Coordinates that are not numbers answer "Unknown location" instead of a parse error.
        try {
            lat = Double.parseDouble(call.required("lat"));
            lng = Double.parseDouble(call.required("lng"));
        } catch (NumberFormatException e) {
            throw new StubServer.Fail("Unknown location");
        }
        JSONObject district = null;
        // Starting the best distance at DISTRICT_RADIUS means only centres within 20000 m can win;
        // with centres at 5 km and 12 km the 5 km district wins, and with all beyond 20 km
        // district stays null and the place is refused. Using <= lets a later district at an equal
        // distance replace an earlier one.
        double nearest = DISTRICT_RADIUS;
        JSONArray districts = call.store.table("districts");
        for (int i = 0; i < districts.length(); i++) {
            JSONObject d = districts.getJSONObject(i);
            // Districts with no lat have no centre to measure from and are passed over.
            if (d.optString("lat").isEmpty()) {
                continue;
            }
            // Centres are stored as text and parsed here; BrowseRoutes.metres gives the distance
            // in metres.
            double m = BrowseRoutes.metres(lat, lng, Double.parseDouble(d.getString("lat")), Double.parseDouble(d.getString("lng")));
            if (m <= nearest) {
                nearest = m;
                district = d;
            }
        }
        if (district == null) {
            throw new StubServer.Fail("We do not deliver to your location yet");
        }
        // City and province are found by walking up from the chosen district's city_id and then
        // the city's province_id.
        JSONObject city = call.store.find("cities", "city_id", district.getInt("city_id"));
        JSONObject province = call.store.find("provinces", "province_id", city.getInt("province_id"));
        JSONObject saved = CartRoutes.address(call.store, user);
        String street = call.param("address").trim();
        // The street is the one sent, else the saved address's, else null, which put leaves out of
        // data altogether.
        JSONObject data = new JSONObject()
                .put("address", !street.isEmpty() ? street : saved != null ? saved.opt("address") : null)
                .put("province_id", province.getInt("province_id")).put("province_name", province.getString("province"))
                .put("city_id", city.getInt("city_id")).put("city_name", city.getString("type") + " " + city.getString("city_name"))
                .put("district_id", district.getInt("subdistrict_id")).put("district_name", district.getString("subdistrict_name"));
        // Name and phone come from the saved address when there is one, otherwise from the
        // account.
        JSONObject person = new JSONObject()
                .put("full_name", saved != null ? saved.optString("full_name") : user.optString("name"))
                .put("phone_number", saved != null ? saved.optString("phone_number") : user.optString("phone"));
        return new JSONObject().put("result", new JSONObject().put("data", data).put("user", person));
    }

    private static Object logoutAll(StubServer.Call call) throws Exception {
        JSONObject user = call.user();
        int id = user.getInt("id");
        // every device's session ends: the tokens are replaced, so the old ones no longer sign in
        user.put("token", "token-" + user.optString("username") + "-" + call.store.newId())
                .put("bearer", "bearer-" + user.optString("username") + "-" + call.store.newId());
        // The log-out is also recorded in the logouts table with the calling app's appuid and all
        // set to 1.
        call.store.insert("logouts", new JSONObject().put("user_id", id).put("all", 1)
                .put("appuid", call.param("appuid")));
        return new JSONObject().put("message", "Logged out of every device");
    }
    //endregion

    //region balance
    static void addBalance(Store store, JSONObject user, long amount, int category, String note) throws Exception {
        // amount is signed: a withdrawal passes a negative value. The user's balance changes and a
        // history row is appended with the current time; in this file category 1 marks credits
        // (top-ups, rewards) and 2 withdrawals.
        user.put("balance", user.optLong("balance") + amount);
        store.insert("balances", new JSONObject().put("user_id", user.getInt("id")).put("amount", amount)
                .put("category", category).put("note", note).put("currency", "Rp")
                .put("creation_date", StubServer.now()));
    }

    /** Top-ups whose order was paid since: the balance follows them once. */
    private static void settleTopups(Store store, JSONObject user) throws Exception {
        // Only paid top-ups not yet settled qualify; setting settled to 1 before crediting means a
        // top-up of 50000 adds 50000 on the first view after payment and is skipped on every later
        // view.
        JSONArray paid = store.filter("orders", row -> uid(user).equals(row.optString("customer_view_uid"))
                && row.optLong("balance_topup") > 0 && row.optInt("paid") == 1 && row.optInt("settled") == 0);
        for (int i = 0; i < paid.length(); i++) {
            JSONObject order = paid.getJSONObject(i);
            order.put("settled", 1);
            addBalance(store, user, order.getLong("balance_topup"), 1, "Top up " + order.getString("order_no"));
        }
    }

    private static Object balanceView(StubServer.Call call) throws Exception {
        JSONObject user = call.user();
        // Settling first makes both the history and balance_total below include top-ups paid since
        // the last view.
        settleTopups(call.store, user);
        JSONObject settings = call.store.object("account_settings");
        int id = user.getInt("id");
        JSONArray rows = call.store.filter("balances", row -> row.optInt("user_id") == id);
        JSONArray history = new JSONArray();
        // kept as StubServer.now() writes them; the balance screen reads its dates as dd-MM-yy HH:mm
        java.time.format.DateTimeFormatter kept = java.time.format.DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
        java.time.format.DateTimeFormatter shown = java.time.format.DateTimeFormatter.ofPattern("dd-MM-yy HH:mm");
        // Walks the filtered rows from the end to reverse their order. The stored pattern must
        // match each row's creation_date or parse throws; the shown form drops the seconds and
        // keeps two year digits.
        for (int i = rows.length() - 1; i >= 0; i--) {
            JSONObject row = rows.getJSONObject(i);
            // The date is rewritten on a copy, so the stored row keeps its full timestamp for the
            // next view.
            history.put(Store.copy(row).put("creation_date",
                    java.time.LocalDateTime.parse(row.getString("creation_date"), kept).format(shown)));
        }
        JSONObject profile = new JSONObject().put("view_uid", uid(user))
                .put("username", user.optString("username")).put("name", user.optString("name"))
                .put("email", user.optString("email")).put("phone", user.optString("phone"))
                .put("balance_flag", settings.optInt("balance_flag"))
                .put("balance_total", user.optLong("balance")).put("currency", "Rp")
                .put("app_name", settings.optString("app_name")).put("app_icon", "app-kiospasjambi.png");
        return new JSONObject().put("balance", history).put("profile", profile);
    }

    /** The order categories of a top-up and a withdrawal, as the app reads them (Order.CATEGORY_TOPUP, CATEGORY_WITHDRAW). */
    static final int TOPUP = 4, WITHDRAW = 5;

    /**
     * One new id gives both unique_id "ord-<n>" and the order number from OrderRoutes.orderNo(n);
     * the order has no lines and its subtotal and total both equal the amount.
     */
    private static JSONObject balanceOrder(StubServer.Call call, JSONObject user, int category, long value) throws Exception {
        int n = call.store.newId();
        return call.store.insert("orders", new JSONObject().put("unique_id", "ord-" + n).put("order_no", OrderRoutes.orderNo(n))
                .put("category", category).put("customer_view_uid", uid(user))
                .put("customer_name", user.optString("name")).put("customer_username", user.optString("username"))
                .put("supplier_name", call.store.object("account_settings").optString("app_name"))
                .put("supplier_icon", "app-kiospasjambi.png").put("currency", "Rp")
                .put("lines", new JSONArray()).put("subtotal", value).put("total_price", value)
                .put("creation_date", StubServer.now()));
    }

    /** The amount ("value") of a top-up or a withdrawal; more than 0. */
    private static long amount(StubServer.Call call) {
        // Zero and negative amounts, such as "0" or "-5", are refused.
        long value = Long.parseLong(call.required("value"));
        if (value <= 0) {
            throw new StubServer.Fail("The amount must be more than 0");
        }
        return value;
    }

    /** A top-up is an order waiting for its payment; the balance follows once it is paid. */
    private static Object topup(StubServer.Call call) throws Exception {
        JSONObject user = call.user();
        long value = amount(call);
        // The balance is not touched here: balance_topup marks the order for settleTopups, which
        // credits it on a balance view once paid is 1.
        JSONObject order = balanceOrder(call, user, TOPUP, value).put("order_status", 1).put("paid", 0)
                .put("balance_topup", value).put("payment_text", "Pay now");
        return new JSONObject().put("order_unique_id", order.getString("unique_id"));
    }

    /** A withdrawal takes the amount off the balance at once (it is then paid out by the app). */
    private static Object withdraw(StubServer.Call call) throws Exception {
        JSONObject user = call.user();
        long value = amount(call);
        // Only an amount above the balance is refused, so withdrawing all of a 100000 balance
        // leaves 0.
        if (value > user.optLong("balance")) {
            throw new StubServer.Fail("The balance is not enough");
        }
        JSONObject order = balanceOrder(call, user, WITHDRAW, value).put("order_status", 0).put("paid", 1)
                .put("balance_withdraw", value).put("note", call.param("note"));
        // The debit is immediate, under category 2, with the order number in its note, and the
        // order is created already marked paid.
        addBalance(call.store, user, -value, 2, "Withdraw " + order.getString("order_no"));
        return new JSONObject().put("order_unique_id", order.getString("unique_id"));
    }
    //endregion

    //region referral and rewards
    private static Object referralNote(StubServer.Call call) throws Exception {
        JSONObject user = call.user();
        JSONObject settings = call.store.object("account_settings");
        // referral_used turns to 1 once inputReferral has stored referred_by for this user.
        return AuthRoutes.ok(null, new JSONObject()
                .put("message", settings.optString("referral_message"))
                .put("term_and_condition", settings.optString("referral_term_and_condition"))
                .put("term", settings.optString("referral_term"))
                .put("condition", settings.optString("referral_condition"))
                .put("referral_used", user.has("referred_by") ? 1 : 0)
                .put("referral_url", "https://kiospasjambi.example/r/" + user.optString("username")));
    }

    /** A referral code is the username of the user who invited; refusals come as HTTP 422. */
    private static Object inputReferral(StubServer.Call call) throws Exception {
        JSONObject user = call.user();
        String code = call.param("referral").trim();
        // An empty code skips the lookup and is refused as unknown; the three checks run in order,
        // so an unknown code is reported before a self-referral or a second use.
        JSONObject referrer = code.isEmpty() ? null : call.store.find("users", "username", code);
        String refused = null;
        if (referrer == null) {
            refused = "Unknown referral code " + code;
        } else if (referrer.getInt("id") == user.getInt("id")) {
            refused = "You can't use your own referral code";
        } else if (user.has("referred_by")) {
            refused = "A referral code was already used";
        }
        if (refused != null) {
            throw new StubServer.Status(422, new JSONObject().put("success", false).put("message", refused));
        }
        // The new user is linked to the referrer, and only the referrer gains the referral_points
        // bonus; points() creates the referrer's row first when missing.
        user.put("referred_by", referrer.getInt("id"));
        int bonus = call.store.object("account_settings").optInt("referral_points");
        JSONObject referrerPoints = points(call.store, referrer);
        referrerPoints.put("points", referrerPoints.optInt("points") + bonus);
        return AuthRoutes.ok(null, "Referral code of " + referrer.optString("name") + " saved");
    }

    private static Object listReferral(StubServer.Call call) throws Exception {
        JSONObject user = call.user();
        int id = user.getInt("id");
        // Lists the users whose referred_by is this user's id, as set by inputReferral.
        JSONArray rows = call.store.filter("users", row -> row.optInt("referred_by") == id);
        JSONArray out = new JSONArray();
        for (int i = 0; i < rows.length(); i++) {
            JSONObject row = rows.getJSONObject(i);
            out.put(new JSONObject().put("view_uid", uid(row)).put("username", row.optString("username"))
                    .put("name", row.optString("name")).put("photo", row.opt("photo"))
                    .put("referral_commision_custom_app", row.optInt("referral_commision_custom_app")));
        }
        return AuthRoutes.ok(null, out);
    }

    /** The user's reward points (table "user_points", one row a user). */
    static JSONObject points(Store store, JSONObject user) throws Exception {
        // Get-or-create: a user with no row gets one with 0 points, so readers such as profile and
        // referralNote also create it.
        JSONObject row = store.find("user_points", "user_id", user.getInt("id"));
        return row != null ? row : store.insert("user_points", new JSONObject().put("user_id", user.getInt("id")).put("points", 0));
    }

    private static Object rewards(StubServer.Call call) throws Exception {
        call.user();
        return AuthRoutes.ok(null, call.store.table("rewards"));
    }

    /** Exchanges the user's points for a reward, paid into the balance. */
    private static Object exchangeReward(StubServer.Call call) throws Exception {
        JSONObject user = call.user();
        // The reward is picked by the first path argument; an unknown one is answered through
        // AuthRoutes.no rather than thrown.
        JSONObject reward = call.store.find("rewards", "unique_id", call.arg(0));
        if (reward == null) {
            return AuthRoutes.no("Unknown reward");
        }
        int points = reward.getInt("points");
        JSONObject own = points(call.store, user);
        // Needs at least the reward's cost: with 80 points a 100-point reward is refused, with 150
        // points 50 remain and the reward's amount is credited to the balance as category 1.
        if (own.optInt("points") < points) {
            return AuthRoutes.no("Not enough points: " + points + " are needed");
        }
        own.put("points", own.optInt("points") - points);
        addBalance(call.store, user, reward.getLong("reward"), 1, "Reward for " + points + " points");
        // Each exchange is logged in reward_exchanges with the reward's unique_id and time.
        call.store.insert("reward_exchanges", new JSONObject().put("user_id", user.getInt("id"))
                .put("unique_id", reward.getString("unique_id")).put("creation_date", StubServer.now()));
        return AuthRoutes.ok("Exchanged " + points + " points", null);
    }
    //endregion

    //region shopping and discussions
    private static Object shopping(StubServer.Call call) throws Exception {
        JSONObject user = call.user();
        // Every order carrying the user's view uid is listed, so top-ups and withdrawals appear
        // too, in reverse of the filtered order.
        JSONArray rows = call.store.filter("orders", row -> uid(user).equals(row.optString("customer_view_uid")));
        JSONArray out = new JSONArray();
        for (int i = rows.length() - 1; i >= 0; i--) {
            JSONObject row = rows.getJSONObject(i);
            JSONObject order = new JSONObject();
            for (String key : new String[]{"unique_id", "creation_date", "order_no", "order_status",
                    "supplier_icon", "supplier_name", "category", "payment_text"}) {
                // Only these keys are copied; a key the order lacks gives null from opt and is
                // left out of the entry.
                order.put(key, row.opt(key));
            }
            out.put(order);
        }
        // allow_qr is read from the "settings" object, not from account_settings.
        return new JSONObject().put("order", out).put("allow_qr", call.store.object("settings").optInt("allow_qr"));
    }

    /** The user's own questions and answers, with the item each belongs to. */
    private static Object discussions(StubServer.Call call) throws Exception {
        JSONObject user = call.user();
        int id = user.getInt("id");
        JSONArray rows = call.store.filter("discussions", row -> row.optInt("user_id") == id);
        JSONArray out = new JSONArray();
        for (int i = rows.length() - 1; i >= 0; i--) {
            JSONObject row = rows.getJSONObject(i);
            // When the item is gone, list_title and list_image are null and put leaves them out;
            // name falls back to the user's name and photo to an empty string.
            JSONObject item = call.store.find("items", "view_uid", row.optString("item_view_uid"));
            out.put(new JSONObject().put("view_uid", row.optString("view_uid"))
                    .put("photo", row.optString("photo", "")).put("name", row.optString("name", user.optString("name")))
                    .put("comment", row.opt("comment")).put("type", row.optInt("type"))
                    .put("creation_date", row.opt("creation_date"))
                    .put("list_view_uid", row.optString("item_view_uid"))
                    .put("list_title", item == null ? null : item.opt("title"))
                    .put("list_image", item == null ? null : item.opt("image")));
        }
        return new JSONObject().put("discussion", out);
    }
    //endregion

    //region invoices
    static final int INVOICE_UNPAID = 0;
    /**
     * Status 2 has no constant here; invoiceStatusText shows any status other than 1 and 3 as
     * "Unpaid".
     */
    static final int INVOICE_WAITING_PAYMENT = 1;
    static final int INVOICE_PAID = 3;

    private static String invoiceStatusText(int status) {
        return status == INVOICE_PAID ? "Paid" : status == INVOICE_WAITING_PAYMENT ? "Waiting for payment" : "Unpaid";
    }

    private static JSONObject ownInvoice(StubServer.Call call, JSONObject user) throws Exception {
        // An unknown invoice and another user's invoice both answer the same 404, so the two cases
        // look alike to the caller.
        JSONObject invoice = call.store.find("invoices", "unique_id", call.arg(0));
        if (invoice == null || invoice.optInt("user_id") != user.getInt("id")) {
            throw new StubServer.Status(404, new JSONObject().put("success", false).put("message", "Invoice not found"));
        }
        return invoice;
    }

    /**
     * The fee counts once a method is chosen: total 100000 with admin_fee 4000 gives 104000 while
     * waiting or paid, but 100000 when unpaid. JSONObject.NULL keeps payment_code present as null,
     * unlike a put of plain null.
     */
    private static JSONObject invoiceView(JSONObject invoice) throws Exception {
        JSONObject out = Store.copy(invoice);
        int status = invoice.optInt("order_status");
        out.put("status_text", invoiceStatusText(status))
                .put("total_payment", invoice.optLong("total") + (status == INVOICE_UNPAID ? 0 : invoice.optInt("admin_fee")));
        if (status == INVOICE_UNPAID) {
            out.put("payment_code", JSONObject.NULL);
        }
        return out;
    }

    /**
     * customer_invoice: the list (GET, ?search=), one invoice (GET /uid), its payment (GET
     * /uid/payment-detail), its checkout (GET /uid/checkout), choosing the payment (POST
     * /uid/payment) and cancelling the payment (POST /uid/cancel).
     */
    private static Object invoice(StubServer.Call call) throws Exception {
        JSONObject user = call.user();
        int id = user.getInt("id");
        // With no path argument the call is the list; a search of "null" is treated like no
        // search, otherwise title or invoice_no must contain it, case ignored.
        if (call.arg(0).isEmpty()) {
            String search = call.param("search").trim().toLowerCase(java.util.Locale.ROOT);
            JSONArray mine = call.store.filter("invoices", row -> row.optInt("user_id") == id
                    && (search.isEmpty() || search.equals("null")
                    || row.optString("title").toLowerCase(java.util.Locale.ROOT).contains(search)
                    || row.optString("invoice_no").toLowerCase(java.util.Locale.ROOT).contains(search)));
            JSONArray pending = new JSONArray();
            JSONArray all = new JSONArray();
            for (int i = 0; i < mine.length(); i++) {
                JSONObject row = invoiceView(mine.getJSONObject(i));
                // pending holds every matching invoice not yet paid, including waiting ones, and
                // all holds every matching invoice.
                if (row.optInt("order_status") != INVOICE_PAID) {
                    pending.put(row);
                }
                all.put(row);
            }
            return AuthRoutes.ok(null, new JSONObject().put("pending_invoices", pending).put("invoices", all));
        }
        // Every path with an invoice uid goes through the ownership check first.
        JSONObject invoice = ownInvoice(call, user);
        String what = call.arg(1);
        if ("POST".equals(call.method) && "cancel".equals(what)) {
            // Only a waiting invoice can be cancelled; cancelling clears method, name and fee and
            // returns it to unpaid.
            if (invoice.optInt("order_status") != INVOICE_WAITING_PAYMENT) {
                throw new StubServer.Status(422, new JSONObject().put("success", false)
                        .put("message", "There is no payment to cancel"));
            }
            invoice.put("order_status", INVOICE_UNPAID).put("payment_method", 0).put("payment_name", JSONObject.NULL)
                    .put("admin_fee", 0).put("last_update_date", StubServer.now());
            return AuthRoutes.ok("The payment of " + invoice.getString("invoice_no") + " was cancelled", null);
        }
        if ("POST".equals(call.method) && "payment".equals(what)) {
            JSONObject method = call.store.find("payment_methods", "payment_method", call.param("payment_method"));
            // An unknown method is answered as success false with a nested error_message object,
            // not as a thrown status.
            if (method == null) {
                return new JSONObject().put("success", false)
                        .put("message", new JSONObject().put("error_message", "Choose a payment method"));
            }
            // Choosing a method sets the invoice waiting with that method's fee and a payment code
            // "8808" followed by a new store id.
            invoice.put("order_status", INVOICE_WAITING_PAYMENT).put("payment_method", method.getInt("payment_method"))
                    .put("payment_name", method.optString("payment_name")).put("admin_fee", method.optInt("admin_fee"))
                    .put("payment_code", "8808" + call.store.newId()).put("last_update_date", StubServer.now());
            return AuthRoutes.ok(null, new JSONObject().put("payment_method", method.getInt("payment_method")));
        }
        // GET of the invoice, its payment detail and its checkout all start from the same view;
        // the checkout only previews a method and saves nothing.
        JSONObject out = invoiceView(invoice);
        if ("checkout".equals(what)) {
            // the checkout shows the payment method being chosen, with its fee
            JSONObject method = call.store.find("payment_methods", "payment_method", call.param("payment_method"));
            // An unknown or missing method in checkout leaves the plain view, with the invoice's
            // own fee rules.
            if (method != null) {
                out.put("payment_method", method.getInt("payment_method")).put("payment_name", method.optString("payment_name"))
                        .put("admin_fee", method.optInt("admin_fee"))
                        .put("total_payment", invoice.optLong("total") + method.optInt("admin_fee"));
            }
        }
        return AuthRoutes.ok(null, out);
    }

    /**
     * The payment gateway's check of an invoice (type 1): the stand-in gateway has received the
     * payment of an invoice that waits for it, which is then paid.
     */
    private static Object paymentCheck(StubServer.Call call) throws Exception {
        JSONObject user = call.user();
        JSONObject invoice = call.store.find("invoices", "unique_id", call.required("unique_id"));
        // Refusals here are returned as success false with error_msg rather than thrown.
        if (invoice == null || invoice.optInt("user_id") != user.getInt("id")) {
            return new JSONObject().put("success", false).put("error_msg", "Invoice not found");
        }
        if (invoice.optInt("order_status") != INVOICE_WAITING_PAYMENT) {
            return new JSONObject().put("success", false).put("error_msg", "The invoice does not wait for a payment");
        }
        // Only a waiting invoice becomes paid, stamping both paid_date and last_update_date.
        invoice.put("order_status", INVOICE_PAID).put("paid_date", StubServer.now()).put("last_update_date", StubServer.now());
        return new JSONObject().put("success", true).put("data", "Payment of " + invoice.getString("invoice_no") + " received");
    }
    //endregion

    /**
     * The profile that the calls to action read (balance dialogs, driver and partner screens):
     * {profile: {…, balance_total, driver_status from the drivers row, partner_status}}.
     */
    private static Object profileBalance(StubServer.Call call) throws Exception {
        JSONObject user = call.user();
        JSONObject settings = call.store.object("account_settings");
        // Unlike profile(), driver_status here is the drivers row's own status (0 when
        // DriverRoutes.driverOf finds none), and points is sent as text.
        JSONObject driver = DriverRoutes.driverOf(call, user);
        JSONObject profile = new JSONObject().put("view_uid", user.optString("view_uid"))
                .put("username", user.optString("username")).put("name", user.optString("name"))
                .put("phone", user.optString("phone")).put("email", user.optString("email"))
                .put("balance_flag", settings.optInt("balance_flag")).put("balance_total", user.optLong("balance"))
                .put("currency", settings.optString("currency")).put("app_name", settings.optString("app_name"))
                .put("driver_status", driver == null ? 0 : driver.optInt("driver_status"))
                .put("partner_status", AdminRoutes.partnerStatus(user))
                .put("points", String.valueOf(points(call.store, user).optInt("points")));
        return new JSONObject().put("profile", profile);
    }
}
