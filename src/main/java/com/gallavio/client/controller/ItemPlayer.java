package com.gallavio.client.controller;

import com.gallavio.client.configuration.Configuration;
import com.gallavio.client.refreshable.RefreshablePlugin;
import com.gallavio.client.ui.OpenItemScreen;
import com.gallavio.client.ui.Screen;
import com.gallavio.platform.NetworkStatus;
import com.gallavio.platform.PlatformFactory;
import com.gallavio.util.Log;
import com.gallavio.util.bus.Bus;
import com.gallavio.util.bus.BusMessage;

/**
 * This class is in charge of playing back items (track, photo and video).
 * It is initialized with a Playback object, that is responsible to keep track of the
 * rotation of items, including the current position.
 *
 * Supported operations:
 *
 *   play()                       : start playing the current item
 *   setPlayback(Playback)        : tells the player the list of tracks to play back
 *   jump(int)                    : move onward or backward the specified number of elements
 */
public abstract class ItemPlayer {

    private static final String TAG_LOG = ItemPlayer.class.getSimpleName();

    // Possible values for the state
    public static final int STATUS_BROKEN    =  0;
    /**
     * Only PREPARING and PLAYING count as a play request (see isPlayRequested).
     */
    public static final int STATUS_IDLE      = -2;
    public static final int STATUS_MOVING    = -1;
    public static final int STATUS_PREPARING =  1;
    public static final int STATUS_PLAYING   =  2;

    protected Playback playback;
    protected RefreshablePlugin refreshablePlugin;
    
    private Configuration configuration;
   
    private int status;

    private boolean isFirst = true;

    protected QueryResultProvider queryResultProvider;

    public ItemPlayer(RefreshablePlugin plugin, int initialStatus, Configuration appConfiguration) {
        refreshablePlugin = plugin;
        configuration = appConfiguration;
        status = initialStatus;
        isFirst = true;
    }

    public Playback getPlayback () {
        return playback;
    }

    public void setFirst(boolean first) {
        isFirst = first;
    }

    public void setQueryResultProvider(QueryResultProvider provider) {
        queryResultProvider = provider;
    }
    
   public abstract void replay ();

    /**
     * Prepares everything and plays the song. The calling screen is passed as an
     * argument to allow for the display of a progress dialog. It can be left to
     * null.
     */
    public abstract boolean play(Screen screen);

    /**
     * Pauses playback. Return true if it was playing.
     */
    public abstract boolean pause();
    
    public void release () {}

    // This initialization happens at the very first start
    private void initPlayback(Playback p) {
        // Close references to the previous playback, if any
        release();

        // Initialize the playback with the new data
        isFirst = true;

        // Pausing happens before the new playback is assigned, so it acts on the previous one.
        pause();
        playback = p;
    }

    public void setPlayback (Playback newPlayback) {
         Playback currentPlayback = getPlayback();
        // Check if we are re-initializing the same list with the same content
        if (   (newPlayback != null)
            && !newPlayback.equals(currentPlayback)
        ) {
            ItemLocation newList = newPlayback.getCurrentItemLocation();
            ItemLocation oldList = null;
            if (currentPlayback != null) {
                oldList = currentPlayback.getCurrentItemLocation();
            }

            // Both lists have a current item: swap without pausing and mark as not first. If only
            // the new one has an item, it is treated as a fresh start: pause, then mark as first.
            if ((newList != null) && (oldList != null)) {
                resetPlayback(newPlayback);
            } else if (newList != null) {
                // Assume the current item was set only for resume
                initPlayback(newPlayback);
            }
        }
    }

    private void resetPlayback(Playback newPlayback) {
        // Unlike initPlayback, this does not pause, so the player state carries over to the new
        // list.
        release();
        isFirst = false;
        playback = newPlayback;
    }
    
    /**
     * When the user switch between illustration elements he is
     * performing a seek inside the running track. 
     * 
     * @param pos new seek position inside the track
     */
    public void seek(Playback.Position pos, int direction) {

    	// playback must be non-null. move() checks this, but moveTo() does not.
    	if (Log.isLoggable(Log.TRACE)) {
    		Log.trace(TAG_LOG, "seek to " + pos);
    	}

        // Set new position in the playback
        playback.moveTo(pos);
        
        // When idle or moving, listeners get MOVING followed by IDLE, so a move is reported even
        // without playback. PREPARING has no break: it goes to IDLE and then PREPARING again,
        // which restarts preparation. BROKEN and PLAYING go straight to PREPARING.
        switch (getStatus()) {
            case STATUS_IDLE:
            case STATUS_MOVING:
                setStatus(ItemPlayer.STATUS_MOVING, direction);
                setStatus(ItemPlayer.STATUS_IDLE, direction);
                break;
            case STATUS_PREPARING:
                setStatus(ItemPlayer.STATUS_IDLE, direction);
            case STATUS_BROKEN:
            case STATUS_PLAYING:
                setStatus(ItemPlayer.STATUS_PREPARING, direction);
                break;
        }            
  
    }

