/*
 * Registers route handlers on StubServer that read each call's arguments, parameters and signed-in
 * user and read or change rows of the shared Store. A form is looked up by view_uid first and then
 * by unique_id. A submission checks each required line, where a type-8 line answered "0" counts as
 * empty, and refuses any sent key not among the kept answers before insertSubmit stores the row.
 * The admin list and report routes answer notAdmin's refusal object, while the upload and balance
 * routes throw Fail instead. The balance report sums the user_id-0 movements and every user's
 * balance, sorts movements by their creation_date strings, newest first, and cuts pages of
 * BALANCE_PER_PAGE, failing past the last page. A broadcast walks the users, skips admins and
 * those outside the type, city or courier, and sends each remaining user a message through
 * MessageRoutes.insert.
 */
package stubs.backend;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.Base64;
import java.util.Iterator;

/**
 * Part of the backend stand-in: the app's forms (answering one, its stored files, the admin's
 * forms, reports and submissions), the app's balance report and the broadcast to its users.
 *
 * Table "forms": {unique_id, view_uid, name, description, form_mode, lines: [{unique_id, label,
 * hint, type 0-11, required, params, seq}]}. Table "form_submits": {_id, form_unique_id,
 * user_view_uid, data: {label: answer}, creation_date, partner_flag, driver_flag,
 * order_unique_id, order_order_no}. Balance movements: the shared table "balances" ({user_id,
 * amount, category, note, currency, creation_date}); user_id 0 is the app's own account.
 * Table "broadcasts": {view_uid, type (0 all, 1 drivers, 2 customers, 3 partners), content,
 * format (0 text, 1 image), city and courier (as sent, "" when none), recipients}. Each broadcast
 * is also a message from the app to each recipient (table "messages", see MessageRoutes), only to
 * those whose address is in the city and, for drivers, whose driver_types hold the courier.
 *
 * This file's "server_storage_form" route replaces FileRoutes' one (registered after it): POST
 * stores an uploaded form file, GET serves it back.
 */
final class FormRoutes {
    private FormRoutes() {
    }

    static final int BALANCE_PER_PAGE = 5;

