/*
 * Routes here pass parties around as two-string arrays of type and view_uid. party turns request
 * parameters into a party, from also checks that a user sends only as themselves, and admin guards
 * the app side. insert writes a messages row and, when the receiver is a user, queues a category-0
 * push; between and hiddenFor feed both conversation, which lists the messages newest first and
 * can mark those to the viewer as read, and headers, which keeps each counterparty's latest
 * message by comparing creation_date strings and counts the unread messages to the viewer. Both
 * page by PER_PAGE from a page parameter of at least 1. For calls, rtc_call refuses a callee who
 * is in any call not STOPPED or REJECT, opens a room and pushes INCOMING. rtc_receive lets only
 * the callee set the status, and rtc_stop lets either side stop the call, each pushing to the
 * other side through callPush. Uploaded files are kept under "message/" and addressed under BASE
 * through message_file.
 */
package stubs.backend;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Part of the backend stand-in: conversations between users and with the app's admin, voice
 * call signalling and the push token.
 *
 * Table "messages": {view_uid, from_type, from_view_uid, to_type, to_view_uid, type (0 text,
 * 1 image, 2 file), content, creation_date, read (by the receiver), hidden (view uids of the
 * parties that removed the conversation from their list)}. A party is a user (type 0) or the
 * app (type 1, answered by its admins); type 2 or the id "-" is the signed-in user.
 * Table "calls": {room_code, caller_view_uid, callee_view_uid, status (INCOMING, ACCEPT, REJECT,
 * STOPPED)}. Table "push_tokens": {user_view_uid, firebase_token}. Table "pushes": the FCM data
 * messages that the backend would send ({to_view_uid, data}): new messages to users (category 0),
 * call signalling (category 51) and the order pushes (OrderRoutes.pushOrder: 4 buyer, 2 seller, 9 driver).
 */
final class MessageRoutes {
    private MessageRoutes() {
    }

    static final String BASE = System.getProperty("kiospasjambi.base_url", "http://127.0.0.1:8780/");
    static final String APP_UID = "kiospasjambi";
    static final int PER_PAGE = 20;

