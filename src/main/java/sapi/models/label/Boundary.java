package sapi.models.label;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * The area of a cover picture to show: its upper left and lower right corners.
 */
public class Boundary implements Serializable {

    @SerializedName("upperleft")
    @Expose
    private Point upperleft;

    @SerializedName("lowerright")
    @Expose
    private Point lowerright;

    public Point getUpperleft() {
        return upperleft;
    }

    public void setUpperleft(Point upperleft) {
        this.upperleft = upperleft;
    }

    public Point getLowerright() {
        return lowerright;
    }

    public void setLowerright(Point lowerright) {
        this.lowerright = lowerright;
    }
}