    public boolean isPlayRequested() {
        return ((getStatus() == ItemPlayer.STATUS_PLAYING) ||
                (getStatus() == ItemPlayer.STATUS_PREPARING));
    }


    /**
     * Moves to the previous track
     */
    public void previous() {
        move(-1);
    }

    /**
     * Moves to the next track
     */
    public void next() {
        move(1);
    }

    /**
     * Moves forward or backward an arbitrary number of positions.
     */
    public void jump(int delta) {
        move(delta);
    }

    /**
     * Move to the given position
     * 
     * @param position the new position
     */
    public void moveTo(int position) {        
    	// The target index is also passed on as the direction value.
    	seek(playback.new Position(position),position);
    }

    protected void move(int delta) {
        if (playback != null) {
            Playback.Position position = playback.getPosition();
            if (position.isUnknown()) {
                // From an unknown position, moves count from track 0. With delta 1 and size 3, the
                // result is track 1.
                position=playback.new Position(0);
            }

            seek(computePosition(position,delta),delta);
        }
    }

    protected Playback.Position computePosition(Playback.Position position, int delta) {
        // Navigate through local items
        if (position.isUnknown() || (playback.size() == 0)) {
            // Now even treat unknown's as in-place operations.
            // Position will be unknown anyway.
            return position;
        }

        int i = position.getTrack() + delta;
        // Wraps in both directions. Track 0, delta -1, size 4: -1 % 4 = -1, then 3. Track 3, delta
        // 2: 5 % 4 = 1.
        i = i % playback.size();
        if (i < 0) {
            i += playback.size();
        }

        return playback.new Position(i);
    }
    
    public void prepareToPlay() {
        setStatus(STATUS_PREPARING);
    }
    
    /**
     * Returns the current status of the player.
     * 
     * @return the current status.
     */        
    public int getStatus() {
        return status;
    }

    public ItemLocation getCurrentItem() {
        return (getPlayback() == null) ? ItemLocation.NO_ITEM_LOCATION
                                       : getPlayback().getCurrentItemLocation();
    }
    
    protected void setStatus(int s, int direction) {

        String tagLog = getClass().getSimpleName();
        int oldStatus = getStatus();
        
        // Higher priority: checks if the performed change regards the BROKEN status
        if(s == STATUS_BROKEN){
            if(Log.isLoggable(Log.ERROR)){
                Log.error(tagLog, "setStatus " + s + " (entering BROKEN status)");
            }
        } else if(oldStatus == STATUS_BROKEN) { // If it comes from a BROKEN status
            if(Log.isLoggable(Log.INFO)){
                Log.info(tagLog, "setStatus " + s + " (recovering from BROKEN status)");
            }
        } else if(Log.isLoggable(Log.TRACE)) { // Normal log
            Log.trace(tagLog, "setStatus " + s);
        }
        
        // Logs the status change 
        if (Log.isLoggable(Log.DEBUG)) {
            Log.debug(tagLog, "Status: internal=" + status + ", tracked=" + oldStatus + ", new=" + s);
        }

        status = s;

        // A message is sent only on an actual change, so setting the same status again is silent.
        // The current item's id is unboxed into a long, so it must be non-null here.
        if (oldStatus != status) {
        	ItemPlayerStatusChangeMessage um = new ItemPlayerStatusChangeMessage(refreshablePlugin, oldStatus, status, direction, getCurrentItem().getId());
              sendMessage(um);
        }
    }
    
    protected void setStatus(int s) {
        // Direction 0 marks a status change that is not tied to a move.
        this.setStatus(s, 0);
    }

    protected void sendMessage(ItemPlayerStatusChangeMessage um) {
          Bus.getInstance().sendMessage(um);
      }
    
    /**
     * Pauses only if a play was requested. The playback is then dropped unless
     * playbackNeededInBackground() keeps it.
     */
    public void quit(OpenItemScreen previousScreen) {
        // pause first, just that:
        if (isPlayRequested()) {
            pause();
        }

        // Keep the playback only if it is needed in background
        boolean needed = playbackNeededInBackground();
        if (!needed) {
            playback = null;
        }
    }

    protected boolean playbackNeededInBackground() {
    	return false;
    }
    