    static void register(StubServer server) {
        server.route("app_user_message", call -> headers(call, userParty(call.user())));
        server.route("app_admin_message", call -> headers(call, appParty(admin(call))));
        server.route("app_user_message_show", call -> {
            String[] me = from(call, call.user());
            String[] other = party(call, "to_type", "to_view_uid", call.user());
            return BrowseRoutes.success(conversation(call, me, other, true));
        });
        server.route("app_admin_get_message", call -> {
            String[] me = appParty(admin(call));
            String[] other = party(call, "to_type", "to_view_uid", call.user());
            return BrowseRoutes.success(conversation(call, me, other, true));
        });
        server.route("app_user_message_send", call -> {
            JSONObject user = call.user();
            String[] me = from(call, user);
            String[] other = party(call, "to_type", "to_view_uid", user);
            return sendText(call, me, other, call.param("message"));
        });
        server.route("app_admin_send_message", call -> {
            String[] me = appParty(admin(call));
            String[] other = party(call, "to_type", "to_view_uid", call.user());
            return sendText(call, me, other, call.param("input"));
        });
        server.route("app_user_message_image_send", call -> {
            JSONObject user = call.user();
            String[] me = from(call, user);
            return BrowseRoutes.success(image(call, me, party(call, "to_type", "to_view_uid", user)));
        });
        server.route("app_admin_send_image", call -> {
            String[] me = appParty(admin(call));
            return BrowseRoutes.success(image(call, me, party(call, "to_type", "to_view_uid", call.user())));
        });
        server.route("message_file", call -> {
            byte[] stored = call.store.file("message/" + call.arg(0));
            if (stored == null) {
                throw new StubServer.Fail("No such file");
            }
            return stored;
        });
        server.route("message_conversation_upload_file_type", call -> {
            call.user();
            return new JSONObject().put("max_size", 5)
                    .put("supported_types", new JSONArray().put("pdf").put("txt").put("doc").put("docx").put("xlsx").put("png").put("jpg"));
        });
        server.route("message_conversation_upload_file", call -> {
            JSONObject user = call.user();
            String[] me = "1".equals(call.param("admin_flag")) ? appParty(admin(call)) : from(call, user);
            String[] other = party(call, "to_type", "to_view_uid", user);
            byte[] data = call.files.get("uploaded_file");
            if (data == null || data.length == 0) {
                throw new StubServer.Fail("No file was sent");
            }
            String name = call.param("uploaded_file");
            insert(call, me, other, 2, name + "~" + messageFile(call.store, call.store.newId() + "_" + name, data));
            return new JSONObject().put("message", conversation(call, me, other, false));
        });
        server.route("message_remove_message", call -> {
            JSONObject user = call.user();
            String[] me = from(call, user);
            String[] other = party(call, "to_type", "to_view_uid", user);
            JSONObject message = call.store.find("messages", "view_uid", call.required("view_uid"));
            if (message == null || !isParty(message, "from", me) || !isParty(message, "to", other)) {
                throw new StubServer.Fail("Only your own messages can be removed");
            }
            call.store.remove("messages", row -> row == message);
            return new JSONObject().put("message", conversation(call, me, other, false));
        });
        server.route("message_remove_message_header", call -> {
            JSONObject user = call.user();
            String[] me = from(call, user);
            String[] other = party(call, "to_type", "to_view_uid", user);
            JSONArray rows = between(call.store, me, other);
            if (rows.length() == 0) {
                throw new StubServer.Fail("No such conversation");
            }
            for (int i = 0; i < rows.length(); i++) {
                JSONObject row = rows.getJSONObject(i);
                JSONArray hidden = row.optJSONArray("hidden");
                if (hidden == null) {
                    hidden = new JSONArray();
                    row.put("hidden", hidden);
                }
                hidden.put(key(me));
            }
            return new JSONObject();
        });
        server.route("open_order", call -> {
            JSONObject user = call.user();
            String no = call.required("order_no");
            JSONObject order = call.store.find("orders", "order_no", no);
            if (order == null) {
                throw new StubServer.Fail("Order " + no + " not found");
            }
            int status;
            String uid = user.optString("view_uid");
            if (uid.equals(order.optString("customer_view_uid"))) {
                status = 0;
            } else if (uid.equals(order.optString("partner_view_uid"))) {
                status = 1;
            } else if (uid.equals(order.optString("driver_view_uid"))) {
                status = 3;
            } else if (user.optInt("admin_status") > 0) {
                status = 2;
            } else {
                status = -1;
            }
            return new JSONObject().put("order", new JSONObject().put("status", status)
                    .put("unique_id", order.optString("unique_id", order.optString("view_uid")))
                    .put("order_status", String.valueOf(order.optInt("order_status"))));
        });
        server.route("rtc_call", call -> {
            JSONObject caller = call.user();
            JSONObject callee = call.store.find("users", "view_uid", call.param("view_uid"));
            if (callee == null) {
                return new JSONObject().put("success", false).put("message", "User not found");
            }
            if (callee == caller) {
                return new JSONObject().put("success", false).put("message", "You can't call yourself");
            }
            String busy = callee.optString("view_uid");
            if (call.store.filter("calls", row -> !row.optString("status").equals("STOPPED") && !row.optString("status").equals("REJECT")
                    && (busy.equals(row.optString("caller_view_uid")) || busy.equals(row.optString("callee_view_uid")))).length() > 0) {
                return new JSONObject().put("success", false).put("message", callee.optString("name") + " is on another call");
            }
            String room = "room-" + call.store.newId();
            call.store.insert("calls", new JSONObject().put("room_code", room)
                    .put("caller_view_uid", caller.optString("view_uid")).put("callee_view_uid", busy)
                    .put("status", "INCOMING").put("creation_date", StubServer.now()));
            callPush(call.store, room, busy, "INCOMING", "receiver");
            return new JSONObject().put("success", true).put("data", new JSONObject().put("room_code", room));
        });
        server.route("rtc_receive", call -> {
            JSONObject user = call.user();
            JSONObject room = call.store.find("calls", "room_code", call.param("room_code"));
            String action = call.param("action");
            if (room == null || !user.optString("view_uid").equals(room.optString("callee_view_uid"))) {
                return new JSONObject().put("success", false).put("message", "Call not found");
            }
            if (!action.equals("ACCEPT") && !action.equals("REJECT") && !action.equals("STOPPED")) {
                return new JSONObject().put("success", false).put("message", "Unknown action " + action);
            }
            if (room.optString("status").equals("STOPPED") || room.optString("status").equals("REJECT")) {
                return new JSONObject().put("success", false).put("message", "The call has ended");
            }
            room.put("status", action);
            callPush(call.store, room.optString("room_code"), room.optString("caller_view_uid"), action, "caller");
            return new JSONObject().put("success", true);
        });
        server.route("rtc_stop", call -> {
            JSONObject user = call.user();
            JSONObject room = call.store.find("calls", "room_code", call.param("room_code"));
            String uid = user.optString("view_uid");
            if (room == null || (!uid.equals(room.optString("caller_view_uid")) && !uid.equals(room.optString("callee_view_uid")))) {
                return new JSONObject().put("success", false).put("message", "Call not found");
            }
            room.put("status", "STOPPED");
            String other = uid.equals(room.optString("caller_view_uid")) ? room.optString("callee_view_uid") : room.optString("caller_view_uid");
            callPush(call.store, room.optString("room_code"), other, "STOPPED",
                    other.equals(room.optString("caller_view_uid")) ? "caller" : "receiver");
            return new JSONObject().put("success", true);
        });
        server.route("firebase_refresh_token", call -> {
            JSONObject user = call.user();
            String token = call.required("firebase_token");
            call.store.remove("push_tokens", row -> user.optString("view_uid").equals(row.optString("user_view_uid")));
            call.store.insert("push_tokens", new JSONObject().put("user_view_uid", user.optString("view_uid"))
                    .put("firebase_token", token));
            return new JSONObject();
        });
    }

