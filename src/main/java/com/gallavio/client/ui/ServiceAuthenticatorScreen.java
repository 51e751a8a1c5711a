package com.gallavio.client.ui;

import com.gallavio.client.controller.ServiceAuthenticatorScreenController;
import com.gallavio.client.services.Service;

/**
 * The screen logging in to a connected service.
 */
public interface ServiceAuthenticatorScreen extends Screen {

    void startAuthentication(Service service, ServiceAuthenticatorScreenController.WebAuthenticationListener listener);
}
