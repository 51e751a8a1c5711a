/*
 * Fills a database tuple for an audio item from its synced JSON metadata. The base filler runs
 * first and sets the common columns. Then this class copies the title, track number, album,
 * artist, genre, codec and duration into the track columns. Only the duration is parsed into a
 * number. The other values are stored as the strings found, and may be null.
 */
package com.gallavio.client.mediatype.audio;

import com.gallavio.client.mediatype.BaseTupleFiller;
import com.gallavio.client.source.Folders;
import com.gallavio.client.source.MediaSyncItem;
import com.gallavio.sapisync.source.MediaJSONObject;
import com.gallavio.storage.Tuple;
import com.gallavio.util.Log;
import com.gallavio.util.MediaUtils;

import java.util.Hashtable;

public class AudioTupleFiller extends BaseTupleFiller {
    
    private final String TAG_LOG = AudioTupleFiller.class.getSimpleName();

    
    public AudioTupleFiller(Folders folders, MediaUtils mediaUtils) {
        super(folders, mediaUtils);
    }
    
    public void 
    populateTupleWithMetadata(Tuple tuple, Tuple existingTuple, 
                              MediaSyncItem mediaSyncItem) {

        // Runs before the audio-specific writes so the common columns are filled first.
        super.populateTupleWithMetadata(tuple, existingTuple, mediaSyncItem);
       
        MediaJSONObject mediaJSONObject = mediaSyncItem.getMediaJSONObject();
        
        
        Hashtable meta = mediaJSONObject.getMetadata();
        // When there is no metadata table, the track columns are not written at all and keep what
        // the tuple already held.
        if(meta != null) {
            // Each value is cast to String, so a non-string entry in the table throws
            // ClassCastException. An absent key gives null, which is stored as is.
            String metaTitle         = (String)meta.get("title");
            String metaTrackNumber   = (String)meta.get("track_number");
            String metaTrackAlbum    = (String)meta.get("album");
            String metaTrackArtist   = (String)meta.get("artist");
            String metaTrackGenre    = (String)meta.get("genre");
            String metaTrackCodec    = (String)meta.get("codecname");
            // -1 marks an unknown duration. It stays -1 when the value is not a whole number, e.g.
            // "215.3", or is missing, because a null also makes Long.parseLong throw. In both
            // cases the error is logged.
            long metaTrackDuration   = -1;
            
            String duration = (String)meta.get("duration");
            try {
                metaTrackDuration = Long.parseLong(duration);
            } catch (Exception e) {
                Log.error(TAG_LOG, "Invalid duration " + duration, e);
            }
            
            // getColIndexOrThrow fails if any of these seven columns is missing from the tuple, so
            // the audio schema must define all of them.
            tuple.setField(tuple.getColIndexOrThrow("trackTitle"),   metaTitle);
            tuple.setField(tuple.getColIndexOrThrow("trackNumber"),  metaTrackNumber);
            tuple.setField(tuple.getColIndexOrThrow("trackDuration"),metaTrackDuration);
            tuple.setField(tuple.getColIndexOrThrow("trackAlbum"),   metaTrackAlbum);
            tuple.setField(tuple.getColIndexOrThrow("trackArtist"),  metaTrackArtist);
            tuple.setField(tuple.getColIndexOrThrow("trackGenre"),   metaTrackGenre);
            tuple.setField(tuple.getColIndexOrThrow("trackCodec"),   metaTrackCodec);
        }
    }
}