    // ---- push notifications (table "pushes": {to_view_uid, data: the FCM data map}) ----

    static void push(Store store, String toViewUid, JSONObject data) {
        store.insert("pushes", Store.put(Store.put(new JSONObject(), "to_view_uid", toViewUid), "data", data));
    }

    static void callPush(Store store, String room, String toViewUid, String action, String role) throws Exception {
        JSONObject row = store.find("calls", "room_code", room);
        JSONObject caller = store.find("users", "view_uid", row.optString("caller_view_uid"));
        JSONObject callee = store.find("users", "view_uid", row.optString("callee_view_uid"));
        push(store, toViewUid, new JSONObject().put("category", "51").put("room_code", room).put("action", action)
                .put("role", role)
                .put("caller_name", caller.optString("name")).put("caller_photo", caller.optString("photo", caller.optString("view_uid") + ".png"))
                .put("receiver_name", callee.optString("name")).put("receiver_photo", callee.optString("photo", callee.optString("view_uid") + ".png")));
    }

    // ---- parties ----

    static JSONObject admin(StubServer.Call call) {
        JSONObject user = call.user();
        if (user.optInt("admin_status") <= 0) {
            throw new StubServer.Fail("Only the app's admins can do this");
        }
        return user;
    }

    static String[] userParty(JSONObject user) {
        return new String[]{"0", user.optString("view_uid")};
    }

    static String[] appParty(JSONObject admin) {
        return new String[]{"1", APP_UID};
    }

    static String key(String[] party) {
        return party[0] + ":" + party[1];
    }

    /** The sending side: the signed-in user, or the app when the signed-in user is its admin. */
    static String[] from(StubServer.Call call, JSONObject user) {
        String[] me = party(call, "from_type", "from_view_uid", user);
        if (me[0].equals("1")) {
            admin(call);
        } else if (!me[1].equals(user.optString("view_uid"))) {
            throw new StubServer.Fail("Not your conversation");
        }
        return me;
    }

    static String[] party(StubServer.Call call, String typeKey, String uidKey, JSONObject user) {
        String type = call.param(typeKey);
        String uid = call.param(uidKey);
        if (type.equals("2") || ((type.isEmpty() || type.equals("0")) && (uid.isEmpty() || uid.equals("-")))) {
            return userParty(user);
        }
        if (type.equals("1")) {
            if (!uid.equals(APP_UID) && !uid.isEmpty() && !uid.equals("-")) {
                throw new StubServer.Fail("Unknown app " + uid);
            }
            return new String[]{"1", APP_UID};
        }
        if (call.store.find("users", "view_uid", uid) == null) {
            throw new StubServer.Fail("Unknown user " + uid);
        }
        return new String[]{"0", uid};
    }

    static boolean isParty(JSONObject row, String side, String[] party) {
        return party[0].equals(row.optString(side + "_type")) && party[1].equals(row.optString(side + "_view_uid"));
    }

