/*
 * Holds the app's C2D_MESSAGE permission name as a constant.
 */
package com.gallavio.androidsync;

public final class Manifest {
public static final class permission {
    public static final String C2D_MESSAGE = "com.gallavio.androidsync.permission.C2D_MESSAGE";
  }

}
