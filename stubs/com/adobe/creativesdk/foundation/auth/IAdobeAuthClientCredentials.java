// Stand-in for com.adobe.creativesdk.foundation.auth.IAdobeAuthClientCredentials (Adobe Creative
// SDK, not served): the client credentials the application gives the SDK.
package com.adobe.creativesdk.foundation.auth;

/**
 * Implemented by the Application to give its Creative SDK client credentials.
 */
public interface IAdobeAuthClientCredentials {

    String getClientID();

    String getClientSecret();

    String getRedirectURI();

    String[] getAdditionalScopesList();
}
