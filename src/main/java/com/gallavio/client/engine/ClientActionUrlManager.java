package com.gallavio.client.engine;

import com.gallavio.util.Log;

import java.net.URI;

/**
 * Handles the client-action links that open the app (join a family, join an album, go to a
 * screen): the factory tells the action from the link, and the handler made for the action
 * carries it out.
 */
public class ClientActionUrlManager {

    private static final String TAG_LOG = ClientActionUrlManager.class.getSimpleName();

    /**
     * Carries out one client action.
     */
    public interface ClientActionHandler {
        void handleUri(URI commandUri);
    }

    /**
     * Tells the action a link stands for.
     */
    public interface AbstractClientActionFactory {
        ClientAction createClientAction(URI command);
    }

    /**
     * Makes the handler of an action.
     */
    public interface AbstractClientActionHandlerFactory {
        ClientActionHandler createActionHandler(ClientAction action);
    }

    private final AbstractClientActionFactory actionFactory;
    private final AbstractClientActionHandlerFactory handlerFactory;

    public ClientActionUrlManager(AbstractClientActionFactory actionFactory,
            AbstractClientActionHandlerFactory handlerFactory) {
        this.actionFactory = actionFactory;
        this.handlerFactory = handlerFactory;
    }

    /**
     * Carries out the action of the given link.
     */
    public void handleNewUri(URI uri) {
        ClientAction action = actionFactory.createClientAction(uri);
        Log.info(TAG_LOG, "Client action " + action + " from " + uri.getPath());
        handlerFactory.createActionHandler(action).handleUri(uri);
    }
}
