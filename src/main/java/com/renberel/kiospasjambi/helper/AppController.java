package com.renberel.kiospasjambi.helper;

import android.app.Application;
import android.text.TextUtils;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;
import com.google.firebase.FirebaseApp;
import com.google.firebase.FirebaseOptions;
import com.renberel.kiospasjambi.R;

/**
 * The application: holds the one Volley request queue that every screen sends its requests
 * through, and sets up Firebase from the values in res/values/firebase.xml.
 */
public class AppController extends Application {

    public static final String TAG = AppController.class.getSimpleName();

    /** Timeout of requests that may take long on the server, such as a checkout. */
    private static final int LONG_TIMEOUT_MS = 60000;

    private static AppController mInstance;

    private RequestQueue mRequestQueue;

    @Override
    public void onCreate() {
        super.onCreate();
        mInstance = this;

        if (FirebaseApp.getApps(this).isEmpty()) {
            FirebaseOptions options = new FirebaseOptions.Builder()
                    .setApplicationId(getString(R.string.google_app_id))
                    .setApiKey(getString(R.string.google_api_key))
                    .setProjectId(getString(R.string.project_id))
                    .setGcmSenderId(getString(R.string.gcm_defaultSenderId))
                    .build();
            FirebaseApp.initializeApp(this, options);
        }
    }

    public static synchronized AppController getInstance() {
        return mInstance;
    }

    public RequestQueue getRequestQueue() {
        if (mRequestQueue == null) {
            mRequestQueue = Volley.newRequestQueue(getApplicationContext());
        }
        return mRequestQueue;
    }

    /** Queues the request under the tag (or this class's tag when none is given). */
    public <T> void addToRequestQueue(Request<T> req, String tag) {
        req.setTag(TextUtils.isEmpty(tag) ? TAG : tag);
        getRequestQueue().add(req);
    }

    /** Queues the request with a long timeout, keeping Volley's usual retries. */
    public <T> void addToRequestQueueLong(Request<T> req, String tag) {
        req.setRetryPolicy(new DefaultRetryPolicy(
                LONG_TIMEOUT_MS,
                DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        addToRequestQueue(req, tag);
    }

    /** Queues the request so that it is sent once only, never retried. */
    public <T> void addToRequestQueueNoRetry(Request<T> req, String tag) {
        req.setRetryPolicy(new DefaultRetryPolicy(
                DefaultRetryPolicy.DEFAULT_TIMEOUT_MS,
                0,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        addToRequestQueue(req, tag);
    }
}
