/*
 * Per-type change set decoded from JSON, splitting integer ids into new, updated and deleted lists
 * under the short keys N, U and D; a missing key leaves its list null.
 */
package sapi.models.changes;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class ChangesArray {

    @SerializedName("N")
    private List<Integer> mNewIds;
    @SerializedName("U")
    private List<Integer> mUpdatedIds;
    @SerializedName("D")
    private List<Integer> mDeletedIds;

    public List<Integer> getNew() {
        return mNewIds;
    }

    public List<Integer> getUpdated() {
        return mUpdatedIds;
    }

    public List<Integer> getDeleted() {
        return mDeletedIds;
    }
}
