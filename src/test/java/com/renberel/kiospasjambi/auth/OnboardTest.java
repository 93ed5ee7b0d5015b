/*
 * Tests that setting onboard_flag in the stub's auth_settings makes LoginActivity show
 * OnboardFragment with three slides before LoginDefaultFragment. The second test uses a helper
 * thread that holds the stub store's lock from the moment the onboarding fragment attaches. The
 * slides therefore cannot be answered until the activity has been paused and stopped, and two
 * latches set the order of the threads. It then checks that the slides still appear once the
 * activity is resumed.
 */
package com.renberel.kiospasjambi.auth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.viewpager.widget.ViewPager;

import com.renberel.kiospasjambi.Backend;
import com.renberel.kiospasjambi.R;
import com.renberel.kiospasjambi.act.auth.LoginActivity;
import com.renberel.kiospasjambi.fragment.auth.LoginDefaultFragment;
import com.renberel.kiospasjambi.fragment.auth.OnboardFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.concurrent.CountDownLatch;

import stubs.backend.Store;
import stubs.backend.StubServer;

/** The onboarding slides come before the log-in when the app asks for them. */
@RunWith(RobolectricTestRunner.class)
public class OnboardTest {

    @Test
    public void showsTheAppsSlidesThenTheLogin() throws Exception {
        StubServer server = Backend.start();
        // The flag is set before the activity is built.
        Store.put(server.store.object("auth_settings"), "onboard_flag", 1);
        LoginActivity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
        Backend.settle(server);

        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.container) instanceof OnboardFragment);
        ViewPager pager = activity.findViewById(R.id.slider_pager);
        // The app has three slides.
        assertEquals(3, pager.getAdapter().getCount());
        // the slide's picture fills the slide
        android.view.View image = pager.getChildAt(0).findViewById(R.id.image);
        // Both sizes are compared as one "WxH" string, so a failure message shows both sizes.
        assertEquals(pager.getWidth() + "x" + pager.getHeight(), image.getWidth() + "x" + image.getHeight());

        // Index 2 is the last slide; tapping next there moves on to the login.
        pager.setCurrentItem(2);
        activity.findViewById(R.id.btn_next).performClick();
        Backend.settle(server);

        // The container now holds the login fragment.
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.container) instanceof LoginDefaultFragment);
    }

    @Test
    public void theSlidesComeWhenTheAppIsLeftWhileTheyLoad() throws Exception {
        StubServer server = Backend.start();
        Store.put(server.store.object("auth_settings"), "onboard_flag", 1);
        // held is released once the helper thread owns the store's lock; left is released after
        // the activity has been stopped, and that makes the helper give the lock back.
        CountDownLatch held = new CountDownLatch(1);
        CountDownLatch left = new CountDownLatch(1);
        // The controller is only built here; the lifecycle callback must be registered before
        // setup attaches any fragment.
        ActivityController<LoginActivity> controller = Robolectric.buildActivity(LoginActivity.class);
        // the backend (it answers under its store's lock) keeps the slides back until the app was left
        controller.get().getSupportFragmentManager().registerFragmentLifecycleCallbacks(new FragmentManager.FragmentLifecycleCallbacks() {
            @Override
            public void onFragmentPreAttached(FragmentManager manager, Fragment fragment, Context context) {
                // held.getCount() > 0 makes only the first OnboardFragment attach start a helper
                // thread.
                if (fragment instanceof OnboardFragment && held.getCount() > 0) {
                    new Thread(() -> {
                        synchronized (server.store) {
                            // The count-down happens inside the synchronized block, so the main
                            // thread goes on only once the lock is really held.
                            held.countDown();
                            try {
                                left.await();
                            } catch (InterruptedException e) {
                                Thread.currentThread().interrupt();
                            }
                        }
                    }).start();
                    try {
                        // The main thread waits here until the lock is taken, so the lock is
                        // already held when the fragment asks for its slides.
                        held.await();
                    } catch (InterruptedException e) {
                        Thread.currentThread().interrupt();
                    }
                }
            }
        }, false);
        try {
            controller.setup();
            // Waits until the onboarding fragment is in the container, then pauses and stops the
            // activity while the answer is still held.
            Backend.waitFor(() -> controller.get().getSupportFragmentManager().findFragmentById(R.id.container) instanceof OnboardFragment);
            controller.pause().stop();
        } finally {
            // Runs in finally, so the helper thread always gets to leave the store's lock, even if
            // setup or the wait fails.
            left.countDown();
        }
        // The held answer is let through while the activity is stopped; start and resume then
        // bring the activity back.
        Backend.settle(server);
        controller.start().resume();
        Backend.settle(server);

        ViewPager pager = controller.get().findViewById(R.id.slider_pager);
        // A null adapter counts as 0 slides, so the assertion fails with a message instead of a
        // NullPointerException.
        assertEquals(3, pager.getAdapter() == null ? 0 : pager.getAdapter().getCount());
    }
}
