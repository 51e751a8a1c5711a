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
        // The parameter must be present in the query, or get(0) is called on null. The check below
        // only covers a null first value.
        String theToken = params.get(parameterName).get(0);

        // Only a non-null value overwrites the stored property.
        if(theToken != null) {
            Controller.getGlobalProperties().put(property, theToken);
        }
    }
}
