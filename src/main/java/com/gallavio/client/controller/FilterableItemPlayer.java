/*
 * Moves the playback position by a count of items that only includes those isToBeSkipped lets
 * through, advancing one track at a time with the parent's computePosition. Skipped items are
 * stepped over without counting toward the offset.
 */
package com.gallavio.client.controller;

import com.gallavio.client.configuration.Configuration;
import com.gallavio.client.refreshable.RefreshablePlugin;
import com.gallavio.util.Log;

public abstract class FilterableItemPlayer extends ItemPlayer {

    private static final String TAG_LOG =
            FilterableItemPlayer.class.getSimpleName();

    public FilterableItemPlayer(RefreshablePlugin refreshablePlugin,
                                int initialStatus, Configuration configuration) {
        super(refreshablePlugin, initialStatus, configuration);
    }

    @Override
    protected Playback.Position computePosition(Playback.Position p, int offset) {
        // Unknown positions are returned unchanged; an offset of 0 returns a new Position on the
        // same track.
        if (!p.isUnknown()) {

            int step;
            if (offset < 0) {
                step = -1;
            } else {
                step = +1;
            }

            if (Log.isLoggable(Log.TRACE)) {
                Log.trace(TAG_LOG, "Compute position: start position is "
                        + p.getTrack() + ", offset is " + offset + ", step is " + step);
            }

            int skippableItems = 0;
            Playback.Position actualPos =
                    playback.new Position(p.getTrack().intValue());

            // Each pass moves one track in the offset's direction and counts it only if it is not
            // skipped. Example: from track 3 with offset 2, where track 4 is skipped, the steps
            // reach 4 (count 0), 5 (count 1) and 6 (count 2), so track 6 is returned.
            while (skippableItems != Math.abs(offset)) {

                actualPos = super.computePosition(actualPos, step);

                if (Log.isLoggable(Log.TRACE)) {
                    String sourceName = refreshablePlugin != null ? refreshablePlugin.getLabel() :
                            "<null source>";
                    String position = actualPos.getTrack().toString();
                    Log.trace(TAG_LOG, "Compute position for " + sourceName + ": after step new " +
                            "position is " + position);
                }

                ItemLocation item = playback.getItemAt(actualPos);
                if (!isToBeSkipped(item)) {
                    skippableItems++;
                }
                // prevent infinite loops
                // also exits if all tracks are skippable
                if (actualPos.getTrack().equals(p.getTrack())) {
                    // Reaching the start track with nothing counted stops the loop, after one
                    // extra step that leaves the result one track past the start; if something was
                    // counted, the loop keeps going.
                    if (skippableItems == 0) {
                        actualPos = super.computePosition(actualPos, step);
                        break;
                    }
                }
            }
            Log.trace(TAG_LOG, "Compute position: returning " + actualPos.getTrack());
            return actualPos;
        }
        return p;
    }
}
