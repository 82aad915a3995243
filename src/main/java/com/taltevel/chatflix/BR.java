/*
 * Holds the binding ID constant table, with _all fixed at zero.
 */
package com.taltevel.chatflix;

public class BR {
  public static final int _all = 0;
}
