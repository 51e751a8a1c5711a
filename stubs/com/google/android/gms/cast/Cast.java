// Stand-in for com.google.android.gms.cast.Cast (Google Cast SDK): the served play-services-cast
// needs AndroidX, which clashes with the support library this app uses. It is one Cast device, the
// one the MediaRouter stand-in (android.support.v7.media.MediaRouter) discovers: a GoogleApiClient
// built with Cast.API connects to it; the device runs the receiver application launched on it (a
// later launch joins it unless asked to relaunch, leaving ends it), keeps its volume and mute, and
// hands a namespace's messages to the callback a client registered for it (the RemoteMediaPlayer,
// which plays what is loaded on it). Results come on the client's looper, as the SDK's do.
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
import com.google.android.gms.common.api.internal.BasePendingResult;
import com.google.android.gms.common.internal.BaseGmsClient;
import com.google.android.gms.common.internal.ClientSettings;
import com.google.android.gms.common.internal.IAccountAccessor;

import java.io.FileDescriptor;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

/**
 * Entry point of the Cast API: the {@link #API} to add to a GoogleApiClient and the {@link #CastApi}
 * calls on a connected client.
 */
public final class Cast {

    /** Status code of a request the device cannot carry out in its state (CastStatusCodes). */
    static final int INVALID_REQUEST = 2001;

    private static final Api.ClientKey<CastClient> CLIENT_KEY = new Api.ClientKey<CastClient>();

    /** The Cast API, to add to a GoogleApiClient with {@link CastOptions}. */
    public static final Api<CastOptions> API = new Api<CastOptions>("Cast.API",
            new Api.AbstractClientBuilder<CastClient, CastOptions>() {
                @Override
                public CastClient buildClient(Context context, Looper looper,
                        ClientSettings settings, CastOptions options,
                        GoogleApiClient.ConnectionCallbacks callbacks,
                        GoogleApiClient.OnConnectionFailedListener failedListener) {
                    return new CastClient(looper, options, callbacks);
                }
            }, CLIENT_KEY);

    /** The calls on a connected Cast client. */
    public static final CastApi CastApi = new DeviceCastApi();

    /** The one Cast device: the receiver application it runs, its volume and mute. */
    private static final Device DEVICE = new Device();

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

        /** Returns the status text of the receiver application, or null if none was launched. */
        String getApplicationStatus();

        /** Returns the id of the session with the receiver application, or null. */
        String getSessionId();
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
     * Returns the Cast client of a GoogleApiClient, connected to the device.
     *
     * @throws IllegalStateException if the client is not connected, as the SDK does
     */
    static CastClient connectedClient(GoogleApiClient apiClient) {
        CastClient client = apiClient.getClient(CLIENT_KEY);
        if (!client.isConnected()) {
            throw new IllegalStateException("GoogleApiClient is not connected to a Cast device");
        }
        return client;
    }

    /**
     * A pending result that is set on the client's looper and delivered there.
     */
    abstract static class DeviceResult<R extends Result> extends BasePendingResult<R> {
        DeviceResult(GoogleApiClient apiClient) {
            super(apiClient);
        }
    }

    /**
     * The device: which receiver application runs on it (and the session of it), its volume and mute.
     */
    private static final class Device {

        private String applicationId;
        private String sessionId;
        private String applicationStatus;
        private double volume = 0.5;
        private boolean muted;

        /**
         * Launches the application, or joins it if it already runs and no relaunch is asked for.
         *
         * @return the session id
         */
        synchronized String launch(String id, boolean relaunchIfRunning) {
            if (!id.equals(applicationId) || relaunchIfRunning) {
                applicationId = id;
                sessionId = UUID.randomUUID().toString();
                applicationStatus = "Ready to cast";
            }
            return sessionId;
        }

        /** Ends the session if it is the running one; returns whether it was. */
        synchronized boolean leave(String session) {
            if (session == null || !session.equals(sessionId)) {
                return false;
            }
            applicationId = null;
            sessionId = null;
            applicationStatus = null;
            return true;
        }

        synchronized boolean isRunning(String session) {
            return session != null && session.equals(sessionId);
        }

        synchronized String getApplicationStatus() {
            return applicationStatus;
        }
    }

    /**
     * The client GoogleApiClient makes for Cast.API: a connection to the device, the session it
     * joined and the callbacks registered for each namespace.
     */
    static final class CastClient implements Api.Client {

        private final Handler handler;
        private final CastDevice castDevice;
        private final GoogleApiClient.ConnectionCallbacks connectionCallbacks;
        private final Map<String, MessageReceivedCallback> channels =
                new HashMap<String, MessageReceivedCallback>();
        private volatile boolean connected;
        private volatile boolean connecting;
        private String sessionId;

        CastClient(Looper looper, CastOptions options, GoogleApiClient.ConnectionCallbacks callbacks) {
            this.handler = new Handler(looper);
            this.castDevice = options.castDevice;
            this.connectionCallbacks = callbacks;
        }

        /** Posts work to the GoogleApiClient's looper, where results and messages arrive. */
        void post(Runnable runnable) {
            handler.post(runnable);
        }

        /**
         * Returns whether this client joined the running receiver application and registered the
         * callback for the namespace.
         */
        synchronized boolean hasChannel(String namespace, MessageReceivedCallback callback) {
            return DEVICE.isRunning(sessionId) && channels.get(namespace) == callback;
        }