    static void register(StubServer server) {
        server.route("admin_form", call -> {
            JSONObject form = form(call.store, call.arg(0));
            if (form == null) {
                throw new StubServer.Status(404, new JSONObject().put("success", false).put("message", "Form not found"));
            }
            return new JSONObject().put("success", true).put("message", "").put("data", shown(form));
        });
        server.route("admin_form_submit", call -> {
            if (call.method.equals("GET")) {
                JSONObject user = call.user();
                JSONObject submit = call.store.find("form_submits", "_id", call.arg(0));
                if (submit == null || (!user.optString("view_uid").equals(submit.optString("user_view_uid"))
                        && user.optInt("admin_status") <= 0)) {
                    return new JSONObject().put("success", false).put("message", "Answers not found");
                }
                return new JSONObject().put("success", true).put("data", report(call.store, submit));
            }
            return submit(call);
        });
        server.route("server_storage_form", call -> {
            if (call.method.equals("GET")) {
                byte[] stored = call.store.file("form/" + call.arg(0));
                return stored != null ? stored : FileRoutes.blank(call.arg(0));
            }
            call.user();
            byte[] data = decoded(call.required("file"), "The file could not be read");
            if (form(call.store, call.param("form_view_uid")) == null) {
                throw new StubServer.Fail("Form not found");
            }
            String name = call.store.newId() + "_" + call.param("file_name").replaceAll("[^A-Za-z0-9._-]", "_");
            call.store.putFile("form/" + name, data);
            return new JSONObject().put("file_name", name);
        });
        server.route("my_form_admin", call -> {
            JSONObject refused = notAdmin(call);
            if (refused != null) {
                return refused;
            }
            if (!call.arg(0).isEmpty()) {
                JSONObject form = form(call.store, call.arg(0));
                if (form == null) {
                    return new JSONObject().put("success", false).put("message", "Form not found");
                }
                return new JSONObject().put("success", true).put("data", shown(form));
            }
            return new JSONObject().put("success", true).put("data", formList(call.store));
        });
        server.route("my_app_form_admin", call -> {
            JSONObject refused = notAdmin(call);
            if (refused != null) {
                return refused;
            }
            return new JSONObject().put("success", true).put("data", formList(call.store));
        });
        server.route("my_form_report", call -> {
            JSONObject refused = notAdmin(call);
            if (refused != null) {
                return refused;
            }
            JSONObject form = form(call.store, call.param("unique_id"));
            if (form == null) {
                return new JSONObject().put("success", false).put("message", "Form not found");
            }
            boolean orders = "order".equals(call.param("type"));
            String formId = form.optString("unique_id");
            JSONArray rows = call.store.filter("form_submits", row -> formId.equals(row.optString("form_unique_id"))
                    && (!orders || !row.optString("order_unique_id").isEmpty()));
            JSONArray data = new JSONArray();
            for (int i = rows.length() - 1; i >= 0; i--) {
                data.put(report(call.store, rows.getJSONObject(i)));
            }
            return new JSONObject().put("success", true).put("data", data);
        });
        server.route("my_form_submit_view", call -> {
            JSONObject refused = notAdmin(call);
            if (refused != null) {
                return refused;
            }
            JSONObject submit = call.store.find("form_submits", "_id", call.arg(0));
            if (submit == null) {
                return new JSONObject().put("success", false).put("message", "Answers not found");
            }
            return new JSONObject().put("success", true).put("data", report(call.store, submit));
        });
        server.route("my_app_view_balance_report", call -> balanceReport(call, 1));
        server.route("my_app_view_balance_report_transaction", call ->
                balanceReport(call, StubServer.parseInt(call.param("currentPage"), 0) + 1));
        server.route("message_conversation_upload_broadcast_image", call -> {
            MessageRoutes.admin(call);
            byte[] data = decoded(call.required("image"), "The image could not be read");
            String ext = call.param("image_type").isEmpty() ? "jpg" : call.param("image_type");
            String name = "broadcast_" + call.store.newId() + "." + ext;
            return new JSONObject().put("message", MessageRoutes.messageFile(call.store, name, data));
        });
        server.route("app_broadcast", call -> {
            JSONObject user = call.userOrNull();
            if (user == null || user.optInt("admin_status") <= 0) {
                return new JSONObject().put("success", false).put("message", "Only the app's admins can do this");
            }
            String content = call.param("content");
            if (content.trim().isEmpty()) {
                return new JSONObject().put("success", false).put("message", "The message is empty");
            }
            int type = StubServer.parseInt(call.param("type"), 0);
            int format = StubServer.parseInt(call.param("format"), 0);
            int city = StubServer.parseInt(call.param("city"), 0);
            int kind = StubServer.parseInt(call.param("courier"), -1);
            JSONArray users = call.store.table("users");
            int recipients = 0;
            for (int i = 0; i < users.length(); i++) {
                JSONObject to = users.getJSONObject(i);
                boolean driver = to.optInt("driver") == 1;
                boolean partner = to.optInt("partner") == 1;
                boolean wanted = type == 0 || (type == 1 && driver) || (type == 3 && partner)
                        || (type == 2 && !driver && !partner);
                JSONObject address = CartRoutes.address(call.store, to);
                if (!wanted || to.optInt("admin_status") > 0 || (city > 0 && (address == null || address.optInt("city") != city))
                        || (driver && kind >= 0 && !DriverRoutes.holds(DriverRoutes.driverOf(call, to), kind))) {
                    continue;
                }
                MessageRoutes.insert(call, new String[]{"1", MessageRoutes.APP_UID},
                        MessageRoutes.userParty(to), format == 1 ? 1 : 0, content);
                recipients++;
            }
            call.store.insert("broadcasts", new JSONObject().put("view_uid", "broadcast-" + call.store.newId())
                    .put("type", type).put("format", format).put("content", content)
                    .put("city", call.param("city")).put("courier", call.param("courier"))
                    .put("recipients", recipients).put("creation_date", StubServer.now()));
            return new JSONObject().put("success", true).put("message", "Sent to " + recipients + " users");
        });
    }

