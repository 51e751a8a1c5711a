/*
 * Process-wide holder for a single validation key, stored in a StringKeyValueTable named
 * "sapistore". Access goes through getInstance, and each read, write and reset locks on the table
 * object.
 */
package com.gallavio.sapisync.sapi;

import com.gallavio.storage.StringKeyValueTable;

public class SapiStore {

    private static SapiStore instance;

    private static final String KEY_VALIDATION_KEY = "VALIDATION_KEY";
    private final StringKeyValueTable store;

    private SapiStore() {
        this.store = new StringKeyValueTable("sapistore", true);
    }

    /**
     * Creation happens lazily under the class lock, so concurrent first calls still produce one
     * instance.
     */
    public synchronized static SapiStore getInstance() {
        if (instance == null) {
            instance = new SapiStore();
        }
        return instance;
    }

    public void updateValidationKey(final String validationKey) {
        // Locks the table instead of the class, so key access never waits on getInstance.
        synchronized(store){
            store.put(KEY_VALIDATION_KEY, validationKey);
        }
    }

    public String getValidationKey() {
        String toReturn;
        synchronized(store){
            toReturn = store.get(KEY_VALIDATION_KEY);
        }
        return toReturn;
    }

    public void reset() {
        synchronized(store){
            // Clears the table, and with it the stored validation key.
            store.reset();
        }
    }
}
