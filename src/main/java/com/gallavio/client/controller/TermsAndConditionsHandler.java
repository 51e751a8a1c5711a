/*
 * Reads and writes terms-and-conditions acceptance as a single server property through
 * PropertiesHandler, either on the caller's thread or on a new worker thread. A check marks the
 * terms accepted when the server returns a non-empty result for the property, marks them not
 * accepted on a null or empty result, and then saves the configuration. A save sends the current
 * time in milliseconds as the property value. The worker threads skip the server call while a
 * credentials check is pending, but the synchronous path does not test that flag.
 */
package com.gallavio.client.controller;

import com.gallavio.client.configuration.Configuration;
import com.gallavio.util.Log;

import java.util.Calendar;
import java.util.HashMap;
import java.util.TimeZone;
import java.util.Vector;

/**
 * Handles the Terms and Conditions acceptance status
 */
public class TermsAndConditionsHandler {
    
    /**
     * The same key is used for reading and writing; a non-empty result for it, not its value, is
     * what counts as acceptance.
     */
    private static final String TERMS_FIELD = "accepted-terms-and-conditions";
    private static final String TAG_LOG = TermsAndConditionsHandler.class.getSimpleName();
    
    /**
     * The configuration is captured once in the constructor, and every status update and save goes
     * to that instance.
     */
    private Controller controller;
    private Configuration configuration;

    public TermsAndConditionsHandler(Controller controller) {
        this.controller = controller;
        this.configuration = controller.getConfiguration();
    }

    /**
     * Checks if terms and conditions were accepted and sets this flag in configuration
     * @param runOnThread if true the check is performed on a separate thread
     */
    public void checkAcceptanceStatus(boolean runOnThread) {

        if (Log.isLoggable(Log.TRACE)) {
            Log.trace(TAG_LOG, "Checking Terms status");
        }

        // The threaded path returns at once and does nothing while a credentials check is pending;
        // the direct path always runs and only prints any exception.
        if (runOnThread) {
            new GetTermsAndConditionsThread().start();
        } else {
            try {
               getAcceptanceStatus();
            } catch (Exception e) {
                e.printStackTrace();
            } 
        }
    }
    
    /**
     * Saves the status of Terms and Conditions
     * @param runOnThread if true the save is performed on a separate thread
     */
    public void saveAcceptanceStatus(boolean runOnThread) {

        if (Log.isLoggable(Log.TRACE)) {
            Log.trace(TAG_LOG, "Saving Terms status");
        }
        
        if (runOnThread) {
            new SetTermsAndConditionsThread().start();
        } else {
            try {
                setAcceptanceStatus();
            } catch (Exception e) {
                e.printStackTrace();
            } 
        }
    }
    
    /**
     * Save the status of Terms and Conditions on the server
     */
    private void setAcceptanceStatus() throws Exception {
        PropertiesHandler propertiesHandler = new PropertiesHandler(controller);
        HashMap<String, String> properties = new HashMap<String, String>();
        // getTimeInMillis counts milliseconds since the epoch whatever the time zone, so the GMT
        // calendar only fixes the zone and not the number sent.
        properties.put(TERMS_FIELD,
                String.valueOf(Calendar.getInstance(TimeZone.getTimeZone("GMT")).getTimeInMillis()));
        propertiesHandler.setProperties(properties);      
    }
    
    /**
     * Get the status of Terms and Conditions from the server
     */
    private void getAcceptanceStatus() throws Exception {
        PropertiesHandler propertiesHandler = new PropertiesHandler(controller);              
        Vector property = new Vector();
        property.add(TERMS_FIELD);
                  
        if (propertiesHandler != null) {               
            // Only a non-empty result marks the terms accepted; a null or empty response marks
            // them not accepted.
            if (propertiesHandler.getProperties(property) != null) {
                if (propertiesHandler.getProperties(property).size() > 0) {
                    if (Log.isLoggable(Log.TRACE)) {
                        Log.trace(TAG_LOG, "Terms already accepted");
                    }                   
                    configuration.setTermsAndConditionsAccepted(true);                         
                } else {
                    if (Log.isLoggable(Log.TRACE)) {
                        Log.trace(TAG_LOG, "Terms not accepted");
                    }
                    configuration.setTermsAndConditionsAccepted(false);  
                }
            } else {
                if (Log.isLoggable(Log.TRACE)) {
                    Log.trace(TAG_LOG, "Terms not accepted due response is null");
                }
                configuration.setTermsAndConditionsAccepted(false);
            }
        }
        // Reached only when the property calls complete; an exception from PropertiesHandler skips
        // this save and leaves the previous stored flag in place.
        configuration.save();
    }
    
    /**
     * Thread that gets Terms and Conditions Acceptance status
     *
     */
    private class GetTermsAndConditionsThread extends Thread {

        public void run() {
            // While a credentials check is pending, the thread only logs and exits, leaving the
            // stored acceptance flag unchanged.
            if (configuration.isCredentialsCheckPending()) {
                if (Log.isLoggable(Log.DEBUG)) {
                    Log.debug(TAG_LOG, "Credentials are not ready to check server caps");
                }
            } else {
                try {
                    getAcceptanceStatus();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }
        
    /**
     * Thread that sets Terms and Conditions Acceptance status
     *
     */
    private class SetTermsAndConditionsThread extends Thread {

        public void run() {

            // Same guard as the read thread: while a credentials check is pending, nothing is sent
            // to the server.
            if (configuration.isCredentialsCheckPending()) {
                if (Log.isLoggable(Log.DEBUG)) {
                    Log.debug(TAG_LOG, "Credentials are not ready, unable to set terms and conditions to accepted");
                }
            } else {
                 try {

                    setAcceptanceStatus();
                  
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }

        }
    }

}
