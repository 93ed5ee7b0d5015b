/*
 * Enters referral codes and lists referred users against a new stub server per test. enterCode
 * signs in a user, opens the referral screen for that username and opens the "Input" dialog. It
 * then types the code and confirms, settling after each step. A known code, here the inviter's
 * username, sets the user's referred_by and adds points to the inviter, whose referral list then
 * holds the user. An unknown code gives a toast and leaves referred_by unset.
 */
package com.renberel.kiospasjambi.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;

import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.RecyclerView;

import com.renberel.kiospasjambi.Backend;
import com.renberel.kiospasjambi.R;
import com.renberel.kiospasjambi.act.account.AccountReferralActivity;
import com.renberel.kiospasjambi.act.account.AccountReferralListActivity;
import com.renberel.kiospasjambi.helper.utility.ConstantsExtras;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import stubs.backend.StubServer;

/** Enter a referral code, and the inviting user lists the people referred. */
@RunWith(RobolectricTestRunner.class)
public class ReferralTest {
    private StubServer server;

    @Before
    public void setUp() throws Exception {
        // No one is signed in here, because enterCode and the tests sign in the user each step
        // needs.
        server = Backend.start();
    }

    /**
     * Signs in first, so the referral screen is built for that user. The username also goes in the
     * intent.
     */
    private void enterCode(String username, String code) {
        Backend.signIn(username);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), AccountReferralActivity.class)
                .putExtra(ConstantsExtras.EXTRA_SELECTED_USERNAME, username);
        AccountReferralActivity activity = Robolectric.buildActivity(AccountReferralActivity.class, intent).setup().get();
        Backend.settle(server);
        activity.findViewById(R.id.referral_button).performClick();
        Backend.settle(server);
        View dialog = ((DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("Input")).requireView();
        ((EditText) dialog.findViewById(R.id.referral)).setText(code);
        dialog.findViewById(R.id.confirm_button).performClick();
        Backend.settle(server);
    }

    @Test
    public void aCodeLinksTheInviterWhoListsTheUser() throws Exception {
        enterCode("ani", "budi");

        // budi's user id is 1 in the stub, so ani is now referred by budi.
        assertEquals(1, server.store.find("users", "username", "ani").getInt("referred_by"));
        // budi starts with 150 points, and the referral adds 50, giving 200.
        assertEquals(150 + 50, server.store.find("user_points", "user_id", 1).getInt("points"));

        Backend.signIn("budi");
        AccountReferralListActivity list = Robolectric.buildActivity(AccountReferralListActivity.class).setup().get();
        Backend.settle(server);
        // budi's list holds one referred user, ani.
        assertEquals(1, ((RecyclerView) list.findViewById(R.id.list_content)).getAdapter().getItemCount());
    }

    @Test
    public void anUnknownCodeIsRefused() throws Exception {
        enterCode("ani", "nobody");

        assertEquals("Unknown referral code nobody", ShadowToast.getTextOfLatestToast());
        // has is used instead of getInt, because a refused code must not create the field at all,
        // not even as 0.
        assertFalse(server.store.find("users", "username", "ani").has("referred_by"));
    }
}
