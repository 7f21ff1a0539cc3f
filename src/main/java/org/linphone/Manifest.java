/*
 * Holds one permission-name string constant inside the nested permission class.
 */
package org.linphone;

public final class Manifest {
  @SuppressWarnings("ALL")
  public final static class permission {
    public static final String C2D_MESSAGE = "vc.telotalk.com.permission.C2D_MESSAGE";
  }

}
