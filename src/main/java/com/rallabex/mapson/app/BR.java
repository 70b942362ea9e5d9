/*
 * Declares a single int constant, _all, whose value is zero.
 */
package com.rallabex.mapson.app;

public class BR {
      public static final int _all = 0;
}
