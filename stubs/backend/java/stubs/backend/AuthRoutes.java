package stubs.backend;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Part of the backend stand-in: sign-in. The app's sign-in settings and onboarding
 * slides, log-in, registration, the bearer token, log-out, the password reset by a mailed code,
 * the password change and the account closing (all under "auth/…"), and the email and phone
 * verifications. Codes that the real backend would mail or text are kept in tables
 * ("password_resets", "email_codes", "phone_codes", "email_changes") where a test reads them.
 *
 * These screens read {"success": bool, "message": …, "data": …}, except the log-out and the
 * email verification, which read {"error": bool, "error_msg": …}.
 */
final class AuthRoutes {
    private AuthRoutes() {
    }

    static void register(StubServer server) {
        server.route("auth", AuthRoutes::auth);
        server.route("login_token", AuthRoutes::loginToken);
        server.route("logout", call -> {
            JSONObject user = call.user();
            call.store.insert("logouts", new JSONObject().put("user_id", user.getInt("id"))
                    .put("appuid", call.param("appuid")).put("firebase_token", call.param("firebase_token")));
            return new JSONObject().put("message", "Logged out");
        });
        server.route("verify_email", AuthRoutes::verifyEmail);
        server.route("app_change_email", AuthRoutes::changeEmail);
        server.route("app_sms_validate_number", AuthRoutes::validateNumber);
        server.route("app_sms_request_code", AuthRoutes::requestPhoneCode);
        server.route("app_sms_verify", AuthRoutes::verifyPhone);
        server.route("app_misscall_verify", AuthRoutes::verifyPhone);
    }

    /** The {"success": true, "message"?, "data"?} answer (with "error": false) that this and other areas' screens read. */
    static JSONObject ok(String message, Object data) throws Exception {
        JSONObject out = new JSONObject().put("success", true).put("error", false);
        if (message != null) out.put("message", message);
        if (data != null) out.put("data", data);
        return out;
    }

    /** The refusal of that shape, with "error_msg" for the screens that read it. */
    static JSONObject no(String message) throws Exception {
        return new JSONObject().put("success", false).put("error", true)
                .put("message", message).put("error_msg", message);
    }

    private static Object auth(StubServer.Call call) throws Exception {
        String what = call.arg(0);
        if ("GET".equals(call.method)) {
            // the app's sign-in settings, by the app's view uid
            JSONObject settings = call.store.object("auth_settings");
            if (!what.equals(settings.optString("app_view_uid"))) {
                return no("Unknown app " + what);
            }
            JSONArray onboards = call.store.filter("onboards", row -> true);
            return ok(null, Store.copy(settings).put("onboards", onboards));
        }
        switch (what) {
            case "login":
                return login(call);
            case "register":
                return register(call);
            case "social":
                // Google's and Facebook's servers can't be had: their tokens can't be checked
                return no("Social sign-in is not available");
            case "forgot":
                return forgot(call);
            case "forgot_verify":
                return forgotVerify(call);
            case "reset":
                return reset(call);
            case "password":
                return password(call);
            case "close":
                return close(call);
            default:
                throw new StubServer.Fail("Unknown auth request " + what);
        }
    }

    private static JSONObject session(JSONObject user) throws Exception {
        return new JSONObject().put("token", user.getString("token"))
                .put("view_uid", user.optString("view_uid"))
                .put("close_account", user.optInt("close_account", 0));
    }

    private static Object login(StubServer.Call call) throws Exception {
        String username = call.param("username").trim();
        String password = call.param("password");
        if (username.isEmpty() || password.isEmpty()) {
            return no("Username and password are required");
        }
        JSONObject user = call.store.find("users", "username", username);
        if (user == null) {
            user = call.store.find("users", "email", username);
        }
        if (user == null || !password.equals(user.optString("password"))) {
            return no("Wrong username or password");
        }
        return ok("Welcome " + user.optString("name"), session(user));
    }

