package com.renberel.kiospasjambi.browse;

import com.renberel.kiospasjambi.helper.PrefManager;

import org.robolectric.RuntimeEnvironment;

/** Test helper: signs a seeded user in as LoginActivity does after a successful login. */
final class Login {
    private Login() {
    }

    static void as(String name) {
        PrefManager prefManager = new PrefManager(RuntimeEnvironment.getApplication());
        prefManager.setLogin("token-" + name, "user-" + name);
        prefManager.setBearerToken("bearer-" + name);
    }
}
