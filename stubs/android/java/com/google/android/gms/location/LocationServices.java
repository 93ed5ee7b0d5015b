// Stand-in for com.google.android.gms.location.LocationServices (play-services-location), which is
// not served here and needs the Play services app. A plain stand-in: getFusedLocationProviderClient
// gives a client that answers from Android's LocationManager; API is a GoogleApiClient Api (on the
// served play-services-base) whose client connects at once without Play services; FusedLocationApi
// delivers LocationManager updates to a LocationListener on the caller's looper.
package com.google.android.gms.location;

import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.Feature;
import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.PendingResults;
import com.google.android.gms.common.api.Scope;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.common.api.internal.ConnectionCallbacks;
import com.google.android.gms.common.api.internal.OnConnectionFailedListener;
import com.google.android.gms.common.internal.BaseGmsClient;
import com.google.android.gms.common.internal.ClientSettings;
import com.google.android.gms.common.internal.IAccountAccessor;

import java.io.FileDescriptor;
import java.io.PrintWriter;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public final class LocationServices {

    private static final Api.ClientKey<LocationClient> CLIENT_KEY = new Api.ClientKey<>();

    private static final Api.AbstractClientBuilder<LocationClient, Api.ApiOptions.NoOptions> CLIENT_BUILDER =
            new Api.AbstractClientBuilder<LocationClient, Api.ApiOptions.NoOptions>() {
                @Override
                public LocationClient buildClient(Context context, Looper looper, ClientSettings settings,
                                                  Api.ApiOptions.NoOptions options,
                                                  ConnectionCallbacks callbacks,
                                                  OnConnectionFailedListener failedListener) {
                    return new LocationClient(context, looper, callbacks);
                }
            };

    public static final Api<Api.ApiOptions.NoOptions> API = new Api<>("LocationServices.API", CLIENT_BUILDER, CLIENT_KEY);

    public static final FusedLocationProviderApi FusedLocationApi = new LocationManagerFusedApi();

    private LocationServices() {
    }

    public static FusedLocationProviderClient getFusedLocationProviderClient(Context context) {
        return new FusedLocationProviderClient(context);
    }

    /** FusedLocationApi over LocationManager. */
    private static final class LocationManagerFusedApi implements FusedLocationProviderApi {
        private final Map<LocationListener, android.location.LocationListener> listeners = new HashMap<>();

        @Override
        public PendingResult<Status> requestLocationUpdates(GoogleApiClient client, LocationRequest request,
                                                            final LocationListener listener) {
            Context context = client.getContext();
            android.location.LocationListener androidListener = new android.location.LocationListener() {
                @Override
                public void onLocationChanged(Location location) {
                    listener.onLocationChanged(location);
                }
            };
            synchronized (listeners) {
                android.location.LocationListener old = listeners.remove(listener);
                if (old != null) {
                    FusedLocationProviderClient.locationManager(context).removeUpdates(old);
                }
                // Only the request's interval is used, as LocationManager's minimum time, with a
                // minimum distance of 0. fastestInterval and priority are ignored, unlike the Play
                // services fused provider, which weighs priority.
                FusedLocationProviderClient.requestUpdates(context, request, androidListener, Looper.myLooper());
                listeners.put(listener, androidListener);
            }
            return PendingResults.immediatePendingResult(Status.RESULT_SUCCESS);
        }

        @Override
        public PendingResult<Status> removeLocationUpdates(GoogleApiClient client, LocationListener listener) {
            android.location.LocationListener androidListener;
            synchronized (listeners) {
                androidListener = listeners.remove(listener);
            }
            if (androidListener != null) {
                FusedLocationProviderClient.locationManager(client.getContext()).removeUpdates(androidListener);
            }
            return PendingResults.immediatePendingResult(Status.RESULT_SUCCESS);
        }
    }

    /** The Api.Client behind LocationServices.API: it needs no service, so it connects at once. */
    private static final class LocationClient implements Api.Client {
        private final Context context;
        private final Handler handler;
        private final ConnectionCallbacks connectionCallbacks;
        private volatile boolean connected;

        LocationClient(Context context, Looper looper, ConnectionCallbacks connectionCallbacks) {
            this.context = context;
            this.handler = new Handler(looper != null ? looper : Looper.getMainLooper());
            this.connectionCallbacks = connectionCallbacks;
        }

        /**
         * Reports the (service-less) binding and then the connection on the GoogleApiClient's
         * thread, as it requires.
         */
        @Override
        public void connect(final BaseGmsClient.ConnectionProgressReportCallbacks callbacks) {
            // Connecting binds to no service and reports success on the next turn of the handler.
            // In the Play services library, this client reaches the location service through the
            // Play services app.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    connected = true;
                    callbacks.onReportServiceBinding(new ConnectionResult(ConnectionResult.SUCCESS));
                    if (connectionCallbacks != null) {
                        connectionCallbacks.onConnected(null);
                    }
                }
            });
        }

        @Override
        public void disconnect() {
            connected = false;
        }

        @Override
        public void disconnect(String reason) {
            connected = false;
        }

        @Override
        public boolean isConnected() {
            return connected;
        }

        @Override
        public boolean isConnecting() {
            return false;
        }

        @Override
        public void onUserSignOut(BaseGmsClient.SignOutCallbacks callbacks) {
            callbacks.onSignOutComplete();
        }

        @Override
        public void getRemoteService(IAccountAccessor accountAccessor, Set<Scope> scopes) {
        }

        @Override
        public void dump(String prefix, FileDescriptor fd, PrintWriter writer, String[] args) {
        }

        @Override
        public int getMinApkVersion() {
            return 0;
        }

        @Override
        public Intent getSignInIntent() {
            return null;
        }

        @Override
        public IBinder getServiceBrokerBinder() {
            return null;
        }

        @Override
        public String getEndpointPackageName() {
            return context.getPackageName();
        }

        @Override
        public String getLastDisconnectMessage() {
            return null;
        }

        @Override
        public Set<Scope> getScopesForConnectionlessNonSignIn() {
            return Collections.emptySet();
        }

        @Override
        public boolean providesSignIn() {
            return false;
        }

        @Override
        public boolean requiresAccount() {
            return false;
        }

        @Override
        public boolean requiresGooglePlayServices() {
            // This returns false, so a GoogleApiClient never asks for Play services for this API.
            // That differs from the library's location client.
            return false;
        }

        @Override
        public boolean requiresSignIn() {
            return false;
        }

        @Override
        public Feature[] getAvailableFeatures() {
            return new Feature[0];
        }

        @Override
        public Feature[] getRequiredFeatures() {
            return new Feature[0];
        }
    }
}
