package com.renberel.kiospasjambi;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.util.function.BooleanSupplier;

import stubs.backend.StubServer;

/** Test helper: starts the stub backend and lets Volley's answers reach the main looper. */
public final class Backend {
    private Backend() {
    }

    /** The stub backend on this machine, with its seed state. */
    public static StubServer start() throws Exception {
        return StubServer.start();
    }

    /** Runs the main looper until the backend has been quiet for a while (Volley answered). */
    public static void settle(StubServer server) {
        int quiet = 0;
        long end = System.currentTimeMillis() + 15000;
        while (quiet < 8 && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            quiet = server.inFlight() == 0 ? quiet + 1 : 0;
            sleep();
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until the condition holds (or 15 s pass). */
    public static boolean waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 15000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return true;
            }
            sleep();
        }
        return false;
    }

    private static void sleep() {
        try {
            Thread.sleep(25);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
