/*
 * Reports the device language to the server as the portal.language property when the server does
 * not have it yet. saveUserLanguageStatus runs the work either inline or on a background thread.
 * In both cases the handler first asks the server for the property and stores whether it exists in
 * the configuration. It then sends Locale.getDefault().getLanguage() only if the configuration
 * says the language was not reported. Exceptions are printed and never reach the caller.
 */
package com.gallavio.client.controller;

import com.gallavio.client.configuration.Configuration;
import com.gallavio.util.Log;

import java.util.HashMap;
import java.util.Locale;
import java.util.Vector;

/**
 * Manages the communication to the server regarding the portal language
 */
public class UserLanguageHandler {

    private static final String TAG_LOG = UserLanguageHandler.class.getSimpleName();
    private Controller controller;
    private Configuration configuration;
    
    //Language field to get/set in properties handler
    private static final String PORTAL_LANGUAGE_FIELD = "portal.language";

    public UserLanguageHandler(Controller controller) {
        this.controller = controller;
        this.configuration = controller.getConfiguration();
    }

    
    /**
     * With runOnThread false the call blocks on the server round trips. With true it returns at
     * once, and the thread skips the work while a credentials check is pending.
     */
    public void saveUserLanguageStatus (boolean runOnThread) {
        if (Log.isLoggable(Log.TRACE)) {
            Log.trace(TAG_LOG, "Saving Language status");
        }
        if (runOnThread) {
            new SetUserLanguageThread().start();
        } else {
            try {
                setUserLanguageStatus();
            } catch (Exception e) {
                e.printStackTrace();                    
            }
        }
    }
    
    /**
     * Reports the device language to the server if it was not reported yet
     */
    private void setUserLanguageStatus() throws Exception{
        
        // get status
        getUserLanguageStatus();  
        
        //check status is reported
        if (!configuration.isLanguageReported()) {
            // A new PropertiesHandler is created here, separate from the one used by
            // getUserLanguageStatus.
            PropertiesHandler propertiesHandler = getPropertiesHandler();
            HashMap<String, String> props = new HashMap<String, String>();
          
            // Only the language code of the default locale is sent, for example "en" for an
            // English locale, without a country part.
            String locale = Locale.getDefault().getLanguage();
            if (Log.isLoggable(Log.TRACE)) {
                Log.trace(TAG_LOG, "Reporting language "+locale);
            }
            props.put(PORTAL_LANGUAGE_FIELD, locale);
            propertiesHandler.setProperties(props);
        }
    }
    
    /**
     * Any non-empty result for portal.language counts as already reported. An empty map or a null
     * response marks the language as not reported.
     */
    protected void getUserLanguageStatus() throws Exception{
        PropertiesHandler propertiesHandler = getPropertiesHandler();
        Vector propertyNames = new Vector<String>();
        propertyNames.add(PORTAL_LANGUAGE_FIELD);
        // When the factory returns null, the flag is left as it was, but the configuration is
        // still saved below.
        if (propertiesHandler != null) {
            
            HashMap<String, String> languageStatus = propertiesHandler.getProperties(propertyNames);
            if (languageStatus != null) {
                
                if (propertiesHandler.getProperties(propertyNames).size() > 0) {
                    
                    if (Log.isLoggable(Log.TRACE)) {
                        Log.trace(TAG_LOG, "Language already reported");
                    }
                    configuration.setLanguageReported(true);
                } else {
                    if (Log.isLoggable(Log.TRACE)) {
                        Log.trace(TAG_LOG, "Language not reported");
                    }
                    configuration.setLanguageReported(false);
                }
            } else {
          
                if (Log.isLoggable(Log.TRACE)) {
                    Log.trace(TAG_LOG, "Language not accepted due response is null");
                }
                configuration.setLanguageReported(false);
            }
        } 
        // Saved on every path, including when no handler was available.
        configuration.save();
    } 
     
    /**
     * Protected factory so a subclass can supply a different handler.
     */
    protected  PropertiesHandler getPropertiesHandler() {
        return new PropertiesHandler(controller);
    }
    /**
     * Background runner used by saveUserLanguageStatus(true).
     */
    private class SetUserLanguageThread extends Thread {           


        public void run() {
            //Checking if there is a credentials check pending
            if (configuration.isCredentialsCheckPending()) {
                if (Log.isLoggable(Log.DEBUG)) {
                    Log.debug(TAG_LOG, "Credentials are not ready, unable to set terms and conditions to accepted");
                }
            } else {
                try {
                    setUserLanguageStatus();        
                } catch (Exception e) {
                    e.printStackTrace();                    
                }
            }
        }
    } 
}
