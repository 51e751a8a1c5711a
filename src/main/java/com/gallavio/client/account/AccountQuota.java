/*
 * Holds storage quota figures. The deprecated constructor derives used as quota minus free, and it
 * marks the quota unlimited when quota equals Long.MAX_VALUE. The other constructor derives free
 * as quota minus used, and it sets free to -1 when unlimited.
 */
package com.gallavio.client.account;

public class AccountQuota {
    private long quota;
    private long free;
    private long softdeleted;
    private long used;
    private boolean isUnlimited;
    private static final Long UNLIMITED_QUOTA_SIZE = Long.MAX_VALUE;

    @Deprecated
    public AccountQuota(long quota, long free, long softdeleted) {
        super();
        this.quota = quota;
        this.free = free;
        this.softdeleted = softdeleted;
        // For example, quota 100 and free 30 give used 70.
        this.used = quota - free;
        // The Long constant is unboxed, so this compares numeric values.
        this.isUnlimited = quota == UNLIMITED_QUOTA_SIZE;
    }

    public AccountQuota(long quota, long used, long softdeleted, boolean isUnlimited) {
        super();
        this.quota = quota;
        this.used = used;
        this.softdeleted = softdeleted;
        this.isUnlimited = isUnlimited;
        // For example, quota 100 and used 30 give free 70. Unlimited quotas report free as -1
        // whatever quota holds.
        if (isUnlimited) {
            free = -1;
        } else {
            free = quota - used;
        }
    }

    public long getQuota() {
        return quota;
    }

    @Deprecated
    public long getFree() {
        return free;
    }

    public boolean isUnlimited() {
        return isUnlimited;
    }

    public long getUsed() {
        return used;
    }

    public long getSoftdeleted() {
        return softdeleted;
    }

    public String toString () {
        return new String("Quota:" + quota + " Free:" + free + " Used: " + used + " isUnlimited: " + isUnlimited);
    }
}
