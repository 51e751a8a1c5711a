/*
 * Extends the shared media metadata with seven music track columns for the "music" source. The
 * extra names and types feed the version 3 schema through getColNamesV3 and getColTypesV3. The
 * version 2 to 3 migration copies these seven columns by name, and createMediaMetadataVersion2
 * supplies the older music schema that the migration reads from.
 */
package com.gallavio.client.source.metadata;

import com.gallavio.storage.SQLTable;

import java.util.Map;

/**
 * Manage the metadata for the music source.
 */
public class MusicMetadata extends MediaMetadata {
    
    // The metadata column names
    public static final String METADATA_TRACK_ALBUM = "trackAlbum";
    public static final String METADATA_TRACK_ARTIST = "trackArtist";
    public static final String METADATA_TRACK_DURATION = "trackDuration";
    public static final String METADATA_TRACK_NUMBER = "trackNumber";
    public static final String METADATA_TRACK_GENRE = "trackGenre";
    public static final String METADATA_TRACK_TITLE = "trackTitle";
    public static final String METADATA_TRACK_CODEC = "trackCodec";

    /**
     * These are the same seven names, in the same order, that MusicMetadataVersion2 uses, so the
     * migration can find each column in both the old and the new table by name. Entry i here pairs
     * with entry i in EXTRA_META_DATA_COL_TYPES.
     */
    protected static final String[] EXTRA_META_DATA_COL_NAMES = new String[]{
        "trackAlbum",                    //0
        "trackArtist",                   //1
        "trackDuration",                 //2
        "trackNumber",                   //3
        "trackGenre",                    //4
        "trackTitle",                    //5
        "trackCodec",                    //6
    };
    
    protected static final int[] EXTRA_META_DATA_COL_TYPES = new int[] {
        2,        // album
        2,        // artist
        1,        // duration
        2,        // track
        2,        // genre
        2,        // trackTitle
        2,        // trackCodec
    };
 
    public MusicMetadata() {
        super("music");
    }
    
    @Override
    protected String[] getColNamesV3(){
        // The parent's columns are passed first and the music columns after them. getColTypesV3
        // joins in the same order, so each name stays lined up with its type.
        return join(
                super.getColNamesV3(),
                EXTRA_META_DATA_COL_NAMES
                );
    }

    @Override
    protected int[] getColTypesV3(){
        return join(
                super.getColTypesV3(),
                EXTRA_META_DATA_COL_TYPES
                );
    }
    
    @Override
    protected String getMediaTypeDefaultValue() {
        return "audio";
    }
    
    @Override
    protected Map<Integer, Integer> createMigrationMapFromVersion2ToVersion3(SQLTable tablev2, SQLTable tablev3) { 
        // Keys are column indexes in the version 3 table and values are the matching indexes in
        // the version 2 table. Each track column is looked up by name in both tables, so the map
        // does not depend on where the columns sit in either schema.
        Map<Integer, Integer> map = super.createMigrationMapFromVersion2ToVersion3(tablev2, tablev3);
        map.put(tablev3.getColIndexOrThrow(METADATA_TRACK_ALBUM), tablev2.getColIndexOrThrow(METADATA_TRACK_ALBUM));
        map.put(tablev3.getColIndexOrThrow(METADATA_TRACK_ARTIST), tablev2.getColIndexOrThrow(METADATA_TRACK_ARTIST));
        map.put(tablev3.getColIndexOrThrow(METADATA_TRACK_DURATION), tablev2.getColIndexOrThrow(METADATA_TRACK_DURATION));
        map.put(tablev3.getColIndexOrThrow(METADATA_TRACK_NUMBER), tablev2.getColIndexOrThrow(METADATA_TRACK_NUMBER));
        map.put(tablev3.getColIndexOrThrow(METADATA_TRACK_GENRE), tablev2.getColIndexOrThrow(METADATA_TRACK_GENRE));
        map.put(tablev3.getColIndexOrThrow(METADATA_TRACK_TITLE), tablev2.getColIndexOrThrow(METADATA_TRACK_TITLE));
        map.put(tablev3.getColIndexOrThrow(METADATA_TRACK_CODEC), tablev2.getColIndexOrThrow(METADATA_TRACK_CODEC));
        return map;
    }
    
    @Override
    public MediaMetadataVersion2 createMediaMetadataVersion2() {
        return new MusicMetadataVersion2(sourceTag);
    }

}
