/*
 * Provides the Android side of the media helpers. It resizes, crops and rotates images into JPEG
 * thumbnails, takes frames from videos, finds storage roots and the DCIM camera folders on them,
 * and reads or updates the MediaStore provider for item ids, thumbnails, video durations, music
 * metadata and content URIs. Storage discovery runs from getAllStorageCardsAvailable through
 * getDCIMDirectoriesPath to the bucket methods, and getDCIMDirectoryPath and
 * getDCIMBucketWithMostRecentItems may create DCIM or Camera directories along the way. Image work
 * decodes with power-of-two sampling, scales keeping the aspect ratio and writes through
 * saveToFile. Video frames come from ThumbnailUtils first, then from a MediaStore lookup that
 * polls for the item id. Most methods rely on the constructor's Context, and the static
 * waitForVideoDuration flag is shared by every instance.
 */
package com.gallavio.platform.util;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.FaceDetector;
import android.media.MediaMetadataRetriever;
import android.media.MediaScannerConnection;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.BaseColumns;
import android.provider.MediaStore;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;

import com.gallavio.androidsync.R;
import com.gallavio.client.source.ThumbnailCreationInfo;
import com.gallavio.client.source.ThumbnailsProvider;
import com.gallavio.platform.FileAdapter;
import com.gallavio.util.BaseMediaUtils;
import com.gallavio.util.Dimension;
import com.gallavio.util.Log;
import com.gallavio.util.MediaUtils;
import com.gallavio.util.StringUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.StringTokenizer;
import java.util.Vector;

/**
 * A class which contains utility functions to create thumbnails.
 */
public class AndroidMediaUtils extends BaseMediaUtils {

    private static final String TAG_LOG = AndroidMediaUtils.class.getSimpleName();

    /**
     * Storage path where the HTC Incredible keeps its media.
     */
    final private static String STORAGE_HTC_INCREDIBLE = "/mnt/emmc";

    /**
     * Both bucket filters compare names against these entries case-insensitively. The first entry,
     * Camera, is also the bucket created when a DCIM directory holds nothing usable, so it must
     * stay first.
     */
    private static final String[] DCIM_BUCKET_CANDIDATES = {"Camera", "100MEDIA", "100ANDRO", "100LGDSC"};

    /**
     * Static, so every instance shares it. When one getVideoDuration call ends with a zero
     * duration, this becomes false, and from then on each call queries once without sleeping.
     * Nothing shown here sets it back to true.
     */
    private static boolean waitForVideoDuration = true;

    /**
     * Set once by the constructor and used for resources, the content resolver and the cache
     * directory. Several public methods check it and throw IllegalStateException when it is null.
     */
    private Context appContext;

    /**
     * getAudioCover strips this prefix and itemExists requires it, so a file URI string can be
     * turned into a plain path.
     */
    private final static String FILE_PROTOCOL = "file://";

    /**
     * Name of a subdirectory looked for under the primary external storage, only in the fallback
     * branch of getAllStorageCardsAvailable.
     */
    private static final String STORAGE_EXTERNALSD_PATH = "external_sd";

    /**
     * Keeps the given context without checking it. A null context is accepted here and only
     * reported later, by the methods that test appContext.
     */
    public AndroidMediaUtils(Context context){
        this.appContext = context;
    }
    
    @Override
    public Dimension getPreferredThumbnailDimension() {
        // Both values come from dimension resources converted to whole pixels for the current
        // display density, so the thumbnail size differs between devices.
        return new Dimension(
                appContext.getResources().getDimensionPixelSize(R.dimen.common_thumbnail_pixel_width),
                appContext.getResources().getDimensionPixelSize(R.dimen.common_thumbnail_pixel_height));
    }
    
    @Override
    public Dimension getPreferredPreviewDimension() {
        // Same resource-based lookup as the thumbnail size, using the preview dimensions.
        return new Dimension(
                appContext.getResources().getDimensionPixelSize(R.dimen.common_preview_pixel_width),
                appContext.getResources().getDimensionPixelSize(R.dimen.common_preview_pixel_height));
    }
    
    @Override
    public boolean resizeImage(String inFileName, 
            int newWidth, int newHeight, 
            ThumbnailCreationInfo creationInfo) {
        // Delegates with a rotation of 0, which the full overload treats as no rotation.
        return resizeImage(inFileName, newWidth, newHeight, 0, creationInfo);
    }

    @Override
    public boolean resizeImage(String inFileName,
                               int newWidth,
                               int newHeight,
                               int rotateDegrees,
                               ThumbnailCreationInfo creationInfo) {
        // Delegates with cropping disabled. The result keeps the source aspect ratio and can be
        // larger than the target in one dimension.
        return resizeImage(inFileName, newWidth, newHeight, rotateDegrees, false, creationInfo);
    }

    @Override
    public boolean resizeImage(String  inFileName,
                               int     newWidth,
                               int     newHeight,
                               int     rotateDegrees,
                               boolean cropImage,
                               ThumbnailCreationInfo creationInfo) {        
        if(Log.isLoggable(Log.DEBUG)) {
            Log.debug(TAG_LOG, "Resizing image " + inFileName +
                    " to destination " + creationInfo.getFilePath() + 
                    " with new size " + newWidth + "x" + newHeight);
        }

        // Reassigned for the second decode. The finally block closes whichever stream is current,
        // so a stream left open by an exception in either decode is still closed.
        InputStream fis = null;
        // This flag is the method's only result. It stays false on any IOException, on data
        // BitmapFactory cannot decode, or when saveToFile fails.
        boolean savedToFile = false;
        try {            
            // Load image into bitmap
            FileAdapter fa = new FileAdapter(inFileName);
            // First decode only the bounds to read the dimension
            BitmapFactory.Options opts = new BitmapFactory.Options();
            // With inJustDecodeBounds set, the decoder fills outWidth and outHeight without
            // allocating pixels, so the returned bitmap is null and only the options matter.
            opts.inJustDecodeBounds = true;
            opts.inSampleSize = 1;
            // Bounds decoding
            fis = fa.openInputStream();
            Bitmap b = BitmapFactory.decodeStream(fis, null, opts);
            fis.close();
            if(Log.isLoggable(Log.TRACE)) {
                Log.trace(TAG_LOG, "Original image size " +
                        opts.outWidth + "x" + opts.outHeight);
            }
            
            int inSampleSize = 1;
            boolean upSize = false;
            // upSize is true when the source is smaller than the target in either dimension. It is
            // passed below as the filter flag of createScaledBitmap.
            if(opts.outWidth < newWidth || opts.outHeight < newHeight)
                upSize = true;
            
            // Find a bitmap decoding which is a power of 2 and at least as
            // large as the requested width and height
            while(true) {
                // Doubles the sample size while the next halving would still leave both dimensions
                // strictly larger than the target. Example: a 4000x3000 source with a 200x150
                // target goes 1, 2, 4, 8, 16, then stops because 3000/32 is 93, which is not above
                // 150. The decoder then returns about 250x187. The comparison is strict, so a
                // 400x300 source with the same target stays at sample size 1.
                if (newHeight < (opts.outHeight/(inSampleSize*2)) &&
                    newWidth < (opts.outWidth/(inSampleSize*2))) {                    
                    inSampleSize *= 2;
                }
                else {
                    break;                    
                }
            }

            // A fresh stream is opened because the bounds decode consumed and closed the first
            // one.
            fis = fa.openInputStream();
            opts.inJustDecodeBounds = false;
            // ARGB_8888 keeps full colour for the JPEG written later. The sample size found above
            // makes the decoder skip pixels, so less memory is used than at full resolution.
            opts.inPreferredConfig = Bitmap.Config.ARGB_8888;
            opts.inSampleSize = inSampleSize;
            opts.inPurgeable = true;
            
            // Actual decoding 
            b = BitmapFactory.decodeStream(fis, null, opts);
            fis.close();
            
            // Returning here skips saveToFile, so no thumbnail file is created. The finally block
            // still closes the stream.
            if (b == null) {
                // Can happen if the format is not a valid one
                return false;
            }

            if(Log.isLoggable(Log.TRACE)) {
                Log.trace(TAG_LOG, "Decoded image size " +
                        b.getWidth() + "x" + b.getHeight() + " (sample size " + inSampleSize + ")");
            }
            
            // The picture needs to be resized only if the old size
            // is larger than the requested size
            if(b.getHeight() > newHeight && b.getWidth() > newWidth) {
                // neww is the width that keeps the ratio when the height is set to the target, and
                // newh is the height when the width is set. Continuing the 250x187 example with a
                // 200x150 target: neww = 250*150/187 = 200 and newh = 187*200/250 = 149. Integer
                // division truncates, so either value can be one pixel short of the exact ratio.
                int neww = b.getWidth() * newHeight / b.getHeight();
                int newh = b.getHeight()* newWidth / b.getWidth();
                if(Log.isLoggable(Log.TRACE)) {
                    Log.trace(TAG_LOG, "newh/oldh = " + ((newHeight*1.0)/b.getHeight()) +
                            " neww/oldw " + ((newWidth*1.0)/b.getWidth()));
                }                
                
                // Use the method which preserves the ratio
                if (neww >= newWidth) {
                    // neww is taken when it reaches the target width. The height is then fixed at
                    // the target and the width is at least the target, so the scaled bitmap covers
                    // the whole target box and cropImage can cut an exact newWidth x newHeight
                    // area. In the example neww is 200, so the result is 200x150. The decoded
                    // bitmap is recycled right after scaling to free its pixels.
                    Bitmap oldb = b;
                    b = Bitmap.createScaledBitmap(b, neww, newHeight, upSize);
                    oldb.recycle();                    
                }
                else {
                    // Here neww fell below newWidth, which implies newh is at least newHeight.
                    // Fixing the width at the target therefore also covers the full target box.
                    Bitmap oldb = b;
                    b = Bitmap.createScaledBitmap(b, newWidth, newh, upSize);
                    oldb.recycle();                    
                }
                if(Log.isLoggable(Log.TRACE)) {
                    Log.trace(TAG_LOG, "Resized image size " +
                            b.getWidth() + "x" + b.getHeight());
                }                
                
                // Cropping happens only inside this branch, so a bitmap that was not scaled down
                // is never cropped, even when cropImage is true.
                if (cropImage) {
                    b = cropImage(newWidth, newHeight, b);
                }
            }
            else {
                // Reached when the decoded bitmap is not larger than the target in both
                // dimensions. It is then saved at its decoded size, which can be smaller than the
                // target.
                if(Log.isLoggable(Log.DEBUG)) {
                    Log.debug(TAG_LOG, "picture does not need to be resized");
                }
            }
            
            // Check if the image needs to be rotated
            if (rotateDegrees > 0) {
                // Only positive angles rotate; zero and negative values leave the bitmap as it is.
                // rotateImage returns a new bitmap and recycles the one passed in.
                b = rotateImage(rotateDegrees, b);
            }
            
            // The aspect ratio is taken from the final bitmap, after scaling, cropping and
            // rotation, so a 90 degree rotation swaps the recorded width and height.
            creationInfo.setAspectRatioInfo(b.getWidth(), b.getHeight());
            
            // And finally save to the file
            savedToFile = saveToFile(b, creationInfo.getFilePath());

            // Free memory
            if(b != null) {
                // The pixels are no longer needed once the JPEG has been written.
                b.recycle();
            }
        } catch(IOException ioe) {
            Log.error(TAG_LOG, "Cannot create image thumbnail", ioe);
        } finally {
            if(fis != null) {
                try {
                    fis.close();
                }
                catch(IOException ioex) {
                    Log.error(TAG_LOG, "Cannot close input stream", ioex);
                }
            }
        }
        return savedToFile;
    }
    