    static String name(Store store, String[] party) {
        if (party[0].equals("1")) {
            return store.object("app").optString("name", "Kios Pasar Jambi");
        }
        JSONObject user = store.find("users", "view_uid", party[1]);
        return user == null ? party[1] : user.optString("name");
    }

    static String image(Store store, String[] party) {
        if (party[0].equals("1")) {
            return store.object("app").optString("icon", APP_UID + ".png");
        }
        JSONObject user = store.find("users", "view_uid", party[1]);
        return user == null ? "" : user.optString("photo", party[1] + ".png");
    }

    // ---- messages ----

    static JSONObject insert(StubServer.Call call, String[] from, String[] to, int type, String content) {
        JSONObject row = new JSONObject();
        Store.put(row, "view_uid", "msg-" + call.store.newId());
        Store.put(row, "from_type", Integer.parseInt(from[0]));
        Store.put(row, "from_view_uid", from[1]);
        Store.put(row, "to_type", Integer.parseInt(to[0]));
        Store.put(row, "to_view_uid", to[1]);
        Store.put(row, "type", type);
        Store.put(row, "content", content);
        Store.put(row, "creation_date", StubServer.now());
        Store.put(row, "read", 0);
        if (to[0].equals("0")) {
            JSONObject data = new JSONObject();
            Store.put(data, "category", "0");
            Store.put(data, "title", name(call.store, from));
            Store.put(data, "message", type == 0 ? content : (type == 1 ? "Image" : content.split("~")[0]));
            Store.put(data, "from_type", from[0]);
            Store.put(data, "from_view_uid", from[1]);
            Store.put(data, "to_type", to[0]);
            Store.put(data, "to_view_uid", to[1]);
            push(call.store, to[1], data);
        }
        return call.store.insert("messages", row);
    }

    /** Sends a text message; an empty one is refused. Answers the conversation as the sender sees it. */
    static JSONObject sendText(StubServer.Call call, String[] me, String[] other, String text) throws Exception {
        if (text.trim().isEmpty()) {
            return new JSONObject().put("success", false).put("error_msg", "The message is empty");
        }
        insert(call, me, other, 0, text);
        return BrowseRoutes.success(conversation(call, me, other, false));
    }

    /** Keeps a file sent in the conversations under the name; gives its address (message_file/name). */
    static String messageFile(Store store, String name, byte[] data) {
        store.putFile("message/" + name, data);
        return BASE + "message_file/" + name;
    }

    static JSONObject image(StubServer.Call call, String[] me, String[] other) throws Exception {
        byte[] data = call.files.get("image");
        if (data == null || data.length == 0) {
            return new JSONObject().put("success", false).put("error_msg", "No image was sent");
        }
        insert(call, me, other, 1, messageFile(call.store, call.store.newId() + "_" + call.param("image"), data));
        return conversation(call, me, other, false);
    }

    static boolean hiddenFor(JSONObject row, String[] viewer) {
        JSONArray hidden = row.optJSONArray("hidden");
        for (int i = 0; hidden != null && i < hidden.length(); i++) {
            if (key(viewer).equals(hidden.optString(i))) {
                return true;
            }
        }
        return false;
    }

    /** The messages between the two parties, oldest first. */
    static JSONArray between(Store store, String[] a, String[] b) {
        return store.filter("messages", row -> (isParty(row, "from", a) && isParty(row, "to", b))
                || (isParty(row, "from", b) && isParty(row, "to", a)));
    }

    /**
     * A conversation as the viewer (me) sees it: the two sides, and its messages newest first,
     * paged ("result") and in full ("messages"). Reading it marks the messages to me as read.
     */
    static JSONObject conversation(StubServer.Call call, String[] me, String[] other, boolean markRead) throws Exception {
        Store store = call.store;
        JSONArray rows = between(store, me, other);
        List<JSONObject> visible = new ArrayList<>();
        for (int i = rows.length() - 1; i >= 0; i--) {
            JSONObject row = rows.getJSONObject(i);
            if (!hiddenFor(row, me)) {
                visible.add(row);
            }
            if (markRead && isParty(row, "to", me)) {
                row.put("read", 1);
            }
        }
        int page = Math.max(1, StubServer.parseInt(call.param("page"), 1));
        int last = Math.max(1, (visible.size() + PER_PAGE - 1) / PER_PAGE);
        JSONArray pageData = new JSONArray();
        JSONArray all = new JSONArray();
        for (int i = 0; i < visible.size(); i++) {
            JSONObject shown = shown(visible.get(i), me);
            all.put(shown);
            if (i >= (page - 1) * PER_PAGE && i < page * PER_PAGE) {
                pageData.put(shown);
            }
        }
        return new JSONObject()
                .put("title", name(store, other))
                .put("from_type", Integer.parseInt(me[0])).put("from_name", name(store, me)).put("from_image", image(store, me))
                .put("to_type", Integer.parseInt(other[0])).put("to_name", name(store, other)).put("to_image", image(store, other))
                .put("result", new JSONObject().put("current_page", page).put("last_page", last).put("data", pageData))
                .put("messages", all);
    }