    /** Base64 text as bytes; refused with the message when it can't be read. */
    private static byte[] decoded(String text, String unreadable) {
        try {
            return Base64.getMimeDecoder().decode(text);
        } catch (IllegalArgumentException e) {
            throw new StubServer.Fail(unreadable);
        }
    }

    /** The refusal that the admin screens read (success/message) when the caller is not an admin; null for an admin. */
    static JSONObject notAdmin(StubServer.Call call) throws Exception {
        JSONObject user = call.userOrNull();
        if (user == null || user.optInt("admin_status") <= 0) {
            return PartnerRoutes.refused("Only the app's admins can do this");
        }
        return null;
    }

    static JSONObject form(Store store, String id) {
        if (id == null || id.isEmpty()) {
            return null;
        }
        JSONObject form = store.find("forms", "view_uid", id);
        return form != null ? form : store.find("forms", "unique_id", id);
    }

    static JSONObject shown(JSONObject form) throws Exception {
        JSONObject out = Store.copy(form);
        JSONArray lines = form.optJSONArray("lines");
        JSONArray shownLines = new JSONArray();
        for (int i = 0; lines != null && i < lines.length(); i++) {
            JSONObject line = Store.copy(lines.getJSONObject(i));
            line.put("view_uid", line.optString("unique_id"));
            line.put("form_unique_id", form.optString("unique_id"));
            line.put("seq", i + 1);
            shownLines.put(line);
        }
        out.put("lines", shownLines);
        return out;
    }

    static JSONArray formList(Store store) throws Exception {
        JSONArray forms = store.table("forms");
        JSONArray out = new JSONArray();
        for (int i = 0; i < forms.length(); i++) {
            JSONObject form = forms.getJSONObject(i);
            String id = form.optString("unique_id");
            out.put(new JSONObject().put("unique_id", id).put("view_uid", form.optString("view_uid"))
                    .put("name", form.optString("name")).put("description", form.optString("description"))
                    .put("respondent", store.filter("form_submits", row -> id.equals(row.optString("form_unique_id"))).length()));
        }
        return out;
    }

    static JSONObject submit(StubServer.Call call) throws Exception {
        JSONObject user = call.userOrNull();
        if (user == null) {
            return new JSONObject().put("success", false).put("message", "Please log in");
        }
        JSONObject form = form(call.store, call.param("form_view_uid"));
        if (form == null) {
            return new JSONObject().put("success", false).put("message", "Form not found");
        }
        JSONObject data;
        try {
            data = new JSONObject(call.param("form_data"));
        } catch (org.json.JSONException e) {
            return new JSONObject().put("success", false).put("message", "The answers could not be read");
        }
        JSONArray lines = form.optJSONArray("lines");
        JSONObject answers = new JSONObject();
        for (int i = 0; lines != null && i < lines.length(); i++) {
            JSONObject line = lines.getJSONObject(i);
            String label = line.optString("label");
            String value = data.optString(label, "").trim();
            boolean empty = value.isEmpty() || (line.optInt("type") == 8 && value.equals("0"));
            if (line.optInt("required") == 1 && empty) {
                return new JSONObject().put("success", false).put("message", label + " is required");
            }
            if (!value.isEmpty()) {
                answers.put(label, value);
            }
        }
        for (Iterator<String> keys = data.keys(); keys.hasNext(); ) {
            String key = keys.next();
            if (!answers.has(key)) {
                return new JSONObject().put("success", false).put("message", "Unknown question " + key);
            }
        }
        insertSubmit(call.store, form, user, answers)
                .put("partner_flag", "1".equals(call.param("partner_flag")) ? 1 : 0)
                .put("driver_flag", "1".equals(call.param("driver_flag")) ? 1 : 0);
        return new JSONObject().put("success", true).put("message", "Thank you, your answers were sent");
    }

