/*
 * Maps a command URI to a ClientAction by exact match of its path against three fixed paths,
 * falling back to UNSUPPORTED; ClientActionHandlerFactory switches on the resulting value.
 */
package com.gallavio.client.engine;

import java.net.URI;

/**
 * Creates a {@link ClientAction} from the path of a {@link URI}.
 */
public class ClientActionFactory implements ClientActionUrlManager.AbstractClientActionFactory {

    protected static final String FAMILY_INVITE =  "/client-action/family/invite/";
    protected static final String GOTO_SCREEN = "/client-action/screen/";
    protected static final String JOIN_LABEL = "/client-action/label/join/";

    @Override
    public ClientAction createClientAction(URI command) {
        ClientAction retAction = ClientAction.UNSUPPORTED;

        // Matching is exact and case-sensitive, so "/client-action/screen" without its trailing
        // slash, or with anything after it, yields UNSUPPORTED; a URI whose getPath returns null
        // makes the string switch throw NullPointerException.
        switch (command.getPath()) {
            case ClientActionFactory.FAMILY_INVITE:
                retAction = ClientAction.FAMILY_INVITE;
                break;
            case ClientActionFactory.GOTO_SCREEN:
                retAction = ClientAction.GOTO_SCREEN;
                break;
            case ClientActionFactory.JOIN_LABEL:
                retAction = ClientAction.JOIN_LABEL;
                break;
        }

        return retAction;
    }
}
