package com.renberel.kiospasjambi;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import androidx.fragment.app.Fragment;

import com.android.volley.RequestQueue;
import com.renberel.kiospasjambi.act.CustomFragmentActivity;
import com.renberel.kiospasjambi.act.app.AppViewActivity;
import com.renberel.kiospasjambi.helper.AppController;
import com.renberel.kiospasjambi.helper.PrefManager;
import com.renberel.kiospasjambi.helper.utility.ConstantsExtras;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

import stubs.backend.StubServer;

/** Test helper: starts the stub backend and lets Volley's answers reach the main looper; signs in; opens the launcher and the shared host screens. */
public final class Backend {
    private Backend() {
    }

    /** Volley requests of this test's application not finished yet (answers not yet delivered). */
    private static final AtomicInteger PENDING = new AtomicInteger();
    private static RequestQueue watched;

    /** The stub backend on this machine, with its seed state; starts counting Volley's requests. */
    public static StubServer start() throws Exception {
        RequestQueue queue = AppController.getInstance().getRequestQueue();
        if (queue != watched) {
            watched = queue;
            PENDING.set(0);
            queue.addRequestEventListener((request, event) -> {
                if (event == RequestQueue.RequestEvent.REQUEST_QUEUED) {
                    PENDING.incrementAndGet();
                } else if (event == RequestQueue.RequestEvent.REQUEST_FINISHED) {
                    PENDING.decrementAndGet();
                }
            });
        }
        return StubServer.start();
    }

    /** Signs a seeded user in (token-NAME, bearer-NAME) as LoginActivity does after a log-in. */
    public static PrefManager signIn(String name) {
        PrefManager prefs = new PrefManager(RuntimeEnvironment.getApplication());
        prefs.setLogin("token-" + name, "user-" + name);
        prefs.setBearerToken("bearer-" + name);
        return prefs;
    }

    /** The launcher, once it has the app's definition (and so has kept the app's settings that it holds). */
    public static AppViewActivity launch(StubServer server) {
        AppViewActivity activity = Robolectric.buildActivity(AppViewActivity.class).setup().get();
        settle(server);
        return activity;
    }

    /** The app's fragment screen (CustomFragmentActivity) showing the fragment of this number, once it has its answers. */
    public static CustomFragmentActivity openFragment(StubServer server, int fragment) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), CustomFragmentActivity.class)
                .putExtra(ConstantsExtras.EXTRA_SELECTED_FRAGMENT, fragment);
        CustomFragmentActivity activity = Robolectric.buildActivity(CustomFragmentActivity.class, intent).setup().get();
        settle(server);
        return activity;
    }

    /** The fragment shown in the app's fragment activity (as another screen would host it), once it has its answers. */
    public static CustomFragmentActivity host(StubServer server, Fragment fragment) {
        return host(server, fragment, null);
    }

    /** The fragment shown, under this tag, in the app's fragment activity, once it has its answers. */
    public static CustomFragmentActivity host(StubServer server, Fragment fragment, String tag) {
        CustomFragmentActivity activity = Robolectric.buildActivity(CustomFragmentActivity.class).setup().get();
        activity.getSupportFragmentManager().beginTransaction().add(R.id.container, fragment, tag).commitNow();
        settle(server);
        return activity;
    }

    /** Runs the main looper until Volley's answers reached the screens and the backend has been quiet a while. */
    public static void settle(StubServer server) {
        int quiet = 0;
        long end = System.currentTimeMillis() + 15000;
        while (quiet < 8 && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            quiet = server.inFlight() == 0 && PENDING.get() <= 0 ? quiet + 1 : 0;
            sleep();
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Sends a request with send, and runs close (the user leaves) before the backend answers: the
     * stub answers under its store's lock, held here until close has run. Then lets the answer come.
     */
    public static void closeBeforeTheAnswer(StubServer server, Runnable send, Runnable close) {
        synchronized (server.store) {
            send.run();
            waitFor(() -> server.inFlight() > 0);
            close.run();
            shadowOf(Looper.getMainLooper()).idle();
        }
        settle(server);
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

    /**
     * Times in this pattern as the app shows the backend's: FunctionsTimezone.plusTimeZone moves them
     * from UTC+7 to the phone's zone, by that zone's offset at the time.
     */
    public static java.text.SimpleDateFormat shownTime(String pattern) {
        java.text.SimpleDateFormat format = new java.text.SimpleDateFormat(pattern, java.util.Locale.getDefault());
        format.setTimeZone(java.util.TimeZone.getDefault());
        return format;
    }

    private static void sleep() {
        try {
            Thread.sleep(25);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