    /** Keeps the user's answers to the form, now, as a row of "form_submits" (which it returns). */
    static JSONObject insertSubmit(Store store, JSONObject form, JSONObject user, JSONObject answers) throws org.json.JSONException {
        return store.insert("form_submits", new JSONObject().put("_id", "submit-" + store.newId())
                .put("form_unique_id", form.optString("unique_id"))
                .put("user_view_uid", user.optString("view_uid"))
                .put("data", answers).put("creation_date", StubServer.now()));
    }

    static JSONObject report(Store store, JSONObject submit) throws Exception {
        JSONObject user = store.find("users", "view_uid", submit.optString("user_view_uid"));
        JSONObject out = new JSONObject().put("_id", submit.optString("_id"))
                .put("form_unique_id", submit.optString("form_unique_id"))
                .put("user", new JSONObject().put("name", user == null ? "" : user.optString("name"))
                        .put("username", user == null ? "" : user.optString("username")))
                .put("creation_date", submit.optString("creation_date"))
                .put("data", submit.optJSONObject("data"));
        if (!submit.optString("order_unique_id").isEmpty()) {
            out.put("order_unique_id", submit.optString("order_unique_id"))
                    .put("order_order_no", submit.optString("order_order_no"));
        }
        return out;
    }

    /** The app's balance: its own account, the users' balances, and the movements newest first, a page at a time. */
    static JSONObject balanceReport(StubServer.Call call, int page) throws Exception {
        JSONObject me = call.userOrNull();
        if (me == null || me.optInt("admin_status") <= 0) {
            throw new StubServer.Fail("Only the app's admins can see the balance report");
        }
        Store store = call.store;
        JSONArray rows = store.table("balances");
        long admin = 0;
        for (int i = 0; i < rows.length(); i++) {
            if (rows.getJSONObject(i).optInt("user_id") == 0) {
                admin += rows.getJSONObject(i).optLong("amount");
            }
        }
        long users = 0;
        JSONArray all = store.table("users");
        for (int i = 0; i < all.length(); i++) {
            users += all.getJSONObject(i).optLong("balance");
        }
        int last = Math.max(1, (rows.length() + BALANCE_PER_PAGE - 1) / BALANCE_PER_PAGE);
        if (page > last) {
            throw new StubServer.Fail("No more movements");
        }
        java.util.List<JSONObject> sorted = new java.util.ArrayList<>();
        for (int i = 0; i < rows.length(); i++) {
            sorted.add(rows.getJSONObject(i));
        }
        sorted.sort((a, b) -> b.optString("creation_date").compareTo(a.optString("creation_date")));
        JSONArray balance = new JSONArray();
        for (int i = (page - 1) * BALANCE_PER_PAGE; i < Math.min(sorted.size(), page * BALANCE_PER_PAGE); i++) {
            JSONObject row = sorted.get(i);
            JSONObject user = store.find("users", "id", row.optInt("user_id"));
            balance.put(new JSONObject().put("creation_date", row.optString("creation_date"))
                    .put("note", row.optString("note")).put("category", row.optInt("category"))
                    .put("amount", row.optLong("amount")).put("currency", row.optString("currency", "Rp"))
                    .put("username", user == null ? "admin" : user.optString("username")));
        }
        JSONObject settings = store.object("account_settings");
        return new JSONObject().put("result", new JSONObject()
                .put("app_name", settings.optString("app_name", "Kios Pasar Jambi"))
                .put("currency", settings.optString("currency", "Rp"))
                .put("total", admin + users).put("admin", admin).put("users", users)
                .put("balance", balance).put("currentPage", page).put("numPage", last));
    }
}
