/*
 * Copies the first value of one named query parameter of a command URI into one global controller
 * property, both fixed per instance at construction.
 */
package com.gallavio.client.engine;

import com.gallavio.client.controller.Controller;
import com.gallavio.util.StringUtil;

import java.net.URI;
import java.util.Map;
import java.util.Vector;

public class ClientActionHandler implements ClientActionUrlManager.ClientActionHandler {

    private Controller.GlobalProperty property;
    private String parameterName;

    public ClientActionHandler(Controller.GlobalProperty property, String parameterName) {
        this.property = property;
        this.parameterName = parameterName;
    }

    @Override
    public void handleUri(URI commandUri) {
        Map<String, Vector<String>> params = StringUtil.getUrlQueryParameters(commandUri.toString());
        // A parameter missing from the query leaves the token null, as does a null first value.
        Vector<String> values = params.get(parameterName);
        // Only the first value of the parameter is used; any repeated occurrences are ignored.
        String theToken = values != null ? values.get(0) : null;

        // When no token is found the property is left untouched, so any earlier value survives.
        if(theToken != null) {
            Controller.getGlobalProperties().put(property, theToken);
        }
    }
}
