package com.gallavio.sapisync.sapi;

import com.gallavio.org.json.me.JSONException;
import com.gallavio.org.json.me.JSONObject;

import java.io.IOException;

/**
 * The SAPI picture of the day calls.
 */
public interface IPicOfTheDaySapiManager {

    /**
     * Returns the media item of today's picture, or null.
     */
    JSONObject getPicOfTheDay();

    /**
     * Imports today's picture into the user's account and returns the imported item, or null.
     */
    JSONObject importPicOfTheDay() throws IOException, JSONException;
}