    private static Object register(StubServer.Call call) throws Exception {
        String name = call.param("name").trim();
        String username = call.param("username").trim();
        String email = call.param("email").trim();
        String phone = call.param("phone").trim();
        String password = call.param("password");
        String referral = call.param("referral").trim();
        if (name.isEmpty() || username.isEmpty() || email.isEmpty() || password.isEmpty()) {
            return no("Name, username, email and password are required");
        }
        if (call.store.find("users", "username", username) != null) {
            return no("The username " + username + " is already taken");
        }
        if (call.store.find("users", "email", email) != null) {
            return no("The email " + email + " is already registered");
        }
        JSONObject referrer = null;
        if (!referral.isEmpty()) {
            referrer = call.store.find("users", "username", referral);
            if (referrer == null) {
                return no("Unknown referral code " + referral);
            }
        }
        int id = call.store.newId();
        JSONObject user = new JSONObject().put("id", id).put("view_uid", "user-" + username)
                .put("username", username).put("password", password).put("name", name)
                .put("email", email).put("phone", phone)
                .put("token", "token-" + username + "-" + id).put("bearer", "bearer-" + username + "-" + id)
                .put("partner", 0).put("driver", 0).put("admin_status", 0).put("balance", 0)
                .put("verified_email", 0).put("verified_phone", 0)
                .put("appuid", call.param("appuid"));
        if (!call.param("form_data").isEmpty()) {
            user.put("form_data", call.param("form_data"));
        }
        if (referrer != null) {
            user.put("referred_by", referrer.getInt("id"));
        }
        call.store.insert("users", user);
        return ok("Registered", session(user));
    }

    private static Object loginToken(StubServer.Call call) throws Exception {
        JSONObject user = call.store.find("users", "token", call.param("access_token"));
        if (user == null) {
            throw new StubServer.Fail("Unknown access token");
        }
        return new JSONObject().put("token", user.getString("bearer"));
    }

    private static Object forgot(StubServer.Call call) throws Exception {
        String email = call.param("email").trim();
        JSONObject user = call.store.find("users", "email", email);
        if (user == null) {
            return no("No account uses the email " + email);
        }
        call.store.remove("password_resets", row -> email.equals(row.optString("email")));
        String pin = String.valueOf(100000 + call.store.newId());
        call.store.insert("password_resets", new JSONObject().put("email", email).put("pin", pin)
                .put("token", "reset-" + pin));
        return ok("A code was sent to " + email, null);
    }

    private static Object forgotVerify(StubServer.Call call) throws Exception {
        JSONObject reset = call.store.find("password_resets", "email", call.param("email").trim());
        if (reset == null || !reset.getString("pin").equals(call.param("pin"))) {
            return no("Wrong code");
        }
        reset.put("verified", 1);
        return ok("Code accepted", new JSONObject().put("token", reset.getString("token")));
    }

    private static Object reset(StubServer.Call call) throws Exception {
        String email = call.param("email").trim();
        JSONObject reset = call.store.find("password_resets", "email", email);
        if (reset == null || reset.optInt("verified") != 1 || !reset.getString("token").equals(call.param("token"))) {
            return no("The reset code is not valid");
        }
        String password = call.param("password");
        if (password.isEmpty() || !password.equals(call.param("repeat_password"))) {
            return no("The passwords do not match");
        }
        call.store.find("users", "email", email).put("password", password);
        call.store.remove("password_resets", row -> email.equals(row.optString("email")));
        return ok("Your password was changed", null);
    }

    private static Object password(StubServer.Call call) throws Exception {
        JSONObject user = call.user();
        String newPassword = call.param("new_password");
        if (!call.param("old_password").equals(user.optString("password"))) {
            return no("The old password is wrong");
        }
        if (newPassword.isEmpty() || !newPassword.equals(call.param("repeat_password"))) {
            return no("The new passwords do not match");
        }
        user.put("password", newPassword);
        return ok("Your password was changed", null);
    }

    private static Object close(StubServer.Call call) throws Exception {
        JSONObject user = call.user();
        // the closing is a request that the app marks on the profile (PrefManager close_account)
        user.put("close_account", 1).put("close_account_date", StubServer.now());
        return ok("Your account will be closed", null);
    }

