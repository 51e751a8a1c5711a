package com.gallavio.client.controller;

import com.gallavio.client.refreshable.RefreshablePlugin;
import com.gallavio.client.source.MetadataBusMessage;
import com.gallavio.client.source.MetadataMultipleOperationsBusMessage;
import com.gallavio.client.source.SourcePlugin;
import com.gallavio.util.Log;
import com.gallavio.util.bus.BusMessage;

/**
 * This class model the details related to the playback of
 * a media. The media can be one or more item tracks. It keeps
 * the current positions and the metadata associated to the media.
 */
public abstract class Playback {

    private static final String TAG_LOG = Playback.class.getSimpleName();

    private ItemLocation itemLocation;
    
    /**
     * This is an instance field, so each playback has its own unknown position, and the reference
     * comparison in getCurrentItemLocation relies on that instance.
     */
    public final Position UNKNOWN_POSITION = new UnknownPosition();

    public static enum PlaybackMode {
        UNDEFINED, // mode has not been set yet
        PENDING,
        LOCAL_ONLY,
        LOCAL_AND_REMOTE
    }

    protected PlaybackModeChangeListener playbackChangeListener;

    
    /**
     * Starts with a null track, which isUnknown treats as unknown.
     */
    protected Position position = new Position(null, null);
    protected PlaybackMode playbackMode = PlaybackMode.UNDEFINED;
    
    protected Playback() {
    }

    /**
     * Returns the ItemLocation where the current playback is pointing to or 
     * {@code ItemLocation.NO_ITEM_LOCATION} if the playback is playing no items.
     * 
     * @return the ItemLocation where the current playback is pointing to.
     */
    public ItemLocation getCurrentItemLocation() {
        // If the ItemLocation is cached and it has the same key and plugin
        // of the current item in the playback, it is still valid so return it.
        if( itemLocation != null && 
            itemLocation.getId().equals(getItemAt(position).getId()) &&
            itemLocation.getPlugin()==getItemAt(position).getPlugin()
          ) {
            
            return itemLocation;
        } else if (position.isUnknown()) {
            return ItemLocation.NO_ITEM_LOCATION;
        } else if(size() == 0) {        
            return ItemLocation.NO_ITEM_LOCATION;
        } else {
            
          // A track at or past the end, e.g. track 5 in a 3-item playback, falls back to track 0
          // at 0 ms.
          if (position.getTrack().intValue()>=size()) {
              
            /*
             * We could be pointing to a track beyond the end of the 
             * script, so we reset the position to the first track.
             */
              position = new Position(0);
          } 
            
          // The result is cached; the check at the top reuses it while the id and plugin at the
          // current position still match.
          itemLocation = getItemAt(position);
          return itemLocation;
        }
    }
    
    abstract public ItemLocation[] getItemLocations();
    
    public void release() {}
    
    abstract public int size(); 
    
    /**
     * Returns the ItemLocation at the given position of the playback.
     * 
     * @param p the desired position in the playback of the item
     * @return the ItemLocation
     */
    public abstract ItemLocation getItemAt(Position p);
    
    /**
     * Sets the listener notified when the playback mode changes.
     * 
     * @param l the listener
     */    
    public void setOnPlaybackModeChangeListener(PlaybackModeChangeListener l) {
        if(Log.isLoggable(Log.TRACE)) {
            Log.trace(TAG_LOG, "setting playbackmodechangelistener to " + l);
        }
        playbackChangeListener = l;
    }
    
    public PlaybackMode getPlaybackMode() {
        return playbackMode;
    }
    
    /**
     * The listener is notified on every call, even when the mode does not change.
     */
    public void setPlaybackMode(PlaybackMode mode) {
        playbackMode = mode;
        if(playbackChangeListener != null) {
            playbackChangeListener.onPlaybackModeChange(this);
        }
    }
    
    /**
     * Returns the time in the current track when the playback stopped/paused.
     * @return
     */
    public Long getCurrentPositionWithinItem() {
        return position.getMilliseconds();
    }

    public Position getPosition() {
        return position;
    }
    
