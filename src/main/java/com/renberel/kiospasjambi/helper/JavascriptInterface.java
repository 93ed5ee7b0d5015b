package com.renberel.kiospasjambi.helper;

import com.renberel.kiospasjambi.act.rtc.CallActivity;

/**
 * Bridge that the voice call page (loaded in CallActivity's WebView under the name "Android")
 * calls back into. The page runs its calls on the WebView's JavaBridge thread, so anything that
 * touches the screen or the media players is handed to the activity's UI thread.
 */
public class JavascriptInterface {
    private final CallActivity callActivity;

    public JavascriptInterface(CallActivity callActivity) {
        this.callActivity = callActivity;
    }

    /**
     * The page joined the room and the peer connection is up: the activity starts the call timer
     * once the call is also accepted.
     */
    @android.webkit.JavascriptInterface
    public void connected() {
        callActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                callActivity.connected();
            }
        });
    }

    /**
     * The other side joined the room.
     */
    @android.webkit.JavascriptInterface
    public void onPeerConnected() {
        callActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                callActivity.onPeerConnected();
            }
        });
    }
}
