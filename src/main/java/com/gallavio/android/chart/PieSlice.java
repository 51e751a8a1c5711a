package com.gallavio.android.chart;

/**
 * One slice of a {@link PieGraph}: a value and the color it is drawn in.
 */
public class PieSlice {

    private int color;
    private float value;

    public int getColor() {
        return color;
    }

    public void setColor(int color) {
        this.color = color;
    }

    public float getValue() {
        return value;
    }

    public void setValue(float value) {
        this.value = value;
    }
}
