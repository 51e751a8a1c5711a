/*
 * Label cover naming the item used as cover (JSON key id) and its Boundary, both exposed to Gson;
 * the class is marked Serializable.
 */
package sapi.models.label;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

@SuppressWarnings({"unused", "WeakerAccess"})
public class Cover implements Serializable {

    @SerializedName("id")
    @Expose
    private long coverItemId;

    @SerializedName("boundary")
    @Expose
    private Boundary boundary;

    public long getCoverItemId() {
        return coverItemId;
    }

    // The boxed Long is unboxed into the primitive field, so passing null throws a
    // NullPointerException.
    public void setCoverItemId(Long coverItemId) {
        this.coverItemId = coverItemId;
    }

    public Boundary getBoundary() {
        return boundary;
    }

    public void setBoundary(Boundary boundary) {
        this.boundary = boundary;
    }
}
