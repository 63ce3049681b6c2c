package com.garsavio;

public class RxVersion
{
  /**
   *  Obtains the Garsavio version number
   *
   * @return the version number of this build
   */
  public static String GetVersion()
  {
    // Fixed literal, so it changes only when this line is edited.
    return "11.1.2";
  }
}
