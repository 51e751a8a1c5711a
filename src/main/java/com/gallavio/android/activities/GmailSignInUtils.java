/*
 * Builds Google API clients set up for Google sign-in with email, profile, a read-only Gmail scope
 * and a server auth code for the given client id. One path returns the sign-in intent for an
 * activity to launch. The other connects, revokes access and signs out, blocking the calling
 * thread while it does so. Every call builds its own new client.
 */
package com.gallavio.android.activities;

import android.content.Context;
import android.content.Intent;
import android.support.v4.app.FragmentActivity;

import com.gallavio.util.Log;
import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.Scope;

public class GmailSignInUtils {
    private static final String TAG_LOG = GmailSignInUtils.class.getSimpleName();
    private static final String GMAIL_AUTHENTICATION_SCOPE = "https://www.googleapis.com/auth/gmail.readonly";

    /**
     * The fragmentActivity makes the client auto-managed, so its connection follows that
     * activity's lifecycle while the returned intent runs the sign-in flow.
     */
    public static Intent createSignInIntent(String clientId, Context context, FragmentActivity fragmentActivity) {
        GoogleApiClient googleApiClient = createGoogleApiClient(clientId, context, fragmentActivity);
        return Auth.GoogleSignInApi.getSignInIntent(googleApiClient);
    }

    /**
     * This blocks on connect and on both pending results, so it must run off the main thread. Each
     * step's failure is only logged, so later steps still run and disconnect is reached even after
     * earlier errors.
     */
    public static void revokeAccessAndSignOut(String clientId, Context context) {
        // With a null activity the client is not auto-managed, which is why this method connects
        // and disconnects it itself.
        GoogleApiClient googleApiClient = createGoogleApiClient(clientId, context, null);

        try {
            googleApiClient.blockingConnect();
        } catch (Exception ex) {
            Log.error(TAG_LOG, "Failed to connect google api client", ex);
        }
        try {
            // The pending results are awaited, so revoke and sign-out finish before the client
            // is disconnected.
            Auth.GoogleSignInApi.revokeAccess(googleApiClient).await();
        } catch (Exception ex) {
            Log.error(TAG_LOG, "Failed to revoke google api access", ex);
        }
        try {
            Auth.GoogleSignInApi.signOut(googleApiClient).await();
        } catch (Exception ex) {
            Log.error(TAG_LOG, "Failed to sign out from google", ex);
        }
        googleApiClient.disconnect();
    }

    private static GoogleApiClient createGoogleApiClient(String clientId, Context context, FragmentActivity fragmentActivity){
        // The server auth code request is tied to clientId and covers the scopes requested here,
        // including the Gmail one.
        GoogleSignInOptions singInOptions = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestEmail()
                .requestProfile()
                .requestScopes(new Scope(GMAIL_AUTHENTICATION_SCOPE))
                .requestServerAuthCode(clientId).build();

        GoogleApiClient.Builder googleApiClientBuilder = new GoogleApiClient.Builder(context);
        // A connection-failure listener is only set up with auto-management; it just logs the
        // result and does nothing to recover.
        if (fragmentActivity != null) {
            googleApiClientBuilder.enableAutoManage(fragmentActivity, new GoogleApiClient.OnConnectionFailedListener() {
                    @Override
                    public void onConnectionFailed(ConnectionResult connectionResult) {
                        Log.error(TAG_LOG, "Google connection failed " + connectionResult);
                    }
                });
        }
        return googleApiClientBuilder.addApi(Auth.GOOGLE_SIGN_IN_API, singInOptions).build();
    }
}
