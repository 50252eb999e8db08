/*
 * Integer ids of the data-binding variables; DataBinderMapperImpl maps each id back to this same
 * name.
 */
package com.solmetor.lib.proxy.common;

public class BR {
  public static final int _all = 0;

  public static final int customViewModel = 1;

  public static final int listItem = 2;

  public static final int viewModel = 3;
}
