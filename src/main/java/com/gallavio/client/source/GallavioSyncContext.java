/*
 * Adds typed accessors over SyncContext's generic value store for two settings: a bandwidth-saver
 * override flag and a sync type. The setters return this so calls can be chained.
 */
package com.gallavio.client.source;

import com.gallavio.sync.SyncContext;

public class GallavioSyncContext extends SyncContext {

    private static final String KEY_OVERRIDE_BEHAVIOR = "KEY_OVERRIDEBEHAVIOR";
    private static final String KEY_SYNCTYPE = "KEY_SYNCTYPE";

    public boolean getOverrideBandwidthSaverBehavior() {
        // The stored value must be a Boolean; an absent value reads as false.
        Boolean value = (Boolean) getValue(KEY_OVERRIDE_BEHAVIOR);
        return value == null ? false : value.booleanValue();
    }

    public GallavioSyncContext setOverrideBandwidthSaverBehavior(boolean value) {
        setValue(KEY_OVERRIDE_BEHAVIOR, value);
        return this;
    }

    public String getSyncType() {
        // String.valueOf turns an unset value into the four-character string "null" rather than
        // returning null.
        return String.valueOf(getValue(KEY_SYNCTYPE));
    }

    public GallavioSyncContext setSyncType(String value) {
        setValue(KEY_SYNCTYPE, value);
        return this;
    }

    @Override
    public String toString() {
        // Only the bandwidth flag is shown; the sync type is left out.
        return GallavioSyncContext.class.getSimpleName() + "(saveBandwidth=" + getOverrideBandwidthSaverBehavior() + ")";
    }

}
