package com.gallavio.android.controller;

import android.database.Cursor;
import android.os.Parcel;
import android.os.Parcelable;

import com.gallavio.client.controller.Controller;
import com.gallavio.client.controller.QueryResultProvider;
import com.gallavio.client.services.Service;
import com.gallavio.client.source.Folder;
import com.gallavio.client.source.order.MediaOrderedView;
import com.gallavio.platform.storage.CursorQueryResult;
import com.gallavio.platform.util.AndroidDataUtils;
import com.gallavio.storage.QueryResult;
import com.gallavio.util.Log;
import com.gallavio.util.StringUtil;

import java.io.IOException;

/**
 * This is an abstract class that must be extend in order to provide a
 * parcelable object (compatible with Android) containing a query result.
 * This object must be passed to the single view activity description 
 * represents the query result identifier.
 * This can be applied to each single view that must be created using a query
 * result.
 */
public abstract class AndroidQueryResultProvider extends QueryResultProvider implements Parcelable {
    /**
     * Written in place of a missing service filter, and treated on reading like a null or empty
     * name.
     */
    private final String NO_SERVICE = "NO_SERVICE";
    
    /**
     * Class constructor.
     */
    public AndroidQueryResultProvider() {
        super();
    }

    /**
     * Class constructor starting from a parcelable object.
     * @param in this is the parcelable source.
     */
    public AndroidQueryResultProvider(Parcel in) {
        // Fields must be read in exactly the order writeToParcel writes them; any change to one
        // method must be mirrored in the other.
        super();
        this.setItemId(in.readLong());
        this.setSearchStringFilter(in.readString());
        this.setSearchFilter(in.readString());
        Long folderFilterId = in.readLong();
        // -1 marks a missing folder. The name follows only when the id is present, so it is read
        // only then. A real id of -1 would come back as no folder.
        if (folderFilterId != -1) {
            this.setFolderFilter(new Folder(folderFilterId, in.readString()));
        }
        Long labelFilterId = in.readLong();
        if (labelFilterId != -1) {
            // Only the label id travels; the label is looked up again through the Controller
            // instance, which must exist in the reading process.
            this.setLabelFilter(
                    Controller.getInstance().getLabels().getLabel(labelFilterId));
        }
        String serviceFilterId = in.readString();
        if (StringUtil.isNotNullNorEmpty(serviceFilterId) && 
            !serviceFilterId.equals(NO_SERVICE)) 
        {
            // Only the service name is carried; other service fields come back at their defaults.
            Service serviceFiter = new Service();
            serviceFiter.setServiceName(serviceFilterId);
            this.setServiceFilter(serviceFiter);
        }
        this.setMediaTypeFilter(in.readString());
        // Booleans go through writeValue/readValue so a null flag survives the round trip.
        this.setFavoriteSelectionNeeded((Boolean) in.readValue(null));
        this.setFileExtensionFilter(in.readString());
        this.setSearchByShared((Boolean)in.readValue(null));
        this.setArtistFilter(in.readString());
        this.setLocalOnly((Boolean)in.readValue(null));
    }

    /**
     * Create a query result using query result provider filters.
     * @param context used to perform the query.
     */
    @Override
    public QueryResult provideQueryResult(Object context) {
        
        MediaOrderedView v = provide(context);
        QueryResult cqr = null;
        try {
            cqr = v.getItems(this.getProjection(), null, null, 
                this.getLabelFilter(), 
                this.getFolderFilter(), 
                this.getServiceFilter(), 
                this.getSearchStringFilter(), 
                this.getSearchFilter(), 
                this.getMediaTypeFilter(), 
                this.isFavoriteSelectionNeeded(),
                this.getFileExtensionFilter(),
                this.isSearchByShared(),
                this.getArtistFilter(),
                this.isLocalOnly());
            // Assumes a cursor-backed result. The cursor is moved to the item id so the single
            // view opens on that item.
            Cursor c = ((CursorQueryResult) cqr).getCursor();
            AndroidDataUtils.seekId(c, this.getItemId());
        
        } catch (IOException e) {
            // On IOException the error is only logged. Null is returned if getItems failed,
            // otherwise the result not yet positioned on the item.
            Log.error(e.getMessage());
        }        
        return cqr;
    }

    
    // P U B L I C    M E T H O D S
    
    @Override
    public int describeContents() {
        // No file descriptors are written to the parcel.
        return 0;
    }

    
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(this.getItemId());
        dest.writeString(this.getSearchStringFilter());
        dest.writeString(this.getSearchFilter());
        if (this.getFolderFilter() != null) {
            dest.writeLong(this.getFolderFilter().getId());
            dest.writeString(this.getFolderFilter().getName());
        } else {
            // Only the -1 marker is written, with no name; the reading constructor relies on this.
            dest.writeLong(-1L);
        }
        if (this.getLabelFilter() != null) {
            dest.writeLong(this.getLabelFilter().getId());
        } else {
            dest.writeLong(-1L);
        }
        if (this.getServiceFilter() != null) {
            dest.writeString(this.getServiceFilter().getServiceName());
        } else {
            dest.writeString(NO_SERVICE);
        }
        dest.writeString(this.getMediaTypeFilter());
        dest.writeValue(this.isFavoriteSelectionNeeded());
        dest.writeString(this.getFileExtensionFilter());
        dest.writeValue(this.isSearchByShared());
        dest.writeString(this.getArtistFilter());
        dest.writeValue(this.isLocalOnly());
    }

    
    // P R I V A T E    M E T H O D S

    private String[] getProjection() {
        // Only the id and media_type columns are queried.
        return new String[] {
            "id",
            "media_type",
        };
    }

}
