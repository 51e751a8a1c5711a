package com.gallavio.util;

import com.gallavio.client.source.ThumbnailCreationInfo;

import java.io.File;
import java.util.Vector;

/**
 * Simple abstraction layer to abstract away media specific API availability
 */
public interface MediaUtils {
    
    /**
     * Interface fields are implicitly public static final. It is a long so it compares directly
     * with the long item ids taken by getVideoDuration and isFaceHintHasBeenDisplayedForAnyOf.
     */
    public static final long ITEMID_NOT_FOUND = -1;

    /**
     * Indicates if the specified path points to an existent item.
     */
    public boolean itemExists(String uri);

    /**
     * Delete any item that exists at the path pointed by the given uri.
     */
    public void deleteMediaItemFromProvider(String uri, String type);

    /**
     * Create a thumbnail from a video file.
     *
     * @param videoPath the video file path
     * @param width the thumbnail width in pixel
     * @param height the thumbnail height in pixel
     * @param tci a ThumbnailCreationInfo object that contains the details of the
     * generated thumbnail
     * @return a boolean that indicates whether the thumbnail was created or not
     */
    public boolean createVideoThumbnail(String videoPath, int width, int height,
                                        ThumbnailCreationInfo tci);

    /**
     * Resize an image.
     *
     * @param imagePath the image file path
     * @param width the thumbnail width in pixel
     * @param height the thumbnail height in pixel
     * @param padding the requested padding in pixels (make sure the image is in
     * portrait format. if our portrait image is 200px wide, we would specify
     * the padding as 20 if we want to reduce it by 10%)
     * @param tci a ThumbnailCreationInfo object that contains the details of the
     * generated thumbnail
     * @return a boolean that indicates whether the thumbnail was created or not
     */
    public boolean resizeImage(String imagePath, int width,
                               int height, int padding,
                               ThumbnailCreationInfo tci);

    /**
     * Same as the overload above, plus a cropImage flag.
     */
    public boolean resizeImage(String imagePath, int width, 
                               int height, int padding, boolean cropImage, 
                               ThumbnailCreationInfo tci);

    /**
     * Overload that takes no padding and no crop flag.
     */
    public boolean resizeImage(String imagePath, int width, 
                               int height, ThumbnailCreationInfo tci);
    /**
     * Cause the media provider to refresh a file it already knows of.
     * 
     * @param filepath of the file to refresh
     */
    public void refreshMediaProvider(String filepath);
    
    /**
     * Returns a vector containing all directory names in DCIM directory
     * 
     * @return a vector of string representing bucket names
     */
    public Vector<String> getDCIMBuckets();
    
    /**
     * Returns the name of the DCIM bucket that was updated last
     * 
     * @return the name of the last updated bucket
     */
    public String getDCIMBucketWithMostRecentItems();

    /**
     * Tag data for one music file, returned as a MusicContentMetadata holder.
     */
    public MusicContentMetadata getMusicMetadata(String filePath);
    
    /**
     * @return Return the path for all DCIM directories
     */
    public Vector<String> getDCIMDirectoriesPath();

    /**
     * Returns the path for all DCIM directories excluding the ones passed in
     * the excludeBuckets param
     */
    public Vector<String> getDCIMDirectoriesPath(Vector<String> excludeBuckets);

    /**
     * Get the device storage card mount directories for access 
     * 
     * @return a vector of strings containing the paths for all external storage cards or null if none available
     */
    public Vector<String> getAllStorageCardsAvailable();
    
    public File getCacheDirectory();

    /**
     * Get the path of a specific DCIM directory
     * @param bucket_name
     * @return a string containing the path of the requested DCIM directory in 
     * case found, null otherwise
     */
    public String getDCIMDirectoryPath(String bucket_name);

    /**
     * Indicates if the 'Too many faces' hint should be displayed for any of these items.
     */
    public boolean isFaceHintHasBeenDisplayedForAnyOf(Vector<Long> itemIds);

    public Dimension getPreferredThumbnailDimension();
    public Dimension getPreferredPreviewDimension();

    public long getVideoDuration(long itemId);

    /**
     * Nested in an interface, so it is implicitly public and static. A plain mutable holder: every
     * field is a String, trackNumber and duration included, so numbers must be parsed by the
     * reader. Fields stay null unless the implementation sets them.
     */
    public class MusicContentMetadata {
        public String album;
        public String artist;
        public String title;
        public String genre;
        public String trackNumber;
        public String duration;
    }
}
