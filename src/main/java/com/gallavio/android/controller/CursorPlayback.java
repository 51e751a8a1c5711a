/*
 * Presents an Android Cursor as a Playback, where each track index is a cursor row. Each item is
 * the row's id column value wrapped in an ItemLocation together with the given plugin. Lookups
 * move the shared cursor's position. release closes the cursor, so it must be the last call made
 * on this object.
 */
package com.gallavio.android.controller;

import android.database.Cursor;

import com.gallavio.client.controller.ItemLocation;
import com.gallavio.client.controller.Playback;
import com.gallavio.client.refreshable.RefreshablePlugin;

public class CursorPlayback extends Playback {

    private String idColumnName;
    private final Cursor playbackCursor;
    private RefreshablePlugin refreshablePlugin;

    public CursorPlayback(Cursor cursor, RefreshablePlugin refreshablePlugin) {
        this.refreshablePlugin = refreshablePlugin;
        // A column named "id" is preferred and "_id" is the fallback; the fallback is not checked
        // here, so a cursor with neither column fails later in getColumnIndexOrThrow.
        if (cursor.getColumnIndex("id") != -1) {
            idColumnName = "id";
        } else {
            idColumnName = "_id";
        }
        playbackCursor = cursor;
        // An unpositioned cursor is moved to its first row; the assignment after this block then
        // overwrites the position with the cursor's own row index.
        if (cursor.isBeforeFirst() || cursor.isAfterLast()) {
            //if cursor isn't where we want it by default it gets positioned to item 0.
            cursor.moveToFirst();
            position = new Playback.Position(0, 0L);
        }
        position = new Playback.Position(cursor.getPosition(), 0L);
    }

    @Override
    public ItemLocation getItemAt(Playback.Position trackPosition) {
        ItemLocation location = ItemLocation.NO_ITEM_LOCATION;
        // moveToPosition returns false for an index outside the rows, and that case yields
        // NO_ITEM_LOCATION.
        boolean validPosition = playbackCursor.moveToPosition(trackPosition.getTrack());
        if (validPosition) {
            location = new ItemLocation(playbackCursor.getLong(playbackCursor.getColumnIndexOrThrow(idColumnName)), refreshablePlugin);
        }
        return location;
    }

    @Override
    public ItemLocation[] getItemLocations() {
        int count = size();
        int originalPosition = playbackCursor.getPosition();

        //if no item location is found we return an empty array
        ItemLocation[] locations = new ItemLocation[count];
        int itemIndex = 0;

        int idIndex = playbackCursor.getColumnIndexOrThrow(idColumnName);
        if (playbackCursor.moveToFirst()) {
            locations[itemIndex++] = new ItemLocation(playbackCursor.getLong(idIndex), refreshablePlugin);
            // The itemIndex bound keeps writes inside the array sized from getCount.
            while (playbackCursor.moveToNext() && (itemIndex < count )) {
                locations[itemIndex++] = new ItemLocation(playbackCursor.getLong(idIndex), refreshablePlugin);
            }
        }
        // Moves the cursor back to the row it had on entry, so this scan leaves the playback's
        // cursor position unchanged.
        playbackCursor.moveToPosition(originalPosition);
        return locations;
    }

    @Override
    public boolean removeItem(Long itemId, RefreshablePlugin refreshablePlugin) {
        return false;
    }

    @Override
    public int size() {
        return playbackCursor.getCount();
    }

    @Override
    public void release() {
         playbackCursor.close();
    }
}
