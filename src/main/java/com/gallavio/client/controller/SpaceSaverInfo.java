package com.gallavio.client.controller;

import java.util.List;

/**
 * Collection of statistics about one or more sources
 *
 */
public class SpaceSaverInfo {
    
    /**
     * Kept as passed; getSpace sums it again on every call.
     */
    private List<SpaceSaverSourceStatistics> statistics;

    public SpaceSaverInfo(List<SpaceSaverSourceStatistics> statistics) {
        this.statistics = statistics;
    }
    
    /**
     * @return the overall space used by all the sources in bytes
     */
    public long getSpace() {
        long result = 0;
        // An empty list gives 0.
        for (SpaceSaverSourceStatistics stat : statistics) {
            result += stat.getSize();
        }
        return result;
    }

    /**
     * @return the statistics of each source
     */
    public List<SpaceSaverSourceStatistics> getSourcesStatistics() {
        return statistics;
    }

}