    /**
     * Every root is passed to getDCIMDirectoryPath, which may create DCIM and DCIM/Camera
     * directories on any root it can list, so this lookup has file system side effects.
     */
    @Override
    public Vector<String> getDCIMDirectoriesPath() {
        // Get a list of all storage locations, then walk up them one-by-one
        // to find reasonably readable DCIM directories. We assume that DCIM is only found at the
        // exact root of a storage location.
        Vector<String> sdCardRoots = getAllStorageCardsAvailable();

        // Check if DCIM directories exist and are readable.
        return getDCIMDirectoriesPath(sdCardRoots);
    }
    
    @Override
    public Vector<String> getDCIMBuckets() {
        // Collects, across every DCIM directory, the existing subdirectories whose names match a
        // bucket candidate. The result is empty, never null, when nothing matches.
        Vector<String> result = new Vector<String>();
        Vector<String> DCIMDirectories = getDCIMDirectoriesPath();
        if (DCIMDirectories != null && !DCIMDirectories.isEmpty()) {
            for (String DCIMDirectory : DCIMDirectories) {
                // Try to identify the DCIM bucket between the following ones:
                // Camera, 100MEDIA, 100ANDRO, 100LGDSC
                File dcim = new File(DCIMDirectory);
                if (dcim.isDirectory()) {
                    // listFiles returns null when the directory cannot be read, and the null check
                    // below handles that. The filter matches names only, so files that carry a
                    // candidate name are dropped afterwards by the isDirectory check.
                    File[] buckets = dcim.listFiles(new FilenameFilter() {
                            public boolean accept(File dir, String name) {
                                // First check against a known candidate
                                boolean found = false;
                                for(String directory : DCIM_BUCKET_CANDIDATES) {
                                    if (directory.equalsIgnoreCase(name)) {
                                        found = true;
                                        break;
                                    }
                                }
                                return found;
                            }
                    });
                    if (buckets != null) {
                        for (File bucket : buckets) {
                            if(bucket.isDirectory()){
                                result.add(bucket.getPath());
                            }
                        }
                    }
                }
            }        
        }
        return result;
    }

    /**
     * Roots for which getDCIMDirectoryPath returns null or an empty string are skipped. The result
     * holds at most one entry per root and is empty, never null, for a null or empty input.
     */
    @Override
    public Vector<String> getDCIMDirectoriesPath(Vector<String> sdCardRoots) {
        // Check if DCIM directories exist and are readable.
        Vector<String> DCIMDirectories = new Vector<String>();
        if (sdCardRoots != null && sdCardRoots.size() > 0) {
            for (String SDCardRoot : sdCardRoots) {
                String DCIMDirectory = getDCIMDirectoryPath(SDCardRoot);
                if (StringUtil.isNotNullNorEmpty(DCIMDirectory)) {
                    DCIMDirectories.add(DCIMDirectory);
                }
            }
        }
        // Log if needed the reason for which no directories have been returned
        if (DCIMDirectories.size() == 0 && Log.isLoggable(Log.DEBUG)) {
            if (sdCardRoots == null || sdCardRoots.size() == 0) {
                Log.debug(TAG_LOG, "DCIM directories not found because root path is empty");
            } else {
                Log.debug(TAG_LOG, "DCIM directories not found for the given paths");
            }
        }
        return DCIMDirectories;
    }
    
    @Override
    public String getDCIMDirectoryPath(String sdCardRoot) {
        // Stays null for an empty root, for a root that is not an existing directory, and for one
        // whose listing fails.
        String DCIMDirectory = null;
        if (StringUtil.isNullOrEmpty(sdCardRoot)) {
            if (Log.isLoggable(Log.DEBUG)) {
                Log.debug(TAG_LOG, "DCIM directory not found because root path is empty");
            }
            return DCIMDirectory; 
        }
        File d = new File(sdCardRoot);
        if (d.exists() && d.isDirectory()) {
            // list returns null on an I/O error or missing permission. The else branch then
            // reports it without creating anything.
            String[] subdirs = d.list();
            if (subdirs != null) {
                // Find a DCIM directory (or subdirectory) between all the storages
                for (String subdir : subdirs) {
                    // The match ignores case and keeps the entry's own spelling. If several
                    // entries differ only in case, the last one listed wins.
                    if ("DCIM".equalsIgnoreCase(subdir)) {
                        DCIMDirectory = sdCardRoot + File.separator + subdir;
                        if (Log.isLoggable(Log.INFO)) {
                            Log.info(TAG_LOG, "Found DCIM directory: " + DCIMDirectory);
                        }
                    }
                }
                if (DCIMDirectory == null) {
                    // Create the directory
                    if (Log.isLoggable(Log.INFO)) {
                        Log.info(TAG_LOG, "DCIM directory was not found, creating it");
                    }
                    // Created only when the root could be listed but had no DCIM entry. The path
                    // is returned even if mkdirs fails.
                    String tempDcimDirectory = sdCardRoot + File.separator + "DCIM";
                    File dcimDirectoryFile = new File(tempDcimDirectory);
                    dcimDirectoryFile.mkdirs();
                    DCIMDirectory = tempDcimDirectory;
                }

                File cameraFolder = new File(DCIMDirectory + File.separator + "Camera");
                // The contains check is case-sensitive. A lowercase dcim found on a root whose
                // path has no uppercase DCIM gets no Camera folder, while a DCIM directory created
                // above always gets one.
                if (DCIMDirectory.contains("DCIM") && !cameraFolder.exists()) {
                    cameraFolder.mkdirs();
                }
            } else {
                if (Log.isLoggable(Log.DEBUG)) {
                    Log.debug(TAG_LOG, "Cannot find DCIM directory from " + sdCardRoot);
                }
            }
        } else {
            if (Log.isLoggable(Log.DEBUG)) {
                Log.debug(TAG_LOG, "Cannot find DCIM directory from " + sdCardRoot);
            }
        }
        if (StringUtil.isNullOrEmpty(DCIMDirectory) && Log.isLoggable(Log.DEBUG)) {
            Log.debug(TAG_LOG, "DCIM directory not found from " + sdCardRoot);
        }
        return DCIMDirectory;
    }

