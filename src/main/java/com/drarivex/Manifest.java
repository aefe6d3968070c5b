/*
 * Holds one permission name string, scoped to this app's package id, as a nested constant.
 */
package com.drarivex;

public final class Manifest {
  public static final class permission {
    public static final String C2D_MESSAGE = "com.drarivex.denmark.gp.permission.C2D_MESSAGE";
  }
}
