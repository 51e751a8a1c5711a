/*
 * Holds two values of independent types, fixed at construction; neither is checked for null.
 */
package com.gallavio.util;

/**
 * Two values.
 */
public class Pair<F, S> {

    private final F left;
    private final S right;

    public Pair(F left, S right) {
        this.left = left;
        this.right = right;
    }

    public F getLeft() {
        return left;
    }

    public S getRight() {
        return right;
    }
}
