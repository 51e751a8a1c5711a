/*
 * Ties an item id to the plugin that owns it and lazily resolves the item's database row (tuple)
 * and its FileLocation. The row is loaded from the plugin's metadata table on first use, and
 * getFullItem builds the location from that row the first time it is asked, adding the mime type
 * and any transcoded version. refreshLocationsFromServer asks the refresher for fresh temporary
 * metadata, reloads the row, then rebuilds the location. refreshLocationsFromDB does the same
 * without the server step. The tuple, metadata table and full item are cached fields shared by
 * these methods.
 */
package com.gallavio.client.controller;

import com.gallavio.client.engine.ItemMetadataRefresher;
import com.gallavio.client.refreshable.RefreshablePlugin;
import com.gallavio.client.source.SourcePlugin;
import com.gallavio.client.source.metadata.MediaMetadataUtils;
import com.gallavio.storage.Table;
import com.gallavio.storage.Tuple;
import com.gallavio.util.Log;
import com.gallavio.util.TupleUtils;

public class ItemLocation {
    private static final String TAG_LOG = ItemLocation.class.getSimpleName();

    /**
     * Shared placeholder with no id and no plugin; refreshTupleFromDB checks for it by identity so
     * it never reaches the metadata table.
     */
    public static final ItemLocation NO_ITEM_LOCATION = new ItemLocation(null, (RefreshablePlugin)null);

    private final ItemMetadataRefresher refresher;
    private Long id;
    private Table metadata;
    
    /**
     * Per-instance sentinel: getFullItem compares fullItem to this object by identity to tell that
     * no location has been built yet.
     */
    public final FullItemLocation NO_FULLITEM_LOCATION = new FullItemLocation(null,null,-1L);
    
    private Tuple tuple = null;
    
    private FileLocation fullItem = NO_FULLITEM_LOCATION;
    
    private RefreshablePlugin plugin;
    private TranscodedVersion xcoded = null;
    
    public ItemLocation(Long id, RefreshablePlugin plugin) {
        this.id = id;
        this.plugin = plugin;
        
        // The refresher comes from the plugin's sync source only when that source implements
        // ItemMetadataRefresher; otherwise it stays null and refreshLocationsFromServer only logs
        // an error.
        if ((plugin == null) || 
            !(plugin.getSyncSource() instanceof ItemMetadataRefresher))
        {
            this.refresher = null;
        } else {
            this.refresher = (ItemMetadataRefresher) plugin.getSyncSource();
        }
    }
    
    public ItemLocation(Long id, RefreshablePlugin plugin, ItemMetadataRefresher refresher) {
        this.id = id;
        this.plugin = plugin;
        this.refresher = refresher;
    }
    
    public Long getId() {
        return id;
    }
    
    public void setFullItem(FileLocation fullItem) {
        this.fullItem = fullItem; 
    }
       
    public FileLocation getFullItem() {
        // Builds the location lazily from the row, keeping the current transcoded version; if the
        // row cannot be loaded, the sentinel is returned unchanged.
        if(fullItem == NO_FULLITEM_LOCATION) {
            refreshLocationsFromTuple(null);
        }
        return fullItem;
    }
    
    public String toString() {
        StringBuffer sb = new StringBuffer(" id:        ")
                                 .append(getId())
                                 .append('\n');

        // now the full item
        sb.append(" full item: ").append(this.fullItem)
                                 .append('\n');

        return sb.toString();
    }
    
    public boolean isPlayable() {
    	boolean isPlayable = false;
    	
        // Source plugins decide from the full item, which may trigger its lazy build; any other
        // non-null plugin counts as playable and a null plugin does not.
        if (plugin instanceof SourcePlugin) {
        	
            if (plugin != null) {
            	isPlayable = ((SourcePlugin)plugin).isItemPlayable(getFullItem());
            }
        } else {
            if (plugin != null) {
            	isPlayable = true;
            }
        }
        
        return isPlayable;
    }
    