    /**
     * Asks the player to attach to the given screen and then continue the playing
     */
    public boolean attach(Screen screen){
       return false;
    }

    /**
     * We consider a single item as to be skipped if:
     * - it is a remote only
     * - we are in playback mode = LOCAL_ONLY 
     *   OR (we are playing AND we can't play because no connection or roaming)
     * 
     * @return true if all the items can't be played 
     */
    public boolean isAllToBeSkipped() {
        // Requires a playback to be set.
        ItemLocation[] items = getPlayback().getItemLocations();
        return isToBeSkipped(items);
    }

    /**
     * Called with no items, this returns true. Each item resets the flag, and the loop stops at
     * the first playable one, so true means every item is skipped. Items that are not remote-only
     * are never skipped. A remote-only item is skipped in LOCAL_ONLY mode. Otherwise it is skipped
     * only while a play is requested and either there is no connection, or the roaming saver
     * status is 2 and the data connection is roaming.
     */
    public boolean isToBeSkipped(ItemLocation... illustrationElements) {

        boolean toBeSkipped = true;

        NetworkStatus networkStatus = PlatformFactory.createNetworkStatus();
        // First of all check if remote only 
        
        for (ItemLocation illustrationElement : illustrationElements) {
            toBeSkipped = false;
            if (illustrationElement.getFullItem().isRemoteOnly()) {            
                if (getPlaybackMode() == Playback.PlaybackMode.LOCAL_ONLY) {
                    toBeSkipped = true;
                } else if (isPlayRequested()) {
                     
                    if (networkStatus.isConnected() == false) {
                        toBeSkipped = true;
                    }
                    // If network is connected we still need to consider whether it's a
                    // roaming connection (roaming saver status 2 forbids playing)
                    else if (configuration.getRoamingSaverStatus() == 2 &&
                             networkStatus.isDataConnectionOverNetworkRoaming()) {
                        toBeSkipped = true;
                    }
                }
            }
            if (!toBeSkipped) {
                // Exit from the for as soon as one item is not to be skipped
                break;
            }
        }
        
        return toBeSkipped;
    }
    
    protected Playback.PlaybackMode getPlaybackMode() {
        return getPlayback().getPlaybackMode();
    }

    /**
     * Inner class, so an ItemPlayer instance is needed to create it.
     */
    public class ItemPlayerPlaybackChanged extends BusMessage {

        private Playback mPlayback;

        public ItemPlayerPlaybackChanged(Playback playback) {
            mPlayback =  playback;
        }

    public Playback getCurrentPlayback() {
        return mPlayback;
    }

    }

    /**
     * Notification payload for player status change message.
     * It carries the previous and new status, the direction and the id of the current item.
     */
    public static class ItemPlayerStatusChangeMessage extends BusMessage {

        private int status = 0;
        private int previousStatus = 0;
        private int direction;
        private RefreshablePlugin refreshablePlugin;
        private long itemId;

        /**
         * Create a new message
         * 
         * @param refreshablePlugin plugin the player belongs to
         * @param previousStatus old status
         * @param status new status
         * @param direction direction of the move
         * @param itemId id of the current item
         */
        public ItemPlayerStatusChangeMessage(RefreshablePlugin refreshablePlugin, int previousStatus, int status, int direction, long itemId) {
            setPreviousStatus(previousStatus);
            setStatus(status);
            setDirection(direction);
            setItemId(itemId);

            // Without a plugin, the field stays null and toString prints "null" for the tag.
            if(refreshablePlugin == null){
              Log.error(TAG_LOG, "Creating generic ItemPlayerStatusChangeMessage without a reference to any refreshablePlugin");
            } else {
                setRefreshablePlugin(refreshablePlugin);
            }
        }

        private void setItemId(long itemId) {
            this.itemId = itemId;
        }

        public long getItemId() {
            return itemId;
        }
 
        private void setPreviousStatus(int previousStatus) {
            this.previousStatus = previousStatus;
        }

        public int getPreviousStatus() {
            return previousStatus;
        }

        private void setStatus(int status) {
            this.status = status;
        }

        public int getStatus() {
            return status;
        }

        public void setRefreshablePlugin(RefreshablePlugin plugin){
            this.refreshablePlugin = plugin;
        }

        public RefreshablePlugin getRefreshablePlugin(){
            return refreshablePlugin;
        } 

    public int getDirection() {
            return direction;
        }
 
        public void setDirection(int direction) {
            this.direction = direction;
        }
        
        public String toString(){
            return getPreviousStatus() + " --> " + getStatus() + " for " + (refreshablePlugin != null ? refreshablePlugin.getTag() : null) + " & direction: " + direction ;
        }

    }
}
