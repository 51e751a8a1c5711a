/*
 * Holds an ordered list of ItemLocations that Playback navigates by track index, wrapping indexes
 * around the list. Construction registers this object on the bus for both metadata message types,
 * and release must be called to unregister it. Items can be appended at any time; removeItem finds
 * an item's position through Playback and deletes that entry.
 */
package com.gallavio.client.controller;

import com.gallavio.client.refreshable.RefreshablePlugin;
import com.gallavio.client.source.MetadataBusMessage;
import com.gallavio.client.source.MetadataMultipleOperationsBusMessage;
import com.gallavio.util.Log;
import com.gallavio.util.bus.Bus;
import com.gallavio.util.bus.BusMessageHandler;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * A Playback that keeps track of a list of ItemLocations, which can be fed at
 * construction time or afterwards.
 * It can also be used to display one single item: it will
 * display always the same item.
 * It registers itself on the bus for metadata messages until released.
 */
public class ItemLocationArrayPlayback extends Playback implements BusMessageHandler {
    private static final String TAG_LOG = Playback.class.getSimpleName();
    
    /**
     * Order defines track numbers: track n is the n-th element after wrapping.
     */
    private List<ItemLocation> script;
    
    public ItemLocationArrayPlayback () {
        script = new ArrayList<ItemLocation>();
        // register handler
        Bus.getInstance().registerMessageHandler(MetadataBusMessage.class, this);
        Bus.getInstance().registerMessageHandler(MetadataMultipleOperationsBusMessage.class, this);
    }

    public ItemLocationArrayPlayback (ItemLocation... il) {
        // Delegates to the no-argument constructor so the list exists and the handlers are
        // registered before items are added.
        this();
        for ( ItemLocation i : il ) {
            script.add(i);
        }
    }

    public void add (ItemLocation... il) {
        for ( ItemLocation i : il ) {
            script.add(i);
        }
    }
    
    public void add (Collection<ItemLocation> il) {
        script.addAll(il);
    }
    
    public ItemLocation getItemAt(Position p) {
    	int index;
    	
        // An unknown position or an empty list yields the shared placeholder instead of throwing.
        if (p.isUnknown() || (this.size() == 0)) {
            return ItemLocation.NO_ITEM_LOCATION;
        }

        // Java's remainder keeps the sign, so negatives need one extra shift: with 3 items, track
        // 4 gives 1 and track -1 gives -1 + 3 = 2.
        index = p.getTrack() % this.size();
        if (index <0 ) {
            index+=this.size();
        }
        return script.get(index);
    }
    
    public int size() {
        return script.size();
    }

    public boolean removeItem(Long itemId, RefreshablePlugin p) {
        if (Log.isLoggable(Log.TRACE)) {
            Log.trace(TAG_LOG, "removeItem " + itemId + " in " + p.getTag());
        }

        Position itemPosition = getPositionOfItem(itemId, p);
        Integer track = itemPosition.getTrack();

        if (Log.isLoggable(Log.DEBUG)) {
           if (track == null) {
            Log.debug(TAG_LOG, "Item not found in this playback object");
        } else {
            Log.debug(TAG_LOG, "It's track #" + track);
        }
    }

        // An unknown position means the item is not in this list.
        if (itemPosition.isUnknown()) {
            // will not play
            return false;
        }

        if (track == null) {
           // Not an item location
           if (Log.isLoggable(Log.DEBUG)) {
               Log.debug(TAG_LOG, "Item cannot be removed form the list of item location");
           }
            return false;
        } else {
            if (Log.isLoggable(Log.DEBUG)) {
               Log.debug(TAG_LOG, "Removing item " + itemId);
           }
           // remove(int) shifts later items down one place, so tracks after the removed one change
           // number; a null return counts as a failed removal.
           if (script.remove(track.intValue()) != null) {
               // List successfully updated
               return true;
           }
        }
       return false;
    }
    
    public void release() {
        super.release();
        Bus.getInstance().unregisterMessageHandler(MetadataBusMessage.class, this);
        Bus.getInstance().unregisterMessageHandler(MetadataMultipleOperationsBusMessage.class, this);
    }

    /**
     * Does not run on a separate thread
     */
    public boolean runOnSeparateThread() {
        return false;
    }

    @Override
    public ItemLocation[] getItemLocations() {
        // Returns a new array on each call; the ItemLocation objects themselves are shared with
        // the list.
        return script.toArray(new ItemLocation[script.size()]);
    }
}