    //region email
    private static Object verifyEmail(StubServer.Call call) throws Exception {
        JSONObject user = call.user();
        int userId = user.getInt("id");
        String pin = call.param("pin");
        if (pin.isEmpty()) {
            if (user.optInt("verified_email") == 1) {
                throw new StubServer.Fail("The email is already verified");
            }
            call.store.remove("email_codes", row -> row.optInt("user_id") == userId);
            String code = String.valueOf(100000 + call.store.newId());
            call.store.insert("email_codes", new JSONObject().put("user_id", userId).put("pin", code));
            return new JSONObject().put("message", "A code was sent to " + user.optString("email"))
                    .put("verified_email_type", 1);
        }
        JSONObject code = call.store.find("email_codes", "user_id", userId);
        if (code == null || !code.getString("pin").equals(pin)) {
            throw new StubServer.Fail("Wrong code");
        }
        call.store.remove("email_codes", row -> row.optInt("user_id") == userId);
        user.put("verified_email", 1);
        return new JSONObject().put("message", "Your email is verified");
    }

    /**
     * Without a pin: the profile form asks to change the email (param "email"); the change waits
     * for the code mailed to the new address (message.is_verified 1). With a pin: the change is
     * made when the code matches.
     */
    private static Object changeEmail(StubServer.Call call) throws Exception {
        JSONObject user = call.user();
        int userId = user.getInt("id");
        String pin = call.param("pin");
        if (pin.isEmpty()) {
            String email = call.param("email").trim();
            if (email.isEmpty()) {
                return no("The email is required");
            }
            JSONObject other = call.store.find("users", "email", email);
            if (other != null && other.getInt("id") != userId) {
                return no("The email " + email + " is already registered");
            }
            call.store.remove("email_changes", row -> row.optInt("user_id") == userId);
            String code = String.valueOf(100000 + call.store.newId());
            call.store.insert("email_changes", new JSONObject().put("user_id", userId)
                    .put("email", email).put("pin", code));
            return new JSONObject().put("success", true).put("message",
                    new JSONObject().put("is_verified", 1).put("email", email));
        }
        JSONObject change = call.store.find("email_changes", "user_id", userId);
        if (change == null || !change.getString("pin").equals(pin)) {
            return no("Wrong code");
        }
        call.store.remove("email_changes", row -> row.optInt("user_id") == userId);
        user.put("email", change.getString("email")).put("verified_email", 1);
        return ok("Your email is now " + change.getString("email"), null);
    }
    //endregion

    //region phone
    private static boolean validPhone(String phone) {
        return phone.matches("(\\+?62|0)8[0-9]{7,11}");
    }

    private static Object validateNumber(StubServer.Call call) throws Exception {
        JSONObject user = call.user();
        String phone = user.optString("phone");
        return ok(null, new JSONObject().put("phone", phone).put("valid", validPhone(phone))
                .put("verified_type", call.store.object("auth_settings").optInt("verified_type", 0)));
    }

    private static Object requestPhoneCode(StubServer.Call call) throws Exception {
        JSONObject user = call.user();
        int userId = user.getInt("id");
        if (!validPhone(user.optString("phone"))) {
            return no("The phone number is not valid");
        }
        if (user.optInt("verified_phone") == 1) {
            return no("The phone number is already verified");
        }
        JSONObject code = call.store.find("phone_codes", "user_id", userId);
        int count = code == null ? 1 : code.optInt("count") + 1;
        int limit = 3;
        if (count > limit) {
            return ok(null, null).put("message", new JSONObject().put("retry", false)
                    .put("count", limit).put("wait_time", 60));
        }
        call.store.remove("phone_codes", row -> row.optInt("user_id") == userId);
        String pin = String.valueOf(10000 + call.store.newId());
        call.store.insert("phone_codes", new JSONObject().put("user_id", userId).put("pin", pin).put("count", count));
        return ok(null, null).put("message", new JSONObject().put("retry", true).put("wait_time", 60)
                .put("count", count)
                .put("verification_message", "A code was sent to " + user.optString("phone")));
    }

    private static Object verifyPhone(StubServer.Call call) throws Exception {
        JSONObject user = call.user();
        int userId = user.getInt("id");
        JSONObject code = call.store.find("phone_codes", "user_id", userId);
        if (code == null || !code.getString("pin").equals(call.param("pin"))) {
            return no("Wrong code");
        }
        call.store.remove("phone_codes", row -> row.optInt("user_id") == userId);
        user.put("verified_phone", 1);
        return ok("Your phone number is verified", null);
    }
    //endregion
}