    /**
     * Reads the storage roots from /proc/mounts and from the app's external files
     * directories. If /proc/mounts cannot be opened, falls back to the primary
     * external storage and the known vendor specific paths.
     *
     * @return a Vector containing all cards available on the Android device
     */
    @Override
    public Vector<String> getAllStorageCardsAvailable() {
        // Filled either from /proc/mounts plus the app storage guesses, or from the fallback list
        // when the file cannot be opened.
        Vector<String> all;

        BufferedReader bufReader = null;
        try {
            // Opened before the API level check, so an IOException here selects the fallback
            // branch on every API level.
            bufReader = new BufferedReader(new FileReader("/proc/mounts"));
            List<String> mountPoints = new ArrayList<String>();
            // Mount parsing runs only up to API 22. Later releases use just the primary external
            // storage path here, plus the guesses added below.
            if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.LOLLIPOP_MR1) {
                String line;
                try {
                    while ((line = bufReader.readLine()) != null) {
                        // Each line is split on spaces: the first token is the device and the
                        // second the mount point. For lines naming vfat or /mnt, a mount point
                        // equal to the primary external storage is kept. Otherwise only vold block
                        // devices are kept, excluding the secure, asec, obb, device-mapper and
                        // tmpfs mounts. For example, a vold line mounted at /mnt/media_rw/sdcard1
                        // is kept as /storage/sdcard1.
                        if (line.contains("vfat") || line.contains("/mnt")) {
                            StringTokenizer tokens = new StringTokenizer(line, " ");
                            // Skip the first token
                            tokens.nextToken();
                            // The second has the mount point
                            String tok = tokens.nextToken();
                            if (tok.equals(Environment.getExternalStorageDirectory().getPath())) {
                                mountPoints.add(tok);
                            } else {
                                // Keep only vold managed mount points, skipping the system ones
                                if (line.contains("/dev/block/vold") &&
                                        !line.contains("/mnt/secure") &&
                                        !line.contains("/mnt/asec") &&
                                        !line.contains("/mnt/obb") &&
                                        !line.contains("/dev/mapper") &&
                                        !line.contains("tmpfs")) {
                                    // Rewrites the raw media_rw mount path into its /storage form,
                                    // replacing every occurrence of the prefix.
                                    if (tok.contains("/mnt/media_rw")) {
                                        tok = tok.replace("/mnt/media_rw", "/storage");
                                    }
                                    mountPoints.add(tok);
                                }
                            }
                        } else {
                            // Lines without vfat or /mnt are kept only when they mount the primary
                            // external storage.
                            StringTokenizer tokens = new StringTokenizer(line, " ");
                            // Skip the first token
                            tokens.nextToken();
                            // The second has the mount point
                            String tok = tokens.nextToken();
                            if (tok.equals(Environment.getExternalStorageDirectory().getPath())) {
                                mountPoints.add(tok);
                            }
                        }
                    }
                } catch (Exception ex) {
                    // A line with fewer than two tokens throws NoSuchElementException, which is
                    // caught here. Reading stops, but the mount points already collected are still
                    // used.
                    Log.error(TAG_LOG, "error reading mount points", ex);
                }
            } else {
                // On this branch the path is added without checking that it exists or is a
                // directory.
                mountPoints.add(Environment.getExternalStorageDirectory().getPath());
            }
            // Consider also the mount points obtained with "getExternalFilesDirs"
            mountPoints.addAll(guessSdCardPath());

            // Collect the unique mount points
            all = new Vector<String>(mountPoints.size());
            // addDirectory drops exact duplicates and keeps first-seen order, so /proc/mounts
            // entries come before the guessed paths.
            for (int i = 0; i < mountPoints.size(); i++){
                if (Log.isLoggable(Log.TRACE)) {
                    Log.trace(TAG_LOG, "SD compatible storage founded: " + mountPoints.get(i));
                }
                addDirectory(all, mountPoints.get(i));
            }
        } catch (IOException e) {
            // Fallback order is the fixed vendor path, then the primary external storage, then its
            // external_sd subdirectory. Each is added only if it is an existing directory, and the
            // last only when the primary one exists.
            all = new Vector<String>();

            // HTC - check if the /mnt/emmc can be reached
            File htcPath = new File(STORAGE_HTC_INCREDIBLE);
            if (htcPath.exists() && htcPath.isDirectory()) {
                addDirectory(all, STORAGE_HTC_INCREDIBLE);
            }

            // Make sure existing base path is always available.
            File baseExternalStorageFile = Environment.getExternalStorageDirectory();
            if (baseExternalStorageFile.exists() && baseExternalStorageFile.isDirectory()) {
                addDirectory(all, baseExternalStorageFile.getPath());

                // Check if an external_sd dir exists
                File extendedExternalStorageFile = new File(baseExternalStorageFile, STORAGE_EXTERNALSD_PATH);
                if (extendedExternalStorageFile.exists() && extendedExternalStorageFile.isDirectory()){
                   addDirectory(all, extendedExternalStorageFile.getPath());
                }
            }
        } finally {
            // Close failures are ignored because the result is already built.
            if (bufReader != null) {
                try {
                    bufReader.close();
                } catch (IOException e) {
                }
            }
        }

