package com.gallavio.client.controller;

/**
 * How much room the items of one source that can be removed from the device take.
 */
public class SpaceSaverSourceStatistics {

    private final int sourcePluginType;
    private final long size;
    private final int count;

    /**
     * @param sourcePluginType the id of the source
     * @param size the bytes the items take
     * @param count how many items there are
     */
    public SpaceSaverSourceStatistics(int sourcePluginType, long size, int count) {
        this.sourcePluginType = sourcePluginType;
        this.size = size;
        this.count = count;
    }

    public int getSourcePluginType() {
        return sourcePluginType;
    }

    public long getSize() {
        return size;
    }

    public int getCount() {
        return count;
    }

    @Override
    public String toString() {
        return "SpaceSaverSourceStatistics[" + sourcePluginType + ", " + size + " bytes, " + count + " items]";
    }
}
