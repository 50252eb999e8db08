/*
 * Integer ids for data-binding variables, which DataBinderMapperImpl's BR lookup turns back into
 * the same names.
 */
package eu.ralvara.app;

public class BR {
  public static final int _all = 0;
  public static final int customViewModel = 1;
  public static final int listItem = 2;
  public static final int viewModel = 3;
}
