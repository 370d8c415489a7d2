package com.obratra;

/**
 * Only the MiPush receive permission is declared here, as a string constant.
 */
public final class Manifest {
  public static final class permission {
    /**
     * A permission to receive MiPush
     */
    public static final java.lang.String MIPUSH_RECEIVE = "com.xiezhu.obratra.permission.MIPUSH_RECEIVE";
  }
}