    /** One message for the viewer: role 0 when the viewer wrote it, 1 when it came from the other side. */
    static JSONObject shown(JSONObject row, String[] viewer) throws Exception {
        return new JSONObject().put("view_uid", row.optString("view_uid"))
                .put("content", row.optString("content"))
                .put("creation_date", row.optString("creation_date"))
                .put("type", row.optInt("type"))
                .put("role", isParty(row, "from", viewer) ? 0 : 1);
    }

    /** The viewer's conversations, the newest first, each with its last message and unread count. */
    static JSONObject headers(StubServer.Call call, String[] me) throws Exception {
        Store store = call.store;
        boolean unreadOnly = "1".equals(call.param("unread"));
        boolean hideDriver = "1".equals(call.param("hide_driver"));
        JSONArray rows = store.table("messages");
        Map<String, JSONObject> last = new LinkedHashMap<>();
        Map<String, Integer> unread = new LinkedHashMap<>();
        Map<String, String[]> others = new LinkedHashMap<>();
        for (int i = 0; i < rows.length(); i++) {
            JSONObject row = rows.getJSONObject(i);
            String[] other;
            if (isParty(row, "from", me)) {
                other = new String[]{row.optString("to_type"), row.optString("to_view_uid")};
            } else if (isParty(row, "to", me)) {
                other = new String[]{row.optString("from_type"), row.optString("from_view_uid")};
            } else {
                continue;
            }
            if (hiddenFor(row, me)) {
                continue;
            }
            if (hideDriver && other[0].equals("0")) {
                JSONObject user = store.find("users", "view_uid", other[1]);
                if (user != null && user.optInt("driver") == 1 && user.optInt("partner") == 0) {
                    continue;
                }
            }
            String k = key(other);
            others.put(k, other);
            JSONObject previous = last.get(k);
            if (previous == null || row.optString("creation_date").compareTo(previous.optString("creation_date")) >= 0) {
                last.put(k, row);
            }
            int count = unread.getOrDefault(k, 0);
            if (isParty(row, "to", me) && row.optInt("read") == 0) {
                count++;
            }
            unread.put(k, count);
        }
        List<String> keys = new ArrayList<>(last.keySet());
        keys.removeIf(k -> unreadOnly && unread.get(k) == 0);
        keys.sort((a, b) -> last.get(b).optString("creation_date").compareTo(last.get(a).optString("creation_date")));
        int page = Math.max(1, StubServer.parseInt(call.param("page"), 1));
        int lastPage = Math.max(1, (keys.size() + PER_PAGE - 1) / PER_PAGE);
        JSONArray data = new JSONArray();
        for (int i = (page - 1) * PER_PAGE; i < Math.min(keys.size(), page * PER_PAGE); i++) {
            String[] other = others.get(keys.get(i));
            JSONObject message = last.get(keys.get(i));
            data.put(new JSONObject()
                    .put("from_type", Integer.parseInt(me[0])).put("from_view_uid", me[1])
                    .put("from_name", name(store, me)).put("from_image", image(store, me))
                    .put("to_type", Integer.parseInt(other[0])).put("to_view_uid", other[1])
                    .put("to_name", name(store, other)).put("to_image", image(store, other))
                    .put("unread", unread.get(keys.get(i)))
                    .put("is_admin", other[0].equals("1") ? 1 : 0)
                    .put("message", shown(message, me)));
        }
        return new JSONObject().put("success", true).put("data", new JSONObject()
                .put("current_page", page).put("last_page", lastPage).put("data", data));
    }
}