    /**
     * Move to the given position, this is normally done when a make a fast
     * forward or back and reach a different position in the playback
     * @param newPosition The new position at which the playback is moved to. 
     */
    public void moveTo(Position newPosition) {
        // Rejects tracks at or past size(), e.g. track 3 in a 3-item playback.
        if(newPosition.getTrack().intValue()>=size()) {
           throw new IllegalArgumentException("Invalid position: " + newPosition + " script size is " + size());
        }
        
        position = newPosition;
    }

    
     /**
     * Return the {@code Position} of the item having the same id and plugin
     * passed. If no items matches the query we return UNKNOWN_POSITION
     * 
     * @param itemId the key of the Item 
     * @param refreshablePlugin the plugin where the item is managed
     * @return The position of the item. If no items are found in the playback
     * having the same id and plugin it returns UNKNOWN_POSITION.
     */
    public Position getPositionOfItem(Long itemId, RefreshablePlugin refreshablePlugin) {
        // Returns the first match, scanning only the first size() entries of the array.
        ItemLocation[] items = getItemLocations();
        for(int i=0; i<size(); i++) {
            ItemLocation item = items[i];
            if(itemId.equals(item.getId()) &&
                    refreshablePlugin.equals(item.getPlugin())) 
            {
                return new Position(i);
            }
        }
        // The item may be no more in the playback (maybe removed or moved).
        return UNKNOWN_POSITION;
    }
    
    /**
     * Returns the id of the part next to the part having the same id and plugin as
     * the one passed. 
     * If the part is at the end of the script the id of the first in the script
     * is returned. If there is no part with that key in the script -1 is
     * returned. 
     * @param itemId the id of the item
     * @param sourcePlugin the plugin that owns the item
     * @return 
     */
    public Long getNextIdOfTheNextPosition(Long itemId, SourcePlugin sourcePlugin) {
        ItemLocation[] items = getItemLocations();
        // The order wraps: in a 3-item playback the item at track 2 gives the id at track 0. An
        // unmatched id gives -1.
        for(int i=0; i<size(); i++) {
            ItemLocation item = items[i];
            if(itemId.equals(item.getId()) &&
                    sourcePlugin.equals(item.getPlugin())) 
            {
                i++;
                if(i<size()) {
                    return items[i].getId();    
                } else if(i==size()) {
                    return items[0].getId();
                } else {
                    return item.getId();
                }                    
            }
        }
        return -1L;
    }
    
    /**
     * Remove all the item copies corresponding to this key.
     * All the Tracks (one for each copy) with this item are removed.
     * @param itemId the id of the item
     * @param refreshablePlugin the plugin that owns the item
     */
    abstract public boolean removeItem(Long itemId, RefreshablePlugin refreshablePlugin);
    
    /**
     * Reconciles the position associated to the playback with the real
     * position of the playback.
     * Specifically, the metadata are refreshed/reloaded from the database 
     * if a metadata update message is received and the item is removed
     * from the playback if a metadata delete message is received.
     * 
     * @param msg the BusMessage received
     */
    public void receiveMessage(BusMessage msg) {
        
        if (msg instanceof MetadataBusMessage) {
            MetadataBusMessage mbm = (MetadataBusMessage)msg;
            
            // Action 1 refreshes the item from the database and action 2 removes it; other actions
            // are ignored.
            if( mbm.getAction() == 1) {
                
                // getPositionOfItem gives UNKNOWN_POSITION for an item no longer in the playback;
                // the refresh runs only when the location found is not NO_ITEM_LOCATION.
                ItemLocation item = 
                        getItemAt(getPositionOfItem((Long)mbm.getKey(), mbm.getRefreshablePlugin()));
                
                if(item!= ItemLocation.NO_ITEM_LOCATION) {
                    if (Log.isLoggable(Log.DEBUG)) {
                        Log.debug(TAG_LOG, "Refreshing from DB the position of item " + item.getId());
                    }
                    item.refreshLocationsFromDB();
                }
                
            } else if(mbm.getAction() == 2) {
                if (Log.isLoggable(Log.DEBUG)) {
                    Log.debug(TAG_LOG, "Removing the deleted item " + mbm.getKey());
                }
                removeItem((Long)mbm.getKey(), mbm.getRefreshablePlugin());
            } 
            
        } else if (msg instanceof MetadataMultipleOperationsBusMessage) {
            MetadataMultipleOperationsBusMessage messages = 
                    (MetadataMultipleOperationsBusMessage)msg;
            // Each contained message is handled as if received alone, in the order given.
            for (MetadataBusMessage aMsg : messages.getMetadataBusMessages()) {
                receiveMessage(aMsg);
            }
        }
    }
    
    /**
     * Return the number of items of this playback having state "LOCAL".
     * 
     * @return
     */
    public int countLocalItems() {
        int locals = 0;
        for (ItemLocation i : getItemLocations()) {
            if (i.getFullItem().isLocal()) {
                locals++;
            }
        }
        return locals;
    }

    /**
     * Return true if playback contains at least one REMOTE_ONLY object
     *
     * @return true if it has REMOTE_ONLY objects, false otherwise
     */
    public boolean hasAtLeastOneRemoteOnlyItem() {
        boolean hasRemotes = false;
        for (ItemLocation i : getItemLocations()) {
            if (i.getFullItem().isRemoteOnly()) {
                hasRemotes = true;
                break;
            }
        }
        return hasRemotes;
    }