        return all;
    }

    /**
     * The linear contains check keeps the vector free of exact string duplicates. Paths that
     * differ only by a trailing separator count as distinct.
     */
    private void addDirectory(Vector<String> directories, String directory) {
        if (!directories.contains(directory)) {
            directories.add(directory);
        }
    }

    /**
     * Returns an empty list, never null, when nothing can be guessed.
     */
    private Collection<String> guessSdCardPath() {
        List<String> paths = new ArrayList<String>(0);
        try {
            // Returns one entry per storage volume. Entries are null for volumes that are not
            // available, and the loop skips them.
            File[] appsDir = ContextCompat.getExternalFilesDirs(appContext, null);
            for (File file : appsDir) {
                //the external file app path looks something like this:
                //# /storage/emulated/0/Android/data/<app-id>/files
                if (file != null){
                    //we need to shoot 4 times to the parents parent to get the card's path.
                    String path = file.getParentFile().getParentFile().getParentFile().getParentFile().getPath();
                    // Four getParentFile calls climb from files through the package, data and
                    // Android directories to the volume root. For example,
                    // /storage/emulated/0/Android/data/<app-id>/files gives /storage/emulated/0. A
                    // shallower path makes a parent null, and the resulting exception ends the
                    // loop with the paths found so far.
                    paths.add(path);
                    if(Log.isLoggable(Log.DEBUG)) {
                        Log.debug(TAG_LOG, "guessing path of external storages: found " + path);
                    }
                }
            }
        } catch (Exception e) {
            // it's safe to ignore any errors.
            Log.info(TAG_LOG, "unable to guess external sd card path.");
        }
        return paths;
    }

    /**
     * Rotate an image
     * 
     * @param rotateDegrees the rotation angle
     * @param b the bitmap to be rotated
     * @return the rotated bitmap
     */
    private Bitmap rotateImage(int rotateDegrees, Bitmap b) {
        // Zero returns the same bitmap untouched. Any other angle, negative ones included, is
        // applied with postRotate and the input is recycled, so callers must keep only the
        // returned bitmap.
        if (rotateDegrees != 0) {
            if(Log.isLoggable(Log.TRACE)) {
                Log.trace(TAG_LOG, "Rotating image of " + rotateDegrees);
            }
            
            Matrix matrix = new Matrix();
            matrix.postRotate(rotateDegrees);
            Bitmap oldb = b;
            // The last argument turns on filtering. For 90 or 270 degrees the new bitmap has its
            // width and height swapped.
            b = Bitmap.createBitmap(b, 0, 0,
                    b.getWidth(), b.getHeight(), matrix, true);
            oldb.recycle();
        }
        return b;
    }
    
    /**
     * Crop an image (using the centre of the bitmap as reference)
     */
    private Bitmap cropImage(int newWidth, int newHeight, Bitmap b) {
        // Centres the crop box and clamps it at the top-left edge. Example: a 267x150 bitmap
        // cropped to 200x150 gives x = 133 - 100 = 33 and y = 75 - 75 = 0. The box must fit inside
        // the bitmap or createBitmap throws. resizeImage meets this by cropping only after
        // scaling, when both sides are at least the target.
        int x = b.getWidth()/2  - newWidth/2;                    
        int y = b.getHeight()/2 - newHeight/2;                    
        if(x < 0)
            x = 0;
        if(y < 0)
            y = 0;

        // Crop the picture to fit the exact size needed
        Bitmap oldb = b;
        b = Bitmap.createBitmap(b, x, y, newWidth, newHeight);
        // The source is recycled, so callers must drop the reference they passed in.
        oldb.recycle();

        if(Log.isLoggable(Log.TRACE)) {
            Log.trace(TAG_LOG, "Cropped image size " +
                    b.getWidth() + "x" + b.getHeight());
        }
        return b;
    }
    
    /**
     * Polls readItemIdFromMediaProvider up to six times, sleeping one second after each miss. A
     * file that is never indexed blocks the calling thread for about six seconds before -1 is
     * returned, while a found id ends the loop at once.
     */
    public long getMediaItemIdFromProvider(Uri itemsProviderUri, String filePath) {
        if (Log.isLoggable(Log.DEBUG)) {
            Log.debug(TAG_LOG, "getMediaItemIdFromProvider: " + filePath);
        }
        // Find the item id for the file
        if (appContext == null) {
            throw new IllegalStateException("Context is null");
        }
        long id = -1;
        // Counts attempts, not seconds; a sleep also follows the sixth miss.
        final int MAX_TIMEOUT = 6;
        // Wait until the item is shown into media provider
        int count = 0;
        boolean retry = true;
        do {
            id = readItemIdFromMediaProvider(itemsProviderUri, appContext, filePath);
            if(-1 != id){
                retry = false;
            } else {
                Log.debug(TAG_LOG, "Waiting some seconds, id was not found");
                try {
                    // An interrupt only cuts this wait short; the loop goes on with the next
                    // attempt.
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                    // Nothing to do
                }
            }
            count++;
        } while(retry && count < MAX_TIMEOUT);

        if (Log.isLoggable(Log.DEBUG)) {
            Log.debug(TAG_LOG, "Found id " + id + " for file " + filePath);
        }
        return id;
    }
    
    /**
     * Returns the data column of the first thumbnail row for the item, and only when that file
     * exists on disk. A null URI, no row, or a missing file all give null.
     */
    public String getMediaProviderThumbnailPath(long itemProviderId, 
                                         Uri thumbnailsProviderUri, 
                                         String thumbnailsProviderItemIdColumn, 
                                         String thumbnailsProviderDataColumn) {
        String[] columns;
        Cursor cursor = null;
        String where;
        String[] whereParams;
        try {
            if(thumbnailsProviderUri == null) {
                Log.debug(TAG_LOG, "thumbnailsProviderUri is null");
                return null;
            }
            // Query the thumbnail provider
            columns = new String[] { thumbnailsProviderDataColumn };
            where = thumbnailsProviderItemIdColumn + "=" + itemProviderId;
            // The numeric id is placed directly in the selection, so no selection arguments are
            // passed.
            whereParams = null;
            cursor = appContext.getContentResolver().query(thumbnailsProviderUri, 
                    columns, where, whereParams, null);
            // Get the data, if exists
            if (cursor != null && cursor.moveToFirst()) {
                // Only the first row is read. The column index is 0 because the projection has a
                // single column.
                String path = cursor.getString(0);
                File file = new File(path);
                if(file.exists()){
                    if (Log.isLoggable(Log.DEBUG)) {
                        Log.debug(TAG_LOG, "Found thumbnail from media provider: " + path);
                    }
                    return path;
                }
            }
            if (Log.isLoggable(Log.DEBUG)) {
                Log.debug(TAG_LOG, "Connot find thumbnail from media provider");
            }
        } finally {
            // The cursor is closed on every path, including the early return inside the if.
            if(cursor != null) cursor.close();
        }
        return null;
    }
    
    /**
     * Removes every provider row whose data column equals the exact path, in the table chosen by
     * MIME type; unsupported types delete nothing. The DATA constant comes from MediaColumns, so
     * the same selection also works in the video and audio tables.
     */
    @Override
    public void deleteMediaItemFromProvider(String itemPath, String mimeType) {
        if (Log.isLoggable(Log.TRACE)) {
            Log.trace(TAG_LOG, "deleteMediaItemFromProvider: " + itemPath);
        }
        Uri itemUri;
        if (appContext == null) {
            throw new IllegalStateException("Context is null");
        }
        
        itemUri = getProviderUriFromMimeType(mimeType);
        
        if(itemUri != null) {
            // count is the number of rows removed, 0 when the path was not indexed.
            int count = appContext.getContentResolver().
                delete(itemUri, MediaStore.Images.Media.DATA + "=?",
                        new String[] { itemPath });
            if (Log.isLoggable(Log.DEBUG)) {
                Log.debug(TAG_LOG, "Items deleted from media provider: " + count);
            }
        }
    }
    
    /**
     * Returns false without writing anything when no frame can be obtained. The aspect ratio is
     * recorded only for a frame that exists, before it is saved. Through the MediaStore fallback
     * this call can block for several seconds.
     */
    @Override
    public boolean createVideoThumbnail(String inFileName,
                                        int frameWidth,
                                        int frameHeight,
                                        ThumbnailCreationInfo info) {
        if(Log.isLoggable(Log.DEBUG)) {
            Log.debug(TAG_LOG, "Creating frame from video " +
                    inFileName + " to destionation " + info.getFilePath() + 
                    " with new size " + frameWidth + "x" + frameHeight);
        }
        if (appContext == null) {
            throw new IllegalStateException("Context is null");
        }

        Bitmap bitmap = getVideoThumbnail(appContext, inFileName, frameWidth, frameHeight);

        boolean result = false;
        if (bitmap != null) {
            info.setAspectRatioInfo(bitmap.getWidth(), bitmap.getHeight());
            result = saveToFile(bitmap, info.getFilePath());
        }
        return result;
    }
    
    /**
     * Retrieve the video duration reading the metadata from the MediaStore.
     * Sometimes the MediaProvider returns 0 instead of the real duration, so
     * the query is repeated a few times. If no duration can be found, 0 is
     * returned and later calls stop waiting for it.
     */
    @Override
    public long getVideoDuration(long itemId) {
        if (Log.isLoggable(Log.DEBUG)) {
            Log.debug(TAG_LOG, "getVideoDuration for item " + itemId);
        }
        if (appContext == null) {
            throw new IllegalStateException("Context is null");
        }

        // Depending on the supplied id, read the video duration
        String[] projection = new String[] {
            MediaStore.Video.Media._ID,
            MediaStore.Video.Media.DURATION            
        };
        // Stays 0 when the item cannot be found or the provider keeps reporting 0.
        long duration = 0;
        final int MAX_TIMEOUT = 4;
        // Starts at 1, and the loop runs while it is below 4, so there are at most three queries
        // and up to three one-second sleeps.
        int timeoutCounter = 1;
        do {
            Cursor cursor = null;
            try {
                // Queries the single video row with the given id on the external volume.
                Uri respUri = Uri.withAppendedPath(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, String.valueOf(itemId));
                cursor = appContext.getContentResolver().
                    query(respUri, projection, null, null, null);
                // Null and empty results stop the retries at once; only a zero duration is
                // retried.
                if (cursor == null) {
                    // Error during the reading, the MediaProvider was busy
                    if (Log.isLoggable(Log.DEBUG)) {
                        Log.debug(TAG_LOG, "Null cursor for gived id");
                    }
                    break;
                }
                if (cursor.getCount() == 0) {
                    // Closed here as well as in finally; the isClosed check there prevents a
                    // second close.
                    cursor.close();
                    if(Log.isLoggable(Log.DEBUG)) {
                        Log.debug(TAG_LOG, "No items for given id");
                    }
                    break;
                }
                
                cursor.moveToFirst();
                duration = cursor.getLong(cursor.getColumnIndexOrThrow(MediaStore.Video.Media.DURATION));
                if (Log.isLoggable(Log.DEBUG)) {
                    Log.debug(TAG_LOG, "Found duration for video " + respUri.toString() + ": " + duration);
                }
                if (duration > 0) {
                    break;
                }
                else if (waitForVideoDuration) {
                    // Sometimes, the returned value is 0, wait some time and calculate again
                    try {
                        Thread.sleep(1000);
                    } catch (InterruptedException e) {
                        // Nothing to do
                    }
                    if (Log.isLoggable(Log.TRACE)) {
                        Log.trace(TAG_LOG, "Waiting some time before a new recalculation of video duration " + timeoutCounter);
                    }
                }
                else {
                    break;
                }
            } finally{
                if(cursor != null && !cursor.isClosed()){
                    cursor.close();
                }
            }
            timeoutCounter++;
        } while(timeoutCounter < MAX_TIMEOUT);

        // A single zero result turns off waiting for every later call, on every instance.
        if (duration == 0) {
            if (Log.isLoggable(Log.DEBUG)) {
                Log.debug(TAG_LOG, "Cannot get videos duration, avoid multiple queries");
            }
            waitForVideoDuration = false;
        }

        return duration;
    }        

    /**
     * Writes the bitmap as JPEG at quality 50 through FileAdapter. true means the stream was
     * opened and compress returned without an IOException.
     */
    private boolean saveToFile(Bitmap bitmapToSave, String destionationFileName){
        // Save the file to the destination
        if (Log.isLoggable(Log.TRACE)) {
            Log.trace(TAG_LOG, "saveToFile: " + destionationFileName);
        }
        if(bitmapToSave == null) {
            if(Log.isLoggable(Log.DEBUG)) {
                Log.debug(TAG_LOG, "Cannot save image, null source bitmap");
            }
            return false;
        }
        // TextUtils.isEmpty covers both a null path and an empty one.
        if(TextUtils.isEmpty(destionationFileName)) {
            if(Log.isLoggable(Log.DEBUG)) {
                Log.debug(TAG_LOG, "Cannot save image, null destination file");
            }
            return false;
        }
        
        boolean result = false;
        OutputStream fos = null;
        try {
            FileAdapter fileAdapter = new FileAdapter(destionationFileName);
            fos = fileAdapter.openOutputStream();
            bitmapToSave.compress(Bitmap.CompressFormat.JPEG, 50, fos);
            result = true;
        } catch(IOException ioe) {
            Log.error(TAG_LOG, "Cannot save file", ioe);
        } finally {
            if(fos != null) {
                try {
                    fos.close();
                }
                catch(IOException ioex) {
                    Log.error(TAG_LOG, "Cannot close output stream", ioex);
                }
            }
        }
        return result;
    }    
    
    /**
     * After creating a new file, for example the thumbnail, on Android is important
     * to notify this action into MediaProvider if we want now this new item to
     * be shown.
     */
    public void refreshMediaProvider(Context appContext, String filePath) {
        // Connects to the scanner service, waits a fixed 200 ms, and requests a scan only if the
        // connection is up by then; otherwise nothing is scanned. The connection is closed in
        // finally. The parameter shadows the field, so the context passed in is the one used.
        if (Log.isLoggable(Log.TRACE)) {
            Log.trace(TAG_LOG, "refreshMediaProvider: " + filePath);
        }

        // Invoke method to force media scan of a file
        MediaScannerConnection scanner = null;
        try {
            scanner = new MediaScannerConnection(appContext, null);
            scanner.connect();
            // Wait some milliseconds for the service to be connected
            try {
                Thread.sleep(200);
            } catch(Exception ex) {
                // If any exception does nothing, let's verify if the service is connected
            }
            // If the scanner is connected, invoke the refresh
            if(scanner.isConnected()) {
                if (Log.isLoggable(Log.DEBUG)) {
                    Log.debug(TAG_LOG, "Requesting scan for file " + filePath);
                }
                // A null MIME type lets the scanner infer the type from the file extension.
                scanner.scanFile(filePath, null);
            }
        } catch(Exception ex) {
            Log.error(TAG_LOG, "Cannot to scan file", ex);
        }
        finally {
            if(scanner != null) {
                scanner.disconnect();
            }
        }
    }
    
    @Override
    public void refreshMediaProvider(String filePath) {
        // Passes the field context to the two-argument overload.
        refreshMediaProvider(appContext, filePath);
    }
    
    /**
     * Makes a single lookup by exact match on the data column. It returns the first row's id, or
     * -1 when the query fails or finds nothing; getMediaItemIdFromProvider retries it.
     */
    private long readItemIdFromMediaProvider(Uri itemsProviderUri,
            Context appContext, String filePath) {

        if (Log.isLoggable(Log.DEBUG)) {
            Log.debug(TAG_LOG, "readItemIdFromMediaProvider: " + filePath);
        }
        // Declare the columns to be read
        String[] columns = new String[] {
                MediaStore.MediaColumns._ID,
                MediaStore.MediaColumns.DATA
        };
        Cursor cursor = appContext.getContentResolver().
                query(itemsProviderUri, columns, MediaStore.MediaColumns.DATA + "=?",
                        new String[] { filePath }, null);
        long id = -1;
        // Scroll the database and find the id
        if(cursor == null) {
            // Unlikely, we are not able to start a query
            if (Log.isLoggable(Log.DEBUG)) {
                Log.debug(TAG_LOG, "Null cursor for file " + filePath);
            }
        }
        else {
            // Move to first and read only if there is something available
            if(cursor.getCount() > 0) {
                cursor.moveToFirst();
                id = cursor.getLong(cursor.getColumnIndexOrThrow(MediaStore.MediaColumns._ID));
            }
            cursor.close();
        }
        return id;
    }
    
    /**
     * The caller owns the returned cursor and must close it. It may be null if the provider query
     * fails. Rows carry only the id and data columns, in the given order.
     */
    public Cursor getAllMediaItemsFromProvider(Uri itemsProviderUri, String orderBy) {
        // Query the media provider
        if (appContext == null) {
            throw new IllegalStateException("Context is null");
        }
        Cursor cursor;

        String[] cols = new String[] {
                MediaStore.MediaColumns._ID,
                MediaStore.MediaColumns.DATA
        };

        cursor = appContext.getContentResolver().query(itemsProviderUri,
                cols, null, null, orderBy);
        return cursor;
    }
    
    /**
     * The table is chosen by MIME prefix. Any other prefix logs an error and returns null, which
     * deleteMediaItemFromProvider treats as nothing to delete.
     */
    private Uri getProviderUriFromMimeType(String mimeType) {
        Uri itemUri;

        if (mimeType.startsWith("image/")) {
            itemUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
        } else if (mimeType.startsWith("video/")) {
            itemUri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
        } else if (mimeType.startsWith("audio/")) {
            itemUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
        } else {
            Log.error(TAG_LOG, "Unsupported mimeType: " + mimeType);
            itemUri = null;
        }
        
        return itemUri;
    }

    /**
     * True only while the drawable holds a bitmap that has not yet been recycled; a null bitmap
     * gives false.
     */
    public static boolean isRecyclable(BitmapDrawable bd) {
        return bd.getBitmap() != null && !bd.getBitmap().isRecycled();
    }

    /**
     * Finds the album id of the audio row whose data column matches the path, then opens that
     * album's art through the albumart content URI. Any failure along the way, including a null
     * cursor or missing art, returns null.
     */
    public Bitmap getAudioCover(String filePath){
        if(Log.isLoggable(Log.DEBUG)) {
           Log.debug(TAG_LOG, "Searching album cover for file " + filePath);
        }
        if (StringUtil.isNullOrEmpty(filePath)) {
            return null;
        }
        try {
            if (filePath.contains(FILE_PROTOCOL)) {
                filePath = filePath.replace(FILE_PROTOCOL, "");
            }
            final ContentResolver res = appContext.getContentResolver();
            // LIKE is given the bare path with no wildcards added, so it matches the path itself,
            // except that % and _ inside the path act as wildcards.
            Cursor cur = res.query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, new String[]{
                            MediaStore.Audio.Media.ALBUM_ID},
                    MediaStore.Audio.Media.DATA + " LIKE ?",
                    new String[]{filePath}, null);
            int albumId = -1;
            // Only the first matching row's album id is used.
            if (cur.moveToFirst()) {
                int albumIdIndex = cur
                        .getColumnIndex(MediaStore.Audio.Media.ALBUM_ID);
                albumId = cur.getInt(albumIdIndex);
            }
            cur.close();
            if (albumId == -1) {
                if (Log.isLoggable(Log.DEBUG)) {
                    Log.debug(TAG_LOG, "No cover art matches album");
                }
                return null;
            }
            Uri sArtworkUri = Uri
                    .parse("content://media/external/audio/albumart");
            Uri uri = ContentUris.withAppendedId(sArtworkUri, albumId);
            try{
                InputStream in = res.openInputStream(uri);
                try {
                    // After decoding, the stream is closed in finally whether or not decoding
                    // succeeded.
                    return new BitmapDrawable(in).getBitmap();
                } finally {
                    if (in != null) {
                        in.close();
                    }
                }
            } catch (IOException e){
                if (Log.isLoggable(Log.DEBUG)) {
                    Log.debug(TAG_LOG, "Cannot find cover for album: " + albumId);
                }
            }
            return null;
        } catch (Throwable t) {
            if (Log.isLoggable(Log.INFO)) {
                Log.info(TAG_LOG, "Failure while trying to display cover art");
            }
            return null;
        }
    }

    /**
     * Prefers the preview path and falls back to the thumbnail path. Decoding runs on the calling
     * thread at full size. When it fails, decodeFile returns null and the drawable wraps a null
     * bitmap.
     */
    public static Drawable getDrawableFromThumbnailInfo (Context context,
                                                         ThumbnailsProvider.ThumbnailInfo thumbnailInfo){
        String imagePath = (thumbnailInfo.previewPath == null) ? thumbnailInfo.thumbnailPath: thumbnailInfo.previewPath;
        Bitmap bmp = BitmapFactory.decodeFile(imagePath);
        Drawable drawable = new BitmapDrawable(context.getResources(), bmp);
        return drawable;
    }

    /**
     * Looks up the genre first, then the audio row. Without a row only the title is set, from the
     * file's base name. Values of <unknown> or 0 become null, and standardTrackNumber normalises
     * the track number, so 3/12 ends up as 3.
     */
    @Override
    public MediaUtils.MusicContentMetadata getMusicMetadata(String filePath) {
         if(Log.isLoggable(Log.DEBUG)) {
             Log.debug(TAG_LOG, "Searching music metadata of file " + filePath);
         }
         if (StringUtil.isNullOrEmpty(filePath)) {
             return null;
         }
         MediaUtils.MusicContentMetadata contentMetadata = null;

        // Retrieve the genre.
        HashMap<String, String> genreMap = getGenreMap();
        // The result object is created before the row query, so a genre is returned even when the
        // row lookup finds nothing.
        contentMetadata = new MediaUtils.MusicContentMetadata();
        // Read the genre
        contentMetadata.genre = getGenreFromFileName(filePath, genreMap);

        Uri uri = MediaStore.Audio.Media.getContentUriForPath(filePath);
        String[] projection = { MediaStore.Audio.Media.TITLE, MediaStore.Audio.Media.ARTIST,
                MediaStore.Audio.Media.ALBUM, MediaStore.Audio.Media.DURATION,
                MediaStore.Audio.Media.DATA, MediaStore.Audio.Media.TRACK};
        // load metadata from database
        Cursor c = appContext.getContentResolver().query(uri, projection,
                MediaStore.Audio.Media.DATA + " LIKE ?", new String[]{filePath}, null);
        // A null cursor or an empty result falls through to the base-name title.
        if (c != null && c.moveToFirst()) {
            String title = c.getString(c.getColumnIndex(MediaStore.Audio.Media.TITLE));
            String artist = c.getString(c.getColumnIndex(MediaStore.Audio.Media.ARTIST));
            String album = c.getString(c.getColumnIndex(MediaStore.Audio.Media.ALBUM));
            String duration = c.getString(c.getColumnIndex(MediaStore.Audio.Media.DURATION));
            String trackNumber = c.getString(c.getColumnIndex(MediaStore.Audio.Media.TRACK));
            // load metadata from files
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD_MR1) {
                // falls back to the database track number if the file has none
                String trackNumberFromRetriever = loadTrackFromRetriever(filePath, trackNumber);
                // On API 10 and later, the file's own track tag replaces the database value when
                // present. Otherwise loadTrackFromRetriever hands back the database value.
                trackNumber = trackNumberFromRetriever;
            }
            contentMetadata.title = removeUnknownString(title);
            contentMetadata.artist = removeUnknownString(artist);
            contentMetadata.album = removeUnknownString(album);
            contentMetadata.duration = removeUnknownString(duration);
            trackNumber = removeUnknownString(trackNumber);
            contentMetadata.trackNumber = standardTrackNumber(trackNumber);
        } else {
            contentMetadata.title = getBasename(filePath);
        }
        if (c != null && !c.isClosed()) {
            c.close();
        }
        if(Log.isLoggable(Log.DEBUG)) {
            Log.debug(TAG_LOG, "Metadata of the file "+contentMetadata.title+ ": "+ contentMetadata.album+
                    ", "+contentMetadata.artist + ", "+contentMetadata.duration + ", " +contentMetadata.trackNumber
                    + ", "+contentMetadata.genre);
        }

        return contentMetadata;
    }


    /**
     * Returns the CD track number tag when the retriever finds one, and the given fallback
     * otherwise. Any Throwable, for example from setDataSource on an unreadable file, also yields
     * the fallback. The retriever is released in every case.
     */
    private String loadTrackFromRetriever(String filePath, String trackNumber) {
        String trackNumberFromRetriever;
        MediaMetadataRetriever mmr = null;
        try {
            mmr = new MediaMetadataRetriever();
            mmr.setDataSource(filePath);
            // extractMetadata is called twice, once to test the tag and once to read it.
            if (mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_CD_TRACK_NUMBER) != null) {
                trackNumberFromRetriever = mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_CD_TRACK_NUMBER);
            } else {
                return trackNumber;
            }
        } catch (Throwable e) {
            if (Log.isLoggable(Log.INFO)) {
                Log.info(TAG_LOG, "Cannot find metadata from file: " + filePath);
            }
            return trackNumber;
        } finally {
            if (mmr != null) {
                try {
                    mmr.release();
                } catch (Exception e) {
                    // Nothing to do
                }
            }
        }
        return trackNumberFromRetriever;
    }


    /**
     * Both <unknown> and the string 0 count as missing, so a real duration or track value of 0
     * also becomes null.
     */
    private String removeUnknownString (String param){
        // there are multiple possibilities of unknown parameters
        if ("<unknown>".equals(param) || "0".equals(param)) {
            return null;
        } else {
            return param;
        }
    }


    /**
     * Slash and backslash forms keep the part before the separator: 3/12 gives 3. Null or empty
     * input gives null.
     */
    private String standardTrackNumber(String trackNumber) {
        // In some cases the trackNumber have the form number/totalTracks. If so, we'll take just the first part.
        if (trackNumber == null || trackNumber.equals("")) {
            return null;
        } else if (trackNumber.contains("/")) {
            return  trackNumber.substring(0, trackNumber.indexOf("/"));
        } else if (trackNumber.contains("\\")) {
            return  trackNumber.substring(0, trackNumber.indexOf("\\"));
        } else {
            // If the trackNumber has a leading "0" we need to remove it.
            boolean nondigit = true;
            // Scans up to the first '0'. If that zero is not the last character, everything up to
            // and including it is dropped. Examples: 05 gives 5; 12 has no zero and stays 12; 10
            // stops on its final zero and stays 10.
            int i = 0;
            do {
                char ch = trackNumber.charAt(i);
                if (ch == '0') {
                    nondigit = false;
                }
                i++;
            } while ((i < trackNumber.length()) && nondigit);
            if (i != trackNumber.length()) {
                return trackNumber.substring(i);
            }
        }
        return trackNumber;
    }

    /**
     * Runs one provider query per genre, so the cost grows with the number of genres. Returns the
     * name of the first genre whose member list contains the path, or null. HashMap iteration
     * order is unspecified, so for a file in several genres the chosen one is not fixed.
     */
    private String getGenreFromFileName(String currentAudioFile, HashMap<String, String> genreMap) {

        String id;
        String name = null;

        Cursor c = null;
        for (Iterator<String> i = genreMap.keySet().iterator(); i.hasNext();) {
            id = i.next();
            c = appContext.getContentResolver().query(
                    makeGenreUri(id),
                    new String[] { MediaStore.MediaColumns.DATA },
                    MediaStore.MediaColumns.DATA + " LIKE ?",
                    new String[] {currentAudioFile},
                    null);
            // On break, the matching cursor is left open and closed after the loop.
            if (c!= null && c.getCount() != 0){
                name = genreMap.get(id);
                break;
            }
            if (c != null && !c.isClosed()) {
                c.close();
            }

        }
        if (c != null && !c.isClosed()) {
            c.close();
        }
        return name;
    }

    /**
     * For genre id 7 this gives the genres content URI followed by /7/members, the member list of
     * that genre.
     */
    private Uri makeGenreUri(String rowId) {
            return Uri.parse(MediaStore.Audio.Genres.EXTERNAL_CONTENT_URI
                            .toString()
                            + "/" + rowId + "/members");
    }

    /**
     * Maps each genre id to its name, both read as strings. The map is empty when the query
     * returns null or no rows.
     */
    private HashMap<String, String> getGenreMap() {

        HashMap<String, String> genres = new HashMap<String, String>();
        Cursor c = appContext.getContentResolver().query(
                MediaStore.Audio.Genres.EXTERNAL_CONTENT_URI,
                new String[] { BaseColumns._ID, MediaStore.Audio.GenresColumns.NAME },
                null,
                null,
                null);

        if (c != null && c.moveToFirst()) {
            while (true) {
                // Column 0 is the id and column 1 the name, in projection order. A repeated id
                // overwrites the earlier name.
                genres.put(c.getString(0), c.getString(1));
                if (!c.moveToNext()) {
                    break;
                }
            }
        }

        if (c != null && !c.isClosed()) {
            c.close();
        }
        return genres;
    }

    private String getBasename(String path) {
        // Returns the text between the last slash and the last dot: /music/song.mp3 gives song.
        return path.substring(path.lastIndexOf('/') + 1, path.lastIndexOf('.'));
    }

    /**
     * Returns the path of the DCIM bucket containing the most recent items,
     * looking into all the available DCIM directories.
     * If we cannot find any DCIM directory, it will return null.
     */
    @Override
    public String getDCIMBucketWithMostRecentItems() {
        if (Log.isLoggable(Log.INFO)) {
            Log.info(TAG_LOG, "Searching most recent DCIM bucket directory");
        }
        // Get the DCIM directory
        Vector<String> DCIMDirectories = getDCIMDirectoriesPath();
        String DCIMBucket;
        // Inside one DCIM directory the bucket is chosen by its newest child entry. Across DCIM
        // directories the comparison uses the bucket directory's own modification time. A DCIM
        // directory with no usable entry sets the result to its Camera bucket, replacing any
        // earlier choice without updating mostRecentDate.
        if (DCIMDirectories != null && !DCIMDirectories.isEmpty()) {
            DCIMBucket = null;
            long mostRecentDate = Long.MIN_VALUE;
            for (String DCIMDirectory : DCIMDirectories) {
                // Try to identify the DCIM bucket between the following ones:
                // Camera, 100MEDIA, 100ANDRO, 100LGDSC
                File[] buckets = (new File(DCIMDirectory)).listFiles(new FilenameFilter() {
                        public boolean accept(File dir, String name) {
                            // First check against a known candidate
                            boolean found = false;
                            for(String directory : DCIM_BUCKET_CANDIDATES) {
                                if (directory.equalsIgnoreCase(name)) {
                                    found = true;
                                    break;
                                }
                            }
                            return found;
                        }
                });
                // Fallback filter for all non-hidden directories
                File[] fallbackBuckets = (new File(DCIMDirectory)).listFiles(new FilenameFilter() {
                        // The fallback keeps every entry whose name does not start with a dot,
                        // files included. A file's date is its own modification time, because
                        // listFiles on a file returns null.
                        public boolean accept(File dir, String name) { return !name.startsWith("."); }
                });
                // Get the one containing more recent items
                File recentBucket = getDirectoryWithMostRecentItems(buckets);
                // The fallback is used only when no known candidate exists or none could be
                // listed.
                if (recentBucket == null) {
                        recentBucket = getDirectoryWithMostRecentItems(fallbackBuckets);
                }
                if (recentBucket != null) {
                    // Extract the file last modified date
                    long lastModifiedDate = recentBucket.lastModified();
                    // Only a strictly newer date wins, so on equal times the earlier DCIM
                    // directory is kept.
                    if (lastModifiedDate > mostRecentDate) {
                        mostRecentDate = lastModifiedDate;
                        DCIMBucket = DCIMDirectory + File.separator + recentBucket.getName();
                    }
                } else {
                    // Default configuration - we have not found any DCIM bucket candidate, so we
                    // will return the default expected one, trying to create it if need be.
                    DCIMBucket = DCIMDirectory + File.separator + DCIM_BUCKET_CANDIDATES[0];
                    File DCIMBucketFile = new File(DCIMBucket);
                    // mkdir creates only the last path element. It returns false if that already
                    // exists or cannot be created, and in that case the DCIM directory itself is
                    // returned.
                    boolean dcimCreated = DCIMBucketFile.mkdir();
                    if (dcimCreated) {
                        Log.info(TAG_LOG,
                                "Could not find any DCIM bucket: created a new one at path " + DCIMBucket);
                    } else {
                        // If the directory could not be created fall back to the DCIM
                        // directory itself instead of returning a non-existing path.
                        Log.error(TAG_LOG,
                                "Could not find any DCIM bucket: pictures and videos may not work properly");
                        DCIMBucket = DCIMDirectory;
                    }
                }
            }
            if (Log.isLoggable(Log.INFO)) {
                Log.info(TAG_LOG, "DCIM bucket with most recent items is: " + DCIMBucket);
            }
        } else {
            if (Log.isLoggable(Log.INFO)) {
                Log.info(TAG_LOG, "Cannot find any DCIM directory");
            }
            DCIMBucket = null;
        }
        return DCIMBucket;
    }

    /**
     * Returns the entry with the greatest getDirectoryLastModifiedDate, keeping the first on ties.
     * A null or empty array gives null.
     */
    private File getDirectoryWithMostRecentItems(File[] buckets) {
        File mostRecentDir = null;
        long mostRecentDate = Long.MIN_VALUE;
        if (buckets != null) {
            for (File bucket : buckets) {
                // Extract the file last modified date
                long lastModifiedDate = getDirectoryLastModifiedDate(bucket);
                if (lastModifiedDate > mostRecentDate) {
                    mostRecentDir = bucket;
                    mostRecentDate = lastModifiedDate;
                }
            }
        }
        return mostRecentDir;
    }

    /**
     * Takes the newest modification time among direct children only, not recursively. An empty
     * directory, a plain file, or an unreadable directory falls back to its own lastModified,
     * which is 0 if it no longer exists.
     */
    private long getDirectoryLastModifiedDate(File directory) {
        long lastModifiedDate = Long.MIN_VALUE;
        File[] files = directory.listFiles();
        if (files != null && files.length != 0) {
            for (File file : files) {
                if (file != null) {
                    // Extract the file last modified date
                    long modifiedDate = file.lastModified();
                    if (modifiedDate > lastModifiedDate) {
                        lastModifiedDate = modifiedDate;
                    }
                }
            }
        } else {
            // If the directory is empty use the modification date of the directory itself
            lastModifiedDate = directory.lastModified();
        }
        return lastModifiedDate;
    }

    /**
     * Returns true if the item exists on the file system.
     */
    @Override
    public boolean itemExists(String metadataItemFullPath) {
        if (!StringUtil.isNullOrEmpty(metadataItemFullPath) && metadataItemFullPath.startsWith(FILE_PROTOCOL)){
            String realFilePath = metadataItemFullPath.substring(FILE_PROTOCOL.length());
            File file = new File(realFilePath);
            return file.exists() && !file.isDirectory();
        }
        return false;
    }

    /**
     * A file URI resolves directly. A path containing vcard treats the whole URI string as a file
     * name. Anything else reads the data column through the content resolver. Null is returned
     * when the context is null, the column is absent, or any exception occurs.
     */
    public String getFilePathFromUri(@NonNull final Uri uri) {
        String filepath;
        try {
            filepath = null;
            // get filepath from Android android.provider.MediaStore.MediaColumns._DATA
            Cursor cursor = null;
            if (appContext != null) {
                if ("file".equals(uri.getScheme())) {
                    File file = new File(uri.getPath());
                    return file.getAbsolutePath();
                } else if (uri.getPath().contains("vcard")){
                    // The whole URI string, scheme included, becomes the file name, and
                    // getAbsolutePath resolves it against the working directory.
                    File file = new File(uri.toString());
                    return file.getAbsolutePath();
                } else {
                    try {
                        // A null projection returns all columns, so the data column is looked up
                        // by name and may be missing, giving -1.
                        cursor = appContext.getContentResolver().query(uri, null, null, null, null);
                        if (cursor != null && cursor.moveToFirst()) {
                            int column_index = cursor.getColumnIndex(MediaStore.MediaColumns.DATA);
                            if (column_index != -1) {
                                filepath = cursor.getString(column_index);
                            }
                        }
                    } catch (Exception e) {
                        Log.error(TAG_LOG, "unable to get cursor while trying to query uri and get file path. Uri is " + uri, e);
                    } finally {
                        if (cursor != null && !cursor.isClosed()) {
                            cursor.close();
                        }
                    }
                }
            }
        } catch (Exception ex) {
            filepath = null;
        }
        return filepath;
    }

    /**
     * It converts DP to pixels according to the devices density.
     * @param Dips
     * @return int pixels
     */
    public int dipToPx(int Dips) {
        // Get the screen's density scale
        final float scale = appContext.getResources().getDisplayMetrics().density;

        // Convert the dps to pixels, based on density scale
        return (int) (Dips * scale);
    }

    /**
     * It scales the given value by the device density, rounding to the nearest integer.
     * @param dips
     * @return int arg
     */
    public int dipToPxRounded(int dips)
    {
        // Get the screen's density scale
        final float scale = appContext.getResources().getDisplayMetrics().density;

        // Scale the value, with a bias of 0.5f for rounding.
        return (int) (dips * scale + 0.5f);
    }

    /**
     * Tries ThumbnailUtils first and rescales its frame. Only when that fails does it look the
     * video up in the media store, which can block for several seconds while the id is polled.
     */
    private Bitmap getVideoThumbnail (Context appContext, String inFileName, int thumbWidth, int thumbHeight){
        int kind;
        // Use the mini kind for thumbnails larger than the micro one (96x96)
        if (thumbWidth > 96 && thumbHeight > 96){
            // Only a size larger than 96 in both dimensions selects MINI_KIND, so a 200x90 request
            // still uses the micro frame.
            kind = MediaStore.Video.Thumbnails.MINI_KIND;
        } else {
            kind = MediaStore.Video.Thumbnails.MICRO_KIND;
        }
        if (Log.isLoggable(Log.TRACE)) {
            Log.trace(TAG_LOG, "Try to obtain a video thumbnail with newer API 8 way for file " + inFileName);
        }
        Bitmap bitmap = ThumbnailUtils.createVideoThumbnail(inFileName, kind);

        if (bitmap == null) {
            if (Log.isLoggable(Log.DEBUG)) {
                Log.debug(TAG_LOG, "Cannot create video thumbnail, back to previous way");
            }
            bitmap = getVideoThumbnailFromMediaStore(appContext, inFileName, thumbWidth, thumbHeight);
        } else {
            bitmap = resizeVideoThumbnail(bitmap, thumbWidth, thumbHeight);
        }
        return bitmap;
    }

    /**
     * Needs the video to be indexed. getMediaItemIdFromProvider polls up to six times, and a
     * result of -1 leaves the bitmap null. The same kind rule as getVideoThumbnail picks the frame
     * size.
     */
    private Bitmap getVideoThumbnailFromMediaStore(Context appContext,
            String inFileName, int thumbWidth, int thumbHeight) {
        Bitmap bitmap = null;
        // Get the thumbnails id from the MediaProvider
        Log.debug(TAG_LOG, "Requiring id for video thumbnail " + inFileName);
        long itemId = getMediaItemIdFromProvider(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, inFileName);
        if (-1 == itemId) {
            // Nothing to do
            if (Log.isLoggable(Log.DEBUG)) {
                Log.debug(TAG_LOG, "Cannot find id for file " + inFileName);
            }
        } else {
           if (Log.isLoggable(Log.DEBUG)) {
                Log.debug(TAG_LOG, "Video Media Provider id is " + itemId);
            }        
            // Use the mini kind for thumbnails larger than the micro one (96x96)
            int kind;
            if (thumbWidth > 96 && thumbHeight > 96){
                kind = MediaStore.Video.Thumbnails.MINI_KIND;
            }else {
                kind = MediaStore.Video.Thumbnails.MICRO_KIND;
            }
            bitmap = MediaStore.Video.Thumbnails.getThumbnail(appContext.getContentResolver(), 
                    itemId, kind, null);
            
            if(bitmap == null) {
               if (Log.isLoggable(Log.DEBUG)) {
                    Log.debug(TAG_LOG, "Invalid video bitmap, it's null");
                }
            }
            else {
                bitmap = resizeVideoThumbnail(bitmap, thumbWidth, thumbHeight);
            }
        }
        return bitmap;
    }
    
    /**
     * Fits the longer side: landscape sets the width to newWidth, and portrait or square sets the
     * height to newHeight. Example: a 512x384 frame for 200x150 gives 200x150, and 384x512 gives
     * 112x150. Small frames are scaled up. The input bitmap is not recycled, and an exception
     * yields null.
     */
    private Bitmap resizeVideoThumbnail(Bitmap bitmap, int newWidth, int newHeight) {
        if(bitmap == null) {
            return null;
        }
        
        Bitmap b = null;
        int neww = newWidth;
        int newh = newHeight;
        try {
            if (bitmap.getWidth() > bitmap.getHeight()) {
                // Landscape
                neww = newWidth;                
                newh = bitmap.getHeight() * neww / bitmap.getWidth();
            }
            else {
                // Portrait
                newh = newHeight;
                neww = bitmap.getWidth() * newh / bitmap.getHeight();
            }
            b = Bitmap.createScaledBitmap(bitmap, neww, newh, true);
        } catch (Exception e) {
           Log.error(TAG_LOG, "Cannot resize bitmap to new size " + neww + "x" + newh, e);
        }        
        return b;
    }

    /**
     * Scales to the exact size given, ignoring aspect ratio. Returns null for a null input or when
     * scaling throws.
     */
    private Bitmap resizeBitmap(Bitmap bitmap, int newWidth, int newHeight) {
        if(bitmap == null) {
            return null;
        }

        Bitmap b = null;
        try {
            b = Bitmap.createScaledBitmap(bitmap, newWidth, newHeight, true);
        } catch (Exception e) {
            Log.error(TAG_LOG, "Cannot resize bitmap to new size " + newWidth + "x" + newHeight, e);
        }
        return b;
    }

    /**
     * Decodes in two passes: bounds first, then pixels with the sample size from
     * calculateInSampleSize, followed by scaleBitmap. Returns null when decoding fails or an
     * OutOfMemoryError is caught; other errors propagate.
     */
    public Bitmap getScaledImageBitmap(int width, int height, String path) {
        Bitmap bitmap = null;
        try {
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(path, options);

            options.inSampleSize = calculateInSampleSize(options, width, height);
            options.inJustDecodeBounds = false;
            Bitmap b = BitmapFactory.decodeFile(path, options);
            if (b != null) {
                bitmap = scaleBitmap(b, width, height);
            }
        } catch (OutOfMemoryError ex) {
            Log.error(TAG_LOG, () -> "Cannot scale bitmap", ex);
        }
        return bitmap;
    }

    /**
     * Uses the same longer-side rule as resizeVideoThumbnail: a 1000x500 source with 200x200
     * requested gives 200x100.
     */
    private Bitmap scaleBitmap(Bitmap scrBitmap, int desiredWidth, int desiredHeight) {
        int resizedWidth = desiredWidth;
        int resizedHeight = desiredHeight;
        if (scrBitmap.getWidth() > scrBitmap.getHeight()) {
            // Landscape
            resizedHeight = scrBitmap.getHeight() * desiredWidth / scrBitmap.getWidth();
        } else {
            // Portrait
            resizedWidth = scrBitmap.getWidth() * desiredHeight / scrBitmap.getHeight();
        }
        return Bitmap.createScaledBitmap(scrBitmap, resizedWidth, resizedHeight, true);
    }

    /**
     * Doubles while halving again would keep both sides at or above the request. For 4000x3000
     * with 200x150 it goes 2, 4, 8, 16, then stops because 4000/16/2 = 125 is below 200, so the
     * result is 16. Unlike resizeImage's loop the test is >=, so 400x300 for 200x150 gives 2.
     */
    private int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
        // Raw height and width of image
        final int height = options.outHeight;
        final int width = options.outWidth;
        int inSampleSize = 1;
        while ((width / inSampleSize / 2) >= reqWidth && (height / inSampleSize / 2) >= reqHeight){
            inSampleSize = inSampleSize * 2;
        }
        return inSampleSize;
    }

    /**
     * Detects the faces in the image at the given path and counts them
     *
     * @param bitmapPath
     * @return number of detected faces, or -1 if the image cannot be checked
     */
    public static int countFaces(String bitmapPath) {
        // Returns the number of faces found with confidence of at least 0.51, up to ten. It
        // returns -1 when the file is skipped, cannot be decoded, or an exception occurs.
        Bitmap decodedBitmap;
        try {
            BitmapFactory.Options option = new BitmapFactory.Options();
            // FaceDetector works only on RGB_565 bitmaps, hence this decode config.
            option.inPreferredConfig = Bitmap.Config.RGB_565;
            String decodePath = StringUtil.removeProtocolFromUrl(bitmapPath);

            // Skip large files to avoid memory issues
            File file = new File(decodePath);
            // 0.7 MiB is about 734,000 bytes, and larger files are skipped. A missing file has
            // length 0 and goes on to decode, which then returns null.
            if ((double) file.length() / (1024 * 1024) > 0.7) {
                Log.trace(TAG_LOG, () -> "Skipping face recognition on large file to avoid memory issue");
                return -1;
            }

            decodedBitmap = BitmapFactory.decodeFile(decodePath, option);

            if (decodedBitmap == null){
                return -1;
            }
            // The face detector needs an even width
            if ((decodedBitmap.getWidth() % 2) == 1){
                // Drops the last column to make the width even, so a width of 1001 pixels becomes
                // 1000.
                decodedBitmap = Bitmap.createBitmap(decodedBitmap, 0, 0, decodedBitmap.getWidth()-1, decodedBitmap.getHeight());
            }
            // Face Detection
            final int width = decodedBitmap.getWidth();
            final int height = decodedBitmap.getHeight();

            // Sized for ten faces. findFaces fills at most that many entries and leaves the rest
            // null, which the loop skips.
            FaceDetector faceDetect = new FaceDetector(width, height, 10);
            int maxFaces = 10;
            FaceDetector.Face[] faces = new FaceDetector.Face[maxFaces];
            faceDetect.findFaces(decodedBitmap, faces);

            int facesCount = 0;
            for (FaceDetector.Face f : faces) {
                if (f != null && f.confidence() >= 0.51) {
                    facesCount++;
                }
            }
            return facesCount;
        } catch (Exception e){
            Log.error(TAG_LOG, () -> "Error checking the image for face: return -1", e);
        }
        return -1;
    }

    @Override
    public File getCacheDirectory() {
        // The app's private cache directory, taken from the context.
        return appContext.getCacheDir();
    }

    /**
     * Logs whether a content URI was found. The lookup may insert a media store row as a side
     * effect.
     */
    public static Uri getContentUri(final File file, final Context context){
        Uri resolvedFile = AndroidMediaUtils.getFileContentUri(file, context);
        if (resolvedFile != null) {
            Log.debug(TAG_LOG, () -> "resolved content uri to " + resolvedFile);
        } else {
            Log.info(TAG_LOG, () -> "unable to resolve content uri for given file, returning null");
        }
        return resolvedFile;
    }

    private static Uri getFileContentUri(final File file, final Context context) {
        Uri uri = null;
        // Look up the file in the external volume first, then in the internal one
        List<String> volumesList = Arrays.asList("external", "internal");
        // Stops at the first volume that yields a URI. A file missing from the external index but
        // present on disk is inserted into the external volume, and the internal one is then never
        // tried.
        for(String volume:volumesList){
            uri = AndroidMediaUtils.getUriFromVolume(file, context, volume);
            if(uri != null){
                break;
            }
        }
        return uri;
    }

    @Nullable
    private static Uri getUriFromVolume(final File file, final Context context, final String volumeName) {
        // Looks up the Files table row by exact absolute path. A hit gives the table URI followed
        // by /<id>. A miss for an existing file inserts a row holding only the path and returns
        // the insert's URI. A missing file gives null.
        final String absPath = file.getAbsolutePath();
        final ContentResolver contentResolver = context.getContentResolver();
        final Uri uri = MediaStore.Files.getContentUri(volumeName);
        final String[] projection = new String[] {MediaStore.MediaColumns._ID};
        final String whereClause = MediaStore.MediaColumns.DATA + "=? ";
        final String[] selectionArgs = new String[] {absPath};
        final String sortOrder = null;
        final Cursor cursor = contentResolver.query(uri, projection, whereClause, selectionArgs, sortOrder);
        Uri fileUri = null;
        if (cursor != null && cursor.moveToFirst()) {
            int columnIndex = cursor.getColumnIndex(MediaStore.MediaColumns._ID);
            int fileId = cursor.getInt(columnIndex);
            Uri baseUri = MediaStore.Files.getContentUri(volumeName);
            fileUri = Uri.withAppendedPath(baseUri, "" + fileId);
        } else if (file.exists()) {
            // Not indexed yet: insert it into the media store
            final ContentValues values = new ContentValues();
            values.put(MediaStore.MediaColumns.DATA, absPath);
            fileUri = context.getContentResolver().insert(MediaStore.Files.getContentUri(volumeName), values);
        }
        if (cursor != null) {
            cursor.close();
        }
        return fileUri;
    }
}
