/*
 * Holds the data for one notification: id, severity, icon, ticker, title, message, an untyped tag,
 * persistence, sound and a map of typed extras. Every setter returns this, so calls can be
 * chained, and the nested Factory builds objects through that chain, since the constructor is
 * private. Extras are stored as plain Objects; the typed getters give back a value only when it
 * has the requested type.
 */
package com.gallavio.client.controller;

import java.io.Serializable;
import java.util.HashMap;

public class NotificationData {

    /*********
    * Constants
    * *******/

    /**
     * Constants for the severity
     */
    final public static int SEVERITY_NORMAL  = 0;
    /**
     * NotificationController uses only SEVERITY_NORMAL and SEVERITY_WARNING.
     */
    final public static int SEVERITY_WARNING = 1;
    final public static int SEVERITY_ERROR   = 2;

    /*******
    * Fields
    * ****/

    private int id;
    private int severity;
    /**
     * Stays 0 unless set; every Factory overload except the full one passes 0.
     */
    private int iconResource;
    private String ticker;
    private String title;
    private String message;

    // Any other object that the notification operations might need
    private Object tag;

    private boolean persistent = true; //by default a notification is persistent
    private boolean makeSound = false;

    /**
     * Starts as an empty map, so the null checks in the setExtra methods only matter if something
     * else set the field to null.
     */
    private HashMap<String, Object> extras = new HashMap<String, Object>();

    /******************
    * Getters & Setters
    * ***************/

    public int getId() {
        return id;
    }

    public NotificationData setId(int id) {
        this.id = id;
        return this;
    }

    public int getSeverity() {
        return severity;
    }

    public NotificationData setSeverity(int severity) {
        this.severity = severity;
        return this;
    }

    public int getIconResource() {
        return iconResource;
    }

    public NotificationData setIconResource(int res) {
        this.iconResource = res;
        return this;
    }

    public String getTicker() {
        return ticker;
    }

    public NotificationData setTicker(String ticker) {
        this.ticker = ticker;
        return this;
    }

    public String getTitle() {
        return title;
    }

    public NotificationData setTitle(String title) {
        this.title = title;
        return this;
    }

    public String getMessage() {
        return message;
    }

    public NotificationData setMessage(String message) {
        this.message = message;
        return this;
    }

    public Object getTag() {
        return tag;
    }

    public NotificationData setTag(Object tag) {
        this.tag = tag;
        return this;
    }

    /**
     * Private, so objects come from the nested Factory, which goes through the chained setters.
     */
    private NotificationData() {}

    public NotificationData setPersistent(boolean persistent) {
        this.persistent = persistent;
        return this;
    }

    public boolean isPersistent() { return this.persistent; }

    public NotificationData setMakeSound(boolean makeSound) {
        this.makeSound = makeSound;
        return this;
    }

    public boolean getMakeSound() { return this.makeSound; }

    // Extras
    public NotificationData setExtras(HashMap<String, Object> extras) {
        // Merges into the existing map instead of replacing it, and null counts as empty; keys
        // already present are overwritten by the new values.
        HashMap<String, Object> map = extras == null ? new HashMap<String, Object>() : extras;
        this.extras.putAll(map);
        return this;
    }

    /**
     * Returns the object's own map, not a copy, so changes a caller makes to it change this
     * notification's extras.
     */
    public HashMap<String, Object> getExtras() {
        return this.extras;
    }

    /**
     * A later put with the same key replaces the earlier value whatever its type; the typed
     * overloads only decide which kind of value is stored.
     */
    public NotificationData setExtra(String key, String value) {
        if(extras == null) {
            extras = new HashMap<String, Object>();
        }
        extras.put(key, value);
        return this;
    }

    public NotificationData setExtra(String key, Boolean value) {
        if(extras == null) {
            extras = new HashMap<String, Object>();
        }
        extras.put(key, value);
        return this;
    }

    public NotificationData setExtra(String key, Integer value) {
        if(extras == null) {
            extras = new HashMap<String, Object>();
        }
        extras.put(key, value);
        return this;
    }

    public NotificationData setExtra(String key, Long value) {
        if(extras == null) {
            extras = new HashMap<String, Object>();
        }
        extras.put(key, value);
        return this;
    }

    public NotificationData setExtra(String key, Serializable value) {

        if(extras == null) {
            extras = new HashMap<String, Object>();
        }
        extras.put(key, value);
        return this;
    }

    public Boolean getExtraBoolean(String key) {
        // Gives null when the key is missing or holds another type: after setExtra("k", 5),
        // getExtraBoolean("k") returns null and getExtraInteger("k") returns 5.
        return extras != null && extras.containsKey(key) && extras.get(key) instanceof Boolean ? (Boolean) extras.get(key) : null;
    }

    public Integer getExtraInteger(String key) {
        return extras != null && extras.containsKey(key) && extras.get(key) instanceof Integer ? (Integer) extras.get(key) : null;
    }

    public String getExtraString(String key) {
        return extras != null && extras.containsKey(key) && extras.get(key) instanceof String ? (String) extras.get(key) : null;
    }

    public Long getExtraLong(String key) {
        return extras != null && extras.containsKey(key) && extras.get(key) instanceof Long ? (Long) extras.get(key) : null;
    }

    public Serializable getExtraSerializable(String key) {

        // Matches any Serializable value, which includes the String, Boolean, Integer and Long
        // values the other getters read.
        return extras != null && extras.containsKey(key) && extras.get(key) instanceof Serializable ? (Serializable) extras.get(key) : null;
    }


    /**
     * Factory class to manage the object creation
     */
    public static class Factory {

        /**
         * Full form that the other overloads delegate to; it sets every field through the chain,
         * and setExtras merges the given map, treating null as empty.
         */
        public static NotificationData create(int id, int severity, String ticker, String title, String message, int iconResource, Object tag, HashMap<String, Object> extras) {
            NotificationData nd = new NotificationData()
                    .setId(id)
                    .setSeverity(severity)
                    .setTicker(ticker)
                    .setTitle(title)
                    .setMessage(message)
                    .setIconResource(iconResource)
                    .setTag(tag)
                    .setExtras(extras);

            return nd;
        }

        public static NotificationData create(int id, int severity, String title, String message) {

            return create(id, severity, null, title, message, 0, null, null);
        }

        public static NotificationData create(int severity, String title, String message) {

            // Overloads without an id leave it 0, the same as fixed id 0 in the caller's id space.
            return create(0, severity, null, title, message, 0, null, null);
        }

        public static NotificationData create(int severity, String ticker, String title, String message, Object tag) {

            return create(0, severity, ticker, title, message, 0, tag, null);
        }

        /**
         * The form NotificationController calls; its last argument becomes the tag, where the
         * controller puts the screen list or null.
         */
        public static NotificationData create(int id, int severity, String ticker, String title, String message, Object tag) {

            return create(id, severity, ticker, title, message, 0, tag, null);
        }

        public static NotificationData create(int id, int severity, String ticker, String title, String message, Object tag, HashMap<String, Object> extras) {

            return create(id, severity, ticker, title, message, 0, tag, extras);
        }

    }
}
