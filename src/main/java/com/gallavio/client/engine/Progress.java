package com.gallavio.client.engine;

/**
 * How far an operation is: the part done out of the total.
 */
public class Progress {

    private final long partialSize;
    private final long totalSize;

    public Progress(long partialSize, long totalSize) {
        this.partialSize = partialSize;
        this.totalSize = totalSize;
    }

    public long getPartialSize() {
        return partialSize;
    }

    public long getTotalSize() {
        return totalSize;
    }

    /**
     * The part done in percent (0 to 100); 0 when the total is not known.
     */
    public int getPercentage() {
        if (totalSize <= 0) {
            return 0;
        }
        long percentage = (partialSize * 100) / totalSize;
        return (int) Math.max(0, Math.min(100, percentage));
    }

    @Override
    public String toString() {
        return "Progress[" + partialSize + "/" + totalSize + "]";
    }
}