    /**
     * Return true if playback contains at least one LOCAL object
     *
     * @return true if it has LOCAL objects, false otherwise
     */
    public boolean hasAtLeastOneLocalItem() {
        boolean hasLocals = false;
        for (ItemLocation i : getItemLocations()) {
            if (i.getFullItem().isLocal()) {
                hasLocals = true;
                break;
            }
        }
        return hasLocals;
    }
    
    /**
     * Two Playback objects are equals if:
     *   <ul>
     *       <li> contains the same items (same item keys);
     *       <li> the position is the same;
     *   </ul>
     */
    @Override
    public boolean equals(Object o) {
        // After identity, only ItemLocationArrayPlayback instances can compare equal.
        if (super.equals(o)) return true;
        if (!(o instanceof ItemLocationArrayPlayback)) return false;
        ItemLocationArrayPlayback that = (ItemLocationArrayPlayback)o;
        if (this.size() != that.size()) return false;
        // Current locations are compared by reference, not with equals.
        if (this.getCurrentItemLocation() != that.getCurrentItemLocation()) return false;
        if (this.getCurrentPositionWithinItem() == null ? that.getCurrentPositionWithinItem() != null : !this.getCurrentPositionWithinItem().equals(that.getCurrentPositionWithinItem())) return false;

        // Every item of this playback must be at the same track index in the other one.
        for(ItemLocation i : this.getItemLocations()) {
            Integer thisTrack = this.getPositionOfItem(i.getId(), i.getPlugin()).getTrack();
            Integer thatTrack = that.getPositionOfItem(i.getId(), i.getPlugin()).getTrack();
            if (!thisTrack.equals(thatTrack)) return false;
        }
        return true;
    }

    /**
     * This is an inner class: isLast, getPrevious and isUnknown use the enclosing playback's size
     * and unknown position, so a position belongs to one playback.
     */
    public class Position {
        private Integer track;
        private Long milliseconds;

        public Position(Integer t, Long m) {
            track = t;
            milliseconds = m;
        }
        
        /**
         * Starts at the beginning of the track.
         */
        public Position(int t) {
            track = t;
            milliseconds = 0L;
        }

        public Integer getTrack() {
            return track;
        }
        
        public Integer setTrack(int t) {
            track =t;
            return track;
        }
        
        public Long getMilliseconds() {
            return milliseconds;
        }
        
        public void resetMilliseconds() {
            milliseconds = 0L;
        }
        
        public boolean isUnknown() {
            // A position is unknown exactly when its track is null, since UNKNOWN_POSITION's own
            // track is null.
            return getTrack() != null ? getTrack().equals(UNKNOWN_POSITION.getTrack()) : true;
        }
        
        @Override
        public String toString() {
            return "#" + track + " @ " + milliseconds + "ms";
        } 
        
        public Position getNext() {
            // Navigation wraps: with 4 tracks, next of 3 is 0 and previous of 0 is 3. Neighbours
            // always start at 0 ms.
            return isUnknown() ? UNKNOWN_POSITION : isLast() ? new Position(0) : new Position(track+1);
        }
        
        public Position getPrevious() {
            return isUnknown() ? UNKNOWN_POSITION : isFirst() ? new Position(size()-1) : new Position(track-1);
        }
        
        protected boolean isFirst() {
            return track.intValue() == 0;
        }
        
        protected boolean isLast() {
            // Uses >=, so a track beyond the end also counts as last and its next is track 0.
            return track.intValue() >= size()-1;
        }
        
        @Override
        public boolean equals(Object obj) {
            if (!(obj instanceof Position)) return false;
            Position that = (Position)obj;
            // Two unknown positions are equal whatever their milliseconds; otherwise track and
            // milliseconds must both match, with null equal only to null.
            boolean bothUnknowns = (this.isUnknown() && that.isUnknown());
            if (!bothUnknowns) {
                boolean sameTrack, sameMillis;
                if (that.getTrack() != null) {
                    sameTrack = that.getTrack().equals(this.getTrack());
                } else {
                    sameTrack = this.getTrack() == null;
                }
                if (that.getMilliseconds() != null) {
                    sameMillis = that.getMilliseconds().equals(this.getMilliseconds());
                } else {
                    sameMillis = this.getMilliseconds() == null;
                }
                if (!sameTrack || !sameMillis) return false;
            }
            return true;
        }
    }
    
    /**
     * setTrack is ignored, so the unknown position keeps its null track.
     */
    protected class UnknownPosition extends Position {
        public UnknownPosition() {
            super(null, null);
        }
        @Override
        public Integer setTrack(int t) {
            return null;
        }
    }
}
