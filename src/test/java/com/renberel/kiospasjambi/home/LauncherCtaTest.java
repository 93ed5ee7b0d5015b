/*
 * Signs in a user, and Screen.launchAndTap taps "Akun Saya" and then the named entries in order.
 * The started intents are then read back one by one. The buyer's taps reach the form, the
 * messages, the cart and the account. The driver's taps reach two CustomFragmentActivity screens,
 * which differ only in their fragment number.
 */
package com.renberel.kiospasjambi.home;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import com.renberel.kiospasjambi.Backend;
import com.renberel.kiospasjambi.R;
import com.renberel.kiospasjambi.act.CustomFragmentActivity;
import com.renberel.kiospasjambi.act.account.AccountActivity;
import com.renberel.kiospasjambi.act.cart.CartHeaderActivity;
import com.renberel.kiospasjambi.act.form.FormViewActivity;
import com.renberel.kiospasjambi.helper.utility.ConstantsExtras;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import stubs.backend.StubServer;

/**
 * The launcher's menu "Akun Saya" reaches the account (with its referral row),
 * the cart, the message list, a form and the driver's lists (its seller's dashboard and driver's tabs: PartnerDashboardTest,
 * DriverInfoTest).
 */
@RunWith(RobolectricTestRunner.class)
public class LauncherCtaTest {

    /**
     * Pops the next recorded started intent and fails unless it targets the given screen class.
     * The intent is returned so its extras can be checked or used to build the screen.
     */
    private static Intent next(Activity activity, Class<?> screen) {
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        return intent;
    }

    @Test
    public void buyerReachesAccountCartMessagesAndAForm() throws Exception {
        StubServer server = Backend.start();
        Backend.signIn("budi");
        Activity activity = Screen.launchAndTap(server, "Akun Saya", "Akun", "Keranjang", "Pesan", "Isi survei");

        // the screens started, the last first
        assertEquals("form-survey", next(activity, FormViewActivity.class).getStringExtra(ConstantsExtras.EXTRA_SELECTED_FORM_ID));
        // The "Pesan" tap opens CustomFragmentActivity with fragment number 22, and the default of
        // 0 makes a missing extra fail.
        assertEquals(22, next(activity, CustomFragmentActivity.class).getIntExtra(ConstantsExtras.EXTRA_SELECTED_FRAGMENT, 0));
        next(activity, CartHeaderActivity.class);
        // the account shows the referral row (the app's settings: a platinum app)
        AccountActivity account = Robolectric.buildActivity(AccountActivity.class, next(activity, AccountActivity.class)).setup().get();
        Backend.settle(server);
        assertEquals(View.VISIBLE, account.findViewById(R.id.layout_referral).getVisibility());
    }

    @Test
    public void acceptedDriverReachesWaitingOrdersAndHistory() throws Exception {
        StubServer server = Backend.start();
        Backend.signIn("dodi");
        Activity activity = Screen.launchAndTap(server, "Akun Saya", "Order menunggu", "Riwayat antar");

        // The last tap, "Riwayat antar", comes out first with 32, and then "Order menunggu" comes
        // out with 31.
        assertEquals(32, next(activity, CustomFragmentActivity.class).getIntExtra(ConstantsExtras.EXTRA_SELECTED_FRAGMENT, 0));
        assertEquals(31, next(activity, CustomFragmentActivity.class).getIntExtra(ConstantsExtras.EXTRA_SELECTED_FRAGMENT, 0));
    }
}
