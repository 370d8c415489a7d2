/*
 * Data-binding field id registry; its only id, _all, is zero.
 */
package com.obratra;

public class BR {
  public static final int _all = 0;
}
