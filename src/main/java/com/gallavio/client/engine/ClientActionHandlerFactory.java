/*
 * Picks the handler class for each ClientAction, building a new handler instance on every call.
 */
package com.gallavio.client.engine;

public class ClientActionHandlerFactory implements ClientActionUrlManager.AbstractClientActionHandlerFactory {

    @Override
    public ClientActionUrlManager.ClientActionHandler createActionHandler(ClientAction action) {
        ClientActionUrlManager.ClientActionHandler handler;
        switch (action){
            case FAMILY_INVITE:
                handler = new ClientActionFamilyInvite();
                break;
            case GOTO_SCREEN:
                handler = new ClientActionGoToSecificScreen();
                break;
            case JOIN_LABEL:
                handler = new ClientActionJoinLabel();
                break;
            // UNSUPPORTED and, through default, any other constant get
            // ClientActionUnsupportedHandler; a null action makes the enum switch throw
            // NullPointerException.
            case UNSUPPORTED:
            default:
                handler  = new ClientActionUnsupportedHandler();
        }

        return handler;
    }
}
