/*
 * Holds the app's C2D_MESSAGE permission name as a nested string constant.
 */
package com.tormeto.android;

public final class Manifest {
  public static final class permission {
    public final static String C2D_MESSAGE = "hu.mon.android.permission.C2D_MESSAGE";
  }
}
