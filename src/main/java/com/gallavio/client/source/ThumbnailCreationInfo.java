package com.gallavio.client.source;

/**
 * Holds a thumbnail's file path and its aspect ratio (width / height). Ratios go to the database
 * as long values scaled by 100 and come back clamped to [0.5, 2].
 */
public class ThumbnailCreationInfo {
    private static final float ASPECT_RATIO_MAX_VALUE= 2.0f;
    private static final float ASPECT_RATIO_MIN_VALUE= 0.5f;
    private static final float ASPECT_RATIO_DEFAULT_VALUE= 1.0f;
    // This constant aims to avoid loss precision problems when saving
    // aspect ratio value into database (stored as long).
    private static final int ASPECT_RATIO_MULTIPLY_CONSTANT= 100;

    private String mFilePath;
    private float mAspectRatio;

    public ThumbnailCreationInfo(String initOutPath) {
        mFilePath= initOutPath;
    }

    public String getFilePath() {
        return mFilePath;
    }

    public void setFilePath(String thumbnailPath) {
        mFilePath= thumbnailPath;
    }

    // Returns the aspect ratio converted to database resolution.
    public long getDatabaseAspectRatioInfo() {
        return plainAspectRatioToDb(mAspectRatio);
    }

    public float getPlainAspectRatioInfo() {
        return mAspectRatio;
    }

    // Computes and stores the aspect ratio of the given width and height.
    public void setAspectRatioInfo(int width, int height) {
        mAspectRatio= computeAspectRatio(width, height);
    }

    // Simple operation to compute the aspect ratio of two given
    // width and height.
    public static float computeAspectRatio(int width, int height) {
        // Float division: a height of 0 gives Infinity, or NaN when the width is also 0. No
        // exception is thrown.
        return (float)width / height;
    }

    public static float getDefaultAspectRatio() {
        return ASPECT_RATIO_DEFAULT_VALUE;
    }

    // Helper method to compute an aspect ratio within [0.5,2] range.
    // Notice the order of the parameters.
    public static float computeAspectRatioWithinThreshold(int width, int height) {
        // For example, 1920x1080 gives 1.78, which is kept, while 300x100 gives 3.0, which is
        // clamped to 2.0.
        float ratio= computeAspectRatio(width, height);
        return getAspectRatioWithinThreshold(ratio);
    }

    public ThumbnailCreationInfo withAspectRatioInfo(int width, int height) {
        setAspectRatioInfo(width, height);
        return this;
    }

    // database resolution/int/long value (without normalizing to bounds).
    public static long plainAspectRatioToDb(float dbRangeNormalizedAspectRatio) {
        // The cast truncates, so 1.7777 becomes 177 and 0.3333 becomes 33.
        return (long) (ASPECT_RATIO_MULTIPLY_CONSTANT * dbRangeNormalizedAspectRatio);
    }

    // int value into determined bounds [0.5,2]
    public static float dbAspectRatioToPlainNormalized(long dbRangeAspectRatio) {
        // A stored 0 is returned as 0.0 and is not raised to 0.5.
        if (dbRangeAspectRatio == 0){
           return 0.0f;
        }

        // For example, 177 becomes 1.77 and 300 becomes 3.0, which is then clamped to 2.0.
        float noMultiplierAspectRatio= ((float)dbRangeAspectRatio / ASPECT_RATIO_MULTIPLY_CONSTANT);

        return getAspectRatioWithinThreshold(noMultiplierAspectRatio);
    }
    // Simple operation that forces the given {@code computedAspectRatio} to be clamped
    // to the [0.5,2] range.
    private static float getAspectRatioWithinThreshold(float computedAspectRatio) {
        // A NaN fails both comparisons and is returned unchanged.
        if (computedAspectRatio > ASPECT_RATIO_MAX_VALUE) {
            computedAspectRatio = ASPECT_RATIO_MAX_VALUE;
        } else if (computedAspectRatio < ASPECT_RATIO_MIN_VALUE){
            computedAspectRatio = ASPECT_RATIO_MIN_VALUE ;
        }

        return computedAspectRatio;
    }
}
