package com.renberel.kiospasjambi.act.message;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import androidx.fragment.app.Fragment;

import com.renberel.kiospasjambi.R;
import com.renberel.kiospasjambi.act.FragmentHostActivity;
import com.renberel.kiospasjambi.act.rtc.CallActivity;
import com.renberel.kiospasjambi.act.rtc.NotificationApiHelper;
import com.renberel.kiospasjambi.fragment.message.MessageConversationFragment;
import com.renberel.kiospasjambi.helper.utility.Constants;
import com.renberel.kiospasjambi.helper.utility.ConstantsExtras;
import com.renberel.kiospasjambi.helper.utility.ConstantsTag;
import com.renberel.kiospasjambi.model.Contact;
import com.renberel.kiospasjambi.model.Message;

/**
 * Hosts one conversation (MessageConversationFragment). The fragment reads the two parties from
 * this activity's intent (EXTRA_SELECTED_MESSAGE_FROM_/TO_VIEW_ID and _TYPE, the admin flag and an
 * optional pre-filled content). While the screen is shown, a new message pushed by
 * FirebaseMessagingService (BROADCAST_FILTER_MESSAGE) for this same conversation reloads it. Its
 * menu offers a voice call to the other party (CallActivity, as the caller).
 */
public class MessageConversationActivity extends FragmentHostActivity {
    private static final String TAG = MessageConversationActivity.class.getSimpleName();

    private MessageConversationFragment messageConversationFragment;

    private BroadcastReceiver messageReceiver;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (savedInstanceState != null
                && getSupportFragmentManager().findFragmentById(R.id.container) instanceof MessageConversationFragment) {
            messageConversationFragment = (MessageConversationFragment) getSupportFragmentManager().findFragmentById(R.id.container);
        }

        messageReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (isThisConversation(intent) && messageConversationFragment != null
                        && messageConversationFragment.isAdded()) {
                    messageConversationFragment.refreshMessage();
                }
            }
        };
    }

    @Override
    protected Fragment createFragment() {
        messageConversationFragment = new MessageConversationFragment();
        return messageConversationFragment;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.message_conversation, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Contact from = messageConversationFragment != null ? messageConversationFragment.getFromContact() : null;
        Contact to = messageConversationFragment != null ? messageConversationFragment.getToContact() : null;
        if (item.getItemId() == R.id.message_conversation_call && to != null) {
            startActivity(new Intent(this, CallActivity.class)
                    .putExtra(ConstantsExtras.EXTRA_ACTION, Constants.VOICE_ACTION_CALL)
                    .putExtra(ConstantsExtras.EXTRA_ROLE, Constants.VOICE_ROLE_CALLER)
                    .putExtra(ConstantsExtras.EXTRA_CALLER_NAME, from.name)
                    .putExtra(ConstantsExtras.EXTRA_CALLER_PHOTO, from.image)
                    .putExtra(ConstantsExtras.EXTRA_RECEIVER_NAME, to.name)
                    .putExtra(ConstantsExtras.EXTRA_RECEIVER_PHOTO, to.image)
                    .putExtra(ConstantsExtras.EXTRA_SELECTED_USER_ID,
                            getIntent().getStringExtra(ConstantsExtras.EXTRA_SELECTED_MESSAGE_TO_VIEW_ID)));
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onResume() {
        super.onResume();

        IntentFilter filter = new IntentFilter(ConstantsTag.BROADCAST_FILTER_MESSAGE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            NotificationApiHelper.registerReceiver(this, messageReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(messageReceiver, filter);
        }
    }

    @Override
    protected void onPause() {
        unregisterReceiver(messageReceiver);

        super.onPause();
    }

    /**
     * The broadcast carries the parties as seen from this device (sender and receiver already
     * swapped by FirebaseMessagingService), so they compare directly with this screen's extras.
     */
    private boolean isThisConversation(Intent intent) {
        Intent current = getIntent();

        String fromViewUid = current.getStringExtra(ConstantsExtras.EXTRA_SELECTED_MESSAGE_FROM_VIEW_ID);
        String toViewUid = current.getStringExtra(ConstantsExtras.EXTRA_SELECTED_MESSAGE_TO_VIEW_ID);
        int fromType = current.getIntExtra(ConstantsExtras.EXTRA_SELECTED_MESSAGE_FROM_TYPE, 0);
        int toType = current.getIntExtra(ConstantsExtras.EXTRA_SELECTED_MESSAGE_TO_TYPE, 0);

        String newFromViewUid = intent.getStringExtra(ConstantsExtras.EXTRA_SELECTED_MESSAGE_FROM_VIEW_ID);
        String newToViewUid = intent.getStringExtra(ConstantsExtras.EXTRA_SELECTED_MESSAGE_TO_VIEW_ID);
        int newFromType = intent.getIntExtra(ConstantsExtras.EXTRA_SELECTED_MESSAGE_FROM_TYPE, 0);
        int newToType = intent.getIntExtra(ConstantsExtras.EXTRA_SELECTED_MESSAGE_TO_TYPE, 0);

        // A conversation opened without the sender's id (a message to a partner or to the admin)
        // only knows its other party; its sender is the signed-in user (TYPE_LOGIN_USER), whom the
        // push names as a user.
        boolean sameFrom = fromViewUid == null
                ? fromType == Message.TYPE_LOGIN_USER || fromType == newFromType
                : fromViewUid.equals(newFromViewUid) && fromType == newFromType;
        boolean sameTo = toViewUid != null && toViewUid.equals(newToViewUid);

        return sameFrom && sameTo && toType == newToType;
    }
}