        /**
         * Reaches the device on the GoogleApiClient's looper and reports it bound; GoogleApiClient
         * then asks for the remote service (see getRemoteService).
         */
        @Override
        public void connect(final BaseGmsClient.ConnectionProgressReportCallbacks callbacks) {
            connecting = true;
            handler.post(new Runnable() {
                @Override
                public void run() {
                    if (connecting) {
                        connecting = false;
                        connected = true;
                        callbacks.onReportServiceBinding(new ConnectionResult(ConnectionResult.SUCCESS));
                    }
                }
            });
        }

        /** Drops the connection and the channels; the receiver application keeps running. */
        @Override
        public synchronized void disconnect() {
            connecting = false;
            connected = false;
            channels.clear();
            sessionId = null;
        }

        @Override
        public boolean isConnected() {
            return connected;
        }

        @Override
        public boolean isConnecting() {
            return connecting;
        }

        /** Reports the client connected to the callbacks GoogleApiClient gave, on its looper. */
        @Override
        public void getRemoteService(IAccountAccessor accountAccessor, Set<Scope> scopes) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    if (connected) {
                        connectionCallbacks.onConnected(null);
                    }
                }
            });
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
            writer.println(prefix + "Cast client of " + castDevice + ", connected " + connected
                    + ", session " + sessionId);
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
     * The result of a launch: its status, the application's status text and the session id.
     */
    private static final class LaunchResult implements ApplicationConnectionResult {

        private final Status status;
        private final String applicationStatus;
        private final String sessionId;

        LaunchResult(Status status, String applicationStatus, String sessionId) {
            this.status = status;
            this.applicationStatus = applicationStatus;
            this.sessionId = sessionId;
        }

        @Override
        public Status getStatus() {
            return status;
        }

        @Override
        public String getApplicationStatus() {
            return applicationStatus;
        }

        @Override
        public String getSessionId() {
            return sessionId;
        }
    }

    /**
     * The CastApi of this stand-in: calls on the device through a connected client.
     */
    private static final class DeviceCastApi implements CastApi {

        @Override
        public PendingResult<ApplicationConnectionResult> launchApplication(
                GoogleApiClient apiClient, final String applicationId, final boolean relaunchIfRunning) {
            final CastClient client = connectedClient(apiClient);
            final DeviceResult<ApplicationConnectionResult> result =
                    new DeviceResult<ApplicationConnectionResult>(apiClient) {
                        @Override
                        protected ApplicationConnectionResult createFailedResult(Status status) {
                            return new LaunchResult(status, null, null);
                        }
                    };
            client.post(new Runnable() {
                @Override
                public void run() {
                    if (applicationId == null || applicationId.length() == 0) {
                        result.setResult(new LaunchResult(new Status(INVALID_REQUEST,
                                "no receiver application id"), null, null));
                        return;
                    }
                    String session = DEVICE.launch(applicationId, relaunchIfRunning);
                    synchronized (client) {
                        client.sessionId = session;
                    }
                    result.setResult(new LaunchResult(Status.RESULT_SUCCESS,
                            DEVICE.getApplicationStatus(), session));
                }
            });
            return result;
        }

        @Override
        public PendingResult<Status> leaveApplication(GoogleApiClient apiClient) {
            final CastClient client = connectedClient(apiClient);
            String session;
            synchronized (client) {
                session = client.sessionId;
                client.sessionId = null;
            }
            final boolean left = DEVICE.leave(session);
            final DeviceResult<Status> result = new DeviceResult<Status>(apiClient) {
                @Override
                protected Status createFailedResult(Status status) {
                    return status;
                }
            };
            client.post(new Runnable() {
                @Override
                public void run() {
                    result.setResult(left ? Status.RESULT_SUCCESS
                            : new Status(INVALID_REQUEST, "no receiver application joined"));
                }
            });
            return result;
        }

        @Override
        public double getVolume(GoogleApiClient apiClient) {
            connectedClient(apiClient);
            synchronized (DEVICE) {
                return DEVICE.volume;
            }
        }

        @Override
        public void setVolume(GoogleApiClient apiClient, double volume) {
            connectedClient(apiClient);
            if (Double.isNaN(volume) || volume < 0.0 || volume > 1.0) {
                throw new IllegalArgumentException("Volume cannot be " + volume);
            }
            synchronized (DEVICE) {
                DEVICE.volume = volume;
            }
        }

        @Override
        public boolean isMute(GoogleApiClient apiClient) {
            connectedClient(apiClient);
            synchronized (DEVICE) {
                return DEVICE.muted;
            }
        }

        @Override
        public void setMute(GoogleApiClient apiClient, boolean mute) {
            connectedClient(apiClient);
            synchronized (DEVICE) {
                DEVICE.muted = mute;
            }
        }

        @Override
        public void setMessageReceivedCallbacks(GoogleApiClient apiClient, String namespace,
                MessageReceivedCallback callbacks) {
            CastClient client = connectedClient(apiClient);
            synchronized (client) {
                client.channels.put(namespace, callbacks);
            }
        }

        @Override
        public void removeMessageReceivedCallbacks(GoogleApiClient apiClient, String namespace) {
            CastClient client = connectedClient(apiClient);
            synchronized (client) {
                client.channels.remove(namespace);
            }
        }
    }
}
