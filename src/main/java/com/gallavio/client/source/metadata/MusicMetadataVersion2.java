/*
 * Supplies seven track columns as the extra columns of the version 2 schema. The parent places
 * them between its base columns and its version 1 and 2 columns, in both the metadata and the
 * excluded metadata tables. After the parent's 22 base columns, trackAlbum lands at index 22 and
 * trackCodec at 28.
 */
package com.gallavio.client.source.metadata;

/**
 * Manage the metadata for the music source (metadata schema version 2).
 */
public class MusicMetadataVersion2 extends MediaMetadataVersion2 {
    
    // The metadata column names
    public static final String METADATA_TRACK_ALBUM = "trackAlbum";
    public static final String METADATA_TRACK_ARTIST = "trackArtist";
    public static final String METADATA_TRACK_DURATION = "trackDuration";
    public static final String METADATA_TRACK_NUMBER = "trackNumber";
    public static final String METADATA_TRACK_GENRE = "trackGenre";
    public static final String METADATA_TRACK_TITLE = "trackTitle";
    public static final String METADATA_TRACK_CODEC = "trackCodec";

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

    /**
     * Names, types and constraints are joined by position, so all three arrays must keep seven
     * entries in the same order.
     */
    protected final static int[] EXTRA_META_DATA_COL_CONSTRAINTS = new int[] {
        0,        // trackAlbum
        0,        // trackArtist
        0,        // trackDuration
        0,        // trackNumber
        0,        // trackGenre
        0,        // trackTitle
        0,        // trackCodec
    };

    public MusicMetadataVersion2(String sourceTag) {
        super(sourceTag);
    }

    @Override
    protected String[] getExtraColNames() {
        // The parent constructor calls these overrides through createTables before this class's
        // constructor body runs. Returning static arrays works because they are set when the class
        // is initialized.
        return EXTRA_META_DATA_COL_NAMES;
    }
    
    @Override
    protected int[] getExtraColTypes() {
        return EXTRA_META_DATA_COL_TYPES;
    }
    
    @Override
    protected int[] getExtraColConstraints() {
        return EXTRA_META_DATA_COL_CONSTRAINTS;
    }
    
}