    /**
     * Refresh metadata urls from server
     */
    public void refreshLocationsFromServer () {
        // if the item has an undefined guid, it's not pushed to server
        if(Log.isLoggable(Log.TRACE)) {
            Log.trace(TAG_LOG, "Refreshing urls from server for item " + toString());
        }
        
        if (refresher != null) {
            // Do not refresh the item location if the item was removed from db
            if(!TupleUtils.isDeleted(getTuple()) && isOnCloud(getTuple()))
            {
                // Kept in the field so getMimeType can fall back on its mime type when the row has
                // none.
                xcoded = refresher.refreshItemTemporaryMetadata(getTuple());            
                Log.debug(TAG_LOG, "xcoded is " + xcoded);

                // first of all sync the tuple
                refreshTupleFromDB();            
                // The row is reloaded before this call so the rebuilt location reflects what the
                // server refresh wrote to the database.
                refreshLocationsFromTuple(this.xcoded);
            }  
        } else {
            Log.error(TAG_LOG, "null itemmetadatarefreher, unable to refresh metadata");
        }
 
    }
    
    private boolean isOnCloud(Tuple item) {
        // getColIndexOrThrow throws if the table has no guid column.
        return !item.isUndefined(metadata.getColIndexOrThrow("guid"));
    }
    
    /**
     * Refresh metadata urls and tuple from DB
     */
    public void refreshLocationsFromDB() {
        refreshTupleFromDB();
        refreshLocationsFromTuple(null);
    }
    
    /**
     * refresh the tuple from db with current id
     */
    protected void refreshTupleFromDB() {
        // The placeholder has a null plugin, so asking for its metadata table would fail; its
        // tuple stays null instead.
        if (this == NO_ITEM_LOCATION) {
            tuple = null;
        }
        else{
            tuple = MediaMetadataUtils.retrieveItemTuple(id, getMetadata());
        }
    }
    
    public Tuple getTuple() {
        // A null result is retried on every call, so an item missing from the database is looked
        // up again each time.
        if( tuple == null ){
            refreshTupleFromDB();
        }
        return this.tuple;
    }
    
    private Table getMetadata() {
        if (metadata == null) {
            // Cached after the first call; plugin must be non-null here.
            metadata = plugin.getMetadataTable();
        }
        return metadata;
    }

    protected void refreshLocationsFromTuple(TranscodedVersion xcoded) {
    	Tuple tuple = getTuple();
    	
        // first check if the tuple is defined
        if(tuple != null) {
        	//If no more specified xcoded  
        	if (xcoded == null) {
        		// A null argument keeps the transcoded version the current full item carries, so a
        		// database refresh does not lose one obtained from the server.
        		xcoded = this.fullItem.xcoded;
        		Log.debug(TAG_LOG, "Keeping current xcoded");
        	}
        	
        	if(Log.isLoggable(Log.DEBUG)) {
        		Log.debug(TAG_LOG, "refreshLocationsFromTuple with xcoded = " + this.fullItem.xcoded);
        	}
        	
        	// getMimeType falls back on the xcoded field, not on this method's parameter, when the
        	// row lacks a mime type.
        	String mt = getMimeType(tuple);
        	
            FileLocation fullItemLocation = FileLocation.createItemLocationFromTuple(tuple)
                                                  							  .withTranscodedVersion(xcoded)
                                                  							  .withMimeType(mt)
                                                  							  .withSourcePlugin(this.plugin);
            
            setFullItem(fullItemLocation);
            
	    }
    }
    
    private String getMimeType(Tuple tuple) {
    	int mimeColumnIndex = tuple.getColIndexOrThrow("mime");
    	
    	// If the mime type is null it means the content
    	// has not been cached yet (we have never dl any part of it).
    	// Let's rely for the mime type on the xcoded
    	String mt = tuple.getStringFieldOrNullIfUndefined(mimeColumnIndex);
    	
    	// Example: a row for content never downloaded has an undefined mime, so after a server
    	// refresh the transcoded version's mime type is used; without one the result stays null.
    	if( mt == null && xcoded!=null){
    		mt = this.xcoded.getMimeType(); 
    	}
    	
    	return mt;
    }
    
    public RefreshablePlugin getPlugin() {
        return plugin;
    }
    
    protected class FullItemLocation extends FileLocationInsideItemLocation {
        public FullItemLocation(String localPath, String remoteUrl, Long itemId) {
            super(localPath,remoteUrl,itemId);
        }
    }

    public abstract class FileLocationInsideItemLocation extends FileLocation {
        public FileLocationInsideItemLocation(String localPath, String remoteUrl, long itemId) {
        	super(localPath,remoteUrl,itemId);
            // Runs after the FileLocation constructor, so every nested location is tagged with
            // this ItemLocation's plugin as it is at that moment.
            this.withSourcePlugin(ItemLocation.this.plugin);
        }
    }
}
