// Stand-in for com.google.android.gms.cast.Cast (Google Cast SDK): the served play-services-cast
// needs AndroidX, which clashes with the support library this app uses. The only Cast device is the
// MediaRouter stand-in's (android.support.v7.media.MediaRouter), with no Cast service behind it, so
// no Cast session exists: a GoogleApiClient built with Cast.API fails to connect with
// ConnectionResult.API_UNAVAILABLE, and every CastApi call throws IllegalStateException as the SDK
// does for a client that is not connected.
package com.google.android.gms.cast;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.Feature;
import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.Scope;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.common.internal.BaseGmsClient;
import com.google.android.gms.common.internal.ClientSettings;
import com.google.android.gms.common.internal.IAccountAccessor;

import java.io.FileDescriptor;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.Set;

/**
 * Entry point of the Cast API: the {@link #API} to add to a GoogleApiClient and the {@link #CastApi}
 * calls on a connected client.
 */
public final class Cast {

    private static final Api.ClientKey<NoCastServiceClient> CLIENT_KEY =
            new Api.ClientKey<NoCastServiceClient>();

    /** The Cast API, to add to a GoogleApiClient with {@link CastOptions}. */
    public static final Api<CastOptions> API = new Api<CastOptions>("Cast.API",
            new Api.AbstractClientBuilder<NoCastServiceClient, CastOptions>() {
                @Override
                public NoCastServiceClient buildClient(Context context, Looper looper,
                        ClientSettings settings, CastOptions options,
                        GoogleApiClient.ConnectionCallbacks callbacks,
                        GoogleApiClient.OnConnectionFailedListener failedListener) {
                    return new NoCastServiceClient(looper);
                }
            }, CLIENT_KEY);

    /** The calls on a connected Cast client. */
    public static final CastApi CastApi = new NotConnectedCastApi();

    private Cast() {
    }

    /**
     * Calls on the receiver application and the device, through a connected GoogleApiClient.
     */
    public interface CastApi {

        /** Launches (or joins, when relaunchIfRunning is false) the receiver application. */
        PendingResult<ApplicationConnectionResult> launchApplication(GoogleApiClient client,
                String applicationId, boolean relaunchIfRunning);

        /** Leaves the receiver application. */
        PendingResult<Status> leaveApplication(GoogleApiClient client);

        /** Returns the device volume, 0.0 to 1.0. */
        double getVolume(GoogleApiClient client);

        /** Sets the device volume, 0.0 to 1.0. */
        void setVolume(GoogleApiClient client, double volume) throws IOException;

        /** Returns whether the device is muted. */
        boolean isMute(GoogleApiClient client);

        /** Mutes or unmutes the device. */
        void setMute(GoogleApiClient client, boolean mute) throws IOException;

        /** Registers the callback for the messages received on a namespace. */
        void setMessageReceivedCallbacks(GoogleApiClient client, String namespace,
                MessageReceivedCallback callbacks) throws IOException;

        /** Unregisters the callback of a namespace. */
        void removeMessageReceivedCallbacks(GoogleApiClient client, String namespace)
                throws IOException;
    }

    /**
     * The result of launching or joining a receiver application.
     */
    public interface ApplicationConnectionResult extends Result {
    }

    /**
     * Receives the messages of a namespace.
     */
    public interface MessageReceivedCallback {
        void onMessageReceived(CastDevice castDevice, String namespace, String message);
    }

    /**
     * Told about the Cast session.
     */
    public abstract static class Listener {
        /** The receiver application disconnected (or stopped), with a status code. */
        public void onApplicationDisconnected(int statusCode) {
        }
    }

    /**
     * The options of the Cast API: the device to connect to and the session listener.
     */
    public static final class CastOptions implements Api.ApiOptions.HasOptions {

        final CastDevice castDevice;
        final Listener castListener;
        final boolean verboseLoggingEnabled;

        private CastOptions(Builder builder) {
            this.castDevice = builder.castDevice;
            this.castListener = builder.castListener;
            this.verboseLoggingEnabled = builder.verboseLoggingEnabled;
        }

