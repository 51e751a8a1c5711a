package com.gallavio.util;

import com.gallavio.client.controller.ProfileProperty;
import com.gallavio.org.json.me.JSONException;
import com.gallavio.org.json.me.JSONObject;

import java.util.HashMap;
import java.util.Map;

/**
 * Helpers that read JSON fields with fallbacks and map profile field names to ProfileProperty.
 */
public class JSONUtil {

    /**
     * Filled once in the static block and never changed afterwards.
     */
    private static final Map<String, ProfileProperty.Property> stringPropertyMap;

    static {
        stringPropertyMap = new HashMap<>();
        stringPropertyMap.put("userid", ProfileProperty.Property.USERID);
        stringPropertyMap.put("useremail", ProfileProperty.Property.EMAIL);
        stringPropertyMap.put("firstname", ProfileProperty.Property.FIRSTNAME);
        stringPropertyMap.put("lastname", ProfileProperty.Property.LASTNAME);
        stringPropertyMap.put("phonenumber", ProfileProperty.Property.PHONENUMBER);
    }

    /**
     * Utility function to get a string value from a json element.
     * If the element is not found, it returns an empty string.
     * @param jsonObject the json object
     * @param key the key of the element to search
     * @return the string value of the element (empty string if not found).
     */
    public static final String getString(final JSONObject jsonObject, final String key) {
        return getString(jsonObject, key, "");
    }

    /**
     * Utility function to get a string value from a json element.
     * If the element is not found, it returnes the defaultValue.
     * @param jsonObject the json object
     * @param key the key of the element to search
     * @param defaultValue the value to return in case the element is missing
     * @return the string value of the element (defaultValue if not found).
     */
    public static final String getString(final JSONObject jsonObject, final String key, final String defaultValue) {
        // jsonObject must not be null. A key that is present but whose value getString rejects
        // also yields defaultValue, so callers cannot tell it apart from a missing key.
        if (jsonObject.has(key)) {
            try {
                return jsonObject.getString(key);
            } catch (JSONException ex) {
                //return default value
                return defaultValue;
            }
        } else {
            return defaultValue;
        }
    }

    /**
     * Lookup is exact and case-sensitive. Any name not among the five keys, such as "email" or
     * "UserId", returns null.
     */
    public static ProfileProperty.Property getProfilePropertyFromString(String propertyName) {
        return stringPropertyMap.get(propertyName);
    }
}
