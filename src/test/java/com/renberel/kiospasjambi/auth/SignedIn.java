package com.renberel.kiospasjambi.auth;

import com.renberel.kiospasjambi.helper.PrefManager;

import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;

import stubs.backend.StubServer;

/** Test helper: stores a seeded user's session in PrefManager, as LoginActivity does after a log-in. */
public final class SignedIn {
    private SignedIn() {
    }

    public static PrefManager as(StubServer server, String username) {
        JSONObject user = server.store.find("users", "username", username);
        PrefManager prefs = new PrefManager(RuntimeEnvironment.getApplication());
        prefs.setLogin(user.optString("token"), user.optString("view_uid"));
        prefs.setCloseAccount(user.optInt("close_account", 0));
        prefs.setBearerToken(user.optString("bearer"));
        return prefs;
    }
}
