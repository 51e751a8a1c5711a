package com.gallavio.client.engine;

import com.gallavio.client.controller.Controller;

/**
 * A family invitation link: keeps its token as the pending family invitation, which the family
 * screens offer to accept.
 */
public class ClientActionFamilyInvite extends ClientActionHandler {

    /** The query parameter of the link holding the invitation token. */
    public static final String PARAMETER_TOKEN = "token";

    public ClientActionFamilyInvite() {
        super(Controller.GlobalProperty.PENDING_FAMILY_INVITE_TOKEN, PARAMETER_TOKEN);
    }
}