        /** Returns a builder for the given device and listener. */
        public static Builder builder(CastDevice castDevice, Listener castListener) {
            return new Builder(castDevice, castListener);
        }

        /** Builds {@link CastOptions}. */
        public static final class Builder {
            private final CastDevice castDevice;
            private final Listener castListener;
            private boolean verboseLoggingEnabled;

            private Builder(CastDevice castDevice, Listener castListener) {
                this.castDevice = castDevice;
                this.castListener = castListener;
            }

            /** Turns verbose logging of the session on or off. */
            public Builder setVerboseLoggingEnabled(boolean enabled) {
                this.verboseLoggingEnabled = enabled;
                return this;
            }

            public CastOptions build() {
                return new CastOptions(this);
            }
        }
    }

    /**
     * The client GoogleApiClient makes for Cast.API: there is no Cast service here, so connecting
     * reports API_UNAVAILABLE and the client never becomes connected.
     */
    private static final class NoCastServiceClient implements Api.Client {

        private final Handler handler;

        NoCastServiceClient(Looper looper) {
            this.handler = new Handler(looper);
        }

        /** Reports, on the GoogleApiClient's thread, that the Cast service is unavailable. */
        @Override
        public void connect(final BaseGmsClient.ConnectionProgressReportCallbacks callbacks) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    callbacks.onReportServiceBinding(new ConnectionResult(ConnectionResult.API_UNAVAILABLE));
                }
            });
        }

        @Override
        public void disconnect() {
        }

        @Override
        public boolean isConnected() {
            return false;
        }

        @Override
        public boolean isConnecting() {
            return false;
        }

        @Override
        public void getRemoteService(IAccountAccessor accountAccessor, Set<Scope> scopes) {
        }

        @Override
        public boolean requiresSignIn() {
            return false;
        }

        @Override
        public void onUserSignOut(BaseGmsClient.SignOutCallbacks callbacks) {
            callbacks.onSignOutComplete();
        }

        @Override
        public boolean requiresAccount() {
            return false;
        }

        @Override
        public boolean requiresGooglePlayServices() {
            return false;
        }

        @Override
        public boolean providesSignIn() {
            return false;
        }

        @Override
        public Intent getSignInIntent() {
            return null;
        }

        @Override
        public void dump(String prefix, FileDescriptor fd, PrintWriter writer, String[] args) {
            writer.println(prefix + "Cast client: no Cast service");
        }

        @Override
        public IBinder getServiceBrokerBinder() {
            return null;
        }

        @Override
        public Feature[] getRequiredFeatures() {
            return new Feature[0];
        }

        @Override
        public String getEndpointPackageName() {
            return "com.google.android.gms";
        }

        @Override
        public int getMinApkVersion() {
            return 0;
        }

        @Override
        public Feature[] getAvailableFeatures() {
            return new Feature[0];
        }
    }

    /**
     * The CastApi of this stand-in: there is never a connected Cast client.
     */
    private static final class NotConnectedCastApi implements CastApi {

        private static IllegalStateException notConnected() {
            return new IllegalStateException("GoogleApiClient is not connected to a Cast device");
        }

        @Override
        public PendingResult<ApplicationConnectionResult> launchApplication(
                GoogleApiClient client, String applicationId, boolean relaunchIfRunning) {
            throw notConnected();
        }

        @Override
        public PendingResult<Status> leaveApplication(GoogleApiClient client) {
            throw notConnected();
        }

        @Override
        public double getVolume(GoogleApiClient client) {
            throw notConnected();
        }

        @Override
        public void setVolume(GoogleApiClient client, double volume) {
            throw notConnected();
        }

        @Override
        public boolean isMute(GoogleApiClient client) {
            throw notConnected();
        }

        @Override
        public void setMute(GoogleApiClient client, boolean mute) {
            throw notConnected();
        }

        @Override
        public void setMessageReceivedCallbacks(GoogleApiClient client, String namespace,
                MessageReceivedCallback callbacks) {
            throw notConnected();
        }

        @Override
        public void removeMessageReceivedCallbacks(GoogleApiClient client, String namespace) {
            throw notConnected();
        }
    }
}
